/*
 * Runs the command mode of the framework as a single shared instance. It attaches to SISManager
 * and walks the user through PIN creation or entry, then user key entry, using numbered input
 * requests. It checks the key against the team authentication URL unless the last successful check
 * fell on the same calendar day, then enables command mode in the connection manager with the key
 * and shared secret. After initialization it follows administrative and team schedule data,
 * keeping one SISRecordingSessionHandler per scheduled team session in mTeamSessions under
 * mSessionsLock. Tracking flags live in SharedPreferences, status signals go out through the
 * upload handler, and weakly held listeners are told about schedule and tracking changes.
 */
package de.dalnovan.sisframework.sfl.command;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;


import de.dalnovan.sisframework.DataType;
import de.dalnovan.sisframework.OnDataTypeListener;
import de.dalnovan.sisframework.OnInitializationDoneListener;
import de.dalnovan.sisframework.OnSISUserInputResultListener;
import de.dalnovan.sisframework.SISActivityObserver;
import de.dalnovan.sisframework.SISManager;
import de.dalnovan.sisframework.SISSensorManagerSensingModality;
import de.dalnovan.sisframework.SISStatus;
import de.dalnovan.sisframework.administrativemanager.CommandData;
import de.dalnovan.sisframework.administrativemanager.SISAdministrativeData;
import de.dalnovan.sisframework.administrativemanager.SISAdministrativeDataType;
import de.dalnovan.sisframework.gpl.authenticationmanager.SISAuthenticationManagerImpl;
import de.dalnovan.sisframework.gpl.connectionmanager.requesthandler.OnSISRequestResultListener;
import de.dalnovan.sisframework.gpl.connectionmanager.requesthandler.SISRequest;
import de.dalnovan.sisframework.gpl.connectionmanager.requesthandler.SISResponse;
import de.dalnovan.sisframework.internal.activitymanager.SISActivityManagerImpl;
import de.dalnovan.sisframework.internal.log.SISLog;
import de.dalnovan.sisframework.internal.userinputwrapper.SISUserInputWapperImpl;
import de.dalnovan.sisframework.sfl.command.data.SISReport;
import de.dalnovan.sisframework.sfl.command.data.SISScheduledTeamSession;
import de.dalnovan.sisframework.sfl.command.data.SISTeamScheduleData;
import de.dalnovan.sisframework.sfl.command.data.SISTeamScheduleDataType;
import de.dalnovan.sisframework.sfl.command.data.SISTeamSession;
import de.dalnovan.sisframework.utils.SISInitializationListenersHelper;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Holds the one instance created by getInstance. mInitializationStatus moves from NOT_INITIALIZED
 * to INITIALIZATION_IN_PROGRESS in startInitialization, and then to OK or an error status. Most of
 * the listeners below check that status before acting.
 */
class SISCommandSFLLibraryImpl extends SISCommandSFLLibrary {
    private final static String VERSION = "0.1a";
    private final static String TAG = "SISCommandSFLLibraryImpl";

    /**
     * FIRST_START, GENERAL_TRACKING and SESSION_TRACKING are keys in mSharedPreferences. The KEY_
     * constants are keys in the authentication manager's serializable store.
     */
    private final static String FIRST_START = "FIRST_START";
    private final static String GENERAL_TRACKING = "GENERAL_TRACKING";
    /**
     * SESSION_TRACKING holds the same text as GENERAL_TRACKING. Per-session entries differ from
     * the general flag only by the "." plus session id suffix that the session preference helpers
     * append.
     */
    private final static String SESSION_TRACKING = "GENERAL_TRACKING";
    private final static String KEY_LAST_AUTHENTICATION_DATE = "KEY_LAST_CHECK_DATE";
    private final static String KEY_PIN_CODE = "KEY_PIN_CODE";
    private final static String KEY_SHARED_SECRET = "KEY_SHARED_SECRET";
    private final static String KEY_USER_KEY = "KEY_USER_KEY";
    /**
     * A minimum length of 1 means any non-empty PIN or user key passes the length check.
     */
    private final static int MIN_PIN_LENGTH = 1;
    private final static int MIN_USER_KEY_LENGTH = 1;
    private final static String PREFERENCES = "COMMAND_PREFERENCES";

    /**
     * Set once by getInstance and never reset in this class. The session listener's log call and
     * the database helper use it as the owner reference.
     */
    private static SISCommandSFLLibraryImpl mInstance;
    private Context mAppContext;
    private SISStatus mInitializationStatus;
    private SISAdministrativeData mAdministrativeData;

    private SISCommandSFLUploadHandler mSISCommandSFLUploadHandler;
    private SISCommandReportUploadHandler mSISCommandReportUploadHandler;

    /**
     * Guards mInitializationStatus only through get/setInitializationStatus. initialize() and
     * startInitialization run under the object monitor and use the field directly.
     */
    private Object mStatusLock;
    private SISInitializationListenersHelper mInitializationListeners;
    /**
     * Held as weak references, so a listener that nothing else holds is dropped during the next
     * register, unregister or notify pass.
     */
    private List<WeakReference<OnSISCommandSFLListener>> mLibraryListeners;
    private Object mLibraryListenersLock;

    /**
     * mSessionsLock guards mTeamSessions. The list stays null until the first session is accepted
     * in scheduleSession, and each entry is the handler for one team session id.
     */
    private Object mSessionsLock;
    private List<SISRecordingSessionHandler> mTeamSessions;

    private SharedPreferences mSharedPreferences;

    private BroadcastReceiver mNetworkBroadcastReceiver;
    /**
     * Last status text given to setCurrentStatus. The network receiver re-sends it when a
     * connection is present, and onForegroundMode compares it with "inactive".
     */
    private String currentStatus = "";

    /**
     * Receives callbacks from every SISRecordingSessionHandler created in scheduleSession.
     */
    protected SISRecordingSessionHandler.OnSessionStateListener mOnSessionStateListener = new SISRecordingSessionHandler.OnSessionStateListener() {

        @Override
        public void onSessionFinished(SISRecordingSessionHandler session) {
            SISLog.d(mInstance, "onSessionFinished(): session[%s]",
                    session.getSISTeamSession().getId());

            // Drops the finished handler so the session queries no longer see it. If a later
            // schedule update still lists that id, isSessionAlreadyScheduled returns false and the
            // session is scheduled again.
            synchronized (mSessionsLock) {
                if (mTeamSessions != null) {
                    mTeamSessions.remove(session);
                }
            }
        }

        @Override
        public void onLocationReady(Location location, SISRecordingSessionHandler session) {
            // Locations reach the upload queue only while the reporting session's own tracking
            // flag is on.
            if (mSISCommandSFLUploadHandler != null && session.isSessionLocationTracked()) {
                mSISCommandSFLUploadHandler.queueLocation(location);
            }
        }
    };

    /**
     * Overwritten in the constructor with the stored preference. It is read by
     * updateSessionsState, authenticateUserKey and isSessionLocationTracked.
     */
    private boolean mIsGeneralLocationTracked = true;
    /**
     * Only stored and returned by shouldLogSessionToFile and isLoggingSessionToFile in this class.
     */
    private boolean mIsLogSessionDataToFile = false;

    /**
     * Replaces mAdministrativeData whenever the connection manager reports administrative data. It
     * is registered in notifyInitializationFinish and removed in release.
     */
    private OnDataTypeListener mOnAdministativeDataTypeListener = new OnDataTypeListener() {

        @Override
        public void onDataTypeAvailable(DataType dataType) {
            SISLog.d(SISCommandSFLLibraryImpl.this, "onDataTypeAvailable(): dataType[%s]",
                    dataType.getName());

            SISAdministrativeDataType sisAdministrativeDataType =
                    SISManager.GetSISAdministrativeDataTyp();

            // The equality check filters out every other data type.
            if (sisAdministrativeDataType.equals(dataType)) {
                SISAdministrativeData administrativeData = SISAdministrativeDataType.getSISAdministrativeData(
                        SISManager.GetSISConnectionManager().getData(sisAdministrativeDataType));

                // A null parse keeps the previous data, so isPinRequired and both upload handlers
                // keep working from the last known set.
                if (administrativeData != null) {
                    SISCommandSFLLibraryImpl.this.mAdministrativeData = administrativeData;
                    mSISCommandSFLUploadHandler.setSISAdministrativeData(mAdministrativeData);
                    mSISCommandReportUploadHandler.setSISAdministrativeData(mAdministrativeData);
                }
            }
        }
    };

    /**
     * Reschedules sessions each time team schedule data is reported. A missing schedule is passed
     * on as null, which stops every existing session in updateSessionsState.
     */
    private OnDataTypeListener mOnTeamScheduleDataTypeListener = new OnDataTypeListener() {

        @Override
        public void onDataTypeAvailable(DataType dataType) {
            SISLog.d(SISCommandSFLLibraryImpl.this, "onDataTypeAvailable(): dataType[%s]",
                    dataType.getName());

            SISTeamScheduleDataType sisTeamScheduleDataType = getSISTeamScheduleDataType();

            if (sisTeamScheduleDataType.equals(dataType)) {
                SISTeamScheduleData teamScheduleData =
                        getSISTeamScheduleDataFromCM();


                if (teamScheduleData != null) {
                    updateSessionsState(teamScheduleData.getSessions());
                } else {
                    updateSessionsState(null);
                }
            }
        }
    };

    /**
     * Receives the result of the server check that authenticateUserKey starts during
     * initialization.
     */
    private OnSISRequestResultListener mOnSISUserKeyAuthRequestResultListener =
            new OnSISRequestResultListener() {

                @Override
                public void onRequestResultReady(SISRequest request, SISResponse response) {
                    // A response that arrives after initialization has finished or failed is
                    // ignored, so a late reply cannot run the finish steps a second time.
                    if (getInitializationStatus() != SISStatus.INITIALIZATION_IN_PROGRESS) {
                        return; // not waiting for a user key response
                    }

                    if (response != null && response instanceof SISCommandSFLAuthResponse) {
                        SISLog.d(SISCommandSFLLibraryImpl.this,
                                "onRequestResultReady(): response from auth server ready");
                        SISCommandSFLAuthResponse commandResponse = (SISCommandSFLAuthResponse) response;

                        // On a rejected or failed check, the stored secret and key are wiped and
                        // the information prompt (request 105) is shown. The key entry prompt
                        // (103, retry set) then opens again, and the status stays
                        // INITIALIZATION_IN_PROGRESS.
                        if (commandResponse.hasException() ||
                                !commandResponse.isAccepted()) {
                            setSharedSecret(null);
                            removeUserKey();
                            requestInvalidUserKeyInfo();
                            requestUserKey(false, true);
                        } else {
                            // On acceptance, the returned secret is stored and the check time
                            // recorded, so isAuthenticationRequired skips the server for the rest
                            // of the day. Command mode is then enabled, sessions are built from
                            // the current schedule, and initialization finishes with OK on the
                            // thread that delivered this result.
                            setSharedSecret(commandResponse.getSharedSecret());
                            updateLastAuthenticationCheckTime();

                            registerCommandPackInCM(getUserKey(), getSharedSecret());
                            dataUpdateInitializationRoutine(getSISTeamScheduleDataFromCM());
                            notifyInitializationFinish(SISStatus.OK);
                        }
                    }
                }
            };

    /**
     * Receives the result of the server check that authenticateNewUserKey starts after the user
     * changes the key. It acts only once initialization is OK.
     */
    private OnSISRequestResultListener mOnSISNewUserKeyAuthRequestResultListener =
            new OnSISRequestResultListener() {

                @Override
                public void onRequestResultReady(SISRequest request, SISResponse response) {
                    if (getInitializationStatus() != SISStatus.OK) {
                        return; // SFL not initialized
                    }

                    if (response != null && response instanceof SISCommandSFLAuthResponse) {
                        SISLog.d(SISCommandSFLLibraryImpl.this,
                                "onRequestResultReady(): response from auth server ready " +
                                        "[new key]");
                        SISCommandSFLAuthResponse commandResponse = (SISCommandSFLAuthResponse) response;

                        // On rejection, the old key and secret stay stored and the change prompt
                        // (104) reopens with retry set. On acceptance, the key taken from the
                        // response, not the typed one, is stored with the new secret, and command
                        // mode is enabled again with them.
                        if (commandResponse.hasException() ||
                                !commandResponse.isAccepted()) {
                            requestUserKey(true, true);
                        } else {
                            setUserKey(commandResponse.getUserKey());
                            setSharedSecret(commandResponse.getSharedSecret());
                            updateLastAuthenticationCheckTime();

                            registerCommandPackInCM(getUserKey(), getSharedSecret());
                        }
                    }
                }
            };

    /**
     * Handles request 104, the key change prompt that requestUserKey(true, ...) opens. It is
     * honoured only while the status is OK.
     */
    private OnSISUserInputResultListener mUserKeyChangeListener =
            new OnSISUserInputResultListener() {

                @Override
                public void onSISUserInputResultReady(int requestId, Serializable userInput) {
                    SISLog.d(SISCommandSFLLibraryImpl.this,
                            "onSISUserInputResultReady(): user key enter [requestId[%d]]",
                            requestId);

                    if (getInitializationStatus() == SISStatus.OK) {
                        if (requestId == 104) {
                            if (userInput instanceof String) {
                                String userKey = (String) userInput;

                                // An empty key reopens the change prompt with retry set. A
                                // non-String result, null included, is only logged, and the prompt
                                // is not reopened.
                                if (userKey != null && userKey.length() >= MIN_USER_KEY_LENGTH) {
                                    authenticateNewUserKey(userKey);
                                } else {
                                    requestUserKey(true, true);
                                }
                            } else {
                                SISLog.e(SISCommandSFLLibraryImpl.this,
                                        "onSISUserInputResultReady(): No user key provided");
                            }
                        } else {
                            SISLog.e(SISCommandSFLLibraryImpl.this,
                                    "onSISUserInputResultReady(): invalid requestId[%d]",
                                    requestId);
                        }
                    } else {
                        SISLog.w(SISCommandSFLLibraryImpl.this,
                                "onSISUserInputResultReady(): invalid request");
                    }
                }
            };

    /**
     * Handles request 103, the key entry prompt used during initialization. A non-empty key goes
     * to authenticateUserKey, which stores it before checking it.
     */
    private OnSISUserInputResultListener mUserKeyEnterListener =
            new OnSISUserInputResultListener() {

                @Override
                public void onSISUserInputResultReady(int requestId, Serializable userInput) {
                    SISLog.d(SISCommandSFLLibraryImpl.this,
                            "onSISUserInputResultReady(): user key enter [requestId[%d]]",
                            requestId);

                    if (getInitializationStatus() == SISStatus.INITIALIZATION_IN_PROGRESS) {
                        if (requestId == 103) {
                            if (userInput instanceof String) {
                                String userKey = (String) userInput;

                                if (userKey != null && userKey.length() >= MIN_USER_KEY_LENGTH) {
                                    authenticateUserKey(userKey);
                                } else {
                                    requestUserKey(false, true);
                                }
                            } else {
                                SISLog.e(SISCommandSFLLibraryImpl.this,
                                        "onSISUserInputResultReady(): No user key provided");
                            }
                        } else {
                            SISLog.e(SISCommandSFLLibraryImpl.this,
                                    "onSISUserInputResultReady(): invalid requestId[%d]",
                                    requestId);
                        }
                    } else {
                        SISLog.w(SISCommandSFLLibraryImpl.this,
                                "onSISUserInputResultReady(): invalid request");
                    }
                }
            };

    /**
     * Handles request 101, the PIN creation prompt opened when a PIN is required but none is
     * stored yet.
     */
    private OnSISUserInputResultListener mUserPinCodeCreationListener =
            new OnSISUserInputResultListener() {

                @Override
                public void onSISUserInputResultReady(int requestId, Serializable userInput) {
                    SISLog.d(SISCommandSFLLibraryImpl.this,
                            "onSISUserInputResultReady(): pin code creation");

                    if (getInitializationStatus() == SISStatus.INITIALIZATION_IN_PROGRESS) {
                        if (requestId == 101) {
                            if (userInput instanceof String) {
                                String pinCode = (String) userInput;

                                // With created=true, any non-empty PIN is accepted and stored; for
                                // example "7" passes because MIN_PIN_LENGTH is 1. Initialization
                                // then continues with the stored user key if one exists, otherwise
                                // with the key entry prompt.
                                if (validatePinCode(pinCode, true)) {
                                    setPinCode(pinCode);

                                    String userKey = getUserKey();

                                    if (userKey != null && userKey.length() > 0) {
                                        authenticateUserKey(userKey);
                                    } else {
                                        requestUserKey(false, false);
                                    }
                                } else {
                                    SISLog.e(SISCommandSFLLibraryImpl.this,
                                            "onSISUserInputResultReady(): Pin code not valid. Retrying");
                                    // An empty PIN reopens the creation prompt with create and
                                    // retry set.
                                    requestPinCode(true, false, true);
                                }
                            } else {
                                SISLog.e(SISCommandSFLLibraryImpl.this,
                                        "onSISUserInputResultReady(): No pin code provided");
                            }
                        } else {
                            SISLog.e(SISCommandSFLLibraryImpl.this,
                                    "onSISUserInputResultReady(): invalid requestId[%d]",
                                    requestId);
                        }
                    } else {
                        SISLog.w(SISCommandSFLLibraryImpl.this,
                                "onSISUserInputResultReady(): invalid request");
                    }
                }
            };

    /**
     * Handles request 102, the PIN change prompt from launchChangePinRoutine once initialization
     * is OK. The new PIN replaces the stored one without comparing it with the old PIN.
     */
    private OnSISUserInputResultListener mUserPinCodeChangeListener =
            new OnSISUserInputResultListener() {

                @Override
                public void onSISUserInputResultReady(int requestId, Serializable userInput) {
                    SISLog.d(SISCommandSFLLibraryImpl.this,
                            "onSISUserInputResultReady(): pin code modification");

                    if (getInitializationStatus() == SISStatus.OK) {
                        if (requestId == 102) {
                            if (userInput instanceof String) {
                                String pinCode = (String) userInput;

                                if (validatePinCode(pinCode, true)) {
                                    setPinCode(pinCode);
                                } else {
                                    SISLog.e(SISCommandSFLLibraryImpl.this,
                                            "onSISUserInputResultReady(): Pin code not valid. Retrying");
                                    requestPinCode(false, true, true);
                                }
                            } else {
                                SISLog.e(SISCommandSFLLibraryImpl.this,
                                        "onSISUserInputResultReady(): No pin code provided");
                            }
                        } else {
                            SISLog.e(SISCommandSFLLibraryImpl.this,
                                    "onSISUserInputResultReady(): invalid requestId[%d]",
                                    requestId);
                        }
                    } else {
                        SISLog.w(SISCommandSFLLibraryImpl.this,
                                "onSISUserInputResultReady(): invalid request");
                    }
                }
            };

    /**
     * Handles request 100, the PIN entry prompt. It is used both during initialization and to
     * unlock after the app returns from the background.
     */
    private OnSISUserInputResultListener mUserPinCodeEnterListener =
            new OnSISUserInputResultListener() {

                @Override
                public void onSISUserInputResultReady(int requestId, Serializable userInput) {
                    SISLog.d(SISCommandSFLLibraryImpl.this,
                            "onSISUserInputResultReady(): pin code enter");

                    SISStatus status = getInitializationStatus();

                    // Accepted in only two states: initialization in progress, or status OK with
                    // mIsLocked set. For example, status OK with mIsLocked false takes the early
                    // return, and so does NOT_INITIALIZED.
                    if (status != SISStatus.INITIALIZATION_IN_PROGRESS) {
                        if (!mIsLocked || status != SISStatus.OK) {
                            SISLog.w(SISCommandSFLLibraryImpl.this,
                                    "onSISUserInputResultReady(): invalid request");

                            return;
                        }
                    }

                    if (requestId == 100) {
                        if (userInput instanceof String) {
                            String pinCode = (String) userInput;

                            // created=false demands an exact match with the stored PIN. Clearing
                            // mIsLocked is the unlock. When the status is already OK,
                            // authenticateUserKey acts only during initialization and so does
                            // nothing further.
                            if (validatePinCode(pinCode, false)) {
                                mIsLocked = false;
                                String userKey = getUserKey();

                                if (userKey != null && userKey.length() > 0) {
                                    authenticateUserKey(userKey);
                                } else {
                                    requestUserKey(false, false);
                                }
                            } else {
                                SISLog.e(SISCommandSFLLibraryImpl.this,
                                        "onSISUserInputResultReady(): Pin code not valid. Retrying");
                                // A wrong PIN reopens the entry prompt with retry set, and
                                // mIsLocked stays as it was.
                                requestPinCode(false, false, true);
                            }
                        } else {
                            SISLog.e(SISCommandSFLLibraryImpl.this,
                                    "onSISUserInputResultReady(): No pin code provided");
                        }
                    } else {
                        SISLog.e(SISCommandSFLLibraryImpl.this,
                                "onSISUserInputResultReady(): invalid requestId[%d]",
                                requestId);
                    }
                }
            };

    /**
     * True means a PIN is asked for on the next foreground switch. It is set in onBackgroundMode
     * and from isInBackground in notifyInitializationFinish, and cleared by a correct PIN entry.
     */
    private boolean mIsLocked;
    private SISActivityObserver mActivityObserver =
            new SISActivityObserver() {

                @Override
                public void onForegroundMode() {
                    SISStatus status = getInitializationStatus();

                    if (status == SISStatus.OK) {
                        // isPinRequired returns null when there is no command data, and null
                        // counts as not protected.
                        Boolean needPinResult = isPinRequired();
                        boolean protectedWithPin =
                                (needPinResult != null && needPinResult) ? true : false;

                        SISLog.d(SISCommandSFLLibraryImpl.this,
                                "onForegroundMode(): isLocked[%b], protectedWithPin[%b], initializationStatus[%s]",
                                mIsLocked,
                                protectedWithPin,
                                status);

                        // If no PIN is stored yet, the creation prompt (101) opens instead of the
                        // entry prompt (100).
                        if (mIsLocked && protectedWithPin && status == SISStatus.OK) {
                            requestPinCode(!isPinSet(), false, false);
                        }

                        // Coming to the foreground after an "inactive" status tells the backend
                        // the library is enabled again.
                        if (getCurrentStatus().equals("inactive")) {
                            mSISCommandSFLUploadHandler.sendBackendStatusSignal("enabled", "Foreground: was inactive, now enabled");
                        }

                    }
                }

                @Override
                public void onBackgroundMode() {
                    if (getInitializationStatus() == SISStatus.OK) {
                        // Any switch to the background after initialization locks the library
                        // until the PIN is entered.
                        mIsLocked = true;
                    }
                }
            };

    /**
     * Runs once per process through getInstance. The upload handlers are created before the
     * first-start signal at the end of the constructor. The preferences are opened before the
     * tracking flag and the first-start flag are read from them.
     */
    private SISCommandSFLLibraryImpl(Context context) {
        SISLog.d(this, "SISCommandSFLLibraryImpl()");

        mAppContext = context;
        mLibraryListenersLock = new Object();

        //Receiver for Network Change
        mNetworkBroadcastReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing active network counts as offline. Connected or connecting counts as
                // online, and in that case the last status from setCurrentStatus is re-sent with a
                // network change reason.
                ConnectivityManager connMgr = (ConnectivityManager)
                        context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetworkInfo = connMgr.getActiveNetworkInfo();

                boolean isConnected =
                        activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();

                // Exceptions from sending the signal are printed and swallowed, so none escapes
                // from onReceive.
                try {
                    if (!isConnected) {
                        mSISCommandSFLUploadHandler.sendBackendStatusSignal("offline", "no internet connection");
                    } else {
                        mSISCommandSFLUploadHandler.sendBackendStatusSignal(currentStatus, "Network connection changed");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }


            }
        };

        // Both connectivity and Wi-Fi state broadcasts trigger the receiver, so one network change
        // can send more than one signal.
        IntentFilter networkFilters = new IntentFilter();
        networkFilters.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        networkFilters.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        // The receiver is registered on the context passed to the first getInstance call.
        mAppContext.registerReceiver(mNetworkBroadcastReceiver, networkFilters);


        mSISCommandSFLUploadHandler = new SISCommandSFLUploadHandler(mAppContext, this);
        mSISCommandReportUploadHandler = new SISCommandReportUploadHandler(mAppContext, this);

        mStatusLock = new Object();
        mSessionsLock = new Object();
        mInitializationStatus = SISStatus.NOT_INITIALIZED;
        mIsLocked = false;

        mInitializationListeners = new SISInitializationListenersHelper();

        // Opens the private COMMAND_PREFERENCES file. The general tracking flag defaults to true
        // when it was never written.
        mSharedPreferences = mAppContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        mIsGeneralLocationTracked = getGeneralLocationTrackingFromPreferences();

        // When FIRST_START is absent or true, it is stored as false and an "enabled" signal is
        // sent. Later constructions skip this step.
        if (getFirstStart()) {
            setFirstStart(false);
            mSISCommandSFLUploadHandler.sendBackendStatusSignal("enabled", "First start");
        }
    }

    /**
     * Gets instance of <code>SISCommandSFLLibrary</code>
     *
     * @param context Context
     * @return SISCommandSFLLibrary
     */
    public static synchronized SISCommandSFLLibrary getInstance(Context context) {
        // Lazy singleton guarded by the class monitor. Only the first caller's context is kept,
        // and later contexts are ignored.
        if (mInstance == null) {
            mInstance = new SISCommandSFLLibraryImpl(context);

        }

        return mInstance;
    }

    @Override
    public synchronized void initialize(OnInitializationDoneListener onInitialiationDoneListener) {
        SISLog.d(this, "initialize()");

        // A null listener returns at once without starting initialization.
        if (onInitialiationDoneListener == null) {
            return;
        }

        // OK answers at once, and a running initialization just adds the listener to
        // mInitializationListeners. Any other status, not initialized or an earlier failure,
        // starts a fresh attempt.
        switch (mInitializationStatus) {
            case OK:
                onInitialiationDoneListener.onInitializationDone(mInitializationStatus);
                break;
            case INITIALIZATION_IN_PROGRESS:
                mInitializationListeners
                        .registerInitializationListener(onInitialiationDoneListener);
                break;
            default:
                startInitialization(onInitialiationDoneListener);
        }
    }

    /**
     * @see de.dalnovan.sisframework.sfl.command.SISCommandSFLLibrary#isPinRequired()
     */
    @Override
    public Boolean isPinRequired() {
        // Returns one of three results: null when there is no administrative or command data,
        // otherwise the command data's PIN flag. startInitialization treats null as the
        // NO_DATA_PROVIDED error.
        Boolean result = null;

        if (mAdministrativeData != null) {
            CommandData commandData = mAdministrativeData.getCommandData();

            if (commandData != null) {
                result = commandData.getPin();
            }
        }

        SISLog.d(this, "isPinRequired(): result[%s]", result);

        return result;
    }

    /**
     * @see de.dalnovan.sisframework.sfl.command.SISCommandSFLLibrary#isPinSet()
     */
    @Override
    public boolean isPinSet() {
        // True once a PIN has been stored through the authentication manager.
        return (getPinCode() != null);
    }

    /**
     * @see de.dalnovan.sisframework.sfl.command.SISCommandSFLLibrary#launchChangePinRoutine()
     */
    @Override
    public void launchChangePinRoutine() {
        SISLog.e(this, "launchChangePinRoutine()");

        // Opens the change prompt (request 102). Its listener acts only once initialization is OK.
        requestPinCode(false, true, false);
    }

    /**
     * @see de.dalnovan.sisframework.sfl.command.SISCommandSFLLibrary#isUserKeySet()
     */
    @Override
    public boolean isUserKeySet() {
        String userKey = getUserKey();

        return (userKey != null && userKey.length() > 0);
    }

    /**
     * @see de.dalnovan.sisframework.sfl.command.SISCommandSFLLibrary#launchChangeUserKeyRoutine()
     */
    @Override
    public void launchChangeUserKeyRoutine() {
        SISLog.e(this, "launchChangeUserKey()");

        // The change prompt is offered only when a key already exists; otherwise nothing happens.
        if (isUserKeySet()) {
            requestUserKey(true, false);
        }
    }
    
    /**
     * @see de.dalnovan.sisframework.sfl.command.SISCommandSFLLibrary#getTimeOfLastUpload()
     * getTimeOfLastUpload
     */
    @Override
    public Double getTimeOfLastUpload() {
        return mSISCommandSFLUploadHandler.getTimeOfLastUpload();
    }
    
    /**
     * @see de.dalnovan.sisframework.sfl.command.SISCommandSFLLibrary#getSizeOfBufferQueue()
     * getSizeOfBufferQueue
     */
    @Override
    public int getSizeOfBufferQueue() {
        return mSISCommandSFLUploadHandler.getSizeOfBufferQueue();
    }
    
    /**
     * @see de.dalnovan.sisframework.sfl.command.SISCommandSFLLibrary#getUploadInterval()
     * getUploadInterval
     */
    @Override
    public int getUploadInterval() {
        // Divides the handler's value by 1000 and truncates, so 90500 becomes 90.
        return (int) (mSISCommandSFLUploadHandler.getUploadInterval()/1000);
    }

    /**
     * @see de.dalnovan.sisframework.sfl.command.SISCommandSFLLibrary
     * #isRecordingSessionActive()
     */
    @Override
    public boolean isRecordingSessionActive() {
        // True as soon as any handler reports active. False when no sessions are scheduled.
        boolean active = false;

        synchronized (mSessionsLock) {
            if (mTeamSessions != null) {
                for (SISRecordingSessionHandler session : mTeamSessions) {
                    if (session.isActive()) {
                        active = true;
                        break;
                    }
                }
            }
        }

        return active;
    }

    @Override
    public SISSensorManagerSensingModality getCurrentSensingModalityForSession(SISTeamSession teamSession) {
        // Sessions are matched by id, not by object identity, so a new SISTeamSession from fresh
        // schedule data still finds its handler. Returns null for null input or an unknown id.
        if (teamSession != null) {
            synchronized (mSessionsLock) {
                if (mTeamSessions != null) {
                    for (SISRecordingSessionHandler session : mTeamSessions) {
                        if (session.getSISTeamSession().getId().equals(teamSession.getId())) {
                            return session.getCurrentSensingModality();
                        }
                    }
                }
            }
        }
        return null;
    }

    @Override
    public boolean isRecordingSessionActive(SISTeamSession teamSession) {
        // Returns false for null input or an unknown id. Otherwise it returns the matching
        // handler's active state.
        if (teamSession != null) {
            synchronized (mSessionsLock) {
                if (mTeamSessions != null) {
                    for (SISRecordingSessionHandler session : mTeamSessions) {
                        if (session.getSISTeamSession().getId().equals(teamSession.getId())) {
                            return session.isActive();
                        }
                    }
                }
            }
        }

        return false;
    }
    
    /**
     * @see de.dalnovan.sisframework.sfl.command.SISCommandSFLLibrary
     * #getActiveRecordingSessions()
     */
    @Override
    public List<SISScheduledTeamSession> getActiveRecordingSessions() {
        // Builds a new list on each call, so callers can keep or change it without altering
        // mTeamSessions.
        List<SISScheduledTeamSession> schedSessions = new ArrayList<SISScheduledTeamSession>();

        synchronized (mSessionsLock) {
            if (mTeamSessions != null) {
                for (SISRecordingSessionHandler session : mTeamSessions) {
                    if (session.isActive()) {
                        schedSessions.add(session.getSISScheduledTeamSession());
                    }
                }
            }
        }

        return schedSessions;
    }
    
    /**
     * @see de.dalnovan.sisframework.sfl.command.SISCommandSFLLibrary
     * #getAllScheduledRecordingSessions()
     */
    @Override
    public List<SISScheduledTeamSession> getAllScheduledRecordingSessions() {
        List<SISScheduledTeamSession> schedSessions = new ArrayList<SISScheduledTeamSession>();

        synchronized (mSessionsLock) {
            if (mTeamSessions != null) {
                for (SISRecordingSessionHandler session : mTeamSessions) {
                    schedSessions.add(session.getSISScheduledTeamSession());
                }
            }
        }

        return schedSessions;
    }
    
    /**
     * @see de.dalnovan.sisframework.sfl.command.SISCommandSFLLibrary
     * #getAllRecordingSessionsDebug()
     */
    @Override
    public List<SISTeamSession> getAllRecordingSessionsDebug() {
        // Reads the raw schedule from the connection manager, so it lists every session the
        // backend sent, including ones no handler holds. Returns an empty list rather than null
        // when nothing is known.
        SISTeamScheduleData schedData = getSISTeamScheduleDataFromCM();

        if (schedData != null) {
            List<SISTeamSession> sessions = schedData.getSessions();

            if (sessions != null) {
                return sessions;
            }
        }

        return new ArrayList<SISTeamSession>();
    }

    /**
     * @see de.dalnovan.sisframework.sfl.command.SISCommandSFLLibrary
     * #sendReport(de.dalnovan.sisframework.sfl.command.data.SISReport)
     */
    @Override
    public void sendReport(SISReport report) {
        // Creates a report handler if none exists, then passes the report to
        // requestImmediateUpload.
        if (mSISCommandReportUploadHandler == null) {
            mSISCommandReportUploadHandler = new SISCommandReportUploadHandler(mAppContext, this);
        }

        mSISCommandReportUploadHandler.requestImmediateUpload(report);
    }

    /**
     * @see de.dalnovan.sisframework.sfl.command.SISCommandSFLLibrary
     * #isUserInRecordingZone()
     */
    @Override
    public boolean isUserInRecordingZone() {
        // True only when some session is both active and reports the user inside its zone.
        synchronized (mSessionsLock) {
            if (mTeamSessions != null) {
                for (SISRecordingSessionHandler session : mTeamSessions) {
                    if (session.isActive() && session.isInZone()) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    @Override
    public boolean isUserInRecordingZone(SISTeamSession teamSession) {
        if (teamSession != null) {
            synchronized (mSessionsLock) {
                if (mTeamSessions != null) {
                    for (SISRecordingSessionHandler session : mTeamSessions) {
                        if (session.getSISTeamSession().getId().equals(teamSession.getId())) {
                            // A known but inactive session counts as out of zone.
                            return session.isActive() && session.isInZone();
                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * Called only from initialize(), under the object monitor. When a PIN or key step starts, this
     * method returns with the status still INITIALIZATION_IN_PROGRESS, and the input and
     * authentication listeners complete initialization later.
     */
    private void startInitialization(OnInitializationDoneListener onInitialiationDoneListener) {
        // initializing request fires new initialization
        mInitializationListeners.registerInitializationListener(onInitialiationDoneListener);
        mInitializationStatus = SISStatus.INITIALIZATION_IN_PROGRESS;

        SISStatus status;

        if (SISManager.IsInitilized() == SISStatus.OK) {
            // status is reused: if attaching fails, its error value falls through to the failure
            // block at the end.
            status = SISManager.AttachSFLLibrary(this);

            if (status == SISStatus.OK) {
                // Vacuums the library database on each initialization attempt, before any data is
                // read.
                SISCommandSFLLibraryDBHelper dbHelper = new SISCommandSFLLibraryDBHelper(mAppContext, mInstance);
                dbHelper.vacuum();

                // Loads the administrative data before the PIN decision, because isPinRequired
                // reads mAdministrativeData.
                mAdministrativeData = getSISAdministrativeDataFromCM();

                mSISCommandSFLUploadHandler.setSISAdministrativeData(mAdministrativeData);
                mSISCommandReportUploadHandler.setSISAdministrativeData(mAdministrativeData);

                Boolean pinRequired = isPinRequired();

                // PIN required: the entry prompt opens if a PIN is stored, the creation prompt
                // otherwise. PIN not required: the stored key is authenticated, or a key is asked
                // for. Unknown: initialization fails with NO_DATA_PROVIDED.
                if (pinRequired != null) {
                    if (pinRequired) {
                        if (isPinSet()) {
                            SISLog.e(this, "startInitialization(): Pin code enter required");
                            requestPinCode(false, false, false);
                        } else {
                            SISLog.e(this,
                                    "startInitialization(): Pin code creation required");
                            requestPinCode(true, false, false);
                        }
                    } else {
                        SISLog.d(this, "startInitialization(): Pin code not required");

                        String userKey = getUserKey();

                        if (userKey != null && userKey.length() > 0) {
                            authenticateUserKey(userKey);
                        } else {
                            requestUserKey(false, false);
                        }
                    }
                } else {
                    SISLog.e(this,
                            "startInitialization(): No pin information provided");
                    status = SISStatus.NO_DATA_PROVIDED;
                }
            } else {
                SISLog.e(this, "startInitialization(): Library not supported");
            }
        } else {
            SISLog.e(this, "startInitialization(): SISManager not initialized");
            status = SISStatus.NOT_INITIALIZED;
        }

        // there was an error occurred, all listeners must be informed about state
        if (status != SISStatus.OK) {
            // Storing the failure status lets a later initialize() call start over through the
            // default branch.
            setInitializationStatus(status);
            mInitializationListeners.setInitializationStatus(status);
        }
    }

    @Override
    public SISStatus isInitilized() {
        return getInitializationStatus();
    }

    public Context getApplicationContext() {
        return mAppContext;
    }

    /**
     * The status is read under the lock from input callbacks, from request results and from the
     * thread started in authenticateUserKey.
     */
    private SISStatus getInitializationStatus() {
        synchronized (mStatusLock) {
            return mInitializationStatus;
        }
    }

    private void setInitializationStatus(SISStatus status) {
        synchronized (mStatusLock) {
            mInitializationStatus = status;
        }
    }

    /**
     * Sends "inactive" first, whatever the state. Observers and data listeners are removed only
     * after a successful initialization, since notifyInitializationFinish registers them only
     * then. The status then returns to NOT_INITIALIZED so initialize() can run again. Detaching
     * happens whenever SISManager itself is initialized.
     */
    @Override
    public synchronized void release() {
        SISLog.d(this, "release()");

        mSISCommandSFLUploadHandler.sendBackendStatusSignal("inactive", "Release");

        if (getInitializationStatus() == SISStatus.OK) {
            ((SISActivityManagerImpl) SISManager.GetSISActivityManager())
                    .unregisterActivityObserver(mActivityObserver);
            SISManager.GetSISConnectionManager().unregisterDataTypeListener(
                    SISManager.GetSISAdministrativeDataTyp(), mOnAdministativeDataTypeListener);
            SISManager.GetSISConnectionManager().unregisterDataTypeListener(
                    getSISTeamScheduleDataType(), mOnTeamScheduleDataTypeListener);

            setInitializationStatus(SISStatus.NOT_INITIALIZED);
        }

        if (SISManager.IsInitilized() == SISStatus.OK) {
            SISManager.DetachSFLLibrary(this);
        }
    }

    /**
     * Chooses the prompt from the flags: create opens 101 with the creation listener, otherwise
     * change opens 102, otherwise 100 opens the entry prompt. isCreate wins when both are set, and
     * isRetry is passed to the input wrapper unchanged.
     */
    private void requestPinCode(boolean isCreate, boolean isChange, boolean isRetry) {
        SISLog.d(this, "requestPinCode(): create[%b], change[%b], nextTry[%b]",
                isCreate,
                isChange,
                isRetry);

        if (isCreate) {
            ((SISUserInputWapperImpl) SISManager.GetSISUserInputWrapper())
                    .requestUserInput(mAppContext,
                            101,
                            isRetry,
                            mUserPinCodeCreationListener);

        } else if (isChange) {
            ((SISUserInputWapperImpl) SISManager.GetSISUserInputWrapper())
                    .requestUserInput(mAppContext,
                            102,
                            isRetry,
                            mUserPinCodeChangeListener);

        } else {
            ((SISUserInputWapperImpl) SISManager.GetSISUserInputWrapper())
                    .requestUserInput(mAppContext,
                            100,
                            isRetry,
                            mUserPinCodeEnterListener);

        }
    }

    /**
     * Request 105 is sent with no retry flag and no listener, so nothing in this class handles its
     * result.
     */
    private void requestInvalidUserKeyInfo() {
        SISLog.d(this, "requestInvalidUserKeyInfo()");

        ((SISUserInputWapperImpl) SISManager.GetSISUserInputWrapper())
                .requestUserInput(mAppContext,
                        105, null, null);
    }

    /**
     * change=true opens 104 with the change listener, which needs status OK. Otherwise it opens
     * 103 with the entry listener, which needs initialization in progress.
     */
    private void requestUserKey(boolean isChange, boolean isRetry) {
        SISLog.d(this, "requestUserKey(): change[%b], nextTry[%b]",
                isChange,
                isRetry);

        if (isChange) {
            ((SISUserInputWapperImpl) SISManager.GetSISUserInputWrapper())
                    .requestUserInput(mAppContext,
                            104, isRetry,
                            mUserKeyChangeListener);
        } else {
            ((SISUserInputWapperImpl) SISManager.GetSISUserInputWrapper())
                    .requestUserInput(mAppContext,
                            103, isRetry,
                            mUserKeyEnterListener);
        }
    }

    /**
     * The user key, shared secret, PIN and last check time are kept in the authentication
     * manager's serializable store under this library, not in mSharedPreferences.
     */
    @Override
    public String getUserKey() {
        return ((SISAuthenticationManagerImpl) SISManager.GetSISAuthenticationManager())
                .getSerializableObject(this, KEY_USER_KEY, String.class);
    }

    @Override
    public boolean setUserKey(String userKey) {
        SISLog.d(this, "setUserKey()");

        return ((SISAuthenticationManagerImpl) SISManager.GetSISAuthenticationManager())
                .setSerializableObject(this, KEY_USER_KEY, userKey);
    }

    String getSharedSecret() {
        return ((SISAuthenticationManagerImpl) SISManager.GetSISAuthenticationManager())
                .getSerializableObject(this, KEY_SHARED_SECRET, String.class);
    }

    private boolean setSharedSecret(String sharedSecret) {
        SISLog.d(this, "setSharedSecret()");

        return ((SISAuthenticationManagerImpl) SISManager.GetSISAuthenticationManager())
                .setSerializableObject(this, KEY_SHARED_SECRET, sharedSecret);
    }

    private boolean removeUserKey() {
        SISLog.d(this, "removeUserKey()");

        // Removal stores null under the user key entry.
        return setUserKey(null);
    }

    private String getPinCode() {
        return ((SISAuthenticationManagerImpl) SISManager.GetSISAuthenticationManager())
                .getSerializableObject(this, KEY_PIN_CODE, String.class);
    }

    private boolean setPinCode(String pinCode) {
        SISLog.d(this, "setPinCode()");

        return ((SISAuthenticationManagerImpl) SISManager.GetSISAuthenticationManager())
                .setSerializableObject(this, KEY_PIN_CODE, pinCode);
    }

    /**
     * Gets the team schedule data from connection manager
     *
     * @return teamscheduledata
     */
    public SISTeamScheduleData getSISTeamScheduleDataFromCM() {
        // Parses whatever the connection manager holds for the team schedule type. Callers handle
        // a null result.
        SISTeamScheduleDataType dataType = getSISTeamScheduleDataType();

        return SISTeamScheduleDataType
                .getSISTeamScheduleData(
                        SISManager.GetSISConnectionManager().getData(dataType));
    }

    private SISAdministrativeData getSISAdministrativeDataFromCM() {
        SISAdministrativeDataType dataType = SISManager.GetSISAdministrativeDataTyp();

        return SISAdministrativeDataType
                .getSISAdministrativeData(
                        SISManager.GetSISConnectionManager()
                                .getData(dataType));
    }

    /**
     * Returns false only when a last check time exists and falls on the same calendar day as now,
     * compared by year, month and day of month in the default time zone. A check one minute before
     * midnight and a call two minutes later differ in day of month, so a new server check is
     * required. The formatter only feeds the log lines.
     */
    @SuppressLint("SimpleDateFormat")
    private boolean isAuthenticationRequired() {
        SISAuthenticationManagerImpl authManager =
                (SISAuthenticationManagerImpl)
                        SISManager.GetSISAuthenticationManager();

        Long lastCheck = authManager.getSerializableObject(this, KEY_LAST_AUTHENTICATION_DATE,
                Long.class);

        // A missing or non-positive time means there has been no successful check yet.
        if (lastCheck != null && lastCheck > 0) {
            Date lastCheckDate = new Date(lastCheck);
            Date now = new Date(System.currentTimeMillis());

            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");

            if (now.getYear() == lastCheckDate.getYear() &&
                    now.getMonth() == lastCheckDate.getMonth() &&
                    now.getDate() == lastCheckDate.getDate()) {
                SISLog.d(this, "isAuthenticationRequired(): NO (lastCheck[%s], now[%s])",
                        formatter.format(lastCheckDate), formatter.format(now));
                return false;
            } else {
                SISLog.d(this, "isAuthenticationRequired(): YES (lastCheck[%s], now[%s])",
                        formatter.format(lastCheckDate), formatter.format(now));
            }
        } else {
            SISLog.d(this,
                    "isAuthenticationRequired(): YES (first check or no valid user key so far)");
        }

        return true;
    }

    private void updateLastAuthenticationCheckTime() {
        SISLog.d(this, "updateLastAuthenticationCheckTime()");

        SISAuthenticationManagerImpl authManager =
                (SISAuthenticationManagerImpl)
                        SISManager.GetSISAuthenticationManager();

        // Stores wall-clock milliseconds, the same unit that isAuthenticationRequired reads back.
        authManager.setSerializableObject(this, KEY_LAST_AUTHENTICATION_DATE,
                System.currentTimeMillis());
    }

    /**
     * created=true accepts any non-empty string. created=false also needs an exact match with the
     * stored PIN: with "1234" stored, "1234" gives true and "123" gives false. Null or "" is false
     * in both modes.
     */
    private boolean validatePinCode(String pinCode, boolean created) {
        boolean result = false;

        if (pinCode != null && pinCode.length() >= MIN_PIN_LENGTH) {
            if (created || pinCode.equals(getPinCode())) {
                result = true;
            }
        }

        SISLog.d(this, "validatePinCode(): was created[%b], result[%b]",
                created,
                result);

        return result;
    }

    /**
     * Acts only while initialization is in progress. The key is stored before any check, so the
     * rejection path can remove it again. If a check was already made today, command mode is
     * enabled with the stored secret and initialization finishes on a new thread. Otherwise a
     * server request is queued, and mOnSISUserKeyAuthRequestResultListener completes the work.
     */
    private void authenticateUserKey(String userKey) {
        SISStatus status = getInitializationStatus();

        SISLog.d(this, "authenticateUserKey(): initializationStatus[%s]", status);

        if (status == SISStatus.INITIALIZATION_IN_PROGRESS) {
            setUserKey(userKey);

            if (isAuthenticationRequired()) {
                // Needs mAdministrativeData with command data. During initialization this method
                // is reached only after isPinRequired found command data, and the administrative
                // listener is not yet registered.
                String url = mAdministrativeData.getCommandData().getTeamAuthenticationUrl();
                String licenseKey =
                        SISManager.GetSISAuthenticationManager().getLicenseKey();

                SISCommandSFLAuthRequest request =
                        new SISCommandSFLAuthRequest(
                                url, licenseKey, userKey);

                SISManager.GetSISConnectionManager().addSISExternalRequest(
                        request, mOnSISUserKeyAuthRequestResultListener);
            } else {

                registerCommandPackInCM(userKey, getSharedSecret());
                
                // Session setup and notifyInitializationFinish run on this new thread rather than
                // on the caller's, which is often an input callback. Sessions are scheduled here
                // only when general tracking is on.
                Thread initThread = new Thread(new Runnable() {

                    @Override
                    public void run() {
                        if (isGeneralLocationTracked()){
                            dataUpdateInitializationRoutine(getSISTeamScheduleDataFromCM());
                        }
                        notifyInitializationFinish(SISStatus.OK);
                }
                });
                initThread.start();
                
            }
        }
    }

    /**
     * Acts only once initialization is OK. Unlike authenticateUserKey, it does not store the key
     * or consult the daily check: the server is always asked, and the result listener stores the
     * key on acceptance.
     */
    private void authenticateNewUserKey(String userKey) {
        SISStatus status = getInitializationStatus();

        SISLog.d(this, "authenticateNewUserKey(): initializationStatus[%s]", status);

        if (status == SISStatus.OK) {
            // At status OK, mAdministrativeData was set in startInitialization, and the
            // administrative listener replaces it only with non-null data.
            String url = mAdministrativeData.getCommandData().getTeamAuthenticationUrl();
            String licenseKey =
                    SISManager.GetSISAuthenticationManager().getLicenseKey();

            SISCommandSFLAuthRequest request =
                    new SISCommandSFLAuthRequest(
                            url, licenseKey, userKey);

            SISManager.GetSISConnectionManager().addSISExternalRequest(
                    request, mOnSISNewUserKeyAuthRequestResultListener);
        }
    }

    /**
     * Passes the key and secret to the connection manager's command mode. It is called after each
     * accepted server check and when the daily check is skipped.
     */
    private void registerCommandPackInCM(String userKey, String sharedSecret) {
        SISLog.d(this, "registerCommandPackInCM()");

        SISManager.GetSISConnectionManager().enableCommandMode(this, userKey, sharedSecret);
    }

    /**
     * A null schedule stops all sessions; otherwise its session list is applied.
     */
    private void dataUpdateInitializationRoutine(SISTeamScheduleData teamScheduleData) {
        SISLog.d(this, "dataUpdateInitializationRoutine()");

        if (teamScheduleData == null) {
            updateSessionsState(null);
        } else {
            updateSessionsState(teamScheduleData.getSessions());
        }
    }

    /**
     * Sets the status before anything else, so callbacks registered below already see it. On OK it
     * computes the lock state, registers the activity observer and both data-type listeners, and
     * starts both upload handlers. The final status is handed to mInitializationListeners in every
     * case.
     */
    private void notifyInitializationFinish(SISStatus status) {
        SISLog.d(this, "notifyInitializationFinish(): status[%s]", status);

        setInitializationStatus(status);

        if (status == SISStatus.OK) {
            // If initialization finishes while the app is in the background, the next foreground
            // switch asks for the PIN when one is required.
            mIsLocked = SISManager.GetSISActivityManager().isInBackground();

            SISLog.v(this,
                    "notifyInitializationFinish(): registering in activity manager");
            ((SISActivityManagerImpl) SISManager.GetSISActivityManager())
                    .registerActivityObserver(mActivityObserver);

            SISLog.v(this,
                    "notifyInitializationFinish(): registering in connection manager for administative data");
            SISManager.GetSISConnectionManager().registerDataTypeListener(
                    SISManager.GetSISAdministrativeDataTyp(), mOnAdministativeDataTypeListener);

            SISLog.v(this,
                    "notifyInitializationFinish(): registering in connection manager for team schedule data");
            SISManager.GetSISConnectionManager().registerDataTypeListener(
                    getSISTeamScheduleDataType(), mOnTeamScheduleDataTypeListener);

            SISLog.v(this,
                    "notifyInitializationFinish(): starts uploading process");
            // Uploading starts only after a successful initialization.
            // setGeneralLocationTracked(true) starts the SFL upload handler again.
            mSISCommandSFLUploadHandler.startUploading();
            mSISCommandReportUploadHandler.startUploading();
        }

        mInitializationListeners.setInitializationStatus(status);
    }

    /**
     * Always stops the handler, but removes it from mTeamSessions only when its end time has
     * passed. An end time one hour ahead keeps it in the list; an end time one millisecond ago
     * removes it.
     */
    private void stopSession(SISRecordingSessionHandler sessionHandler) {
        SISLog.d(this, "stopSession(): session[%s]", sessionHandler.getSISTeamSession().getId());

        sessionHandler.stopSession();

        // The monitor is reentrant, so this works both when called alone and from
        // updateSessionsState, which already holds it.
        synchronized (mSessionsLock) {
            if (mTeamSessions != null) {
                if (sessionHandler.getEndTime() <= System.currentTimeMillis()) {
                    SISLog.d(this,
                            "stopSession(): removing session[%s] endtime over",
                            sessionHandler.getSISTeamSession().getId());
                    mTeamSessions.remove(sessionHandler);
                }
            }
        }
    }

    /**
     * Builds the handler with the session's stored tracking flag, which defaults to true, and
     * keeps it only if scheduleSession accepts it. Callers pass only ids not yet held, so the
     * handler lookup inside isSessionLocationTracked finds nothing, and the general tracking flag
     * is the argument.
     */
    private void scheduleSession(SISTeamSession teamSession) {
        SISLog.d(this, "scheduleSession(): session[%s]", teamSession.getId());

        SISRecordingSessionHandler sessionHandler =
                new SISRecordingSessionHandler(this,
                        teamSession,
                        mOnSessionStateListener,
                        true,
                        getSessionLocationTrackingFromPreferences(teamSession));

        synchronized (mSessionsLock) {
            if (sessionHandler.scheduleSession(isSessionLocationTracked(teamSession))) {
                // The list is created on the first accepted session.
                if (mTeamSessions == null) {
                    mTeamSessions = new ArrayList<SISRecordingSessionHandler>();
                }

                mTeamSessions.add(sessionHandler);
            }
        }
    }

    /**
     * Matches by id, so one schedule update never schedules the same id twice.
     */
    private boolean isSessionAlreadyScheduled(SISTeamSession session) {
        synchronized (mSessionsLock) {
            if (mTeamSessions != null) {
                for (SISRecordingSessionHandler sessionHandler : mTeamSessions) {
                    if (sessionHandler.getSISTeamSession().getId().equals(session.getId())) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * True when the handler's session id appears in the new list. A null list means no session is
     * valid.
     */
    public boolean isSessionStillValid(SISRecordingSessionHandler sessionHandler, List<SISTeamSession> teamSessions) {
        synchronized (mSessionsLock) {

            if (teamSessions != null) {
                SISTeamSession sessionToCheck = sessionHandler.getSISTeamSession();

                for (SISTeamSession session : teamSessions) {
                    if (session.getId().equals(sessionToCheck.getId())) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Brings mTeamSessions in line with the given list. With general tracking off, or an empty or
     * null list, every handler is stopped. Otherwise handlers whose id left the list are stopped
     * and their per-session flag cleared, and each new id is scheduled. Listeners get
     * onNewTeamScheduleData only when something was stopped or scheduled, after this method's own
     * synchronized block ends.
     */
    public void updateSessionsState(List<SISTeamSession> teamSessions) {
        SISLog.d(this, "updateSessionsState()");

        if (!isGeneralLocationTracked()) {
            // With general tracking off, the list is discarded, so every existing session is
            // stopped.
            teamSessions = null;
        }
        
        boolean sessionsStateChanged = false;

        synchronized (mSessionsLock) {

            if (teamSessions == null || teamSessions.size() == 0) {
                // no sessions at all, stopping existing
                if (mTeamSessions != null) {
                    while (mTeamSessions.size() > 0) {
                        sessionsStateChanged = true;
                        stopSession(mTeamSessions.get(0));
                    }
                }
            } else {
                // schedule new and stop old sessions
                if (mTeamSessions != null) {
                    // check if scheduled sessions are still valid
                    for (int i = 0; i < mTeamSessions.size(); i++) {
                        SISRecordingSessionHandler sessionHandler = mTeamSessions.get(i);

                        if (!isSessionStillValid(sessionHandler, teamSessions)) {
                            sessionsStateChanged = true;
                            stopSession(sessionHandler);
                            // Stepping i back keeps the next element from being skipped when the
                            // stop took this handler out of the list and shifted later entries
                            // down by one.
                            --i;

                            // Clears the stored per-session flag, so a later session with the same
                            // id starts from the default of true.
                            clearSessionData(sessionHandler.getSISTeamSession());
                        }
                    }

                    for (SISTeamSession session : teamSessions) {
                        if (!isSessionAlreadyScheduled(session)) {
                            sessionsStateChanged = true;
                            scheduleSession(session);
                        }
                    }
                } else {
                    // no sessions yet scheduled
                    for (SISTeamSession session : teamSessions) {
                        // With no list yet, every session counts as new. scheduleSession can still
                        // decline any of them.
                        sessionsStateChanged = true;
                        scheduleSession(session);
                    }
                }
            }
        }

        if (sessionsStateChanged) {
            notifyLibraryListener(new SISCommandSFLListenerHandler() {

                @Override
                public void run(OnSISCommandSFLListener listener) {
                    listener.onNewTeamScheduleData();
                }
            });
        }
    }

    /**
     * Purges cleared references and checks identity in one pass, so the same listener object is
     * never added twice. The caller must keep a strong reference, or the listener is dropped once
     * it is collected.
     */
    @Override
    public void registerOnSISCommandSFLListener(OnSISCommandSFLListener libraryListener) {
        synchronized (mLibraryListenersLock) {
            if (mLibraryListeners == null) {
                mLibraryListeners = new ArrayList<WeakReference<OnSISCommandSFLListener>>();
            }

            boolean listenerAttached = false;

            Iterator<WeakReference<OnSISCommandSFLListener>> it = mLibraryListeners.iterator();

            while (it.hasNext()) {
                WeakReference<OnSISCommandSFLListener> ref = it.next();
                OnSISCommandSFLListener listener = ref.get();

                if (listener == null) {
                    it.remove();
                } else if (listener == libraryListener) {
                    listenerAttached = true;
                }
            }

            if (!listenerAttached) {
                mLibraryListeners.add(new WeakReference<OnSISCommandSFLListener>(libraryListener));
            }
        }
    }

    /**
     * Removes the given listener by identity, together with any cleared references. A call before
     * any registration returns at once.
     */
    @Override
    public void unregisterOnSISCommandSFLListener(OnSISCommandSFLListener libraryListener) {
        synchronized (mLibraryListenersLock) {
            if (mLibraryListeners == null) {
                return;
            }

            Iterator<WeakReference<OnSISCommandSFLListener>> it = mLibraryListeners.iterator();

            while (it.hasNext()) {
                WeakReference<OnSISCommandSFLListener> ref = it.next();
                OnSISCommandSFLListener listener = ref.get();

                if (listener == null || listener == libraryListener) {
                    it.remove();
                }
            }
        }
    }

    /**
     * Only sends the "inactive" signal. Registrations and the status are left as they are, unlike
     * in release().
     */
    @Override
    public void onDestroy() {
        try {
            mSISCommandSFLUploadHandler.sendBackendStatusSignal("inactive", "onDestroy");
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Copies the live listeners into a local list under the lock and prunes cleared references. It
     * then runs the handler for each listener in registration order.
     */
    void notifyLibraryListener(SISCommandSFLListenerHandler libraryListenerHandler) {
        List<OnSISCommandSFLListener> listeners = new ArrayList<OnSISCommandSFLListener>();
        synchronized (mLibraryListenersLock) {
            if (mLibraryListeners == null) {
                return;
            }

            Iterator<WeakReference<OnSISCommandSFLListener>> it = mLibraryListeners.iterator();

            while (it.hasNext()) {
                WeakReference<OnSISCommandSFLListener> ref = it.next();
                OnSISCommandSFLListener listener = ref.get();

                if (listener == null) {
                    it.remove();
                } else {
                    listeners.add(listener);
                }
            }
        }
        // Handlers run after mLibraryListenersLock is released: they may call back into the
        // library, whose session lock another thread may hold while it waits for this lock.
        for (OnSISCommandSFLListener listener : listeners) {
            libraryListenerHandler.run(listener);
        }
    }

    /**
     * Each listener receives the last upload time and the buffer size, both read anew as its
     * handler runs.
     */
    void notifyStateChange() {
        notifyLibraryListener(new SISCommandSFLListenerHandler() {

            @Override
            public void run(OnSISCommandSFLListener listener) {
                listener.onSISCommandInfoChanged(
                    getTimeOfLastUpload(), getSizeOfBufferQueue()
                );
            }
        });
    }

    /**
     * Callers must hold mSessionsLock and make sure mTeamSessions is non-null;
     * setSessionLocationTracked does both.
     */
    SISRecordingSessionHandler getRecordingSessionWithId(String teamSessionId) {
        for (SISRecordingSessionHandler sessionHandler : mTeamSessions) {
            if (sessionHandler.getSISTeamSession().getId().equals(teamSessionId)) {
                return sessionHandler;
            }
        }

        return null;
    }

    /**
     * set whether session data is written into a file
     *
     * @param shouldLogSession if should be logged
     */
    @Override
    public void shouldLogSessionToFile(boolean shouldLogSession) {
        mIsLogSessionDataToFile = shouldLogSession;
    }

    /**
     * Checks if session is written to file
     *
     * @return true if writes to file
     */
    @Override
    public boolean isLoggingSessionToFile() {
        return mIsLogSessionDataToFile;
    }

    /**
     * Checks if location tracking of the user is enabled
     *
     * @return true if on
     */
    @Override
    public boolean isGeneralLocationTracked() {
        SISLog.d(this, "isGeneralLocationTracked(): " + mIsGeneralLocationTracked);
        return mIsGeneralLocationTracked;
    }

    /**
     * enables/disables the location tracking.
     */
    @Override
    public void setGeneralLocationTracked(final boolean tracked) {
        // The whole switch runs under mSessionsLock, and the nested updateSessionsState call takes
        // it again through the reentrant monitor. The flag is saved and announced before sessions
        // change. Turning tracking on asks the connection manager for fresh data, reschedules from
        // the schedule held now, sends "enabled" and restarts uploading. Turning it off stops
        // every session and sends "disabled".
        synchronized (mSessionsLock) {
            SISLog.d(this, "setGeneralLocationTracked(): " + tracked);

            mIsGeneralLocationTracked = tracked;

            setGeneralLocationTrackingToPreferences(tracked);

            notifyLibraryListener(new SISCommandSFLListenerHandler() {
                @Override
                public void run(OnSISCommandSFLListener listener) {
                    listener.onSISCommandLocationTrackingChanged(tracked);
                }
            });

            if (tracked) {
                SISManager.GetSISConnectionManager().requestUpdateImmediately();
                SISTeamScheduleData teamScheduleData = getSISTeamScheduleDataFromCM();
                updateSessionsState(teamScheduleData != null ? teamScheduleData.getSessions() : null);
                mSISCommandSFLUploadHandler.sendBackendStatusSignal("enabled", "General Tracking: enabled");
                mSISCommandSFLUploadHandler.startUploading();
            } else {
                updateSessionsState(null);
                mSISCommandSFLUploadHandler.sendBackendStatusSignal("disabled", "General Tracking: disabled");
            }
        }
    }

    /**
     * Checks if a single session has tracking of the user enabled.
     *
     * @param teamSession the session to check
     * @return true if on
     */
    @Override
    public boolean isSessionLocationTracked(SISTeamSession teamSession) {

        // Starts from the general flag and returns the handler's own flag when a handler with this
        // id exists. If none does, or mTeamSessions is still null, or teamSession is null, the
        // lookup or the call on its null result throws. The exception is printed and the general
        // flag is returned.
        boolean isTracked = isGeneralLocationTracked();

        try {

            SISRecordingSessionHandler recSessionHandler = getRecordingSessionWithId(teamSession.getId());

            isTracked = recSessionHandler.isSessionLocationTracked();

            SISLog.d(this, "isSessionLocationTracked(): id: " + teamSession.getId() + ", tracked: " + isTracked);
            return isTracked;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return isTracked;

    }


    /**
     * Saves the per-session flag and notifies listeners, then sends "enabled" when general
     * tracking is on, followed by "active" or "paused". A handler with this id is resumed or
     * paused. Without a handler, only the stored flag changes, and scheduleSession reads it later.
     */
    @Override
    public void setSessionLocationTracked(final SISTeamSession teamSession, final boolean tracked) {
        synchronized (mSessionsLock) {
            SISLog.d(this, "setSessionLocationTracked(): id: " + teamSession.getId() + ", tracked: " + tracked);


            setSessionLocationTrackingToPreferences(teamSession, tracked);


            notifyLibraryListener(new SISCommandSFLListenerHandler() {
                @Override
                public void run(OnSISCommandSFLListener listener) {
                    listener.onSISCommandSessionLocationTrackingChanged(teamSession, tracked);
                }
            });

            if (isGeneralLocationTracked()) {
                mSISCommandSFLUploadHandler.sendBackendStatusSignal("enabled", "General Tracking: enabled");
            }
            SISRecordingSessionHandler sessionHandler = mTeamSessions != null
                    ? getRecordingSessionWithId(teamSession.getId()) : null;
            if (tracked) {
                mSISCommandSFLUploadHandler.sendBackendStatusSignal("active", "Session Tracking: resumed");
                if (sessionHandler != null) {
                    sessionHandler.startSessionRecording();
                }
            } else {
                mSISCommandSFLUploadHandler.sendBackendStatusSignal("paused", "Session Tracking: paused");
                if (sessionHandler != null) {
                    sessionHandler.pauseSession();
                }
            }
        }
    }

    /**
     * Defaults to true when the key was never written or reading fails.
     */
    private boolean getGeneralLocationTrackingFromPreferences() {
        boolean tracking = true;

        try {
            tracking = mSharedPreferences.getBoolean(GENERAL_TRACKING, true);
            SISLog.d(this, "getGeneralLocationTrackingFromPreferences(): " + tracking);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return tracking;
    }

    private void setGeneralLocationTrackingToPreferences(boolean tracking) {
        try {
            SISLog.d(this, "setGeneralLocationTrackingToPreferences(): " + tracking);
            // apply() updates the in-memory preferences at once and writes them to disk in the
            // background.
            mSharedPreferences.edit().putBoolean(GENERAL_TRACKING, tracking).apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setSessionLocationTrackingToPreferences(SISTeamSession teamSession, boolean tracking) {
        try {
            SISLog.d(this, "setSessionLocationTrackingToPreferences(): id: " + teamSession.getId() + ", tracking: " + tracking);
            // The key is SESSION_TRACKING plus "." plus the session id, so id 42 gives
            // "GENERAL_TRACKING.42".
            mSharedPreferences.edit().putBoolean(SESSION_TRACKING + "." + teamSession.getId(), tracking).apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A session with no stored entry is tracked by default.
     */
    private boolean getSessionLocationTrackingFromPreferences(SISTeamSession teamSession) {
        boolean tracking = true;

        try {
            tracking = mSharedPreferences.getBoolean(SESSION_TRACKING + "." + teamSession.getId(), true);
            SISLog.d(this, "getSessionLocationTrackingFromPreferences(): id: " + teamSession.getId() + ", tracking: " + tracking);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return tracking;
    }


    /**
     * Removes the per-session entry, so that id falls back to the default of true.
     */
    private void clearSessionData(SISTeamSession session) {
        try {
            SISLog.d(this, "clearSessionData: " + session.getId());
            mSharedPreferences.edit().remove(SESSION_TRACKING + "." + session.getId()).apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * True until setFirstStart(false) has been stored. Only the constructor calls it.
     */
    private boolean getFirstStart() {
        boolean firstStart = true;

        try {
            firstStart = mSharedPreferences.getBoolean(FIRST_START, true);
            SISLog.d(this, "getFirstStart(): " + firstStart);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return firstStart;
    }

    private void setFirstStart(boolean firstStart) {
        try {
            SISLog.d(this, "setFirstStart(): " + firstStart);
            mSharedPreferences.edit().putBoolean(FIRST_START, firstStart).apply();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public String getVersion() {
        return VERSION;
    }

    /**
     * Empty until setCurrentStatus is called. In that case the network receiver re-sends the empty
     * value.
     */
    public String getCurrentStatus() {
        return currentStatus;
    }

    public void setCurrentStatus(String currentStatus) {
        this.currentStatus = currentStatus;
    }

    /**
     * Exposes the upload handler that carries the status signals and queued locations.
     */
    public SISCommandSFLUploadHandler getSISCommandSFLUploadHandler() {
        return mSISCommandSFLUploadHandler;
    }
}
