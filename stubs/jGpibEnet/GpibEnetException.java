// Stand-in for the jGpibEnet library (served by no registry): only what ex.util.vxi11Instruments calls.
package jGpibEnet;

/** A failure to reach or talk to a device behind a GPIB-Ethernet controller. */
public class GpibEnetException extends Exception {
    public GpibEnetException(String message) {
        super(message);
    }
}
