/*
 * Stand-in for com.google.android.gms.maps.model.BitmapDescriptor (Google Play services maps,
 * which needs Google's app and servers that no machine here has). It holds the image of a marker
 * icon.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {

    private final Bitmap mBitmap;

    BitmapDescriptor(Bitmap bitmap) {
        mBitmap = bitmap;
    }
}
