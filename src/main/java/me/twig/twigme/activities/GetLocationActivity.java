/*
 * chosen holds the point, taken from the intent's lat and lng, or null until the first map tap.
 * showChosen keeps the text and the Set button in line with it, and runs at start and after each
 * tap. The map loads asynchronously; its marker is made for the first point and moved afterwards.
 */
package me.twig.twigme.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import me.twig.twigme.R;

/**
 * Picks a location for a SET_LOCATION action: the map opens on the action's "lat", "lng", a tap on
 * the map moves the point, and the chosen "lat", "lng" go back to MainActivity (request 1000)
 * with the action's "url" and "method", where the point is posted.
 */
public class GetLocationActivity extends BaseActivity implements OnMapReadyCallback {

    /**
     * Zoom level the camera moves to when the map opens on a given point.
     */
    private static final float ZOOM = 15f;

    private String url;
    private String method;
    private LatLng chosen;
    private Marker marker;
    TextView txtLocation;
    Button btnSet;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_location);
        Intent intent = getIntent();
        url = intent.getStringExtra("url");
        method = intent.getStringExtra("method");
        // Both extras are needed for a start point; the 0 defaults are never used, since presence
        // is checked first.
        if (intent.hasExtra("lat") && intent.hasExtra("lng")) {
            chosen = new LatLng(intent.getDoubleExtra("lat", 0), intent.getDoubleExtra("lng", 0));
        }
        txtLocation = (TextView) findViewById(R.id.txtGetLocation);
        btnSet = (Button) findViewById(R.id.btnGetLocationSet);
        btnSet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent data = new Intent();
                // chosen is not null here, because showChosen keeps the button disabled until a
                // point exists.
                data.putExtra("lat", chosen.latitude);
                data.putExtra("lng", chosen.longitude);
                data.putExtra("url", url);
                data.putExtra("method", method);
                setResult(RESULT_OK, data);
                finish();
            }
        });
        // Runs before the map is ready, so the button starts disabled when no point was given.
        showChosen();
        ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap map) {
        // Without a start point the map keeps its default camera until the first tap.
        if (chosen != null) {
            marker = map.addMarker(new MarkerOptions().position(chosen));
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(chosen, ZOOM));
        }
        map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                chosen = latLng;
                // With no start point the first tap makes the marker; later taps move it.
                if (marker == null) {
                    marker = map.addMarker(new MarkerOptions().position(latLng));
                } else {
                    marker.setPosition(latLng);
                }
                showChosen();
            }
        });
    }

    private void showChosen() {
        // Nothing can be set before a point is known.
        btnSet.setEnabled(chosen != null);
        txtLocation.setText(chosen == null ? getString(R.string.get_location_tap_map)
                : getString(R.string.get_location_point, chosen.latitude, chosen.longitude));
    }
}
