/*
 * Stand-in for com.google.firebase.iid.FirebaseInstanceIdService. Firebase's token service needs
 * Google's app and servers, which no machine here has. No served version has it either. The token
 * of the stand-in FirebaseInstanceId never changes, so nothing here calls onTokenRefresh.
 */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
