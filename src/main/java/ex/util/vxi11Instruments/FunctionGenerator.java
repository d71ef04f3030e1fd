/*
 * Abstract base for function generator drivers on a VXI-11 link through an Agilent-type
 * controller. connect opens a temporary unlocked link, reads the identity reply and closes the
 * link. It then matches the reply against the HP33120A tables and builds that driver. That
 * driver's constructor opens its own locked link with a 15 s timeout.
 */
package ex.util.vxi11Instruments;

import jGpibEnet.GpibEnetException;
import jGpibEnet.controllers.ControllerType;

public abstract class FunctionGenerator extends GenericVxi11Driver {
    static final int timeoutms=15000;
    
	public FunctionGenerator(String host, String gpib) throws GpibEnetException {
        // We support only Agilent/Keysight interface so this is OK.
        super(ControllerType.AglientE5810A,host);
        openDevice(gpib,timeoutms,true);
	}

    public static FunctionGenerator connect(String host, String gpib)
            throws Exception {
    	GenericVxi11Driver d = null;
    	try {
    		d = new GenericVxi11Driver(ControllerType.AglientE5810A,host);
        	d.openDevice(gpib, timeoutms);
    	} catch (GpibEnetException e) {
    		throw new Exception("Unable to connect to device at TCPIP::"+host+"::"+gpib);
    	}
        
        String manuf;
        String model;
        
        try {
        	String resp = d.ident();
        	String ident[] = resp.split(",");
        	// Unlike Calibrator.connect, there is no short-reply case; any reply without exactly
        	// four comma-separated fields fails identification.
        	if (ident.length != 4) throw new Exception("Invalid ident response: '"+resp+"'");
        	manuf = ident[0];
        	model = ident[1];
        } catch (Exception x) {
        	throw new Exception("Unable to identify device TCPIP::"+host+"::"+gpib+": "+x.getMessage());
        } finally {
        	// Runs on every path, so the probe link is released before the driver opens its own
        	// link.
        	d.closeDevice();
        }
        
        d = null;
        // Only HP33120A is recognised, compared case-insensitively; anything else throws with the
        // reported manufacturer and model.
        for (String Man : HP33120A.manufs) {
        	for (String Mod : HP33120A.models) {
        		if (manuf.equalsIgnoreCase(Man) && (model.equalsIgnoreCase(Mod)))
        			return new HP33120A(host, gpib);
        	}
        }
        
        throw new Exception("Unsupported function generator "+manuf+" "+model);
    }

    public abstract void setSine(double amplitude, double frequency)  throws Exception;
    
    public abstract String getCalInfo() throws Exception;
    
    public abstract String getSelfCalPrompt();
}
