/*
 * Abstract base for calibrator drivers reached over VXI-11 through an Agilent-type LAN/GPIB
 * controller. connect opens a short-lived, unlocked probe link and reads the identity reply, then
 * closes that link. It matches the manufacturer and model against the F5700A tables and then the
 * KH522 tables, and builds the matching subclass. That subclass's constructor opens its own locked
 * link. setOutput turns a DMM function into a call to one of the abstract setters and returns the
 * value the DMM is expected to read.
 */
package ex.util.vxi11Instruments;

import ex.spec.DmmConstants;

import jGpibEnet.GpibEnetException;
import jGpibEnet.controllers.ControllerType;

public abstract class Calibrator extends GenericVxi11Driver {
    /**
     * Timeout in milliseconds used both for the probe link in connect and for the link each driver
     * opens.
     */
    static final int timeoutms=15000;
    
	public Calibrator(String host, String gpib) throws GpibEnetException {
        // We support only Aglient/Keysight so this is OK.
        super(ControllerType.AglientE5810A,host);
        // true asks for a locked link, unlike the unlocked probe link that connect opens.
        openDevice(gpib,timeoutms,true);
	}

    public static Calibrator connect(String host, String gpib)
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
        	// KH522 has a very short version of *IDN? response
        	if (resp.startsWith("*IDN")) {
        		manuf = KH522.manufs[0];
        		model = KH522.models[0];
        	} else {
	        	String ident[] = resp.split(",");
	        	// Any other reply must have exactly four comma-separated fields; with
	        	// "FLUKE,5720A,x,y", manuf is FLUKE and model is 5720A.
	        	if (ident.length != 4) throw new Exception("Invalid ident response: '"+resp+"'");
	        	manuf = ident[0];
	        	model = ident[1];
        	}
        } catch (Exception x) {
        	throw new Exception("Unable to identify device TCPIP::"+host+"::"+gpib+": "+x.getMessage());
        } finally {
        	// The probe link is closed whether or not identification succeeded, before a driver
        	// opens its own link to the same device.
        	d.closeDevice();
        }
        
        // This looks for an identification match of the driver and the connected model.
        d = null;
        // F5700A is tried before KH522, with case-insensitive comparison, and the first match
        // wins.
        for (String Man : F5700A.manufs) {
            for (String Mod : F5700A.models) {
            	if (manuf.equalsIgnoreCase(Man) && (model.equalsIgnoreCase(Mod)))
            		return new F5700A(host, gpib);
            }
        }
        for (String Man : KH522.manufs) {
            for (String Mod : KH522.models) {
            	if (manuf.equalsIgnoreCase(Man) && model.equalsIgnoreCase(Mod))
            		return new KH522(host, gpib);
            }
        }
        throw new Exception("Unsupported calibrator "+manuf+" "+model);
    }

    /**
     * The return value is the nominal reading for the chosen function: magnitude for voltage and
     * current, frequency for Freq, 1/frequency for Period (1000 Hz gives 0.001), and whatever setR
     * reports for both resistance modes.
     */
    public double setOutput(DmmConstants.VTEXDmmFunctionEnum function, double magnitude, double frequency) throws Exception {
        switch (function) {
            case VTEXDmmFunctionACVolts:
                setACV(magnitude, frequency);
                return magnitude;
            case VTEXDmmFunctionFreq:
                setACV(magnitude, frequency);
                return frequency;
            case VTEXDmmFunctionPeriod:
                setACV(magnitude, frequency);
                return 1/frequency;
            case VTEXDmmFunctionDCVolts:
                setDCV(magnitude);
                return magnitude;
            case VTEXDmmFunctionACCurrent:
                setACI(magnitude, frequency);
                return magnitude;
            case VTEXDmmFunctionDCCurrent:
                setDCI(magnitude);
                return magnitude;
            case VTEXDmmFunction2WireRes:
            case VTEXDmmFunction4WireRes:
                return setR(magnitude);
            default:
                throw new Exception("Invalid function for calibrator.setOutput: "+function.toString());
        }
    }

    public abstract void setACV(double v, double freq) throws Exception;

    public abstract void setDCV(double v) throws Exception;

    public abstract void setDCI(double i) throws Exception;

    public abstract void setACI(double i, double freq) throws Exception;
    
    /**
     * Returns the resistance actually applied, which setOutput passes on; F5700A reads it back
     * from the instrument, or returns 1e12 for a negative request.
     */
    public abstract double setR(double r) throws Exception;

    public abstract void setRComp(boolean enabled) throws Exception;

    public abstract void setExtSense(boolean enabled) throws Exception;

    public abstract void setBoost(boolean enabled) throws Exception;

    public abstract void standby() throws Exception;

    public abstract void requireBoost() throws Exception;

    public abstract String getCalInfo() throws Exception;
    
    public abstract String getSelfCalPrompt();

    public abstract void reset() throws Exception;

}
