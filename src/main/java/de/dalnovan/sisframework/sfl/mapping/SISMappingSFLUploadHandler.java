/*
 * Records map statistics events (item info and navigation queries) in a local database, tagged
 * with the latest GPS fix, and uploads them in batches on a one-shot Timer chain.
 * startMapStatisticsUploadProcess registers for location fixes and schedules the first upload.
 * Each timer run either sends the pending batch through the connection manager or schedules the
 * next run itself. When a batch is sent, the response listener adjusts the interval, keeps or
 * returns the batch, and schedules the next run. mUploadTimerLock guards the timer and mLock
 * guards the interval and failure counter. The upload path reads mAdministrativeData, so
 * administrative data must be set before a run fires.
 */
package de.dalnovan.sisframework.sfl.mapping;

import android.content.Context;
import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

import de.dalnovan.sisframework.OnSISSensorManagerLocationListener;
import de.dalnovan.sisframework.SISManager;
import de.dalnovan.sisframework.SISSensorManagerBackgroundMode;
import de.dalnovan.sisframework.SISSensorManagerQoSParams;
import de.dalnovan.sisframework.SISSensorManagerSensingModality;
import de.dalnovan.sisframework.administrativemanager.MapStatisticsData;
import de.dalnovan.sisframework.administrativemanager.SISAdministrativeData;
import de.dalnovan.sisframework.gpl.authenticationmanager.SISAuthenticationManagerImpl;
import de.dalnovan.sisframework.gpl.connectionmanager.requesthandler.OnSISRequestResultListener;
import de.dalnovan.sisframework.gpl.connectionmanager.requesthandler.SISRequest;
import de.dalnovan.sisframework.gpl.connectionmanager.requesthandler.SISResponse;
import de.dalnovan.sisframework.internal.log.SISLog;
import de.dalnovan.sisframework.sfl.mapping.data.SISLocation;
import de.dalnovan.sisframework.sfl.mapping.data.SISMapItem;
import de.dalnovan.sisframework.sfl.mapping.data.SISMapStatisticData;
import de.dalnovan.sisframework.sfl.mapping.data.SISMapStatisticDataType;
import de.dalnovan.sisframework.sfl.mapping.data.SISMapStatisticInfoData;
import de.dalnovan.sisframework.sfl.mapping.data.SISMapStatisticNavData;
import de.dalnovan.sisframework.sfl.mapping.data.SISMapStatisticUploadData;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * @exclude
 */
class SISMappingSFLUploadHandler {

	/**
	 * Key for the time of the last successful upload, kept in the authentication manager's
	 * serializable store and read back by getTimeOfLastUpload.
	 */
	private static final String KEY_LAST_UPLOAD_TIME = "KEY_LAST_UPLOAD_TIME";

	/**
	 * Fix interval passed to the GPS QoS builder when the upload process starts.
	 */
	private static final long LOCATION_FIX_INTERVAL = 5000;

	private SISMappingSFLLibraryImpl mMappingLibrary;

	/**
	 * Queue of statistics records: a batch taken for upload is removed after success or returned
	 * for the next attempt after failure.
	 */
	private SISMappingSFLLibraryDBStatisticsHelper mDBHelper;
	private SISAdministrativeData mAdministrativeData;

	/**
	 * Non-null while the process is active; stop sets it to null, and rescheduleUnlessStopped
	 * checks for that before scheduling again.
	 */
	private Timer mUploadTimer;

	private Object mUploadTimerLock;

	/**
	 * Latest fix from the location listener; it stays null until the first fix, and events
	 * recorded before that get location 0,0.
	 */
	private Location mLocation;

	/**
	 * Delay in milliseconds before the next Timer run; it starts at the administrative interval
	 * and is then doubled or halved by back-off.
	 */
	private long mCurrentUploadInterval;

	/**
	 * Upload time of the batch in flight, in seconds; it is persisted and cleared only when the
	 * response succeeds.
	 */
	private Double mLastUploadTime;
	private Object mLock;
	private int mFailuresCounter;

	public SISMappingSFLUploadHandler(Context context, SISMappingSFLLibraryImpl library) {
		this.mMappingLibrary = library;
		this.mDBHelper = new SISMappingSFLLibraryDBStatisticsHelper(context, this.mMappingLibrary);
		this.mUploadTimerLock = new Object();
		this.mLock = new Object();
		this.mFailuresCounter = 0;

		mDBHelper.vacuum();
	}

	/**
	 * With now true the first run fires at once, otherwise after the current interval. Calling
	 * this again replaces the pending run, because requestUpload cancels the old timer.
	 */
	public synchronized void startMapStatisticsUploadProcess(boolean now) {

		SISSensorManagerQoSParams.Builder builder = new SISSensorManagerQoSParams.Builder(
				SISSensorManagerSensingModality.GPS,
				SISSensorManagerBackgroundMode.ACTIVE_IN_FOREGROUND);
		builder.interval(LOCATION_FIX_INTERVAL);
		SISManager.GetSISSensorManager().registerLocationListener(builder.build(),
				mOnSISSensorManagerLocationListener);

		long delay = now ? 0 : getUploadInterval();

		requestUpload(delay);

		mMappingLibrary.notifyLibraryListener(new SISMappingSFLListenerHandler() {
			@Override
			public void run(OnSISMappingSFLListener listener) {
				listener.onSISMapStatisticsEnabled();

			}
		});
	}

	public synchronized void stopMapStatisticsUploadProcess() {
		synchronized (mUploadTimerLock) {
			if (mUploadTimer != null) {
				mUploadTimer.cancel();
				mUploadTimer.purge();
				mUploadTimer = null;
			}
		}

		SISManager.GetSISSensorManager().unregisterLocationListener(mOnSISSensorManagerLocationListener);

		mMappingLibrary.notifyLibraryListener(new SISMappingSFLListenerHandler() {
			@Override
			public void run(OnSISMappingSFLListener listener) {
				listener.onSISMapStatisticsDisabled();

			}
		});
	}

	public synchronized boolean isMapStatisticsUploadProcessActive() {
		synchronized (mUploadTimerLock) {
			return mUploadTimer != null;
		}
	}

	/**
	 * Only the first call seeds the interval and may start uploading; later calls just swap the
	 * data, so a backed-off interval is kept.
	 */
	public synchronized void setSISAdministrativeData(SISAdministrativeData data) {
		SISLog.d(this.mMappingLibrary, "UH: setSISAdministrativeData()");

		if (this.mAdministrativeData == null) {
			this.mAdministrativeData = data;

			// initial interval is administrative data given interval
			this.mCurrentUploadInterval = (long) this.mAdministrativeData.getMapStatisticsData().getMapStatisticsUploadInterval();
			
			// Starts automatically only when statistics are enabled and the app is in the
			// foreground, with the first upload one interval away.
			if (this.mAdministrativeData.getMapStatisticsData().getMapStatistics()
					&& !SISManager.GetSISActivityManager().isInBackground()) {
				startMapStatisticsUploadProcess(false);
			}
		} else {
			this.mAdministrativeData = data;
		}
	}

	/**
	 * Returns false when item is null or the store fails; nothing is recorded then.
	 */
	public synchronized boolean userQueriedMapItemInfo(SISMapItem item) {
		boolean stored = false;
		SISLocation requestLocation = null;

		if (mLocation != null) {
			requestLocation = new SISLocation(mLocation.getLatitude(), mLocation.getLongitude());
		} else {
			requestLocation = new SISLocation(0.0, 0.0);
		}

		if (item != null) {
			SISMapStatisticInfoData data = new SISMapStatisticInfoData();
			data.setItemId(item.getId());
			data.setMapStatisticDataType(SISMapStatisticDataType.INFO);
			data.setRequestLocation(requestLocation);
			// Seconds as a fraction, e.g. 12345 ms gives 12.345.
			data.setTime(System.currentTimeMillis() / 1000.0);

			stored = mDBHelper.storeSISMapStatisticData(data);
		}

		SISLog.d(this.mMappingLibrary, "UH: userQueriedMapItemInfo(): mapItem[%s]: result[%b]",
				item != null ? item.getId() : null, stored);

		return stored;
	}

	/**
	 * All three arguments must be non-null for a NAVIGATION record to be stored.
	 */
	public synchronized boolean userQueriedMapItemNavigation(SISMapItem item, LatLng startLocation, LatLng targetLocation) {
		boolean stored = false;
		
		SISLog.d(this.mMappingLibrary, "UH: userQueriedMapItemNavigation(): mapItem[%s]",
				item != null ? item.getId() : null);
		
		SISLocation requestLocation = null;

		if (mLocation != null) {
			requestLocation = new SISLocation(mLocation.getLatitude(), mLocation.getLongitude());
		} else {
			requestLocation = new SISLocation(0.0, 0.0);
		}

		if (item != null && startLocation != null && targetLocation != null) {
			SISMapStatisticNavData data = new SISMapStatisticNavData();
			data.setItemId(item.getId());
			data.setMapStatisticDataType(SISMapStatisticDataType.NAVIGATION);
			data.setRequestLocation(requestLocation);
			data.setTime(System.currentTimeMillis() / 1000.0);
			data.setStartLocation(new SISLocation(startLocation.latitude, startLocation.longitude));
			data.setTargetLocation(new SISLocation(targetLocation.latitude, targetLocation.longitude));
			
			stored = mDBHelper.storeSISMapStatisticData(data);
		}

		return stored;
	}

	/**
	 * The helper may return null, which is logged as size -1 and treated by the caller like an
	 * empty batch.
	 */
	private List<SISMapStatisticData> getStatisticsDataForUpload() {

		List<SISMapStatisticData> list = mDBHelper.getAllItemsForUpload();

		SISLog.d(this.mMappingLibrary, "UH: getStatisticsDataForUpload(): size[%d]", list != null ? list.size()
				: -1);

		return list;
	}

	/**
	 * Cancelling any existing timer first means at most one run is ever pending; each schedule is
	 * one-shot, and the chain goes on only through rescheduleUnlessStopped.
	 */
	private void requestUpload(long timeDelay) {
		SISLog.d(this.mMappingLibrary, "UH: requestUpload(): delay[%d]", timeDelay);
		synchronized (mUploadTimerLock) {

			if (mUploadTimer != null) {
				mUploadTimer.cancel();
				mUploadTimer.purge();
			}

			// set up a new timer
			mUploadTimer = new Timer();
			mUploadTimer.schedule(new TimerTask() {

				@Override
				public void run() {

					// Offline mode and an empty batch keep this true, so the task schedules
					// itself. Once a request is sent, the response listener does the rescheduling
					// instead, which keeps a single chain.
					boolean reschedule = true;

					if (SISManager.GetSISAuthenticationManager().isOfflineMode()) {
						SISLog.w(mMappingLibrary, "requestUpload(): Offline mode active. Request skipped.");
						reschedule = true;
					} else {
						// trigger state change in library
						mMappingLibrary.notifyStateChange();

						List<SISMapStatisticData> list = getStatisticsDataForUpload();

						if (list != null && list.size() > 0) {

							reschedule = false;

							SISMapStatisticUploadData uploadData = new SISMapStatisticUploadData();

							uploadData.setStatisticData(list);
							uploadData.setUploadTime(System.currentTimeMillis() / 1000.0);
							uploadData.setLicenseKey(SISManager.GetSISAuthenticationManager().getLicenseKey());
							uploadData.setUserId(SISManager.GetSISAuthenticationManager().getUserId());

							SISRequest request = new SISMappingSFLUploadRequest(mAdministrativeData
									.getMapStatisticsData().getMapStatisticsUploadUrl(), uploadData);

							// Kept so the success path can persist the time of the batch it
							// confirms.
							mLastUploadTime = uploadData.getUploadTime();

							// Asynchronous; the outcome arrives in mUploadRequestResultListener.
							SISManager.GetSISConnectionManager().addSISExternalRequest(request,
									mUploadRequestResultListener);

						} else {
							SISLog.w(mMappingLibrary, "requestUpload(): No data to be send");
						}
					}

					if (reschedule) {
						// This runs inside the current timer's task, so cancelling that timer lets
						// this run finish while the new Timer carries the next one.
						rescheduleUnlessStopped();
					}
				}

			}, timeDelay);
		}
	}

	/**
	 * Schedules the next upload with the possibly changed interval, unless the upload process was
	 * stopped meanwhile (stopMapStatisticsUploadProcess clears the timer).
	 */
	private void rescheduleUnlessStopped() {
		synchronized (mUploadTimerLock) {
			if (mUploadTimer != null) {
				requestUpload(getUploadInterval());
			}
		}
	}

	/**
	 * Read under mLock because back-off changes the interval from the response callback.
	 */
	public long getUploadInterval() {

		long uploadInterval = 0;
		
		synchronized (mLock) {
			uploadInterval = mCurrentUploadInterval; 
		}

		return uploadInterval;
	}

	/**
	 * Administrative interval, used as the floor when a success halves the interval.
	 */
	private long getDefaultUploadInterval() {

		long defaultInterval = mAdministrativeData.getMapStatisticsData().getMapStatisticsUploadInterval();

		SISLog.d(mMappingLibrary, "UH: getDefaultUploadInterval(): interval[%d]", defaultInterval);
		
		return defaultInterval;
	}

	/**
	 * Back-off starts only once the counter exceeds the configured maximum. The counter is reset
	 * only on success, so every further failure doubles again. It is capped at the maximum
	 * administrative interval. Example: interval 300, cap 1000 gives 600 (SLOWDOWN), then 1200 >
	 * 1000 gives 1000 (LIMIT). An interval of 0 stays 0.
	 */
	private void increaseFailuresCounter() {
		
		synchronized (mLock) {
			this.mFailuresCounter++;

			SISLog.w(this.mMappingLibrary, "UH: increaseFailuresCounter(): fauluresCouner[%d]",
					this.mFailuresCounter);
			MapStatisticsData mapStatisticsData = this.mAdministrativeData.getMapStatisticsData();

			long maxFail = (long) mapStatisticsData.getMaxFailedMapStatisticsUploadRequests();
			long maxIntervall = (long) mapStatisticsData.getMaxMapStatisticsUploadInterval();

			// E.g. with max 3, failures 1 to 3 leave the interval unchanged and the fourth doubles
			// it.
			if (this.mFailuresCounter > maxFail) {
				SISLog.w(this.mMappingLibrary, "UH: increaseFailuresCounter(): fauluresCouner[%d > %d], triggering back-off",
						this.mFailuresCounter, maxFail);
				
				long newIntervall = mCurrentUploadInterval * 2;

				if (newIntervall > maxIntervall) {
					this.mCurrentUploadInterval = maxIntervall;
					mMappingLibrary.notifyLibraryListener(new SISMappingSFLListenerHandler() {

						@Override
						public void run(OnSISMappingSFLListener listener) {
							listener.onSISMapExponentialBackoffAction(SISMappingExponentialBackoffAction.LIMIT);
							
						}
					});
				} else {
					this.mCurrentUploadInterval = newIntervall;
					mMappingLibrary.notifyLibraryListener(new SISMappingSFLListenerHandler() {
					
						@Override
						public void run(OnSISMappingSFLListener listener) {
							listener.onSISMapExponentialBackoffAction(SISMappingExponentialBackoffAction.SLOWDOWN);
						}
					});
				}
			}
	
			SISLog.w(this.mMappingLibrary, "UH: increaseFailuresCounter(): interval[%d]",
					this.mCurrentUploadInterval);
		}
	}

	/**
	 * Resets the failure count and halves the interval, but never below the administrative
	 * default. E.g. default 300: 1000 gives 500 (SPEEDUP), then 250 ≤ 300 gives 300 (NORMAL).
	 * NORMAL is also reported when the interval is already at the default.
	 */
	private void decreaseFailureCounter() {
		
		synchronized (mLock) {
			this.mFailuresCounter = 0;

			long minIncreaseIntervall = getDefaultUploadInterval();

			long halfIntervall = mCurrentUploadInterval / 2;

			if (halfIntervall <= minIncreaseIntervall) {
				this.mCurrentUploadInterval = minIncreaseIntervall;
				mMappingLibrary.notifyLibraryListener(new SISMappingSFLListenerHandler() {
					
					@Override
					public void run(OnSISMappingSFLListener listener) {
						listener.onSISMapExponentialBackoffAction(SISMappingExponentialBackoffAction.NORMAL);
						
					}
				});
			} else {
				this.mCurrentUploadInterval = halfIntervall;
				mMappingLibrary.notifyLibraryListener(new SISMappingSFLListenerHandler() {
					
					@Override
					public void run(OnSISMappingSFLListener listener) {
						listener.onSISMapExponentialBackoffAction(SISMappingExponentialBackoffAction.SPEEDUP);		
					}
				});
			}

			SISLog.w(this.mMappingLibrary, "UH: decreaseFailureCounter(): interval[%d]",
					this.mCurrentUploadInterval);
		}
	}

	/**
	 * Reads the persisted time of the last successful upload, in seconds.
	 */
	public Double getTimeOfLastUpload() {
		return ((SISAuthenticationManagerImpl) SISManager.GetSISAuthenticationManager()).getSerializableObject(
				mMappingLibrary, KEY_LAST_UPLOAD_TIME, Double.class);
	}

	/**
	 * Runs once per sent batch and decides the batch's fate and the next interval before it
	 * schedules the next run.
	 */
	private OnSISRequestResultListener mUploadRequestResultListener = new OnSISRequestResultListener() {

		@Override
		public void onRequestResultReady(SISRequest request, SISResponse response) {
			SISLog.d(mMappingLibrary, "UH: onRequestResultReady(): received upload response");

			// A null response changes neither the queue nor the interval; only the rescheduling
			// below takes place.
			if (response != null) {
				if (response.hasException()) {
					SISLog.w(mMappingLibrary, "UH: onRequestResultReady(): increasing failures counter");

					mMappingLibrary.notifyLibraryListener(new SISMappingSFLListenerHandler() {
						
						@Override
						public void run(OnSISMappingSFLListener listener) {
							listener.onSISMapStatisticsUploadFailed();
						}
					});
					
					// increase counter for exponential backoff
					increaseFailuresCounter();

					// The failed batch goes back into the queue, so the next run sends it again
					// along with any newer records.
					mDBHelper.returnAllForUpload();

					// trigger state change in library
					mMappingLibrary.notifyStateChange();
				} else {
					SISLog.v(mMappingLibrary, "UH: onRequestResultReady()");

					// decrease counter for exponential backoff
					decreaseFailureCounter();

					((SISAuthenticationManagerImpl) SISManager.GetSISAuthenticationManager()).setSerializableObject(
							mMappingLibrary, KEY_LAST_UPLOAD_TIME, mLastUploadTime);
					
					// Cleared so that a later success cannot persist a time from an earlier batch.
					mLastUploadTime = null;
					
					mMappingLibrary.notifyLibraryListener(new SISMappingSFLListenerHandler() {
						
						@Override
						public void run(OnSISMappingSFLListener listener) {
							listener.onSISMapStatisticsUploadSuccess();
						}
					});
							
					// Drops only the records that were part of the confirmed batch.
					mDBHelper.removeUploaded();
					
					// trigger state change in library
					mMappingLibrary.notifyStateChange();
				}
			}

			// Reschedules with the possibly changed interval, whatever the outcome.
			rescheduleUnlessStopped();
		}

	};
	/**
	 * Only caches the fix, which the record methods read; it is registered in start and
	 * unregistered in stop.
	 */
	private OnSISSensorManagerLocationListener mOnSISSensorManagerLocationListener = new OnSISSensorManagerLocationListener() {

		@Override
		public void onLocationReady(Location location) {
			SISLog.d(mMappingLibrary, "onLocationReady()");
			mLocation = location;
		}
	};

	/**
	 * Number of records waiting in the local queue.
	 */
	public synchronized int getSizeOfBufferQueue() {
		return mDBHelper.getSizeOfBufferQueue();
	}

}
