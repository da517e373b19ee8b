/*
 * Schedules periodic uploads of queued location points to the backend and adapts the period to
 * failures. queueLocation turns each Location into a sensing record stored through the DB helper.
 * Once administrative data is set, startUploading arms a Timer whose task takes the queued items,
 * posts them with SISCommandSFLUploadRequest and hands the result to a shared listener. That
 * listener applies back-off, returns or removes the queued items and re-arms the timer, so the
 * loop runs for as long as general location tracking is on. Status signals are posted with
 * SISCommandSFLStatusRequest and use the same listener.
 */
package de.dalnovan.sisframework.sfl.command;

import android.content.Context;
import android.location.Location;

import de.dalnovan.sisframework.SISManager;
import de.dalnovan.sisframework.administrativemanager.CommandData;
import de.dalnovan.sisframework.administrativemanager.SISAdministrativeData;
import de.dalnovan.sisframework.gpl.authenticationmanager.SISAuthenticationManagerImpl;
import de.dalnovan.sisframework.gpl.connectionmanager.requesthandler.OnSISRequestResultListener;
import de.dalnovan.sisframework.gpl.connectionmanager.requesthandler.SISRequest;
import de.dalnovan.sisframework.gpl.connectionmanager.requesthandler.SISResponse;
import de.dalnovan.sisframework.internal.log.SISLog;
import de.dalnovan.sisframework.sfl.command.data.SISCommandStatusData;
import de.dalnovan.sisframework.sfl.command.data.SISCommandStatusUpload;
import de.dalnovan.sisframework.sfl.command.data.SISDataPacketType;
import de.dalnovan.sisframework.sfl.command.data.SISTeamSensingData;
import de.dalnovan.sisframework.sfl.command.data.SISTeamSensingUpload;
import de.dalnovan.sisframework.utils.FileLoggerUtils;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 *  Manages the time for uploading data to backend
 */
class SISCommandSFLUploadHandler {
	
	/**
	 * Storage key for the time of the last successful location upload, written in the success path
	 * and read by getTimeOfLastUpload.
	 */
	private static final String KEY_LAST_UPLOAD_TIME = "KEY_LAST_UPLOAD_TIME";
	private static final String TAG = SISCommandSFLUploadHandler.class.getSimpleName();
	private SISAdministrativeData mAdministrativeData;
	private SISCommandSFLLibraryImpl mCommandLibrary;
	private SISCommandSFLLibraryDBHelper mDBHelper;
	/**
	 * Upload time in seconds of the location request in flight; set just before the request is
	 * queued, then persisted and cleared when that request succeeds.
	 */
	private Double mLastUploadTime;	
	/**
	 * Used as the Timer delay in milliseconds; it starts at the configured team upload interval
	 * and back-off moves it between that value and the maximum interval.
	 */
	private long mCurrentUploadInterval;	
	/**
	 * Guards mCurrentUploadInterval and mFailuresCounter between the network callback and the
	 * timer thread in the back-off methods and getUploadInterval.
	 */
	private Object mLock;
	/**
	 * Serialises cancelling and replacing mUploadTimer, so two callers cannot both leave a pending
	 * timer behind.
	 */
	private Object mUploadTimerLock;
	/**
	 * Failures since the last success; any success sets it back to zero.
	 */
	private int mFailuresCounter;
	private Timer mUploadTimer;
	
	/**
	 * Receives both location uploads and status signals, and every call ends by re-arming the
	 * upload timer with the current, possibly changed, interval.
	 */
	private OnSISRequestResultListener mUploadRequestResultListener = new OnSISRequestResultListener() {

		@Override
		public void onRequestResultReady(SISRequest request,
				SISResponse response) {
			
			try {
				SISLog.d(mCommandLibrary, "UH: onRequestResultReady(): received upload response " + response.getServerReasonPhase());
			} catch (Exception e) {
				e.printStackTrace();
			} 
						
			if (response != null) {
				// Status signals share this listener; only a location upload has queued items and
				// an upload time.
				boolean isLocationUpload = request.getmCustomData() instanceof SISTeamSensingUpload;
				// Failure order: tell listeners, count the failure (which may double the
				// interval), give the taken items back, then report the state change.
				if (response.hasException()) {
					// failure
					SISLog.w(mCommandLibrary, "UH: onRequestResultReady(): increasing failures counter");
					// notify listener
					mCommandLibrary.notifyLibraryListener(new SISCommandSFLListenerHandler() {
						@Override
						public void run(OnSISCommandSFLListener listener) {
							listener.onSISCommandUploadFailed();
					}});
					increaseFailuresCounter();					
					// all items for upload have to be returned
					if (isLocationUpload) {
						// Hands the items taken for this upload back to the queue, so a later
						// timer run can send them again.
						mDBHelper.returnAllForUpload();
					}
					mCommandLibrary.notifyStateChange();
				} else {
					// success
					SISLog.v(mCommandLibrary, "UH: onRequestResultReady()");
					// A success resets the failure count and halves the interval, but never below
					// the configured normal interval.
					decreaseFailureCounter();
					if (isLocationUpload) {
						((SISAuthenticationManagerImpl) SISManager.GetSISAuthenticationManager()).setSerializableObject(mCommandLibrary, KEY_LAST_UPLOAD_TIME, mLastUploadTime);
						mLastUploadTime = null;
					}
					// notify listener
					mCommandLibrary.notifyLibraryListener(new SISCommandSFLListenerHandler() {
						@Override
						public void run(OnSISCommandSFLListener listener) {
							listener.onSISCommandUploadSuccess();
					}});
					if (mCommandLibrary.isLoggingSessionToFile() && isLocationUpload) {
						SISTeamSensingUpload uploadObj = (SISTeamSensingUpload)request.getmCustomData();
						// The file name is suffixed with the upload time in seconds, so each
						// successful upload gets its own log entry.
						FileLoggerUtils.serializeUploadSessionsDataToFile(mCommandLibrary, "Upload" + uploadObj.getUploatTime(), uploadObj);
					}
					if (isLocationUpload) {
						// Queued items are deleted only here, after success; on failure they were
						// returned instead.
						mDBHelper.removeUploaded();
					}
					mCommandLibrary.notifyStateChange();
				}
			}
			// repeat upload loop
			requestUpload(getUploadInterval());
		}
	};
	
	/**
	 * The interval stays 0 and nothing is scheduled until setSISAdministrativeData and
	 * startUploading are called.
	 */
	public SISCommandSFLUploadHandler(Context context, SISCommandSFLLibraryImpl library) {
		mCommandLibrary = library;
		mDBHelper = new SISCommandSFLLibraryDBHelper(context, mCommandLibrary);
		mUploadTimerLock = new Object();
		mLock = new Object();
		mFailuresCounter = 0;
	}
	
	/**
	 * Sets the administrative data
	 * 
	 * @param administrativeData The administrative data for the request
	 */
	public void setSISAdministrativeData(SISAdministrativeData administrativeData) {
		SISLog.d(mCommandLibrary, "UH: setSISAdministrativeData()");
		mAdministrativeData = administrativeData;
	}
	
	/**
	 * Does nothing without administrative data. A call resets the interval to the configured value
	 * and starts the loop, but keeps the current failure count.
	 */
	public void startUploading() {
		if (mAdministrativeData != null) {
			mCurrentUploadInterval = mAdministrativeData.getCommandData().getTeamUploadInterval().intValue();
			requestUpload(mCurrentUploadInterval);
		}
	}
	
	/**
	 * Queues a location for the upload to the backend
	 * 
	 * @param location The location which should be send to the backend
	 * @return true if the location was stored for upload
	 */
	public boolean queueLocation(Location location) {
		SISLog.d(mCommandLibrary, "UH: queueLocation(): location[%s]", location);
		
		// check for consistency
		if (location == null) {
			return false;
		}
		
		//create a SISTeamSensingData object
		SISTeamSensingData data = new SISTeamSensingData();
		// Location time is in milliseconds; it is stored as fractional seconds, e.g. 1500 ms
		// becomes 1.5.
		data.setCreationTime(location.getTime() / 1000.0);
		data.setDevice("android");
		// -1 marks a missing bearing, accuracy or speed; bearing and accuracy are truncated to
		// int, e.g. 12.9 becomes 12.
		data.setHeading(location.hasBearing() ? (int) location.getBearing() : -1);
		data.setLatitude(location.getLatitude());
		data.setLongitude(location.getLongitude());
		data.setPrecision(location.hasAccuracy() ? (int)location.getAccuracy() : -1);
		data.setSpeed(location.hasSpeed() ? (double) location.getSpeed() : -1.0f);
		data.setType(SISDataPacketType.LOCATION);
		return mDBHelper.storeSISTeamSensingData(data);
	}
	
	/**
	 * Returns the stored location data that is ready for upload
	 * 
	 * @return The location data
	 */
	private List<SISTeamSensingData> getLocationDataForUpload() {
		List<SISTeamSensingData> locationData = mDBHelper.getAllItemsForUpload();
		// -1 in the log means the helper returned null rather than an empty list.
		SISLog.d(mCommandLibrary, "UH: getLocationDataForDownload(): size[%d]", (locationData != null) ? locationData.size() : -1);
		return locationData;
	}
	
	/**
	 * Requests an upload
	 * 
	 * @param delay	The delay time until the upload
	 */
	private void requestUpload(final long delay) {
		
		// only while location tracking is active
		if (mCommandLibrary.isGeneralLocationTracked()) {

            // refresh the sessions when none are scheduled and the app is in background
            try {
                // This check only logs; it does not change scheduling.
                if (mCommandLibrary.getActiveRecordingSessions().size() == 0) {
                    SISLog.d(mCommandLibrary, "UH: requestUpload(): Currently no active sessions");
                }

                // With no scheduled sessions and the app in the background, it forces a connection
                // manager update and pushes the fetched sessions into the library. Exceptions are
                // only printed, so the timer is still armed below.
                if (mCommandLibrary.getAllScheduledRecordingSessions().size() == 0) {
                    try {
                        if (SISManager.GetSISActivityManager().isInBackground()) {

                            SISManager.GetSISConnectionManager().requestUpdateImmediately();
                            List session = mCommandLibrary.getSISTeamScheduleDataFromCM().getSessions();
                            mCommandLibrary.updateSessionsState(session);
                            SISLog.d(mCommandLibrary, "UH: requestUpload(): Currently no scheduled sessions");
                            SISLog.d(mCommandLibrary, "UH: requestUpload(): getting Sessions from CM " + session.toString());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

			SISLog.d(mCommandLibrary, "UH: requestUpload(): delay[%d]", delay);
			
			// Cancelling and purging the old timer before making a new one keeps at most one
			// pending upload task. A call made from inside the running task only stops that
			// timer's future runs.
			synchronized (mUploadTimerLock) {
                if (mUploadTimer != null){
                    mUploadTimer.cancel();
                    mUploadTimer.purge();
                }

                mUploadTimer = new Timer();
				// start the timer
				mUploadTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						// Stays true when nothing was sent, so the task re-arms itself with the
						// same delay. When a request is sent, the listener re-arms instead, using
						// the back-off interval.
						boolean requestUpload = true;
						// skip while in offline mode
						if (SISManager.GetSISAuthenticationManager().isOfflineMode()) {
							SISLog.w(mCommandLibrary, "requestUpload(): Offline mode active. Request skipped.");
						} else {							
							mCommandLibrary.notifyStateChange();
							List<SISTeamSensingData> uploadData = getLocationDataForUpload();
							if (uploadData != null && uploadData.size() > 0) {
								SISTeamSensingUpload upload = new SISTeamSensingUpload();
								upload.setData(uploadData);
								// Upload time is wall-clock seconds with a fraction, matching the
								// creation time format of the items.
								upload.setUploadTime(System.currentTimeMillis() / 1000.0);
								upload.setLicenseKey(SISManager.GetSISAuthenticationManager().getLicenseKey());
								upload.setUserKey(mCommandLibrary.getUserKey());
								
								
								SISCommandSFLUploadRequest uploadRequest = new SISCommandSFLUploadRequest(mAdministrativeData.getCommandData().getTeamUploadUrl(), mCommandLibrary.getSharedSecret(), upload);
								// Recorded before the request is queued, so the success path of
								// the listener can persist it.
								mLastUploadTime = upload.getUploatTime();
								SISManager.GetSISConnectionManager().addSISExternalRequest(uploadRequest, mUploadRequestResultListener);
								requestUpload = false;
							} else {
								SISLog.w(mCommandLibrary, "requestUpload(): No data to be send");
							}
						}
						if (requestUpload == true) {
							requestUpload(delay);
						}
					}
				}, delay);
			}
		} else {
			SISLog.d(mCommandLibrary, "UH: requestUpload(): sensing deactivated");
		}
	}

	/**
	 * Return the current upload interval
	 * 
	 * @return The current upload interval.
	 */
	public long getUploadInterval() {
		// Read under mLock, because the listener thread may change the interval at the same
		// moment.
		long value = 0;
		synchronized (mLock) {
			value = mCurrentUploadInterval;
		}
		return value;
	}
	
	/**
	 * Back-off starts only once the count exceeds the configured maximum. With a maximum of 3 and
	 * an interval of 60000, failures one to three keep 60000, the fourth gives 120000 (SLOWDOWN),
	 * and later failures keep doubling until capped at the maximum interval (LIMIT).
	 */
	private void increaseFailuresCounter() {
		synchronized (mLock) {

			// increase counter
			mFailuresCounter++;

			SISLog.w(mCommandLibrary, "UH: increaseFailuresCounter(): fauluresCouner[%d]", mFailuresCounter);

			// check if upload interval should be changed
			CommandData commandData = mAdministrativeData.getCommandData();
			long maxFailuresCounter = commandData.getMaxFailedTeamUploadRequests().intValue();
			long maxInterval = commandData.getMaxTeamUploadInterval().intValue();
			
			if (mFailuresCounter > maxFailuresCounter) {
				SISLog.w(mCommandLibrary, "UH: increaseFailuresCounter(): fauluresCouner[%d > %d], triggering back-off", mFailuresCounter, maxFailuresCounter);
				long newInterval = 2 * mCurrentUploadInterval;
				// When the doubled value passes the cap, the interval is set to the cap and LIMIT
				// is reported, even if it was already at the cap.
				if (newInterval > maxInterval) {
					mCurrentUploadInterval = maxInterval;
					// notify listener
					mCommandLibrary.notifyLibraryListener(new SISCommandSFLListenerHandler() {
						@Override
						public void run(OnSISCommandSFLListener listener) {
							listener.onSISCommandExponentialBackoffAction(SISCommandExponentialBackoffAction.LIMIT);
					}});
				} else {
					mCurrentUploadInterval = newInterval;
					// notify listener
					mCommandLibrary.notifyLibraryListener(new SISCommandSFLListenerHandler() {
						@Override
						public void run(OnSISCommandSFLListener listener) {
							listener.onSISCommandExponentialBackoffAction(SISCommandExponentialBackoffAction.SLOWDOWN);
					}});
				}
			}
			SISLog.w(mCommandLibrary, "UH: increaseFailuresCounter(): interval[%d]", mCurrentUploadInterval);
		}
	}
	
	/**
	 * With a normal interval of 60000 and a current one of 240000, one success gives 120000
	 * (SPEEDUP) and the next gives 60000 (NORMAL, since 60000 <= 60000).
	 */
	private void decreaseFailureCounter() {
		synchronized (mLock) {
			// Reset failure counter
			mFailuresCounter = 0;
			final long normalUploadInterval = mAdministrativeData.getCommandData().getTeamUploadInterval().intValue();

			// speedup
			long newInterval = mCurrentUploadInterval / 2;

			// The same branch snaps an interval below normal, such as the initial 0, back to the
			// normal value.
			if (newInterval <= normalUploadInterval) {
				mCurrentUploadInterval = normalUploadInterval;
				// notify listener
				mCommandLibrary.notifyLibraryListener(new SISCommandSFLListenerHandler() {
					@Override
					public void run(OnSISCommandSFLListener listener) {
						listener.onSISCommandExponentialBackoffAction(SISCommandExponentialBackoffAction.NORMAL);
				}});
			} else {
				mCurrentUploadInterval = newInterval;
				// notify listener
				mCommandLibrary.notifyLibraryListener(new SISCommandSFLListenerHandler() {
					@Override
					public void run(OnSISCommandSFLListener listener) {
						listener.onSISCommandExponentialBackoffAction(SISCommandExponentialBackoffAction.SPEEDUP);
				}});
			}

			SISLog.w(mCommandLibrary, "UH: decreaseFailureCounter(): interval[%d]", mCurrentUploadInterval);
		}
	}
	
	/**
	 * Return timestamp of the last successfull upload
	 * 
	 * @return timestamp or null if no upload was already done
	 */
	public Double getTimeOfLastUpload() {
		// Read back under KEY_LAST_UPLOAD_TIME, which only the success path of a location upload
		// writes.
		Double value = ((SISAuthenticationManagerImpl) SISManager.GetSISAuthenticationManager()).getSerializableObject(mCommandLibrary, KEY_LAST_UPLOAD_TIME, Double.class);
		return value;
	}
	
	/**
	 * Return the number of items in the queue for locations that will be sent back to the backend
	 * 
	 * @return The size of this queue
	 */
	public int getSizeOfBufferQueue() {
		// Delegates to the DB helper, so the count reflects stored items rather than anything held
		// in this object.
		return mDBHelper.getSizeOfBufferQueue();
	}

    /**
     * This function updates status to backend manually
     * Available status: see the STATUS_ constants of {@link SISCommandSFLStatusRequest}
     * @param status please use the above status
     * @param note Short description of what's happening.
     */
    public void sendBackendStatusSignal(String status, String note){
        // The result goes through the shared listener, so a status reply also resets or raises the
        // failure count and restarts the upload timer with the current interval.
        try {
            SISLog.d(mCommandLibrary, "sendBackendStatusSignal: " + status);
            SISCommandStatusUpload statusUpload = new SISCommandStatusUpload();

            SISCommandStatusData statusData = new SISCommandStatusData();
            statusData.setStatus(status);
            statusData.setNote(note);

            statusUpload.setData(new SISCommandStatusData[]{statusData});
            statusUpload.setLicenseKey(SISManager.GetSISAuthenticationManager().getLicenseKey());
            statusUpload.setUserKey(mCommandLibrary.getUserKey());

            String shSecret = mCommandLibrary.getSharedSecret();
            // getData is never null here, so this effectively requires both keys; without them
            // nothing is sent and the current status is left as it was.
            if (statusUpload.getData() != null &&
                    statusUpload.getLicenseKey() != null &&
                    statusUpload.getUserKey() != null) {
                //for production
                SISCommandSFLStatusRequest request = new SISCommandSFLStatusRequest(SISCommandSFLStatusRequest.REQUEST_URL_PRODUCTION, shSecret, statusUpload);

                SISLog.d(SISCommandSFLUploadHandler.class.getSimpleName(), statusUpload.getData().toString());
                // keys are credentials, only log that they are present
                SISLog.d(SISCommandSFLUploadHandler.class.getSimpleName(), "licenseKey: [set]");
                SISLog.d(SISCommandSFLUploadHandler.class.getSimpleName(), "userKey: [set]");

                // Always posts to the production URL, which comes from the sis.commandStatusUrl
                // system property or its default.
                SISManager.GetSISConnectionManager().addSISExternalRequest(request, mUploadRequestResultListener);

                //update status
                if (!status.equals(SISCommandSFLStatusRequest.STATUS_OFFLINE)) {
                    mCommandLibrary.setCurrentStatus(status);
                }
            }
        }catch (Exception e){
            // Any exception while building or queueing the signal is only printed; the caller gets
            // no indication.
            e.printStackTrace();
        }
    }

}
