/*
 * Polls a server for data-type updates on a java.util.Timer and spreads the results to parsers,
 * local storage, binary downloads and weakly held listeners. Each request's result goes to one
 * listener that records the time, handles a 200 response and schedules the next poll with the
 * current interval. Failures past the configured limit double that interval up to the maximum, and
 * any response without an exception halves it back down to the default for the current foreground
 * or background mode. Activity callbacks switch the mode and cancel or keep the timer. initialize
 * must run first, because it creates the lock that most methods synchronize on.
 */
package de.dalnovan.sisframework.gpl.connectionmanager;

import de.dalnovan.sisframework.DataType;
import de.dalnovan.sisframework.DataTypeParser;
import de.dalnovan.sisframework.DataTypeParserResult;
import de.dalnovan.sisframework.OnDataTypeListener;
import de.dalnovan.sisframework.SISActivityObserver;
import de.dalnovan.sisframework.SISManager;
import de.dalnovan.sisframework.SISStatus;
import de.dalnovan.sisframework.administrativemanager.SISAdministrativeDataType;
import de.dalnovan.sisframework.administrativemanager.UpdateData;
import de.dalnovan.sisframework.gpl.authenticationmanager.SISAuthenticationManagerImpl;
import de.dalnovan.sisframework.gpl.connectionmanager.constants.HttpStatusCodes;
import de.dalnovan.sisframework.gpl.connectionmanager.requesthandler.OnSISRequestResultListener;
import de.dalnovan.sisframework.gpl.connectionmanager.requesthandler.SISRequest;
import de.dalnovan.sisframework.gpl.connectionmanager.requesthandler.SISResponse;
import de.dalnovan.sisframework.internal.log.SISLog;
import de.dalnovan.sisframework.wakelockmanager.SISWakeLockManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;

/**
 * Acts as an activity observer, so foreground and background switches reach it only between
 * initialize and release.
 */
class SISConnectionManagerUpdateHandler implements SISActivityObserver {

    /**
     * Created in initialize. Synchronizing on it while it is still null throws
     * NullPointerException, so scheduling, back-off and mode checks all depend on initialize
     * having run.
     */
    private Object mLock;
    /**
     * Counts failed requests in a row. Any response without an exception sets it back to zero.
     */
    private int mFailuresCounter;
    /**
     * Makes startUpdatingProcess run only once per initialize; initialize clears it again.
     */
    private boolean mUpdateProcessStarted;
    /**
     * Delay in milliseconds for the next scheduled poll. It starts at the mode's default, is
     * doubled by back-off up to the maximum, and is halved on success but never goes below the
     * default.
     */
    private int mCurrentInterval;
    /**
     * Chooses the background or foreground default interval and decides whether updates may run at
     * all.
     */
    private boolean mBackgroundMode;
    private boolean mIsInitialized;

    private SISLocalStorage mLocalStorage;
    private SISConnectionManagerBinaryHandler mBinaryFilesHandler;
    private SISConnectionManagerImpl mConnectionManager;
    /**
     * Built lazily by getTimer. A cancelled Timer can accept no more tasks, so every cancel also
     * sets this to null and the next schedule gets a fresh Timer.
     */
    private Timer mTimer;
    private String mSisLicenseKey;

    /**
     * Only data types that have a parser are registered here; responses are matched against them
     * by name.
     */
    private SISConnectionManagerParsersRegister mParserRegister = new SISConnectionManagerParsersRegister();
    /**
     * Weak references let listeners be garbage collected without unregistering. Entries are found
     * by DataType equality.
     */
    private HashMap<DataType, List<WeakReference<OnDataTypeListener>>> mDataTypeListeners = new HashMap<>();

    /**
     * Once set, every request carries the user key and shared secret. Nothing here clears it.
     */
    private boolean mCommandModeActive;
    private String mUserKey;
    private String mSharedSecret;
    /**
     * Seconds since the epoch as a double. It is null when no timer is pending and -1.0 while a
     * timer-started request is in flight.
     */
    private Double mNextUpdateTime;

    /**
     * Both times are kept through the authentication manager's serializable store in seconds, for
     * example 12,500 ms stored as 12.5.
     */
    private static final String KEY_LAST_UPDATE_TIME = "KEY_LAST_UPDATE_TIME";
    private static final String KEY_LAST_UPDATE_REQUEST_TIME = "KEY_LAST_UPDATE_REQUEST_TIME";


    /**
     * The copy-on-write list lets parseText iterate while a listener registration adds a type on
     * another thread.
     */
    private class SISConnectionManagerParsersRegister {

        private List<DataType> mDataTypes = new CopyOnWriteArrayList<>();

        public SISConnectionManagerParsersRegister() {
        }

        /**
         * Returns OK when the type has a parser and is already registered (equals match) or was
         * just added, and GENERAL_ERROR when it has no parser. registerDataTypeListener ignores
         * the result.
         */
        public SISStatus configureDataTypeParserIfNeeded(DataType dataType) {
            SISLog.v(mConnectionManager, "setDataTypeParser(): dataType[%s]", dataType.getName());
            SISStatus status = SISStatus.GENERAL_ERROR;

            DataTypeParser dataTypeParser = dataType.getDataTypeParser();
            if (dataTypeParser != null) {
                if (!mDataTypes.contains(dataType)) {
                    if (mDataTypes.add(dataType)) {
                        status = SISStatus.OK;
                    }
                } else {
                    status = SISStatus.OK;
                }
            } else {
                SISLog.v(mConnectionManager, "setDataTypeParser(): no parser for data type[%s]", dataType.getName());
            }
            return status;
        }

        /**
         * Tries every registered type whose name equals dataTypeName. The first parser that
         * returns PARSER_SUCCESS_NOTIFICATION ends the search and its output list is returned.
         * Other results go on to the next match, and null means none succeeded. Parsers append
         * file names to the shared fileNames list, and a JSONException from a parser propagates to
         * the caller.
         */
        public List<DataType> parseText(String dataTypeName, String text, List<String> fileNames) throws JSONException {

            List<DataType> list = null;

            SISLog.v(mConnectionManager, "parseText()");

            for (DataType dataType : mDataTypes) {
                DataTypeParser dataTypeParser = dataType.getDataTypeParser();
                String currentDataTypeName = dataType.getName();
                // dataTypeName is the receiver here, so a null name throws NullPointerException.
                if (dataTypeName.equals(currentDataTypeName)) {
                    SISLog.v(mConnectionManager, "parseText(): parsing [%s]", currentDataTypeName);
                    // Each attempt gets a fresh list, so output from a parser that did not succeed
                    // is never returned.
                    List<DataType> parsedDataTypes = new LinkedList<>();
                    DataTypeParserResult result = dataTypeParser.parseText(text, fileNames, parsedDataTypes);
                    if (result == DataTypeParserResult.PARSER_SUCCESS_NOTIFICATION) {
                        list = parsedDataTypes;
                        break;
                    } else if (result == DataTypeParserResult.PARSER_ERROR) {
                        SISLog.e(mConnectionManager, "parseText(): FAILED to parse [%s]", currentDataTypeName);
                    }
                }
            }
            return list;
        }
    }

    /**
     * Runs for every finished update request, even when the response is null, and always schedules
     * the next update with the current, backed-off interval. A response with an exception
     * counts as a failure. Any other response resets the counter, whatever its status code.
     */
    private OnSISRequestResultListener mUpdateResultRequestListener = new OnSISRequestResultListener() {

        @Override
        public void onRequestResultReady(SISRequest sisRequest, SISResponse sisResponse) {

            if (sisResponse != null) {
                if (sisResponse.hasException()) {
                    // Notify library listeners about the failed update event
                    mConnectionManager.notifyLibraryListener(new SISConnectionManagerListenerHandler() {
                        @Override
                        public void run(OnSISConnectionManagerListener listener) {
                            listener.onSISConnectionManagerUpdateFailed();
                        }
                    });
                    SISLog.w(mConnectionManager, "onRequestResultReady(): increasing failures counter");
                    increaseFailuresCounter();
                } else {
                    SISLog.v(mConnectionManager, "onRequestResultReady()");

                    // Reset failures counter
                    decreaseFailureCounter();
                    // The cast assumes every response to an update request is an
                    // SISUpdateResponse.
                    final SISUpdateResponse updateResponse = (SISUpdateResponse)sisResponse;
                    // A code other than 200 still resets the back-off above but skips the stored
                    // time, parsing, storage and the success callback.
                    if (updateResponse.getServerResponseCode() == HttpStatusCodes.SUCCESSFUL_200_OK) {

                        // Set last update time
                        ((SISAuthenticationManagerImpl)SISManager.GetSISAuthenticationManager()).
                                setSerializableObject(mConnectionManager, KEY_LAST_UPDATE_TIME, System.currentTimeMillis() / 1000.0);

                        // Handle server response
                        handleSISUpdateResponse(updateResponse);
                    }
                }
            }

            // Schedule next update
            requestUpdate(getUpdateInterval());
        }
    };

    /**
     * Only stores its collaborators. The lock, the interval and the observer registration wait for
     * initialize.
     */
    public SISConnectionManagerUpdateHandler(String sisLicenseKey, SISConnectionManagerImpl connectionManagerImpl,
                                             SISConnectionManagerBinaryHandler binaryFilesHandler, SISLocalStorage localStorage) {

        mSisLicenseKey = sisLicenseKey;
        mBinaryFilesHandler = binaryFilesHandler;
        mConnectionManager = connectionManagerImpl;
        mLocalStorage = localStorage;
        mCommandModeActive = false;
        mIsInitialized = false;
    }

    /**
     * Calling it again while initialized changes nothing, not even the mode. After release it
     * resets the counter, the interval and the started flag. It always returns OK.
     */
    public SISStatus initialize(boolean backgroundMode) {
        SISLog.v(mConnectionManager, "initialize(): backgroundMode[%b]", backgroundMode);
        SISStatus sisStatus = SISStatus.OK;
        if (!mIsInitialized) {
            mBackgroundMode = backgroundMode;
            mLock = new Object();
            mFailuresCounter = 0;
            mUpdateProcessStarted = false;
            // Must come after the lock and mode are set, since the default interval is read under
            // mLock and depends on the mode.
            mCurrentInterval = getDefaultUpdateIntervalForCurrentMode();
            SISManager.GetSISActivityManager().registerActivityObserver(this);
            mIsInitialized = true;
        }
        return sisStatus;
    }

    /**
     * Does nothing unless initialized. A task already running on the timer thread sees the cleared
     * flag and returns without sending.
     */
    public void release() {
        if (mIsInitialized) {
            SISManager.GetSISActivityManager().unregisterActivityObserver(this);

            // Terminate update process
            synchronized (mLock) {
                if (mTimer != null) {
                    mTimer.cancel();
                    mTimer.purge();
                    mTimer = null;
                    mNextUpdateTime = null;
                }
                // Cleared under the lock so it changes together with the timer cancel that the
                // activity callbacks also guard.
                mIsInitialized = false;
            }

            // Notify schedule change
            mConnectionManager.notifyStateChange();
        }
    }

    /**
     * The first poll waits the default interval for the current mode, not a backed-off one. If
     * updates are disabled in the background, nothing is scheduled, but the flag is still set.
     */
    public void startUpdatingProcess() {

        SISLog.d(mConnectionManager, "startUpdatingProcess(): updateProcessStarted[%b]",
                mUpdateProcessStarted);

        if (!mUpdateProcessStarted) {
            mUpdateProcessStarted = true;
            requestUpdate(getDefaultUpdateIntervalForCurrentMode());

            // Notify state change
            mConnectionManager.notifyStateChange();
        }
    }

    /**
     * Sends one request at once, outside the timer. In offline mode it sends nothing and schedules
     * nothing, so a later poll depends on the caller.
     */
    public void requestUpdateImmediately() {

        if (!mIsInitialized) {
            return;
        }

        boolean offlineMode = SISManager.GetSISAuthenticationManager().isOfflineMode();
        SISLog.v(mConnectionManager, "requestUpdateImmediately(): offlineMode[%b]", offlineMode);

        if (!SISManager.GetSISAuthenticationManager().isOfflineMode()) {

            // The request is built and queued on a new thread, so reading storage and queuing do
            // not block the caller.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Command mode picks the constructor that also takes the user key and shared
                    // secret.
                    SISUpdateRequest request = (mCommandModeActive == true) ?
                            new SISUpdateRequest(
                                    mConnectionManager.getUpdateData().getUpdateUrl(),
                                    mLocalStorage.getEtag(),
                                    mLocalStorage.getLastModified(),
                                    mSisLicenseKey,
                                    mUserKey,
                                    mSharedSecret) :
                            new SISUpdateRequest(
                                    mConnectionManager.getUpdateData().getUpdateUrl(),
                                    mLocalStorage.getEtag(),
                                    mLocalStorage.getLastModified(),
                                    mSisLicenseKey);

                    // Set last update request time
                    ((SISAuthenticationManagerImpl)SISManager.GetSISAuthenticationManager()).
                            setSerializableObject(mConnectionManager, KEY_LAST_UPDATE_REQUEST_TIME, System.currentTimeMillis() / 1000.0);

                    // The result listener schedules the next timed poll, so an immediate request
                    // also restarts the cycle.
                    mConnectionManager.addSISInternalRequest(request, mUpdateResultRequestListener);
                    mConnectionManager.notifyStateChange();
                }
            }).start();
        }
    }

    /**
     * Skips everything, including the state notification, when the current mode has updates
     * disabled. Otherwise it records the expected time; for example now = 5,000 ms with delay
     * 30,000 gives 35.0 seconds.
     */
    private void requestUpdate(final long delay) {

        if (hasUpdatesEnabled()) {
            SISLog.v(mConnectionManager, "requestUpdate(): Next update in %d ms", delay);

            // Set next update time
            mNextUpdateTime = (System.currentTimeMillis() + delay) / 1000.0;

            try {
                // Each call adds one task to the shared Timer, which runs it on its own background
                // thread after delay milliseconds.
                getTimer().schedule(new TimerTask() {
                    @Override
                    public void run() {

                        // A task that was queued before release exits here without sending.
                        if (!mIsInitialized) {
                            return;
                        }

                        // Offline mode counts as no failure. The same delay is scheduled again,
                        // and requestUpdate checks again whether updates are enabled.
                        if (SISManager.GetSISAuthenticationManager().isOfflineMode()) {
                            SISLog.w(mConnectionManager, "requestUpdate(): Offline mode active. Request skipped.");
                            requestUpdate(delay);
                        } else {
                            SISUpdateRequest request = (mCommandModeActive == true) ?
                                    new SISUpdateRequest(
                                            mConnectionManager.getUpdateData().getUpdateUrl(),
                                            mLocalStorage.getEtag(),
                                            mLocalStorage.getLastModified(),
                                            mSisLicenseKey,
                                            mUserKey,
                                            mSharedSecret) :
                                    new SISUpdateRequest(
                                            mConnectionManager.getUpdateData().getUpdateUrl(),
                                            mLocalStorage.getEtag(),
                                            mLocalStorage.getLastModified(),
                                            mSisLicenseKey);

                            // Set last update request time
                            ((SISAuthenticationManagerImpl)SISManager.GetSISAuthenticationManager()).
                                    setSerializableObject(mConnectionManager, KEY_LAST_UPDATE_REQUEST_TIME, System.currentTimeMillis() / 1000.0);

                            // Next update time is set at this point to indicate current requesting
                            mNextUpdateTime = -1.0;

                            // The request's result comes back through
                            // mUpdateResultRequestListener, which schedules the next task.
                            mConnectionManager.addSISInternalRequest(request, mUpdateResultRequestListener);
                        }
                    }
                }, delay);

            } catch (Exception e) {
                // Timer.schedule throws IllegalStateException on a cancelled timer and
                // IllegalArgumentException on a negative delay. Both are printed here, and
                // listeners are still told the state changed.
                e.printStackTrace();
            }

            // Notify schedule change
            mConnectionManager.notifyStateChange();
        }
    }

    /**
     * Synchronized on the handler object, like unregister and notifyWithDataType, so the listener
     * map is changed and read one thread at a time. The parser is set up even when the listener is
     * already present.
     */
    public synchronized void registerDataTypeListener(DataType dataType, OnDataTypeListener listener) {

        SISLog.v(mConnectionManager, "registerDataTypeListener(): dataType[%s], listener[%s]", dataType.getName(), listener);

        // Configure data type parser (if needed)
        mParserRegister.configureDataTypeParserIfNeeded(dataType);

        List<WeakReference<OnDataTypeListener>> list = mDataTypeListeners.get(dataType);
        if (list != null) {
            int size = list.size();

            boolean found = false;
            for (int i = 0; i < size; i++) {
                // Compares by identity with each referent. A cleared reference yields null and
                // never matches, so a listener is added at most once while it is alive.
                if (listener == list.get(i).get()) {
                    found = true;
                    break;
                }
            }

            if (!found) {
                list.add(new WeakReference<OnDataTypeListener>(listener));
            }
            return;
        }

        list = new ArrayList<>();
        WeakReference<OnDataTypeListener> wr = new WeakReference<>(listener);
        list.add(wr);

        mDataTypeListeners.put(dataType, list);
    }

    /**
     * Removes only the first identity match. Since register adds no duplicates, that is the only
     * entry. The break is needed because size was read before the removal.
     */
    public synchronized void unregisterDataTypeListener(DataType dataType, OnDataTypeListener listener) {

        SISLog.v(mConnectionManager, "unregisterDataTypeListener(): dataType[%s], listener[%s]", dataType.getName(), listener);

        List<WeakReference<OnDataTypeListener>> list = mDataTypeListeners.get(dataType);
        if (list != null) {
            int size = list.size();

            for (int i = 0; i < size; i++) {
                if (listener == list.get(i).get()) {
                    list.remove(i);
                    break;
                }
            }
        }
    }

    /**
     * Passes the whole response map with its validators to storage. The caller does not use the
     * returned success flag.
     */
    private boolean updateLocalStorage(HashMap<String, String> hashMap, String eTag, String lastModified) {

        return mLocalStorage.updateDataTypes(hashMap, eTag, lastModified);
    }

    /**
     * Listeners are called while the handler's monitor is held. A listener that registers from its
     * callback re-enters without blocking, but it is not called in this pass because size was read
     * first.
     */
    private synchronized void notifyWithDataType(DataType dataType) {

        SISLog.v(mConnectionManager, "notifyWithDataTypes(): dataType[%s]", dataType.getName());

        List<WeakReference<OnDataTypeListener>> list = mDataTypeListeners.get(dataType);

        if (list != null) {
            int size = list.size();

            for (int i = 0; i < size; i++) {
                OnDataTypeListener listener = list.get(i).get();
                // References cleared by the garbage collector are skipped, not removed.
                if (listener != null) {
                    SISLog.v(mConnectionManager, "notifyWithDataTypes(): dataType[%s], listener[%s]", dataType, listener);
                    listener.onDataTypeAvailable(dataType);
                }
            }
        }
    }

    private void notifyUpdateSuccess() {

        // Notify library listeners about the successful event
        mConnectionManager.notifyLibraryListener(new SISConnectionManagerListenerHandler() {
            @Override
            public void run(OnSISConnectionManagerListener listener) {
                listener.onSISConnectionManagerUpdateSuccess();
            }
        });
    }

    /**
     * Parses each entry and collects the new binary files. It stores the map and its ETag and
     * Last-Modified values, then notifies listeners and reports success. A JSONException in one
     * entry is logged and the remaining entries still run.
     */
    private void handleSISUpdateResponse(SISUpdateResponse response) {

        HashMap<String, String> map = response.getDataTypesMap();
        String eTag = response.getEtag();
        String lastModified = response.getLastModified();

        if (map != null) {

            Iterator iterator = map.entrySet().iterator();

            List<String> fileNames = new ArrayList<>();
            List<DataType> notifyList = new ArrayList<>();

            while (iterator.hasNext()) {

                Map.Entry pair = (Map.Entry) iterator.next();

                // Fresh for each entry, so only files named while parsing this entry are checked.
                List<String> files = new ArrayList<>();
                try {
                    String dataTypeName = (String) pair.getKey();
                    String dataTypeValue = (String) pair.getValue();
                    List<DataType> dataTypes = mParserRegister.parseText(dataTypeName, dataTypeValue, files);
                    // null means no registered parser of that name succeeded, so the files it
                    // named are dropped as well.
                    if (dataTypes != null) {
                        notifyList.addAll(dataTypes);
                        if (files.size() > 0) {
                            for (String fileName : files) {
                                // Keeps each file name only once, and only when the binary handler
                                // does not already have it.
                                if (!fileNames.contains(fileName)) {
                                    if (mBinaryFilesHandler.hasFile(fileName) != SISStatus.OK) {
                                        fileNames.add(fileName);
                                    }
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    SISLog.e(mConnectionManager, e);
                }
            }

            if (map.size() > 0) {

                // The whole map is stored, including entries that failed to parse or have no
                // parser.
                updateLocalStorage(map, eTag, lastModified);

                // Notify administrative data type listeners about the update
                SISAdministrativeDataType administrativeDataType = SISManager.GetSISAdministrativeDataTyp();
                // The administrative type is notified first, before binaries are registered and
                // other types are notified, and then removed so it is not notified twice. Both
                // contains and remove rely on equals.
                if (notifyList.contains(administrativeDataType)) {
                    notifyWithDataType(administrativeDataType);
                    notifyList.remove(administrativeDataType);
                }

                // Start downloading binary files (if required)
                SISLog.d(mConnectionManager, "handleSISUpdateResponse(): notifyWithDataTypes...");
                // Runs before the data-type callbacks, so files are already registered with the
                // handler when listeners react.
                startDownloadingBinariesIfNeeded(fileNames);

                // Notify data types
                SISLog.d(mConnectionManager, "handleSISUpdateResponse(): notifyWithDataTypes...");
                for (DataType dataType : notifyList) {
                    notifyWithDataType(dataType);
                }

                // Notify update success
                notifyUpdateSuccess();

            } else {
                // Update local storage with new eTag and last modified time information
                mLocalStorage.updateDataTypes(null, eTag, lastModified);

                // Notify update success
                notifyUpdateSuccess();
            }
        } else {
            // Update local storage with new eTag and last modified time information
            mLocalStorage.updateDataTypes(null, eTag, lastModified);

            // Notify update success
            notifyUpdateSuccess();
        }
    }

    /**
     * Registers every listed file with the binary handler, then requests each one with no callback
     * if pre-download is enabled. An empty list does nothing. Any exception, including one from a
     * null list, is printed and swallowed.
     */
    public void startDownloadingBinariesIfNeeded(List<String> fileNames) {
        try {
            boolean filePreDownloadEnabled = isFilePreDownloadEnabled();
            int size = fileNames.size();
            SISLog.d(mConnectionManager, "startDownloadingBinariesIfNeeded(): filePreDownload[%b], files[%d]",
                    filePreDownloadEnabled, size);

            if (size > 0) {
                // Add files to framework
                for (String fileName : fileNames) {
                    mBinaryFilesHandler.addFileToFramework(fileName);
                }

                // Pre-download files (if needed)
                if (filePreDownloadEnabled) {
                    for (String fileName : fileNames) {
                        mBinaryFilesHandler.getFile(fileName, null);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests an update at once and drops any pending background timer. The result of that
     * request schedules the next update; in offline mode a new timer is scheduled here instead.
     */
    @Override
    public void onForegroundMode() {
        SISLog.d(mConnectionManager, "onForegroundMode()");
        // Set before the request so the result's next schedule and the back-off floor use
        // foreground values. The backed-off interval itself is kept across the switch.
        mBackgroundMode = false;
        requestUpdateImmediately();
        synchronized (mLock) {
            if (mTimer != null) {

                // Terminate timer
                mTimer.cancel();
                mTimer.purge();
                mTimer = null;
                mNextUpdateTime = null;
            }
        }

        // Request next update
        if (SISManager.GetSISAuthenticationManager().isOfflineMode()) {
            // An immediate request sends nothing while offline, so no result would reschedule and
            // this keeps polling alive.
            requestUpdate(getDefaultUpdateIntervalForCurrentMode());
        }
    }

    /**
     * A pending timer survives only when background updates are enabled and a wake lock is held.
     * The current interval is not changed here, so a kept timer keeps its delay.
     */
    @Override
    public void onBackgroundMode() {
        SISLog.d(mConnectionManager, "onBackgroundMode()");
        mBackgroundMode = true;
        boolean updatesEnabled = hasUpdatesEnabled();
        SISWakeLockManager wakeLockManagerImpl = SISManager.GetSISWakeLockManager();
        // Having no wake-lock manager counts as holding no lock.
        boolean lockAvailable = (wakeLockManagerImpl != null) ? wakeLockManagerImpl.hasLockAcquired() : false;

        SISLog.d(mConnectionManager, "onBackgroundMode(): updatesEnabled[%b], lockAvailable[%s]",
                updatesEnabled, lockAvailable);

        if (!hasUpdatesEnabled() || !lockAvailable) {
            synchronized (mLock) {
                if (mTimer != null) {
                    SISLog.d(mConnectionManager, "onBackgroundMode(): canceling timer...");
                    mTimer.cancel();
                    mTimer.purge();
                    mTimer = null;
                    mNextUpdateTime = null;
                }
            }

            // Notify schedule change
            mConnectionManager.notifyStateChange();

        }
    }

    /**
     * Back-off starts only after the count passes the limit. With limit 3, interval 60,000 and
     * maximum 300,000, failures 1 to 3 keep 60,000, the 4th gives 120,000 (SLOWDOWN) and the 5th
     * 240,000. The 6th would give 480,000, so it is capped at 300,000 (LIMIT), and so is every
     * later failure.
     */
    private void increaseFailuresCounter() {
        synchronized (mLock) {
            mFailuresCounter++;

            SISLog.w(mConnectionManager, "increaseFailuresCounter(): fauluresCouner[%d]",
                    mFailuresCounter);

            UpdateData updateData = mConnectionManager.getUpdateData();
            int maxFailedUpdateRequests = updateData.getMaxFailedUpdateRequests();
            int maxUpdateInterval = updateData.getMaxUpdateInterval();

            if (mFailuresCounter > maxFailedUpdateRequests) {
                SISLog.w(mConnectionManager, "increaseFailuresCounter(): fauluresCouner[%d > %d], triggering back-off",
                        mFailuresCounter, maxFailedUpdateRequests);

                int nextInterval = mCurrentInterval * 2;
                // A doubled value equal to the maximum is still a SLOWDOWN; LIMIT is reported only
                // when doubling would go past the maximum.
                if (nextInterval > maxUpdateInterval) {
                    mCurrentInterval = maxUpdateInterval;

                    // Callback to inform SIS Framework hosted application about the reaching the limit of the back-off 
                    mConnectionManager.notifyLibraryListener(new SISConnectionManagerListenerHandler() {
                        @Override
                        public void run(OnSISConnectionManagerListener listener) {
                            listener.onSISConnectionManagerExponentialBackoffAction(SISConnectionManagerExponentialBackoffAction.LIMIT);
                        }
                    });
                } else {
                    mCurrentInterval = nextInterval;

                    // Callback to inform SIS Framework hosted application about slowing down the update process
                    mConnectionManager.notifyLibraryListener(new SISConnectionManagerListenerHandler() {
                        @Override
                        public void run(OnSISConnectionManagerListener listener) {
                            listener.onSISConnectionManagerExponentialBackoffAction(SISConnectionManagerExponentialBackoffAction.SLOWDOWN);
                        }
                    });
                }
            }
            SISLog.w(mConnectionManager, "increaseFailuresCounter(): interval[%d]", mCurrentInterval);
        }
    }

    /**
     * Runs on every response without an exception. With default 60,000 and interval 300,000 it
     * steps 150,000 and 75,000 (SPEEDUP), then 37,500 is at or below the default, so 60,000
     * (NORMAL). Integer division rounds down, and each success at the default reports NORMAL
     * again.
     */
    private void decreaseFailureCounter() {
        synchronized (mLock) {
            mFailuresCounter = 0;
            // Handle decreasing of the back-off here
            int defaultInterval = getDefaultUpdateIntervalForCurrentMode();
            int nextInterval = mCurrentInterval / 2;
            if (nextInterval <= defaultInterval) {
                mCurrentInterval = defaultInterval;

                // Callback to inform SIS Framework hosted application about the returning to normal state of the connection 
                mConnectionManager.notifyLibraryListener(new SISConnectionManagerListenerHandler() {
                    @Override
                    public void run(OnSISConnectionManagerListener listener) {
                        listener.onSISConnectionManagerExponentialBackoffAction(SISConnectionManagerExponentialBackoffAction.NORMAL);
                    }
                });
            } else {
                mCurrentInterval = nextInterval;

                // Callback to inform SIS Framework hosted application about speeding up the update process
                mConnectionManager.notifyLibraryListener(new SISConnectionManagerListenerHandler() {
                    @Override
                    public void run(OnSISConnectionManagerListener listener) {
                        listener.onSISConnectionManagerExponentialBackoffAction(SISConnectionManagerExponentialBackoffAction.SPEEDUP);
                    }
                });
            }
            SISLog.w(mConnectionManager, "decreaseFailureCounter(): interval[%d]", mCurrentInterval);
        }
    }

    /**
     * Foreground always allows updates. Background follows the update data's background-updates
     * setting.
     */
    private boolean hasUpdatesEnabled() {
        boolean retval = false;
        synchronized (mLock) {
            if (mBackgroundMode) {
                retval = mConnectionManager.getUpdateData().getBackgroundUpdates();
            } else {
                retval = true;
            }
        }
        return retval;
    }

    private boolean isFilePreDownloadEnabled() {
        boolean retval = false;
        synchronized (mLock) {
            retval = mConnectionManager.getUpdateData().isFilePreDownloadEnabled();
        }
        return retval;
    }

    /**
     * Read under the lock, so the mode and the chosen interval match each other.
     */
    private int getDefaultUpdateIntervalForCurrentMode() {
        synchronized (mLock) {
            int retval = mBackgroundMode ?
                    mConnectionManager.getUpdateData().getBackgroundUpdateInterval() :
                    mConnectionManager.getUpdateData().getUpdateInterval();

            return retval;
        }
    }

    /**
     * The backed-off delay in milliseconds that the result listener uses for the next poll.
     */
    public int getUpdateInterval() {
        synchronized (mLock) {
            return mCurrentInterval;
        }
    }

    /**
     * The request threads read these fields whenever they build a request, so later polls use the
     * new keys.
     */
    public void setCommandMode(String userKey, String sharedSecret) {
        mCommandModeActive = true;
        mUserKey = userKey;
        mSharedSecret = sharedSecret;
    }

    public boolean isCommandModeActive() {
        return mCommandModeActive;
    }

    /**
     * Written in seconds each time a request is built, from either the timer task or the immediate
     * path.
     */
    public Double getTimeOfLastUpdateRequest() {
        Double lastRequestTime = ((SISAuthenticationManagerImpl)SISManager.GetSISAuthenticationManager()).
                getSerializableObject(mConnectionManager, KEY_LAST_UPDATE_REQUEST_TIME, Double.class);

        return lastRequestTime;
    }

    /**
     * Written in seconds only when a request's result came back with status 200.
     */
    public Double getTimeOfLastUpdate() {
        Double lastUpdateTime = ((SISAuthenticationManagerImpl)SISManager.GetSISAuthenticationManager()).
                getSerializableObject(mConnectionManager, KEY_LAST_UPDATE_TIME, Double.class);

        return lastUpdateTime;
    }

    /**
     * Interpreted with the rules on mNextUpdateTime: null, -1.0 in flight, or seconds since the
     * epoch.
     */
    public Double getTimeOfNextUpdate() {
        return mNextUpdateTime;
    }

    /**
     * Not synchronized. Callers null out cancelled timers, so the next call starts a new Timer
     * with its own thread.
     */
    public Timer getTimer() {
        if (mTimer == null) {
            mTimer = new Timer();
        }
        return mTimer;
    }
}
