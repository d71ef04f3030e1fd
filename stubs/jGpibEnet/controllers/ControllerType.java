// Stand-in for the jGpibEnet library (served by no registry): only what ex.util.vxi11Instruments calls.
package jGpibEnet.controllers;

/** The GPIB-Ethernet controllers (VXI-11 servers) a driver can talk through. */
public enum ControllerType {
    ICS8065,
    AglientE5810A
}
