/*
 * Handles a broadcast by checking both location permissions and, if either one is missing, posting
 * a reminder notification that opens MainActivity. The reminder goes to the system channel
 * declared in NewDataNotificationHelper under its CHANNEL_SYSTEM_CODE, so repeated broadcasts
 * update one notification instead of adding more. When both permissions are granted, nothing
 * happens.
 */
package de.dalnovan.siscommand.helpers;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import de.dalnovan.siscommand.R;
import de.dalnovan.siscommand.ui.main.MainActivity;

public class PermissionCheckBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        //Display a notification to notify the user that he cannot collect data
        if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // The launcher category with the MAIN action makes a tap behave like starting the app
            // from the launcher. Request code 712 keeps this PendingIntent apart from the
            // helper's, which use code 0.
            Intent notificationIntent = new Intent(context, MainActivity.class);
            notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            notificationIntent.setAction(Intent.ACTION_MAIN);
            //FLAG_UPDATE_CURRENT:  If the described PendingIntent already exists, then keep it but replace its extra data with what is in this new Intent.
            PendingIntent intent1 = PendingIntent.getActivity(context, 712, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
            // Title and text
            mBuilder.setContentTitle(context.getText(R.string.app_name));
            mBuilder.setContentText(context.getText(R.string.permission_reminder_notification_text));
            // Pending Intent
            mBuilder.setContentIntent(intent1);

            // Updating a reminder that is already shown does not sound or vibrate again.
            mBuilder.setOnlyAlertOnce(true);

            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel mChannel = new NotificationChannel(NewDataNotificationHelper.CHANNEL_SYSTEM_ID, NewDataNotificationHelper.CHANNEL_SYSTEM_NAME,
                        NotificationManager.IMPORTANCE_HIGH);
                mNotificationManager.createNotificationChannel(mChannel);

                mBuilder.setChannelId(NewDataNotificationHelper.CHANNEL_SYSTEM_ID);

            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher));
                mBuilder.setColor(ContextCompat.getColor(context, R.color.colorPrimary));
                mBuilder.setSmallIcon(R.drawable.ic_notification);
            } else {
                // Icon
                mBuilder.setSmallIcon(R.mipmap.ic_launcher);
            }
            // Turns off default sound, vibration and lights; on Android 8 and later the
            // high-importance channel decides alerting instead.
            mBuilder.setDefaults(0);

            mNotificationManager.notify(NewDataNotificationHelper.CHANNEL_SYSTEM_CODE, mBuilder.build());
        }
    }
}
