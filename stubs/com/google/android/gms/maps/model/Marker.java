/*
 * Stand-in for com.google.android.gms.maps.model.Marker (Google Play services maps, which needs
 * Google's app and servers that no machine here has). A marker that GoogleMap keeps in its list
 * until remove().
 */
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {

    private final String mId;
    private final LatLng mPosition;
    private final List<Marker> mMap;
    private BitmapDescriptor mIcon;

    public Marker(String id, MarkerOptions options, List<Marker> map) {
        mId = id;
        mPosition = options.getPosition();
        mMap = map;
    }

    public String getId() {
        return mId;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public void setIcon(BitmapDescriptor icon) {
        mIcon = icon;
    }

    public void remove() {
        mMap.remove(this);
    }
}
