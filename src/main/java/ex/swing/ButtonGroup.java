package ex.swing;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;

/**
 * A button group whose selected button may also be deselected, leaving none
 * selected. When the throws it groups are not mutually exclusive, it does not
 * bind its buttons at all.
 */
public class ButtonGroup extends javax.swing.ButtonGroup
{
    public static final long serialVersionUID = -1L;

    private final boolean notMutuallyExclusive;

    public ButtonGroup(boolean notMutuallyExclusive)
    {
        this.notMutuallyExclusive = notMutuallyExclusive;
    }

    @Override
    public void add(AbstractButton button)
    {
        if (!notMutuallyExclusive)
        {
            super.add(button);
        }
    }

    @Override
    public void setSelected(ButtonModel model, boolean selected)
    {
        if (!selected && model == getSelection())
        {
            clearSelection();
        }
        else
        {
            super.setSelected(model, selected);
        }
    }
}
