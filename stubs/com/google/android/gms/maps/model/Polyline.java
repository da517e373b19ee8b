/*
 * Stand-in for com.google.android.gms.maps.model.Polyline (Google Play services maps, which needs
 * Google's app and servers that no machine here has). A polyline that GoogleMap keeps in its list
 * until remove().
 */
package com.google.android.gms.maps.model;

import java.util.List;

public final class Polyline {

    private final PolylineOptions mOptions;
    private final List<Polyline> mMap;

    public Polyline(PolylineOptions options, List<Polyline> map) {
        mOptions = options;
        mMap = map;
    }

    public void remove() {
        mMap.remove(this);
    }
}
