/*
 * Reads and writes string values under one fixed registry path by running the Windows reg command,
 * and uses them to check a registration key and count the days left of a trial period. Each
 * command's standard output is drained on a StreamReader thread while the caller waits for the
 * process. The serial key is reordered by demangleKey, split into numeric fields and checked
 * arithmetically, and the install date is parsed to count elapsed days. Failures become false,
 * null or 0 instead of exceptions.
 */
package ex.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

// Methods for reading and writing registration values in the Windows registry
public class Registry {
    private static final String REGISTRY_PATH = "HKLM\\SOFTWARE\\VXITechnology\\EX7000SystemConfigurator\\";
    private static final String REGSTR_TOKEN = "REG_SZ";
    private static final String SERIAL_KEY = "SerialNumber";
    private static final String DATE_KEY = "InstallKey";
    private static final int REGISTRATION_DAY_COUNT = 30;

    /**
     * Copies a stream into a string on its own thread, so the child process can keep writing
     * output while the caller waits for it; an IOException ends the read and keeps what was
     * already collected.
     */
    static class StreamReader extends Thread {

        private InputStream is;
        private StringWriter sw;

        StreamReader(InputStream is) {
            this.is = is;
            sw = new StringWriter();
        }

        @Override
        public void run() {
            try {
                int c;
                while ((c = is.read()) != -1) {
                    sw.write(c);
                }
            } catch (IOException e) {
            }
        }

        /**
         * Holds the full output only after the thread has been joined.
         */
        String getResult() {
            return sw.toString();
        }
    }

    public static String getSerialKey() {
        return SERIAL_KEY;
    }
    
    public static boolean isValidRegistrationKey() {
        return isValidRegistrationKey(getRegistryKey(SERIAL_KEY));
    }
    
    /**
     * The demangled key splits into four, four and eight digits; the first two must be positive
     * and the last must equal their product, e.g. "0012", "0003", "00000036" passes since 12 * 3 =
     * 36. A null key or one that demangles to fewer than 16 characters throws inside the try and
     * gives false.
     */
    public static boolean isValidRegistrationKey(String key)
    {
        try {
        String demangledKey = demangleKey(key);

        String first = demangledKey.substring(0, 4);
        String second = demangledKey.substring(4, 8);
        String thirdAndFourth = demangledKey.substring(8, 16);
        
        boolean firstPass = verifyFirstField(first);
        boolean secondPass = verifySecondField(second);
        boolean thirdAndFourthPass = verifyThirdAndFourthFields(first, second, thirdAndFourth);

        if (!(firstPass && secondPass && thirdAndFourthPass)) {
            return false;
        }

        } catch (Exception e) {
            return false;
        }

        return true;
    }
    
    public static void setRegistryKey(String key, String value) {
        try {
            // The /f flag overwrites an existing value without prompting; output is read and
            // discarded, and any failure is ignored.
            Process process = Runtime.getRuntime().exec(new String[] {
                    "reg", "add", REGISTRY_PATH, "/v", key, "/t", REGSTR_TOKEN, "/d", value, "/f"});
            StreamReader reader = new StreamReader(process.getInputStream());

            reader.start();
            process.waitFor();
            reader.join();
            reader.getResult();
        } catch (Exception e) {
        }
    }

    private static String getRegistryKey(String key) {
        try {
            Process process = Runtime.getRuntime().exec(new String[] {"reg", "query", REGISTRY_PATH, "/v", key});
            StreamReader reader = new StreamReader(process.getInputStream());

            // Queue up result threads for reading
            reader.start();

            // Block waiting for the thread to return
            process.waitFor();
            reader.join();

            // Parse and return result
            String result = reader.getResult();
            // A query prints the value name, the type token and then the data, so the trimmed text
            // after the first token is the value; without the token the value is absent or the
            // command failed.
            int index = result.indexOf(REGSTR_TOKEN);
            if (index == -1) {
                return null;
            }
            return result.substring(index + REGSTR_TOKEN.length()).trim();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A missing or unparsable date makes parse throw, so the result is 0; the result goes negative
     * once more than 30 days have passed.
     */
    public static int daysRemaining() {
        Date now = new Date();
        Date registeredDate = null;

        try {
            DateFormat fmt = new SimpleDateFormat("MM/dd/yyyy");
            registeredDate = fmt.parse(getRegistryKey(DATE_KEY));
        } catch (Exception e) {
            return 0;
        }

        final long msPerDay = 24 * 60 * 60 * 1000;
        long nowMilliseconds = now.getTime();
        long registeredDateMilliseconds = registeredDate.getTime();
        // Integer division drops partial days, so 29.9 days elapsed counts as 29 and returns 1.
        int daysElapsed = (int) ((nowMilliseconds - registeredDateMilliseconds) / msPerDay);

        return REGISTRATION_DAY_COUNT - daysElapsed;
    }

    /**
     * Only a key with exactly 16 characters after removing dashes is reordered; any other length
     * yields an empty string.
     */
    private static String demangleKey(String key) {

        // get rid of the dashes
        key = key.replaceAll("-", "");

        String deMangledKey = "";
        byte[] order = {1, 16, 2, 5, 12, 15, 3, 6, 9, 8, 11, 14, 4, 7, 10, 13};

        if (key.length() == 16) {

            for (int i = 0; i <= 15; i++) {
                for (int j = 0; j <= 15; j++) {

                    // Input character j lands at output position order[j] - 1, and the outer loop
                    // appends positions in ascending order.
                    boolean matchesPosition = i == order[j] - 1;
                    boolean inRange = j < key.length();

                    if (matchesPosition & inRange) {
                        deMangledKey = deMangledKey + key.charAt(j);
                    }
                }
            }

        }

        return deMangledKey;
    }

    private static boolean verifyFirstField(String input) {
        if ((true == isNumeric(input)) && Integer.parseInt(input) > 0) {
            return true;
        }

        return false;
    }

    private static boolean verifySecondField(String input) {
        if ((true == isNumeric(input)) && (Integer.parseInt(input) > 0)) {
            return true;
        }

        return false;
    }

    private static boolean verifyThirdAndFourthFields(String first, String second, String thirdAndFourth) {
        if (isNumeric(first) & isNumeric(second) & isNumeric(thirdAndFourth)) {
            if (Integer.parseInt(thirdAndFourth) == (Integer.parseInt(first) * Integer.parseInt(second))) {
                return true;
            }
        }

        return false;
    }

    /**
     * parseInt also accepts a leading sign, so "-123" counts as numeric here.
     */
    private static boolean isNumeric(String str) {
        try {
            Integer.parseInt(str);
        } catch (NumberFormatException nfe) {
            return false;
        }
        return true;
    }
}
