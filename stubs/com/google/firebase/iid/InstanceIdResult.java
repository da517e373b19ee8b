/*
 * Stand-in for com.google.firebase.iid.InstanceIdResult. Firebase needs Google's app and servers,
 * which no machine here has.
 */
package com.google.firebase.iid;

public final class InstanceIdResult {

    private final String mToken;

    InstanceIdResult(String token) {
        mToken = token;
    }

    public String getToken() {
        return mToken;
    }
}
