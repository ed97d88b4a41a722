// Stand-in for the Google Maps SDK's BitmapDescriptorFactory (play-services-maps): makes marker
// icons from image resources.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
