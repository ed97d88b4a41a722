/*
 * Checks how TwigMeChecker tells tag ids, tag URLs, share URLs and Wi-Fi SSIDs apart, and how it
 * pulls a tag out of URLs and SSIDs.
 */
package me.twig.twigme.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import me.twig.twigme.api.Constants;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TwigMeCheckerTest {

    private static final String TAG = "BAZ4WY2NLUZPW";

    @Test
    public void tagIdsAndTagUrls() {
        // With the flag false only the exact uppercase id passes: a different last character, one
        // character fewer or lowercase all fail.
        assertTrue(TwigMeChecker.isTwigMeTag(TAG, false));
        assertFalse(TwigMeChecker.isTwigMeTag("BAZ4WY2NLUZPO", false));
        assertFalse(TwigMeChecker.isTwigMeTag("BAZ4WY2NLUZP", false));
        assertFalse(TwigMeChecker.isTwigMeTag(TAG.toLowerCase(), false));

        String tagUrl = Constants.URL_HOST + "/" + TAG;
        // A full tag URL passes only when the second argument is true, and only on the app's own
        // host.
        assertFalse(TwigMeChecker.isTwigMeTag(tagUrl, false));
        assertTrue(TwigMeChecker.isTwigMeTag(tagUrl, true));
        assertFalse(TwigMeChecker.isTwigMeTag("http://elsewhere.example/" + TAG, true));
        assertEquals(TAG, TwigMeChecker.getTwigMeTagFromTwigMeUrl(Constants.DETAILCARD_URL + TAG));
        // The www form of the base host with a query string still yields the bare tag, with the
        // query dropped.
        assertEquals(TAG, TwigMeChecker.getTwigMeTagFromTwigMeUrl("https://www." + Constants.BASE_HOST + "/" + TAG + "?s=qr"));
        // an NFC URI is rebuilt from scheme, host and path, so the port is gone
        String host = Constants.DOMAIN.split(":")[0];
        assertEquals(TAG, TwigMeChecker.getTwigMeTagFromTwigMeUrl("http://" + host + "/" + TAG));
        // A share URL on the app's host yields no tag.
        assertNull(TwigMeChecker.getTwigMeTagFromTwigMeUrl(Constants.URL_HOST + "/v17/share/abc"));
    }

    @Test
    public void shareUrlsAndWifiSsids() {
        // A share URL needs a versioned segment before /share on the app's domain. Both v17 and v2
        // pass, while a bare /share or another host fails.
        assertTrue(TwigMeChecker.isTwigMeShareURL(Constants.URL_HOST + "/v17/share/abc"));
        assertTrue(TwigMeChecker.isTwigMeShareURL("https://www." + Constants.DOMAIN + "/v2/share/x"));
        assertFalse(TwigMeChecker.isTwigMeShareURL(Constants.URL_HOST + "/share/abc"));
        assertFalse(TwigMeChecker.isTwigMeShareURL("http://elsewhere.example/v17/share/abc"));

        // The quotes around the SSID and its prefix are dropped to get the tag.
        assertEquals(TAG, TwigMeChecker.getTwigMeTagFromWiFiSsid("\"Lobby-" + TAG + "\""));
        assertTrue(TwigMeChecker.isTwigMeWiFiSsid(TAG));
        // A tag glued to a prefix with no dash, or followed by a suffix, is not accepted as an
        // SSID.
        assertFalse(TwigMeChecker.isTwigMeWiFiSsid("Home" + TAG));
        assertFalse(TwigMeChecker.isTwigMeWiFiSsid("Lobby-" + TAG + "-5G"));
    }
}
