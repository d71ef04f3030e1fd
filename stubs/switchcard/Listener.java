/*
 * Stand-in for the EX7000 switch card (a device we do not have): the listening
 * part of its servers (binary protocol and REST). Each connection is served on
 * its own daemon thread; close() stops listening, closes every connection and
 * wakes its thread.
 */
package switchcard;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

abstract class Listener implements Closeable {

    private final ServerSocket server = new ServerSocket();
    private final Map<Socket, Thread> connections = new HashMap<Socket, Thread>();

    Listener() throws IOException {
    }

    /** Serves one connection on the calling thread until it ends. */
    protected abstract void serve(Socket socket);

    /** Listens on host:port; name names the threads. */
    protected void listen(String host, int port, String name) throws IOException {
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(host, port));
        Thread acceptor = new Thread(() -> accept(name), name);
        acceptor.setDaemon(true);
        acceptor.start();
    }

    private void accept(String name) {
        try {
            for (;;) {
                Socket socket = server.accept();
                Thread thread = new Thread(() -> {
                    try {
                        serve(socket);
                    }
                    finally {
                        synchronized (connections) {
                            connections.remove(socket);
                        }
                        closeQuietly(socket);
                    }
                }, name + " " + socket.getRemoteSocketAddress());
                thread.setDaemon(true);
                synchronized (connections) {
                    connections.put(socket, thread);
                }
                thread.start();
            }
        }
        catch (IOException e) {
            // The server socket was closed.
        }
    }

    /** Stops listening and closes every connection. */
    public void close() {
        closeQuietly(server);
        synchronized (connections) {
            for (Map.Entry<Socket, Thread> connection : connections.entrySet()) {
                closeQuietly(connection.getKey());
                connection.getValue().interrupt();
            }
        }
    }

    private static void closeQuietly(Closeable closeable) {
        try {
            closeable.close();
        }
        catch (IOException ignored) {}
    }
}
