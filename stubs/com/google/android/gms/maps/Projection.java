/*
 * Stand-in for com.google.android.gms.maps.Projection (Google Play services maps, which needs
 * Google's app and servers that no machine here has). Converts between map coordinates and view
 * pixels with the Web Mercator projection around the camera target; tilt and bearing are not drawn
 * and so are ignored.
 */
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class Projection {

    /** Width of the whole world in pixels at zoom 0. */
    static final double TILE_SIZE = 256;

    private final CameraPosition mCamera;
    private final int mWidth;
    private final int mHeight;

    Projection(CameraPosition camera, int width, int height) {
        mCamera = camera;
        mWidth = width;
        mHeight = height;
    }

    public Point toScreenLocation(LatLng location) {
        double scale = scale();
        double x = (worldX(location.longitude) - worldX(mCamera.target.longitude)) * scale + mWidth / 2.0;
        double y = (worldY(location.latitude) - worldY(mCamera.target.latitude)) * scale + mHeight / 2.0;
        return new Point((int) Math.round(x), (int) Math.round(y));
    }

    public LatLng fromScreenLocation(Point point) {
        double scale = scale();
        double x = worldX(mCamera.target.longitude) + (point.x - mWidth / 2.0) / scale;
        double y = worldY(mCamera.target.latitude) + (point.y - mHeight / 2.0) / scale;
        return new LatLng(latitude(y), longitude(x));
    }

    private double scale() {
        return TILE_SIZE * Math.pow(2, mCamera.zoom);
    }

    /** Longitude to a world fraction, 0 at -180 and 1 at 180. */
    static double worldX(double longitude) {
        return (longitude + 180) / 360;
    }

    /** Latitude to a world fraction, 0 at the north edge and 1 at the south edge. */
    static double worldY(double latitude) {
        double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static double longitude(double worldX) {
        return worldX * 360 - 180;
    }

    static double latitude(double worldY) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * worldY))));
    }
}
