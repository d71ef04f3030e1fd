package ex.switchx.path;

import ex.util.Arrays;
import ex.util.IntegerBitSet;

/**
 * An abstract class used to build specific connection implementations (e.g. for {@link BasePathSwitch} or {@link MetaPathSwitch}.
 * This connection tracks all the necessary variables for keeping track of paths and metapaths,
 * but it relies on the subclasses to define how the bits are set for the throws (this varies depending on whether it is a base switch or a meta switch).
 * It also keeps track of whether it is a matrix connection.
 * @param <C> The connection class that this connection stores.
 * @see AbstractChannel
 * @see Connection
 */
public abstract class AbstractConnection<C extends AbstractConnection<C>> implements Connection {
	private String name = null;
	private boolean matrix = false;

	protected AbstractChannel<C> pole = null;
	protected AbstractChannel<C>[] thros = null;
	protected C[] dependents = null;

	// Path information
	private Connection poleParent = null;
	/**
	 * The visited and skipped fields hold the visit number that last marked them and are compared
	 * by equality. Reset sets them to 0, so a visit number of 0 reads as marked on every freshly
	 * reset connection.
	 */
	private int poleVisited = 0;
	private int poleSkipped = 0;
	private int poleDepth = 0;

	// Metapath information
	private Connection throwParent = null;
	/**
	 * -1 means no throw parent is set.
	 */
	private int throwParentIndex = -1;
	private int throwVisited = 0;
	private int throwSkipped = 0;
	private int throwDepth = 0;

	// Info that can be used for metapath planning.
	public int dependentVisited = 0;
	private int infoVisited = 0;

	@Override
	public void reset() {
		poleParent = null;
		poleVisited = 0;
		poleSkipped = 0;
		poleDepth = 0;

		throwParent = null;
		throwParentIndex = -1;
		throwVisited = 0;
		throwSkipped = 0;
		throwDepth = 0;

		dependentVisited = 0;
		infoVisited = 0;
	}

	/**
	 * @param name The name of this connection.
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
	 * @param pole Set the pole channel for this connection.
	 */
	public void setPole(AbstractChannel<C> pole) {
		this.pole = pole;
	}

	@Override
	public AbstractChannel<C> getPole() {
		return pole;
	}

	/**
	 * @param index Set a specific throw channel for this connection.
	 * @param throwChannel The throw channel to use.
	 */
	public void setThrow(int index, AbstractChannel<C> throwChannel) {
		// thros is sized by the subclass constructor; index must be below that throw count.
		this.thros[index] = throwChannel;
	}

	@Override
	public AbstractChannel<C> getThrow(int index) {
		return thros[index];
	}

	@Override
	public Channel[] getAllThrows() {
		return thros;
	}

	@Override
	public boolean isMultiThrow() {
		return thros.length > 1;
	}

	/**
	 * This is used in the {@link BasePathSwitch} to determine what other connections can be connected in parallel.
	 * If another connection shares the pole channel or any of the same throw channels, they cannot be connected at the same time.
	 * @param dependentConnections The dependent connections that are possible causes to be excluded for a specific metapath.
	 */
	public void setDependents(C[] dependentConnections) {
		this.dependents = dependentConnections;
	}

	@Override
	public C[] getDependents() {
		return dependents;
	}

	@Override
	public void setMatrix(boolean value) {
		this.matrix = value;
	}

	@Override
	public boolean isMatrix() {
		return matrix;
	}

	@Override
	public boolean hasPole(Channel channel) {
		// Returns false for a null channel.
		return channel != null ? channel == this.pole : false;
	}

	@Override
	public boolean hasPole(Connection connection) {
		// Returns false for a null connection or for this connection itself.
		return connection != null && connection != this ? (pole != null ? Arrays.contains(pole.getConnections(), connection) : false) : false;
	}

	@Override
	public int hasThrow(Channel channel) {
		return channel != null ? Arrays.indexOf(this.thros, channel) : -1;
	}

	@Override
	public int hasThrow(Connection connection) {
		if (connection != null && connection != this) {
			Channel[] channels = this.thros;
			// Returns the first throw index whose channel lists the other connection; empty throw
			// slots are skipped.
			for (int i = 0; i < channels.length; i++) {
				Channel channel = channels[i];
				if (channel != null && Arrays.contains(channel.getConnections(), connection)) {
					return i;
				}
			}
		}
		return -1;
	}

	@Override
	public int hasDependent(Connection connection) {
		return Arrays.indexOf(this.dependents, connection);
	}

	@Override
	public void clearPoleParent() {
		this.poleParent = null;
	}

	@Override
	public void clearThrowParent() {
		this.throwParent = null;
		this.throwParentIndex = -1;
	}

	@Override
	public void setPoleParent(Connection connection) {
		this.poleParent = connection;
	}

	@Override
	public void setThrowParent(Connection connection, int pole) {
		this.throwParent = connection;
		this.throwParentIndex = pole;
	}

	@Override
	public Connection getPoleParent() {
		return poleParent;
	}

	@Override
	public Connection getThrowParent() {
		return throwParent;
	}

	@Override
	public int getThrowParentIndex() {
		return this.throwParentIndex;
	}

	@Override
	public Connection getParent(Connection child) {
		// A child reached through the pole, or any child of a matrix connection, leads back
		// through the throw parent. A child reached through a throw leads back through the pole
		// parent. Any other child has no parent here.
		if (hasPole(child) || this.matrix) {
			return throwParent;
		} else {
			return hasThrow(child) >= 0 ? poleParent : null;
		}
	}

	@Override
	public void setPoleVisited(int visited) {
		poleVisited = visited;
		// Marks every dependent with the same visit number. dependents must be non-null; both
		// subclass constructors start it as an empty array.
		for (AbstractConnection<C> dependent: dependents) {
			dependent.dependentVisited = visited;
		}
	}

	@Override
	public void setThrowVisited(int visited) {
		throwVisited = visited;
		for (AbstractConnection<C> dependent: dependents) {
			dependent.dependentVisited = visited;
		}
	}

	@Override
	public boolean isPoleVisited(int visited) {
		return poleVisited == visited;
	}

	@Override
	public boolean isThrowVisited(int visited) {
		return throwVisited == visited;
	}

	@Override
	public boolean isDependentVisited(int visited) {
		return dependentVisited == visited;
	}

	@Override
	public void setInfoVisited(int visited) {
		this.infoVisited = visited;
	}

	@Override
	public boolean isInfoVisited(int visited) {
		return this.infoVisited == visited;
	}

	@Override
	public void setPoleSkipped(int skipped) {
		poleSkipped = skipped;
	}

	@Override
	public void setThrowSkipped(int skipped) {
		throwSkipped = skipped;
	}

	@Override
	public boolean isPoleSkipped(int skipped) {
		return poleSkipped == skipped;
	}

	@Override
	public boolean isThrowSkipped(int skipped) {
		return throwSkipped == skipped;
	}

	@Override
	public void setPoleDepth(int depth) {
		poleDepth = depth;
	}

	@Override
	public void setThrowDepth(int depth) {
		throwDepth = depth;
	}

	@Override
	public int getPoleDepth() {
		return poleDepth;
	}

	@Override
	public int getThrowDepth() {
		return throwDepth;
	}

	@Override
	public void setThrowState(IntegerBitSet bitSet, int throwIndex, boolean directionToggle) {
		// -1 as the previous throw index matches no throw, so only throwIndex is treated as used.
		this.setThrowState(bitSet, throwIndex, -1, directionToggle);
	}

	@Override
	public String toString() {
		return name;
	}
}
