// Stand-in for the VXI-11 instruments we do not have: a VXI-11 core channel server (ONC RPC program 395183,
// version 1, over TCP, without portmapper) that holds one instrument of each kind (see Bench) at its own device name.
package instruments;

import jGpibEnet.controllers.ControllerFactory;
import jGpibEnet.controllers.ControllerType;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.acplt.oncrpc.OncRpcException;
import org.acplt.oncrpc.XdrAble;
import org.acplt.oncrpc.XdrDecodingStream;
import org.acplt.oncrpc.XdrEncodingStream;
import org.acplt.oncrpc.server.OncRpcCallInformation;
import org.acplt.oncrpc.server.OncRpcDispatchable;
import org.acplt.oncrpc.server.OncRpcServerTransportRegistrationInfo;
import org.acplt.oncrpc.server.OncRpcTcpServerTransport;

/**
 * Serves gpib0,1 Fluke 5720A, gpib0,2 HP 33120A, gpib0,3 HP 3458A and gpib0,4 KH522; any other device name
 * refuses the link. Start: java -cp target/ex7000-sfp.jar instruments.InstrumentServer [--host 127.0.0.1] [--port N]
 * (the port defaults to the core channel port of jGpibEnet.controllers.ControllerFactory).
 */
public class InstrumentServer implements OncRpcDispatchable {
    private static final int CORE_PROGRAM = 395183;
    private static final int MAX_RECV_SIZE = 1024;
    // VXI-11 error codes and device_read reasons
    private static final int NO_ERROR = 0;
    private static final int DEVICE_NOT_ACCESSIBLE = 3;
    private static final int INVALID_LINK = 4;
    private static final int IO_TIMEOUT = 15;
    private static final int REQCNT = 1;
    private static final int END = 4;

    private final Map<String, Bench.Device> devices = new HashMap<>();
    private final Map<Integer, Bench.Device> links = new HashMap<>();
    private int lastLink;
    private final OncRpcTcpServerTransport transport;

    /** Serves at host:port (port 0: a free port, see getPort). */
    public InstrumentServer(String host, int port) throws OncRpcException, IOException {
        Bench bench = new Bench();
        devices.put("gpib0,1", bench.new Fluke5720A());
        devices.put("gpib0,2", bench.new Hp33120A());
        devices.put("gpib0,3", bench.new Hp3458A());
        devices.put("gpib0,4", bench.new Kh522());
        transport = new OncRpcTcpServerTransport(this, InetAddress.getByName(host), port,
                new OncRpcServerTransportRegistrationInfo[] {new OncRpcServerTransportRegistrationInfo(CORE_PROGRAM, 1)}, 8192);
        transport.listen();
    }

    public int getPort() {
        return transport.getPort();
    }

    public void close() {
        transport.close();
    }

    /** The number of links created and not yet destroyed. */
    public synchronized int openLinks() {
        return links.size();
    }

    @Override
    public synchronized void dispatchOncRpcCall(OncRpcCallInformation call, int program, int version, int procedure)
            throws OncRpcException, IOException {
        switch (procedure) {
            case 10: { // create_link(clientId, lockDevice, lock_timeout, device) -> error, lid, abortPort, maxRecvSize
                Xdr p = new Xdr(3, true);
                call.retrieveCall(p);
                // lockDevice and lock_timeout are decoded but ignored here, so no lock is taken,
                // while a VXI-11 server locks the device when lockDevice is true.
                Bench.Device device = devices.get(new String(p.data, StandardCharsets.ISO_8859_1));
                if (device == null) {
                    call.reply(new Xdr(null, DEVICE_NOT_ACCESSIBLE, 0, 0, 0));
                } else {
                    links.put(++lastLink, device);
                    call.reply(new Xdr(null, NO_ERROR, lastLink, 0, MAX_RECV_SIZE)); // no abort channel
                }
                break;
            }
            case 11: { // device_write(lid, io_timeout, lock_timeout, flags, data) -> error, size
                Xdr p = new Xdr(4, true);
                call.retrieveCall(p);
                Bench.Device device = links.get(p.words[0]);
                if (device != null) {
                    device.write(new String(p.data, StandardCharsets.ISO_8859_1));
                }
                call.reply(new Xdr(null, device == null ? INVALID_LINK : NO_ERROR, p.data.length));
                break;
            }
            case 12: { // device_read(lid, requestSize, io_timeout, lock_timeout, flags, termChar) -> error, reason, data
                Xdr p = new Xdr(6, false);
                call.retrieveCall(p);
                Bench.Device device = links.get(p.words[0]);
                String data = device == null ? "" : device.read(p.words[1]);
                int error = device == null ? INVALID_LINK : data.isEmpty() ? IO_TIMEOUT : NO_ERROR;
                call.reply(new Xdr(data.getBytes(StandardCharsets.ISO_8859_1), error,
                        device != null && device.hasOutput() ? REQCNT : END));
                break;
            }
            case 13: { // device_readstb(lid, flags, lock_timeout, io_timeout) -> error, stb (0x10: an answer waits)
                Xdr p = new Xdr(4, false);
                call.retrieveCall(p);
                Bench.Device device = links.get(p.words[0]);
                call.reply(new Xdr(null, device == null ? INVALID_LINK : NO_ERROR,
                        device != null && device.hasOutput() ? 0x10 : 0));
                break;
            }
            case 23: { // destroy_link(lid) -> error
                Xdr p = new Xdr(1, false);
                call.retrieveCall(p);
                call.reply(new Xdr(null, links.remove(p.words[0]) == null ? INVALID_LINK : NO_ERROR));
                break;
            }
            // Other VXI-11 core procedures, such as device_clear (15) or device_lock (18), get
            // procedure-unavailable here, while a VXI-11 server answers them.
            default:
                call.failProcedureUnavailable();
        }
    }

    /** Arguments of a call or a reply in XDR: 32-bit words, then a variable-length opaque (when data is not null). */
    private static class Xdr implements XdrAble {
        final int[] words;
        byte[] data;

        /** To decode: the number of words and whether an opaque follows. */
        Xdr(int words, boolean opaque) {
            this.words = new int[words];
            this.data = opaque ? new byte[0] : null;
        }

        /** To encode. */
        Xdr(byte[] data, int... words) {
            this.words = words;
            this.data = data;
        }

        @Override
        public void xdrEncode(XdrEncodingStream xdr) throws OncRpcException, IOException {
            for (int w : words) {
                xdr.xdrEncodeInt(w);
            }
            if (data != null) {
                xdr.xdrEncodeDynamicOpaque(data);
            }
        }

        @Override
        public void xdrDecode(XdrDecodingStream xdr) throws OncRpcException, IOException {
            for (int i = 0; i < words.length; i++) {
                words[i] = xdr.xdrDecodeInt();
            }
            if (data != null) {
                data = xdr.xdrDecodeDynamicOpaque();
            }
        }
    }

    public static void main(String[] args) throws Exception {
        String host = "127.0.0.1";
        Integer port = null;
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--host")) {
                host = args[i + 1];
            } else if (args[i].equals("--port")) {
                port = Integer.valueOf(args[i + 1]);
            }
        }
        if (port == null) {
            port = new ControllerFactory().getController(ControllerType.AglientE5810A, host, 0).getCoreChanPortNum();
        }
        InstrumentServer server = new InstrumentServer(host, port);
        System.out.println("Instrument stand-in (VXI-11) at " + host + ":" + server.getPort()
                + ": gpib0,1 Fluke 5720A, gpib0,2 HP 33120A, gpib0,3 HP 3458A, gpib0,4 KH522");
        Thread.currentThread().join();
    }
}
