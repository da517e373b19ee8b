/*
 * Stand-in for com.google.android.gms.maps.model.Polygon (Google Play services maps, which needs
 * Google's app and servers that no machine here has). A polygon that GoogleMap keeps in its list
 * until remove().
 */
package com.google.android.gms.maps.model;

import java.util.List;

public final class Polygon {

    private final PolygonOptions mOptions;
    private final List<Polygon> mMap;

    public Polygon(PolygonOptions options, List<Polygon> map) {
        mOptions = options;
        mMap = map;
    }

    public void remove() {
        mMap.remove(this);
    }
}
