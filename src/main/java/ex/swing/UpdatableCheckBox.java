/*
 * Check box that sends each user toggle to a setter and can be refreshed from outside without
 * sending that value back. A click either calls a ManualSetter directly on the event thread, or
 * disables the box and runs the setter, an optional GettingSetter read-back and the afterSet
 * callbacks on a SwingWorker. The box is then re-enabled, and failures are reported through the
 * Sfp status calls. The setting flag stays true while a background call runs, so update ignores
 * values that arrive in the meantime.
 */
package ex.swing;

import ex.Sfp;
import ex.platform.PlatformCore;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.ExecutionException;

import javax.swing.JCheckBox;
import javax.swing.SwingWorker;

public class UpdatableCheckBox extends JCheckBox
{
	private static final long serialVersionUID = -1L;
	private Sfp sfpCalls = null;
	private String desc = null;
	private Setter setter = null;
	private ActionListener listener = null;
	private boolean setting = false;
	
	/**
	 * These callbacks run on the worker thread after each background set, and never run for a
	 * ManualSetter.
	 */
	private Collection<Runnable> afterSet = new ArrayList<Runnable>();
	
	public UpdatableCheckBox(Sfp sfp, String desc, Setter s)
	{
		super();
		this.sfpCalls = sfp;
		this.desc = desc;
		this.setter = s;

		this.addActionListener(getListener());
	}
	
	public void update(boolean val)
	{
		// Skipped while the box has focus or a set is in flight, so polled values do not overwrite
		// the user's choice.
		if(!this.isFocusOwner() && !setting)
		{
			this.removeActionListener(getListener());
			this.setSelected(val);
			this.addActionListener(getListener());
		}
	}
	
	public void addAfterSet(Runnable r) 
	{
		this.afterSet.add(r);
	}
	
	public void removeAfterSet(Runnable r)
	{
		this.afterSet.remove(r);
	}
	
	private ActionListener getListener() 
	{
		// Created only once, so update removes and re-adds the same instance.
		if(listener == null) 
		{
			listener =  new ActionListener() 
			{				
				@Override
				public void actionPerformed(ActionEvent e)
				{
					final boolean val = isSelected();

					if(setter instanceof ManualSetter)
					{
						((ManualSetter) setter).set(val);
						return;
					}
					
					setEnabled(false);
					sfpCalls.progressStart();
					setting = true;
					new SwingWorker<Void,Void>() 
					{
						boolean gotten;
						
						@Override
						protected Void doInBackground() throws Exception 
						{
							setter.set(val);
							
							if(setter instanceof GettingSetter) 
							{
								gotten = ((GettingSetter)setter).get(); 
							}
							
							for(Runnable r : afterSet) 
							{
								r.run();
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
									// setSelected fires no action event, so the read-back value is
									// not sent to the setter again. On failure gotten is unused
									// and the box keeps the user's value.
									setSelected(gotten);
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
		public void set(boolean val) throws Exception;
	}
	
	public static interface ManualSetter extends Setter
	{
		public void set(boolean val);
	}
	
	public static interface GettingSetter extends Setter 
	{
		public boolean get() throws Exception;
	}
}
