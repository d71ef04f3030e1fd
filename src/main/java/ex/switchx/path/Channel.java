package ex.switchx.path;

/**
 * An interface for the poles and throws of a switch.
 * Currently this interface is only used the {@link BaseChannel} and the {@link MetaChannel}.
 * @see BaseChannel
 * @see MetaChannel
 * @see Connection
 */
public interface Channel {
	/**
	 * Reset the state of the channel.
	 */
	public void reset();

	/**
	 * @param name Set the name for the channel.
	 */
	public void setName(String name);

	/**
	 * @return The name of the channel.
	 */
	public String getName();

	/**
	 * @return The connections associated with this channel.
	 */
	public Connection[] getConnections();

	/**
	 * Remove a connection from this channel.
	 * @param connection The connection to remove from this channel.
	 */
	public void removeConnection(Connection connection);

	/**
	 * This method sets this channel to either to be in use or to not be in use.
	 * @param pathNumber The specific path that is using this channel.
	 * @param inUse Is the channel in use?
	 */
	public void setInUse(int pathNumber, boolean inUse);

	/**
	 * @return The path number.
	 */
	public int getInUse();

	/**
	 * @param pathNumber The path number for source identification.
	 * @return Is this channel in use?
	 */
	public boolean isInUse(int pathNumber);

	/**
	 * @return Is this channel in use?
	 */
	public boolean isInUse();

	/**
	 * This method overrides whether this channel has an external signal source while finding a path for a given signal source.
	 * For example, if a particular channel is an external signal source, but it is the same signal source as the current path,
	 * then this will prevent conflicts while creating the path.
	 * <p>
	 * This method does not do any checking to see whether the source is something that can be shorted.
	 * Therefore, it is up to the caller to know whether a signal internal signal can be directly shorted.
	 * @param external Does this channel have another connected signal source?
	 */
	public void setExternalOverride(boolean external);

	/**
	 * @return Does this channel have another connected signal source?
	 */
	public boolean isExternal();

	/**
	 * Toggle whether this channel is an internal signal source.
	 * @param source Is this channel connected to a signal source?
	 */
	public void setSourceOverride(boolean source);

	/**
	 * @return Is this channel a signal source?
	 */
	public boolean isSource();
}
