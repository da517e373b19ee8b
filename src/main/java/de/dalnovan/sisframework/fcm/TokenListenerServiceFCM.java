/*
 * Reacts to Firebase token refreshes by broadcasting the de.dalnovan.sisframework.token action
 * from the application. processToken is static, so it can also be called directly with an
 * Application.
 */
package de.dalnovan.sisframework.fcm;

import android.app.Application;
import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class TokenListenerServiceFCM extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        processToken(this.getApplication());
    }

    public static void processToken(Application application) {
       // The returned token is not kept; the call only asks Firebase for the current token.
       FirebaseInstanceId.getInstance().getToken();

        // Sends the "de.dalnovan.sisframework.token" action. The extra carries no token, so
        // receivers must fetch it themselves.
        Intent intent = new Intent();
        intent.setAction("de.dalnovan.sisframework.token");
        intent.putExtra("Data", "Broadcast Data");

        application.sendBroadcast(intent);

    }
}
