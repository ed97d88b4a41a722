/*
 * Checks GetLocationActivity's map round trip. The marker must start on the lat/lng extras, and a
 * tap must move that single marker. The set button must then finish with RESULT_OK, returning the
 * tapped coordinates and the unchanged url and method extras.
 */
package me.twig.twigme.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import me.twig.twigme.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GetLocationActivityTest {

    @Test
    public void pointTappedOnTheMapIsReturnedWithTheActionToPostItTo() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GetLocationActivity.class)
                .putExtra("location", "12.5,77.25").putExtra("lat", 12.5).putExtra("lng", 77.25)
                .putExtra("url", "http://127.0.0.1:8585/v17/place/P1/location").putExtra("method", "PUT");
        GetLocationActivity activity = Robolectric.buildActivity(GetLocationActivity.class, intent).setup().get();
        // A one-element array lets the anonymous callback hand the map back, since a captured
        // local must be effectively final.
        final GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map[0] = googleMap;
            }
        });
        // getMapAsync delivers its callback through the main looper, so the looper is idled before
        // map[0] is read.
        shadowOf(Looper.getMainLooper()).idle();
        // the map opens on the action's point
        assertEquals(new LatLng(12.5, 77.25), map[0].getMarkers().get(0).getPosition());

        map[0].performMapClick(new LatLng(13.0, 77.5));
        // The tap must replace the first marker rather than add a second, so exactly one marker is
        // left.
        assertEquals(1, map[0].getMarkers().size());
        activity.findViewById(R.id.btnGetLocationSet).performClick();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        // A delta of 0 demands the exact tapped values, 13.0 and 77.5, not the starting 12.5 and
        // 77.25.
        assertEquals(13.0, result.getDoubleExtra("lat", 0), 0);
        assertEquals(77.5, result.getDoubleExtra("lng", 0), 0);
        assertEquals("http://127.0.0.1:8585/v17/place/P1/location", result.getStringExtra("url"));
        assertEquals("PUT", result.getStringExtra("method"));
    }
}
