package ex.switchx.path;

import ex.util.IntegerBitSet;

import java.util.Arrays;

/**
 * A connection used in the {@link BasePathSwitch}.
 * This is also used in the {@link MetaPathSwitch}, but the meta connection is handled differently by converting the state of multiple BaseConnection objects into a metapath.
 * This connection stores whether it is in use or not.
 * Additionally, this connection stores the bits needed to control the physical states of the actual switches
 * and it can also store the dependent connections for pre-excluding connections that cause a conflict.
 * This uses the {@link BaseChannel} channels.
 * @see AbstractConnection
 */
public class BaseConnection extends AbstractConnection<BaseConnection> implements Connection {
	// Switch bits/pins
	private int group;
	/**
	 * Indexed by throw index and sized to the throw count on first use. -1 marks a throw with no
	 * bit.
	 */
	private int[] throwBits = null;
	private int[] throwBitComplements = null;
	private boolean[] throwBitsActiveHigh = null;
	private boolean[] throwBitsNormallyClosed = null;
	private int resetBit = -1;
	private boolean automaticReset = false;

	// In use information
	private int inUse = 0;
	private boolean neverInUse = false;

	/**
	 * Construct a new base connection with a known number of throw channels.
	 * @param throwCount The number of throw channels for this connection.
	 */
	public BaseConnection(int throwCount) {
		this.thros = new BaseChannel[throwCount];
		this.dependents = new BaseConnection[0];
	}

	/**
	 * @param group The group associated with this connection.
	 * @see BasePathSwitch
	 */
	public void setGroup(int group) {
		this.group = group;
	}

	@Override
	public int getGroup() {
		return group;
	}

	@Override
	public void reset() {
		super.reset();
		inUse = 0;
	}

	/**
	 * Set the bits for controlling this connection.
	 * @param throwIndex The throw index should start from 0.
	 * @param bitNumber The physical bit/pin to control.
	 * @param throwWhenTrue Is the bit active high for this throw?
	 * @param normallyClosed Is the switch normally closed? That is, will it connect to this channel when the power is off?
	 */
	public void setThrowBit(int throwIndex, int bitNumber, boolean throwWhenTrue, boolean normallyClosed) {
		// The bit, polarity and normally-closed arrays are allocated together, so later code reads
		// the other two whenever throwBits is set.
		if (throwBits == null) {
			int size = thros.length;
			throwBits = new int[size];
			Arrays.fill(throwBits, -1);
			throwBitsActiveHigh = new boolean[size];
			throwBitsNormallyClosed = new boolean[size];
		}
		throwBits[throwIndex] = bitNumber;
		throwBitsActiveHigh[throwIndex] = throwWhenTrue;
		throwBitsNormallyClosed[throwIndex] = normallyClosed;
	}

	/**
	 * Set the complement for a particular throw.
	 * @param throwIndex The throw index should start from 0.
	 * @param bitNumber The physical bit/pin to set as the complement.
	 */
	public void setThrowBitComplement(int throwIndex, int bitNumber) {
		if (throwBitComplements == null) {
			throwBitComplements = new int[thros.length];
			Arrays.fill(throwBitComplements, -1);
		}
		throwBitComplements[throwIndex] = bitNumber;
	}

	/**
	 * Set the bit for resetting the connection.
	 * @param bitNumber The physical bit/pin to control.
	 * @param reset When set true, the reset bit is only set when disconnecting. When set false, it is always set.
	 */
	public void setResetBit(int bitNumber, boolean reset) {
		resetBit = bitNumber;
		automaticReset = reset;
	}

	/**
	 * Check if a bit and active state has been associated with this connection.
	 * @param bitNumber The physical bit/pin to check.
	 * @param includeIfTrue The active state of the throw bit to find.
	 * @return The throw index to connect or -1 if this bit/state configuration doesn't exist.
	 */
	public int hasThrowBit(int bitNumber, boolean includeIfTrue) {
		if (throwBits != null) {
			for (int i = 0; i < throwBits.length; i++) {
				if (throwBits[i] >= 0) {
					// Unassigned throws (-1) are skipped so they never match a real bit number.
					if (throwBits[i] == bitNumber && throwBitsActiveHigh[i] == includeIfTrue) return i;
				}
			}
		}
		return -1;
	}

	@Override
	public int hasMatchingThrow(Connection connection, int throwIndex) {
		int dependentIndex = hasDependent(connection);
		if (dependentIndex >= 0) {
			BaseConnection dependent = this.dependents[dependentIndex];
			// Needs the dependent's throw bits to be set and throwIndex below its throw count. The
			// result is this connection's throw that is driven by the same bit with the same
			// polarity.
			int throwBit = dependent.throwBits[throwIndex];
			boolean throwBitActiveHigh = dependent.throwBitsActiveHigh[throwIndex];
			return this.hasThrowBit(throwBit, throwBitActiveHigh);
		}
		return -1;
	}

	@Override
	public boolean dependentCanConflict() {
		for (BaseConnection dependent: this.dependents) {
			// A conflict is possible if either side has several throws, or if the single throws
			// differ in bit or polarity. Both must have throw bits set. No dependents gives false.
			if (throwBits.length > 1 || dependent.throwBits.length > 1) {
				return true;
			} else if (throwBits[0] != dependent.throwBits[0] || throwBitsActiveHigh[0] != dependent.throwBitsActiveHigh[0]) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Set the connection to always be available for use.
	 * @param neverInUse Is this connection always available?
	 */
	public void setNeverInUse(boolean neverInUse) {
		this.neverInUse = neverInUse;
	}

	/**
	 * This method sets this connection to either be in use or not in use
	 * and sets all the dependent connection to not be usable in any other paths as well.
	 * @param pathNumber The current path.
	 * @param inUse Is the connection in use?
	 */
	@Override
	public void setInUse(int pathNumber, boolean inUse) {
		this.inUse = inUse ? pathNumber : 0;
		// Worked cycle for path 5. Connecting: this becomes 5 and free dependents become -5.
		// Disconnecting: this becomes 0. If a dependent still has inUse 5, the blocks stay and
		// free dependents are blocked. Otherwise dependents at -5 return to 0. Entries owned or
		// blocked by other paths are never touched.
		boolean inUseAny = inUse;

		// Check if a dependent is still used by this path so that the dependents stay blocked.
		for (int i = 0; !inUseAny && i < this.dependents.length; i++) {
			inUseAny = dependents[i].inUse == pathNumber;
		}

		// Set state of dependents if necessary.
		int dependentCompareTo = inUseAny ? 0 : -pathNumber;
		int dependentSetTo = inUseAny ? -pathNumber : 0;
		for (BaseConnection dependent: this.dependents) {
			if (dependent.inUse == dependentCompareTo) {
				dependent.inUse = dependentSetTo;
			}
		}
	}

	@Override
	public int getInUse() {
		return inUse;
	}

	@Override
	public boolean isInUse(int pathNumber) {
		// Same rule as BaseChannel: a block by the same path is ignored, and neverInUse forces
		// false.
		return inUse != -pathNumber && inUse != 0 && !neverInUse;
	}

	@Override
	public boolean isInUse() {
		return inUse != 0 && !neverInUse;
	}

	@Override
	public void setThrowState(IntegerBitSet negStates, int throwIndex, int previousThrowIndex, boolean directionToggle) {
		if (negStates != null) {
			// Set the reset bit, unless it resets automatically and a throw is being connected.
			if (resetBit >= 0) {
				boolean resetRequired = true;
				// With automatic reset the reset bit is marked only when disconnecting
				// (directionToggle false).
				if (automaticReset) {
					resetRequired = !directionToggle;
				}
				if (resetRequired) {
					negStates.set(resetBit);
				}
			}

			// Set the bit states appropriately.
			if (throwBits != null) {
				for (int i = 0; i < throwBits.length; i++) {
					// An individual throw switch should either be off or on depending on whether it is being used
					// and the appropriate normally closed/normally open rule.
					boolean useThrow = i == throwIndex || i == previousThrowIndex;
					// The target state is directionToggle for the throws in use. Other throws get
					// closed only if normally closed and disconnecting. The stored bit is target
					// == activeHigh. Example: an active-low throw being connected gets false, and
					// an unused active-high normally-open throw also gets false.
					boolean toggle = throwBitsActiveHigh[i] == (useThrow ? directionToggle : throwBitsNormallyClosed[i] && !directionToggle);

					// Turn on the switch bit.
					if (throwBits[i] >= 0) {
						negStates.set(throwBits[i], toggle);
					}

					// Set the complement pin if needed.
					if (throwBitComplements != null) {
						// The complement pin always carries the inverse of the main bit.
						if (throwBitComplements[i] >= 0) {
							negStates.set(throwBitComplements[i], !toggle);
						}
					}
				}
			}
		}
	}
}
