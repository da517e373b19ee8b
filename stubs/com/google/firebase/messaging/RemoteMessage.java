/*
 * Stand-in for com.google.firebase.messaging.RemoteMessage. Firebase's push service needs Google's
 * app and servers, which no machine here has. It carries a push message's data.
 */
package com.google.firebase.messaging;

import java.util.Map;

public final class RemoteMessage {

    private final Map<String, String> mData;

    public RemoteMessage(Map<String, String> data) {
        mData = data;
    }

    public Map<String, String> getData() {
        return mData;
    }
}
