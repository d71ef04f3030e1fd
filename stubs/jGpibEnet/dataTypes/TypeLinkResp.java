// Stand-in for the jGpibEnet library (served by no registry): only what ex.util.vxi11Instruments calls.
package jGpibEnet.dataTypes;

import java.io.IOException;

import org.acplt.oncrpc.OncRpcException;
import org.acplt.oncrpc.XdrAble;
import org.acplt.oncrpc.XdrDecodingStream;
import org.acplt.oncrpc.XdrEncodingStream;

/** VXI-11 Create_LinkResp (reply to create_link). */
public class TypeLinkResp implements XdrAble {
    private int error;
    private int linkId;
    private int abortPort;
    private int maxRecvSize;

    public int getError() {
        return error;
    }

    public int getLinkId() {
        return linkId;
    }

    public int getMaxRecvSize() {
        return maxRecvSize;
    }

    public int getAbortPort() {
        return abortPort;
    }

    @Override
    public void xdrEncode(XdrEncodingStream xdr) throws OncRpcException, IOException {
        xdr.xdrEncodeInt(error);
        xdr.xdrEncodeInt(linkId);
        xdr.xdrEncodeInt(abortPort);
        xdr.xdrEncodeInt(maxRecvSize);
    }

    @Override
    public void xdrDecode(XdrDecodingStream xdr) throws OncRpcException, IOException {
        error = xdr.xdrDecodeInt();
        linkId = xdr.xdrDecodeInt();
        abortPort = xdr.xdrDecodeInt() & 0xFFFF;
        maxRecvSize = xdr.xdrDecodeInt();
    }
}
