/*
 * Checks gzip round-tripping of non-ASCII text, and date parsing, conversion and field reading
 * under a fixed default time zone.
 */
package me.twig.twigme.util;

import static org.junit.Assert.assertEquals;

import java.util.TimeZone;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    private static final String F = "yyyy-MM-dd HH:mm:ss";

    @Test
    public void gzipRoundTrip() throws Exception {
        // 500 repeats of an entry with accented and symbol characters give a body large enough to
        // compress and show that UTF-8 survives the round trip.
        StringBuilder json = new StringBuilder();
        for (int i = 0; i < 500; i++) {
            json.append("{\"title\":\"Caf\u00e9 \u2713 ").append(i).append("\"},");
        }
        byte[] compressed = Utils.gzip(json.toString());
        assertEquals(json.toString(), Utils.ungzip(compressed));
    }

    @Test
    public void datesAreReadAndUtcIsShownAsLocalTime() {
        TimeZone saved = TimeZone.getDefault();
        // A fixed +05:30 zone makes the results repeatable; the finally block restores the
        // previous default so other tests keep theirs.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        try {
            // 23:00 read as UTC plus 5:30 rolls into the next day at 04:30, across month end; text
            // that can't be parsed comes back as given.
            assertEquals("2024-03-01 04:30:00", Utils.convertDateTimeLocal("2024-02-29 23:00:00", F, F));
            assertEquals("2024-03-01 05:30:00", Utils.convertUTCTimeToLocalTime(F, F, "2024-03-01 00:00:00"));
            assertEquals("not a date", Utils.convertDateTimeLocal("not a date", F, F));
            assertEquals("+05:30", Utils.getCurrentTimezoneOffset());

            assertEquals(29, Utils.getDayFromDateString("2024-02-29"));
            // The month comes back zero-based, so February gives 1.
            assertEquals(1, Utils.getMonthFromDateString("2024-02-29"));
            assertEquals(2024, Utils.getYearFromDateString("2024-02-29"));
            assertEquals(18, Utils.getHourFromTimeString("18:05"));
            // The minutes come from the second field, and a trailing seconds part is ignored.
            assertEquals(5, Utils.getMinutesFromTimeString("18:05:59"));
        } finally {
            TimeZone.setDefault(saved);
        }
    }
}
