/*
 * A radio button with a "high" state that may be inverted relative to selection, plus an
 * "indicated" flag that picks which icon is drawn. updateIcon compares indicated with high: a
 * selected button shows the active or faulty icon, and an unselected one shows the inactive or
 * indicated icon. Buttons joined in a ButtonChain copy each other's state through change events.
 * The button never takes focus.
 */
package ex.swing;

import javax.swing.Icon;
import javax.swing.JRadioButton;

public class Button extends JRadioButton
{
    public static final long serialVersionUID = -1;
    
    private ButtonChain chain = null;
    
    private boolean multiSelected = false;
    private boolean inverted = false;
    private boolean firstSelected = false;
    private boolean exclusive = false;
    private boolean indicatedInverted = false;
    private boolean indicatedEnabled = false;
    private boolean tempIndicatedEnabled = false;
    /**
     * Kept apart from selection; updateIcon compares it with the high state.
     */
    private boolean indicated = false;
    private Icon activeIcon = null;
    private Icon inactiveIcon = null;
    private Icon indicatedIcon = null;
    private Icon faultyIcon = null;
    
    public Button()
    {
    }
    
    public void setActiveIcon(Icon icon)
    {
        activeIcon = icon;
        setSelectedIcon(icon);
        setDisabledSelectedIcon(icon);
    }
    
    public void setInactiveIcon(Icon icon)
    {
        inactiveIcon = icon;
        setIcon(icon);
        setDisabledIcon(icon);
    }
    
    public void setIndicatedIcon(Icon icon)
    {
        indicatedIcon = icon;
    }
    
    public void setFaultyIcon(Icon icon)
    {
        faultyIcon = icon;
    }
    
    public ButtonChain getChain()
    {
        return chain;
    }
    
    /**
     * Joining the chain first copies the chain's first member's state onto this button.
     */
    public void setChain(ButtonChain chain)
    {
        chain.add(this);
        this.chain = chain;
    }
    
    /**
     * Must only be called while the button belongs to a chain, because chain is dereferenced here.
     */
    public void clearChain()
    {
        chain.remove(this);
        chain = null;
    }
    
    public void setExclusive(boolean value)
    {
        exclusive = value;
    }
    
    public boolean isExclusive()
    {
        return exclusive;
    }
    
    public void setFirstSelected(boolean value)
    {
        firstSelected = value;
    }
    
    /**
     * The flag clears itself once the button is deselected, so it reads true only while the
     * selection that set it lasts.
     */
    public boolean isFirstSelected()
    {
        firstSelected = firstSelected && isSelected();
        return firstSelected;
    }
    
    public void setInverted(boolean value)
    {
        inverted = value;
    }
    
    public boolean isInverted()
    {
        return inverted;
    }

    /**
     * Selection is value XOR inverted: with inverted true, setHigh(true, ...) leaves the button
     * unselected. A change event is fired when only indicated changes, so a chain still sees it;
     * multiSelected is cleared.
     */
    public void setHigh(boolean value, boolean indicated)
    {
        boolean selected = (value != inverted);
        multiSelected = false;
        boolean prevIndicated = this.indicated;
        this.indicated = indicated;
        super.setSelected(selected);
        if (prevIndicated != indicated)
        {
            fireStateChanged();
        }
        updateIcon();
    }
    
    /**
     * Same as setHigh, but marks the button multi-selected whenever it ends up selected.
     */
    public void setMultiHigh(boolean value, boolean indicated)
    {
        boolean selected = (value != inverted);
        multiSelected = selected;
        boolean prevIndicated = this.indicated;
        this.indicated = indicated;
        super.setSelected(selected);
        if (prevIndicated != indicated)
        {
            fireStateChanged();
        }
        updateIcon();
    }
    
    public boolean isHigh()
    {
        return isSelected() != inverted;
    }

    public boolean isMultiSelected() 
    {
        multiSelected = multiSelected && isSelected();
        return multiSelected;
    }
    
    public void setIndicated(boolean value)
    {
        this.indicated = value;
    }
    
    public boolean isIndicated()
    {
        return indicated;
    }
    
    public void setIndicatedInverted(boolean value)
    {
        indicatedInverted = value;
    }
    
    public boolean isIndicatedInverted()
    {
        return indicatedInverted;
    }
    
    public void setIndicatedEnabled(boolean value)
    {
        indicatedEnabled = value;
    }
    
    public boolean isIndicatedEnabled()
    {
        return indicatedEnabled;
    }
    
    /**
     * Turning it on restores the active icon for the selected state, dropping any faulty icon.
     * Turning it off while indicatedEnabled is false restores all four plain icons. A change event
     * fires only when the flag changes, which lets a chain copy it.
     */
    public void setTempIndicatedEnabled(boolean value)
    {
        boolean prevIndicatedEnabled = tempIndicatedEnabled;
        tempIndicatedEnabled = value;
        if (value)
        {
            setSelectedIcon(activeIcon);
            setDisabledSelectedIcon(activeIcon);
        }
        else if (!indicatedEnabled)
        {
            setSelectedIcon(activeIcon);
            setDisabledSelectedIcon(activeIcon);
            setIcon(inactiveIcon);
            setDisabledIcon(inactiveIcon);            
        }
        if (prevIndicatedEnabled != tempIndicatedEnabled)
        {
            fireStateChanged();
        }
    }
    
    public boolean isTempIndicatedEnabled()
    {
        return tempIndicatedEnabled;
    }
    
    /**
     * matchedHigh is indicated XOR indicatedInverted XOR inverted. With indicated true and neither
     * inversion set, a selected button shows the active icon and an unselected one the indicated
     * icon. The faulty icon shows only when indicatedEnabled is set without the temporary flag.
     */
    public void updateIcon()
    {
        boolean matchedHigh = (indicated != indicatedInverted) != inverted;
        if ((indicatedEnabled) && (!tempIndicatedEnabled) && (faultyIcon != null))
        {
            setSelectedIcon(matchedHigh ? activeIcon : faultyIcon);
            setDisabledSelectedIcon(matchedHigh ? activeIcon : faultyIcon);
        }
        if ((indicatedEnabled || tempIndicatedEnabled) && (indicatedIcon != null))
        {
            setIcon(!matchedHigh ? inactiveIcon : indicatedIcon);
            setDisabledIcon(!matchedHigh ? inactiveIcon : indicatedIcon);
        }
    }
    
    /**
     * A plain selection change clears the multi-selected mark that setMultiHigh may have set.
     */
    public void setSelected(boolean value)
    {
        multiSelected = false;
        super.setSelected(value);
    }

    public boolean isFocusable() { return false; }
    
    // Deliberately skips the default removal handling
    public void removeNotify() 
    { 
    }
}
