/*
 * Lets the user pick a fence centre on a Google map and type a radius, then sends the fence along
 * with the action's data. onCreate reads the extras and any current fence before the map exists,
 * so the fence is drawn only once onMapReady supplies the map; after that, each tap moves the
 * centre and redraws. centre, map and the radius field are the shared state that drawFence,
 * showCentre and save all read, and save closes the screen only after the server accepts the
 * request.
 */
package me.twig.twigme.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import org.json.JSONException;
import org.json.JSONObject;

import me.twig.twigme.R;
import me.twig.twigme.api.TwigmeAPI;
import me.twig.twigme.util.Utils;

/**
 * Sets the geofence of a SET_GEOFENCE action. The current fence ("fenceData": {"lat", "lng",
 * "radius"}, or such an object under "geoFences") is drawn; a tap on the map moves the centre and
 * the radius is typed in metres. Save sends the action's "data" with "geoFences": {"lat", "lng",
 * "radius"} added (the shape LTTrackLocationActivity reads) to the action's "url" and "method";
 * the reply goes back to MainActivity (request 927) as "result".
 */
public class SetGeoFenceLocationActivity extends BaseActivity implements OnMapReadyCallback {

    private static final float ZOOM = 15f;
    /**
     * Outline and fill colours of the drawn circle, passed to CircleOptions as ARGB ints.
     */
    private static final int FENCE_COLOR = 0xff1e88e5;
    private static final int FENCE_FILL_COLOR = 0x331e88e5;

    /**
     * Request target and the action's data from the extras; save sends to url with method,
     * building its body on top of actionData.
     */
    private String url;
    private String method;
    private String actionData;
    /**
     * Fence centre; null until an existing fence is read or the map is tapped, and save refuses to
     * send while it is null.
     */
    private LatLng centre;
    /**
     * Null until onMapReady, so drawFence does nothing before the map is ready.
     */
    private GoogleMap map;
    TextView txtGeoFence;
    EditText edtRadius;
    Button btnSave;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_geo_fence_location);
        url = getIntent().getStringExtra("url");
        method = getIntent().getStringExtra("method");
        actionData = getIntent().getStringExtra("data");
        txtGeoFence = (TextView) findViewById(R.id.txtGeoFence);
        edtRadius = (EditText) findViewById(R.id.edtGeoFenceRadius);
        btnSave = (Button) findViewById(R.id.btnGeoFenceSave);
        // Read before the map is requested, so a loaded centre is there for onMapReady to zoom to
        // and draw; this call also fills the radius field.
        readFence(getIntent().getStringExtra("fenceData"));
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                save();
            }
        });
        // Shows either the loaded centre or the prompt to tap the map.
        showCentre();
        ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(this);
    }

    /**
     * Takes the centre and radius of the current fence, when there is one.
     */
    private void readFence(String fenceData) {
        if (fenceData == null || fenceData.trim().length() == 0) {
            return;
        }
        try {
            JSONObject fence = new JSONObject(fenceData);
            // Accepts both the bare lat/lng/radius object and one wrapped under geoFences.
            if (fence.has("geoFences")) {
                fence = fence.getJSONObject("geoFences");
            }
            centre = new LatLng(fence.getDouble("lat"), fence.getDouble("lng"));
            if (fence.has("radius")) {
                // The stored radius is rounded to whole metres for the field, e.g. 150.6 becomes
                // 151, because radius() parses only integers.
                edtRadius.setText(String.valueOf(Math.round(fence.getDouble("radius"))));
            }
        } catch (JSONException e) {
            // Not a fence: a new one is drawn.
            centre = null;
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        // Without a centre the camera stays where the map starts.
        if (centre != null) {
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(centre, ZOOM));
        }
        drawFence();
        map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                // Each tap replaces the centre; the radius is taken from the field again when
                // drawing.
                centre = latLng;
                drawFence();
                showCentre();
            }
        });
    }

    private void drawFence() {
        // Called from onMapReady, from a map tap and from save; any of these may run before the
        // map or the centre exists.
        if (map == null || centre == null) {
            return;
        }
        // Clearing first keeps exactly one marker and at most one circle on the map.
        map.clear();
        map.addMarker(new MarkerOptions().position(centre));
        int radius = radius();
        // A missing or non-positive radius draws the marker alone; typing in the field does not
        // redraw until the next tap or save.
        if (radius > 0) {
            map.addCircle(new CircleOptions().center(centre).radius(radius).strokeColor(FENCE_COLOR).fillColor(FENCE_FILL_COLOR));
        }
    }

    private void showCentre() {
        txtGeoFence.setText(centre == null ? getString(R.string.get_location_tap_map)
                : getString(R.string.get_location_point, centre.latitude, centre.longitude));
    }

    /**
     * The typed radius in metres, 0 when none or not a number.
     */
    private int radius() {
        try {
            // Empty or non-numeric text, such as "" or "12.5", throws and yields 0; negative
            // numbers parse and are then rejected by save.
            return Integer.parseInt(edtRadius.getText().toString().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private void save() {
        // Both checks run before any network call, so an incomplete fence is never sent.
        if (centre == null) {
            Utils.showToast(this, getString(R.string.get_location_tap_map));
            return;
        }
        int radius = radius();
        if (radius <= 0) {
            edtRadius.setError(getString(R.string.geo_fence_radius_hint));
            return;
        }
        drawFence();
        String body;
        try {
            // Other keys of the action's data are kept and geoFences is overwritten; data that is
            // not a JSON object ends in the invalid-data toast, and nothing is sent.
            JSONObject data = actionData != null && actionData.trim().length() > 0 ? new JSONObject(actionData) : new JSONObject();
            JSONObject fence = new JSONObject();
            fence.put("lat", centre.latitude);
            fence.put("lng", centre.longitude);
            fence.put("radius", radius);
            data.put("geoFences", fence);
            body = data.toString();
        } catch (JSONException e) {
            Utils.showToast(this, getString(R.string.invalid_data));
            return;
        }
        // Disabled while the request runs so a second tap cannot send it twice; only failure
        // re-enables it, since success closes the screen.
        btnSave.setEnabled(false);
        TwigmeAPI.fetch(this, url, method, body, false, new TwigmeAPI.IAPICallback() {
            @Override
            public void success(TwigmeAPI.CallResult result) {
                Intent data = new Intent();
                // The raw reply text is handed back for the caller to parse.
                data.putExtra("result", result.getResponseText());
                setResult(RESULT_OK, data);
                finish();
            }

            @Override
            public void failure(TwigmeAPI.CallResult result) {
                btnSave.setEnabled(true);
                Utils.showToast(SetGeoFenceLocationActivity.this, result.getFailureMessage());
            }
        });
    }
}
