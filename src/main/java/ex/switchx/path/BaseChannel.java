package ex.switchx.path;

/**
 * A channel used in the {@link BasePathSwitch}. This channel stores whether it is in use or not.
 * <p>
 * The information stored in this channel is also used in the {@link MetaPathSwitch}.
 * This is because this stores the information about the poles and throws that are connected individually.
 * Therefore, this information can be used in virtual connections that affect other physical connections.
 * It also stores whether this channel is connected to another signal. 
 * This allows it to act as a check for whether another signal can be routed through it
 * (handled in the meta channels and connections).
 * @see AbstractChannel
 */
public class BaseChannel extends AbstractChannel<BaseConnection> implements Channel {
	/**
	 * 0 means free, a positive value is the path using the channel and a negative value is a block
	 * by that path. setInUse here only ever stores 0 or the given path number.
	 */
	private int inUse = 0;
	private boolean neverInUse = false;

	private boolean external = false;
	private boolean externalReset = false;
	private boolean source = false;
	private boolean sourceReset = false;

	@Override
	public void reset() {
		super.reset();
		inUse = 0;
		// Overrides are dropped. external and source return to the values last given to
		// setExternal and setSource.
		external = externalReset;
		source = sourceReset;
	}

	/**
	 * Set the channel to always be available for use.
	 * @param neverInUse Is this channel always available?
	 */
	public void setNeverInUse(boolean neverInUse) {
		this.neverInUse = neverInUse;
	}

	/**
	 * This method sets this channel to either to be in use or to not be in use.
	 * If the parameter is false, the path number is ignored.
	 * @param pathNumber The specific path that is using this channel.
	 * @param inUse Is the channel in use?
	 */
	@Override
	public void setInUse(int pathNumber, boolean inUse) {
		// Passing false stores 0 whatever the path number. Passing true with path 0 also leaves
		// the channel free.
		this.inUse = inUse ? pathNumber : 0;
	}

	@Override
	public int getInUse() {
		return inUse;
	}

	@Override
	public boolean isInUse(int pathNumber) {
		// A block by the same path does not count as in use: with inUse -3, isInUse(3) is false
		// and isInUse(4) is true. neverInUse makes this false in every case.
		return inUse != -pathNumber && inUse != 0 && !neverInUse;
	}

	@Override
	public boolean isInUse() {
		return inUse != 0 && !neverInUse;
	}

	/**
	 * This method sets this channel to either to be an external signal source or to not be an external signal source.
	 * This also sets the reset value that {@link #reset()} restores.
	 * @param external Does this channel have another connected signal source?
	 */
	public void setExternal(boolean external) {
		this.external = external;
		this.externalReset = external;
	}

	/**
	 * This method overrides the external signal source property while finding a path for a given signal source.
	 * For example, if a particular channel is an external signal source, but it is the same signal source as the current path,
	 * then this will prevent conflicts while creating the path.
	 * @param external Does this channel have another connected signal source?
	 */
	@Override
	public void setExternalOverride(boolean external) {
		this.external = external;
	}

	@Override
	public boolean isExternal() {
		return external;
	}

	/**
	 * This method sets this channel to either to be an signal source or to not be an signal source.
	 * This also sets the reset value that {@link #reset()} restores.
	 * @param source Does this channel have another connected signal source?
	 */
	public void setSource(boolean source) {
		this.source = source;
		this.sourceReset = source;
	}

	/**
	 * This method toggles whether this channel a signal source or not.
	 * @param source Does this channel have another connected signal source?
	 */
	@Override
	public void setSourceOverride(boolean source) {
		this.source = source;
	}

	@Override
	public boolean isSource() {
		return source;
	}
}
