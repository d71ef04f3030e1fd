/*
 * Label that shows an LED picture for a state, drawn from an icon set that the image type selects.
 * The constructor loads the set, setState switches the picture, and setEnabled(false) forces the
 * off picture. The label starts disabled, so it shows the Disabled icon until setEnabled(true) is
 * called.
 */
package ex.swing;

import ex.DefaultSfp;

import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;

public class SFPImage extends JLabel
{
	private static final long serialVersionUID = -1L;

	public enum ImageType
	{
		MulticolorLED,
		SmallMulticolorLED,
		OverCurrentLED
	}

	public enum State
	{
		Red,
		Green,
		Disabled,
		On;
	}

	Map<State, ImageIcon> display;
	State current = State.Disabled;
	private boolean enabled = false;

	/**
	 * A null type loads no icons, so the Disabled check in validateState throws.
	 */
	public SFPImage(ImageType type) throws Exception
	{
		display = new HashMap<State, ImageIcon>();

		if(type == ImageType.MulticolorLED)
		{
			display.put(State.Disabled, new ImageIcon(DefaultSfp.class.getResource("images/common/led/off.png")));
			display.put(State.Green, new ImageIcon(DefaultSfp.class.getResource("images/common/led/green.png")));
			display.put(State.Red, new ImageIcon(DefaultSfp.class.getResource("images/common/led/red.png")));
		}

		else if (type == ImageType.SmallMulticolorLED)
		{
			display.put(State.Disabled, new ImageIcon(DefaultSfp.class.getResource("images/common/led/smallOff.png")));
			display.put(State.Green, new ImageIcon(DefaultSfp.class.getResource("images/common/led/smallGreen.png")));
			display.put(State.Red, new ImageIcon(DefaultSfp.class.getResource("images/common/led/smallRed.png")));
		}

		else if(type == ImageType.OverCurrentLED)
		{
			display.put(State.Disabled, new ImageIcon(DefaultSfp.class.getResource("images/common/led/OCDark.png")));
			// OverCurrentLED has no Red or Green icon, and the other types have no On icon, so
			// setState with those states throws.
			display.put(State.On, new ImageIcon(DefaultSfp.class.getResource("images/common/led/OCLit.png")));		}

		validateState();
		updateIcon();
	}

	private void updateIcon(){
		// The Disabled icon wins while disabled; the chosen state is kept and is shown once the
		// label is enabled again.
		setIcon(display.get( !enabled ? State.Disabled : current));
	}

	public void setState(State s) throws Exception{
		current = s;
		validateState();
		updateIcon();
	}

	/**
	 * Only this class's flag changes here; JComponent's own enabled property keeps its value.
	 */
	public void setEnabled(boolean b) {
		enabled = b;
		updateIcon();
	}
	
	public boolean getEnabled() {
        return enabled;
    }
	
	public State getState(){
		return current;
	}

	private void validateState() throws Exception
	{
		Icon icon = display.get(current);
		
		if(icon == null){
			throw new Exception("Could not display icon - icon was null");
		}
	}
}
