/*
 * Keeps a group of buttons in step: a change on any member copies its rollover, enabled, temporary
 * indicator, high and indicated state onto every other member. The busy flag stops the changes
 * made while copying from setting off more copying.
 */
package ex.swing;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ButtonChain implements ChangeListener
{
    private Collection<Button> buttons = new ArrayList<Button>();
    
    private boolean busy = false;
    
    public ButtonChain()
    {
    }
    
    /**
     * A new member takes the state of the first existing member before it starts listening.
     */
    public void add(Button button)
    {
        Iterator iterator = buttons.iterator();
        if (iterator.hasNext())
        {
            Button source = (Button)iterator.next();
            set(button, source);
        }
        buttons.add(button);
        button.addChangeListener(this);
    }
    
    public void remove(Button button)
    {
        buttons.remove(button);
        button.removeChangeListener(this);
    }
    
    public void stateChanged(ChangeEvent e)
    {
        // Copying fires change events on the other members, which come back here; busy makes those
        // echoes do nothing.
        if (!busy)
        {
            busy = true;
            Button source = (Button)e.getSource();
            for (Button button : buttons)
            {
                if (button != source)
                {
                    set(button, source);
                }
            }
            busy = false;
        }
    }
    
    private void set(Button target, Button source)
    {
        target.getModel().setRollover(source.getModel().isRollover());
        target.setEnabled(source.isEnabled());
        target.setTempIndicatedEnabled(source.isTempIndicatedEnabled());   
        target.setHigh(source.isHigh(), source.isIndicated());
    }
}
