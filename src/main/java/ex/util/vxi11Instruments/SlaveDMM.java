package ex.util.vxi11Instruments;

import ex.spec.DmmConstants;

import java.util.Locale;

import jGpibEnet.GpibEnetException;
import jGpibEnet.controllers.ControllerType;

/**
 * Base class for external DMMs reached over an AglientE5810A controller. connect picks the
 * concrete class by probing the instrument.
 */
public abstract class SlaveDMM extends GenericVxi11Driver
{
    /**
     * Two minutes (120000 ms) for every device opened by this class.
     */
    static final int timeoutms = 2*60*1000;

    public SlaveDMM(String host, String gpib) throws GpibEnetException
    {
        super(ControllerType.AglientE5810A, host);
        this.openDevice(gpib, timeoutms, true);
    }

    /**
     * No constant passes a String, so toString() returns "" for all of them; only intValue carries
     * data.
     */
    public enum DMMFunction
    {
        DmmFunctionAcv(0),
        DmmFunctionDcv(1),
        DmmFunctionAci(2),
        DmmFunctionDci(3),
        DmmFunction2WRes(4),
        DmmFunction4WRes(5),
        DmmFunctionFreq(6),
        DmmFunctionPeriod(7);

        //This contraption allows the enum to have multiple values/fields
        private final int intValue;
        private final String stringValue;

        DMMFunction(Object... objects)
        {
            Integer intValue = new Integer(0);
            String stringValue = new String();
            for (Object object : objects)
            {
                if (object instanceof Integer)
                {
                    intValue = (Integer) object;
                }
                else if (object instanceof String)
                {
                    stringValue = (String) object;
                }
            }

            this.intValue = intValue;
            this.stringValue = stringValue;
        }

        public int intValue()
        {
            return intValue;
        }

        @Override
        public String toString()
        {
            return stringValue;
        }
    }

    //Finds and returns an instance of the most derived class that supports this instrument
    public static SlaveDMM connect(String host, String gpib) throws Exception
    {
        //Instantiate a generic object that will give us the info we need to make a real one
        GenericVxi11Driver d = null;
        try
        {
            d = new GenericVxi11Driver(ControllerType.AglientE5810A, host);
            d.openDevice(gpib, timeoutms);
        }
        catch (GpibEnetException e)
        {
            throw new Exception("Unable to connect to device at TCPIP::" + host + "::" + gpib);
        }

        //Attempt to identify the instrument by querying for identity
        String model;
        String manuf;
        try
        {
            // ID? is tried first. Any reply to it is taken as the model, and the manufacturer is
            // assumed, because that reply carries no manufacturer.
            model = d.query(HP3458A.identQuery).trim();
            manuf = HP3458A.manufs[0];
        }
        catch (Exception e)
        {
            //Try to at least get some slight idea about the instrument and warn the user; maybe they can figure out how to
            //make it work
            try
            {
                // Fallback: a standard identity reply of four comma-separated fields gives the
                // manufacturer and the model. The result is used only to name the unsupported
                // instrument below.
                String resp = d.ident();
                String[] ident = resp.split(",");
                if (ident.length == 4)
                {
                    manuf = ident[0];
                    model = ident[1];
                }
                else
                {
                    throw new Exception(String.format(Locale.US, "Invalid ident response: '%s'", resp));
                }
            }
            catch(Exception x)
            {
                // This wraps both communication failures and the malformed-reply exception thrown
                // just above.
                throw new Exception("Unable to identify device TCPIP::" + host + "::" + gpib + ": " + x.getMessage());
            }
        }
        finally
        {
            // This runs on every path, including when identification throws.
            d.closeDevice();
        }

        //Enumerate through all DMMs found here in order to determine which instance to make to properly control this instrument
        d = null;
        for(String Man : HP3458A.manufs)
        {
            for (String Mod : HP3458A.models)
            {
                // Both names are compared case-insensitively. HP3458A is the only class matched,
                // so every other instrument falls through to the throw.
                if (manuf.equalsIgnoreCase(Man) && model.equalsIgnoreCase(Mod))
                {
                    return new HP3458A(host, gpib);
                }
            }
        }

        throw new Exception("Unsupported DMM " + manuf + " " + model);
    }

    //This is just a wrapper for setFunction that accepts DmmConstants functions as argument rather than DMMFunction
    //in order to make various implementations more readable.
    public void setFunction(DmmConstants.VTEXDmmFunctionEnum func) throws Exception
    {
        switch (func)
        {
            case VTEXDmmFunctionACVolts:
                setFunction(DMMFunction.DmmFunctionAcv);
                break;

            case VTEXDmmFunctionDCVolts:
                setFunction(DMMFunction.DmmFunctionDcv);
                break;

            case VTEXDmmFunctionACCurrent:
                setFunction(DMMFunction.DmmFunctionAci);
                break;

            case VTEXDmmFunctionDCCurrent:
                setFunction(DMMFunction.DmmFunctionDci);
                break;

            case VTEXDmmFunction2WireRes:
                setFunction(DMMFunction.DmmFunction2WRes);
                break;

            case VTEXDmmFunction4WireRes:
                setFunction(DMMFunction.DmmFunction4WRes);
                break;

            case VTEXDmmFunctionFreq:
                setFunction(DMMFunction.DmmFunctionFreq);
                break;

            case VTEXDmmFunctionPeriod:
                setFunction(DMMFunction.DmmFunctionPeriod);
                break;

            default:
                throw new Exception("Invalid function for slaveDMM: " + func.toString());
        }
    }

    /**
     * Sets the range of the DMM to accept signals from -maxInput to maxInput
     * @param maxInput maximum expected input magnitude
     */
    public abstract void setRange(double maxInput) throws Exception;

    /**
     * Resets the DMM to a known state. User must still autozero
     */
    public abstract void reset() throws Exception;

    /**
     * Sets the integration time in line cycles and the number of readings per sample
     */
    public abstract void setNumReadings(int nplc, int readings) throws Exception;

    /**
     * Triggers a single measurement and reads the result.
     * @return the measured value
     */
    public abstract double read() throws Exception;

    /**
     * Enables or disables a low-level filter that improves measurement noise performance when enabled
     * @param enabled true to enable filtering
     */
    public abstract void setLevelFiltering(boolean enabled) throws Exception;

    /**
     * Changes the dmm function
     * @param func the required function for the next samples. This is a standardized set of functions for any possible
     * DMM; implementations should convert the function argument to its corresponding instrument-specific value
     */
    public abstract void setFunction(DMMFunction func) throws Exception;

    /**
     * Sets up this dmm for measurement, including the function type and integration speed
     * @param func the function for measurement
     * @param nplc the number of line cycles of integration
     * @param readings the number of readings per sample taken
     */
    public abstract void setup(DMMFunction func, int nplc, int readings) throws Exception;

    /**
     * Gets instrument-specific calibration information that can be shown to the user for filling out certs
     */
    public abstract String getCalInfo() throws Exception;

    /**
     * Gets the instrument-specific message requesting self-calibration
     */
    public abstract String getSelfCalPrompt();
}
