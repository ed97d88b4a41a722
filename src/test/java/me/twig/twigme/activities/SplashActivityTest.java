/*
 * Tests that a logged-out user sees SplashActivity for Constants.SPLASH_DISPLAY_LENGTH and is then
 * sent to AuthenticationActivity, with the splash finishing. The main looper's clock is advanced
 * to one millisecond short of that time to check that nothing has started yet, then by the last
 * millisecond.
 */
package me.twig.twigme.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import java.time.Duration;
import me.twig.twigme.api.Constants;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void loggedOutUserReachesSignInAfterTheSplash() {
        // The clock is read before setup, so the delay is measured from when the splash started,
        // including any time setup itself advanced.
        long shownAt = SystemClock.uptimeMillis();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(splash);

        // The remaining time to 1 ms before the deadline, after subtracting time already spent. If
        // the length were 3000 ms and setup had used 10 ms, this would idle 2989 ms.
        long untilJustBefore = shownAt + Constants.SPLASH_DISPLAY_LENGTH - 1 - SystemClock.uptimeMillis();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(untilJustBefore));
        assertNull(shadow.getNextStartedActivity());

        // The final millisecond lets the delayed start run. With no login stored, the target is
        // the sign-in screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        Intent next = shadow.getNextStartedActivity();
        assertEquals(AuthenticationActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }
}
