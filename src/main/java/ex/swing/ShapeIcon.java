/*
 * Icon that paints a line or a rectangular shape scaled to a given width and height. The shape can
 * be drawn in one color, or filled with one color and outlined in another. Constructors that take
 * a stroke size measure the stroked outline and keep half of the overflow as a lead on each side,
 * which widens the icon so the stroke is not clipped. Painting moves the passed shape object to
 * the icon origin plus the lead and draws it; if no color is set, nothing is drawn.
 */
package ex.swing;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Line2D;
import java.awt.geom.RectangularShape;

import javax.swing.Icon;

@SuppressWarnings("serial")
public class ShapeIcon implements Icon
{
	private Shape shape = null;
	private double width;
	private double height;
	private double leadWidth = 0;
	private double leadHeight = 0;
	private boolean flip = false;
	private Color color = null;
	private Color fillColor = null;
	private Stroke stroke = null;

	public ShapeIcon(RectangularShape shape, double width, double height, double size, Color color, Color fillColor)
	{
		this.shape = shape;
		this.width = width;
		this.height = height;
		this.color = color;
		this.fillColor = fillColor;
		
		if(fillColor != null)
		{
			stroke = new BasicStroke((float) size, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER);
			shape.setFrame(0, 0, width, height);
			Rectangle viewBox = stroke.createStrokedShape(shape).getBounds();
			// Example: a size-2 stroke on a 10 by 6 frame gives stroked bounds of about 12 by 8,
			// so each lead is 1 and the icon is 12 by 8. A height of zero or less zeroes the width
			// lead, and a width of zero or less zeroes the height lead.
			leadWidth = (height <= 0 ? 0 : (viewBox.getWidth() - width) / 2);
			leadHeight = (width <= 0 ? 0 : (viewBox.getHeight() - height) / 2);
		}
	}
	
	public ShapeIcon(RectangularShape shape, double width, double height, Color color)
	{
		this.shape = shape;
		this.width = width;
		this.height = height;
		this.color = color;
	}
	
	public ShapeIcon(RectangularShape shape, double width, double height)
	{
		this.shape = shape;
		this.width = width;
		this.height = height;
	}

	public ShapeIcon(Line2D line, double width, double height, double size, boolean flip, Color color)
	{
		this.shape = line;
		this.width = width;
		this.height = height;
		this.flip = flip;
		this.color = color;
		stroke = new BasicStroke((float) size, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER);

		line.setLine(0, 0, width, height);

		Rectangle viewBox = stroke.createStrokedShape(line).getBounds();

		// For a horizontal line, height 0 keeps leadWidth at 0, since butt caps add nothing at the
		// ends. A size-2 stroke then gives leadHeight 1, making the icon 2 pixels tall.
		leadWidth = (height <= 0 ? 0 : (viewBox.getWidth() - width) / 2);
		leadHeight = (width <= 0 ? 0 : (viewBox.getHeight() - height) / 2);
	}

	public int getIconWidth()
	{
		return (int) (width + 2 * leadWidth);
	}

	public int getIconHeight()
	{
		return (int) (height + 2 * leadHeight);
	}

	public double getLeadWidth()
	{
		return leadWidth;
	}

	public double getLeadHeight()
	{
		return leadHeight;
	}

	public void paintIcon(Component c, Graphics g, int x, int y)
	{
		Graphics2D g2 = (Graphics2D) g;

		double x1 = x + leadWidth;
		double y1 = y + leadHeight;

		if(color == null)
		{
			return;
		}

		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		
		if (stroke != null)
		{
			g2.setStroke(stroke);
		}

		if (shape instanceof Line2D)
		{
			double x2 = x1 + width;
			double y2 = y1 + height;

			if(flip)
			{
				((Line2D) shape).setLine(x1, y2, x2, y1);
			}
			else
			{
				((Line2D) shape).setLine(x1, y1, x2, y2);
			}
			g2.setPaint(color);
			g2.draw(shape);
		}

		else if (shape instanceof RectangularShape)
		{
		    ((RectangularShape) shape).setFrame(x1, y1, width, height);
			
			// With a fill color the stroke outlines the filled shape. Without one the shape is
			// filled solid in the main color, and the rectangle constructors in that case create
			// no stroke.
			if(fillColor != null)
			{
				g2.setPaint(fillColor);
				g2.fill(shape);
				g2.setPaint(color);
				g2.draw(shape); 
			}
			
			else
			{
				g2.setPaint(color);
				g2.fill(shape);
			}
		}
	}
}
