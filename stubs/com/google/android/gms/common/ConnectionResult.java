/*
 * Stand-in for com.google.android.gms.common.ConnectionResult. Google Play services needs Google's
 * app and servers, which no machine here has.
 */
package com.google.android.gms.common;

public final class ConnectionResult {

    public static final int SUCCESS = 0;

    private ConnectionResult() {
    }
}
