/*
 * Checks how VerboseDateFormat formats dates relative to now, with a full-date pattern, a
 * time-only pattern and a flag for the verbose style. Dates are built from the current clock, so
 * the expected strings for named days are themselves computed at run time.
 */
package norterex;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.junit.jupiter.api.Test;

class VerboseDateFormatTest {
    /**
     * Returns a date `days` before now at hour:05, with the day moved through the calendar; a
     * negative count gives a future date, e.g. -1 is tomorrow. The fixed minute is why every
     * expected time ends in ":05".
     */
    private static Date daysAgoAt(int days, int hour) {
        final Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_MONTH, -days);
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, 5);
        return cal.getTime();
    }

    @Test
    void recentDaysAreNamedAndOlderOnesGetTheFullDate() {
        final SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        final DateFormatter format = VerboseDateFormat.create(new DateFormatConfig(date, new SimpleDateFormat("HH:mm", Locale.US), true));

        // by default today's dates show the time only
        assertEquals("09:05", format.format(daysAgoAt(0, 9)));
        assertEquals("Yesterday 23:05", format.format(daysAgoAt(1, 23)));
        final Date threeDaysAgo = daysAgoAt(3, 8);
        // The weekday name depends on when the test runs, so it is produced with a US "EEEE"
        // format instead of being written out.
        assertEquals(new SimpleDateFormat("EEEE", Locale.US).format(threeDaysAgo) + " 08:05", format.format(threeDaysAgo));
        final Date lastMonth = daysAgoAt(30, 8);
        assertEquals(date.format(lastMonth), format.format(lastMonth));
        // Future dates are not named: tomorrow falls back to the full date, like a date a month
        // old.
        final Date tomorrow = daysAgoAt(-1, 8);
        assertEquals(date.format(tomorrow), format.format(tomorrow));
    }

    @Test
    void withoutTheVerboseFormatEveryDateGetsTheFullDate() {
        final SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        // With the flag false even today's date gets the full pattern.
        final DateFormatter format = VerboseDateFormat.create(new DateFormatConfig(date, new SimpleDateFormat("HH:mm", Locale.US), false));
        final Date today = daysAgoAt(0, 9);
        assertEquals(date.format(today), format.format(today));
    }
}
