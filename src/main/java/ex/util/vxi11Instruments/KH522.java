/*
 * Drives a DC voltage calibrator that is only written to. setting turns a voltage into a sign, six
 * digit characters from subset, a band digit and a newline, and setDCV writes that string and then
 * pauses. Zero output serves as both standby and reset, and the AC, current, resistance and option
 * setters throw without sending anything.
 */
package ex.util.vxi11Instruments;

import java.util.Locale;

public class KH522 extends Calibrator
{
    public static final String[] manufs = {"Electronic Development Company"};
    public static final String[] models = {"Model 522"};
    private static final int opCompleteRetries = 3;
    public static final String idnResp = "*IDN";
    
    public KH522(String host, String gpib) throws Exception
    {
        super(host, gpib);

        this.manufacturer = KH522.manufs[0];
        this.model = KH522.models[0];
        this.serial = "";
        this.version = "";
    }

    /**
     * Splits v into six digits, starting at the 10^startpow place and stepping down one decade at
     * a time. A digit of 10 or 11 is emitted as J and only ten units are subtracted, so the rest
     * carries into the next place. For example, subset(1.5, 0) gives 150000.
     */
    public static String subset(double v, int startpow)
    {
        // The small offset stops values stored slightly low from truncating to one digit less.
        v += 1e-10;     //Round up to account for doubles
        String[] digs = {"", "", "", "", "", ""};
        for (int i=0; i<digs.length; i++)
        {
            double div = Math.pow(10.0, startpow-i);
            int d = (int)(v / div);
            if (d == 11 || d == 10)
            {
                digs[i] = "J";
                d = 10;
            }
            else
            {
                digs[i] = String.format(Locale.US, "%d", d);
            }
            v -= d*div;
        }
        return String.format(Locale.US, "%s%s%s%s%s%s", (Object[])digs);
    }

    @Override
    public void setDCV(double v) throws Exception
    {
        write(setting(v));

        //Wait for the KH522 to physically execute the previous operation
        Thread.sleep(100);
    }

    public static String setting(double v) throws Exception
    {
        String digits = "0000000";
        String sign = "+";
        if (v < 0)
        {
            sign = "-";
            v *= -1;
        }

        // Zero skips the sign and band logic and returns eight zeros.
        if (v == 0)
        {
            return "00000000\n";
        }
        else if (v <= 0.111111)
        {
            // At or below 0.111111 the digits start at hundredths with band 0, so 0.05 gives
            // +5000000.
            digits = subset(v, -2) + "0";
        }
        else if (v <= 11.1111)
        {
            // At or below 11.1111 the digits start at units with band 1, so 1.5 gives +1500001.
            digits = subset(v, 0) + "1";
        }
        else if (v <= 111.111)
        {
            // At or below 111.111 the digits start at tens with band 2. Larger magnitudes throw.
            digits = subset(v, 1) + "2";
        }
        else
        {
            throw new Exception(String.format(Locale.US, "Tried to set invalid voltage for KH522: %s%f", sign, v));
        }

        String ret = sign + digits;
        return ret + "\n";
    }

    @Override
    public void standby() throws Exception
    {
        setDCV(0);
    }

    @Override
    public void reset() throws Exception
    {
        standby();
    }

    @Override
    public String getCalInfo() throws Exception
    {
        return "";
    }

    @Override
    public String getSelfCalPrompt()
    {
        return null;
    }


    //These exist so that instructions are not sent over the VXI11 bus if they aren't supported
    @Override
    public void setACI(double i, double freq) throws Exception
    {
        // Each unsupported setter throws before write, so nothing reaches the instrument.
        throw new Exception("Not supported");
    }

    @Override
    public void setACV(double v, double freq) throws Exception
    {
        throw new Exception("Not supported");
    }

    @Override
    public void setBoost(boolean enabled) throws Exception
    {
        throw new Exception("Not supported");
    }

    @Override
    public void requireBoost() throws Exception
    {
        throw new Exception("Not supported");
    }

    @Override
    public void setDCI(double i) throws Exception
    {
        throw new Exception("Not supported");
    }

    @Override
    public void setExtSense(boolean enabled) throws Exception
    {
        throw new Exception("Not supported");
    }

    @Override
    public double setR(double r) throws Exception
    {
        throw new Exception("Not supported");
    }

    @Override
    public void setRComp(boolean enabled) throws Exception
    {
        throw new Exception("Not supported");
    }
}
