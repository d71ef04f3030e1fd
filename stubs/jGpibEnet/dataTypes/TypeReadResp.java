// Stand-in for the jGpibEnet library (served by no registry): only what ex.util.vxi11Instruments calls.
package jGpibEnet.dataTypes;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.acplt.oncrpc.OncRpcException;
import org.acplt.oncrpc.XdrAble;
import org.acplt.oncrpc.XdrDecodingStream;
import org.acplt.oncrpc.XdrEncodingStream;

/** VXI-11 Device_ReadResp (reply to device_read); reason bits: 1 REQCNT, 2 CHR, 4 END. */
public class TypeReadResp implements XdrAble {
    private int error;
    private int reason;
    private byte[] data = new byte[0];

    public int getError() {
        return error;
    }

    public int getReason() {
        return reason;
    }

    public String getData() {
        return new String(data, StandardCharsets.ISO_8859_1);
    }

    public int getNumByteRec() {
        return data.length;
    }

    @Override
    public void xdrEncode(XdrEncodingStream xdr) throws OncRpcException, IOException {
        xdr.xdrEncodeInt(error);
        xdr.xdrEncodeInt(reason);
        xdr.xdrEncodeDynamicOpaque(data);
    }

    @Override
    public void xdrDecode(XdrDecodingStream xdr) throws OncRpcException, IOException {
        error = xdr.xdrDecodeInt();
        reason = xdr.xdrDecodeInt();
        data = xdr.xdrDecodeDynamicOpaque();
    }
}
