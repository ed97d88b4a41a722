// Stand-in for the Google Maps SDK's OnMapReadyCallback (play-services-maps): receives the map
// from SupportMapFragment.getMapAsync.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
