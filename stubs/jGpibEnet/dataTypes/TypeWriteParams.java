// Stand-in for the jGpibEnet library (served by no registry): only what ex.util.vxi11Instruments calls.
package jGpibEnet.dataTypes;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.acplt.oncrpc.OncRpcException;
import org.acplt.oncrpc.XdrDecodingStream;
import org.acplt.oncrpc.XdrEncodingStream;

/** VXI-11 Device_WriteParms (device_write, procedure 11). */
public class TypeWriteParams implements ParamsIfc {
    private int lid;
    private int ioTimeout;
    private int lockTimeout;
    private int flags;
    private String data;

    public TypeWriteParams(int lid, int ioTimeout, int lockTimeout, int flags, String data) {
        this.lid = lid;
        this.ioTimeout = ioTimeout;
        this.lockTimeout = lockTimeout;
        this.flags = flags;
        this.data = data;
    }

    @Override
    public void setLinkId(int lid) {
        this.lid = lid;
    }

    @Override
    public void xdrEncode(XdrEncodingStream xdr) throws OncRpcException, IOException {
        xdr.xdrEncodeInt(lid);
        xdr.xdrEncodeInt(ioTimeout);
        xdr.xdrEncodeInt(lockTimeout);
        xdr.xdrEncodeInt(flags);
        xdr.xdrEncodeDynamicOpaque(data.getBytes(StandardCharsets.ISO_8859_1));
    }

    @Override
    public void xdrDecode(XdrDecodingStream xdr) throws OncRpcException, IOException {
        lid = xdr.xdrDecodeInt();
        ioTimeout = xdr.xdrDecodeInt();
        lockTimeout = xdr.xdrDecodeInt();
        flags = xdr.xdrDecodeInt();
        data = new String(xdr.xdrDecodeDynamicOpaque(), StandardCharsets.ISO_8859_1);
    }
}
