/*
 * Checks the values Constants takes from the settings used in tests: the server host, the basecard
 * URL built on that host, the cache count, the app name and the QR menu flag.
 */
package me.twig.twigme.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConstantsTest {

    @Test
    public void settingsFileGivesTheServerAddressAndNumbers() {
        assertEquals("http://127.0.0.1:8585", Constants.URL_HOST);
        assertEquals("http://127.0.0.1:8585/v17/zvice/basecard", Constants.BASECARD_URL);
        assertEquals(5, Constants.PROJECT_TO_BE_CACHED);
        assertEquals("TwigMe", Constants.APP_NAME);
        assertTrue(Constants.SHOW_QR_ON_MENU);
    }
}
