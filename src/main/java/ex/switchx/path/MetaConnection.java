package ex.switchx.path;

import ex.util.IntegerBitSet;

/**
 * A meta connection used in the {@link MetaPathSwitch}.
 * Any missing base connections are stored as null values.
 * This uses the {@link MetaChannel} channels.
 * @see AbstractConnection
 */
public class MetaConnection extends AbstractConnection<MetaConnection> implements Connection {
	private Connection[] baseConnections = null;
	private int[] poleRemap = null;
	private int[][] throwRemap = null;

	/**
	 * Construct a new meta connection. The base connections are mapped to their appropriate channel.
	 * @param baseConnections List of connections in the base switch to group together.
	 * @param poleRemap The connection pole channel index mapped to the meta pole channel index.
	 * @param throwRemap The connection throw channel index mapped to the meta throw channel index.
	 * @param throwCount The number of throw channels for this connection.
	 */
	public MetaConnection(Connection[] baseConnections, int[] poleRemap, int[][] throwRemap, int throwCount) {
		this.baseConnections = baseConnections;
		this.poleRemap = poleRemap;
		this.throwRemap = throwRemap;
		this.thros = new MetaChannel[throwCount];
		this.dependents = new MetaConnection[0];
	}

	@Override
	public int hasMatchingThrow(Connection connection, int throwIndex) {
		// Metapaths may connect or disconnect arbitrary connections, so dependents and matching throws
		// cannot be calculated directly like BaseConnections.
		return -1;
	}

	@Override
	public boolean dependentCanConflict() {
		// Metapaths may connect or disconnect arbitrary connections, so dependents and conflicts
		// cannot be calculated directly like BaseConnections.
		return false;
	}

	@Override
	public int getGroup() {
		// -1 when no base connection is present, when a base connection reports -1 (several
		// groups), or when base connections disagree.
		int groupNumber = -1;
		for (Connection connection: baseConnections) {
			if (connection != null) {
				int check = connection.getGroup();
				if (check < 0) {
					return -1;
				} else {
					if (groupNumber < 0) {
						groupNumber = check;
					} else if (check != groupNumber) {
						return -1;
					}
				}
			}
		}
		return groupNumber;
	}

	@Override
	public void setInUse(int pathNumber, boolean inUse) {
		// Propagate setting to the base connections.
		for (Connection connection: baseConnections) {
			if (connection != null) connection.setInUse(pathNumber, inUse);
		}
	}

	@Override
	public int getInUse() {
		// Return the largest state of the base connections.
		int value = Integer.MIN_VALUE;
		for (Connection connection: baseConnections) {
			if (connection != null) {
				value = Math.max(value, connection.getInUse());
			}
		}
		return value;
	}

	@Override
	public boolean isInUse(int pathNumber) {
		// Return used if one of the base connections is used.
		for (Connection connection: baseConnections) {
			if (connection != null) {
				if (connection.isInUse(pathNumber)) return true;
			}
		}
		return false;
	}

	@Override
	public boolean isInUse() {
		for (Connection connection: baseConnections) {
			if (connection != null) {
				if (connection.isInUse()) return true;
			}
		}
		return false;
	}

	@Override
	public void setThrowState(IntegerBitSet posStates, int toIndex, int fromIndex, boolean directionToggle) {
		// Propagate setting to the base connections. Map the indices to the appropriate base throw indices first.
		for (int i = 0; i < baseConnections.length; i++) {
			Connection connection = baseConnections[i];
			// An index at or past the throwRemap length skips every base connection, so no bits
			// are written.
			int len = this.throwRemap.length;
			if (connection != null && toIndex < len && fromIndex < len) {
				// A negative meta index maps to the base pole index. Otherwise
				// throwRemap[index][i] gives base connection i's throw. Each throwRemap row and
				// poleRemap need one entry per base connection. Example: toIndex 1 and fromIndex
				// -1 give throwRemap[1][i] and poleRemap[i].
				int baseToIndex = toIndex < 0 ? poleRemap[i] : throwRemap[toIndex][i];
				int baseFromIndex = fromIndex < 0 ? poleRemap[i] : throwRemap[fromIndex][i];
				connection.setThrowState(posStates, baseToIndex, baseFromIndex, directionToggle);
			}
		}
	}
}
