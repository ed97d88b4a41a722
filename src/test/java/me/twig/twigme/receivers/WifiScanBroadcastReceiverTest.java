/*
 * End-to-end check of WifiScanBroadcastReceiver. After a real login, a fake scan of two networks
 * is fed to the receiver. MainActivity is then expected to clear its manual-scan flag, switch to
 * the base card url and finally show the card titled "Opening hours". shows searches a view tree
 * for a TextView with given text. idleUntil pumps the main looper until a condition holds or its
 * time runs out. Both asynchronous steps, the login and the card load, go through idleUntil.
 */
package me.twig.twigme.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Arrays;
import java.util.concurrent.Callable;

import me.twig.twigme.activities.MainActivity;
import me.twig.twigme.api.Constants;
import me.twig.twigme.api.TwigmeAPI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowScanResult;

/**
 * Runs against the stub server on 127.0.0.1:8585 (stubs/server/server.py), whose seed has the tag
 * FRNTDESK23456 with the card "Opening hours".
 */
@RunWith(RobolectricTestRunner.class)
public class WifiScanBroadcastReceiverTest {

    /**
     * A depth-first search over the view tree that returns at the first TextView whose text equals
     * the given string. contentEquals compares characters, so a styled CharSequence still matches.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Runs the main looper until done is true, 15 s at most (replies come on a background thread). */
    private static boolean idleUntil(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!done.call() && System.currentTimeMillis() < end) {
            // Idling runs callbacks already posted to the main looper, and the sleep gives the
            // background thread time to post more.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // The condition is checked once more so a result that lands right at the deadline still
        // counts.
        return done.call();
    }

    @Test
    public void scanResultWithATagSsidLoadsThatTagsCardsInMainActivity() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // A one-element array lets the anonymous callback set the flag, since local variables it
        // captures cannot be reassigned.
        final boolean[] loggedIn = new boolean[1];
        TwigmeAPI.loginTwigMe(context, "alice@example.com", "alice123", "dev-1", new TwigmeAPI.IAPICallback() {
            @Override
            public void success(TwigmeAPI.CallResult result) {
                loggedIn[0] = true;
            }

            @Override
            public void failure(TwigmeAPI.CallResult result) {
                throw new AssertionError("login failed: " + result.getFailureMessage());
            }
        });
        assertTrue(idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return loggedIn[0];
            }
        }));

        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // Only the second network's SSID contains the tag id. The remaining arguments are BSSID,
        // capabilities, signal level and frequency.
        shadowOf(wifiManager).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("HomeNet", "00:00:00:00:00:01", "", -40, 2412),
                ShadowScanResult.newInstance("Lobby-FRNTDESK23456", "00:00:00:00:00:02", "", -50, 2437)));
        // The flag is set first so the assertion below shows that the receiver cleared it.
        activity.setManualScan(true);
        // onReceive is called directly with the scan-results action, so no system broadcast is
        // involved.
        new WifiScanBroadcastReceiver(wifiManager, activity).onReceive(activity, new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));

        assertFalse(activity.isManualScan());
        // The current url is read from a static on MainActivity.
        assertEquals(Constants.BASECARD_URL, MainActivity.getCurrentUrl());
        // The cards arrive after a network reply, so the test waits until their title appears
        // anywhere in the window.
        assertTrue(idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shows(activity.getWindow().getDecorView(), "Opening hours");
            }
        }));
    }
}
