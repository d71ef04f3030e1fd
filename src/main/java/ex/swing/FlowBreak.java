package ex.swing;

import javax.swing.JComponent;

/**
 * An empty component that ends the current row of a FlowPanel.
 */
public class FlowBreak extends JComponent
{
    public static final long serialVersionUID = -1L;
}
