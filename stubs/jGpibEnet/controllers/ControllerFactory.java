// Stand-in for the jGpibEnet library (served by no registry): only what ex.util.vxi11Instruments calls.
package jGpibEnet.controllers;

/**
 * Makes the controller of a type at an address. The core channel port is given directly (no portmapper
 * lookup): the system property jGpibEnet.coreChanPort, else 9111, the port the instrument stand-in
 * (instruments.InstrumentServer) listens on by default.
 */
public class ControllerFactory {
    private static final int CORE_CHAN_PORT = 9111;

    public ControllerIfc getController(ControllerType type, String ipAddress, int timeout) {
        int port = Integer.getInteger("jGpibEnet.coreChanPort", CORE_CHAN_PORT);
        return new ControllerIfc() {
            @Override
            public int getCoreChanPortNum() {
                return port;
            }

            @Override
            public String getInterfaceName() {
                return "gpib0";
            }
        };
    }
}
