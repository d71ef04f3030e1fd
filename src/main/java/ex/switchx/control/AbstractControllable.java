/*
 * Base Swing panel for controls that expose an indexed array of bits, with change-listener support
 * and a busy counter. The public bit and word accessors map each caller index through fixIndex and
 * then call the subclass's internal methods. The word methods split a word index into
 * IntegerBitSet.INT_BITS consecutive bit indexes. While the busy counter is above zero, setBit and
 * setValue return without changing anything, so subclasses can wrap their own updates in startBusy
 * and finishBusy.
 */
package ex.switchx.control;

import ex.util.IntegerBitSet;

import java.util.ArrayList;
import java.util.Collection;

import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public abstract class AbstractControllable extends JPanel implements Controllable {

	public static final long serialVersionUID = -1;

	/**
	 * The listener list and the event are both created lazily on first use.
	 */
	private Collection<ChangeListener> changeListeners = null;
	private ChangeEvent changeEvent = null;

	public void addChangeListener(final ChangeListener changeListener) {
		getChangeListenersInternal().add(changeListener);
	}

	public void removeChangeListener(final ChangeListener changeListener) {
		getChangeListenersInternal().remove(changeListener);
	}

	public ChangeListener[] getChangeListeners() {
		ChangeListener[] listeners = new ChangeListener[0];
		return getChangeListenersInternal().toArray(listeners);
	}

	protected void fireStateChanged() {
		// The loop runs over the array copy from getChangeListeners, so a listener can add or
		// remove listeners during notification without disturbing it. Every listener gets the same
		// shared ChangeEvent.
		for (ChangeListener listener: getChangeListeners()) {
			listener.stateChanged(getChangeEvent());
		}
	}

	private Collection<ChangeListener> getChangeListenersInternal() {
		if (changeListeners == null) {
			changeListeners = new ArrayList<ChangeListener>();
		}
		return changeListeners;
	}

	private ChangeEvent getChangeEvent() {
		if (changeEvent == null) {
			changeEvent = new ChangeEvent(this);
		}
		return changeEvent;
	}

	/**
	 * Counts nested startBusy calls; finishBusy never lowers it below zero.
	 */
	private int busy = 0;

	protected synchronized void startBusy() {
		busy++;
	}

	protected synchronized void finishBusy() {
		if (busy > 0) {
			busy--;
		}
	}

	protected synchronized boolean isBusy() {
		return busy > 0;
	}

	public boolean containsBit(final int index) {
		return containsBitInternal(fixIndex(index));
	}

	/**
	 * The word's first bit index goes through fixIndex. The word counts as held when its start or
	 * its end index lies in [0, bitLength()), or when the word spans that whole range.
	 */
	public boolean containsValue(final int iindex) {
		final int length = bitLength();
		final int sindex = fixIndex(iindex * IntegerBitSet.INT_BITS);
		final int eindex = sindex + IntegerBitSet.INT_BITS;
		return (sindex >= 0 && sindex < length) ||
			(eindex >= 0 && eindex < length)
			|| (sindex < 0 && eindex >= length)
		;
	}

	public boolean getBit(final int index) {
		return getBitInternal(fixIndex(index));
	}

	public int getValue(final int iindex) {
		return getValue(iindex, 0);
	}

	/**
	 * Starts from currentValue and overwrites only the bits this control holds, so other bits keep
	 * the caller's value. For example, if only bit 0 of word 0 is held and it is set, currentValue
	 * 6 yields 7.
	 */
	public int getValue(final int iindex, int currentValue) {

		if (containsValue(iindex)) {

			int value = currentValue;

			for (int bi = 0; bi < IntegerBitSet.INT_BITS; bi++) {
				int bindex = bi + iindex * IntegerBitSet.INT_BITS;
				if (containsBit(bindex)) {
					final boolean bit = getBit(bindex);
					if (bit) {
						value |= 1 << bi;
					} else {
						value &= ~(1 << bi);
					}
				}
			}
			currentValue = value;
		}
		return currentValue;
	}

	public void setBit(final int bindex, final boolean value, final boolean conf, final boolean isConfDef) {
		if (isBusy()) {
			return;
		}
		setBitInternal(fixIndex(bindex), value, conf, isConfDef);
	}

	/**
	 * Bit bi of value and of conf gives the state and the confidence for bit bi of word iindex.
	 * Bits this control does not hold are skipped.
	 */
	public void setValue(final int iindex, final int value, final int conf, final boolean isConfDef) {

		if (isBusy()) {
			return;
		}

		if (containsValue(iindex)) {

			for (int bi = 0; bi < IntegerBitSet.INT_BITS; bi++) {
				int bindex = bi + iindex * IntegerBitSet.INT_BITS;
				if (containsBit(bindex)) {
					setBitInternal(fixIndex(bindex), (value & (1 << bi)) != 0, (conf & (1 << bi)) != 0, isConfDef);
				}
			}
		}
	}

	protected abstract int fixIndex(int index);
	protected abstract int bitLength();
	protected abstract boolean getBitInternal(int index);
	protected abstract boolean containsBitInternal(int index);
	protected abstract void setBitInternal(int index, boolean value, boolean conf, boolean isConfDef);
}
