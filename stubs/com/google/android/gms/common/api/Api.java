/*
 * Stand-in for com.google.android.gms.common.api.Api. Google Play services needs Google's app and
 * servers, which no machine here has. It only names an API that a GoogleApiClient is built with.
 */
package com.google.android.gms.common.api;

public final class Api {

    private final String mName;

    public Api(String name) {
        mName = name;
    }

    @Override
    public String toString() {
        return mName;
    }
}
