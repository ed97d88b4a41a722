// Stand-in for the Google Maps SDK's CameraPosition (play-services-maps): where the camera
// looks (target), its zoom, tilt and bearing.
package com.google.android.gms.maps.model;

/**
 * Unlike the SDK's CameraPosition, which throws for a null target or a tilt outside 0..90, this
 * stub checks neither.
 */
public final class CameraPosition {
    public final LatLng target;
    public final float zoom;
    public final float tilt;
    public final float bearing;

    public CameraPosition(LatLng target, float zoom, float tilt, float bearing) {
        this.target = target;
        this.zoom = zoom;
        this.tilt = tilt;
        // Bearing is kept in 0..360.
        this.bearing = ((bearing % 360f) + 360f) % 360f;
    }

    public static Builder builder(CameraPosition camera) {
        return new Builder(camera);
    }

    public static final class Builder {
        private LatLng target;
        private float zoom;
        private float tilt;
        private float bearing;

        public Builder(CameraPosition previous) {
            target = previous.target;
            zoom = previous.zoom;
            tilt = previous.tilt;
            bearing = previous.bearing;
        }

        public Builder bearing(float bearing) {
            this.bearing = bearing;
            return this;
        }

        public CameraPosition build() {
            return new CameraPosition(target, zoom, tilt, bearing);
        }
    }
}
