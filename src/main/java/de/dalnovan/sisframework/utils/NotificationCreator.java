/*
 * Builds the ongoing notification used by a foreground service, for two kinds of content: a
 * sensing notification and an LBM sensing notification. Both use the same notification ID and
 * channel. One instance per process holds the tap intent, an optional app-supplied small icon and
 * cached bitmaps. A static flag records whether the sensing notification was the last one built.
 * While it is set, requests for the LBM notification return the sensing notification rebuilt from
 * its last arguments, and dismissing the LBM notification leaves it in place.
 * dismissSensingNotification clears that flag. Each build also registers the channel on Android
 * 8.0 and later.
 */
package de.dalnovan.sisframework.utils;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import de.dalnovan.sisframework.R;
import de.dalnovan.sisframework.SISApplicationInterface;

public class NotificationCreator {
    static NotificationCreator mInstance = null;
    static Notification notification = null;
    PendingIntent contentIntent = null;
    /**
     * -1 means the app supplied no icon, so each state falls back to a bundled drawable.
     */
    int iconsmall = -1;
    private Application mApplicationContext = null;
    Bitmap sensingActiveBitmap = null;
    Bitmap sensingSearchingBitmap = null;
    Bitmap lBMMSearchingBitmap = null;
    /**
     * Both dismiss methods cancel this ID.
     */
    public static final int FOREGROUND_SERVICE_NOTIFICATION_ID = 7123;
    static final String messageChannel_id = "sis_foreground_service_channel";
    static final String MessageChannel_name = "Sensing Notifications";
    /**
     * Static and shared across calls; it is set by every sensing build and cleared only by
     * dismissSensingNotification.
     */
    static boolean sensing_in_display = false;
    /**
     * These hold the last arguments passed to getSensingNotification, so the LBM path can rebuild
     * the same sensing notification.
     */
    boolean prev_transfering = false;
    boolean prev_command = false;

    /**
     * The first Application must implement SISApplicationInterface. If it does not, the cast
     * exception is caught and the instance remains with no tap intent and iconsmall at -1, so
     * notifications open nothing when tapped and use bundled icons. Later calls ignore the
     * argument.
     */
    public static NotificationCreator getInstance(Application applicationContext){
    	if (mInstance == null){
            mInstance = new NotificationCreator();
            mInstance.mApplicationContext = applicationContext;
            
            try {
            	Intent launchIntent = ((SISApplicationInterface)applicationContext).getActivityLaunchIntent();
            	if (launchIntent != null) {
	                // The launcher category and the MAIN action make a tap start the app as a
	                // launcher icon would.
	                launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
	                launchIntent.setAction(Intent.ACTION_MAIN);
	                mInstance.contentIntent = 
	                        PendingIntent.getActivity(applicationContext, 0, 
	                        		launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            	}
                mInstance.iconsmall = ((SISApplicationInterface)applicationContext).getStatusBarNotificationIconResource();
            }
            catch (Exception e) {
            	e.printStackTrace();
            }
    	}

    	return mInstance;
    }

    public Notification getSensingNotification(boolean sensing_transfering, boolean it_is_commands) {
        sensing_in_display = true;
        prev_transfering = sensing_transfering;
        // prev_command starts false. For example, a first call with commands=true counts as a mode
        // change and decodes the location icon. A first call with false is not a mode change, but
        // the bitmap is decoded anyway because it is still null.
        boolean mode_changed = prev_command != it_is_commands;
        prev_command = it_is_commands;
        if (sensingActiveBitmap == null || mode_changed) {
            if (it_is_commands){
                sensingActiveBitmap = BitmapFactory.decodeResource(mApplicationContext.getResources(),
                         R.drawable.ic_icon_location);
            }
            else {
                sensingActiveBitmap = BitmapFactory.decodeResource(mApplicationContext.getResources(),
                        R.drawable.ic_icon_crowdsensing);
            }
        }
        if (sensingSearchingBitmap == null) {
            sensingSearchingBitmap = BitmapFactory.decodeResource(mApplicationContext.getResources(),
                    R.drawable.ic_icon_standby);
        }
        // Concatenating with an empty string turns the CharSequence resource into a String.
        String subTitle = "" + (sensing_transfering ? mApplicationContext.getText(R.string.sis_notification_title_active_sub) :
                mApplicationContext.getText(R.string.sis_notification_title_standby_sub));
        String title = null;
        if (it_is_commands) {
            title = "" + (sensing_transfering ? mApplicationContext.getText(R.string.sis_notification_title_active_command) :
                    mApplicationContext.getText(R.string.sis_notification_title_standby_command));
        }
        else {
            title = "" + (sensing_transfering ? mApplicationContext.getText(R.string.sis_notification_title_active_crowd) :
                    mApplicationContext.getText(R.string.sis_notification_title_standby_crowd));
        }

        // The large icon is the active bitmap while transferring and the standby bitmap otherwise.
        Bitmap lBitmap = sensing_transfering ? sensingActiveBitmap : sensingSearchingBitmap;
        int lSmallIcon = iconsmall;
        // Without an app icon, for example when commands=false and transferring=true, the small
        // icon becomes the crowdsensing drawable; in standby it is the standby drawable in both
        // modes.
        if (lSmallIcon < 0) {
            if (it_is_commands){
                lSmallIcon = sensing_transfering ? R.drawable.ic_icon_location : R.drawable.ic_icon_standby;
            }
            else{
                lSmallIcon = sensing_transfering ? R.drawable.ic_icon_crowdsensing : R.drawable.ic_icon_standby;
            }
        }
        return getNotification(title, subTitle, lBitmap, lSmallIcon);
    }

    public Notification getLBMSensingNotification()
    {
    	if (lBMMSearchingBitmap == null) {
    		lBMMSearchingBitmap = BitmapFactory.decodeResource(mApplicationContext.getResources(),
                    R.drawable.ic_icon_transmission);
         }

    	// The sensing notification takes precedence. Since both kinds share one ID, the LBM
    	// request returns the current sensing state instead of replacing it.
    	if (sensing_in_display){
    		return getSensingNotification(prev_transfering,prev_command);
    	}
    	sensing_in_display = false;
        String lTitle = "" + mApplicationContext.getText(R.string.lbm_sensing_active);
        String subTitle = "" + mApplicationContext.getText(R.string.lbm_sensing_active_subtext);


        int lSmallIcon = iconsmall;
        if (lSmallIcon < 0) {
            lSmallIcon = R.drawable.ic_icon_transmission;
        }
        return getNotification(lTitle, subTitle, lBMMSearchingBitmap, lSmallIcon);
    }

    /**
     * Build a Notification using the provided parameters
     *
     * @param title Title for the notification
     * @param text Text for the notification
     *
     * @return Notification
     */
    private Notification getNotification(String title, String text, Bitmap lBitmap, int smallIcon) {
        // The custom layout shows the same title and text as the builder, plus the large bitmap.
        RemoteViews rv = new RemoteViews(mApplicationContext.getPackageName(), R.layout.notification_view);
        rv.setImageViewBitmap(R.id.large_icon_view, lBitmap);

        rv.setTextViewText(R.id.title_view, title);
        rv.setTextViewText(R.id.body_view, text);

        // Create notification builder.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mApplicationContext, messageChannel_id);
        builder.setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(smallIcon)
                .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                .setContent(rv)
                .setSound(null)
                .setOnlyAlertOnce(true);

        if (contentIntent != null)
        	builder.setContentIntent(contentIntent);

        NotificationManager notificationManager = (NotificationManager)
                mApplicationContext.getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only on Android 8.0 and later; creating one again with the
        // same ID on later builds does not change its importance or sound settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationCannel = new NotificationChannel(messageChannel_id,
                    MessageChannel_name, NotificationManager.IMPORTANCE_HIGH);

            notificationCannel.setSound(null,null);
            notificationCannel.enableVibration(false);
            notificationCannel.enableLights(false);
            notificationManager.createNotificationChannel(notificationCannel);
        }

        // 0 turns off the default sound, vibration and lights, in line with the silent channel.
        builder.setDefaults(0);

        // An ongoing notification cannot be swiped away by the user; it remains until it is
        // cancelled or the service stops.
        builder.setOngoing(true);

        return builder.build();
    }

    /**
     * Clearing both flags lets the next LBM request build its own notification again.
     */
    public void dismissSensingNotification() {
        sensing_in_display = false;
        prev_transfering = false;
        NotificationManager nm = (NotificationManager) mApplicationContext.getSystemService(Context.NOTIFICATION_SERVICE);

        nm.cancel(FOREGROUND_SERVICE_NOTIFICATION_ID);
    }

    public void dismissMessageSensingNotification() {
    	// The notification is cancelled only when no sensing notification is shown, so dismissing
    	// the LBM notification cannot remove a sensing notification that uses the same ID.
    	if ( !sensing_in_display){
	        NotificationManager nm = (NotificationManager) mApplicationContext.getSystemService(Context.NOTIFICATION_SERVICE);
	
	        nm.cancel(FOREGROUND_SERVICE_NOTIFICATION_ID);
    	}
    }

}
