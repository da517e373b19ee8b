/*
 * Posts and clears the app's system notifications in response to SIS framework events.
 * registerInSISFramework attaches listeners to the messaging library, the command library and the
 * activity manager. New-message callbacks count unread messages and post a single message
 * notification, but only while the app is in the background. Recording-zone and session callbacks
 * post or cancel a single ongoing-recording notification, and returning to the foreground cancels
 * the message notification. Each kind of notification has a fixed ID, so a new post replaces the
 * previous one of that kind.
 */
package de.dalnovan.siscommand.helpers;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import de.dalnovan.siscommand.R;
import de.dalnovan.siscommand.ui.main.MainActivity;
import de.dalnovan.sisframework.SISActivityObserver;
import de.dalnovan.sisframework.SISManager;
import de.dalnovan.sisframework.SISSensorManagerSensingModality;
import de.dalnovan.sisframework.internal.log.SISLog;
import de.dalnovan.sisframework.sfl.command.OnSISCommandSFLListener;
import de.dalnovan.sisframework.sfl.command.SISCommandExponentialBackoffAction;
import de.dalnovan.sisframework.sfl.command.SISCommandSFLLibrary;
import de.dalnovan.sisframework.sfl.command.data.SISScheduledTeamSession;
import de.dalnovan.sisframework.sfl.command.data.SISTeamSession;
import de.dalnovan.sisframework.sfl.messaging.OnSISMessagingSFLMessagesListener;
import de.dalnovan.sisframework.sfl.messaging.SISMessagingSFLLibrary;
import de.dalnovan.sisframework.sfl.messaging.data.SISBroadcastMessage;
import de.dalnovan.sisframework.sfl.messaging.data.SISLocationBasedMessage;

import java.util.List;

public class NewDataNotificationHelper {
    /**
     * Posting again under the same fixed ID replaces the shown notification rather than adding
     * another one.
     */
    public static final int NOTIFICATION_ID_RECORDING = 48868;
    private static final int NOTIFICATION_ID_TEAM = 48867;
    private static final int NOTIFICATION_ID_MSG = 48866;
    private static int notificationID = 0;
    /**
     * ID under which PermissionCheckBroadcastReceiver posts its reminder on the system channel.
     */
    public static final int CHANNEL_SYSTEM_CODE = 777;
    public static final String CHANNEL_MESSAGE_ID = "message_channel";
    public static final String CHANNEL_MESSAGE_NAME = "Messages";
    public static final String CHANNEL_CROWD_ID = "recording_channel";
    public static final String CHANNEL_CROWD_NAME = "Recording";
    public static final String CHANNEL_SYSTEM_ID = "system_id";
    public static final String CHANNEL_SYSTEM_NAME = "System Messages";
    /**
     * Both libraries are assigned only in registerInSISFramework, and countMessages and the
     * command listener read them, so that method must run first.
     */
    SISMessagingSFLLibrary msgSFLLibrary;
    SISCommandSFLLibrary commandSFLLibrary;
    private Application mApplication;
    NotificationManager mNotificationManager = null;

    /**
     * The Application context is used here for every system service, resource and intent; the
     * cached manager is read only by isBadNotificationSettings.
     */
    public NewDataNotificationHelper(Application application) {
        this.mApplication = application;
        mNotificationManager = (NotificationManager) mApplication.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Synchronized so two concurrent calls cannot interleave their library lookups and
     * registrations. If no recording session is active at this point, any recording notification
     * still showing is cancelled.
     */
    public synchronized void registerInSISFramework() {
        msgSFLLibrary = SISMessagingSFLLibrary.getInstance(mApplication);
        msgSFLLibrary.registerOnSISMessagingSFLMessagesListener(mSFLMessagingListener);

        commandSFLLibrary = SISCommandSFLLibrary.getInstance(mApplication);
        commandSFLLibrary.registerOnSISCommandSFLListener(onSISCommandSFLListener);

        if(!commandSFLLibrary.isRecordingSessionActive()){
            dismissActivieRecordingNotification();
        }

        SISManager.GetSISActivityManager().registerActivityObserver(mSISActivityObserver);
    }

    private int getUniqueNotificationID() {
        return notificationID++;
    }

    /**
     * Coming to the foreground cancels the message notification, so it does not linger while the
     * user is in the app; background mode only logs.
     */
    private SISActivityObserver mSISActivityObserver = new SISActivityObserver() {
        @Override
        public void onForegroundMode() {
            // Cancel Message notification
            NotificationManager notificationManager = (NotificationManager) mApplication.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(NOTIFICATION_ID_MSG);
        }

        @Override
        public void onBackgroundMode() {
            SISLog.d(this.getClass().getSimpleName(), "onBackgroundMode");

        }

    };

    /**
     * Does nothing while the app is in the foreground and posts without a group.
     */
    public void showNotification(String title, String message, boolean silent) {
        if (SISManager.GetSISActivityManager().isInBackground()) {
            showBackgroundNotification(title, message, silent, null);
        }
    }

    @SuppressLint("ResourceType")
    @SuppressWarnings("deprecation")
    private void showBackgroundNotification(final String title, final String message, final boolean silent, String group) {
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mApplication);

        // Lollipop and later get the dedicated small icon tinted with the primary color, while
        // older versions fall back to the launcher icon.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mBuilder.setLargeIcon(BitmapFactory.decodeResource(mApplication.getResources(), R.mipmap.ic_launcher));
            mBuilder.setSmallIcon(R.drawable.ic_notification);
            mBuilder.setColor(ContextCompat.getColor(mApplication, R.color.colorPrimary));
            mBuilder.setPriority(Notification.PRIORITY_HIGH);
        } else {
            // Icon
            mBuilder.setSmallIcon(R.mipmap.ic_launcher);
        }

        // Title and text
        mBuilder.setContentTitle(title);
        mBuilder.setContentText(message);
        // Auto cancel
        mBuilder.setAutoCancel(true);
        // Silent posts skip the default sound and vibration; on Android 8 and later the channel's
        // settings decide alerting instead.
        if (!silent)
            mBuilder = mBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);

        if (group != null)
            mBuilder.setGroup(group);

        String ns = Context.NOTIFICATION_SERVICE;
        // Bring to Focus
        Intent notification_intent = new Intent(mApplication, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses a MainActivity already on top instead of stacking a new
        // one. Request code 0 with FLAG_UPDATE_CURRENT makes repeated posts share one
        // PendingIntent that is updated each time.
        notification_intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);


        // Pending Intent
        PendingIntent pending_intent = PendingIntent.getActivity(mApplication, 0, notification_intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Pending Intent
        mBuilder.setContentIntent(pending_intent);

        NotificationManager mNotificationManager = (NotificationManager) mApplication.getSystemService(ns);
        // Android 8 and later require a channel; creating an existing channel again keeps the
        // settings the user changed, so it is done on every post.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_MESSAGE_ID, CHANNEL_MESSAGE_NAME,
                    NotificationManager.IMPORTANCE_DEFAULT);
            mNotificationManager.createNotificationChannel(mChannel);

            mBuilder.setChannelId(CHANNEL_MESSAGE_ID);
        }

        mNotificationManager.notify(NOTIFICATION_ID_MSG, mBuilder.build());
    }

    @SuppressWarnings("unused")
    private void showForegroundNotification(final String title, final String message, final boolean silent) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mApplication);

        // Title and text
        builder.setTitle(title);
        builder.setMessage(message);

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                //  Do nothing
            }
        }).setIcon(android.R.drawable.ic_dialog_alert).show();
    }

    /**
     * Posts the recording notification on a high-importance channel under
     * NOTIFICATION_ID_RECORDING, and a later call replaces its text. It is not auto-cancelling, so
     * it stays until dismissActivieRecordingNotification runs.
     */
    public void sendActiveRecordingNotification(String text) {
        String ns = Context.NOTIFICATION_SERVICE;
        Intent notification_intent = new Intent(mApplication, MainActivity.class);
        notification_intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Pending Intent
        PendingIntent pending_intent = PendingIntent.getActivity(mApplication, 0, notification_intent, 0);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mApplication);
        // Title and text
        mBuilder.setContentTitle(mApplication.getText(R.string.app_name));
        mBuilder.setContentText(text);
        // Pending Intent
        mBuilder.setContentIntent(pending_intent);
        // The pattern is zero delay and zero vibration.
        mBuilder.setVibrate(new long[]{0, 0});


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mBuilder.setLargeIcon(BitmapFactory.decodeResource(mApplication.getResources(), R.mipmap.ic_launcher));
            mBuilder.setColor(ContextCompat.getColor(mApplication, R.color.colorPrimary));
            mBuilder.setSmallIcon(R.drawable.ic_notification);
        } else {
            // Icon
            mBuilder.setSmallIcon(R.mipmap.ic_launcher);
        }
        // Default sound
        mBuilder.setDefaults(Notification.DEFAULT_SOUND);

        NotificationManager mNotificationManager = (NotificationManager) mApplication.getSystemService(ns);


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationChannel mChannel = new NotificationChannel(CHANNEL_CROWD_ID, CHANNEL_CROWD_NAME,
                    NotificationManager.IMPORTANCE_HIGH);
            mNotificationManager.createNotificationChannel(mChannel);

            mBuilder.setChannelId(CHANNEL_CROWD_ID);
        }

        mNotificationManager.notify(NOTIFICATION_ID_RECORDING, mBuilder.build());
    }

    /**
     * Adds unread location-based and broadcast messages together; for example, 2 unread of one
     * kind and 1 of the other return 3.
     */
    public int countMessages() {
        int check = 0;
        List<SISLocationBasedMessage> lMsgs = msgSFLLibrary.getAllLocationBasedMessages();
        List<SISBroadcastMessage> bMsgs = msgSFLLibrary.getAllBroadcastMessages();

        for (SISLocationBasedMessage msg : lMsgs) {
            if (!msg.isRead()) {
                check = check + 1;
            }
        }
        for (SISBroadcastMessage msg : bMsgs) {
            if (!msg.isRead()) {
                check = check + 1;
            }
        }
        return check;
    }

    private OnSISMessagingSFLMessagesListener mSFLMessagingListener = new OnSISMessagingSFLMessagesListener() {

        @Override
        public void onSISMessageChannelsDeleted(List<String> modules) {

        }

        // The plural text, used as a String.format pattern with the count, is chosen only above
        // one, so 0 or 1 unread both get the singular text; 3 unread formats the plural with 3.
        @Override
        public void onSISLocationBasedMessagesAvailable() {
            int check = 0;
            String text = "";
            String title = mApplication.getText(R.string.app_name).toString();
            check = countMessages();

            if (check > 1) {
                text = String.format(text + mApplication.getText(R.string.new_messages_available_plural), check);
            } else {
                text = text + mApplication.getText(R.string.new_messages_available);
            }

            showNotification(title, text, false);
        }

        // Same text choice as for location-based messages, and both kinds post to the one shared
        // message notification.
        @Override
        public void onSISBroadcastMessagesAvailable() {
            int check = 0;
            String text = "";
            String title = mApplication.getText(R.string.app_name).toString();
            check = countMessages();

            if (check > 1) {
                text = String.format(text + mApplication.getText(R.string.new_messages_available_plural), check);
            } else {
                text = text + mApplication.getText(R.string.new_messages_available);
            }

            showNotification(title, text, false);
        }


    };

    private OnSISCommandSFLListener onSISCommandSFLListener = new OnSISCommandSFLListener() {
        @Override
        public void onNewTeamScheduleData() {
        }

        // Entering a zone shows the recording notification only if that session is recording, and
        // leaving shows nothing.
        @Override
        public void onSISReachedTeamRecordingZone(SISScheduledTeamSession session) {
            boolean isRecording = commandSFLLibrary.isRecordingSessionActive(session.getSISTeamSession());
            if (isRecording) {
                final String text = mApplication.getString(R.string.crowd_sensing_ongoing);
                sendActiveRecordingNotification(text);
            }
        }

        // Leaving the zone removes the notification only while the session is still recording.
        @Override
        public void onSISLeftTeamRecordingZone(SISScheduledTeamSession session) {
            boolean isRecording = commandSFLLibrary.isRecordingSessionActive(session.getSISTeamSession());
            if (isRecording) {
                dismissActivieRecordingNotification();
            }
        }

        // When a session begins, the check is whether the user is inside its zone, so a session
        // starting while the user is outside shows nothing until onSISReachedTeamRecordingZone.
        @Override
        public void onSISTeamRecordingSessionBegan(SISScheduledTeamSession session) {
            boolean isRecording = commandSFLLibrary.isUserInRecordingZone(session.getSISTeamSession());
            if (isRecording) {
                final String text = mApplication.getString(R.string.crowd_sensing_ongoing);
                sendActiveRecordingNotification(text);
            }
        }

        // The end of any session cancels the notification, whichever session it was.
        @Override
        public void onSISTeamRecordingSessionEnded(SISScheduledTeamSession sessionToRemove) {
            dismissActivieRecordingNotification();
        }

        @Override
        public void onSISRecordingSessionSensingModalityChanged(SISScheduledTeamSession session, SISSensorManagerSensingModality mSensingModality) {

        }

        @Override
        public void onSISCommandSessionLocationTrackingChanged(SISTeamSession session, boolean status) {

        }

        @Override
        public void onSISCommandUploadSuccess() {

        }

        @Override
        public void onSISCommandUploadFailed() {

        }

        @Override
        public void onSISCommandReportUploadSuccess() {

        }

        @Override
        public void onSISCommandReportUploadFailed(String sessionId) {

        }

        @Override
        public void onSISCommandInfoChanged(Double lastRecordingTime, int numberSessions) {

        }

        @Override
        public void onSISCommandLocationTrackingChanged(boolean status) {

        }

        @Override
        public void onSISCommandExponentialBackoffAction(SISCommandExponentialBackoffAction eba) {

        }


    };


    /**
     * Cancelling an ID that is not showing has no effect, so callers need not check first.
     */
    public void dismissActivieRecordingNotification() {
        NotificationManager manager = (NotificationManager) mApplication.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(NOTIFICATION_ID_RECORDING);
    }

    /**
     * Returns true if notifications are off for the whole app. Only on exactly API 26 does it also
     * return true when any of the app's channels has importance NONE; other versions check the
     * app-wide switch only.
     */
    public boolean isBadNotificationSettings() {
        boolean check = false;

        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {

            for (NotificationChannel mChannel : mNotificationManager.getNotificationChannels()) {
                if (mChannel.getImportance() == NotificationManager.IMPORTANCE_NONE) {
                    check = true;
                }
            }
        }

        if (!NotificationManagerCompat.from(mApplication).areNotificationsEnabled()) {
            check = true;
        }

        return check;
    }
}
