/*
 * Stand-in for com.google.android.gms.maps.OnMapReadyCallback (Google Play services maps, which
 * needs Google's app and servers that no machine here has). See MapView.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
