/*
 * Wraps one text input so callers set, read and configure it the same way whether it is shown as
 * an editable combo box or as a plain or masked text field. Text, focus, columns and alignment
 * always act on field, which for a combo box is its editor. Enabling and placing act on the outer
 * component returned by getComponent.
 */
package ex.swing;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.ParseException;
import java.util.concurrent.Callable;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JTextField;
import javax.swing.text.MaskFormatter;

/**
 * An output field: an editable combo box when a list of values is given,
 * otherwise a text field (masked by the format when one is given).
 */
public class ComboFieldWrapper
{
    private JTextField field = null;
    private JComboBox<String> comboBox = null;

    public ComboFieldWrapper(String format, String[] values)
    {
        if (values != null)
        {
            comboBox = new JComboBox<String>(values);
            comboBox.setEditable(true);
            // The editor's text field becomes field, so getText and setText reach the combo box's
            // edited text.
            field = (JTextField) comboBox.getEditor().getEditorComponent();
        }
        else
        {
            if (format != null)
            {
                try
                {
                    // A mask the formatter cannot parse throws ParseException, which leaves field
                    // null for the plain fallback below.
                    field = new JFormattedTextField(new MaskFormatter(format));
                }
                catch (ParseException ignored)
                {
                }
            }
            if (field == null)
            {
                field = new JTextField();
            }
        }
    }

    public JComponent getComponent()
    {
        return comboBox != null ? comboBox : field;
    }

    public String getText()
    {
        return field.getText();
    }

    public void setText(String text)
    {
        field.setText(text);
    }

    public boolean isFocusOwner()
    {
        return field.isFocusOwner();
    }

    public void setEnabled(boolean enabled)
    {
        getComponent().setEnabled(enabled);
    }

    public void setEditable(boolean editable)
    {
        field.setEditable(editable);
        if (comboBox != null)
        {
            // Making the field read-only also disables the combo box, so its list cannot change
            // the value either.
            comboBox.setEnabled(editable && field.isEnabled());
        }
    }

    public void setColumns(int columns)
    {
        field.setColumns(columns);
    }

    public void setHorizontalAlignment(int alignment)
    {
        field.setHorizontalAlignment(alignment);
    }

    /** Calls the callable when the user enters a value or picks one from the list. */
    public void addActionCallable(final Callable<Void> callable)
    {
        ActionListener listener = new ActionListener()
        {
            public void actionPerformed(ActionEvent event)
            {
                // An edit ends in "comboBoxEdited"; a pick from the open list in a change
                if (comboBox != null && !"comboBoxEdited".equals(event.getActionCommand())
                        && !comboBox.isPopupVisible())
                {
                    // Combo box action events that come neither from an edit nor from an open list
                    // skip the callable.
                    return;
                }
                try
                {
                    // Exceptions from the callable are caught here and dropped.
                    callable.call();
                }
                catch (Exception ignored)
                {
                }
            }
        };
        // The combo box itself gets the listener, not its editor field, so both edits and list
        // picks arrive through it.
        if (comboBox != null)
        {
            comboBox.addActionListener(listener);
        }
        else
        {
            field.addActionListener(listener);
        }
    }
}
