/*
 * Formatted number field that sends each committed value to a setter and can be refreshed from
 * outside without sending that value back. A value change either calls a ManualSetter directly, or
 * disables the field and runs the setter and an optional GettingSetter read-back on a SwingWorker.
 * It then shows the read-back value and reports failures through the Sfp status calls.
 * Programmatic setValue calls detach the listener so they do not loop back into the setter.
 */
package ex.swing;

import ex.Sfp;
import ex.platform.PlatformCore;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.NumberFormat;
import java.util.concurrent.ExecutionException;

import javax.swing.JFormattedTextField;
import javax.swing.SwingWorker;
import javax.swing.text.NumberFormatter;

public class UpdatableNumberField<T extends Number> extends JFormattedTextField
{
	private static final long serialVersionUID = -1L;
	private Sfp sfpCalls = null;
	private String desc = null;
	private Setter setter = null;
	private PropertyChangeListener listener = null;
	private boolean setting = false;

	public UpdatableNumberField(Sfp sfp, String desc, Setter s)
	{
	    // The default locale's NumberFormat parses and displays the text.
	    super(NumberFormat.getInstance());
	    
		this.sfpCalls = sfp;
		this.desc = desc;
		this.setter = s;

		this.addPropertyChangeListener(getListener());
	}

	/**
	 * Caps the fraction digits used for display; for example, 2 displays 3.14159 as 3.14.
	 */
	public void setPrecision(int digits)
	{
	    ((NumberFormat)((NumberFormatter) this.getFormatter()).getFormat()).setMaximumFractionDigits(digits);
	}
	
	public void update(T val)
	{
		if(!this.isFocusOwner() && !setting)
		{
			this.removePropertyChangeListener(getListener());
			this.setValue(val);
			this.addPropertyChangeListener(getListener());
		}
	}
		
	private PropertyChangeListener getListener() 
	{
		if(listener == null) 
		{
			listener =  new PropertyChangeListener() 
			{				
				@Override
				public void propertyChange(PropertyChangeEvent e)
				{
				    // The listener receives every property change of the field, and only names
				    // ending in "value" are treated as a committed edit.
				    if(!e.getPropertyName().endsWith("value"))
				    {
				        return;
				    }
				    
					// The parsed Number can be a Long or a Double whatever T is, since
					// NumberFormat returns a Long for whole numbers.
					final Number n = (Number) getValue();

					if(setter instanceof ManualSetter) 
					{
						((ManualSetter)setter).set(n);
						return;
					}
					
					setEnabled(false);
					sfpCalls.progressStart();
					setting = true;
									
					new SwingWorker<Void,Void>() 
					{
						Number gotten;
						
						@Override
						protected Void doInBackground() throws Exception 
						{
							setter.set(n);
							
							if(setter instanceof GettingSetter) 
							{
								gotten = ((GettingSetter)setter).get(); 
							}
														
							return null;
						}
						
						protected void done() 
						{
							try 
							{
								get();
								
								if(setter instanceof GettingSetter) 
								{
									UpdatableNumberField.this.removePropertyChangeListener(getListener());
									setValue(gotten);
									UpdatableNumberField.this.addPropertyChangeListener(getListener());
								}
							} 
							catch (InterruptedException e) 
							{
								sfpCalls.statusWarning("Interrupted while setting " + desc + ": " + e.getMessage());
								e.printStackTrace();
							} 
							catch (ExecutionException e)
							{
								sfpCalls.statusWarning("Error setting " + desc + ": " + PlatformCore.getMessage(e));
								e.printStackTrace();
							}
							
							setEnabled(true);
							sfpCalls.progressFinish();
							setting = false;
						}
					}.execute();							
				}
			};
		}
		
		return listener; 
	}
	
	public static interface Setter
	{
		public void set(Number val) throws Exception;
	}
	
	public static interface ManualSetter extends Setter
	{
		public void set(Number val);
	}
		
	public static interface GettingSetter extends Setter
	{
		public Number get() throws Exception;
	}
}
