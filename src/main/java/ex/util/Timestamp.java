/*
 * Pairs whole seconds since the epoch with a nanosecond count, and prints them as a decimal value
 * or as local calendar time.
 */
package ex.util;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * A Timestamp is a structure that contains seconds since the epoch (seconds)
 * and number of nanoseconds into the seconds (nanoseconds).
 *
 */
public class Timestamp
{
    public int seconds;
    public int nanoseconds;
    public Calendar calendar = null;

    public Timestamp(int seconds, int nanoseconds) {
        this.seconds = seconds;
        this.nanoseconds = nanoseconds;
        this.calendar = new java.util.GregorianCalendar();
        // The calendar is set from whole seconds only; the nanoseconds are printed separately.
        this.calendar.setTimeInMillis(seconds*1000L);
    }

    public Timestamp(double seconds, double fracSeconds) {
        // The fraction is scaled and truncated, e.g. 0.5 becomes 500000000 nanoseconds.
        this((int)seconds, (int)(fracSeconds*1e9));
    }

    @Override
    public String toString() {
        // Zero padding keeps the fraction exact, e.g. 5 seconds and 1200 nanoseconds print as
        // "5.000001200".
        return String.format(Locale.US, "%d.%09d", seconds, nanoseconds);
    }

    public String localTime() {
        // Calendar months start at zero, hence the +1.
        return String.format(Locale.US, "%04d/%02d/%02d %02d:%02d:%02d.%09d", 
            calendar.get(Calendar.YEAR), 
            calendar.get(Calendar.MONTH)+1, 
            calendar.get(Calendar.DAY_OF_MONTH),
            calendar.get(Calendar.HOUR_OF_DAY),
            calendar.get(Calendar.MINUTE),
            calendar.get(Calendar.SECOND),
            nanoseconds);
    }

}
