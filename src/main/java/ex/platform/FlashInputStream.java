/*
 * Reads a file from a module's flash store as an InputStream, turning each call into a
 * request/response exchange through the client. The constructor opens the file in read mode, each
 * read sends a flashRead request for a byte count and takes the bytes from the response, and close
 * sends flashClose. One request and one response operation are reused across reads, so a buffer
 * set on the response by one read stays there for the next.
 */
package ex.platform;

import ex.Client;
import ex.Client.Operation;
import ex.spec.Platform;

import java.io.IOException;
import java.io.InputStream;

public class FlashInputStream
    extends InputStream
{
    /**
     * All exchanges go to the platform slot; the module slot is passed inside the open request.
     */
    private static int platformSlot = PlatformCore.PLATFORM_SLOT;
    private Client clientHandle;

    private Operation[] readReqs =
        { Client.opCreate(Platform.Req.flashRead) };
    private Operation[] readResps =
        { Client.opCreate(Platform.Resp.flashRead) };
    /**
     * Default response buffer used for single-byte reads.
     */
    byte[] singleReadArray = new byte[1];

    //-------------------------------------------------------------------------
    // Open a FlashInputStream object
    //-------------------------------------------------------------------------
    public FlashInputStream(Client client, int slot, String filename)
            throws IOException
    {
        clientHandle = client;
        clientHandle.opSendRecv (platformSlot,
            new Operation[] { Client.opCreate(Platform.Req.flashOpen,
                slot, filename, "r") },
            new Operation[] { Client.opCreate(Platform.Resp.flashOpen) });
    }

    //-------------------------------------------------------------------------
    // Override InputStream close() method.
    //-------------------------------------------------------------------------
    @Override
    public void close () throws IOException {
        clientHandle.opSendRecv (platformSlot,
                new Operation[] { Client.opCreate(Platform.Req.flashClose) },
                new Operation[] { Client.opCreate(Platform.Resp.flashClose) });
    }

    //-------------------------------------------------------------------------
    // Override InputStream read() method.
    //-------------------------------------------------------------------------
    @Override
    public int read() throws IOException {
        readReqs[0].setArgs(1);
        readResps[0].setArg(1, singleReadArray);
        clientHandle.opSendRecv (platformSlot, readReqs, readResps);
        byte[] data = (byte[]) readResps[0].getArg(1);

        // Masking keeps a stored 0xFF byte as 255 rather than -1; an empty reply means end of
        // stream.
        return (data.length > 0) ? (data[0] & 0xFF) : -1;
    }
    //-------------------------------------------------------------------------
    // Override InputStream read(byte[]) method.
    //-------------------------------------------------------------------------
    @Override
    public int read(byte b[]) throws IOException {
        // Asks for up to b.length bytes and offers b itself as the response buffer.
        readReqs[0].setArgs(b.length);
        readResps[0].setArg(1, b);

        clientHandle.opSendRecv (platformSlot, readReqs, readResps);
        byte[] data = (byte[]) readResps[0].getArg(1);

        int len = data.length;

        // If the reply came back in another array, its bytes are copied into b; len counts what
        // arrived, and zero becomes -1.
        if (data != b) {
        	System.arraycopy(data, 0, b, 0, len);
        }
        else {
        	// prevent accidental sharing of same buffer for next read op
        	readResps[0].setArg(1,  singleReadArray);
        }
        return (len > 0) ? len : -1;
    }

    //-------------------------------------------------------------------------
    // Override InputStream read(byte[], int, int) method.
    //-------------------------------------------------------------------------
    @Override
    public int read(byte b[], int off, int len) throws IOException {
        // Whole-array reads go through read(b); otherwise the reply is copied into b at off, so
        // off 4 with 8 bytes back fills b[4] to b[11] and returns 8.
        if (off == 0 && len == b.length) {
            return read(b);
        }

        readReqs[0].setArgs(len);
        clientHandle.opSendRecv (platformSlot, readReqs, readResps);
        byte[] data = (byte[]) readResps[0].getArg(1);

        len = data.length;

        System.arraycopy(data, 0, b, off, len);

        return (len > 0) ? len : -1;
    }
}
