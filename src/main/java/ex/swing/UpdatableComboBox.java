/*
 * Combo box that sends each user selection to a setter and can be refreshed from outside without
 * sending that value back. The item listener either calls a ManualSetter directly, or disables the
 * box and runs the setter and an optional GettingSetter read-back on a SwingWorker. It then shows
 * the read-back value and reports failures through the Sfp status calls. The listener is detached
 * around every programmatic selection change, including item additions and removals, so only user
 * choices reach the setter.
 */
package ex.swing;

import ex.Sfp;
import ex.platform.PlatformCore;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.concurrent.ExecutionException;

import javax.swing.JComboBox;
import javax.swing.SwingWorker;

public class UpdatableComboBox<T> extends JComboBox
{
	private static final long serialVersionUID = -1L;
	private Sfp sfpCalls = null;
	private String desc = null;
	private Setter<T> setter = null;
	private ItemListener listener = null;
	private boolean setting = false;

	public UpdatableComboBox(Sfp sfp, T[] values, String desc, Setter<T> s)
	{
		super(values);
		this.sfpCalls = sfp;
		this.desc = desc;
		this.setter = s;

		this.addItemListener(getListener());
	}
	
	public void update(T val)
	{
		if(!this.isFocusOwner() && !setting)
		{
			this.removeItemListener(getListener());
			this.setSelectedItem(val);
			this.addItemListener(getListener());
		}
	}
	
	/**
	 * Adding to an empty list selects the first item, which would otherwise reach the setter.
	 */
	public void addItem(Object anObject)
	{
		this.removeItemListener(getListener());
		super.addItem(anObject);
		this.addItemListener(getListener());
	}
	
	/**
	 * Removing the selected item moves the selection, so the listener is detached here as well.
	 */
	public void removeItem(Object anObject)
	{
		this.removeItemListener(getListener());
		super.removeItem(anObject);
		this.addItemListener(getListener());
	}
	
	public void removeAllItems()
	{
		this.removeItemListener(getListener());
		super.removeAllItems();
		this.addItemListener(getListener());
	}
	
	private ItemListener getListener() 
	{
		if(listener == null) 
		{
			listener =  new ItemListener() 
			{				
				@Override
				public void itemStateChanged(ItemEvent e)
				{
					// Changing from A to B fires DESELECTED for A and then SELECTED for B; only
					// the second continues, so the setter runs once per change.
					if(e.getStateChange() == ItemEvent.DESELECTED)
					{
						return;
					}
					
					@SuppressWarnings("unchecked")
					final T val = (T) getSelectedItem();

					if(setter instanceof ManualSetter) 
					{
						((ManualSetter<T>)setter).set(val);
						return;
					}
					
					setEnabled(false);
					sfpCalls.progressStart();
					setting = true;
									
					new SwingWorker<Void,Void>() 
					{
						T gotten;
						
						@Override
						protected Void doInBackground() throws Exception 
						{
							setter.set(val);
							
							if(setter instanceof GettingSetter) 
							{
								gotten = ((GettingSetter<T>)setter).get(); 
							}
							
							return null;
						}
						
						protected void done() 
						{
							try 
							{
								get();
								
								// Unlike in the check box, setSelectedItem fires item events here,
								// so the listener is detached around the read-back.
								if(setter instanceof GettingSetter) 
								{
									removeItemListener(getListener());
									setSelectedItem(gotten);
									addItemListener(getListener());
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
	
	public static interface Setter<T>
	{
		public void set(T val) throws Exception;
	}
	
	public static interface ManualSetter<T> extends Setter<T>
	{
		public void set(T val);
	}
	
	public static interface GettingSetter<T> extends Setter<T> 
	{
		public T get() throws Exception;
	}
}
