/*
 * Keeps a local store of broadcast and location based messages and their channels in step with the
 * connection manager, and watches the device location to flag stored location based messages whose
 * zones are entered while their schedule is active. One shared instance comes from getInstance;
 * initialize must succeed before the query methods return data, and release undoes the
 * registrations. New data flows from the connection manager data-type listeners through the
 * updateWith... methods into the database helpers. Location fixes from the foreground, background
 * and push-triggered listeners reach mLocationListner, directly or after a threshold check, which
 * marks hits and notifies weakly held listeners. The background tracking mode, precision and
 * activity time are kept in shared preferences and decide when background sensing runs and when a
 * timer stops it.
 */
package de.dalnovan.sisframework.sfl.messaging;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Build;

import androidx.core.content.ContextCompat;

import de.dalnovan.sisframework.DataType;
import de.dalnovan.sisframework.DataTypeParser;
import de.dalnovan.sisframework.DataTypeParserResult;
import de.dalnovan.sisframework.OnDataTypeListener;
import de.dalnovan.sisframework.OnSISSensorManagerLocationListener;
import de.dalnovan.sisframework.SISActivityObserver;
import de.dalnovan.sisframework.SISManager;
import de.dalnovan.sisframework.SISSensorManagerBackgroundMode;
import de.dalnovan.sisframework.SISSensorManagerQoSParams;
import de.dalnovan.sisframework.SISSensorManagerSensingModality;
import de.dalnovan.sisframework.SISStatus;
import de.dalnovan.sisframework.administrativemanager.SISAdministrativeData;
import de.dalnovan.sisframework.administrativemanager.SISAdministrativeDataType;
import de.dalnovan.sisframework.gpl.connectionmanager.SISConnectionManagerImpl;
import de.dalnovan.sisframework.gpl.sensormanager.SISLocationUtils;
import de.dalnovan.sisframework.internal.activitymanager.SISActivityManagerImpl;
import de.dalnovan.sisframework.internal.log.SISLog;
import de.dalnovan.sisframework.sfl.messaging.data.SISBroadcastMessage;
import de.dalnovan.sisframework.sfl.messaging.data.SISBroadcastMessageData;
import de.dalnovan.sisframework.sfl.messaging.data.SISBroadcastMessageDataType;
import de.dalnovan.sisframework.sfl.messaging.data.SISChannel;
import de.dalnovan.sisframework.sfl.messaging.data.SISChannelDeletionDataType;
import de.dalnovan.sisframework.sfl.messaging.data.SISDeletionsInfo;
import de.dalnovan.sisframework.sfl.messaging.data.SISLocationBasedMessage;
import de.dalnovan.sisframework.sfl.messaging.data.SISLocationBasedMessageData;
import de.dalnovan.sisframework.sfl.messaging.data.SISLocationBasedMessageDataType;
import de.dalnovan.sisframework.sfl.messaging.data.SISMessage;
import de.dalnovan.sisframework.sfl.messaging.utility.IUtilityAction;
import de.dalnovan.sisframework.utils.SISAlarmManagerUtils;
import de.dalnovan.sisframework.utils.SISScheduleUtils;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import net.fortuna.ical4j.filter.Filter;
import net.fortuna.ical4j.filter.PeriodRule;
import net.fortuna.ical4j.filter.Rule;
import net.fortuna.ical4j.model.Component;
import net.fortuna.ical4j.model.Date;
import net.fortuna.ical4j.model.DateTime;
import net.fortuna.ical4j.model.Dur;
import net.fortuna.ical4j.model.Period;

/**
 * Messaging library implementation that stores broadcast and location based
 * messages and tracks the device location to detect message hits.
 */
class SISMessagingSFLLibraryImpl extends SISMessagingSFLLibrary {

	// 10s
	private static final long FOREGROUND_LOCATION_INTERVAL = 10000;
	/**
	 * Context handed to getInstance on first use; every database helper, preference read and
	 * service start goes through it.
	 */
	private Context mAppContext;
	/**
	 * Holds the ETags of the last incremental downloads, so each fetch from the connection manager
	 * only asks for data newer than the previous one.
	 */
	private SISMessagingSFLModulePrefs mModulePrefs;

	/**
	 * Set only at the end of a successful initialize and cleared by release; the public getters
	 * return null or -1 while it is false.
	 */
	private boolean mIsInitialized;

	/**
	 * Latest administrative settings; initialize fails if none can be parsed, and the
	 * administrative listener only replaces them when a new payload parses to a non-null value.
	 */
	private SISAdministrativeData mAdministrativeData;

	/**
	 * Moment the displaying loop was last started; the foreground observer compares it with today
	 * to decide whether the loop must be restarted for a new day.
	 */
	private Calendar mLastMessagesCheckDate;

	/**
	 * Registered with GPS at the foreground interval while the displaying loop runs; null when not
	 * registered.
	 */
	private OnSISSensorManagerLocationListener mLocationListenerForeground;
	/**
	 * Background listener; it is replaced by ALWAYS_ON setup, by push handling and by scheduled
	 * checks, and timers unregister it when sensing should stop.
	 */
	private OnSISSensorManagerLocationListener mLocationListenerBackground;

	/**
	 * Weak references let registered listeners be collected; cleared entries are pruned whenever
	 * the list is iterated.
	 */
	private List<WeakReference<OnSISMessagingSFLMessagesListener>> mOnSISMessagingSFLMessagesListeners;

	private static final String VERSION = "0.1a";

	/**
	 * Sorts unhit location based messages into those to show within the next day and those with no
	 * occurrence left in the far future. Both filters are built once from the same UTC start time
	 * in the constructor, so one handler should serve a single iteration.
	 */
	private class SISLocationBasedMessageDateFilterHandler implements
			SISLocationBasedMessageIterationHandler {

		/**
		 * Matches VEVENT components that have an occurrence overlapping the 24 hours starting at
		 * construction time.
		 */
		private Filter mFilter;

		private List<SISLocationBasedMessage> mLocationBasedMessages;

		/**
		 * Same start as mFilter but spans VALIDATION_DAYS_LIMIT days, so a calendar that fails it
		 * has no occurrence left to show.
		 */
		private Filter mFutureFilter;

		/**
		 * Messages collected here are deleted by getLocationBasedMessagesForToday after the
		 * iteration.
		 */
		private List<SISLocationBasedMessage> mOldLocationBasedMessages;

		public SISLocationBasedMessageDateFilterHandler() {

			// UTC is set so both periods start from the same absolute instant regardless of the
			// device time zone.
			DateTime currentTime = new DateTime(new Date());
			// set timezone to utc
			currentTime.setUtc(true);
			// A Dur of one day; with the start at 10:00, any event overlapping 10:00 to 10:00 the
			// next day puts the message in the current list.
			Period period = new Period(currentTime, new Dur(1, 0, 0, 0));
			Rule[] rules = { new PeriodRule(period) };
			mFilter = new Filter(rules, Filter.MATCH_ANY);
			mLocationBasedMessages = new ArrayList<SISLocationBasedMessage>();

			// get old messages
			period = new Period(currentTime, new Dur(VALIDATION_DAYS_LIMIT, 0,
					0, 0));
			// A second rule array is built because the first one is held by mFilter.
			rules = new Rule[] { new PeriodRule(period) };
			mFutureFilter = new Filter(rules, Filter.MATCH_ANY);
			mOldLocationBasedMessages = new ArrayList<SISLocationBasedMessage>();

		}

		/**
		 * Called once per message row; a message lands in at most one list, and a scheduled
		 * message with occurrences only beyond the next day but within the limit lands in neither.
		 */
		@Override
		public void handleSISLocationBasedMessageIteration(
				SISLocationBasedMessage pAISLocationBasedMessage) {

			// Stays true until the message is found in today's window; then the future check is
			// skipped.
			boolean putToCurrentMessages = true;
			net.fortuna.ical4j.model.Calendar calendar = pAISLocationBasedMessage.getCalendar();
			// Only VEVENT components are checked, so a calendar with other components only never
			// counts as today.
			if (calendar != null) {
				@SuppressWarnings("unchecked")
				Collection<Component> components = calendar
						.getComponents(Component.VEVENT);
				@SuppressWarnings("unchecked")
				Collection<Component> result = mFilter.filter(components);
				// A null or empty filter result means no event overlaps the next 24 hours.
				if (result != null && result.size() > 0) {
					mLocationBasedMessages.add(pAISLocationBasedMessage);
					putToCurrentMessages = false;
				}
				// Example: an event that ended last week fails both filters and the message is
				// added to the old list; an event next month fails only the first and is kept in
				// neither.
				if (putToCurrentMessages) {
					result = mFutureFilter.filter(components);
					if (result == null || result.size() == 0) {
						mOldLocationBasedMessages.add(
								pAISLocationBasedMessage);
					}
				}
			} else {
				// Messages without a calendar have no time restriction and are always treated as
				// current.
				mLocationBasedMessages.add(pAISLocationBasedMessage);
			}

		}

		/**
		 * Returns the live list, not a copy; callers see every message added during the iteration.
		 */
		public List<SISLocationBasedMessage> getFilteredMessages() {
			return mLocationBasedMessages;
		}
		
		public List<SISLocationBasedMessage> getOldMessages(){
			return mOldLocationBasedMessages;
		}
	}

	/**
	 * Days spanned by mFutureFilter; messages with nothing scheduled inside this span are
	 * considered old.
	 */
	private static final int VALIDATION_DAYS_LIMIT = 36500; // 100 years

	/**
	 * 10000 ms between background fixes, the same rate as the foreground interval.
	 */
	protected static final long BACKGROUND_LOCATION_INTERVAL = 1000*10;

	/**
	 * Created lazily by the synchronized getInstance; also passed to the threshold test in the
	 * push listener.
	 */
	private static SISMessagingSFLLibraryImpl mInstance = null;

	/**
	 * Guards only the empty-list check in startLocationBasedMessageDisplayingLoop; no other code
	 * in this class takes it.
	 */
	private Object mCurrentLocationLock;

	/**
	 * True while location providers for the displaying loop are registered; start and stop use it
	 * to avoid registering twice or releasing nothing.
	 */
	private boolean mIsDisplayingLoopStarted;

	/**
	 * At most one pending stop timer is kept; each new schedule cancels the previous one first.
	 */
	private Timer mBackgroundTrackingTimer;
	/**
	 * Absolute time in ms at which background sensing should end; -1 means none, and
	 * updateBackgroundEndTime only ever moves it later.
	 */
	long backgroundListenerShutDownTime = -1;

	Object endTimeLock = new Object();
	Object timeStopperLock = new Object();
	/**
	 * scheduleIfNecessary skips any message id held in this list.
	 */
	ArrayList<String> scheduledMessageCollection = new ArrayList<String>();
	/**
	 * Starts true and is toggled by the activity observer; on newer platform levels it decides
	 * whether a push starts the foreground location service.
	 */
	private boolean isBackground=true;

	/**
	 * The first caller's context is kept for the life of the process; contexts passed on later
	 * calls are ignored.
	 */
	public static synchronized SISMessagingSFLLibraryImpl getInstance(
			Context pContext) {

		if (mInstance == null) {
			mInstance = new SISMessagingSFLLibraryImpl(pContext);
		}
		return mInstance;
	}

	/**
	 * Only prepares preferences and locks; nothing is registered until initialize.
	 */
	protected SISMessagingSFLLibraryImpl(Context pContext) {
		super();

		mModulePrefs = new SISMessagingSFLModulePrefs(pContext);

		mIsDisplayingLoopStarted = false;

		mCurrentLocationLock = new Object();

		this.mAppContext = pContext;

	}

	/**
	 * Returns the {@link SISStatus} of the library.
	 * 
	 * @return SISStatus the status of the Library
	 */
	@Override
	public SISStatus isInitilized() {
		SISStatus result = mIsInitialized ? SISStatus.OK
				: SISStatus.NOT_INITIALIZED;
		return result;
	}

	/**
	 * Releases the Messaging Library.
	 */
	@Override
	public synchronized void release() {

		// Unregistering happens only when initialized, but the library is detached from SISManager
		// whenever the manager itself reports OK.
		SISLog.d(SISMessagingSFLLibraryImpl.this, "release()");

		if (mIsInitialized) {
			mIsInitialized = false;

			((SISActivityManagerImpl) SISManager.GetSISActivityManager())
					.unregisterActivityObserver(mActivityObserver);

			// Stopping the loop releases both location listeners; the later null check then only
			// covers a background listener registered outside the loop.
			this.stopLocationBasedMessageDisplayingLoop();

			if (mLocationListenerBackground != null) {
				SISManager.GetSISSensorManager().unregisterLocationListener(
						mLocationListenerBackground);
				mLocationListenerBackground = null;
			}
			if (mBackgroundTrackingTimer != null) {
				mBackgroundTrackingTimer.cancel();
				mBackgroundTrackingTimer = null;
			}

			SISManager.GetSISConnectionManager().unregisterDataTypeListener(
					this.getSISBroadcastMessageDataType(),
					mOnBroadcastMessageDataTypeListener);
			// The broadcast listener was registered for two data types, so it has to be removed
			// from both.
			SISManager.GetSISConnectionManager().unregisterDataTypeListener(
					new SISChannelDeletionDataType(), mOnBroadcastMessageDataTypeListener);
			SISManager.GetSISConnectionManager().unregisterDataTypeListener(
					this.getSISLocationBasedMessageDataType(),
					mOnLocationBasedMessageDataTypeListener);
			SISManager.GetSISConnectionManager().unregisterDataTypeListener(
					SISManager.GetSISAdministrativeDataTyp(),
					mOnAdministativeDataTypeListener);
		}

		if (SISManager.IsInitilized() == SISStatus.OK) {
			SISManager.DetachSFLLibrary(this);
		}

	}

	/**
	 * Loads every unhit message (hit equals MESSAGE_NOT_HIT), splits it with a fresh date filter
	 * handler and deletes the messages that have nothing scheduled any more, so each call also
	 * prunes the database.
	 */
	protected List<SISLocationBasedMessage> getLocationBasedMessagesForToday() {

		List<SISLocationBasedMessage> messages;
		SISLocationBasedMessageDateFilterHandler handler = new SISLocationBasedMessageDateFilterHandler();

		// WHERE hit = 0
		String condition = String.format(Locale.US, "WHERE %s = %d",
				"hit", SISLocationBasedMessageDBHelper.MESSAGE_NOT_HIT);
		// The condition string is passed as a full WHERE clause.
		SISLocationBasedMessageDBHelper.iterateSISLocationBasedMessages(
				mAppContext, condition, handler);
		messages = handler.getFilteredMessages();
		List<SISLocationBasedMessage> oldMessages = handler.getOldMessages(); 
		
		SISLog.d(this,
				"getLocationBasedMessagesForToday(): messages[%d]",
				messages.size());
		
		// Old messages are deleted only after the handler has finished the iteration.
		removeMessages(oldMessages);

		return messages;
	}

	
	/**
	 * Deletes the given rows; used for messages that no longer have any scheduled occurrence.
	 */
	protected void removeMessages(List<SISLocationBasedMessage> messages){
		SISLog.d(this, "removeMessages(): messages[%d]", messages.size());
		SISLocationBasedMessageDBHelper.removeMessages(mAppContext, messages);
	}
	

	/**
	 * Registers the foreground GPS listener if missing, and a background listener only when the
	 * stored tracking mode is ALWAYS_ON. Both forward fixes to mLocationListner.
	 */
	protected void initializeLocationProviders() {

		SISLog.d(this, "initializeLocationProviders()");

		// The null check keeps repeated loop starts from registering a second foreground listener.
		if (mLocationListenerForeground == null) {
			SISSensorManagerQoSParams.Builder builder = new SISSensorManagerQoSParams.Builder(
					SISSensorManagerSensingModality.GPS,
					SISSensorManagerBackgroundMode.ACTIVE_IN_FOREGROUND);
			builder.interval(FOREGROUND_LOCATION_INTERVAL);
			mLocationListenerForeground = new OnSISSensorManagerLocationListener() {
				@Override
				public void onLocationReady(Location pLocation) {
					SISLog.d(SISMessagingSFLLibraryImpl.this,
							"onGPSLocationReady()");
					mLocationListner.onLocationReady(pLocation);
				}
			};
			SISManager.GetSISSensorManager().registerLocationListener(
					builder.build(), mLocationListenerForeground);
		}

		readPrefs("backgroundTrackingMode");

		// A stored mode of -1 (never written) or any other mode leaves background sensing to the
		// push and schedule paths.
		if (mLocationListenerBackground == null) {
			if (readPrefs("backgroundTrackingMode") == BackgroundLocationTrackingMode.ALWAYS_ON
					.ordinal()) {

				SISSensorManagerSensingModality modalities[] = SISSensorManagerSensingModality
						.values();
				int index = readPrefs("backgroundTrackingPrecision");
				SISSensorManagerSensingModality modality = SISSensorManagerSensingModality.GPS;
				// The stored precision is an enum ordinal; -1 or an out-of-range value falls back
				// to GPS.
				if (index >= 0 && index < modalities.length) {
					modality = modalities[index];
				}

				SISSensorManagerQoSParams.Builder builder = new SISSensorManagerQoSParams.Builder(
						modality,
						SISSensorManagerBackgroundMode.ACTIVE_IN_BACKGROUND);
				builder.interval(BACKGROUND_LOCATION_INTERVAL);
				mLocationListenerBackground = new OnSISSensorManagerLocationListener() {
					@Override
					public void onLocationReady(Location pLocation) {

						SISLog.d(SISMessagingSFLLibraryImpl.this,
								"onNetworkLocationReady()");
						mLocationListner.onLocationReady(pLocation);

					}
				};

				SISManager.GetSISSensorManager().registerLocationListener(
						builder.build(), mLocationListenerBackground);
			}
		}

	}

	/**
	 * Unregisters and clears both listeners so a later initializeLocationProviders call registers
	 * fresh ones.
	 */
	protected void releaseLocationProviders() {
		SISLog.d(this, "releaseLocationProviders()");
		if (mLocationListenerForeground != null) {
			SISManager.GetSISSensorManager().unregisterLocationListener(
					mLocationListenerForeground);
			mLocationListenerForeground = null;
		}

		if (mLocationListenerBackground != null) {
			SISManager.GetSISSensorManager().unregisterLocationListener(
					mLocationListenerBackground);
			mLocationListenerBackground = null;
		}
	}

	/**
	 * Persists the hit flag; hit messages drop out of the today query and show up in
	 * getAllLocationBasedMessages.
	 */
	private void markMessageAsHit(SISLocationBasedMessage pMessage) {
		SISLocationBasedMessageDBHelper.markMessageAsHit(mAppContext, pMessage);
	}

	/**
	 * Returns OK without doing anything when already initialized; otherwise each step depends on
	 * the one before and any failure leaves the library uninitialized.
	 */
	@Override
	public synchronized SISStatus initialize() {
		SISStatus result = SISStatus.OK;
		// Order: manager ready, administrative data present, library attached, databases
		// compacted, pending data pulled, server sensing params applied, listeners registered,
		// flag set, loop started.
		if (!mIsInitialized) {
			result = SISManager.IsInitilized();

			if (result == SISStatus.OK) {
				// Without administrative data the loop cannot decide whether location based
				// messages are enabled, so initialization stops here.
				mAdministrativeData = getSISAdministrativeDataFromCM();
				if (mAdministrativeData == null) {
					result = SISStatus.NO_DATA_PROVIDED;
					SISLog.e(this,
							"initialize(): No administrative data available");
				} else {
					result = SISManager.AttachSFLLibrary(this);
					if (result == SISStatus.OK) {

						SISBroadcastMessageDBHelper.vacuum(mAppContext);
						SISLocationBasedMessageDBHelper.vacuum(mAppContext);

						// Pulls data already waiting in the connection manager, with scheduling
						// off and binary downloads on, before the listeners for new data are
						// registered.
						checkForNewDataInCM();

						// Writes the server's tracking mode into the preferences read later by
						// initializeLocationProviders.
						applyLocationSensingServerParams(mAdministrativeData);

						SISManager
								.GetSISConnectionManager()
								.registerDataTypeListener(
										SISManager
												.GetSISAdministrativeDataTyp(),
										mOnAdministativeDataTypeListener);

						SISManager
								.GetSISConnectionManager()
								.registerDataTypeListener(
										this.getSISLocationBasedMessageDataType(),
										mOnLocationBasedMessageDataTypeListener);
						SISManager
								.GetSISConnectionManager()
								.registerDataTypeListener(
										this.getSISBroadcastMessageDataType(),
										mOnBroadcastMessageDataTypeListener);
						// Broadcast data that only deletes channels triggers no broadcast type.
						SISManager.GetSISConnectionManager().registerDataTypeListener(
								new SISChannelDeletionDataType(), mOnBroadcastMessageDataTypeListener);

						((SISActivityManagerImpl) SISManager
								.GetSISActivityManager())
								.registerActivityObserver(mActivityObserver);

						// The flag is set before the loop starts; the loop's own status is not
						// returned, so initialize reports OK even when no messages are due today.
						mIsInitialized = true;

						startLocationBasedMessageDisplayingLoop();
					} else {
						SISLog.e(this,
								"initialize(): SISManager: Failed to attach sfl library [%s]",
								result);
					}
				}
			} else {
				SISLog.e(this,
						"initialize(): SISManager not initialized [%s]",
						result);
			}
		}

		SISLog.d(this, "initialize(): result[%s]", result);
		return result;
	}

	/**
	 * Stopping first clears mIsDisplayingLoopStarted, so the start always runs its full setup.
	 */
	synchronized protected SISStatus restartLocationBasedMessageDisplayingLoop() {
		this.stopLocationBasedMessageDisplayingLoop();
		return this.startLocationBasedMessageDisplayingLoop();
	}

	synchronized protected SISStatus stopLocationBasedMessageDisplayingLoop() {
		SISStatus result = SISStatus.OK;
		SISLog.d(this,
				"stopLocationBasedMessageDisplayingLoop(): displayingLoopStarted[%b]",
				mIsDisplayingLoopStarted);

		// Releasing providers only when started makes repeated stops harmless.
		if (mIsDisplayingLoopStarted) {
			this.releaseLocationProviders();
			mIsDisplayingLoopStarted = false;
		}

		return result;
	}

	/**
	 * Starts location tracking only when location based messages are enabled and at least one
	 * message is due today. Returns NOT_SUPPORTED when disabled, NO_DATA_PROVIDED when nothing is
	 * due, OK otherwise or when already running.
	 */
	synchronized protected SISStatus startLocationBasedMessageDisplayingLoop() {
		SISStatus result = SISStatus.OK;
		SISLog.d(this,
				"startLocationBasedMessageDisplayingLoop(): displayingLoopStarted[%b]",
				mIsDisplayingLoopStarted);
		// The check date is refreshed even when the loop is already running, which resets the
		// day-change test of the foreground observer.
		mLastMessagesCheckDate = Calendar.getInstance();
		mLastMessagesCheckDate.setTimeInMillis(System.currentTimeMillis());
		if (!mIsDisplayingLoopStarted) {
			// Loading today's messages also deletes messages with no remaining schedule.
			if (mAdministrativeData.getLocbasedMessages()) {
				List<SISLocationBasedMessage> messages = this
						.getLocationBasedMessagesForToday();
				synchronized (mCurrentLocationLock) {
					if (messages == null || messages.size() == 0) {
						result = SISStatus.NO_DATA_PROVIDED;
					}
				}
				// Providers are registered and alarms scheduled only when messages exist, so an
				// empty day leaves location tracking off.
				if (result == SISStatus.OK) {
					this.initializeLocationProviders();
					mIsDisplayingLoopStarted = true;
					
					scheduleForeGroundService();
				}

			} else {
				result = SISStatus.NOT_SUPPORTED;
			}

		}

		return result;
	}

	/**
	 * Fetches location based message payloads newer than the stored ETag and stores each one. The
	 * first flag is forwarded as the scheduling switch of
	 * updateWithNewSISLocationBasedMessageData; the second starts binary downloads.
	 */
	private void updateWithLocationBasedMessagesFromCM(
			boolean pNotifyListeners, boolean loadBinary) {
		// One-element array used as an out parameter: getIncrementalData writes the new ETag into
		// slot 0.
		String[] headerToken = new String[1];

		SISConnectionManagerImpl cmImpl = (SISConnectionManagerImpl) SISManager.GetSISConnectionManager();

		List<String> dataArray = cmImpl
				.getIncrementalData(this
						.getSISLocationBasedMessageDataType(),
						mModulePrefs.getETagForLocationBasedMessages(),
						headerToken
						);


		
		if(dataArray!=null){
			SISLog.d(this,
					"updateWithLocationBasedMessagesFromCM(): messages[%d]",
					dataArray.size());
			
			final DataTypeParser unMarshaller = this
					.getSISLocationBasedMessageDataType().getDataTypeParser();
			

			for(String data:dataArray){
				
				// Parsing here only collects binary names to download; the message itself is
				// decoded again below.
				if (loadBinary) {// check for incoming binary namings
					ArrayList<String> binaries = new ArrayList<String>();
					ArrayList<DataType> binariesToken = new ArrayList<DataType>();
					// On PARSER_ERROR no download starts, but the same string still goes to the
					// message decoder.
					DataTypeParserResult result = unMarshaller.parseText(data, binaries,
							binariesToken);
					if (result != DataTypeParserResult.PARSER_ERROR) {
						// now we trigger to start downloading the binaries if needed
						cmImpl.startDownloadingBinariesIfNeeded(binaries);
					}
				}

				final SISLocationBasedMessageData messageData = SISLocationBasedMessageDataType
						.getSISLocationBasedMessageData(data);

				this.updateWithNewSISLocationBasedMessageData(messageData,
						pNotifyListeners);
				
				
			}
			
		}
		
		// The ETag is stored only when one was returned, even if no data came back, so the next
		// fetch starts from it.
		if (headerToken[0] != null) {
			mModulePrefs.setETagForLocationBasedMessages(headerToken[0]);
		}
		
		
	}

	/**
	 * Same incremental fetch as the location based variant, for broadcast payloads, storing each
	 * payload without any scheduling.
	 */
	private void updateWithBroadcastMessagesFromCM(boolean loadBinary) {
		String[] headerToken = new String[1];

		SISConnectionManagerImpl cmImpl = (SISConnectionManagerImpl) SISManager.GetSISConnectionManager();

		final List<String> dataArray = cmImpl.getIncrementalData(
				this.getSISBroadcastMessageDataType(),
				mModulePrefs.getETagForBroadcastMessages(), headerToken);
		// The parser is obtained even when no data arrives; it is only used when loadBinary is
		// true.
		final DataTypeParser unMarshaller = this
				.getSISBroadcastMessageDataType().getDataTypeParser();
		if (dataArray != null) {
			SISLog.d(this,
					"updateWithBroadcastMessagesFromCM(): messages[%d]",
					dataArray.size());
			for (String data : dataArray) {
				if (loadBinary) {
					// check for incoming binary namings
					final ArrayList<String> binaries = new ArrayList<String>();
					ArrayList<DataType> binariesToken = new ArrayList<DataType>();
					DataTypeParserResult result = unMarshaller.parseText(data,
							binaries, binariesToken);
					if (result != DataTypeParserResult.PARSER_ERROR) {
						// now we trigger to start downloading the binaries if
						// needed
						cmImpl.startDownloadingBinariesIfNeeded(binaries);
					}

				}

				final SISBroadcastMessageData broadcastMessageData = SISBroadcastMessageDataType
						.getSISBroadcastMessageData(data);
				updateWithNewSISBroadcastMessageData(broadcastMessageData);
			}}

		// store the new etag
		if (headerToken[0] != null) {
			
			SISLog.d(this, "updateWithBroadcastMessagesFromCM(): etag[%s]", headerToken[0]);
			mModulePrefs.setETagForBroadcastMessages(headerToken[0]);
		}
	}

	/**
	 * Startup sync: location based data without scheduling, then broadcast data, both with binary
	 * downloads.
	 */
	private void checkForNewDataInCM() {
		SISLog.d(this, "checkForNewDataInCM()");
		this.updateWithLocationBasedMessagesFromCM(false, true);
		this.updateWithBroadcastMessagesFromCM(true);
	}

	/**
	 * Adds the listener once, compared by identity, and drops entries whose referent has been
	 * collected while scanning.
	 */
	@Override
	public synchronized void registerOnSISMessagingSFLMessagesListener(
			OnSISMessagingSFLMessagesListener pListener) {

		if (mOnSISMessagingSFLMessagesListeners == null) {
			mOnSISMessagingSFLMessagesListeners = new ArrayList<WeakReference<OnSISMessagingSFLMessagesListener>>();
		}

		boolean found = false;

		Iterator<WeakReference<OnSISMessagingSFLMessagesListener>> iter = mOnSISMessagingSFLMessagesListeners
				.iterator();

		while (iter.hasNext()) {
			OnSISMessagingSFLMessagesListener listener = iter.next().get();

			if (listener == null) {
				iter.remove();
			} else {
				if (listener == pListener) {
					found = true;

				}
			}
		}

		// A listener already present is not added again, so duplicate registrations need only one
		// unregister.
		if (!found) {
			mOnSISMessagingSFLMessagesListeners
					.add(new WeakReference<OnSISMessagingSFLMessagesListener>(
							pListener));
		}
	}

	/**
	 * Removes every entry referring to the listener and prunes collected ones; returns at once if
	 * nothing was ever registered.
	 */
	@Override
	public synchronized void unregisterOnSISMessagingSFLMessagesListener(
			OnSISMessagingSFLMessagesListener pListener) {
		if (mOnSISMessagingSFLMessagesListeners == null) {
			return;
		}

		Iterator<WeakReference<OnSISMessagingSFLMessagesListener>> iter = mOnSISMessagingSFLMessagesListeners
				.iterator();

		while (iter.hasNext()) {
			OnSISMessagingSFLMessagesListener listener = iter.next().get();

			if (listener == null) {
				iter.remove();
			} else {
				if (listener == pListener) {
					iter.remove();
				}
			}
		}
	}

	/**
	 * Callbacks run on the calling thread while the monitor of this instance is held, so a
	 * listener that blocks also blocks registration and other notifications.
	 */
	protected synchronized void notifyOnSISLocationBasedMessagesListeners() {
		if (mOnSISMessagingSFLMessagesListeners == null) {
			return;
		}

		Iterator<WeakReference<OnSISMessagingSFLMessagesListener>> iter = mOnSISMessagingSFLMessagesListeners
				.iterator();

		while (iter.hasNext()) {
			OnSISMessagingSFLMessagesListener listener = iter.next().get();

			// Collected listeners are removed during notification instead of being called.
			if (listener == null) {
				iter.remove();
			} else {
				listener.onSISLocationBasedMessagesAvailable();
			}
		}
	}

	protected synchronized void notifyOnSISBroadcastMessagesListeners() {
		if (mOnSISMessagingSFLMessagesListeners == null) {
			return;
		}

		Iterator<WeakReference<OnSISMessagingSFLMessagesListener>> iter = mOnSISMessagingSFLMessagesListeners
				.iterator();

		while (iter.hasNext()) {
			OnSISMessagingSFLMessagesListener listener = iter.next().get();

			if (listener == null) {
				iter.remove();
			} else {
				listener.onSISBroadcastMessagesAvailable();
			}
		}

	}

	/**
	 * Passes the same list of channel ids to every listener.
	 */
	protected synchronized void notifyOnSISChannelDeletionsListeners(
			List<String> deletions) {
		if (mOnSISMessagingSFLMessagesListeners == null) {
			return;
		}

		Iterator<WeakReference<OnSISMessagingSFLMessagesListener>> iter = mOnSISMessagingSFLMessagesListeners
				.iterator();

		while (iter.hasNext()) {
			OnSISMessagingSFLMessagesListener listener = iter.next().get();

			if (listener == null) {
				iter.remove();
			} else {
				listener.onSISMessageChannelsDeleted(deletions);
			}
		}

	}

	/**
	 * Reads the raw administrative payload from the connection manager and parses it; the result
	 * is null when nothing can be parsed, which initialize treats as failure.
	 */
	protected SISAdministrativeData getSISAdministrativeDataFromCM() {
		SISAdministrativeData result = null;
		SISAdministrativeDataType adminType = SISManager
				.GetSISAdministrativeDataTyp();

		String adminData = SISManager.GetSISConnectionManager().getData(adminType);
		result = SISAdministrativeDataType.getSISAdministrativeData(adminData);

		return result;
	}

	/**
	 * Stores the channels and messages of the given broadcast message data in
	 * the internal database and removes the deleted channels.
	 * 
	 * @param pMessageData
	 *            the new message data to be stored in the internal database.
	 */
	private void updateWithNewSISBroadcastMessageData(
			SISBroadcastMessageData pMessageData) {

		// A payload that failed to decode arrives as null and is ignored.
		if (pMessageData == null) {
			return;
		}

		List<SISChannel> channels = pMessageData.getChannels();

		// Channels already stored are left as they are; the log shows whether a record was stored.
		if (channels != null) {
			for (SISChannel AISChannel : channels) {
				SISChannel storedChannel = SISChannelDBHelper
						.storeSISChannelIfNotExists(mAppContext, AISChannel);
				SISLog.d(this,
						"updateWithNewSISBroadcastMessageData(): channel[%s], updating channel record [%b]",
						AISChannel.getId(), storedChannel != null);
			}
		}

		List<SISBroadcastMessage> messages = pMessageData.getMessages();
		if (messages != null) {

			for (SISBroadcastMessage message : messages) {
				SISBroadcastMessage result = SISBroadcastMessageDBHelper
						.storeSISBroadcastMessage(mAppContext, message);
				SISLog.d(this,
						"updateWithNewSISBroadcastMessageData(): channel[%s], message[%s], inserting broadcast message[%b]",
						message.getChannelId(), message.getId(), result != null);
			}

		}

		// Deletions run after inserts, so a channel both added and deleted in one payload ends up
		// removed.
		this.removeChannels(false, pMessageData.getChannelDeletions());

	}

	/**
	 * isLocationBased only changes the log output. Listeners are told once per call with the whole
	 * list, including when that list is empty.
	 */
	private void removeChannels(boolean isLocationBased,
			List<String> channelsToBeDeleted) {

		if (channelsToBeDeleted != null) {
			// remove the deleted channels and inform the listeners
			for (String channelId : channelsToBeDeleted) {
				SISLog.d(
						this,
						"removeChannels(): fromLocation[%b], channel[%s]",
						isLocationBased, channelId);

				SISChannelDBHelper.removeSISChannel(mAppContext, channelId);
			}
			// Notification happens after all channels are removed, so listeners see the final
			// state.
			this.notifyOnSISChannelDeletionsListeners(channelsToBeDeleted);
		}
	}

	/**
	 * Stores channels and messages from a location based payload, then applies message and channel
	 * deletions. When isNeedScheduling is true each newly stored message gets its alarms and may
	 * start the displaying loop.
	 */
	private void updateWithNewSISLocationBasedMessageData(
			SISLocationBasedMessageData pMessageData, boolean isNeedScheduling) {

		if (pMessageData == null) {
			return;
		}

		List<SISChannel> channels = pMessageData.getChannels();
		if (channels != null) {
			for (SISChannel AISChannel : channels) {
				SISChannel storedChannel = SISChannelDBHelper
						.storeSISChannelIfNotExists(mAppContext, AISChannel);
				SISLog.d(
						this,
						"updateWithNewSISLocationBasedMessageData(): channel[%s], updating channel record [%b]",
						AISChannel.getId(), storedChannel != null);
			}
		}

		List<SISLocationBasedMessage> messages = pMessageData.getMessages();
		if (messages != null) {

			// One filter for today is built per payload rather than per message.
			Filter filterForTodaysCheck = SISScheduleUtils
					.createFilterForScheduledForDateCheck(new Date());

			for (SISLocationBasedMessage message : messages) {
				SISLocationBasedMessage result = SISLocationBasedMessageDBHelper
						.storeSISLocationBasedMessage(mAppContext, message);
				SISLog.d(
						this,
						"updateWithNewSISLocationBasedMessageData(): channel[%s], message[%s], inserting broadcast message[%b]",
						message.getChannelId(), message.getId(), result != null);

				// Only messages the helper reports as stored take part in scheduling.
				if (isNeedScheduling && result != null) {

					net.fortuna.ical4j.model.Calendar calendar = message.getCalendar();
					if (calendar != null) {
						scheduleIfNecessary(message);
					}

					// Example: a message with no calendar, or one whose calendar has an element
					// today, starts the loop when it is not already running; a message scheduled
					// only for next week does not.
					if (calendar == null
							|| SISScheduleUtils.hasElementsUsingFilter(
									calendar, filterForTodaysCheck)) {
						if (!mIsDisplayingLoopStarted) {
							this.startLocationBasedMessageDisplayingLoop();
						}
					}
				}
			}
		}

		// Message deletions are by id and run after inserts, so a message inserted and deleted in
		// the same payload is gone.
		SISDeletionsInfo deletions = pMessageData.getDeletions();
		if (deletions != null) {
			List<String> messageDeletions = deletions.getMessages();
			if (messageDeletions != null) {
				for (String messageId : messageDeletions) {
					boolean reslt = SISLocationBasedMessageDBHelper
							.removeMessage(mAppContext, messageId);
					SISLog.d(
							this,
							"updateWithNewSISLocationBasedMessageData(): message remove result [%b]",
							reslt);
				}
			}

			// Channel deletions here also notify the message listeners.
			this.removeChannels(true, deletions.getChannels());

		}

	}

	/**
	 * Returns null rather than an empty list before initialization.
	 */
	@Override
	public List<SISBroadcastMessage> getAllBroadcastMessages() {
		final List<SISBroadcastMessage> result = mIsInitialized ? SISBroadcastMessageDBHelper
				.getAllSISBroadcastMessages(mAppContext) : null;
		return result;
	}

	@Override
	public List<SISBroadcastMessage> getAllUnreadBroadcastMessages() {
		List<SISBroadcastMessage> result = null;
		if (mIsInitialized) {

			result = SISBroadcastMessageDBHelper
					.getAllUnreadSISBroadcastMessages(mAppContext);
		}

		return result;
	}

	/**
	 * A null flag from the administrative data counts as disabled.
	 */
	@Override
	public boolean areLocationBasedMessagesEnabled() {
		boolean result = false;
		Boolean res = mAdministrativeData.getLocbasedMessages();
		if (res != null) {
			result = res.booleanValue();
		}
		return result;
	}

	/**
	 * Dispatches on the runtime type; any other SISMessage subtype, or an uninitialized library,
	 * yields false.
	 */
	@Override
	public boolean markMessageAsRead(SISMessage pMessage) {
		boolean result = false;
		if (mIsInitialized) {
			if (pMessage instanceof SISBroadcastMessage) {
				result = SISBroadcastMessageDBHelper.markMessageAsRead(
						mAppContext, (SISBroadcastMessage) pMessage);
			} else if (pMessage instanceof SISLocationBasedMessage) {
				result = SISLocationBasedMessageDBHelper.markMessageAsRead(
						mAppContext, (SISLocationBasedMessage) pMessage);
			}
		}

		return result;
	}

	/**
	 * Same type dispatch as markMessageAsRead; other types or an uninitialized library return
	 * false.
	 */
	@Override
	public boolean removeMessage(SISMessage pMessage) {
		boolean result = false;
		if (mIsInitialized) {
			if (pMessage instanceof SISBroadcastMessage) {
				result = SISBroadcastMessageDBHelper.removeMessage(mAppContext,
						(SISBroadcastMessage) pMessage);
			} else if (pMessage instanceof SISLocationBasedMessage) {
				result = SISLocationBasedMessageDBHelper.removeMessage(
						mAppContext, (SISLocationBasedMessage) pMessage);
			}
		}

		return result;
	}

	/**
	 * Only messages already marked as hit are returned; unhit messages are listed only by the
	 * debug variant.
	 */
	@Override
	public List<SISLocationBasedMessage> getAllLocationBasedMessages() {
		List<SISLocationBasedMessage> result = null;
		if (mIsInitialized) {
			result = SISLocationBasedMessageDBHelper
					.getAllHitSISLocationBasedMessages(mAppContext);
		}
		return result;
	}

	@Override
	public List<SISLocationBasedMessage> getAllUnreadLocationBasedMessages() {
		List<SISLocationBasedMessage> result = null;
		if (mIsInitialized) {
			result = SISLocationBasedMessageDBHelper
					.getAllUnreadSISLocationBasedMessages(mAppContext);
		}
		return result;
	}

	@Override
	public List<SISChannel> getSISChannels() {

		List<SISChannel> result = null;
		if (mIsInitialized) {
			result = SISChannelDBHelper.getAllSISChannels(mAppContext);
		}
		return result;
	}

	@Override
	public List<SISBroadcastMessage> getAllBroadcastMessagesForMessageChannel(
			SISChannel pAISChannel) {
		List<SISBroadcastMessage> result = mIsInitialized ? SISBroadcastMessageDBHelper
				.getAllSISBroadcastMessagesFromChannel(mAppContext,
						pAISChannel) : null;
		return result;
	}

	@Override
	public List<SISLocationBasedMessage> getAllLocationBasedMessagesForMessageChannel(
			SISChannel pAISChannel) {
		List<SISLocationBasedMessage> result = mIsInitialized ? SISLocationBasedMessageDBHelper
				.getAllHitSISLocationBasedMessagesFromSISChannel(mAppContext,
						pAISChannel) : null;
		return result;
	}

	/**
	 * Merges hit location based messages first, then broadcast messages; the result is null when
	 * not initialized or when both lookups return null.
	 */
	@Override
	public List<SISMessage> getAllMessagesForMessageChannel(
			SISChannel pAISChannel) {
		List<SISMessage> result = null;
		if (mIsInitialized) {
			List<SISLocationBasedMessage> results = this
					.getAllLocationBasedMessagesForMessageChannel(pAISChannel);

			if (results != null) {
				result = new ArrayList<SISMessage>();
				result.addAll(results);

			}
			// A new list is created here only if the location based lookup returned null.
			List<SISBroadcastMessage> broadcastResults = this
					.getAllBroadcastMessagesForMessageChannel(pAISChannel);

			if (broadcastResults != null) {
				if (result == null) {
					result = new ArrayList<SISMessage>();

				}
				result.addAll(broadcastResults);

			}

		}

		return result;
	}

	@Override
	public SISBroadcastMessage getBroadcastMessage(String pMessageId) {
		SISBroadcastMessage result = mIsInitialized ? SISBroadcastMessageDBHelper
				.getSISBroadcastMessage(mAppContext, pMessageId) : null;
		return result;
	}

	@Override
	public SISLocationBasedMessage getLocationBasedMessage(String pMessageId) {
		SISLocationBasedMessage result = mIsInitialized ? SISLocationBasedMessageDBHelper
				.getSISLocationBasedMessage(mAppContext, pMessageId) : null;
		return result;
	}

	/**
	 * Both counts are -1 only when uninitialized, so once initialized the sum is a real total.
	 */
	@Override
	public int getTotalUnreadCount() {
		// -1 marks an uninitialized library, as in every count method below.
		int result = -1;

		if (mIsInitialized) {
			result = getBroadcastUnreadCount() + getLocationBasedUnreadCount();
		}

		return result;
	}

	@Override
	public int getTotalUnreadCountForMessageChannel(SISChannel pAISChannel) {
		int result = -1;
		if (mIsInitialized) {
			result = getBroadcastUnreadCountForMessageChannel(pAISChannel)
					+ getLocationBasedUnreadCountForMessageChannel(pAISChannel);
		}

		return result;
	}

	@Override
	public int getBroadcastUnreadCount() {
		int result = -1;
		if (mIsInitialized) {
			result = SISBroadcastMessageDBHelper.getUnreadCount(mAppContext);
		}

		return result;
	}

	@Override
	public int getBroadcastUnreadCountForMessageChannel(SISChannel pAISChannel) {

		int result = -1;
		if (mIsInitialized) {
			result = SISBroadcastMessageDBHelper.getUnreadCountFromSISChannel(
					mAppContext, pAISChannel);
		}
		return result;
	}

	@Override
	public int getLocationBasedUnreadCount() {

		int result = -1;
		if (mIsInitialized) {
			result = SISLocationBasedMessageDBHelper
					.getUnreadCount(mAppContext);
		}
		return result;
	}

	@Override
	public int getLocationBasedUnreadCountForMessageChannel(
			SISChannel pAISChannel) {
		int result = -1;
		if (mIsInitialized) {
			result = SISLocationBasedMessageDBHelper
					.getUnreadCountFromSISChannel(mAppContext, pAISChannel);
		}
		return result;
	}

	/**
	 * Compares year, month and day fields in the default time zone. Example: 2023-05-31 23:59
	 * against 2023-06-01 00:01 differs in month and returns true; two times on the same date
	 * return false.
	 */
	@SuppressLint("SimpleDateFormat")
	private boolean isDayChanged(Calendar lastCheckCalendar,
			Calendar now) {

		boolean result = false;

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		SISLog.d(this, "isDayChanged(): lastDate[%s], currentDate[%s]",
				sdf.format(lastCheckCalendar.getTime()),
				sdf.format(now.getTime()));
		if (lastCheckCalendar.get(Calendar.YEAR) == now.get(Calendar.YEAR)) {
			if (lastCheckCalendar.get(Calendar.MONTH) == now
					.get(Calendar.MONTH)) {
				if (lastCheckCalendar.get(Calendar.DAY_OF_MONTH) == now
						.get(Calendar.DAY_OF_MONTH)) {
					result = false;
				} else {
					result = true;
				}
			} else {
				result = true;
			}
		} else {
			result = true;
		}

		return result;
	}


	/**
	 * Handles pushes of location based messages: stores them with scheduling on, then, in
	 * ACTIVE_UPON_PUSH mode, starts short-lived background sensing.
	 */
	private OnDataTypeListener mOnLocationBasedMessageDataTypeListener = new OnDataTypeListener() {

		@Override
		public void onDataTypeAvailable(DataType pDataType) {
			SISLog.d(SISMessagingSFLLibraryImpl.this,
					"onDataTypeAvailable(): dataType[%s]", pDataType.getName());
			// The listener is registered only for this type, but the check guards against any
			// other type.
			if (SISMessagingSFLLibrary.getSISLocationBasedMessageDataType().equals(pDataType)) {
				// Stores the new messages with scheduling on and without binary downloads; alarms
				// are set and the loop may start.
				updateWithLocationBasedMessagesFromCM(true, false);
				
				
				// The stored mode is an ordinal; -1 or out of range skips all background handling.
				BackgroundLocationTrackingMode backTrackingmode[] = BackgroundLocationTrackingMode
						.values();
				int index = readPrefs("backgroundTrackingMode");

				if (index >= 0 && index < backTrackingmode.length) {

					BackgroundLocationTrackingMode currentMode = backTrackingmode[index];

					if (currentMode == BackgroundLocationTrackingMode.ACTIVE_UPON_PUSH) {

						// Any earlier background listener is dropped first so only one is active.
						if (mLocationListenerBackground != null) {
							SISManager.GetSISSensorManager()
									.unregisterLocationListener(
											mLocationListenerBackground);
						}
						
						// From API level 26 on, a backgrounded app starts the foreground location
						// service instead of registering a listener directly.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && isBackground) {
							final Intent intent = new Intent(mAppContext, SISMessagingForegroundLocationService.class);
							ContextCompat.startForegroundService(mAppContext, intent);

						} else {


							SISSensorManagerSensingModality modalities[] = SISSensorManagerSensingModality
									.values();
							// If the stored precision is -1 or out of range, no listener is
							// registered on this path.
							index = readPrefs("backgroundTrackingPrecision");
							if (index >= 0 && index < modalities.length) {
								SISSensorManagerSensingModality modality = modalities[index];

								SISSensorManagerQoSParams.Builder builder = new SISSensorManagerQoSParams.Builder(
										modality,
										SISSensorManagerBackgroundMode.ACTIVE_IN_BACKGROUND);
								builder.interval(BACKGROUND_LOCATION_INTERVAL);

								// Uses the listener that applies the server threshold test before
								// hit checks.
								mLocationListenerBackground = getListenerForActiveOnPush();

								SISManager.GetSISSensorManager()
										.registerLocationListener(builder.build(),
												mLocationListenerBackground);

								// keep background sensing active for the configured activity time
								int activityTime = readPrefs("backgroundActivityTime");
								// An unset activity time (-1) leaves the listener registered with
								// no stop scheduled here.
								if (activityTime != -1) {
									DateTime currentTime = new DateTime();
									// The stored value is multiplied by 1000 and used in ms; a
									// stored 30 gives 30000 ms.
									long activityMillis = activityTime * 1000;
									long endTime = currentTime.getTime() + activityMillis;
									// Only a later end time is applied. Example: now 1000,
									// activityMillis 30000, previous end 5000: the end moves to
									// 31000 and the stop fires after 30000 ms.
									if (endTime > backgroundListenerShutDownTime) {
										updateBackgroundEndTime(endTime);
										long diff = backgroundListenerShutDownTime
												- currentTime.getTime();
										// When the difference is zero or less, the full activity
										// time is used instead, since Timer rejects negative
										// delays.
										scheduleBackGroundSensingStop(diff <= 0 ? activityMillis : diff);
									}
								}
							}
						}


						// Also reschedules alarms and checks for every message due today.
						scheduleForeGroundService();
					}
				}
			}
		}

		
	};

	/**
	 * Registered for both broadcast data and channel-deletion-only data, so either kind triggers a
	 * broadcast sync and a notification.
	 */
	private OnDataTypeListener mOnBroadcastMessageDataTypeListener = new OnDataTypeListener() {
		@Override
		public void onDataTypeAvailable(DataType pDataType) {
			SISLog.d(SISMessagingSFLLibraryImpl.this,
					"onDataTypeAvailable(): dataType[%s]", pDataType.getName());
			// Payloads that only delete channels arrive under the deletion type, which is why it
			// is accepted here.
			if (SISMessagingSFLLibrary.getSISBroadcastMessageDataType().equals(pDataType)
					|| pDataType instanceof SISChannelDeletionDataType) {
				updateWithBroadcastMessagesFromCM(false);
				// Listeners are notified after the store, even if nothing new was stored.
				notifyOnSISBroadcastMessagesListeners();
			}

		}
	};

	/**
	 * Re-reads the administrative settings on every update and turns location based messaging on
	 * or off to match.
	 */
	private OnDataTypeListener mOnAdministativeDataTypeListener = new OnDataTypeListener() {
		@Override
		public void onDataTypeAvailable(DataType pDataType) {
			SISLog.d(SISMessagingSFLLibraryImpl.this,
					"onDataTypeAvailable(): dataType[%s]", pDataType.getName());
			SISAdministrativeDataType adminDataType = SISManager
					.GetSISAdministrativeDataTyp();
			String data = SISManager.GetSISConnectionManager().getData(adminDataType);

			SISAdministrativeData adminData = SISAdministrativeDataType
					.getSISAdministrativeData(data);
			// A payload that fails to parse keeps the previous settings.
			if (adminData != null) {
				mAdministrativeData = adminData;
			}

			// enable or disable the location based message feature
			if (mAdministrativeData.getLocbasedMessages()) {
				// Server sensing params are applied before restarting so the new tracking mode is
				// in the preferences when providers are registered.
				SISMessagingSFLLibraryImpl.this
						.applyLocationSensingServerParams(mAdministrativeData);
				// Stop then start forces a reload of today's messages with the new settings.
				stopLocationBasedMessageDisplayingLoop();
				if (!mIsDisplayingLoopStarted) {
					startLocationBasedMessageDisplayingLoop();
				}
			} else {
				if (mIsDisplayingLoopStarted) {
					SISMessagingSFLLibraryImpl.this.stopLocationBasedMessageDisplayingLoop();
				}
			}
		}
	};

	/**
	 * Tracks foreground state and refreshes the displaying loop once per new calendar day.
	 */
	private SISActivityObserver mActivityObserver = new SISActivityObserver() {
		@Override
		public void onForegroundMode() {
			isBackground = false;

			Calendar now = Calendar.getInstance();
			now.setTimeInMillis(System.currentTimeMillis());

			boolean restart = true;
			// The loop is restarted when no check date exists yet or the last check was on an
			// earlier day.
			if (mLastMessagesCheckDate != null && !SISMessagingSFLLibraryImpl.this.isDayChanged(
					mLastMessagesCheckDate, now)) {
				restart = false;
			}

			if (restart) {
				SISMessagingSFLLibraryImpl.this.restartLocationBasedMessageDisplayingLoop();
			}
		}

		@Override
		public void onBackgroundMode() {

			// Marks the app as backgrounded so the next push uses the foreground service path on
			// newer platform levels.
			isBackground=true;
			SISLog.d("t", "here");
		}
	};
	/**
	 * Created on first use by scheduleForeGroundService and reused afterwards.
	 */
	SISMessagingLibraryScheduleUtility utility = null;

	/**
	 * Sets system alarms for today's messages and hands them to the schedule utility. On API level
	 * 26 and up each check starts the foreground location service; below that each check registers
	 * a background listener whose end time follows the message's next period.
	 */
	public void scheduleForeGroundService() {
		List<SISLocationBasedMessage> messages = this
				.getLocationBasedMessagesForToday();
		
		// Today's messages are loaded once and used for both the alarms and the checks.
		scheduleLocationBasedMessageInSystemAlarm(messages);

		if (utility == null) {
			utility = new SISMessagingLibraryScheduleUtility();
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			utility.scheuduleLBMCheck(messages, new IUtilityAction() {

				@Override
				public void action(String messageId) {
					// The message id is passed as an Intent extra under the exact key string
					// shown.
					final Intent intent = new Intent(mAppContext, SISMessagingForegroundLocationService.class);
					intent.putExtra("messgaeid", messageId);
					ContextCompat.startForegroundService(mAppContext, intent);
				}
			});
		} else {

			// Below API level 26, nothing is scheduled if the stored precision is -1 or out of
			// range.
			SISSensorManagerSensingModality modalities[] = SISSensorManagerSensingModality
					.values();
			int index = SISMessagingSFLLibraryImpl.this.readPrefs("backgroundTrackingPrecision");
			if (index >= 0 && index < modalities.length) {
				SISSensorManagerSensingModality modality = modalities[index];
				final SISSensorManagerQoSParams.Builder builder = new SISSensorManagerQoSParams.Builder(
						modality,
						SISSensorManagerBackgroundMode.ACTIVE_IN_BACKGROUND);
				builder.interval(BACKGROUND_LOCATION_INTERVAL);

				// The builder is shared by every action from this schedule, so all use the
				// precision read now.
				utility.scheuduleLBMCheck(messages, new IUtilityAction() {

					@Override
					public void action(final String messageId) {

						// Each scheduled check replaces the current background listener with a
						// fresh push listener.
						if (mLocationListenerBackground != null) {
							SISManager.GetSISSensorManager()
									.unregisterLocationListener(
											mLocationListenerBackground);
						}

						mLocationListenerBackground = getListenerForActiveOnPush();

						SISManager.GetSISSensorManager()
								.registerLocationListener(builder.build(),
										mLocationListenerBackground);

						final DateTime currentTime = new DateTime();

						// Returns null when the library is not initialized or the message was
						// deleted, in which case the stop time is left alone.
						SISLocationBasedMessage msg = getLocationBasedMessage(
								messageId);

						if (msg !=null) {
							final Period nextPeriod = SISScheduleUtils
									.getNextPeriod(msg.getCalendar(),
											currentTime);

							// The end of the message's next period becomes the candidate shutdown
							// time for background sensing. Without a next period nothing changes.
							long startTime = nextPeriod != null ? nextPeriod.getEnd().getTime() : -1;
							// Example: now 10:00 and the next period ends at 12:00; if the stored
							// end is earlier it moves to 12:00 and sensing stops after 7200000 ms.
							if (startTime > backgroundListenerShutDownTime) {
								updateBackgroundEndTime(startTime);

								long diff = (backgroundListenerShutDownTime
										- currentTime.getTime());

								// Clamping to zero keeps the Timer delay legal; the stop then
								// fires at once.
								if (diff <= 0) {
									diff = 0;
								}

								scheduleBackGroundSensingStop(diff);
							}
						}

					}
				});

				// Any pending stop is cancelled before the activity time stop below replaces the
				// timer.
				if (mBackgroundTrackingTimer != null) {
					mBackgroundTrackingTimer.cancel();
				}

				// Despite the local name, the stored value is multiplied by 1000 and used as ms,
				// as in the push path.
				int minutes = readPrefs("backgroundActivityTime");

				// With no stored activity time, no stop timer is created here.
				if (minutes != -1) {

					mBackgroundTrackingTimer = new Timer();
					mBackgroundTrackingTimer.schedule(new TimerTask() {
						@Override
						public void run() {
							if (mLocationListenerBackground!=null) {
								SISManager.GetSISSensorManager()
										.unregisterLocationListener(
												mLocationListenerBackground);
							}
						}
					}, (minutes) * 1000);
				}

			}
		}
	}

	@Override
	public List<SISChannel> getSISChannelsDebug() {
		return getSISChannels();
	}

	@Override
	public List<SISBroadcastMessage> getAllBroadcastMessagesDebug() {
		return getAllBroadcastMessages();
	}

	/**
	 * Unlike getAllLocationBasedMessages, includes messages that are not hit yet.
	 */
	@Override
	public List<SISLocationBasedMessage> getAllLocationBasedMessagesDebug() {
		List<SISLocationBasedMessage> result = mIsInitialized ? SISLocationBasedMessageDBHelper
				.getAllSISLocationBasedMessages(mAppContext) : null;
		return result;
	}

	@Override
	public List<SISBroadcastMessage> getAllBroadcastMessagesForMessageChannelDebug(
			SISChannel pAISChannel) {

		return getAllBroadcastMessagesForMessageChannel(pAISChannel);
	}

	@Override
	public List<SISLocationBasedMessage> getAllLocationBasedMessagesForMessageChannelDebug(
			SISChannel pAISChannel) {
		List<SISLocationBasedMessage> result = mIsInitialized ? SISLocationBasedMessageDBHelper
				.getAllSISLocationBasedMessagesFromSISChannel(mAppContext,
						pAISChannel) : null;
		return result;
	}

	/**
	 * Applies a tracking mode right away and stores mode, precision and activity time as ints, so
	 * later push handling and provider setup read them. The stored enum ordinals mean reordering
	 * those enums changes the meaning of saved values.
	 */
	@Override
	public void setBackgroundLocationTracking(
			BackgroundLocationTrackingMode pTrackingMode,
			SISSensorManagerSensingModality modality, int pActivityInMinutes) {

		// The current background listener is unregistered in every mode before the new one is
		// applied.
		if (mLocationListenerBackground != null) {
			SISManager.GetSISSensorManager().unregisterLocationListener(
					mLocationListenerBackground);
		}
		switch (pTrackingMode) {
		case ALWAYS_ON: {
			// An always-on listener must not be stopped by an earlier timer.
			if (mBackgroundTrackingTimer != null) {
				mBackgroundTrackingTimer.cancel();
				mBackgroundTrackingTimer = null;
			}

			// we do register the location listener for the time the messaging
			// library
			// runs

			SISSensorManagerQoSParams.Builder builder = new SISSensorManagerQoSParams.Builder(
					modality, SISSensorManagerBackgroundMode.ACTIVE_IN_BACKGROUND);
			builder.interval(BACKGROUND_LOCATION_INTERVAL);

			// Forwards fixes without the threshold test and stays registered until the mode
			// changes or the library is released.
			mLocationListenerBackground = new OnSISSensorManagerLocationListener() {
				@Override
				public void onLocationReady(Location pLocation) {

					SISLog.d(SISMessagingSFLLibraryImpl.this,
							"onNetworkLocationReady()");
					mLocationListner.onLocationReady(pLocation);
				}
			};

			SISManager.GetSISSensorManager().registerLocationListener(
					builder.build(), mLocationListenerBackground);
			break;
		}
		// The timer is cancelled so no pending stop remains.
		case ALWAYS_OFF: {
			if (mBackgroundTrackingTimer != null) {
				mBackgroundTrackingTimer.cancel();
				mBackgroundTrackingTimer = null;
			}

			if (mLocationListenerBackground != null) {
				SISManager.GetSISSensorManager().unregisterLocationListener(
						mLocationListenerBackground);
			}

			break;
		}
		// Only unregisters; the listener is registered later when a push or scheduled check
		// arrives, and a pending timer is kept.
		case ACTIVE_UPON_PUSH: {
			if (mLocationListenerBackground != null) {
				SISManager.GetSISSensorManager().unregisterLocationListener(
						mLocationListenerBackground);
			}
			break;
		}
		}

		// store the tracking mode in the shared preferences, so that it is
		// available next time we restart
		this.writePrefs("backgroundTrackingMode", pTrackingMode.ordinal());

		// The precision is stored even for ALWAYS_OFF, where it is not used right away.
		this.writePrefs("backgroundTrackingPrecision", modality.ordinal());

		this.writePrefs("backgroundActivityTime", pActivityInMinutes);
	}

	/**
	 * Uses 30 as the activity time.
	 */
	@Override
	public void setBackgroundLocationTracking(
			BackgroundLocationTrackingMode pTrackingMode,
			SISSensorManagerSensingModality modality) {

		setBackgroundLocationTracking(pTrackingMode, modality, 30);

	}

	/**
	 * Uses WIFI precision and the default activity time of the overload above.
	 */
	@Override
	public void setBackgroundLocationTracking(
			BackgroundLocationTrackingMode pTrackingMode) {
		setBackgroundLocationTracking(pTrackingMode,
				SISSensorManagerSensingModality.WIFI);
	}

	/**
	 * Stores one int under the given key in the private SISPreferences file.
	 */
	private void writePrefs(String key, int value) {

		SharedPreferences sharedPreferences = mAppContext.getSharedPreferences(
				"SISPreferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putInt(key, value);
		// commit writes synchronously, so a readPrefs call right after sees the value.
		editor.commit();
	}

	/**
	 * Returns -1 for a missing key; callers treat -1 as unset and range-check ordinals before
	 * using them.
	 */
	protected int readPrefs(String key) {
		SharedPreferences sharedPreferences = mAppContext.getSharedPreferences(
				"SISPreferences", Context.MODE_PRIVATE);
		int value = sharedPreferences.getInt(key, -1);
		return value;
	}

	public SISMessagingSFLModulePrefs getmModulePrefs() {
		return mModulePrefs;
	}


	
	/**
	 * Maps the server's background sensing mode to a tracking setting; with no sensing data or an
	 * unknown mode the current setting is left as it is.
	 */
	private void applyLocationSensingServerParams(SISAdministrativeData mAdminData){
		if (mAdminData.getLocBasedMessageSensingData() != null) {
			final int mode = mAdminData
					.getLocBasedMessageSensingData()
					.getBackgroundSensingMode();
			switch (mode) {
			case 0: {// background off
				setBackgroundLocationTracking(BackgroundLocationTrackingMode.ALWAYS_OFF);
				break;
			}
			case 1: {// background active
				setBackgroundLocationTracking(
						BackgroundLocationTrackingMode.ALWAYS_ON,
						SISSensorManagerSensingModality.WIFI);
				break;
			}
			case 2: {// background active on push
				if (mAdminData.getLocBasedMessageSensingData()
						.getActivityTime() != null) {
					// The float activity time is truncated by the int cast below; 2.7 becomes 2.
					final float activityTimeInminutes = mAdminData
							.getLocBasedMessageSensingData()
							.getActivityTime();
					setBackgroundLocationTracking(
							BackgroundLocationTrackingMode.ACTIVE_UPON_PUSH,
							SISSensorManagerSensingModality.GPS,
							(int) (0.0f + activityTimeInminutes)

					);
				} else {
					// Without a server activity time the overload stores its default of 30.
					setBackgroundLocationTracking(
							BackgroundLocationTrackingMode.ACTIVE_UPON_PUSH,
							SISSensorManagerSensingModality.GPS
					);
				}
				break;
			}
			default:
				break;
			}
		}
	}

	

	/**
	 * Builds a background listener for push and scheduled sensing. When sensing data exists and
	 * the threshold test fails, it cancels the pending stop timer and drops the fix; if no timer
	 * exists the fix is still checked for hits.
	 */
	private OnSISSensorManagerLocationListener getListenerForActiveOnPush(){
		final OnSISSensorManagerLocationListener listener=new OnSISSensorManagerLocationListener() {
			@Override
			public void onLocationReady(Location pLocation) {
				SISLog.d(SISMessagingSFLLibraryImpl.this, "onNetworkLocationReady()");

				// Without sensing data there is no threshold to test and every fix goes to hit
				// detection.
				if (mAdministrativeData.getLocBasedMessageSensingData() != null) {
					if (!SISMessagingLibraryScheduleUtility
							.isThreshHoldTestPassed(mAdministrativeData, mInstance, pLocation)) {
						// The early return happens only inside this branch, so it depends on a
						// timer being present.
						if (mBackgroundTrackingTimer != null) {
							mBackgroundTrackingTimer.cancel();
							mBackgroundTrackingTimer.purge();
							return;
						}
					}
				}

				mLocationListner.onLocationReady(pLocation);
			}
		};

		return listener;
	}

	/**
	 * Keeps the end time monotonic under a lock: an earlier value than the stored one is ignored.
	 */
	private void updateBackgroundEndTime(long newendTime) {
		synchronized (endTimeLock) {
			if (newendTime > backgroundListenerShutDownTime) {
				backgroundListenerShutDownTime = newendTime;
			}
		}
	}

	/**
	 * Replaces any pending stop with a single new one that unregisters the current background
	 * listener after diff ms.
	 */
	private void scheduleBackGroundSensingStop(long diff) {

		synchronized (timeStopperLock) {
			// Only one stop timer may be pending; the old one is cancelled and purged before a new
			// Timer is created.
			if (mBackgroundTrackingTimer != null) {
				mBackgroundTrackingTimer.cancel();
				mBackgroundTrackingTimer.purge();
				mBackgroundTrackingTimer = null;
			}

			// A new Timer is needed because a cancelled Timer cannot schedule further tasks.
			mBackgroundTrackingTimer = new Timer();
			mBackgroundTrackingTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					if (SISMessagingSFLLibraryImpl.this.mLocationListenerBackground != null) {
						SISManager.GetSISSensorManager()
								.unregisterLocationListener(
										SISMessagingSFLLibraryImpl.this.mLocationListenerBackground);
					}
				}
			}, diff);
		}
	}


	/**
	 * Schedules system alarms for the location based messages in the messages
	 * list.
	 * 
	 * @param messages
	 */
	private void scheduleLocationBasedMessageInSystemAlarm(
			List<SISLocationBasedMessage> messages) {

		for (SISLocationBasedMessage message : messages) {
			scheduleIfNecessary(message);
		}

	}

	/**
	 * If there is any schedule related to the message then only those times are
	 * scheduled
	 * 
	 * @param pAISLocationBasedMessage
	 */
	private void scheduleIfNecessary(
			SISLocationBasedMessage pAISLocationBasedMessage) {

		// Alarms are set only for messages with a schedule and a next period, and only for times
		// still in the future.
		DateTime currentDateTime = new DateTime();
		if (pAISLocationBasedMessage.getSchedule() != null) {
			Period p = SISScheduleUtils.getNextPeriod(
					pAISLocationBasedMessage.getCalendar(), currentDateTime);
			if (p != null) {
				// Ids in scheduledMessageCollection are skipped entirely.
				if (!scheduledMessageCollection.contains(pAISLocationBasedMessage.getId())) {

					// Example: now 10:00 with a next period 12:00 to 13:00 sets both alarms; with
					// 09:00 to 11:00 only the end alarm is set.
					if (p.getStart().getTime() > currentDateTime.getTime()) {
						// alarm for the start of the next period
						SISAlarmManagerUtils.scheduleAlarm(mAppContext,
								p.getStart(),
								(pAISLocationBasedMessage.getId() + "0")
										.hashCode());
					}
					// The suffixes give the start and end alarms different request codes that stay
					// the same for a given message id across calls.
					if (p.getEnd().getTime() > currentDateTime.getTime()) {
						// alarm for the end of the next period
						SISAlarmManagerUtils.scheduleAlarm(mAppContext,
								p.getEnd(),
								(pAISLocationBasedMessage.getId() + "2")
										.hashCode());
					}
				}
			}
		}
	}

	/**
	 * Hit detection for every location listener: candidate messages near the fix are checked
	 * against their schedule and zones, and each hit is marked and reported.
	 */
	protected OnSISSensorManagerLocationListener mLocationListner = new OnSISSensorManagerLocationListener() {

		@Override
		public void onLocationReady(Location pLocation) {
			// A null fix is ignored.
			if (pLocation != null) {

				DateTime currentDateTime = new DateTime();

				// 1. Identify current messages for the index
				List<SISLocationBasedMessage> pAISLocationBasedMessages = SISLocationBasedMessageDBHelper
						.getAllSISLocationBasedMessagesWithHitExtremepoints(
								mAppContext, pLocation);

				SISLog.d("Jordan",
						"onLocationReady(): Checking " + pAISLocationBasedMessages.size() + " messages");

				SISLog.d(
						SISMessagingSFLLibraryImpl.this,
						"onLocationReady(): location[%s], hasMessagesForCellId[%b]",
						pLocation,
						pAISLocationBasedMessages != null
								&& pAISLocationBasedMessages.size() > 0);
				// Candidates come from the database query on the fix's extreme points, not from
				// today's in-memory list.
				if (pAISLocationBasedMessages != null) {
					for (SISLocationBasedMessage pAISLocationBasedMessage : pAISLocationBasedMessages) {

						boolean isActive = true;

						// Messages without a calendar are always active.
						if (pAISLocationBasedMessage.getCalendar() != null) {
							// The schedule calendar is not null so check
							// whether it is running or not
							isActive = SISScheduleUtils.isScheduledForDateTime(
									pAISLocationBasedMessage.getCalendar(),
									currentDateTime);
						}

						SISLog.d(SISMessagingSFLLibraryImpl.this,
								"onLocationReady(): messageId[%s], isActive[%b]",
								pAISLocationBasedMessage.getId(), isActive);
						// Zones are tested only for messages active at this moment.
						if (isActive) {
							boolean isHit = SISLocationUtils.isHit(
									pAISLocationBasedMessage.getZones(),
									pLocation);
							SISLog.d(SISMessagingSFLLibraryImpl.this,
									"onLocationReady(): messageId[%s], isHit[%b]",
									pAISLocationBasedMessage.getId(), isHit);
							// A hit is stored before notifying so listeners reading hit messages
							// already see it.
							if (isHit) {
								SISMessagingSFLLibraryImpl.this.markMessageAsHit(
										pAISLocationBasedMessage);

								// Listeners are notified once per hit message, so three hits in
								// one fix give three callbacks.
								notifyOnSISLocationBasedMessagesListeners();
							}
						}

					}
				}

			}

		}
	};

	@Override
	public String getVersion() {
		return VERSION;
	}

}
