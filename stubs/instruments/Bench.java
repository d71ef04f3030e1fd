// Stand-in for lab instruments we do not have (Fluke 5720A, HP 33120A, HP 3458A, KH522), served over VXI-11
// by instruments.InstrumentServer. Each answers the commands of its driver in ex.util.vxi11Instruments.
package instruments;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The bench: the sources drive one line that the DMM measures. The source set last is what the DMM reads:
 * a unit ("V", "A" or "OHM"), a value (rms for AC) and a frequency (0 Hz is DC).
 */
class Bench {
    private String unit = "V";
    private double value;
    private double freq;

    private void drive(String unit, double value, double freq) {
        this.unit = unit;
        this.value = value;
        this.freq = freq;
    }

    /** An instrument on the GPIB: takes program messages and holds the answers to their queries. */
    abstract class Device {
        private String output = "";

        /** Runs the commands of a message (split at ';' and newlines); their answers replace any unread answer. */
        void write(String message) {
            StringJoiner answers = new StringJoiner(";");
            for (String command : message.split("[;\n]")) {
                String[] words = command.trim().split("\\s+", 2);
                if (words[0].isEmpty()) {
                    continue;
                }
                String answer = command(words[0].toUpperCase(Locale.US), words.length > 1 ? words[1] : "");
                if (answer != null) {
                    answers.add(answer);
                }
            }
            output = answers.length() > 0 ? answers + "\n" : "";
        }

        /** Takes up to max characters of the answer ("" when there is none). */
        String read(int max) {
            String part = output.substring(0, Math.min(max, output.length()));
            output = output.substring(part.length());
            return part;
        }

        boolean hasOutput() {
            return !output.isEmpty();
        }

        /** Runs one command (header upper-cased); returns its answer or null. Commands that change none of the
         *  answers here (RCOMP ON, NPLC 10, ...) are taken and dropped; an unknown query answers nothing. */
        abstract String command(String header, String args);
    }

    /** Fluke 5720A calibrator: OUT sets the output, which drives the line while operating (OPER; STBY). */
    class Fluke5720A extends Device {
        private static final Pattern QUANTITY = Pattern.compile("([-+]?[0-9.]+(?:[eE][-+]?[0-9]+)?)\\s*([A-Za-z]*)");
        private static final int UNKNOWN_QUERY = 1;
        private final Map<String, String> calDates = Map.of(
                "CAL", "2024-03-12", "ZERO", "2024-09-02", "B5725", "2024-03-12", "WBFLAT", "2024-03-11", "WBGAIN", "2024-03-11");
        private final Map<Integer, String> explained = new HashMap<>();
        private String outUnit = "V";
        private double outValue;
        private double outFreq;
        private boolean operate;
        private int fault;

        private void output() {
            drive(outUnit, operate ? outValue : 0, outFreq);
        }

        @Override
        String command(String header, String args) {
            switch (header) {
                case "*IDN?":
                    return "FLUKE,5720A,9390101,1.6";
                case "*OPT?":
                    return "0";
                case "*OPC?":
                    return "1";
                case "ISR?":
                    return Integer.toString(0x1000); // DSP cycle ended: the output settles at once
                case "FAULT?":
                    int f = fault;
                    fault = 0;
                    return Integer.toString(f);
                case "EXPLAIN?":
                    return '"' + explained.getOrDefault(Integer.valueOf(args.trim()), "No fault") + '"';
                case "OUT":
                    outFreq = 0;
                    for (String arg : args.split(",")) {
                        Matcher m = QUANTITY.matcher(arg.trim());
                        m.matches();
                        String u = m.group(2).toUpperCase(Locale.US);
                        if (u.equals("HZ")) {
                            outFreq = Double.parseDouble(m.group(1));
                        } else {
                            outValue = Double.parseDouble(m.group(1));
                            outUnit = u;
                        }
                    }
                    output();
                    return null;
                case "OUT?":
                    return String.format(Locale.US, "%E,%s,%E", outValue, outUnit, outFreq);
                case "OPER":
                case "STBY":
                    operate = header.equals("OPER");
                    output();
                    return null;
                case "*RST":
                    outUnit = "V";
                    outValue = 0;
                    outFreq = 0;
                    operate = false;
                    output();
                    return null;
                case "CAL_DATE?":
                    return calDates.get(args.trim().toUpperCase(Locale.US));
                case "CAL_INTV?":
                    return "365";
                default:
                    if (header.endsWith("?")) {
                        fault = UNKNOWN_QUERY;
                        explained.put(UNKNOWN_QUERY, "Unknown query " + header);
                    }
                    return null;
            }
        }
    }

    /** HP 33120A function generator: APPLY:SIN frequency, amplitude (Vpp), offset drives the line. */
    class Hp33120A extends Device {
        @Override
        String command(String header, String args) {
            switch (header) {
                case "*IDN?":
                    return "HEWLETT-PACKARD,33120A,0,7.0-5.0-1.0";
                case "*OPC?":
                    return "1";
                case "APPLY:SIN":
                    String[] a = args.split(",");
                    drive("V", Double.parseDouble(a[1].trim()) / (2 * Math.sqrt(2)), Double.parseDouble(a[0].trim()));
                    return null;
                case "CAL:STR?":
                    return "\"Cal 2024-03-12\"";
                default:
                    return null;
            }
        }
    }

    /** HP 3458A DMM: TRIG takes a reading of the line with the function set last. */
    class Hp3458A extends Device {
        private String function = "DCV";

        private double reading() {
            if (function.equals("FREQ")) {
                return freq;
            }
            if (function.equals("PER")) {
                return freq > 0 ? 1 / freq : 0;
            }
            String wanted = function.startsWith("OHM") ? "OHM" : function.endsWith("V") ? "V" : "A";
            boolean ac = function.startsWith("AC");
            return unit.equals(wanted) && (wanted.equals("OHM") || ac == (freq > 0)) ? value : 0;
        }

        @Override
        String command(String header, String args) {
            switch (header) {
                case "ID?":
                    return "HP3458A";
                case "REV?":
                    return "9,2";
                case "RESET":
                    function = "DCV";
                    return null;
                case "DCV":
                case "ACV":
                case "DCI":
                case "ACI":
                case "OHM":
                case "OHMF":
                case "FREQ":
                case "PER":
                    function = header;
                    return null;
                case "TRIG":
                    return String.format(Locale.US, "%.9E", reading());
                case "CALSTR?":
                    return "\"Cal 2024-03-12\"";
                default:
                    return null;
            }
        }
    }

    /** KH522 DC calibrator: a setting "[+-]DDDDDDR" (digits 0-9 or J = 10, range R: 0, 1 or 2), or zero "00000000", drives the line. */
    class Kh522 extends Device {
        private final Pattern setting = Pattern.compile("([-+0]?)([0-9J]{6})([0-2])");

        @Override
        String command(String header, String args) {
            if (header.equals("*IDN?")) {
                return "*IDN"; // its short identification
            }
            Matcher m = setting.matcher(header);
            if (!m.matches()) {
                return null;
            }
            int pow = new int[] {-2, 0, 1}[m.group(3).charAt(0) - '0'];
            double v = 0;
            for (int i = 0; i < 6; i++) {
                char c = m.group(2).charAt(i);
                v += (c == 'J' ? 10 : c - '0') * Math.pow(10, pow - i);
            }
            drive("V", m.group(1).equals("-") ? -v : v, 0);
            return null;
        }
    }
}
