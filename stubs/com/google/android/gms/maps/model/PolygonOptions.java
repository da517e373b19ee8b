/*
 * Stand-in for com.google.android.gms.maps.model.PolygonOptions (Google Play services maps, which
 * needs Google's app and servers that no machine here has).
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects a polygon's outline, holes, stroke and fill as the public class does, but has none of
 * its getters to read them back.
 */
public final class PolygonOptions {

    private final List<LatLng> mPoints = new ArrayList<LatLng>();
    private final List<List<LatLng>> mHoles = new ArrayList<List<LatLng>>();
    private float mStrokeWidth = 10;
    private int mStrokeColor = 0xff000000;
    private int mFillColor = 0;

    public PolygonOptions addAll(Iterable<LatLng> points) {
        for (LatLng point : points) {
            mPoints.add(point);
        }
        return this;
    }

    public PolygonOptions addHole(Iterable<LatLng> points) {
        List<LatLng> hole = new ArrayList<LatLng>();
        for (LatLng point : points) {
            hole.add(point);
        }
        mHoles.add(hole);
        return this;
    }

    public PolygonOptions strokeWidth(float width) {
        mStrokeWidth = width;
        return this;
    }

    public PolygonOptions strokeColor(int color) {
        mStrokeColor = color;
        return this;
    }

    public PolygonOptions fillColor(int color) {
        mFillColor = color;
        return this;
    }
}
