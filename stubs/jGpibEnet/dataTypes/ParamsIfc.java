// Stand-in for the jGpibEnet library (served by no registry): only what ex.util.vxi11Instruments calls.
package jGpibEnet.dataTypes;

import org.acplt.oncrpc.XdrAble;

/** Parameters of a VXI-11 call made on a link. */
public interface ParamsIfc extends XdrAble {
    void setLinkId(int lid);
}
