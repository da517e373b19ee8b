package de.dalnovan.sisframework.sfl.command;

import android.content.Context;

import de.dalnovan.sisframework.SISManager;
import de.dalnovan.sisframework.administrativemanager.CommandData;
import de.dalnovan.sisframework.administrativemanager.SISAdministrativeData;
import de.dalnovan.sisframework.gpl.authenticationmanager.SISAuthenticationManagerImpl;
import de.dalnovan.sisframework.gpl.connectionmanager.requesthandler.OnSISRequestResultListener;
import de.dalnovan.sisframework.gpl.connectionmanager.requesthandler.SISRequest;
import de.dalnovan.sisframework.gpl.connectionmanager.requesthandler.SISResponse;
import de.dalnovan.sisframework.internal.log.SISLog;
import de.dalnovan.sisframework.sfl.command.data.SISReport;
import de.dalnovan.sisframework.sfl.command.data.SISReportUploadData;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Upload handler for uploading {@link SISReport}s to server.
 * There will be a timed upload in regular intervals (set in SISAdministrativeData from server) but also 'questionnaire' {@link SISReport}s have a higher 
 * upload priority and will be send immediately.
 * All {@link SISReport}s will be saved in a reportUploadBuffer. 
 * All data of this buffer will be uploaded at the same time in one upload.
 * If an upload was successful, then the LAST_UPLOAD is saved via the {@link SISAuthenticationManagerImpl}
 * and the uploaded reports are removed from the upload buffer.
 * 
 *
 */
public class SISCommandReportUploadHandler{
	/**
	 * Storage key for the last successful upload time. Changing it makes values stored under the
	 * old key unreachable.
	 */
	private static final String KEY_LAST_UPLOAD_TIME = "KEY_LAST_REPORT_UPLOAD_TIME";
	
	private SISAdministrativeData mAdministrativeData;
	private SISCommandSFLLibraryImpl mCommandLibrary;
	/**
	 * Set when a request is sent, stored on success, then reset to null.
	 */
	private Double mLastUploadTime = null;
	private Timer mUploadTimer;
	/**
	 * Milliseconds, because it is passed to Timer.schedule as the delay.
	 */
	private long mCurrentUploadInterval;
	private Object mUploadTimerLock;
	/**
	 * mLock guards the interval and the failure counter. mUploadTimerLock only guards replacing
	 * the timer.
	 */
	private Object mLock;
	private int mFailuresCounter;
	/**
	 * True from sending an upload until its result. Its reports are still in the buffer then, so
	 * no second upload is sent; the result schedules the next one.
	 */
	private volatile boolean mUploadInFlight = false;
	
	/**
	 * List of all {@link SISReport}s which are ready for upload.
	 */
	private ArrayList<SISReport> mUploadBuffer = new ArrayList<SISReport>();
	
	public SISCommandReportUploadHandler(Context context, SISCommandSFLLibraryImpl commandLibrary) {
		mCommandLibrary = commandLibrary;
		mUploadTimerLock = new Object();
		mLock = new Object();
		mFailuresCounter = 0;
	}
	
	/**
	 * Sets the SISAdministrativeData, this is needed to request an upload
	 * @param administrativeData
	 */
	public void setSISAdministrativeData(SISAdministrativeData administrativeData) {
		SISLog.d(mCommandLibrary, "URH: setSISAdministrativeData()");
		mAdministrativeData = administrativeData;
	}
	
	/**
	 * Start the upload process
	 */
	public void startUploading() {
		// Nothing is scheduled until setSISAdministrativeData has been called.
		if(mAdministrativeData != null) {
			mCurrentUploadInterval = mAdministrativeData.getCommandData().getTeamUploadInterval().intValue();
			requestUpload(mCurrentUploadInterval);
		}
	}
	
	/**
	 * Request a timed upload
	 * @param uploadDelay
	 */
	private void requestUpload(final long uploadDelay) {
		SISLog.d(mCommandLibrary, "URH: requestUpload(): delay[%d]", uploadDelay);
		synchronized (mUploadTimerLock) {
			// The previous timer is cancelled first, so only one upload is ever pending. A later
			// request, such as the 250 ms immediate upload, replaces an earlier one.
			if(mUploadTimer != null) {
				mUploadTimer.cancel();
				mUploadTimer.purge();
			}
			mUploadTimer = new Timer();
			mUploadTimer.schedule(new TimerTask() {
				
				@Override
				public void run() {
					boolean rescheduleUpload = false;
			        // When offline or when the buffer is empty, the retry uses the same delay
			        // rather than the current interval.
			        boolean offlineModeActive = SISManager.GetSISAuthenticationManager().isOfflineMode();
			        if(offlineModeActive) {
			        	SISLog.w(mCommandLibrary, "requestUpload(): Offline mode active. Request skipped.");
			        	rescheduleUpload = true;
			        }
			        else{
			        	mCommandLibrary.notifyStateChange();
			        	if(mUploadInFlight) {
			        		// Its result schedules the next upload.
			        	}
			        	else if(mUploadBuffer.size() > 0){
							// copy the upload buffer to prevent inconsistencies through parallel changes
							SISReportUploadData reportUploadData = new SISReportUploadData();
			        		// The snapshot is sent. Reports added after this point wait for the
			        		// next upload.
			        		synchronized (mUploadBuffer) {
			        			reportUploadData.setData((ArrayList<SISReport>) mUploadBuffer.clone());
			        		}
							
							// put license- and userKey into the upload data
							reportUploadData.setLicenseKey(SISManager.GetSISAuthenticationManager().getLicenseKey());
							reportUploadData.setUserKey(mCommandLibrary.getUserKey());
			
							SISCommandSFLReportUploadRequest request = new SISCommandSFLReportUploadRequest(mAdministrativeData.getCommandData().getTeamReportUrl(),
		    						mCommandLibrary.getSharedSecret(),
		    						reportUploadData);
		    				
		    				// Adding 0d widens the long to double so it can be boxed into the
		    				// Double field.
		    				mLastUploadTime = System.currentTimeMillis() + 0d;
		    				mUploadInFlight = true;
		    				// No timer is rescheduled here. The next timed upload is scheduled
		    				// only from the result listener.
		    				SISManager.GetSISConnectionManager().addSISExternalRequest(request, mUploadRequestResultListener);
			        	}
			        	else{
			        		SISLog.w(mCommandLibrary, "requestUpload(): No data to be send");
			        		rescheduleUpload = true;
			        	}
			        }
			        
			        if(rescheduleUpload) {
				        requestUpload(uploadDelay);
			        }
				}
			}, uploadDelay);
		}
	}
	
	private OnSISRequestResultListener mUploadRequestResultListener = new OnSISRequestResultListener() {
		@Override
		public void onRequestResultReady(SISRequest request, final SISResponse response) {
			// A null response changes neither the counter nor the buffer, but the upload is still
			// rescheduled.
			SISLog.d(mCommandLibrary, "URH: onRequestResultReady(): received upload response " + (response != null ? response.getServerReasonPhase() : null));
    		// Reports added while a successful upload was in flight are left, and go out at once.
    		boolean reportsWaiting = false;
    		// handle the result of the most recent upload
    		if(response != null) {
	    		if(response.hasException()) {
	    			SISLog.w(mCommandLibrary, "URH: onRequestResultReady(): increasing failures counter");
	    			mCommandLibrary.notifyLibraryListener(new SISCommandSFLListenerHandler() {
	    				
	    				@Override
	    				public void run(OnSISCommandSFLListener listener) {
	    					listener.onSISCommandReportUploadFailed(response.getServerResponseCode() + " " + response.getServerReasonPhase());
	    				}
	    			});
	    			increaseFailuresCounter();
	    			mCommandLibrary.notifyStateChange();
	    		} else {
		    		SISLog.v(mCommandLibrary, "URH: onRequestResultReady()");
		    		// decrease failures counter when upload was successful
		    		decreaseFailureCounter();
		    		
		    		//save current uploadTime via the SISAuthenticationManager
		    		((SISAuthenticationManagerImpl)SISManager.GetSISAuthenticationManager()).setSerializableObject(mCommandLibrary, KEY_LAST_UPLOAD_TIME, mLastUploadTime);
		    		mLastUploadTime = null; //reset for the next upload
		    		
		    		mCommandLibrary.notifyLibraryListener(new SISCommandSFLListenerHandler() {
		    			
		    			@Override
		    			public void run(OnSISCommandSFLListener listener) {
		    				listener.onSISCommandReportUploadSuccess();
		    			}
		    		});
		    		
		    		// delete uploaded data
		    		SISReportUploadData uploadData = (SISReportUploadData) request.getmCustomData();
		    		synchronized (mUploadBuffer) {
		    			for(SISReport dataRecord : uploadData.getData()) {
		    				mUploadBuffer.remove(dataRecord);
		    			}
		    			reportsWaiting = !mUploadBuffer.isEmpty();
		    		}
		    		mCommandLibrary.notifyStateChange();
	    		}
	    	}
    		// Rescheduled after every result, using the interval just adjusted by the back-off.
    		mUploadInFlight = false;
    		requestUpload(reportsWaiting ? 250 : getUploadInterval());
		}
	};
	
	/**
	 * Upload a {@link SISReport} immediately.
	 * This is used for {@link SISReport}s with the info of questionnaires as a high priority upload
	 * @param questionnaireUploadData
	 */
	public void requestImmediateUpload(SISReport questionnaireUploadData) {
		// add the given data to the upload buffer
		synchronized (mUploadBuffer) {
			mUploadBuffer.add(questionnaireUploadData);
		}

		// trigger the prompt upload of this data
		requestUpload(250);	
	}
	
	public long getUploadInterval() {
		synchronized (mLock) {
			return mCurrentUploadInterval;
		}
	}
	
	/**
	 * The interval doubles only once failures exceed the maximum. Example: with max 3 and 60000
	 * ms, failures 1 to 3 keep 60000, the 4th gives 120000 and the 5th gives 240000.
	 */
	private void increaseFailuresCounter() {
		synchronized (mLock) {
			mFailuresCounter++;
			SISLog.w(mCommandLibrary, "URH: increaseFailuresCounter(): fauluresCouner[%d]", mFailuresCounter);
			
			CommandData commandData = mAdministrativeData.getCommandData();
			long maxFailuresForBackOff = commandData.getMaxFailedTeamUploadRequests().intValue();
			long maxUploadInterval = commandData.getMaxTeamUploadInterval().intValue();
			if(mFailuresCounter > maxFailuresForBackOff) {
				//back-off routine
				SISLog.w(mCommandLibrary, "URH: increaseFailuresCounter(): fauluresCouner[%d > %d], triggering back-off", mFailuresCounter, maxFailuresForBackOff);
				mCurrentUploadInterval = mCurrentUploadInterval * 2;
				// Once the interval is capped, every further failure sends LIMIT again.
				if(mCurrentUploadInterval > maxUploadInterval){
					mCurrentUploadInterval = maxUploadInterval;
					mCommandLibrary.notifyLibraryListener(new SISCommandSFLListenerHandler() {
						
						@Override
						public void run(OnSISCommandSFLListener listener) {
							listener.onSISCommandExponentialBackoffAction(SISCommandExponentialBackoffAction.LIMIT);
						}
					});
				}
				else {
					mCommandLibrary.notifyLibraryListener(new SISCommandSFLListenerHandler() {
						
						@Override
						public void run(OnSISCommandSFLListener listener) {
							listener.onSISCommandExponentialBackoffAction(SISCommandExponentialBackoffAction.SLOWDOWN);
						}
					});
				}
			}
			SISLog.w(mCommandLibrary, "URH: increaseFailuresCounter(): interval[%d]", mCurrentUploadInterval);
		}
	}
	
	/**
	 * A success resets the counter to zero but halves the interval only one step. Example: with a
	 * base of 60000 ms, 240000 becomes 120000 (SPEEDUP), then 60000 (NORMAL).
	 */
	private void decreaseFailureCounter() {
		synchronized (mLock) {
			mFailuresCounter = 0;
			long uploadInterval = mAdministrativeData.getCommandData().getTeamUploadInterval().intValue();
			mCurrentUploadInterval = mCurrentUploadInterval / 2;
			
			// The interval never drops below the team upload interval. At the base interval,
			// halving and clamping sends NORMAL again.
			if(mCurrentUploadInterval <= uploadInterval) {
				mCurrentUploadInterval = uploadInterval;
				mCommandLibrary.notifyLibraryListener(new SISCommandSFLListenerHandler() {
					
					@Override
					public void run(OnSISCommandSFLListener listener) {
						listener.onSISCommandExponentialBackoffAction(SISCommandExponentialBackoffAction.NORMAL);
					}
				});
			}
			else {
				mCommandLibrary.notifyLibraryListener(new SISCommandSFLListenerHandler() {
					
					@Override
					public void run(OnSISCommandSFLListener listener) {
						listener.onSISCommandExponentialBackoffAction(SISCommandExponentialBackoffAction.SPEEDUP);
					}
				});
			}
			SISLog.w(mCommandLibrary, "URH: decreaseFailureCounter(): interval[%d]", mCurrentUploadInterval);
		}
	}
	
	/**
	 * Gives length of data in upload buffer
	 * @return number of reports waiting for upload
	 */
	public int getSizeOfBufferQueue(){
		return mUploadBuffer.size();
	}
	
	/**
	 * Get the time of the last successful upload
	 * @return time of the last successful upload, in milliseconds
	 */
	public Double getTimeOfLastUpload() {
		// Reads the value stored under KEY_LAST_UPLOAD_TIME after each successful upload, not
		// mLastUploadTime.
		return ((SISAuthenticationManagerImpl)SISManager.GetSISAuthenticationManager()).getSerializableObject(mCommandLibrary, KEY_LAST_UPLOAD_TIME, Double.class);
	}
	
	private List<SISReport> getLocationDataForUpload() {
		return null;
	}
}
