/*
 * A foreground Android service that registers a background location listener with the sensor
 * manager, passes on readings that pass a threshold test to the library's own listener, and stops
 * itself at a computed end time. Each start command puts the service in the foreground, picks a
 * sensing modality from a stored precision index, registers the listener once, and then derives an
 * end time from either a message's next calendar period or a stored activity duration. The fields
 * currentEndTime and mBackgroundTrackingTimer are shared by start commands and timer tasks: a
 * later end time replaces the pending stop timer, and an earlier one leaves it in place.
 */
package de.dalnovan.sisframework.sfl.messaging;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.Nullable;

import de.dalnovan.sisframework.OnSISSensorManagerLocationListener;
import de.dalnovan.sisframework.SISManager;
import de.dalnovan.sisframework.SISSensorManagerBackgroundMode;
import de.dalnovan.sisframework.SISSensorManagerQoSParams;
import de.dalnovan.sisframework.SISSensorManagerSensingModality;
import de.dalnovan.sisframework.administrativemanager.SISAdministrativeData;
import de.dalnovan.sisframework.internal.log.SISLog;
import de.dalnovan.sisframework.sfl.messaging.data.SISLocationBasedMessage;
import de.dalnovan.sisframework.utils.NotificationCreator;
import de.dalnovan.sisframework.utils.SISScheduleUtils;

import java.util.Timer;
import java.util.TimerTask;

import net.fortuna.ical4j.model.DateTime;

public class SISMessagingForegroundLocationService extends Service {
    /**
     * Intent extra key holding a location based message ID; when present, the stop time comes from
     * that message's calendar instead of the stored activity time.
     */
    public static final String MESSAGE_ID = "messgaeid";
    private Timer mBackgroundTrackingTimer;
    NotificationCreator notificationHelper = null;

    SISMessagingSFLLibraryImpl library = null;

    OnSISSensorManagerLocationListener mLocationListenerBackground = null;
    /**
     * Milliseconds added to every stop delay in scheduleWhenToStop, so a stop requested for 0 ms
     * fires after 3000 ms.
     */
    int slack = 3000;
    /**
     * Absolute end of the current tracking window in epoch milliseconds; -1 means no window is
     * set, and the stop timer resets it to -1.
     */
    long currentEndTime = -1;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind and can only start the service.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if(notificationHelper == null)
            notificationHelper = NotificationCreator.getInstance(this.getApplication());
        library = SISMessagingSFLLibraryImpl.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This is called before anything else on every start command, so the service is in the
        // foreground on every path below.
        startForeground(NotificationCreator.FOREGROUND_SERVICE_NOTIFICATION_ID, notificationHelper.getLBMSensingNotification());
        try {
            SISSensorManagerSensingModality[] sensingModalities = SISSensorManagerSensingModality.values();
            // The stored value is used as an index into the modality enum's declaration order, so
            // reordering that enum changes which modality a stored index selects.
            int index = library.readPrefs("backgroundTrackingPrecision");
            // An out-of-range precision index returns without registering a listener; if no listener
            // is running yet, the service stops.
            if(index < 0 || index >= sensingModalities.length) {
                if(mLocationListenerBackground == null) {
                    notificationHelper.dismissMessageSensingNotification();
                    stopSelf();
                }
                return START_STICKY;
            }
            SISSensorManagerQoSParams.Builder builder = new SISSensorManagerQoSParams.Builder(sensingModalities[index], SISSensorManagerBackgroundMode.ACTIVE_IN_BACKGROUND);
            builder.interval(10 * 1000);
            final SISAdministrativeData administrativeData = library.getSISAdministrativeDataFromCM();
            // The listener is created and registered only on the first successful start, so later
            // start commands reuse it and keep the administrative data captured then.
            if(mLocationListenerBackground == null) {
                mLocationListenerBackground = new OnSISSensorManagerLocationListener() {
                    @Override
                    public void onLocationReady(Location location) {
                        SISLog.d(SISMessagingForegroundLocationService.class.getSimpleName(), "onNetworkLocationReady()");
                        // A failed threshold test does not forward the location and schedules a
                        // stop after only the slack delay.
                        if(!SISMessagingLibraryScheduleUtility.isThreshHoldTestPassed(administrativeData,library, location)) {
                            scheduleWhenToStop(0);
                            return;
                        }
                        library.mLocationListner.onLocationReady(location);
                    }
                };
                SISManager.GetSISSensorManager().registerLocationListener(builder.build(), mLocationListenerBackground);
                Log.d("Hey", "Hey");
            }
            long startFromNow = -1;
            DateTime now = new DateTime();
            if(intent.hasExtra(MESSAGE_ID)) {
                String messageID = intent.getStringExtra(MESSAGE_ID);
                SISLocationBasedMessage message = library.getLocationBasedMessage(messageID);
                if (message != null) {
                    // The end of the message's next calendar period becomes the window end; if the
                    // message is not found, startFromNow stays -1.
                    startFromNow = SISScheduleUtils.getNextPeriod(message.getCalendar(), now).getEnd().getTime();
                }
            } else {
                int time = library.readPrefs("backgroundActivityTime");
                // The stored time is in seconds, so a value of 60 gives now plus 60000 ms.
                startFromNow = now.getTime() + (time * 1000);
            }
            // Example: with currentEndTime at now+100000 and startFromNow at now+160000, the
            // window grows and the stop fires after 160000+3000 ms; a startFromNow of now+90000
            // leaves the pending stop unchanged.
            if(startFromNow >= currentEndTime && startFromNow >= 0) {
                currentEndTime = startFromNow;
                if(mBackgroundTrackingTimer != null) {
                    mBackgroundTrackingTimer.cancel();
                    mBackgroundTrackingTimer = null;
                }
                scheduleWhenToStop(currentEndTime - now.getTime());
            } else if(currentEndTime < 0) {
                // Reached when no valid end time exists and no window is running.
                mBackgroundTrackingTimer = new Timer();
                // In case we get invalid data stop the service after 500 ms
                mBackgroundTrackingTimer.schedule(errorStopTask, 500);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            if(mLocationListenerBackground != null)
                SISManager.GetSISSensorManager().unregisterLocationListener(mLocationListenerBackground);
            notificationHelper.dismissMessageSensingNotification();
            stopSelf();
        }

        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        notificationHelper.dismissMessageSensingNotification();
        super.onDestroy();
    }

    /**
     * Stops the service only when a listener was registered; otherwise it does nothing.
     */
    private TimerTask errorStopTask = new TimerTask() {
        @Override
        public void run() {
            if(mLocationListenerBackground != null) {
                SISManager.GetSISSensorManager().unregisterLocationListener(mLocationListenerBackground);
                notificationHelper.dismissMessageSensingNotification();
                stopSelf();
            }
        }
    };

    /**
     * Cancels any pending stop timer and schedules a new one after milliseconds plus slack.
     */
    public void scheduleWhenToStop(long milliseconds) {
        if(mBackgroundTrackingTimer != null)
            mBackgroundTrackingTimer.cancel();
        mBackgroundTrackingTimer = new Timer();
        mBackgroundTrackingTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Clearing the end time first lets the next start command set a window of any
                // length.
                currentEndTime = -1;
                if(mLocationListenerBackground != null) {
                    SISManager.GetSISSensorManager().unregisterLocationListener(mLocationListenerBackground);
                    notificationHelper.dismissMessageSensingNotification();
                    stopSelf();
                }
            }
        }, milliseconds + slack);
    }
}
