/*
 * Stand-in for the EX7000 switch card (a device we do not have): a server of
 * the card's binary protocol (port 7117) for a chassis with a standard switch
 * card in slot 1 and a template card in slot 2, whose configurations are read
 * from stubs/switchcard/cards, and of its REST interface (RestServer, port 80,
 * chassis number 1 in the paths). Each connection gets its own thread
 * (BinarySession); all of them share the state of the chassis.
 *
 *   java -cp target/ex7000-sfp.jar switchcard.SwitchCardStandIn [--host 127.0.0.1] [--port 7117] [--cards DIR]
 *       [--rest-port 80] [--chassis 1]
 *
 * Tests start and stop it in-process: new SwitchCardStandIn(...).start() ... close(),
 * and the REST side with startRest(port, chassis).
 */
package switchcard;

import java.io.File;
import java.io.IOException;
import java.net.Socket;

public class SwitchCardStandIn extends Listener {

    public static final String DEFAULT_HOST = "127.0.0.1";
    public static final int DEFAULT_PORT = 7117;
    public static final String DEFAULT_CARDS = "stubs/switchcard/cards";

    private static final String SERIAL_NUMBER = "SI7000";
    private static final String FIRMWARE_VERSION = "1.0.0";

    private final String host;
    private final int port;
    private final Chassis chassis;
    private RestServer rest = null;

    public SwitchCardStandIn(String host, int port, File cardsDir) throws IOException {
        this.host = host;
        this.port = port;
        this.chassis = new Chassis(cardsDir, SERIAL_NUMBER, FIRMWARE_VERSION);
    }

    public SwitchCardStandIn() throws IOException {
        this(DEFAULT_HOST, DEFAULT_PORT, new File(DEFAULT_CARDS));
    }

    public Chassis getChassis() {
        return chassis;
    }

    /** Listens and serves each connection on its own thread. */
    public SwitchCardStandIn start() throws IOException {
        listen(host, port, "switch card stand-in");
        return this;
    }

    /** Also serves the REST interface on restPort, with restChassis as the chassis number of its paths. */
    public SwitchCardStandIn startRest(int restPort, int restChassis) throws IOException {
        rest = new RestServer(host, restPort, restChassis, chassis).start();
        return this;
    }

    @Override
    protected void serve(Socket socket) {
        new BinarySession(socket, chassis).run();
    }

    /** Stops listening and closes every connection, REST ones too. */
    @Override
    public void close() {
        super.close();
        if (rest != null) {
            rest.close();
        }
    }

    public static void main(String[] args) throws IOException {
        String host = DEFAULT_HOST;
        int port = DEFAULT_PORT;
        String cards = DEFAULT_CARDS;
        int restPort = RestServer.DEFAULT_PORT;
        int restChassis = RestServer.DEFAULT_CHASSIS;
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--host")) {
                host = args[i + 1];
            }
            else if (args[i].equals("--port")) {
                port = Integer.parseInt(args[i + 1]);
            }
            else if (args[i].equals("--cards")) {
                cards = args[i + 1];
            }
            else if (args[i].equals("--rest-port")) {
                restPort = Integer.parseInt(args[i + 1]);
            }
            else if (args[i].equals("--chassis")) {
                restChassis = Integer.parseInt(args[i + 1]);
            }
            else {
                throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        if (args.length % 2 != 0) {
            throw new IllegalArgumentException(
                    "usage: [--host HOST] [--port PORT] [--cards DIR] [--rest-port PORT] [--chassis N]");
        }
        new SwitchCardStandIn(host, port, new File(cards)).start().startRest(restPort, restChassis);
        System.out.println("Switch card stand-in listening on " + host + ":" + port + ", REST on port " + restPort
                + " (chassis " + restChassis + ")");
        // The acceptor is a daemon thread; keep the program alive until it is killed.
        try {
            Thread.currentThread().join();
        }
        catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
