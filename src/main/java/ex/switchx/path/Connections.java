package ex.switchx.path;

import ex.util.AlphanumComparator;
import ex.util.IntegerBitSet;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Queue;
import java.util.Set;

/**
 * A class for working with connections and channels in a network.
 */
public class Connections
{
    /**
     * Upper bound (2^20) on every loop that follows parent links or runs a search. A cycle in the
     * parent links ends in a ConnectionException or a fixed answer instead of an endless loop.
     */
    private static final int ITERATION_LIMIT = 1048576;

    /**
     * Internal use.
     */
    private static int pathVisitSeqNumber = 0;

    /**
     * Internal use.
     */
    private static int infoVisitSeqNumber = 0;

    /**
     * Internal use.
     */
    private static int pathSeqNumber = 0;

    /**
     * Internal use.
     */
    private static Channel lastSearched = null;

    /**
     * Represents a previously-established path between two channels.
     */
    public static class Path
    {
        /**
         * Internal use.
         */
        private Channel channels[] = null;

        /**
         * Internal use.
         */
        private Connection start = null;

        /**
         * Internal use.
         */
        private Connection end = null;

        /**
         * Internal use.
         */
        private int number = 0;

        /**
         * Constructor.
         */
        public Path(Channel channels[])
        {
            this.channels = channels;
        }

        /**
         * Convert path to a string for display.
         *
         * @return  string representing the path
         */
        public String toString()
        {
            String info = "-";
            // A path with no channels displays as "-".
            if (channels != null && channels.length > 0) {
                info = channels[0] + " to " + channels[channels.length - 1];
            }
            return info;
        }
    }

    /**
     * Data structure used to return information about a path search.
     */
    public static class Stats
    {
        /**
         * Number searches completed.
         */
        private int searches = 0;

        /**
         * Number of searches that found a path.
         */
        private int finds = 0;

        /**
         * Number of connection visits (and tests) in the search.
         */
        private int visits = 0;

        /**
         * Number of iterations required to find path.
         */
        private int iterations = 0;

        /**
         * Maximum "breadth" of any search path, the number of channels that
         * may need to be tracked during a search.
         */
        private int breadth = 0;

        /**
         * Number of times an ancestor check was conducted.
         */
        private int ancestorChecks = 0;

        /**
         * Number of times a dependent ancestor check was conducted.
         */
        private int dependentAncestorChecks = 0;

        /**
         * Total amount of time used by paths searches.
         */
        private long time = 0;

        /**
         * Reset all statistics so that this object can be re-used.
         */
        public void clear()
        {
            searches = 0;
            finds = 0;
            visits = 0;
            iterations = 0;
            breadth = 0;
            ancestorChecks = 0;
            dependentAncestorChecks = 0;
            time = 0;
        }

        /**
         * Create a string containing html info.
         *
         * @return  search statistics
         */
        public String toString()
        {
            StringBuilder builder = new StringBuilder();

            builder.append(
                    "<html>\n<head>\n" +
                    "<title>Search Stats</title>\n" +
                    "</head>\n<body>\n"
            );
            builder.append("<h1>Search Stats</h1>\n");

            builder.append("<table>\n");
            builder.append("<tr><th>Searches</th><td>");
            builder.append(searches);
            builder.append("</td></tr>\n");
            builder.append("<tr><th>Finds</th><td>");
            builder.append(finds);
            builder.append("</td></tr>\n");
            builder.append("<tr><th>Visits</th><td>");
            builder.append(visits);
            builder.append("</td></tr>\n");
            builder.append("<tr><th>Iterations</th><td>");
            builder.append(iterations);
            builder.append("</td></tr>\n");
            builder.append("<tr><th>Breadth</th><td>");
            builder.append(breadth);
            builder.append("</td></tr>\n");
            builder.append("<tr><th>Ancestor<br>Checks</th><td>");
            builder.append(ancestorChecks);
            builder.append("</td></tr>\n");
            builder.append("<tr><th>Dependent<br>Ancestor<br>Checks</th><td>");
            builder.append(dependentAncestorChecks);
            builder.append("</td></tr>\n");
            builder.append("<tr><th>Time</th><td>");
            // time is accumulated in nanoseconds and shown in milliseconds, so 2,500,000 becomes
            // 2.5 ms.
            builder.append(time / 1000000.0);
            builder.append(" ms</td></tr>\n");
            builder.append("</table>\n");

            builder.append("</body>\n</html>");

            return builder.toString();
        }
    }

    /**
     * Comparator suitable for sorting channels in alphanumeric order by channel name.
     * Used to display sorted channels.
     */
    public static class ChannelNameComparator implements Comparator<Channel>
    {
        /**
         * Associated {@link AlphanumComparator} used to implement sorting.
         */
        private AlphanumComparator comparator = new AlphanumComparator();

        /**
         * Compares the names of two channels using {@link AlphanumComparator}.
         *
         * @return number less than, greater than, or equal to zero if first name is,
         *          respectively, less than, greater than, or equal to the second
         */
        public int compare(Channel channelA, Channel channelB)
        {
            // Only the names are compared, so channels with equal names compare as equal.
            return comparator.compare(channelA.getName(), channelB.getName());
        }
    }

    /**
     * Clear the internal state and associated reservations of all channels in the supplied
     * array of channels. Warning: may affect paths in unexpected ways, for example,
     * already reserved paths may become available.
     *
     * @param  channels  arraylist of channels to clear
     */
    public static synchronized void reset(Collection<? extends Channel> channels)
    {
        for (Channel channel : channels) {
            channel.reset();
            for (Connection connection : channel.getConnections()) {
                connection.reset();
            }
        }
    }

    /**
     * Used internally for creating dummy connections
     */
    private static class DummyBaseConnection extends BaseConnection implements DummyConnection
    {
        public DummyBaseConnection()
        {
            super(1);
        }
    }

    /**
     * Used internally for creating dummy multi-connections
     */
    private static class DummyMetaConnection extends MetaConnection implements DummyConnection
    {
        public DummyMetaConnection()
        {
            super(new BaseConnection[] { new BaseConnection(1) }, new int[] { -1 }, new int[][] { { -1 } }, 1);
        }
    }

    /**
     * Used by {@link #createDummyConnection(BaseChannel, BaseChannel)} and
     * {@link #createDummyConnection(MetaChannel, MetaChannel)}
     */
    public interface DummyConnection extends Connection {}

    /**
     * Used to create dummy connections so that individual channels can be connected
     * which otherwise lack compatible interconnects.
     *
     * @param  channelA  channel to connect to channelB
     * @param  channelB  channel to connect to channelA
     * @return           dummy connection connecting channelA to channelB
     */
    public static synchronized DummyConnection createDummyConnection(BaseChannel channelA, BaseChannel channelB)
    {
        DummyBaseConnection connection = new DummyBaseConnection();
        BaseConnection resources[] = new BaseConnection[] {};

        connection.setName(channelA.getName() + " to " + channelB.getName());

        // The new connection has channelA as its pole and channelB as its only throw, at index 0.
        // Both channels have their external override turned off while the dummy link exists.
        channelA.addConnection(connection);
        channelA.finishConnections(resources);
        channelA.setExternalOverride(false);
        connection.setPole(channelA);

        channelB.addConnection(connection);
        channelB.finishConnections(resources);
        channelB.setExternalOverride(false);
        connection.setThrow(0, channelB);

        return connection;
    }

    /**
     * Used to create dummy multi-connections so that individual channels can be connected
     * which otherwise lack compatible interconnects.
     *
     * @param  channelA  channel to connect to channelB
     * @param  channelB  channel to connect to channelA
     * @return           dummy connection connecting channelA to channelB
     * @throws ConnectionException dummy connection cannot be created
     */
    public static synchronized DummyConnection createDummyConnection(MetaChannel channelA, MetaChannel channelB) throws ConnectionException
    {
        // A dummy link between multi-wire channels is only allowed when their types match.
        if (!channelA.matches(channelB)) {
            throw new ConnectionException("Cannot connect '" + channelA + "' to '" + channelB +
                                          "because their multi-wire types don't match");
        }

        DummyMetaConnection connection = new DummyMetaConnection();
        MetaConnection resources[] = new MetaConnection[] {};

        connection.setName(channelA.getName() + " to " + channelB.getName());

        channelA.addConnection(connection);
        channelA.finishConnections(resources);
        channelA.setExternalOverride(false);
        connection.setPole(channelA);

        channelB.addConnection(connection);
        channelB.finishConnections(resources);
        channelB.setExternalOverride(false);
        connection.setThrow(0, channelB);

        return connection;
    }

    /**
     * Remove any association between channels and the specified dummy connection.
     *
     * @param  connection  dummy connection to destroy
     * @throws ConnectionException dummy connection is in-use and cannot be destroyed
     */
    public static synchronized void destroyDummyConnection(DummyConnection connection) throws ConnectionException
    {
        // Refuses to remove a link that is in use, since the path using it would be left without
        // it.
        if (connection.isInUse()) {
            throw new ConnectionException(
                    "Cannot destroy connection '" + connection + "' because it is currently in-use"
            );
        }

        // Undoes createDummyConnection. Both channels lose the link and have their external
        // override turned back on.
        connection.getPole().removeConnection(connection);
        connection.getPole().setExternalOverride(true);
        connection.getThrow(0).removeConnection(connection);
        connection.getThrow(0).setExternalOverride(true);
    }

    /**
     * Generate html with information about list of paths.
     *
     * @param  paths  paths of interest
     * @return        html with information about the paths
     */
    public static synchronized String showPathInfo(Path paths[])
    {
        StringBuilder builder = new StringBuilder();

        builder.append(
                        "<html>\n<head>\n" +
                        "<title>Path Details</title>\n" +
                        "</head>\n<body>\n"
        );
        builder.append("<h1>Path Details</h1>\n");

        // Null entries in the array are skipped.
        for (Path path : paths) {
            if (path == null) {
                continue;
            }

            builder.append("<h2>");
            builder.append(path);
            builder.append("</h2>\n");

            builder.append("<h3>Specified Channels</h3>\n");

            builder.append("<blockquote><pre>");
            for (int i = 1; i < path.channels.length; i++) {
                builder.append(path.channels[i - 1]);
                builder.append("->");
                builder.append(path.channels[i]);
                if (i + 1 < path.channels.length) {
                    builder.append(",\n");
                }
            }
            builder.append("</pre></blockquote>\n");

            builder.append("<h3>Connected Channels</h3>\n");

            builder.append("<blockquote><pre>");
            String channels[] = connectedChannels(path);
            for (int i = 1; i < channels.length; i++) {
                builder.append(channels[i - 1]);
                builder.append("->");
                builder.append(channels[i]);
                if (i + 1 < channels.length) {
                    builder.append(",\n");
                }
            }
            builder.append("</pre></blockquote>\n");
        }

        builder.append("</body>\n</html>");

        return builder.toString();
    }

    /**
     * Generate a list of names of the channels that are establish for the given path.
     * The first and last channels match the start and end channels supplied to
     * {@link #connect(IntegerBitSet[], Path)}.
     */
    private static String[] connectedChannels(Path path)
    {
        String badChannel = "!";
        // Names are pushed while walking from the end back to the start, so the deque's array
        // comes out in start-to-end order. "!" marks a hop whose channel could not be resolved.
        Deque<String> names = new ArrayDeque<>();

        Channel startChannel = path.channels[0];
        Channel endChannel = path.channels[path.channels.length - 1];
        Connection connection = null;
        Connection child = path.end;

        if (child != null) {
            // A single connection joining both channels has no chain to walk.
            if (child == path.start) {
                return new String[] { startChannel.getName(), endChannel.getName() };
            }
            else if (child.hasPole(endChannel)) {
                names.push(endChannel.getName());
                connection = child.getThrowParent();
            }
            else if (child.hasThrow(endChannel) >= 0) {
                names.push(endChannel.getName());
                if (child.isMatrix()) {
                    connection = child.getThrowParent();
                }
                else {
                    connection = child.getPoleParent();
                }
            }
            else {
                names.push(badChannel);
            }
        }

        while (connection != null) {
            String name = null;
            if (connection.hasPole(child)) {
                name = connection.getPole().getName();
            }
            else {
                int index;
                if ((index = connection.hasThrow(child)) >= 0) {
                    name = connection.getThrow(index).getName();
                }
            }

            if (name != null) {
                names.push(name);
            }
            else {
                names.push(badChannel);
            }

            Connection temp = connection.getParent(child);
            child = connection;
            connection = temp;
        }

        // After the walk, child is the first connection. It must touch the start channel, or the
        // name is replaced by "!".
        if (child != null && (child.hasPole(startChannel) || child.hasThrow(startChannel) >= 0)) {
            names.push(startChannel.getName());
        }
        else {
            names.push(badChannel);
        }

        return names.toArray(new String[0]);
    }

    /**
     * Display paths that were explored in the last search.
     *
     * @return  html displaying paths explored in last search
     */
    public static synchronized String showSearch()
    {
        List<String> strings = new ArrayList<String>();
        // Replays the last search without changing it. A side is followed only if it was visited
        // under the current search stamp, and each connection is listed once thanks to
        // infoVisitSeqNumber.
        int pathVisitNumber = pathVisitSeqNumber;
        int visitNumber = ++infoVisitSeqNumber;
        Queue<Channel> search = new ArrayDeque<Channel>();

        if (lastSearched != null) {
            search.add(lastSearched);
        }

        while (true) {
            Channel channel;
            try {
                channel = search.remove();
            }
            catch (NoSuchElementException e) {
                break;
            }

            for (Connection connection : channel.getConnections()) {
                if (connection.isInfoVisited(visitNumber)) {
                    continue;
                }
                connection.setInfoVisited(visitNumber);

                if (connection.isPoleVisited(pathVisitNumber) || connection.isPoleSkipped(pathVisitNumber)) {
                    Connection parent = connection.getPoleParent();
                    // Each row is a newline-separated list of cells that is later split into table
                    // cells. Rows are sorted as strings, so depth "10" sorts before "9".
                    strings.add(
                        Integer.toString(connection.getPoleDepth()) + "\n" +
                        (connection.isPoleSkipped(pathVisitNumber) ? "X\n" : "\n") +
                        (parent != null ? parent.getName() : "") + "\n" +
                        connection.getName() + "\n" +
                        "pole-to-throw\n"
                    );
                }
                if (connection.isThrowVisited(pathVisitNumber) || connection.isThrowSkipped(pathVisitNumber)) {
                    Connection parent = connection.getThrowParent();
                    strings.add(
                        Integer.toString(connection.getThrowDepth()) + "\n" +
                        (connection.isThrowSkipped(pathVisitNumber) ? "X\n" : "\n") +
                        (parent != null ? parent.getName() : "") + "\n" +
                        connection.getName() + "\n" +
                        "throw-to-pole\n"
                    );
                }

                if (connection.isPoleVisited(pathVisitNumber)) {
                    search.add(connection.getPole());
                }
                if (connection.isThrowVisited(pathVisitNumber)) {
                    for (Channel thro : connection.getAllThrows()) {
                        search.add(thro);
                    }
                }
            }
        }

        Collections.sort(strings);
        StringBuilder builder = new StringBuilder();

        builder.append(
                "<html>\n<head>\n" +
                "<title>Search</title>\n" +
                "</head>\n<body>\n"
        );
        builder.append("<h1>Search</h1>\n");

        builder.append("<table>\n");
        builder.append("<tr><th>Depth</th><th>Skipped</th><th>Parent</th><th>Connection</th><th>Direction</th></tr>\n");
        for (String string : strings) {
            builder.append("<tr><td>");
            builder.append(string.replace("\n", "</td><td>"));
            builder.append("</td></tr>\n");
        }
        builder.append("</table>\n");

        builder.append("</body>\n</html>");

        return builder.toString();
    }

    /**
     * Display channels and connections marked as in-use or reserved.
     * Channels in any of the arraylists given to this method will be included in the
     * display.
     *
     * @param  channels  list of collections of channels to examine
     * @return           html displaying the state of channels and connections
     */
    @SuppressWarnings("unchecked")
    public static synchronized String showInUse(Collection<? extends Channel>... channels)
    {
        List<String> strings = new ArrayList<String>();
        List<String> tempStrings = new ArrayList<String>();
        // A set, so a connection shared by several channels in the same collection is listed once.
        // It is cleared for each collection.
        Collection<Connection> connections = new HashSet<Connection>();

        for (Collection<? extends Channel> list : channels) {
            for (Channel channel : list) {
                // A positive count is shown as in-use and a negative count as reserved, with the
                // magnitude as the count. Rows with a zero count start with an empty cell and sort
                // first.
                int inUse = channel.getInUse();
                if (inUse == 0) {
                    tempStrings.add(
                        "\n" + channel.getName() + "\n" +
                        "channel\n"
                    );
                }
                else {
                    tempStrings.add(
                        Integer.toString(Math.abs(inUse)) + "\n" +
                        channel.getName() + "\n" +
                        "channel\n" +
                        (inUse > 0 ? "in-use" : "reserved")
                    );
                }

                for (Connection connection : channel.getConnections()) {
                    connections.add(connection);
                }
            }

            Collections.sort(tempStrings);
            strings.addAll(tempStrings);
            tempStrings.clear();
            // A row of empty cells separates the channel rows from the connection rows in each
            // group.
            strings.add("\n\n\n\n");

            for (Connection connection : connections) {
                int inUse = connection.getInUse();
                if (inUse == 0) {
                    tempStrings.add(
                        "\n" + connection.getName() + "\n" +
                        "connection\n"
                    );
                }
                else {
                    tempStrings.add(
                        Integer.toString(Math.abs(inUse)) + "\n" +
                        connection.getName() + "\n" +
                        "connection\n" +
                        (inUse > 0 ? "in-use" : "reserved")
                    );
                }
            }
            connections.clear();

            Collections.sort(tempStrings);
            strings.addAll(tempStrings);
            tempStrings.clear();
            strings.add("\n\n\n\n");
        }

        StringBuilder builder = new StringBuilder();

        builder.append(
                "<html>\n<head>\n" +
                "<title>In Use</title>\n" +
                "</head>\n<body>\n"
        );
        builder.append("<h1>In Use</h1>\n");

        builder.append("<table>\n");
        builder.append("<tr><th>Path</th><th>Name</th><th>Type</th><th>Use</th></tr>\n");
        for (String string : strings) {
            builder.append("<tr><td>");
            builder.append(string.replace("\n", "</td><td>"));
            builder.append("</td></tr>\n");
        }
        builder.append("</table>\n");

        builder.append("</body>\n</html>");

        return builder.toString();
    }

    /**
     * Return an HTML based report listing the connections associated with the supplied channels.
     *
     * @param  channels  list of collections of channels to examine
     * @return           html displaying the connections
     */
    @SuppressWarnings("unchecked")
    public static synchronized String showConnections(Collection<? extends Channel>... channels)
    {
        List<String> strings = new ArrayList<String>();
        List<String> tempStrings = new ArrayList<String>();

        for (Collection<? extends Channel> list : channels) {
            tempStrings.clear();
            for (Channel channel : list) {
                StringBuilder builder = new StringBuilder();
                // The first line becomes the <dt> term and each following line, one per
                // connection, becomes a <dd> entry.
                builder.append(channel.getName());
                if (channel.isExternal()) {
                    builder.append(" (external)");
                }
                for (Connection connection : channel.getConnections()) {
                    builder.append("\n");
                    builder.append(connection.getName());
                    if (connection.hasPole(channel)) {
                        builder.append(" pole");
                    }
                    else {
                        int index;
                        if ((index = connection.hasThrow(channel)) >= 0) {
                            builder.append(" throw");
                            // A throw index is shown only for multi-throw connections, where it
                            // tells the throws apart.
                            if (connection.isMultiThrow()) {
                                builder.append(" ");
                                builder.append(index);
                            }
                        }
                    }
                }

                tempStrings.add(builder.toString());
            }

            Collections.sort(tempStrings);
            strings.addAll(tempStrings);
        }

        StringBuilder builder = new StringBuilder();

        builder.append(
            "<html>\n<head>\n<title>Connections</title>\n</head>\n<body>\n<h1>Connections</h1>\n<dl>"
        );
        for (String string : strings) {
            builder.append("<dt>");
            builder.append(string.replace("\n", "\n<dd>"));
            builder.append("\n\n");
        }
        builder.append("</dl>");
        builder.append("</body>\n</html>");

        return builder.toString();
    }

    /**
     * Operating mode for functions that interact with paths.
     */
    public enum ConnectMode
    {
        /**
         * Connect mode establishes a new path.
         */
        CONNECT,

        /**
         * Reconnect mode re-establishes a previously created path.
         */
        RECONNECT,

        /**
         * Disconnect mode tears down a previously created path.
         */
        DISCONNECT
    }

    /**
     * Connect, reconnect, or disconnect at path, depending on {@link ConnectMode} value.
     *
     * @param  states   state for each connection on path
     * @param  path     path to connect, disconnect, or reconnect
     * @param  mode     connection operation to perform on the path
     * @param  stats    search statistics to update, or {@code null}
     * @throws ConnectionException cannot complete operation
     */
    public static void connectMode(IntegerBitSet states, Path path, ConnectMode mode, Stats stats) throws ConnectionException
    {
        // The single state is wrapped as group 0, so only connections in group 0 get a state.
        // Other groups receive null.
        connectMode(new IntegerBitSet[]{ states }, path, mode, stats);
    }

    /**
     * Connect, reconnect, or disconnect at path, depending on {@link ConnectMode} value.
     *
     * @param  states   state for each connection on path
     * @param  path     path to connect, disconnect, or reconnect
     * @param  mode     connection operation to perform on the path
     * @param  stats    search statistics to update, or {@code null}
     * @throws ConnectionException cannot complete operation
     */
    public static void connectMode(IntegerBitSet states[], Path path, ConnectMode mode, Stats stats) throws ConnectionException
    {
        // connectMode itself is not synchronized, but each branch calls a synchronized method. Two
        // calls therefore run their operations separately, not as one step.
        switch (mode) {
            case CONNECT:
                connect(states, path, stats);
                break;

            case RECONNECT:
                reconnect(states, path);
                break;

            case DISCONNECT:
                disconnect(states, path);
                break;
        }
    }

    /**
     * Establish a new path with given information, reserving all channels and connections
     * as necessary.
     *
     * @param  states   state for each connection on path
     * @param  path     empty path object contains information about the new path
     * @throws ConnectionException path is not compatible
     */
    public static synchronized void connect(IntegerBitSet states[], Path path) throws ConnectionException
    {
        connect(states, path, null);
    }

    /**
     * Establish a new path with given information, reserving all channels and connections
     * as necessary.
     *
     * @param  states   state for each connection on path
     * @param  path     empty path object contains information about the new path
     * @param  stats    search statistics to update, or {@code null}
     * @throws ConnectionException path is not compatible
     */
    public static synchronized void connect(IntegerBitSet states[], Path path, Stats stats) throws ConnectionException
    {
        Channel start = path.channels[0];
        Channel end = path.channels[path.channels.length - 1];

        // Each connect takes a new path number, even if the check below fails. reconnect and
        // disconnect reuse the stored number so that in-use marks are set and cleared under the
        // same number.
        path.number = ++pathSeqNumber;

        /* Check connection. */
        if (path.channels.length > 2) {
            path.end = canConnect(path.channels, path.number);
        }
        else if (path.channels.length > 1) {
            path.end = canConnect(start, end, path.number, stats);
        }
        else {
            throw new ConnectionException("Path must have more than one channel.");
        }

        /* Set connection. */
        path.start = setConnections(states, path.end, start, end, path.number, true);
    }

    /**
     * Re-establish previously connected path. Path must be previously established
     * and not disconnected using, e.g. {@link #disconnect(IntegerBitSet[], Path)}.
     *
     * @param  states   state for each connection on path
     * @param  path     path to connect again
     * @throws ConnectionException path is not established
     */
    public static synchronized void reconnect(IntegerBitSet states[], Path path) throws ConnectionException
    {
        // Fails for a path that was never connected or whose links no longer lead back to its
        // start.
        if (!isConnected(path)) {
            throw new ConnectionException("Path '" + path + "' not established.");
        }

        Channel start = path.channels[0];
        Channel end = path.channels[path.channels.length - 1];

        /* Set connection. */
        setConnections(states, path.end, start, end, path.number, true);
    }

    /**
     * Tear down a previously established connection.
     *
     * @param  states   state for each connection on path
     * @param  path     path to disconnect
     * @throws ConnectionException path is not established
     */
    public static synchronized void disconnect(IntegerBitSet states[], Path path) throws ConnectionException
    {
        if (!isConnected(path)) {
            throw new ConnectionException("Path '" + path + "' not established");
        }

        Channel start = path.channels[0];
        Channel end = path.channels[path.channels.length - 1];

        /* Set connection. */
        setConnections(states, path.end, start, end, path.number, false);
    }

    /**
     * Test if supplied path is currently established.
     *
     * @param  path     path to connect or disconnect
     * @return          {@code true} if path appears established
     * @throws ConnectionException iteration limit exceeded while walking the path
     */
    private static boolean isConnected(Path path) throws ConnectionException
    {
        Channel end = path.channels[path.channels.length - 1];
        Connection parent = null;
        Connection child = path.end;

        // The first step depends on which side of the end connection the end channel sits. A pole
        // means the path came in through the throw side. A throw on a matrix also means the throw
        // side. Any other throw means the pole side.
        if (child != null) {
            if (child == path.start) {
                return true;
            }
            else if (child.hasPole(end)) {
                parent = child.getThrowParent();
            }
            else if (child.hasThrow(end) >= 0) {
                if (child.isMatrix()) {
                    parent = child.getThrowParent();
                }
                else {
                    parent = child.getPoleParent();
                }
            }
        }

        // The path counts as established only if the parent links still lead back to the stored
        // start connection. A missing link gives false, and an endless chain gives an exception.
        for (int i = 0; i < ITERATION_LIMIT; i++) {
            if (parent == null) {
                return false;
            }
            if (parent == path.start) {
                return true;
            }
            Connection grandparent = parent.getParent(child);
            child = parent;
            parent = grandparent;
        }

        throw new ConnectionException("Iteration limit exceeded while checking if path is connected");
    }

    /**
     * Search from channel start for the given end channels, recording those
     * reached in endsFound.
     *
     * @param  start    starting point of path
     * @param  ends     possible end points of path
     * @param  endsFound possible end points that were reached during search
     * @param  stats    search stats to update, or {@code null}
     * @throws ConnectionException error doing search
     */
    public static synchronized void canConnect(Channel start, Set<Channel> ends, Set<Channel> endsFound, Stats stats)
            throws ConnectionException
    {
        // Multi-end search. Callers read the reached ends from endsFound, and the returned
        // connection is discarded.
        search(start, ends, endsFound, ++pathSeqNumber, stats);
    }

    /**
     * Determine if a direct path exists through the supplied channels, using a single
     * connection between each consecutive pair of channels.
     *
     * @param  channels supplied channels for checking path
     * @param  pathNumber search number of associated path
     * @return connection at end of path if one is found
     * @throws ConnectionException path cannot be used to connect channels
     */
    private static Connection canConnect(
        Channel channels[],
        int pathNumber
    ) throws ConnectionException
    {
        // Direct-path check: each consecutive pair must be joined by one connection,
        // pole-to-throw, throw-to-pole, or throw-to-throw on a matrix. The first match is taken
        // and linked into a parent chain so that setConnections can walk it back.
        int visitNumber = ++pathVisitSeqNumber;
        Connection parent = null;

        for (int i = 1; i < channels.length; i++) {
            Channel current = channels[i - 1];
            Channel next = channels[i];
            boolean found = false;

            // An intermediate channel reporting in use for this path blocks the step, which then
            // fails below. The final channel is exempt from this check.
            if (!next.isInUse(pathNumber) || i == channels.length - 1) {
                for (Connection connection : current.getConnections()) {
                    if (connection.isInUse(pathNumber)) {
                        continue;
                    }
                    // A connection already used earlier in this same chain is not used again.
                    if (connection.isPoleVisited(visitNumber) || connection.isThrowVisited(visitNumber)) {
                        continue;
                    }

                    // Parent links are cleared before testing so that stale links from earlier
                    // searches cannot leak into this chain.
                    connection.clearPoleParent();
                    connection.clearThrowParent();

                    if (connection.hasPole(current)) {
                        int index;
                        if ((index = connection.hasThrow(next)) >= 0) {
                            connection.setPoleVisited(visitNumber);
                            connection.setPoleParent(parent);
                            parent = connection;
                            found = true;
                            break;
                        }
                    }
                    else {
                        int index;
                        if ((index = connection.hasThrow(current)) >= 0) {
                            if (connection.isMatrix()) {
                                int nextIndex;
                                if ((nextIndex = connection.hasThrow(next)) >= 0) {
                                    connection.setThrowVisited(visitNumber);
                                    connection.setThrowParent(parent, index);
                                    parent = connection;
                                    found = true;
                                    break;
                                }
                            }
                            else {
                                if (connection.hasPole(next)) {
                                    connection.setThrowVisited(visitNumber);
                                    connection.setThrowParent(parent, index);
                                    parent = connection;
                                    found = true;
                                    break;
                                }
                            }
                        }
                    }
                }
            }

            if (!found) {
                throw new ConnectionException(
                    "No direct path found between channels '" + current + "' and '" + next + "'."
                );
            }
        }

        // The last matched connection is returned. Its parent links lead back to the connection at
        // the first channel.
        return parent;
    }

    /**
     * Search for a path between two channels.
     *
     * @param  start    starting point of path
     * @param  end      end point of path
     * @param  pathNumber search number of associated path
     * @param  stats    search stats to update, or {@code null}
     * @return connection at end of path
     * @throws ConnectionException no path found
     */
    private static Connection canConnect(
        Channel start,
        Channel end,
        int pathNumber,
        Stats stats
    ) throws ConnectionException
    {
        // With a single end, the search stops the first time that end is reached.
        Connection connection = search(start, Collections.singleton(end), new HashSet<Channel>(), pathNumber, stats);
        if (connection == null) {
            throw new ConnectionException(
                "No path found between channels '" + start.getName() + "' and '" + end + "'."
            );
        }

        return connection;
    }

    /**
     * Breadth-first search from channel start for a path reaching all of the
     * given end channels.
     *
     * @param  start    starting point of path
     * @param  ends     possible end points of path
     * @param  endsFound possible end points that were reached during search
     * @param  pathNumber search number of associated path
     * @param  stats    search stats to update, or {@code null}
     * @return  {@code null} if connection not found, last child connection on
     *          path otherwise
     * @throws ConnectionException search cannot complete
     */
    private static Connection search(
        Channel start,
        Set<Channel> ends,
        Set<Channel> endsFound,
        int pathNumber,
        Stats stats
    ) throws ConnectionException
    {
        long startTime = 0;
        if (stats != null) {
            ++stats.searches;
            startTime = System.nanoTime();
        }

        // A fresh visit number makes every visited or skipped mark left by earlier searches stale,
        // so no per-search clearing of connections is needed.
        int visitNumber = ++pathVisitSeqNumber;
        // searchChannels and searchParents are parallel queues. Each channel is queued together
        // with the connection that reached it, and both are always removed together.
        Queue<Channel> searchChannels = new ArrayDeque<Channel>();
        Queue<Connection> searchParents = new ArrayDeque<Connection>();
        Collection<Channel> tempChannels = new ArrayList<Channel>();
        Collection<Connection> tempParents = new ArrayList<Connection>();
        lastSearched = start;
        Channel channel = start;
        Connection parent = null;
        int i;

        // Breadth-first search. It returns null once the queues run dry and throws only if
        // ITERATION_LIMIT dequeues pass without either result.
        for (i = 0; i < ITERATION_LIMIT; i++) {
            parent = visit(
                    channel,
                    parent,
                    ends,
                    endsFound,
                    visitNumber,
                    pathNumber,
                    stats,
                    searchChannels,
                    searchParents,
                    tempChannels,
                    tempParents
            );
            if (parent != null) {
                if (stats != null) {
                    ++stats.finds;
                    // The number of dequeues before the find is added. A search that returns null
                    // or hits the limit adds none.
                    stats.iterations += i;
                    stats.time += System.nanoTime() - startTime;
                }
                return parent;
            }

            if (stats != null) {
                // Breadth records the largest queue length seen after any visit.
                stats.breadth = Math.max(stats.breadth, searchChannels.size());
            }

            try {
                channel = searchChannels.remove();
                parent = searchParents.remove();
            }
            catch (NoSuchElementException e) {
                if (stats != null) {
                    stats.time += System.nanoTime() - startTime;
                }
                return null;
            }
        }

        if (stats != null) {
            stats.time += System.nanoTime() - startTime;
        }
        throw new ConnectionException("Iteration limit exceeded during path search");
    }

    /**
     * Helper for {@link #search(Channel, Set, Set, int, Stats)}.
     */
    private static Connection visit(
        Channel channel,
        Connection parent,
        Set<Channel> ends,
        Set<Channel> endsFound,
        int visitNumber,
        int pathNumber,
        Stats stats,
        Collection<Channel> searchChannels,
        Collection<Connection> searchParents,
        Collection<Channel> tempChannels,
        Collection<Connection> tempParents
    )
    {
        /*
         * Determine relative channel depth from last parent.
         */
        int depth = 0;
        // Depth is counted from the side of the parent the channel was reached through. A channel
        // on the parent's pole came in via its throw side, so it takes throw depth + 1, and the
        // reverse for a throw. -1 means the channel is on neither side of the parent.
        if (parent != null) {
            if (parent.hasPole(channel)) {
                depth = parent.getThrowDepth() + 1;
            }
            else if (parent.hasThrow(channel) >= 0) {
                depth = parent.getPoleDepth() + 1;
            }
            else {
                depth = -1;
            }
        }

        /*
         * Visit all the connections at this node.
         */
        for (Connection connection : channel.getConnections()) {
            int index;

            if (connection.isInUse(pathNumber)) {
                continue;
            }

            /*
             * Visit throws.
             */
            if (!connection.isPoleVisited(visitNumber) && !connection.isPoleSkipped(visitNumber)) {
                connection.clearPoleParent();

                do {
                    if (!connection.hasPole(channel)) {
                        break;
                    }

                    if (stats != null) {
                        ++stats.visits;
                    }
                    // If the throw side was already visited in this search and this connection
                    // lies on the current parent chain, entering it again would loop back through
                    // it.
                    if (connection.isThrowVisited(visitNumber) && checkAncestor(parent, connection, stats)) {
                        break;
                    }

                    int result = -1;
                    // -1 means no ancestor constrains this connection, and Integer.MAX_VALUE means
                    // no throw could be matched. Both fan out to every throw. Any other value
                    // limits the search to that single throw.
                    if (connection.isDependentVisited(visitNumber) && connection.dependentCanConflict()) {
                        result = checkDependentAncestor(parent, connection, stats);
                    }

                    connection.setPoleVisited(visitNumber);
                    connection.setPoleParent(parent);
                    connection.setPoleDepth(depth);
                    // Once entered at the pole, the throw side is marked skipped so that later
                    // channels in this search do not enter the same connection from a throw.
                    connection.setThrowSkipped(visitNumber);
                    connection.clearThrowParent();
                    connection.setThrowDepth(depth);

                    if (result < 0) {
                        add(connection.getAllThrows(), connection, ends, endsFound, pathNumber, tempChannels, tempParents);
                    }
                    else if (result == Integer.MAX_VALUE) {
                        add(connection.getAllThrows(), connection, ends, endsFound, pathNumber, tempChannels, tempParents);
                    }
                    else {
                        // Constrained results go straight into the search queues, while
                        // unconstrained ones are staged in the temp lists and appended after this
                        // channel's loop. Constrained channels from the same channel are therefore
                        // dequeued first.
                        add(connection.getThrow(result), connection, ends, endsFound, pathNumber, searchChannels, searchParents);
                    }
                } while (false);
            }

            /*
             * Visit poles.
             */
            if (!connection.isThrowVisited(visitNumber) && !connection.isThrowSkipped(visitNumber)) {
                connection.clearThrowParent();

                do {
                    if ((index = connection.hasThrow(channel)) < 0) {
                        break;
                    }

                    if (stats != null) {
                        ++stats.visits;
                    }
                    if (connection.isPoleVisited(visitNumber) && checkAncestor(parent, connection, stats)) {
                        break;
                    }

                    int result = -1;
                    if (connection.isDependentVisited(visitNumber) && connection.dependentCanConflict()) {
                        result = checkDependentAncestor(parent, connection, stats);

                        // An ancestor dependency selects a particular throw. Entering through any
                        // other throw index is not allowed.
                        if (result >= 0 && index != result) {
                            break;
                        }
                    }

                    // Only a connection that is not multi-throw closes its pole side after a throw
                    // entry. A multi-throw connection can still be entered at its pole later.
                    if (!connection.isMultiThrow()) {
                        connection.setPoleSkipped(visitNumber);
                        connection.clearPoleParent();
                        connection.setPoleDepth(depth);
                    }
                    connection.setThrowVisited(visitNumber);
                    connection.setThrowParent(parent, index);
                    connection.setThrowDepth(depth);

                    // Matrix connections lead from a throw to other throws, while other
                    // connections lead from the throw to the pole.
                    if (connection.isMatrix()) {
                        if (result < 0) {
                            add(connection.getAllThrows(), connection, ends, endsFound, pathNumber, tempChannels, tempParents);
                        }
                        else if (result == Integer.MAX_VALUE) {
                            add(connection.getAllThrows(), connection, ends, endsFound, pathNumber, tempChannels, tempParents);
                        }
                        else {
                            add(connection.getThrow(result), connection, ends, endsFound, pathNumber, searchChannels, searchParents);
                        }
                    }
                    else {
                        if (result < 0) {
                            add(connection.getPole(), connection, ends, endsFound, pathNumber, tempChannels, tempParents);
                        }
                        else {
                            add(connection.getPole(), connection, ends, endsFound, pathNumber, searchChannels, searchParents);
                        }
                    }
                } while (false);
            }

            // Returns as soon as every requested end has been reached, relying on endsFound
            // holding only members of ends. If ends is empty, this holds on the first connection
            // not in use, which is then returned.
            if (endsFound.size() == ends.size()) {
                return connection;
            }
        }

        // Unconstrained channels are flushed after all connections of this channel have been
        // examined. On the early return above they are not flushed, and the search ends there
        // anyway.
        searchParents.addAll(tempParents);
        searchChannels.addAll(tempChannels);
        tempParents.clear();
        tempChannels.clear();

        return null;
    }

    /**
     * Helper for {@link #visit(Channel, Connection, Set, Set, int, int, Stats, Collection, Collection, Collection, Collection)}.
     */
    private static void add(
        Channel channels[],
        Connection parent,
        Set<Channel> ends,
        Set<Channel> endsFound,
        int pathNumber,
        Collection<Channel> searchChannels,
        Collection<Connection> searchParents
    )
    {
        for (Channel channel : channels) {
            add(channel, parent, ends, endsFound, pathNumber, searchChannels, searchParents);
        }
    }

    /**
     * Helper for {@link #visit(Channel, Connection, Set, Set, int, int, Stats, Collection, Collection, Collection, Collection)}.
     */
    private static void add(
        Channel channel,
        Connection parent,
        Set<Channel> ends,
        Set<Channel> endsFound,
        int pathNumber,
        Collection<Channel> searchChannels,
        Collection<Connection> searchParents
    )
    {
        // Throw slots may be null, and those are ignored.
        if (channel == null) {
            return;
        }

        // An end channel counts as found even if it is in use or external. Only channels that are
        // neither in use nor external are queued, so external channels can end a path but never
        // lie in its middle.
        if (ends.contains(channel)) {
            endsFound.add(channel);
        }

        if (!channel.isInUse(pathNumber) && !channel.isExternal()) {
            searchChannels.add(channel);
            searchParents.add(parent);
        }
    }

    /**
     * Determine if connection is an ancestor of the given parent connection,
     * walking up the parent chain.
     */
    private static boolean checkAncestor(Connection parent, Connection connection, Stats stats)
    {
        if (stats != null) {
            ++stats.ancestorChecks;
        }

        Connection origin = connection;
        Connection child = connection;

        for (int i = 0; i < ITERATION_LIMIT; i++) {
            if (parent == null) {
                return false;
            }
            if (parent == origin) {
                return true;
            }
            Connection other = parent.getParent(child);
            child = parent;
            parent = other;
        }

        // Running out of iterations is treated as finding the ancestor, so the caller skips the
        // connection instead of re-entering it.
        return true;
    }

    /**
     * Walk up the parent chain looking for an ancestor on which connection depends.
     *
     * @return  the index of the matching throw, -1 if no dependent ancestor exists,
     *          or {@link Integer#MAX_VALUE} if no matching throw exists
     */
    private static int checkDependentAncestor(Connection parent, Connection connection, Stats stats)
    {
        if (stats != null) {
            ++stats.dependentAncestorChecks;
        }

        Connection origin = connection;
        Connection child = connection;

        for (int i = 0; i < ITERATION_LIMIT; i++) {
            if (parent == null) {
                return -1;
            }

            // Stops at the nearest ancestor that lists the origin as a dependent. It then works
            // out which throw of that ancestor the path uses: the recorded throw-parent index if
            // the child hangs off its pole, otherwise the throw the child is on. hasMatchingThrow
            // maps that to a throw of the origin.
            do {
                if (parent.hasDependent(origin) < 0) {
                    break;
                }

                int throwA;
                if (parent.hasPole(child)) {
                    throwA = parent.getThrowParentIndex();
                }
                else {
                    throwA = parent.hasThrow(child);
                }
                // The throw used by the ancestor cannot be identified, so the caller falls back to
                // all throws.
                if (throwA < 0) {
                    return Integer.MAX_VALUE;
                }

                int throwB = origin.hasMatchingThrow(parent, throwA);
                return throwB >= 0 ? throwB : Integer.MAX_VALUE;
            } while (false);

            Connection other = parent.getParent(child);
            child = parent;
            parent = other;
        }

        return Integer.MAX_VALUE;
    }

    /**
     * Updates connection state along the entire path, performing the equivalent of
     * actually turning switches on or off.
     *
     * @param  states   state for each connection on path
     * @param  end      ending point of path
     * @param  start    starting point of path
     * @param  connected  {@code true} if connections just established, {@code false}
     *                  if torn down
     * @return          connection at the start of the path
     * @throws ConnectionException path cannot be established
     */
    private static Connection setConnections(
        IntegerBitSet states[],
        Connection end,
        Channel start,
        Channel end2,
        int pathNumber,
        boolean connected
    ) throws ConnectionException
    {
        Connection connection = end;
        Connection child = null;

        // Walks from the end connection back through the parent links recorded by the search to
        // the start. Each connection and the channels it joins are marked in use under pathNumber,
        // and its switch state is written into states[group]. A group outside the states array
        // gives a null state. The loop stops when a connection has no parent, and that connection
        // is returned as the start of the path.
        for (int i = 0; i < ITERATION_LIMIT; i++) {
            int index = connection.getGroup();
            IntegerBitSet state = (index < 0 || index >= states.length) ? null : states[index];
            connection.setInUse(pathNumber, connected);
            Connection parent = null;

            // Inside this do/while(false), "continue" jumps to the false condition and leaves the
            // block just as "break" does. Either way, control reaches the parent test below with
            // whatever parent was assigned.
            do {
                // On the first pass child is null, so the end channel decides which side of the
                // end connection the path arrived on. At the far end the start channel plays the
                // same role when no parent connection remains.
                if (connection.hasPole(child) || connection.hasPole(end2)) {
                    parent = connection.getThrowParent();

                    int throwIndex;
                    if ((throwIndex = connection.hasThrow(parent)) >= 0 || (throwIndex = connection.hasThrow(start)) >= 0) {
                        connection.getPole().setInUse(pathNumber, connected);
                        connection.getThrow(throwIndex).setInUse(pathNumber, connected);
                        connection.setThrowState(state, throwIndex, connected);
                        continue;
                    }

                    break;
                }

                int throwIndex;
                if ((throwIndex = connection.hasThrow(child)) >= 0 || (throwIndex = connection.hasThrow(end2)) >= 0) {
                    // A matrix connection joins throw to throw, so both throw indexes are recorded
                    // instead of a pole and a throw.
                    if (connection.isMatrix()) {
                        parent = connection.getThrowParent();

                        int pole;
                        if ((pole = connection.hasThrow(parent)) >= 0 || (pole = connection.hasThrow(start)) >= 0) {
                            connection.getThrow(throwIndex).setInUse(pathNumber, connected);
                            connection.getThrow(pole).setInUse(pathNumber, connected);
                            connection.setThrowState(state, throwIndex, pole, connected);
                            continue;
                        }
                        else {
                            break;
                        }
                    }
                    else {
                        parent = connection.getPoleParent();

                        connection.getPole().setInUse(pathNumber, connected);
                        connection.getThrow(throwIndex).setInUse(pathNumber, connected);
                        connection.setThrowState(state, throwIndex, connected);
                        continue;
                    }
                }

                break;
            } while (false);

            if (parent == null) {
                return connection;
            }
            child = connection;
            connection = parent;
        }

        throw new ConnectionException("Iteration limit exceeded while setting connections");
    }
}
