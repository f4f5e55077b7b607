/*
 * Tests the Utils helpers under Robolectric: gzip and UTF-8 transport round trips, login and scan
 * input checks, time conversions, and request parameter and payload shaping. One test changes the
 * JVM default time zone, and the After method puts the saved one back after each test.
 */
package me.twig.twigme.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    /**
     * Read when JUnit creates the test instance, which happens before each test body, so it holds
     * the zone that was in force before any test changed it.
     */
    private final TimeZone savedTimeZone = TimeZone.getDefault();

    @After
    public void restoreTimeZone() {
        // Without this, tests that run later in the same JVM would still see Asia/Kolkata as the
        // default zone.
        TimeZone.setDefault(savedTimeZone);
    }

    @Test
    public void intentPayloadsSurviveGzip() throws Exception {
        // The accented letter and the check mark make the round trip fail if either side uses a
        // charset that loses non-ASCII text.
        String json = "{\"inputs\":[{\"widget\":\"android.widget.EditText\",\"title\":\"Résumé ✓\"}]}";
        assertEquals(json, Utils.ungzip(Utils.gzip(json)));
        // chat text in its transport form comes back the same
        assertEquals("Hällo 😀", Utils.convertFromUTF8(Utils.convertToUTF8("Hällo 😀")));
    }

    @Test
    public void loginAndScanInputChecks() {
        assertTrue(Utils.isValidEmail("ann@example.com"));
        assertFalse(Utils.isValidEmail("ann@"));
        assertTrue(Utils.isValidMobile("9876543210"));
        assertFalse(Utils.isValidMobile("98765"));
        // This has the right length of ten, but letters must still fail, so a length check alone
        // does not pass.
        assertFalse(Utils.isValidMobile("98765abcde"));
        // No scheme is needed for text to count as a URL.
        assertTrue(Utils.isUrl("example.com/page"));
        assertTrue(Utils.isUrl("http://example.com"));
        assertFalse(Utils.isUrl("just some text"));
    }

    @Test
    public void serverTimesAreShownInLocalTime() {
        // Kolkata is UTC+05:30 and has no daylight saving, so 10:00 UTC becomes 15:30 and the
        // offset string below is the same all year.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        assertEquals("2020-03-05 15:30:00", Utils.convertUTCTimeToLocalTime("yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "2020-03-05 10:00:00"));
        assertEquals("2020-03-05 15:30:00", Utils.convertDateTimeLocal("2020-03-05 10:00:00", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm:ss"));
        assertEquals("2020-03-05", Utils.convertDateTime("05-03-2020", "dd-MM-yyyy", "yyyy-MM-dd"));
        // Text that cannot be parsed is handed back unchanged, not thrown on.
        assertEquals("not a date", Utils.convertDateTime("not a date", "dd-MM-yyyy", "yyyy-MM-dd"));
        assertEquals("+05:30", Utils.getCurrentTimezoneOffset());
        // picker parts: the month is zero based
        assertEquals(2020, Utils.getYearFromDateString("2020-03-05"));
        assertEquals(2, Utils.getMonthFromDateString("2020-03-05"));
        assertEquals(5, Utils.getDayFromDateString("2020-03-05"));
        // From 1 to 5 March is 5 − 1 = 4 days; the earlier date is the first argument.
        assertEquals(4, Utils.getDateDifference(Utils.convertDateStringToDate("2020-03-01", "yyyy-MM-dd"), Utils.convertDateStringToDate("2020-03-05", "yyyy-MM-dd"), "Days"));
    }

    @Test
    public void requestParametersAndPayloads() throws Exception {
        // The id is written as a JSON string inside the parameter value.
        assertEquals("users={\"selected\":\"7\"}", Utils.makeUserContextUrlParameter("7"));
        // the offline store matches a dashboard request whatever tags were visited recently
        JSONObject cleaned = new JSONObject(Utils.removeNotRequiredFieldFromPayload("{\"tagIds\":[\"A\"],\"recentTagIds\":[\"B\",\"C\"]}"));
        assertFalse(cleaned.has("recentTagIds"));
        assertEquals("A", cleaned.getJSONArray("tagIds").getString(0));
        // Text that is not JSON passes through as it is.
        assertEquals("plain", Utils.removeNotRequiredFieldFromPayload("plain"));
        // range filter bounds: decimals, then whole numbers, -1 when neither
        assertEquals(9.5, Utils.checkIsDouble("9.5"), 0);
        // A whole number is not taken as a double and gives -1; checkIsInteger is the one that
        // reads it.
        assertEquals(-1, Utils.checkIsDouble("10"), 0);
        assertEquals(10, Utils.checkIsInteger("10"));
        assertEquals(-1, Utils.checkIsInteger("ten"));
    }
}
