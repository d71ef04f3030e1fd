/*
 * Reports a preferred size whose width follows the parent container and whose height is what the
 * children need when wrapped into rows, so a FlowLayout panel inside a scroll pane grows downward
 * instead of sideways. The width starts from the parent's width, less a row header and vertical
 * scrollbar when the parent is a JScrollPane. The height comes from replaying FlowLayout's row
 * breaking over the children. Any other layout, or a width of zero or less, falls back to JPanel's
 * own calculation.
 */
package ex.swing;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.LayoutManager;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class FlowPanel extends JPanel
{
    public static final long serialVersionUID = -1L;

    public FlowPanel() 
    {
        super();
    }    

    public Dimension getPreferredSize()
    {
    	Component parent = this.getParent();
    	
    	// Get width of containing panel
    	int width = parent.getWidth();
    	
    	// Adjust for width of row header and scrollbar
    	if (parent instanceof JScrollPane)
    	{
    		JScrollPane scrollPane = (JScrollPane) parent;
    		
    		int componentWidth;
    		JComponent component = scrollPane.getRowHeader();
    		if (component != null)
    		{
    			componentWidth = component.getPreferredSize().width;
    			if (componentWidth > 0)
    			{
    				// Each deduction is the header width plus 2 pixels, and nothing is taken off
    				// when the parent is no wider than the header.
    				if (width > componentWidth)
    				{
    					width -= (componentWidth + 2);
    				}
    			}
    		}
    		
    		component = scrollPane.getVerticalScrollBar();
    		if (component != null)
    		{
    			componentWidth = component.getPreferredSize().width;
    			if (componentWidth > 0)
    			{
    				if (width > componentWidth)
    				{
    					width -= (componentWidth + 2);
    				}    			
    			}
    		}
    	}
    	
    	int x, y, lineHeight, vgap, hgap;
    	y = 0;
    	
    	LayoutManager layout = this.getLayout();
    	if (layout instanceof FlowLayout && width > 0)
        {
        	FlowLayout flowLayout = (FlowLayout) layout;
    	    vgap = flowLayout.getVgap();
    	    hgap = flowLayout.getHgap();
    	    
    	    // Emulates FlowLayout row wrapping; each FlowBreak component is sized to fill
    	    // the rest of its row, forcing the following components onto a new row.
    	    // If a component is wider than the available width, the width is enlarged
    	    // to fit it and the layout is computed again.
    	    
    	    boolean adjust = true;
    	    while (adjust)
    	    {
        	    adjust = false;
        	    x = hgap;
        	    y = vgap;
        	    lineHeight = 0;
        	    for (Component component : this.getComponents())
        	    {
        	    	// Sizing a FlowBreak changes its preferred size as a side effect of this
        	    	// query, so the children are resized every time the panel is measured.
        	    	if (component instanceof FlowBreak)
        	    	{
        	    		x += hgap;
        	    		if (x < width)
        	    		{
        	    			component.setPreferredSize(new Dimension(width - x, 0));
        	    		}
        	    		else
        	    		{
        	    			component.setPreferredSize(new Dimension(0, 0));
        	    		}        	    		
        	    		y += lineHeight + vgap;
        	    		x = 0;
        	    		lineHeight = 0;
        	    	}
        	    	else
        	    	{
        	    		Dimension pref = component.getPreferredSize();
        	            // Example: with hgap 5 and width 200, a 250-wide child sets width to 260
        	            // and restarts the pass, because FlowBreak sizes and rows already counted
        	            // used the old width.
        	            if (pref.width + 2 * hgap > width) 
        	            {
        	                width = pref.width + 2 * hgap;
        	                adjust = true;
        	                break;
        	            }

        	            x += pref.width;
        	            x += hgap;
        	            // Example: width 100, hgap 5, three 40-wide children: x goes from 5 to 50
        	            // and then 95, the third makes 140, which exceeds 100, so it opens a new
        	            // row and x becomes 45.
        	            if (x > width)
        	            {
        	            	y += lineHeight + vgap;
        	        		x = pref.width + hgap;        	        		
        	        		lineHeight = 0;
        	            }
       	            		
	       	        	lineHeight = Math.max(lineHeight, pref.height);
        	    	}
        	    }        	    	
	        	// Adds the last row's height; y includes a top vgap but no vgap below the last
	        	// row.
	        	y += lineHeight;
    	    }
    	    
    	    return new Dimension(width, y);
        }
        
        else
        {
            return super.getPreferredSize();
        }
    }
}
