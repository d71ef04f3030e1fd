/*
 * Shows one popup menu each time the button fires its action; callers fill that menu through
 * getPopupMenu.
 */
package ex.swing;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPopupMenu;

/**
 * A tool bar button that pops up its menu below itself when pressed.
 */
public class MenuButton extends JButton
{
    public static final long serialVersionUID = -1L;

    private final JPopupMenu popupMenu = new JPopupMenu();

    public MenuButton(String text)
    {
        super(text);
        addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent event)
            {
                // A y offset of the button's height puts the menu's top at the button's lower
                // edge, aligned left.
                popupMenu.show(MenuButton.this, 0, getHeight());
            }
        });
    }

    public JPopupMenu getPopupMenu()
    {
        return popupMenu;
    }
}
