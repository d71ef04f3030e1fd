/*
 * Controls a DMM with its own command set rather than *IDN?. Setup commands that must finish
 * before the caller continues are sent with query and end in ID?, so the call returns only after
 * the instrument answers. Mode changes use plain write. Most methods rewrap failures in an
 * Exception whose message names the instrument.
 */
package ex.util.vxi11Instruments;

import java.util.Locale;

public class HP3458A extends SlaveDMM
{
    public static final String[] manufs = {"HEWLETT-PACKARD"};
    public static final String[] models = {"HP3458A"};
    /**
     * SlaveDMM.connect also sends this on a generic connection to probe an unknown device before
     * it builds this class.
     */
    public static final String identQuery = "ID?;\n";

    public HP3458A(String host, String gpib) throws Exception
    {
        super(host, gpib);

        this.manufacturer = HP3458A.manufs[0];
        this.model = HP3458A.models[0];
        // An empty serial makes Instrument.connect prompt the user for one before the connection
        // completes.
        this.serial = "";
        // Commas become semicolons because Instrument.connect joins manufacturer, model, serial
        // and version with commas for the status label.
        this.version = query("REV?\n").trim().replace(",", ";");
    }

    @Override
    public void reset() throws Exception
    {
        try
        {
            // Ending with ID? and reading its reply makes this call wait until the instrument has
            // processed the reset commands before it.
            query("RESET; INBUF ON; END ALWAYS; AZERO ON;ID?;\n");
        }
        catch (Exception e)
        {
            throw new Exception("Error resetting 3458a: " + e.toString());
        }
    }

    @Override
    public String ident() throws Exception
    {
        try
        {
            return query(identQuery);
        }
        catch (Exception e)
        {
            throw new Exception("Error identifying 3458a: " + e.toString());
        }
    }


    @Override
    public void setNumReadings(int nplc, int readings) throws Exception
    {
        try
        {
            query(String.format(Locale.US, "NPLC %d; NRDGS %d; ID?;\n", nplc, readings));
        }
        catch (Exception e)
        {
            throw new Exception("Error setting num readings on 3458a: " + e.toString());
        }
    }

    @Override
    public void setFunction(DMMFunction func) throws Exception
    {
        try
        {
            switch (func)
            {
                case DmmFunctionAcv:
                    // AC volts also sends SETACV SYNC. The other functions send only their mode
                    // keyword.
                    write("ACV; SETACV SYNC;");
                    break;

                case DmmFunctionDcv:
                    write("DCV;");
                    break;

                case DmmFunctionAci:
                    write("ACI;");
                    break;

                case DmmFunctionDci:
                    write("DCI;");
                    break;

                case DmmFunction2WRes:
                    write("OHM;");
                    break;

                case DmmFunction4WRes:
                    write("OHMF;");
                    break;

                case DmmFunctionFreq:
                    write("FREQ;");
                    break;

                case DmmFunctionPeriod:
                    write("PER;");
                    break;

                default:
                    // This exception is caught just below and rethrown with the 3458a prefix, like
                    // any write failure.
                    throw new Exception("Invalid function");
            }
        }
        catch (Exception e)
        {
            throw new Exception("Error setting function on 3458a: " + e.toString());
        }
    }

    @Override
    public void setLevelFiltering(boolean enabled) throws Exception
    {
        try
        {
            write(String.format(Locale.US, "LFILTER %s;", enabled ? "ON" : "OFF"));
        }
        catch (Exception e)
        {
            throw new Exception("Error setting level filter on 3458a: " + e.toString());
        }
    }

    @Override
    public double read() throws Exception
    {
        try
        {
            // TRIG AUTO is sent as a query and the whole reply is parsed as one double. A reply
            // that is not a single number fails to parse and is rewrapped.
            return Double.valueOf(query("TRIG AUTO;\n"));
        }
        catch (Exception e)
        {
            throw new Exception("Error reading from 3458a: " + e.toString());
        }
    }

    /**
     * Sets up the dmm using the specified parameters
     * @param func dcv, acv, dci, etc
     * @param nplc Number of line cycles
     * @param readings number of readings per sample
     */
    @Override
    public void setup(DMMFunction func, int nplc, int readings) throws Exception
    {
        setFunction(func);
        // The function is set before NPLC and NRDGS, and only the second step waits for an ID?
        // reply.
        setNumReadings(nplc, readings);
    }


    @Override
    public void setRange(double maxInput) throws Exception
    {
        // %f writes six decimals, so 0.1 is sent as RANGE 0.100000. Unlike the other setters,
        // failures here are not rewrapped.
        write(String.format(Locale.US, "RANGE %f;", maxInput));
    }

    @Override
    public String getCalInfo() throws Exception
    {
        return query("CALSTR?\n").trim();
    }


    @Override
    public String getSelfCalPrompt()
    {
        // A non-empty prompt makes Instrument.connect show an OK/Cancel dialog and disconnect on
        // cancel.
        return "Please ensure that autozero has been run.";
    }
}
