/*
 * Validates a license key and keeps the library's license state in preferences across runs. The
 * key string is base32-decoded, AES/CBC-decrypted with an IV taken from a hash of its first three
 * bytes, and checksum-checked into an SISLicenseKey whose flag bits set production mode and the
 * licensed SFL features. initialize must run first: it parses the key, creates the preferences
 * store that most other methods read without a null check, and runs a server validity check. That
 * check runs on first use, while in grace period or offline mode, or once the calendar date has
 * changed. Failed server answers raise a stored failure counter that moves the state into grace
 * period or, after enough failures over two weeks, into offline mode with a timed recheck.
 */
package de.dalnovan.sisframework.gpl.authenticationmanager;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;

import com.google.android.gms.iid.InstanceID;

import de.dalnovan.sisframework.DataType;
import de.dalnovan.sisframework.LibraryInterface;
import de.dalnovan.sisframework.LibraryType;
import de.dalnovan.sisframework.OnDataTypeListener;
import de.dalnovan.sisframework.SISActivityObserver;
import de.dalnovan.sisframework.SISAuthenticationManager;
import de.dalnovan.sisframework.SISManager;
import de.dalnovan.sisframework.SISOperatingMode;
import de.dalnovan.sisframework.SISServerConnectionConfig;
import de.dalnovan.sisframework.SISStatus;
import de.dalnovan.sisframework.administrativemanager.SISAdministrativeData;
import de.dalnovan.sisframework.administrativemanager.SISAdministrativeDataType;
import de.dalnovan.sisframework.gpl.connectionmanager.requesthandler.OnSISRequestResultListener;
import de.dalnovan.sisframework.gpl.connectionmanager.requesthandler.SISCustomRequestHandler;
import de.dalnovan.sisframework.gpl.connectionmanager.requesthandler.SISRequest;
import de.dalnovan.sisframework.gpl.connectionmanager.requesthandler.SISResponse;
import de.dalnovan.sisframework.internal.log.SISLog;
import de.dalnovan.sisframework.internal.userinputwrapper.SISUserInputWapperImpl;
import de.dalnovan.sisframework.utils.Utils;

import java.io.Serializable;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang.ArrayUtils;

/**
 * @exclude
 * Internal class to perform the Authentication
 * The state is kept in SISAuthenticationManagerPrefs:
 * failuresCounter
 * failureStartTime
 * offlineMode
 * gracePeriode
 */
public class SISAuthenticationManagerImpl extends SISAuthenticationManager {

    /**
     * Also returned by getName, so it doubles as the manager's public name.
     */
    private static final String TAG = SISAuthenticationManagerImpl.class.getSimpleName();
    private static final String VERSION = "0.1a";
    private static final LibraryType LIBRARY_TYPE = LibraryType.GPL;

    // Server
    private String mSystemStatisticsUploadUrl;

    /**
     * A JVM system property can override the server; otherwise the built-in default is used.
     */
    private static final String LICENSE_SERVER = System.getProperty("sis.licenseServer", "https://verify.license.example");

    /**
     * The failure count must exceed this value, so at least 11 failures are needed before offline
     * mode is possible.
     */
    private static final int MIN_FAILURES = 10;
    /**
     * The long literal keeps the product in long arithmetic; failures must span more than this
     * time since the first one before offline mode starts.
     */
    private static final long GRACE_PERIOD_MS = 1000l * 60 * 60 * 24 * 14; // 2 weeks

    /**
     * Single-shot delay of 7,200,000 ms before an offline recheck; a new timer is only scheduled
     * by a further failure.
     */
    private static final long OFFLINE_MODE_RECHECK_INTERVAL = 1000 * 60 * 60 * 2; // 2 h

    /**
     * Created only in initialize after the key parses; isGracePeriod, getUserId and the license
     * handlers use it without a null check, so they need initialize to have reached that point.
     */
    private SISAuthenticationManagerPrefs mSISAuthenticationManagerPrefs;

    private String mLicenseKey;
    private Application mAppContext;
    private boolean mIsInitialized;
    /**
     * Non-null only while a recheck is pending; startOfflineModeRecheckTimer checks it so at most
     * one timer is scheduled.
     */
    private Timer mOfflineModeRecheckTimer;
    private SISServerConnectionConfig mSISServerConnectionConfig;

    /**
     * Registered in initialize and removed in release; when the connection manager reports new
     * administrative data, the statistics upload URL is refreshed from it.
     */
    private OnDataTypeListener mOnDataTypeListener = new OnDataTypeListener() {
        @Override
        public void onDataTypeAvailable(DataType dataType) {
            SISAdministrativeDataType sisAdministrativeDataType = SISManager.GetSISAdministrativeDataTyp();
            if (sisAdministrativeDataType.equals(dataType)) {
                // OK we got the right information back
                // now get the Data from the Connection Manager and get the information from the DataObject
                SISAdministrativeData sisAdministrativeData = SISAdministrativeDataType.getSISAdministrativeData(
                        SISManager.GetSISConnectionManager().getData(sisAdministrativeDataType));
                // A null data object keeps the previously known upload URL.
                if (sisAdministrativeData != null) {
                    mSystemStatisticsUploadUrl = sisAdministrativeData.getSystemStatisticsUploadUrl();
                }
            }
        }
    };

    /**
     * Each return to the foreground repeats the sandbox prompt check and, during the grace period,
     * a new server check.
     */
    private SISActivityObserver mSISActivityObserver = new SISActivityObserver() {
        @Override
        public void onForegroundMode() {
            sandModeCheck();
            if (isGracePeriod()) {
                SISLog.d(SISAuthenticationManagerImpl.this, "onForegroundMode(): grace period");
                // performLicenseValidityCheck gets its server response synchronously, so it is run
                // on a new thread instead of the observer's calling thread.
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        performLicenseValidityCheck();
                    }
                });
                thread.start();
            }
        }

        @Override
        public void onBackgroundMode() {
        }
    };

    /**
     * Statistics uploads are fire-and-forget: the result is only inspected to log an exception.
     */
    private OnSISRequestResultListener mSISStatisticResultListener = new OnSISRequestResultListener() {
        @Override
        public void onRequestResultReady(SISRequest sisRequest, SISResponse sisResponse) {
            if (sisResponse == null) {
                // it is ok to have no result
                return;
            }
            if (sisResponse.hasException()) {
                SISLog.e(SISAuthenticationManagerImpl.this, sisResponse.getException());
            }
        }
    };

    /**
     * Create a new AuthenticationManagerImpl
     *
     * @param application to use
     */

    public SISAuthenticationManagerImpl(Application application) {
        SISLog.registerLibraryLogger(this);
        mIsInitialized = false;
        mAppContext = application;
    }

    /**
     * Parses mLicenseKey afresh on each call and returns null if decoding, decryption or the
     * checksum fails. Decoded layout: 3 clear bytes, then ciphertext. Decrypted layout: 15 payload
     * bytes followed by a checksum equal to the first 16 bytes of the payload's SHA-256.
     */
    private synchronized SISLicenseKey getSISLicenseKey(boolean throwException) {
        SISLicenseKey sisLicenseKey = null;
        byte[] rawIdBytes  = null;
        byte[] rawCustomerIdBytes = null;
        // Each flag below is one bit of the first payload byte, with the mask shown next to it.
        boolean isFlagSet = false; // value 1 = 00000001
        boolean isMappingActive = false; // value 2 = 00000010
        boolean isCrowdingActive = false; //value 4 = 00000100
        boolean isMessagingActive = false; // value 8 = 00001000
        boolean isCommandActive = false; // value 16 = 00010000
        try {

            Base32 base32 = null;
            base32 = new Base32("ABCDEFGHIJKLMNOPQRSTUVWXYZ234567=", true, false);
            // Dashes are removed first, so a key written in dash-separated groups decodes the same
            // as the ungrouped form; a null key throws here and ends in the catch block.
            byte [] decodedBytes = base32.fromString(mLicenseKey.replaceAll("-", ""));

            //first 3 Bytes unencrypted
            byte[] infoBytes = ArrayUtils.subarray(decodedBytes, 0, 3);
            //rest encrypted
            byte[] encryptedBytes = ArrayUtils.subarray(decodedBytes, 3, decodedBytes.length);

            String encryptionKey = "aaaabbbbccccddddeeeeffffgggghhhh";

            // AES needs a 16-byte IV, so the SHA-256 of the three clear bytes is cut to its first
            // 16 bytes; different clear prefixes therefore give different IVs.
            byte[] initializationVector = ArrayUtils.subarray(sha256(infoBytes), 0, 16);

            // decrypt logs and returns null when the cipher fails, for example on bad padding, and
            // the key is then not accepted.
            byte[] decryptedBytes = decrypt(encryptedBytes, encryptionKey, initializationVector);

            //remove checksum
            byte[] bytesWithoutChecksum = ArrayUtils.subarray(decryptedBytes, 0, 15);

            //checksum  compare
            byte[] checksumBytes = ArrayUtils.subarray(decryptedBytes, 15, decryptedBytes.length);

            // A mistyped or altered key changes the decrypted payload, so its hash no longer
            // matches the stored 16 checksum bytes and the method returns null.
            boolean isChecksumValid = Arrays.equals(checksumBytes, ArrayUtils.subarray(sha256(bytesWithoutChecksum), 0, 16));

            // checksum compare
            if (!isChecksumValid) {
                return sisLicenseKey;
            }


            // Payload layout: bytes 0 to 6 carry the info bits, 7 to 10 the customer id and 11 to
            // 14 the application id.
            byte[] infoBits = ArrayUtils.subarray(bytesWithoutChecksum, 0, 7);
            rawCustomerIdBytes = ArrayUtils.subarray(bytesWithoutChecksum, 7, 11);
            rawIdBytes = ArrayUtils.subarray(bytesWithoutChecksum, 11, 15);
            // Example: a first info byte of 0x0B (00001011) gives production, mapping and
            // messaging on, crowd sensing and command off.
            isFlagSet = (infoBits[0]&1)==1; // production flag
            isMappingActive = (infoBits[0]&2)==2;
            isCrowdingActive = (infoBits[0]&4)==4;
            isMessagingActive = (infoBits[0]&8)==8;
            isCommandActive = (infoBits[0]&16)==16;

            // The object is only created after every parsing step succeeded, so a null result
            // always means a rejected key.
            sisLicenseKey = new SISLicenseKey();
        } catch (Exception e) {
            // malformed key
            return sisLicenseKey;
        }
        // Exceptions from the setters are swallowed, so a key object is still returned even if
        // some fields were not set.
        if (sisLicenseKey != null) {
            try {
                sisLicenseKey.setLicenseKey(mLicenseKey);
                // The raw id bytes are turned into text with the platform default charset.
                sisLicenseKey.setApplicationId(new String(rawIdBytes));
                sisLicenseKey.setCustomerId(new String(rawCustomerIdBytes));
                sisLicenseKey.setIsProduction(isFlagSet);
                // These keys must equal the library names that checkSFLPermission looks up.
                HashMap<String, Boolean> sflsPermissionsMap = new HashMap<String, Boolean>();
                sflsPermissionsMap.put("mapping", isMappingActive);
                sflsPermissionsMap.put("crowdSensing", isCrowdingActive);
                sflsPermissionsMap.put("messaging", isMessagingActive);
                sflsPermissionsMap.put("command", isCommandActive);

                sisLicenseKey.setSflsInfo(sflsPermissionsMap);
            } catch (Exception e) {
            }
        }

        return sisLicenseKey;
    }

    /**
     * Needs the preferences created by initialize, unlike isOfflineMode.
     */
    @Override
    public boolean isGracePeriod() {
        // returns SharedPreference
        // gracePeriode
        return mSISAuthenticationManagerPrefs.isGracePeriod();
    }

    @Override
    public boolean isOfflineMode() {
        // check SharedPreference
        // returns true before the prefs are created
        if (mSISAuthenticationManagerPrefs == null) {
            // Before initialize, the library is treated as offline.
            return true;
        }
        return mSISAuthenticationManagerPrefs.isOfflineMode();
    }

    @Override
    public String getUserId() {
        String userId = mSISAuthenticationManagerPrefs.getUserId();
        String appVersionName = Utils.getApplicationVersionName(mAppContext);
        // A new id is created when none is stored or the app version differs from the stored one.
        if (userId == null || isAppVersionChanged(appVersionName)) {
            SISLog.d(this, "getUserId(): No userId or application version changed. Generating new userId...");

            userId = generateUserId();

            mSISAuthenticationManagerPrefs.setUserId(userId);
        }

        // The current version is stored after the comparison on every call, so only the first call
        // after an update sees a changed version.
        mSISAuthenticationManagerPrefs.setAppVersion(appVersionName);
        return userId;
    }

    /**
     * A per-library preferences store is created on each call, so values are kept apart by
     * library.
     */
    public <T extends Serializable> T getSerializableObject(LibraryInterface library, String key, Class<T> classOfT) {
        SISAuthenticationManagerExternalModulePrefs mSISAuthenticationManagerExternalModulePrefs =
                new SISAuthenticationManagerExternalModulePrefs(mAppContext,library);
        return mSISAuthenticationManagerExternalModulePrefs.getSerializableObject(key, classOfT);
    }

    public boolean setSerializableObject(LibraryInterface library, String key, Serializable serializable) {
        SISAuthenticationManagerExternalModulePrefs mSISAuthenticationManagerExternalModulePrefs =
                new SISAuthenticationManagerExternalModulePrefs(mAppContext,library);
        return  mSISAuthenticationManagerExternalModulePrefs.setSerializableObject(key, serializable);
    }

    /**
     * Only libraries of type SFL can get OK, and only when the key's permission map grants them;
     * every other type and null give NOT_SUPPORTED.
     */
    @Override
    public SISStatus isLibrarySupported(LibraryInterface library) {
        SISStatus result = SISStatus.NOT_SUPPORTED;
        // only SFL libraries can be supported
        if (library == null) {
            return result;
        }

        switch (library.getLibraryType()) {
            case SFL:
                result = checkSFLPermission(library);
                break;
            default:
                break;
        }
        return result;
    }

    @Override
    public SISOperatingMode getOperatingMode() {
        // Null before initialize; otherwise the key is parsed again and its production flag
        // selects DISTRIBUTION or SANDBOX.
        return mIsInitialized ? (getSISLicenseKey(false).isProduction() ? SISOperatingMode.DISTRIBUTION : SISOperatingMode.SANDBOX) : null;
    }

    /**
     * A key without the production flag counts as sandbox, and each call then asks the user input
     * wrapper for an input request.
     */
    private void sandModeCheck() {
        SISLog.d(this, "sandModeCheck()");
        // check if sandbox mode is active
        if (!(getSISLicenseKey(false).isProduction())) {
            SISUserInputWapperImpl sisUserInputWapperImpl;
            sisUserInputWapperImpl = (SISUserInputWapperImpl) SISManager.GetSISUserInputWrapper();
            sisUserInputWapperImpl.requestUserInput(mAppContext, 2, null, null);
        }
    }

    @SuppressLint("SimpleDateFormat")
    private boolean isLicenseCheckRequired(long lastCheckTime, long currentTime) {
        // Check if one of the condition for the run of the performVerificationCheck is valid
        boolean result;
        // A stored time of 0 means no check has happened yet.
        boolean isFirstRun = lastCheckTime == 0;
        boolean isGracePeriod = isGracePeriod();
        boolean isOfflineMode = isOfflineMode();

        SISLog.d(this, "isLicenseCheckRequired(): firstCheck[%b], gracePeriod[%b], offlineMode[%b]", isFirstRun, isGracePeriod, isOfflineMode);

        // Any one of these forces a server check, whatever the date.
        result = isFirstRun || isGracePeriod || isOfflineMode;
        if (!result){
            Calendar calendarLastCheckTime = Calendar.getInstance();
            calendarLastCheckTime.setTimeInMillis(lastCheckTime);
            Calendar calendarCurrentTime = Calendar.getInstance();
            calendarCurrentTime.setTimeInMillis(currentTime);
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
            SISLog.d(this, "isLicenseCheckRequired(): lastCheck[%s], now[%s]", simpleDateFormat.format(lastCheckTime), simpleDateFormat.format(currentTime));

            // Compares calendar dates in the default time zone, not elapsed time: a check at 23:50
            // and one at 00:10 the next day require a new check, while checks at 08:00 and 22:00
            // on the same day do not.
            result = (calendarLastCheckTime.get(Calendar.YEAR) != calendarCurrentTime.get(Calendar.YEAR)
                    || calendarLastCheckTime.get(Calendar.MONTH) != calendarCurrentTime.get(Calendar.MONTH)
                    || calendarLastCheckTime.get(Calendar.DAY_OF_MONTH) != calendarCurrentTime.get(Calendar.DAY_OF_MONTH));
        }

        SISLog.d(this, "isLicenseCheckRequired(): result[%b]", result);
        return result;
    }

    /**
     * A valid answer clears all failure state and any pending recheck, ending both grace period
     * and offline mode.
     */
    private SISStatus handleLicenseSuccess() {
        SISLog.d(this, "handleLicenseSuccess()");
        // reset all use credential
        SISStatus result = SISStatus.OK;
        mSISAuthenticationManagerPrefs.setOfflineMode(null);
        mSISAuthenticationManagerPrefs.setGracePeriod(null);
        mSISAuthenticationManagerPrefs.setFailureCounter(0);
        mSISAuthenticationManagerPrefs.setFailureStartTime(0L);
        cancelOfflineModeRecheckTimer();
        return result;
    }

    /**
     * Counts consecutive failed answers since the last success. Example: first failure at time T;
     * an 11th failure at T plus 15 days enters offline mode, while an 11th failure at T plus 10
     * days only keeps the grace period.
     */
    private SISStatus handleLiceseFailure(long currentTime) {
        // check if the error is the trigger for offline mode

        int failureCount = mSISAuthenticationManagerPrefs.getFailureCounter();
        long failureStartTime = 0;
        SISStatus result;
        // The start time is only recorded on the first failure after a success, so the two-week
        // window is measured from there.
        if (failureCount == 0) {
            mSISAuthenticationManagerPrefs.setFailureStartTime(currentTime);
            failureStartTime = currentTime;
        } else {
            failureStartTime = mSISAuthenticationManagerPrefs.getFailureStartTime();
        }
        failureCount++;

        mSISAuthenticationManagerPrefs.setFailureCounter(failureCount);
        // The currentTime greater than start test keeps a clock set backwards from producing a
        // negative span that would count as elapsed.
        if (failureCount > MIN_FAILURES && currentTime > failureStartTime && (currentTime - failureStartTime) > GRACE_PERIOD_MS) {
            SISLog.w(this, "handleLiceseFailure(): entering offline mode");
            mSISAuthenticationManagerPrefs.setOfflineMode(true);
            startOfflineModeRecheckTimer();
            result = SISStatus.OFFLINE_MODE_ACTIVE;
        } else {
            SISLog.w(this, "handleLiceseFailure(): grace period [failure %d/%d]", failureCount, MIN_FAILURES);
            mSISAuthenticationManagerPrefs.setGracePeriod(true);
            // Leaving offline mode into the grace period stops any pending recheck.
            cancelOfflineModeRecheckTimer();
            // The grace period still reports OK, so initialize completes normally.
            result = SISStatus.OK; // grace period
        }
        return result;
    }

    /**
     * Uploads only when the statistics differ from the stored copy, and never in offline mode.
     */
    private void sendStatisticsIfChanged() {
        // get Data to Upload
        if (isOfflineMode()) {
            return;
        }
        SISSystemStatisticUploadData sisSystemStatisticUploadData = mSISAuthenticationManagerPrefs.getSISSystemStatisticUploadData();
        final SISSystemStatisticUploadData sisSystemStatisticUploadDataNew = new SISSystemStatisticUploadData();

        sisSystemStatisticUploadDataNew.setLicenseKey(getSISLicenseKey(false).getLicenseKey());
        sisSystemStatisticUploadDataNew.setOs("android");
        sisSystemStatisticUploadDataNew.setOsVersion(Build.VERSION.RELEASE);
        // getUserId may create and store a new id here if the app version changed.
        sisSystemStatisticUploadDataNew.setUserId(getUserId());

        // compare
        if (sisSystemStatisticUploadData == null || !sisSystemStatisticUploadData.equals(sisSystemStatisticUploadDataNew)) {
            // upload data if changed
            mSISAuthenticationManagerPrefs.setSISSystemStatisticUploadData(sisSystemStatisticUploadDataNew);
            SISLog.d(this, "sendStatisticsIfChanged()");
            // create request
            SISSystemStatisticUploadRequest sisSystemStatisticUploadRequest = new SISSystemStatisticUploadRequest(mSystemStatisticsUploadUrl, sisSystemStatisticUploadDataNew);
            SISManager.GetSISConnectionManager().addSISExternalRequest(sisSystemStatisticUploadRequest, mSISStatisticResultListener);
        }
    }

    private SISStatus checkSFLPermission(LibraryInterface libraryInterface) {
        SISStatus result = SISStatus.NOT_SUPPORTED;
        SISLicenseKey sisLicenseKey = getSISLicenseKey(false);
        // The library name must match a permission map key such as "mapping"; an unknown name
        // gives null and stays NOT_SUPPORTED.
        Boolean delivered = (Boolean) sisLicenseKey.getSflsInfo().get(libraryInterface.getName());
        // See if the service is delivered int the license key
        if (delivered != null && delivered == true) {
            result = SISStatus.OK;
        }

        SISLog.d(this, "checkSFLPermission(): library[%s], isSupported[%s]", libraryInterface.getName(), result);
        return result;
    }

    private boolean isAppVersionChanged(String currentVersion) {
        // A missing stored version, as on first run, counts as changed.
        boolean result = !currentVersion.equals(mSISAuthenticationManagerPrefs.getAppVersion());
        SISLog.d(this, "isAppVersionChanged(): result[%b]", result);
        return result;
    }

    /**
     * Does nothing and returns OK once already initialized. Order matters: the key is parsed
     * before the preferences exist, and the preferences must exist before the server check.
     * mIsInitialized is only set for OK and OFFLINE_MODE_ACTIVE.
     */
    public synchronized SISStatus initialize(SISAdministrativeData sisAdministrativeData, String sisLicenseKey, SISServerConnectionConfig sisServerConnectionConfig) {
        SISStatus status = SISStatus.OK;

        if (!mIsInitialized) {
            if (sisAdministrativeData == null || sisAdministrativeData.getSystemStatisticsUploadUrl() == null) {
                // no Data
                SISLog.e(this, "initialize(): missing system statistics upload url");
                status = SISStatus.NO_DATA_PROVIDED;
            } else {
                mLicenseKey = sisLicenseKey;
                SISLicenseKey sisLicenseKeyOject = getSISLicenseKey(true);
                // if this is null then the key did not match
                if (sisLicenseKeyOject == null) {
                    status = SISStatus.LICENSE_SYNTAX_ERROR;
                    // The rejected key is cleared, so getLicenseKey returns null afterwards.
                    mLicenseKey = null;
                } else {
                    mSISServerConnectionConfig = sisServerConnectionConfig;
                    mSystemStatisticsUploadUrl = sisAdministrativeData.getSystemStatisticsUploadUrl();
                    mSISAuthenticationManagerPrefs = new SISAuthenticationManagerPrefs(mAppContext);

                    SISManager.GetSISConnectionManager().registerDataTypeListener(SISManager.GetSISAdministrativeDataTyp(), mOnDataTypeListener);

                    // May perform a synchronous server request on the calling thread.
                    status = performLicenseValidityCheck();
                    switch (status) {
                        // OK also covers a grace-period failure and the case where no check was
                        // due that day.
                        case OK:
                            sendStatisticsIfChanged();
                            sandModeCheck();
                            SISManager.GetSISActivityManager().registerActivityObserver(mSISActivityObserver);
                            mIsInitialized = true;
                            break;
                        // Offline mode still initializes, but statistics are skipped.
                        case OFFLINE_MODE_ACTIVE:
                            sandModeCheck();
                            SISManager.GetSISActivityManager().registerActivityObserver(mSISActivityObserver);
                            mIsInitialized = true;
                            break;
                        // Errors such as CONNECTION_ERROR leave the manager uninitialized, so
                        // initialize can be called again.
                        default:
                            // Other Error
                            SISLog.e(this, "initialize(): license error" + status.toString());
                            break;
                    }
                }
            }
        }

        SISLog.d(this, "initialize(): status[%s]", status);

        return status;
    }

    /**
     * Called from initialize, the foreground observer thread and the recheck timer. A server
     * answer updates the failure state; no answer changes nothing except the last check time.
     */
    private SISStatus performLicenseValidityCheck(){
        SISStatus status = SISStatus.OK;
        long currentTime = System.currentTimeMillis();

        long timeOfLastCheck = mSISAuthenticationManagerPrefs.getLastCheckTime();

        if (isLicenseCheckRequired(timeOfLastCheck, currentTime)) {
            // The check time is saved before the request, so a request without an answer still
            // counts as today's check unless grace period or offline mode forces another.
            mSISAuthenticationManagerPrefs.setLastCheckTime(currentTime);
            SISLicenseValidityCheckRequest sisLicenseValidityCheckRequest = new SISLicenseValidityCheckRequest(LICENSE_SERVER, getSISLicenseKey(false));
            SISCustomRequestHandler customRequestHandler = new SISCustomRequestHandler(this, mSISServerConnectionConfig);
            SISLicenseValidityCheckResponse sisLicenseValidityCheckResponse = (SISLicenseValidityCheckResponse) customRequestHandler.handleReqest(sisLicenseValidityCheckRequest);
            // Null means the server gave no usable answer, as opposed to true or false.
            Boolean isLicenseValid = sisLicenseValidityCheckResponse.isLicenseValid();

            SISLog.d(this, "performLicenseValidityCheck(): licenseValid[%s]", isLicenseValid);

            if (isLicenseValid != null) {
                status = isLicenseValid ? handleLicenseSuccess() : handleLiceseFailure(currentTime);
            } else {
                // no valid answer from the server
                status = SISStatus.CONNECTION_ERROR;
                // Offline mode has priority over the plain connection error, so callers treat it
                // as a running state.
                if (isOfflineMode()) {
                    status = SISStatus.OFFLINE_MODE_ACTIVE;
                }
            }
        }
        return status;
    }

    @Override
    public String getLicenseKey() {
        return mLicenseKey;
    }

    @Override
    public String getName() {
        return TAG;
    }

    @Override
    public SISStatus isInitilized() {
        return mIsInitialized ? SISStatus.OK : SISStatus.NOT_INITIALIZED;
    }

    private void startOfflineModeRecheckTimer() {
        SISLog.d(this, "startOfflineModeRecheckTimer(): timer[%d]", OFFLINE_MODE_RECHECK_INTERVAL);

        // In offline mode, each further failure from the timer's check schedules a new timer,
        // giving a two-hour retry cycle until a success or a missing answer ends it.
        if (mOfflineModeRecheckTimer == null) {
            mOfflineModeRecheckTimer = new Timer();
            mOfflineModeRecheckTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // The field is cleared before the check so that handleLiceseFailure can
                    // schedule a fresh timer.
                    mOfflineModeRecheckTimer = null;
                    performLicenseValidityCheck();
                }
            }, OFFLINE_MODE_RECHECK_INTERVAL);
        }
    }

    private void cancelOfflineModeRecheckTimer() {
        SISLog.d(this, "cancelOfflineModeRecheckTimer()");

        if (mOfflineModeRecheckTimer != null) {
            mOfflineModeRecheckTimer.cancel();
            mOfflineModeRecheckTimer = null;
        }
    }

    @Override
    public LibraryType getLibraryType() {
        return LIBRARY_TYPE;
    }

    /**
     * Returns null if SHA-256 is not available; callers then fail in their catch block.
     */
    private byte[] sha256(byte[] bytes){
        byte[] digest = null;
        try {
            MessageDigest digestAlgorithm = MessageDigest.getInstance("SHA-256");
            digestAlgorithm.update(bytes);
            digest = digestAlgorithm.digest();
        } catch (NoSuchAlgorithmException e) {
            SISLog.e(this, e);
        }

        return digest;
    }

    private byte[] decrypt(byte[] encryptedBytes, String encryptionKey, byte[] initializationVector) {
        byte[] decryptedBytes = null;
        // The key's byte length selects the AES key size; 32 bytes select AES-256.
        byte[] encryptionKeyBytes = encryptionKey.getBytes();
        SecretKeySpec aesecretKeySpec = new SecretKeySpec(encryptionKeyBytes, "AES");
        try {
            // Every crypto exception is logged and leads to a null result, not an exception.
            Cipher decipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            decipher.init(Cipher.DECRYPT_MODE, aesecretKeySpec, new IvParameterSpec(initializationVector));
            decryptedBytes = decipher.doFinal(encryptedBytes);
        } catch (NoSuchAlgorithmException e) {
            SISLog.e(this, e);
        } catch (NoSuchPaddingException e) {
            SISLog.e(this, e);
        } catch (InvalidKeyException e) {
            SISLog.e(this, e);
        } catch (IllegalBlockSizeException e) {
            SISLog.e(this, e);
        } catch (BadPaddingException e) {
            SISLog.e(this, e);
        } catch (InvalidAlgorithmParameterException e) {
            SISLog.e(this, e);
        }
        return decryptedBytes;
    }

    /**
     * Builds a 39-character id of eight 4-character groups joined by dashes. Its source is the
     * instance id, a random UUID, the time, the process id, last known locations and build data,
     * hashed and reduced to letters and digits.
     */
    private String generateUserId() {
        StringBuilder idBuilder = new StringBuilder();
        String clearRandomString;

        InstanceID instanceID = InstanceID.getInstance(mAppContext);
        idBuilder.append(instanceID.getId());
        idBuilder.append(UUID.randomUUID().toString());
        idBuilder.append(Long.valueOf(System.currentTimeMillis()).toString());
        idBuilder.append(android.os.Process.myPid());

        LocationManager locationManager = (LocationManager) mAppContext.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null) {
            try {
                // Without location permission, or with no known location and so a null result, the
                // exception is caught and the coordinates are skipped.
                Location lastGpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                idBuilder.append(lastGpsLocation.getLatitude());
                idBuilder.append(lastGpsLocation.getLongitude());
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                Location lastNetworkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                idBuilder.append(lastNetworkLocation.getLatitude());
                idBuilder.append(lastNetworkLocation.getLongitude());
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        idBuilder.append(Build.VERSION.SDK_INT);
        idBuilder.append(Build.VERSION.RELEASE);
        idBuilder.append(Build.DEVICE);

        clearRandomString = idBuilder.toString();
        String calculatedHash = Utils.hash(clearRandomString);
        // will return null if not hashable
        // then clearString will be used..
        if (calculatedHash != null) {
            clearRandomString = calculatedHash;
        }

        // Removing non-alphanumeric characters keeps the dash as the only separator in the final
        // id.
        String alphaNumRandomID = clearRandomString.replaceAll("[^A-Za-z0-9]", "");

        // Doubling pads short strings: a 20-character string becomes 40, and only the first 32
        // characters are used below.
        while (alphaNumRandomID.length() < 32) {
            alphaNumRandomID = alphaNumRandomID + alphaNumRandomID;
        }
        idBuilder = new StringBuilder();
        int start = 0;
        int end = 4;
        // Eight slices of 4 characters, [0,4), [4,8) up to [28,32), with a dash after each except
        // the last.
        for (int i = 0; i < 8; i++) {
            idBuilder.append(alphaNumRandomID.substring(start, end));
            start = end;
            end = end + 4;
            if (i != 7) {
                idBuilder.append("-");
            }
        }

        String result = idBuilder.toString();

        SISLog.d(this, "generateUserId(): userId[%s]", result);
        return result;
    }

    /**
     * Only undoes what initialize registered; the stored license state in preferences is kept for
     * the next run.
     */
    @Override
    public void release() {
        SISLog.d(this, "release()");

        if (mIsInitialized) {
            cancelOfflineModeRecheckTimer();
            SISManager.GetSISActivityManager().unregisterActivityObserver(mSISActivityObserver);
            SISManager.GetSISConnectionManager().unregisterDataTypeListener(SISManager.GetSISAdministrativeDataTyp(), mOnDataTypeListener);

            mIsInitialized = false;
        }
    }

    @Override
    public String getVersion() {
        return VERSION;
    }
}
