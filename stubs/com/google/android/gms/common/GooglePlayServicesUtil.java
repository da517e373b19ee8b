/*
 * Stand-in for com.google.android.gms.common.GooglePlayServicesUtil. Google Play services needs
 * Google's app and servers, which no machine here has. The stand-ins in this folder take its
 * place, so it is always available.
 */
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {

    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
