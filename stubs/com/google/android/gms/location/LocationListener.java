/*
 * Stand-in for com.google.android.gms.location.LocationListener. Google Play services needs
 * Google's app and servers, which no machine here has.
 */
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
