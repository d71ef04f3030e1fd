package ex.switchx.path;

import ex.util.Arrays;

import java.util.Collection;
import java.util.HashSet;

/**
 * An abstract class used to build a specific channel implementation (e.g. for {@link BasePathSwitch} or {@link MetaPathSwitch}.
 * This simply stores a name and a connection list.
 * @param <C> The connection class that this channel stores.
 * @see AbstractConnection
 * @see Channel
 */
public abstract class AbstractChannel<C extends AbstractConnection<C>> implements Channel {
	private String name = null;
	private C[] connections = null;

	// Save the connections if needed for reset.
	private C[] savedConnections = null;

	// Temp collection
	private Collection<C> temp = null;

	@Override
	public void reset() {
		// Only restores when finishConnections was called with saveAsReset; otherwise reset keeps
		// whatever removeConnection left behind.
		if (savedConnections != null) {
			this.connections = savedConnections;
		}
	}

	/**
	 * @param name The name for this channel.
	 */
	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}

	/**
	 * Add a connection for this channel.
	 * @param connection The connection to add to this channel.
	 * @see #finishConnections(AbstractConnection[])
	 */
	public void addConnection(C connection) {
		// Create temp collection to store additional connections.
		Collection<C> temp = this.temp;
		if (temp == null) {
			temp = new HashSet<C>();
			// Folding the finished array into the set puts the channel back into building mode, so
			// getConnections returns null until finishConnections runs again. The HashSet drops
			// duplicates and does not keep order.
			if (connections != null) {
				for (C c: connections) {
					temp.add(c);
				}
				connections = null;
			}
			this.temp = temp;
		}

		temp.add(connection);
	}

	/**
	 * Converts the temporary collection to the connection array and clears out the collection.
	 * If the temporary collection is empty, simply stores the dummy array.
	 * If this is not called before using the public {@link #getConnections()} method,
	 * then it returns null.
	 * @param dummy Any array of type C. Either used as the stored array or simply as an argument to toArray().
	 * @see #getConnections()
	 */
	public void finishConnections(C[] dummy) {
		this.finishConnections(dummy, false);
	}

	/**
	 * The definitive version of {@link #finishConnections(AbstractConnection[])} that has an extra boolean variable
	 * to keep note of for {@link #savedConnections}.
	 * @param dummy Any array of type C. Either used as the stored array or simply as an argument to toArray().
	 * @param saveAsReset Should the results be saved for resetting later?
	 * @see #finishConnections(AbstractConnection[])
	 * @see #reset()
	 */
	public void finishConnections(C[] dummy, boolean saveAsReset) {
		// Convert temporary variable to permanent variable.
		if (this.connections == null) {
			// Runs only while connections is null, so a second call without addConnection keeps
			// the existing array. With no added connections the dummy array itself is stored.
			this.connections = this.temp != null ? this.temp.toArray(dummy) : dummy;
			this.temp = null;
		}

		// Save the connections.
		if (saveAsReset) {
			// Shares the array reference; this is still sound because removeConnection always
			// installs a new array.
			savedConnections = this.connections;
		}
	}

	@Override
	public void removeConnection(Connection connection) {
		if (this.connections != null) {
			// Works on a clone so the array held in savedConnections is never altered. The removed
			// slot takes the last element, so order is not kept; e.g. removing B from [A,B,C]
			// gives [A,C].
			C[] array = this.connections.clone();
			int index = Arrays.indexOf(array, connection);
			if (index >= 0) {
				array[index] = array[array.length-1];
				this.connections = java.util.Arrays.copyOf(array, array.length-1);
			}
		}
	}

	@Override
	public C[] getConnections() {
		return connections;
	}

	@Override
	public String toString() {
		return name;
	}
}
