package ex.switchx.path;

import ex.util.IntegerBitSet;

/**
 * An interface for the connection of a switch.
 * That is, it represents how poles and throws can be shorted together.
 * Currently this interface is used for both the {@link BaseConnection} and the {@link MetaConnection}.
 * @see BaseConnection
 * @see MetaConnection
 * @see Channel
 */
public interface Connection {
	/**
	 * Reset the state of the connection.
	 */
	public void reset();

	/**
	 * @param name Set the name for the connection.
	 */
	public void setName(String name);

	/**
	 * @return The name of the connection.
	 */
	public String getName();

	/**
	 * @return The group number associated with this connection. Returns -1 if it belongs to multiple groups.
	 */
	public int getGroup();

	/**
	 * @return The pole of the connection.
	 */
	public Channel getPole();

	/**
	 * @param i The index of the throw.
	 * @return The throw for a specific index.
	 */
	public Channel getThrow(int i);

	/**
	 * @return All the throws.
	 */
	public Channel[] getAllThrows();

	/**
	 * The dependent connections are the connections that could be potentially shorted if the current connection is shorted.
	 * @return The dependent connections that are possible cause conflicts.
	 */
	public Connection[] getDependents();

	/**
	 * @return Does this connection have multiple throws?.
	 */
	public boolean isMultiThrow();

	/**
	 * Force the connection to be considered a matrix connection.
	 * @param matrix Is the connection a matrix?
	 */
	public void setMatrix(boolean matrix);

	/**
	 * @return Is the connection definitely a matrix?
	 */
	public boolean isMatrix();

	/**
	 * @param channel The channel to compare to the pole channel.
	 * @return Does the pole channel match the specified channel?
	 */
	public boolean hasPole(Channel channel);

	/**
	 * @param connection The connection to compare to the pole channel.
	 * @return Is the pole channel in the list for the specified connection?
	 */
	public boolean hasPole(Connection connection);

	/**
	 * @param channel The channel to match to one of the throw channels.
	 * @return The index of the throw channel that uses the specified channel. Returns -1 if no channel was matched.
	 */
	public int hasThrow(Channel channel);

	/**
	 * @param connection The connection to match.
	 * @see Connection#hasPole(Connection)
	 * @return The index of the throw with the pole channel matching the specified connection. Returns -1 if no channel was matched.
	 */
	public int hasThrow(Connection connection);

	/**
	 * Get the dependent index for a given connection.
	 * @param connection The connection to match.
	 * @return The index of connection within the dependent array.
	 */
	public int hasDependent(Connection connection);

	/**
	 * Determines if a dependent connection contains the same throw-bit matches for the same throw index.
	 * @param connection The connection to match.
	 * @param throwIndex The index for checking throw bits for a particular throw.
	 * @return The throw index for the dependent connection that matches the throw bits. Returns -1 if no channel was matched.
	 */
	public int hasMatchingThrow(Connection connection, int throwIndex);

	/**
	 * Check whether connecting or disconnecting this connection can potentially conflict with any connections
	 * in the dependent list based on the bit settings.
	 * @return Does the bit setup for this connection conflict with any connections in the dependent list?
	 */
	public boolean dependentCanConflict();

	/**
	 * Clear the pole parent information.
	 * @see #setPoleParent(Connection)
	 */
	public void clearPoleParent();

	/**
	 * Clear the throw parent information.
	 * @see #setThrowParent(Connection, int)
	 */
	public void clearThrowParent();

	/**
	 * Set the pole parent connection. This is the parent of the pole of the current connection.
	 * @param connection The parent connection that uses the pole channel.
	 */
	public void setPoleParent(Connection connection);

	/**
	 * Set the throw parent connection. This is the parent of the throw of the current connection.
	 * @param connection The parent connection that uses one of the throw channels.
	 * @param pole The specific throw channel index.
	 */
	public void setThrowParent(Connection connection, int pole);

	/**
	 * @return The parent connection that uses the pole as its throw.
	 */
	public Connection getPoleParent();

	/**
	 * @return The parent connection that uses one of the throw channels.
	 */
	public Connection getThrowParent();

	/**
	 * @return The parent throw index. Returns -1 if none is set.
	 */
	public int getThrowParentIndex();

	/**
	 * Get the parent connection for a target connection.
	 * @param child The target child connection.
	 * @return The parent connection. This will be null if this connection does not match either the pole or throw parents.
	 */
	public Connection getParent(Connection child);

	/**
	 * Set that the pole channel was visited.
	 * @param visitNumber The index of the visit that set the parent.
	 */
	public void setPoleVisited(int visitNumber);

	/**
	 * Set that one of the throw channels was visited.
	 * @param visitNumber The index of the visit that set the parent.
	 */
	public void setThrowVisited(int visitNumber);

	/**
	 * Has the connection been visited when checking in the direction of the pole?
	 * @param visitNumber The index to check.
	 * @return Is the visit number the same?
	 */
	public boolean isPoleVisited(int visitNumber);

	/**
	 * Has the connection been visited when checking in the direction of the throw?
	 * @param visitNumber The index to check.
	 * @return Is the visit number the same?
	 */
	public boolean isThrowVisited(int visitNumber);

	/**
	 * Has the connection been visited when checking for connections that may need to be disconnected?
	 * @param visitNumber The index to check.
	 * @return Is the visit number the same?
	 */
	public boolean isDependentVisited(int visitNumber);

	/**
	 * Set that the connection was visited when checking for additional information.
	 * @param visitNumber Set the visit number.
	 */
	public void setInfoVisited(int visitNumber);

	/**
	 * Has the connection been visited when checking for additional information?
	 * @param visitNumber The index to check.
	 * @return Is the visit number the same?
	 */
	public boolean isInfoVisited(int visitNumber);

	/**
	 * Store the temporary value for determining if the pole channel was already searched.
	 * @param visitNumber Set the visit number.
	 */
	public void setPoleSkipped(int visitNumber);

	/**
	 * Store the temporary value for determining if one of the throw channels was already searched.
	 * @param visitNumber Set the visit number.
	 */
	public void setThrowSkipped(int visitNumber);

	/**
	 * Check if the connection should be skipped for a specific visit number.
	 * @param visitNumber The index to check.
	 * @return Is the visit number the same?
	 */
	public boolean isPoleSkipped(int visitNumber);

	/**
	 * Check if the connection should be skipped for a specific visit number.
	 * @param visitNumber The index to check.
	 * @return Is the visit number the same?
	 */
	public boolean isThrowSkipped(int visitNumber);

	/**
	 * Set the depth that the connection was reached from the pole direction.
	 * @param depth The number of connections from the pole channel.
	 */
	public void setPoleDepth(int depth);

	/**
	 * Set the depth that the connection was reached from the throw direction.
	 * @param depth The number of connections away from the target connection.
	 */
	public void setThrowDepth(int depth);

	/**
	 * @return The depth that the connection was reached. This is the number of connections from the pole channel.
	 */
	public int getPoleDepth();

	/**
	 * @return The depth that the connection was reached. This is the number of connections away from the target connection.
	 */
	public int getThrowDepth();

	/**
	 * This method sets this connection to either to be in use or to not be in use.
	 * @param pathNumber The specific path that is using this connection.
	 * @param inUse Is the connection in use?
	 */
	public void setInUse(int pathNumber, boolean inUse);

	/**
	 * @return The path number using this connection. If negative, it is blocked by that path.
	 */
	public int getInUse();

	/**
	 * @param pathNumber The path number for source identification.
	 * @return Is this connection in use?
	 */
	public boolean isInUse(int pathNumber);

	/**
	 * @return Is this connection in use?
	 */
	public boolean isInUse();

	/**
	 * Stores the switch state changes in a bit set.
	 * @param bitSet The bit set to store the switch state changes.
	 * @param throwIndex The throw index should start from 0.
	 * @param connect True to connect a throw; false to disconnect a throw.
	 */
	public void setThrowState(IntegerBitSet bitSet, int throwIndex, boolean connect);

	/**
	 * Stores the switch state changes in a bit set, also handling a second throw index.
	 * @param posStates The bit set to store the switch state changes.
	 * @param throwIndex The throw index should start from 0.
	 * @param previousThrowIndex The previous throw index that was being used prior to the new throw index.
	 * @param directionToggle True to connect a throw; false to disconnect a throw.
	 */
	public void setThrowState(IntegerBitSet posStates, int throwIndex, int previousThrowIndex, boolean directionToggle);
}
