package ex;

import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JPanel;

/**
 * Modal dialog with one checkbox per slot, all ticked at first. Callers show it, then read
 * getInputMode and getSelected once setVisible(true) returns.
 */
public class MultislotDialog extends JDialog
{
    public static final long serialVersionUID = -1L;

    //=========================================================================
    // members
    //-------------------------------------------------------------------------
    private InputMode inputMode = null;

    private Container backPane = null;

    private JPanel buttonPanel = null;

    private JPanel checkPanel = null;

    private AbstractButton okButton = null;

    private AbstractButton cancelButton = null;

    /**
     * checks[i] belongs to slots[i], and getSelected relies on that shared index.
     */
    private JCheckBox[] checks = null;

    private Object[] slots = null;

    //=========================================================================
    // static types
    //-------------------------------------------------------------------------
    public enum InputMode
    {
        // This is what the button says.
        OK("OK"),
        CANCEL("Cancel");

        private String string;
        InputMode(String string)
        {
            this.string = string;
        }

        @Override
        public String toString()
        {
            return string;
        }
    }

    //=========================================================================
    // constructors
    //-------------------------------------------------------------------------
    public MultislotDialog(Frame frame, String title, Object[] slots)
    {
        // True makes the dialog modal, so setVisible(true) blocks the caller until a button hides
        // the dialog.
        super(frame, title, true);
        // The array is kept by reference. Replacing elements later does not relabel the boxes, but
        // it does change what getSelected returns.
        this.slots = slots;

        // This builds the whole component tree, checkboxes included, so slots must be non-null by
        // this point.
        setContentPane(getBackPane());

        setResizable(false);
        // pack must follow setContentPane so the size fits the checkboxes and buttons.
        // setLocationRelativeTo comes after it so centring uses that final size.
        pack();
        setLocationRelativeTo(frame);

        // For convenience, let's give the default focus to the OK button.
        getOkButton().requestFocus();
    }

    //=====================================================================
    // Get the checkboxes used to edit the slot list. Create them if
    // required.
    //---------------------------------------------------------------------
    private JCheckBox[] getChecks()
    {
        if (checks == null)
        {
            checks = new JCheckBox[slots.length];
            for (int i = 0; i < slots.length; ++i)
            {
                // The label is the slot's toString. Every box starts ticked, so an untouched
                // dialog selects all slots.
                checks[i] = new JCheckBox(slots[i].toString(), true);
            }
        }
        return checks;
    }

    //=====================================================================
    // Get the "selected" slots as a collection.
    //---------------------------------------------------------------------
    public Collection<Object> getSelected()
    {
        Collection<Object> ret = new ArrayList<Object>();
        // The result keeps slot order and is empty when nothing is ticked. It is still filled
        // after Cancel, so check getInputMode first.
        for (int i = 0; i < getChecks().length; ++i)
        {
            if (getChecks()[i].isSelected())
            {
                ret.add(slots[i]);
            }
        }
        return ret;
    }

    //=====================================================================
    // Get the input mode to see whether OK or Cancel was chosen.
    //---------------------------------------------------------------------
    public InputMode getInputMode()
    {
        return inputMode;
    }

    //=====================================================================
    // Clear the input mode after polling it. If this is not done, a later
    // poll of the value will find the old input mode first.
    //---------------------------------------------------------------------
    public void clearInputMode()
    {
        inputMode = null;
    }

    //=====================================================================
    // Get the back pane. Create it if necessary. The back pane is a
    // vertical box holding the check panel and the button panel.
    //---------------------------------------------------------------------
    private Container getBackPane()
    {
        if (backPane == null)
        {
            backPane = Box.createVerticalBox();
            backPane.add(getCheckPanel());
            backPane.add(getButtonPanel());
        }
        return backPane;
    }

    //=====================================================================
    // Get the check panel and all its children. Create them if necessary.
    //---------------------------------------------------------------------
    private JPanel getCheckPanel()
    {
        // Create a panel to hold the checkboxes.
        if (checkPanel == null)
        {
            checkPanel = new JPanel();
            checkPanel.setLayout(new GridBagLayout());

            // GridBagLayout copies the constraints on add, so one object is reused and only gridy
            // moves: one column, one row per slot.
            GridBagConstraints c = new GridBagConstraints();
            c.fill = GridBagConstraints.BOTH;
            c.insets = new Insets(0, 0, 0, 0);
            c.gridwidth = 1;
            c.gridheight = 1;
            // Zero weights keep the boxes at their preferred size. With resizing off there is no
            // extra space to share.
            c.weightx = 0;
            c.weighty = 0;
            c.gridx = 0;
            c.gridy = 0;

            for (JCheckBox cb : getChecks())
            {
                checkPanel.add(cb, c);
                ++c.gridy;
            }
        }
        return checkPanel;
    }

    //=====================================================================
    // Get the button panel and all its children. Create them if necessary.
    //---------------------------------------------------------------------
    private JPanel getButtonPanel()
    {
        // Create a panel to hold the buttons.
        if (buttonPanel == null)
        {
            buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
            buttonPanel.add(getOkButton());
            buttonPanel.add(getCancelButton());
        }
        return buttonPanel;
    }

    //=====================================================================
    // Get the OK button. Create it if necessary.
    //---------------------------------------------------------------------
    private AbstractButton getOkButton()
    {
        if (okButton == null)
        {
            // The label comes from InputMode, so editing the enum string changes the button text.
            okButton = new JButton(InputMode.OK.toString());
            okButton.addActionListener(new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent event)
                {
                    inputMode = InputMode.OK;
                    // Hiding ends the modal wait in the caller. The dialog is not disposed and can
                    // be shown again.
                    setVisible(false);
                }
            });
        }
        return okButton;
    }

    //=====================================================================
    // Get the cancel button. Create it if necessary.
    //---------------------------------------------------------------------
    private AbstractButton getCancelButton()
    {
        if (cancelButton == null)
        {
            cancelButton = new JButton(InputMode.CANCEL.toString());
            cancelButton.addActionListener(new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent event)
                {
                    // Same as OK, but records CANCEL.
                    inputMode = InputMode.CANCEL;
                    setVisible(false);
                }
            });
        }
        return cancelButton;
    }
}
