/*
 * Writes a file into a module's flash store as an OutputStream, sending each write through the
 * client as a flashWrite request that carries a whole byte array. A constructor opens the file in
 * write or append mode, writes follow, and close sends flashClose. All exchanges go to the
 * platform slot, with the module slot passed in the open request.
 */
package ex.platform;

import ex.Client;
import ex.Client.Operation;
import ex.spec.Platform;

import java.io.IOException;
import java.io.OutputStream;

public class FlashOutputStream
    extends OutputStream
{
    private static int platformSlot = PlatformCore.PLATFORM_SLOT;
    private Client clientHandle;

    private Operation[] writeReqs =
        { Client.opCreate(Platform.Req.flashWrite) };
    private Operation[] writeResps =
        { Client.opCreate(Platform.Resp.flashWrite) };
    byte[] singleWriteArray = new byte[1];

    //-------------------------------------------------------------------------
    // Open a FlashOutputStream object
    //-------------------------------------------------------------------------
    public FlashOutputStream (Client client, int slot, String filename)
            throws IOException
    {
        // Opens without append, so the file is sent mode "w".
        this(client, slot, filename, false);
    }

    //-------------------------------------------------------------------------
    // Open a FlashOutputStream object
    //-------------------------------------------------------------------------
    public FlashOutputStream (Client client,
        int slot, String filename, boolean append) throws IOException
    {
        clientHandle = client;
        // Mode "a" appends to the file; "w" is used otherwise.
        clientHandle.opSendRecv (platformSlot,
                new Operation[] { Client.opCreate(Platform.Req.flashOpen,
                    slot, filename, append ? "a" : "w") },
                new Operation[] { Client.opCreate(Platform.Resp.flashOpen) });
    }

    //-------------------------------------------------------------------------
    // Override OutputStream close() method.
    //-------------------------------------------------------------------------
    @Override
    public void close () throws IOException {
        clientHandle.opSendRecv (platformSlot,
                new Operation[] { Client.opCreate(Platform.Req.flashClose) },
                new Operation[] { Client.opCreate(Platform.Resp.flashClose) });
    }

    //-------------------------------------------------------------------------
    // Override OutputStream write(int) method.
    //-------------------------------------------------------------------------
    @Override
    public void write (int b) throws IOException {
        // Only the low eight bits are kept, so write(0x141) sends the single byte 0x41.
        singleWriteArray[0] = (byte) b;

        write(singleWriteArray);
    }

    //-------------------------------------------------------------------------
    // Override OutputStream write(byte[] buf) method.
    //-------------------------------------------------------------------------
    @Override
    public void write (byte buf[]) throws IOException {
        // The array is the request's only argument, so its full length is sent; the response is
        // not read.
        writeReqs[0].setArgs(new Object[] {buf});

        clientHandle.opSendRecv (platformSlot, writeReqs, writeResps);
    }

    //-------------------------------------------------------------------------
    // Override OutputStream write(byte[] buf, int off, int len) method.
    //-------------------------------------------------------------------------
    @Override
    public void write (byte buf[], int off, int len) throws IOException {
        if (off == 0 && len == buf.length) {
            write(buf);
        }
        else {
            // A sub-range is copied to a fresh array of exactly len bytes because the request
            // always sends a whole array; off 2 with len 3 sends buf[2] to buf[4].
            byte[] data = new byte[len];
            System.arraycopy(buf, off, data, 0, len);
            write(data);
        }
    }
}
