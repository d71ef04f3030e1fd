/*
 * Titled border with two preset styles. Each Type bundles a title color, font, inner border and
 * title position, and the constructor applies them to the standard Swing titled border. The
 * one-argument constructor uses Primary.
 */
package ex.swing;

import java.awt.Color;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.border.Border;

public class TitledBorder extends javax.swing.border.TitledBorder  
{
	private static final long serialVersionUID = -1L;

	public enum Type 
	{
		Primary("PrimaryTitle", 
				new Color(0x4D4E50), 
				new Font("Arial", Font.BOLD, 16),
				BorderFactory.createEmptyBorder(),
				TitledBorder.BELOW_TOP),
			
		Secondary("SecondaryTitle",
				new Color(0x1C459D), 
				new Font("Arial", Font.BOLD, 12),
				BorderFactory.createLineBorder(new Color(0xD1D2D4)),
				TitledBorder.ABOVE_TOP);

		private String string;
		public Color color;
		public Font font;
		public Border border;
		public int position;

		Type(String string, Color color, Font font, Border border, int position) 
		{
			this.string = string;
			this.color = color;
			this.font = font;
			this.border = border;
			this.position = position;
		}

		/**
		 * Returns the style's label string, not the constant name.
		 */
		public String toString() {
			return string;
		}
	}

	public TitledBorder(String title, Type type) 
	{
		// The inner border is shared by every border built from the same Type, since each enum
		// constant and its fields are created once.
		super(type.border, title);
        this.setTitlePosition(type.position);
		this.setTitleColor(type.color);
		this.setTitleFont(type.font);
	}	
	
	public TitledBorder(String title)
	{
		this(title, Type.Primary);
	}
}
