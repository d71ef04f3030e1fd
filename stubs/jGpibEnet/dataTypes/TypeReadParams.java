// Stand-in for the jGpibEnet library (served by no registry): only what ex.util.vxi11Instruments calls.
package jGpibEnet.dataTypes;

import java.io.IOException;

import org.acplt.oncrpc.OncRpcException;
import org.acplt.oncrpc.XdrDecodingStream;
import org.acplt.oncrpc.XdrEncodingStream;

/** VXI-11 Device_ReadParms (device_read, procedure 12). */
public class TypeReadParams implements ParamsIfc {
    private int lid;
    private int requestSize;
    private int ioTimeout;
    private int lockTimeout;
    private int flags;
    private byte termChar;

    public TypeReadParams(int lid, int requestSize, int ioTimeout, int lockTimeout, int flags, byte termChar) {
        this.lid = lid;
        this.requestSize = requestSize;
        this.ioTimeout = ioTimeout;
        this.lockTimeout = lockTimeout;
        this.flags = flags;
        this.termChar = termChar;
    }

    @Override
    public void setLinkId(int lid) {
        this.lid = lid;
    }

    @Override
    public void xdrEncode(XdrEncodingStream xdr) throws OncRpcException, IOException {
        xdr.xdrEncodeInt(lid);
        xdr.xdrEncodeInt(requestSize);
        xdr.xdrEncodeInt(ioTimeout);
        xdr.xdrEncodeInt(lockTimeout);
        xdr.xdrEncodeInt(flags);
        xdr.xdrEncodeByte(termChar);
    }

    @Override
    public void xdrDecode(XdrDecodingStream xdr) throws OncRpcException, IOException {
        lid = xdr.xdrDecodeInt();
        requestSize = xdr.xdrDecodeInt();
        ioTimeout = xdr.xdrDecodeInt();
        lockTimeout = xdr.xdrDecodeInt();
        flags = xdr.xdrDecodeInt();
        termChar = xdr.xdrDecodeByte();
    }
}
