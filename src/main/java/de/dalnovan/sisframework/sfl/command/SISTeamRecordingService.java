/*
 * Keeps a foreground notification up while team recording sessions run, and stops the service by
 * timer after the latest known session end. Each start intent names a schedule id. onStartCommand
 * fetches that session's handler from the SFL singleton, attaches the shared state listener and
 * starts recording. It then moves the stop timer if this session ends later than any seen so far.
 * The sflListener callbacks keep the session caches and the tracking flag current, send status
 * strings to the backend and refresh the notification; updateNotification derives the sending flag
 * from those two. onStartCommand, the last-session-ended path and onDestroy replace or cancel the
 * single timer only under lock.
 */
package de.dalnovan.sisframework.sfl.command;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.Nullable;

import de.dalnovan.sisframework.SISSensorManagerSensingModality;
import de.dalnovan.sisframework.sfl.command.data.SISScheduledTeamSession;
import de.dalnovan.sisframework.sfl.command.data.SISTeamSession;
import de.dalnovan.sisframework.utils.NotificationCreator;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

// Foreground service for team sensing.
// It runs the recording sessions it is started with (by schedule id) through SISRecordingSessionHandler
// and stops itself by timer once the last session has ended.
//
public class SISTeamRecordingService extends Service {

	/**
	 * Uses the runtime class name, so a subclass logs under its own name.
	 */
	String TAG = this.getClass().getSimpleName();

	public static final String SCHEDULE_ID = "schedule_id";
	/**
	 * Set on the first onStartCommand and reused after that, so sflListener is registered on it
	 * once; onDestroy unregisters it.
	 */
	SISCommandSFLLibraryImpl sfl = null;
	


	/**
	 * Latest session end in epoch milliseconds, compared against System.currentTimeMillis, that
	 * the stop timer is set for; -1 means none has been set. The timer task resets it to -1.
	 */
	long endtime = -1; // service close by service itself
	Timer timer = null;

	
	
	/**
	 * Guards cancelling and replacing timer, and the endtime comparison in onStartCommand.
	 */
	Object lock = new Object();
	
	Object sendingLock = new Object();
	Object trackingLock = new Object();
	/**
	 * Guards notificationHelper against the timer task nulling it while updateNotification uses
	 * it. Where both locks are taken, this one is taken before lock, in that order.
	 */
	Object notificationHelperLock = new Object();

	/**
	 * Taken from the SFL on the first start and set on every session handler started here.
	 */
	SISRecordingSessionHandler.OnSessionStateListener mOnSessionStateListener = null;
	/**
	 * Running session handlers keyed by team session id. When this becomes empty after a session
	 * ends, the 5 second stop timer is scheduled.
	 */
	HashMap<String, SISRecordingSessionHandler> cachedSessions = new HashMap<String, SISRecordingSessionHandler>();
	HashMap<String, Boolean> cachedSessionBoolean = new HashMap<String, Boolean>();
	/**
	 * false when a session is started or leaves its recording zone, true while it is inside it.
	 */
	HashMap<String, Boolean> cachedSessionActive = new HashMap<String, Boolean>();
	

	/**
	 * Shown state of the notification; only updateNotification writes it, through setSetSending.
	 */
	boolean sending = false;
	/**
	 * Starts true. The session callbacks set it false on session end or zone exit, true on session
	 * begin, and to the reported value on tracking changes.
	 */
	private boolean tracking = true;

	
	
	/**
	 * Becomes null once the timer task has dismissed the notification; after that,
	 * updateNotification no longer posts.
	 */
	NotificationCreator notificationHelper = null;

	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// onStartCommand repeats this check because the timer task may have nulled the helper
		// before a later start.
		if(notificationHelper == null)
			notificationHelper = NotificationCreator.getInstance(this.getApplication());
		
	}

	@Nullable
	@Override
	public IBinder onBind(Intent intent) { return null; }

	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		try {


			// A null intent, as given on a sticky restart, throws here; the catch block handles
			// it.
			String scheduleId = intent.getStringExtra(SCHEDULE_ID);

			// This keeps the service alive.
			int backgroundId = NotificationCreator.FOREGROUND_SERVICE_NOTIFICATION_ID;
			if(notificationHelper == null)
				notificationHelper = NotificationCreator.getInstance(this.getApplication());
			// Must run on every start so the service is in the foreground; the notification starts
			// in the not-sending state.
			startForeground(backgroundId, notificationHelper.getSensingNotification(false, true));

			// Get the singleton of the SISCommandSFLLibrary
			if(sfl == null){
				// Registered once per service instance; onDestroy removes it again.
				sfl = (SISCommandSFLLibraryImpl) SISCommandSFLLibraryImpl.getInstance(this.getApplication());
				sfl.registerOnSISCommandSFLListener(sflListener);
			}


			// we want to use the session state listener of our SFL for sessions that are running inside the service
			if(mOnSessionStateListener == null)
				mOnSessionStateListener = sfl.mOnSessionStateListener;

			// Now get the session
			SISRecordingSessionHandler sessionHandler = sfl.getRecordingSessionWithId(scheduleId);

			sessionHandler.setSessionStateListener(mOnSessionStateListener);

			// Its end time below decides whether the stop timer moves.
			SISScheduledTeamSession scheduledSession = sessionHandler.getSISScheduledTeamSession();


			// cache the information about active sessions.
			cachedSessions.put(sessionHandler.getSISTeamSession().getId(), sessionHandler);


			sessionHandler.prepSessionForService();

			// get the session started, now
			sessionHandler.startSessionRecording();

			synchronized (lock) {

				long curEndtime = scheduledSession.getEndTime();


				// Example: a first session ending at T sets endtime to T and stops at T+7 s. A
				// second session ending 60 s before T leaves the timer alone. One ending 600 s
				// after T cancels it and reschedules the stop 607 s after T.
				if(curEndtime > endtime) {

					endtime = curEndtime;

					if (timer != null) {

						// Cancelled first so only one stop task is ever pending.
						timer.cancel();
						timer = null;

					}

					timer = new Timer("service killer");
					long now = System.currentTimeMillis();

					long delta = endtime - now;

					// Timer.schedule rejects a negative delay, so an end time already passed gives an
					// immediate stop.
					timer.schedule(createTimertask(), Math.max(0, delta + 7000)); // add 7 seconds to really make sure it's not before the end of the session
				}
			}

			// Runs before this session enters cachedSessionActive, so this refresh reflects only
			// sessions already there.
			updateNotification();
			cachedSessionActive.put(scheduledSession.getSISTeamSession().getId(), false);
			return START_STICKY;

		}catch(NullPointerException e){
			e.printStackTrace();
			Log.e(TAG, e.getMessage(), e);

			// A failed start schedules a stop only while no session has set an end time; a running
			// session's timer is left alone.
			if (endtime <= 0){
				synchronized (lock) {
					if (timer != null)
						timer.cancel();
					timer = null;
					timer = new Timer();

					// keep the notification for 10 more seconds, then dismiss it and stop the service
					timer.schedule(createTimertask(), 10000);
				}
			}
			// service will kill itself with the timer
			return START_STICKY;
		}
	}



	// To add or delete sessions to the cache
	OnSISCommandSFLListener sflListener = new OnSISCommandSFLListener() {
		@Override
		public void onSISTeamRecordingSessionEnded(SISScheduledTeamSession sisScheduledTeamSession) {

			// Clears tracking for the whole service, not just this session, so the next refresh
			// shows not sending.
			setTracking(false);
			// Both caches drop the session so later refreshes ignore it.
			cachedSessions.remove(sisScheduledTeamSession.getSISTeamSession().getId());
			cachedSessionActive.remove(sisScheduledTeamSession.getSISTeamSession().getId());

			try {
				if(sfl != null) {

					sfl.getSISCommandSFLUploadHandler().sendBackendStatusSignal("enabled", "session ended");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// With other sessions left, only the notification is refreshed. With none left, any
			// pending stop is replaced by one that fires in 5 seconds.
			if(cachedSessions.size() > 0)
				updateNotification();
			else {
				synchronized (notificationHelperLock) {

					synchronized (lock) {

						if (timer != null)
							timer.cancel();

						timer = null;
						timer = new Timer();
						timer.schedule(createTimertask(), 5000); // at least for 5 seconds active
					}
				}
			}
		}

		@Override
		public void onSISTeamRecordingSessionBegan(SISScheduledTeamSession sisScheduledTeamSession) {
			setTracking(true);

			try {
				if(sfl != null)
					sfl.getSISCommandSFLUploadHandler().sendBackendStatusSignal("active", "session began");
			} catch (Exception e) {
				e.printStackTrace();
			}

			updateNotification();
		}

		@Override
		public void onSISRecordingSessionSensingModalityChanged(SISScheduledTeamSession sisScheduledTeamSession, SISSensorManagerSensingModality sensingModality) {
			;
		}

		@Override
		public void onSISCommandLocationTrackingChanged(boolean b) {
			// Location tracking changes, service-wide or per session, feed the same flag that
			// gates the sending state.
			setTracking(b);
			updateNotification();
		}

		@Override
		public void onSISCommandInfoChanged(Double speed, int heading) {
		}

		@Override
		public void onNewTeamScheduleData() {
		}
		
		@Override
		public void onSISCommandSessionLocationTrackingChanged(SISTeamSession sisTeamSession, boolean b) {
			setTracking(b);
			updateNotification();
		}

		@Override
		public void onSISCommandReportUploadFailed(String reason) {
		}

		@Override
		public void onSISCommandReportUploadSuccess() {
		}

		@Override
		public void onSISReachedTeamRecordingZone(SISScheduledTeamSession sisScheduledTeamSession) {
			// Marks this session inside its zone; the notification shows sending only if tracking
			// is also on.
			cachedSessionActive.put(sisScheduledTeamSession.getSISTeamSession().getId(), true);

			try {
				if(sfl != null)
					sfl.getSISCommandSFLUploadHandler().sendBackendStatusSignal("active", "reached recording zone");
			} catch (Exception e) {
				e.printStackTrace();
			}

			updateNotification();
		}

		@Override
		public void onSISLeftTeamRecordingZone(SISScheduledTeamSession sisScheduledTeamSession) {
			cachedSessionActive.put(sisScheduledTeamSession.getSISTeamSession().getId(), false);
			setTracking(false);
			try {
				if(sfl != null) {
					// Two signals are sent on leaving, enabled first and then outside.
					sfl.getSISCommandSFLUploadHandler().sendBackendStatusSignal("enabled", "left recording zone");
					sfl.getSISCommandSFLUploadHandler().sendBackendStatusSignal("outside", "left recording zone");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			updateNotification();
		}

		@Override
		public void onSISCommandUploadSuccess() {
		}

		@Override
		public void onSISCommandUploadFailed() {
		}

		@Override
		public void onSISCommandExponentialBackoffAction(SISCommandExponentialBackoffAction sisCommandExponentialBackoffAction) {
		}
	};


	/**
	 * Creates a timer task that dismisses the sensing notification and then stops the service.
	 */
	private TimerTask createTimertask() {
		return new TimerTask() {
	        @Override
	        public void run() {

				// Dismissing and nulling under the lock that updateNotification holds means no
				// post can follow the dismissal.
				synchronized (notificationHelperLock) {
					if (notificationHelper != null )
						notificationHelper.dismissSensingNotification();

					notificationHelper = null;
				}
	        	
	        	// Reset so that a later failing start again schedules its own stop in the catch
	        	// block.
	        	endtime = -1;
	        	
	        	SISTeamRecordingService.this.stopSelf();
        		
	        	Log.d(TAG, "Timer task end");

	        }
	    };
	}
	


	void updateNotification(){
		
		
		// With no cached session states, the sending flag keeps its last value.
		if(cachedSessionActive.size() > 0){
			
			// Sending is true only when at least one session is in its zone and tracking is on.
			// For example, one session in its zone while tracking is false gives false.
			boolean active = false;
			
			for(Boolean value : cachedSessionActive.values())
				if(value)
					active = true;
			
			if(active)
				if(active == isTracking())
					active = true;
				else
					active = false;
			
			setSetSending(active);
		}
		
		synchronized (notificationHelperLock) {
			
			if (notificationHelper != null ) {
				NotificationManager mNotificationManager = (NotificationManager) SISTeamRecordingService.this.getSystemService(Context.NOTIFICATION_SERVICE);
				// Reposts under the foreground id, replacing the notification that startForeground
				// showed.
				mNotificationManager.notify(NotificationCreator.FOREGROUND_SERVICE_NOTIFICATION_ID, notificationHelper.getSensingNotification(getSending(), true));
			}
		}
	}
	
	
	void setSetSending(boolean b){
		synchronized (sendingLock) { this.sending = b; }
	}
	boolean getSending(){
		synchronized (sendingLock) { return this.sending; }
	}
	
	
	/**
	 * Written from listener callbacks and read in updateNotification, so both sides go through
	 * trackingLock.
	 */
	public boolean isTracking() {
		synchronized (trackingLock) {
			return tracking;
		}
	}
	public void setTracking(boolean tracking) {
		synchronized (trackingLock) {
			this.tracking = tracking;
		}
	}
	
	
	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy");
		// A pending stop task is cancelled so it does not run after destruction.
		synchronized (lock) {
			if (timer != null)
				timer.cancel();
			timer = null;
		}
		if(sfl != null)
			sfl.unregisterOnSISCommandSFLListener(sflListener);
		super.onDestroy();
	}

	
	
}
