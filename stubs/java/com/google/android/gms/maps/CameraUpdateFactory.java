// Stand-in for the Google Maps SDK's CameraUpdateFactory (play-services-maps): makes the camera
// moves the app asks for.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    /**
     * Centres on latLng at the given zoom; tilt and bearing stay.
     */
    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(latLng, zoom, null, null);
    }

    /**
     * Centres on the bounds with tilt and bearing 0. Nothing is drawn, so there is no viewport
     * to fit with the padding and the zoom stays.
     */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate(bounds.getCenter(), null, 0f, 0f);
    }

    public static CameraUpdate newCameraPosition(CameraPosition cameraPosition) {
        return new CameraUpdate(cameraPosition.target, cameraPosition.zoom, cameraPosition.tilt,
                cameraPosition.bearing);
    }
}
