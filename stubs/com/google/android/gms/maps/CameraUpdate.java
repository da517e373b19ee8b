/*
 * Stand-in for com.google.android.gms.maps.CameraUpdate (Google Play services maps, which needs
 * Google's app and servers that no machine here has). Made by CameraUpdateFactory, applied by
 * GoogleMap.animateCamera.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

    private final CameraPosition mPosition;
    private final LatLngBounds mBounds;
    private final int mPadding;

    CameraUpdate(CameraPosition position, LatLngBounds bounds, int padding) {
        mPosition = position;
        mBounds = bounds;
        mPadding = padding;
    }

    /** The camera after this update, for a map view of the given size in pixels. */
    CameraPosition apply(CameraPosition current, int width, int height) {
        if (mPosition != null) {
            return mPosition;
        }
        double west = Projection.worldX(mBounds.southwest.longitude);
        double east = Projection.worldX(mBounds.northeast.longitude);
        double north = Projection.worldY(mBounds.northeast.latitude);
        double south = Projection.worldY(mBounds.southwest.latitude);
        LatLng target = new LatLng(Projection.latitude((north + south) / 2), Projection.longitude((west + east) / 2));
        float zoom = current.zoom;
        int innerWidth = width - 2 * mPadding;
        int innerHeight = height - 2 * mPadding;
        // A view not laid out yet has no size to fit the bounds into: only the centre moves then.
        if (innerWidth > 0 && innerHeight > 0) {
            double scale = Math.min(innerWidth / ((east - west) * Projection.TILE_SIZE),
                    innerHeight / ((south - north) * Projection.TILE_SIZE));
            zoom = (float) Math.max(GoogleMap.MIN_ZOOM, Math.min(GoogleMap.MAX_ZOOM, Math.log(scale) / Math.log(2)));
        }
        return new CameraPosition(target, zoom, current.tilt, current.bearing);
    }
}
