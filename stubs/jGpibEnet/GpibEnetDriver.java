// Stand-in for the jGpibEnet library (served by no registry): only what ex.util.vxi11Instruments calls.
package jGpibEnet;

import jGpibEnet.controllers.ControllerType;

/**
 * A driver of one device behind a GPIB-Ethernet controller: the controller's type and address.
 */
public class GpibEnetDriver {
    /** Timeout in milliseconds handed to the controller. */
    private static final int COMM_TIMEOUT = 5000;

    private final ControllerType controllerType;
    private final String ipAddress;

    /** A driver of a device behind an ICS 8065 at ipAddress. */
    public GpibEnetDriver(String ipAddress) {
        this(ControllerType.ICS8065, ipAddress);
    }

    public GpibEnetDriver(ControllerType controllerType, String ipAddress) {
        this.controllerType = controllerType;
        this.ipAddress = ipAddress;
    }

    public ControllerType getControllerType() {
        return controllerType;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public int getCommTimeoutParam() {
        return COMM_TIMEOUT;
    }
}
