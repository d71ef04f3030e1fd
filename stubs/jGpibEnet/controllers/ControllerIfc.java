// Stand-in for the jGpibEnet library (served by no registry): only what ex.util.vxi11Instruments calls.
package jGpibEnet.controllers;

/** A GPIB-Ethernet controller as a VXI-11 client sees it. */
public interface ControllerIfc {
    /** TCP port of the controller's VXI-11 core channel (program 395183, version 1). */
    int getCoreChanPortNum();

    /** Name of the controller's GPIB interface; a device on it is "name,address" (VXI-11.2). */
    String getInterfaceName();
}
