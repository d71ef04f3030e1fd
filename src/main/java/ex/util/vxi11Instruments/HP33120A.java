/*
 * Drives a function generator over the VXI-11 link inherited from FunctionGenerator. The
 * constructor fills the identity fields from the comma-separated ident reply, and setSine sends
 * one APPLY command and then polls operation-complete before it returns.
 */
package ex.util.vxi11Instruments;

import java.util.Locale;

public class HP33120A extends FunctionGenerator
{
    public static final String[] manufs = {"HEWLETT-PACKARD", "Agilent Technologies"};
    public static final String[] models = {"33120A", "33220A"};

    public HP33120A(String host, String gpib) throws Exception
    {
        super(host, gpib);
        // The reply must split into exactly four comma fields. Any other count aborts
        // construction.
        String[] idn = ident().trim().split(",");
        if (idn.length != 4)
            throw new Exception(String.format(Locale.US, "Unable to identify instrument at TCP::%s::%s", host, gpib));

        this.manufacturer = idn[0];
        this.model = idn[1];
        this.serial = idn[2];
        this.version = idn[3];
    }


    private static final int opCompleteRetries = 3;
    private void waitForOpComplete() throws Exception
    {
        int count = 0;
        for (;;)
        {
            // At most four *OPC? queries are made, because the count is checked after each reply
            // that is not 1 and the fourth miss throws. A non-numeric reply throws from
            // Integer.valueOf.
            if (Integer.valueOf(query("*OPC?\n").trim()) == 1)
                return;

            if (++count > opCompleteRetries)
                throw new Exception(String.format(Locale.US, "HP33120A: Waited %d times for operation to complete.", opCompleteRetries));
        }
    }

    @Override
    public void setSine(double v, double freq) throws Exception
    {
        // The arguments are frequency, amplitude and a zero offset, each in exponent notation
        // under Locale.US so the decimal separator is always a dot.
        write(String.format(Locale.US, "APPLY:SIN %12.7e, %12.7e, %12.7e;\n", freq, v, 0.0));
        waitForOpComplete();
    }


    @Override
    public String getCalInfo() throws Exception
    {
        return query("CAL:STR?\n").trim();
    }

    @Override
    public String getSelfCalPrompt()
    {
        // Null makes Instrument.connect skip the self-calibration confirmation.
        return null;
    }

}
