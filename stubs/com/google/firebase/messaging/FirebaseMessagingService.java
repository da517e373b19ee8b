/*
 * Stand-in for com.google.firebase.messaging.FirebaseMessagingService. Firebase's push service
 * needs Google's app and servers, which no machine here has. Whatever delivers a push calls
 * onMessageReceived.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
