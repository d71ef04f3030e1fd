/*
 * Contract for controls that hold indexed bits grouped into integer words, with a confidence flag
 * on writes, a display mode and change listeners. AbstractControllable implements every method
 * here except setMode, getMode and hasConfidenceValues.
 */
package ex.switchx.control;

import javax.swing.event.ChangeListener;

public interface Controllable {

	public void addChangeListener(final ChangeListener changeListener);

	public void removeChangeListener(final ChangeListener changeListener);

	public ChangeListener[] getChangeListeners();

	public void setMode(Constants.Mode mode);

	public Constants.Mode getMode();

	public boolean getBit(final int index);

	/**
	 * value supplies the starting word; bits the control does not hold keep their value from it.
	 */
	public int getValue(final int index, final int value);

	public int getValue(final int iindex);

	public void setBit(final int bindex, final boolean value, final boolean conf, final boolean isConfDef);

	public void setValue(final int iindex, final int value, final int conf, final boolean isConfDef);

	public boolean containsBit(final int index);

	public boolean containsValue(final int iindex);

	public boolean hasConfidenceValues();
}
