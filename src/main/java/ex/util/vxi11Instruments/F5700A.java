package ex.util.vxi11Instruments;

import java.util.Locale;

/**
 * Driver for the Fluke 5700 family. manufs and models are the identity lists matched by
 * Calibrator.connect().
 */
public class F5700A extends Calibrator {

    static public final String[] manufs = {"FLUKE"};
    static public final String[] models = {"5700A", "5720A", "5730", "5730A"};

    private final static int opCompleteRetries = 3;
    private final static String boostStr = "5725 Attached";

    public F5700A(String host, String gpib) throws Exception {
        super(host, gpib);
        // Reads the identity again over the locked link and requires four fields.
        String[] idn = ident().trim().split(",");
        if (idn.length != 4)
            throw new Exception(String.format(Locale.US, "Unable to identify instrument at TCP::%s::%s", host, gpib));
        manufacturer = idn[0];
        model = idn[1];
        serial = idn[2];
        version = idn[3];
    }

    /**
     * Reads up to 512 characters of *OPT?. Each item is trimmed and loses one leading and one
     * trailing quote before a case-insensitive compare with boostStr.
     */
    public boolean hasBoost() throws Exception {
        /* check for boost by querying *OPT? */
        String opts[] = query("*OPT?\n", 512).split(",");
        for (String opt : opts) {
            opt = opt.trim();
            if (opt.startsWith("\"")) opt = opt.substring(1);
            if (opt.endsWith("\"")) opt = opt.substring(0, opt.length() - 1);
            opt = opt.trim();
            if (opt.equalsIgnoreCase(boostStr)) {
                return true;
            }
        }
        return false;
    }

    public void requireBoost() throws Exception {
        if (!hasBoost()) throw new Exception("Fluke calibrator: A boost amplifier must be connected.");
    }

    /**
     * Get the latest fault code
     *
     * @return the fault code
     * @throws Exception
     */
    private int getFault() throws Exception {
        // Throws NumberFormatException if the reply is not an integer.
        return Integer.valueOf(query("FAULT?\n").trim());
    }

    /**
     * Throw an exception if the fault code is nonzero
     *
     * @throws Exception
     */
    public void assertNoFault() throws Exception {
        int fault = getFault();
        if (fault != 0) {
            String str = query("EXPLAIN? " + fault + "\n");
            throw new Exception("Fluke calibrator fault " + fault + ": " + str);
        }
    }

    /**
     * Throws an exception only if the fault code given is nonzero and matches one in the provided list.
     *
     * @param faults list of fault codes to check for
     * @throws Exception
     */
    public void assertNoFault(int[] faults) throws Exception {
        // Keeps reading FAULT? until it returns 0, so codes not in the list are consumed and
        // ignored. The first listed code throws, with its EXPLAIN? text.
        int fault;
        do {
            boolean bad = false;
            fault = getFault();
            for (int f : faults) if (fault == f) bad = true;
            if (bad) {
                String str = query(String.format(Locale.US, "EXPLAIN? %d\n", fault));
                throw new Exception(String.format(Locale.US, "Fluke calibrator fault %d: %s", fault, str));
            }
        } while (fault != 0);
    }

    public void setACV(double v, double freq) throws Exception {
        try {
            // check range
            if (v * freq > 1.5e7)
                throw new Exception(String.format(Locale.US, "acv (%f) * freq (%f) is too high", v, freq));

            // Clears pending faults first, failing only on the listed codes.
            assertNoFault(new int[]{1300, 1301, 1302});

            // A negative frequency means standby at zero output. Frequency 0 still reaches the OUT
            // command below, which is how setDCV gets DC.
            if (freq < 0.0) {
               				write("STBY; OUT 0V;\n");

            } else {
                // E.g. 1.5 V at 60 Hz is sent as "OUT  1.500000 V,      60.0 Hz; OPER;".
                write(String.format(Locale.US, "OUT %9.6f V, %9.1f Hz; OPER;\n", v, freq));
            }
            waitForOpComplete();
            assertNoFault();
        } catch(Exception e) {
            throw new Exception(String.format(Locale.US, "Error setting 5700A voltage (%fV, %fHz): %s", v, freq, e.toString()));        	
        }
    }

    public void setDCV(double v) throws Exception {
        // DC is requested as frequency 0.
        this.setACV(v, 0.0);
    }

    public void setDCI(double i) throws Exception {
        // DC current is requested as frequency 0, which passes setACI's 1000 Hz limit.
        this.setACI(i, 0.0);
    }

    /**
     * Each loop below makes at most opCompleteRetries + 1 = 4 queries with no pause between them,
     * then throws.
     */
    private void waitForOpComplete() throws Exception {
        // Suggested by manual:
        // Loop, asking if the operation has completed (*OPC?)
        // This command returns a "1" when the calibrator is in standby or when the
        // operate process is finished. Since the last set/operate command, if an impending
        // range change or autocal process has been detected, the calibrator will finish the
        // range change and autocal process before leaving "OPR" mode. If an error occurs
        // during the transition to operate, the calibrator will not answer affirmative to this
        // command until the related error is cleared.
        int count = 0;
        while (1 != Integer.valueOf(query("*OPC?\n").trim())) {
            count += 1;
            if (count > opCompleteRetries)
                throw new Exception(String.format(Locale.US, "Fluke calibrator: Waited %d times for operation to complete.", opCompleteRetries));
        }
        // After an affirmative *OPC? response, an ISR? reply
        // with its "DSP cycle ended" bit set indicates that the calibrator has finished aligning its output
        count = 0;
        while (0 == (0x1000 & Integer.valueOf(query("ISR?\n").trim()))) {
            count += 1;
            if (count > opCompleteRetries)
                throw new Exception(String.format(Locale.US, "Fluke calibrator: Waited %d times for instrument to settle.", opCompleteRetries));
        }
    }

    public void setACI(double i, double freq) throws Exception {
        try {
            // Current is routed to the AUX terminals before every current command, including the
            // standby path.
            write("CUR_POST AUX;\n");

            // A negative frequency puts the output in standby and skips the fault checks.
            if (freq < 0.0) {
                write("OUT 0A; STBY;\n");

                waitForOpComplete();
                return;
            }

            if (freq > 1000.0) {
                throw new Exception("freq (" + freq + ") is too high");
            }

            assertNoFault(new int[]{1300, 1301, 1302, 1819});
            // Zero current goes to standby rather than operating at 0 A.
            if (i == 0.0) {
                write("OUT 0A; STBY;\n");
            } else {
                write(String.format(Locale.US, "OUT %9.6fA, %9.1fHz; OPER;\n", i, freq));
            }
            waitForOpComplete();
            assertNoFault();
        } catch (Exception e) {
            throw new Exception(String.format(Locale.US, "Error setting 5700A current to %f A @ %f Hz: %s", i, freq, e.getMessage()));
        }
    }

    /**
     * Round down to nearest resistance standard available on the Fluke 5700A.
     *
     * @param r Resistance to snap
     * @return the highest allowed resistance that is less than or equal to r
     */
    private double snapResistance(double r) {
        // Examples: 150 Ω gives 100, 5e3 gives 1.9e3, below 1 Ω or NaN gives 0, and above 100e6
        // gives 100e6.
        final double FLUKE5700_R_LIST[] = {
                0., 1., 1.9, 10., 19., 100., 190., 1e3, 1.9e3, 10e3, 19e3,
                100e3, 190e3, 1e6, 1.9e6, 10e6, 19e6, 100e6};
        double min_r = 0.;
        for (double res : FLUKE5700_R_LIST) {
            if (res <= r && res > min_r) {
                min_r = res;
            }
        }
        return min_r;
    }

    public double setR(double r) throws Exception {
        try {
            // A negative resistance means standby. 1e12 is returned as the resistance the meter
            // should then see. The *OPC? in the same query waits for the standby to finish.
            if (r < 0.) {
                query("STBY; *OPC?\n");
                return 1e12;
            }

            assertNoFault(new int[]{1300, 1301, 1302, 1819});
            write(String.format(Locale.US, "OUT %.6e OHM; OPER;\n", snapResistance(r)));
            waitForOpComplete();
            assertNoFault();
            // Returns the first field of OUT?, the value actually sourced, which can be lower than
            // r after snapping.
            return Double.valueOf(query("OUT?\n").split(",")[0]);
        } catch (Exception e) {
            throw new Exception(String.format(Locale.US, "Error setting 5700A resistance to %f: %s", r, e.getMessage()));
        }
    }

    private void setBool(String name, boolean enabled) throws Exception {
        // E.g. setRComp(true) sends "RCOMP ON;".
        write(String.format(Locale.US, "%s %s;\n", name, enabled ? "ON" : "OFF"));
        waitForOpComplete();
    }

    public void setRComp(boolean enabled) throws Exception {
        setBool("RCOMP", enabled);
    }

    public void setExtSense(boolean enabled) throws Exception {
        setBool("EXTSENSE", enabled);
    }

    public void setBoost(boolean enabled) throws Exception {
        setBool("BOOST", enabled);
    }

    public void standby() throws Exception {
        write("STBY;\n");
        waitForOpComplete();
    }

    public String getCalInfo() throws Exception {
        String caldate, zerodate, b5725date, wbflatdate, wbgaindate, interval;
        caldate = query("CAL_DATE? CAL\n").trim();
        zerodate = query("CAL_DATE? ZERO\n").trim();
        b5725date = query("CAL_DATE? B5725\n").trim();
        wbflatdate = query("CAL_DATE? WBFLAT\n").trim();
        wbgaindate = query("CAL_DATE? WBGAIN\n").trim();
        interval = query("CAL_INTV?\n").trim();
        String message = "The Fluke Calibrator returned the following calibration information.\n";
        message += "Correct it if necessary and click OK.";

        String info = String.format(Locale.US, "CAL date: %s, ZERO date: %s, B5725 date: %s, WBFLAT date: %s, WBGAIN date: %s, interval: %s days",
                caldate, zerodate, b5725date, wbflatdate, wbgaindate, interval);

        if (info == null) throw new Exception("Aborted");

        return info;
    }

    @Override
    public String getSelfCalPrompt() {
        return "Please ensure that zero cal has been run.";
    }

    public void reset() throws Exception {
        write("*RST;\n");
        waitForOpComplete();
    }
}
