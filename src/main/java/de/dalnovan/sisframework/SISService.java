package de.dalnovan.sisframework;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;

import de.dalnovan.sisframework.gpl.connectionmanager.SISConnectionManagerImpl;
import de.dalnovan.sisframework.internal.log.SISLog;
import de.dalnovan.sisframework.utils.SISInitializationListenersHelper;
import de.dalnovan.sisframework.utils.Utils;

import java.io.IOException;
import java.io.InputStream;

/**
 * Abstract class to inherit from to use the Service transparently with the SDK.
 * <p>
 * By using this class you don't have to make the order of creation of the
 * objects for the sequential processing of the Framework and release them in
 * the right way.
 * <p>
 * There are some methods which needs to be implemented in the subclass.
 * <p>
 * The default values can be provided as string resources, defined
 * like:
 * 
 * <code>
 * <string name="sis_initial_content_location">someAssetSubfolder/someInitFile.json</string>
 * <string name="sis_truststore_location">someAssetSubfolder/someSISTruststoreCertificate.bks</string>
 * <string name="sis_keystore_location">someAssetSubfolder/someSISKeystoreCertificate.bks</string>
 * <string name="sis_license_key">XXXXXXXXXXXXXXXX</string>
 * <string name="sis_google_project_number">XXXXXXXXXXXXXXXX</string>
 * </code>
 * <p>
 * Default service methods {@link android.app.Service#onCreate()},
 * {@link android.app.Service#onTaskRemoved(Intent)},
 * {@link android.app.Service#onDestroy()}, {@link android.app.Service#onStartCommand(Intent, int, int)}
 * and {@link android.app.Service#onBind(Intent)} are implemented.
 *
 * 
 * @see SISManager
 */
public abstract class SISService extends Service
{
    private static final String TAG = SISService.class.getSimpleName();
    private static final String WAKE_LOCK_TAG = TAG + "WakeLock";
    public SISServicePrefs mSISServicePrefs = null;

    private String mTruststoreCertPassword;
    private String mKeystoreCertPassword;
    private String mLicenceKey;

    private SISServiceBinder mBinder;
    private SISManager mSISManager;
    private SISStatus mInitializationStatus;
    private SISInitializationListenersHelper mInitializationListenersHelper;
    private PowerManager.WakeLock mWakeLock;

    /**
     * SIS service binder class.
     * 
     */
    public class SISServiceBinder extends Binder
    {
        /**
         * Initializes SIS Manager.
         * <p>
         * See {@link SISInitializationListenersHelper}.
         * @param initializationDoneListener The {@link OnInitializationDoneListener} for the results. Optional.
         */
        public void startInitialization(OnInitializationDoneListener initializationDoneListener)
        {
            SISService.this.startInitialization(initializationDoneListener);
        }
    }

    /**
     * Notifies the SIS Manager about the application creation and starts the service.
     * 
     * @param application Application instance in which SISService is used.
     * @param sisServiceClass The service implementation class.
     */
    public static void startSISService(Application application, Class<? extends SISService> sisServiceClass)
    {
        SISManager.onApplicationCreate(application);
        Intent serviceIntent = new Intent(application, sisServiceClass);
        application.startService(serviceIntent);
    }

    /**
     * Returns the truststore certificate password
     * 
     * @return truststore certificate password.
     */
    public String getTruststoreCertPassword()
    {
        return mTruststoreCertPassword;
    }

    /**
     * Sets the truststore certificate password, which is used during the initialization.
     * 
     * @param truststoreCertPassword truststore certificate password.
     */
    public void setTruststoreCertPassword(String truststoreCertPassword)
    {
        mTruststoreCertPassword = truststoreCertPassword;
    }

    /**
     * Returns the keystore certificate password
     * 
     * @return keystore certificate password.
     */
    public String getKeystoreCertPassword()
    {
        return mKeystoreCertPassword;
    }

    /**
     * Sets the keystore certificate password, which is used during the initialization.
     * 
     * @param keystoreCertPassword keystore certificate password.
     */
    public void setKeystoreCertPassword(String keystoreCertPassword)
    {
        mKeystoreCertPassword = keystoreCertPassword;
    }

    /**
     * Sets the licence key, which is used in {@link SISManager#Initialize(SISManagerConfig, OnInitializationDoneListener)}
     * 
     * @param licenceKey licence key.
     */
    public void setLicenceKey(String licenceKey)
    {
        mLicenceKey = licenceKey;
    }
    
    /**
     * Check whether the initialization process was interrupted by the service restart.
     * <p>
     * It's possible that the service will be restarted when initialization is in progress and that the final
     * status will be lost.
     * <p>
     * You can use this value to check whether it came to such an error and then perform, if necessary, the
     * appropriate initialization.
     * @return true if the initialization was interrupted, otherwise false.
     */
    public boolean isInitializationWhileRecreationInProgress()
    {
        // Reads the persisted flag, so it is only usable after onCreate() has created
        // mSISServicePrefs.
        return mSISServicePrefs.isInitializationWhileRecreationInProgress();
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Resource names are looked up with getIdentifier() at runtime, so the app may leave them
        // out. getIdentifier() returns 0 for a missing name.
        mSISServicePrefs = new SISServicePrefs(this)
        {
            @Override
            protected byte[] getTruststoreCert()
            {
                int sisTruststoreLocationId = getResources().getIdentifier("sis_truststore_location", "string",
                    getPackageName());
                // Falls back to the default asset path when the resource is missing or empty. A
                // missing asset file throws RuntimeException.
                String sisTruststoreLocation = sisTruststoreLocationId == 0 ? null : getResources().getString(
                    sisTruststoreLocationId);
                if(sisTruststoreLocation == null || sisTruststoreLocation.isEmpty())
                {
                    sisTruststoreLocation = "sis_init/sis.truststore.bks";
                }
                byte[] truststoreCert = assetToByteArray(sisTruststoreLocation);
                if(truststoreCert == null)
                {
                    throw new RuntimeException("No such file found in assets: " + sisTruststoreLocation);
                }
                return truststoreCert;
            }

            @Override
            protected String getTruststoreCertPassword()
            {
                // Only set through setTruststoreCertPassword(), with no resource fallback, so it
                // stays null unless set before initialization.
                return mTruststoreCertPassword;
            }

            @Override
            protected byte[] getClientCert()
            {
                int keystoreLocationId = getResources().getIdentifier("sis_keystore_location", "string",
                    getPackageName());
                String keystoreLocation = keystoreLocationId == 0 ? null : getResources().getString(keystoreLocationId);
                if(keystoreLocation == null || keystoreLocation.isEmpty())
                {
                    keystoreLocation = "sis_init/sis.bks";
                }
                byte[] clientCert = assetToByteArray(keystoreLocation);
                if(clientCert == null)
                {
                    throw new RuntimeException("No such file found in assets: " + keystoreLocation);
                }
                return clientCert;
            }

            @Override
            protected String getClientCertPassword()
            {
                return mKeystoreCertPassword;
            }

            @Override
            protected String getProjectNumber()
            {
                int sisGoogleProjectNumberId = getResources().getIdentifier("sis_google_project_number", "string",
                    getPackageName());
                // Unlike the asset paths, the project number has no default.
                if(sisGoogleProjectNumberId == 0)
                {
                    throw new RuntimeException("No sis_google_project_number supplied");
                }
                return getResources().getString(sisGoogleProjectNumberId);
            }

            @Override
            protected String getLicenseKey()
            {
                // A key set through setLicenceKey() wins. Otherwise the resource is read once and
                // cached in mLicenceKey.
                if(mLicenceKey == null)
                {
                    int sisLicenseKeyId = getResources().getIdentifier("sis_license_key", "string", getPackageName());
                    if(sisLicenseKeyId == 0)
                    {
                        throw new RuntimeException("No sis_license_key supplied");
                    }
                    String licenseKey = getResources().getString(sisLicenseKeyId);
                    mLicenceKey = licenseKey;
                }
                return mLicenceKey;
            }

            @Override
            protected String getInitialContent()
            {
                int sisSdkInitialFileLocationId = getResources().getIdentifier("sis_initial_content_location",
                    "string", getPackageName());
                String sisSdkInitialFileLocation = sisSdkInitialFileLocationId == 0 ? null : getResources().getString(
                    sisSdkInitialFileLocationId);
                if(sisSdkInitialFileLocation == null || sisSdkInitialFileLocation.isEmpty())
                {
                    sisSdkInitialFileLocation = "sis_init/sis_initial_file.json";
                }
                String initialContent = assetToString(sisSdkInitialFileLocation);
                if(initialContent == null)
                {
                    throw new RuntimeException("No such file found in assets: " + sisSdkInitialFileLocation);
                }
                return initialContent;
            }

            // Returns null when the asset cannot be opened or read. The IOException is only
            // logged, and callers turn null into a RuntimeException naming the path.
            private String assetToString(String filePath)
            {
                AssetManager assetManager = getContext().getAssets();
                InputStream inputStream;
                String result = null;
                try
                {
                    inputStream = assetManager.open(filePath);
                    result = Utils.streamToString(inputStream);
                }
                catch(IOException e)
                {
                    SISLog.d(TAG, e);
                }
                return result;
            }

            private byte[] assetToByteArray(String filePath)
            {
                AssetManager assetManager = getContext().getAssets();
                InputStream inputStream;
                byte[] result = null;
                try
                {
                    inputStream = assetManager.open(filePath);
                    result = Utils.streamToByteArray(inputStream);
                }
                catch(IOException e)
                {
                    SISLog.d(TAG, e);
                }
                return result;
            }
        };
        
        SISLog.d(TAG, "onCreate()");
        mSISManager = SISManager.getSISManagerInstance();
        mBinder = new SISServiceBinder();
        // Starts as NOT_INITIALIZED on every creation, so the first startInitialization() after a
        // restart always calls SISManager.Initialize().
        mInitializationStatus = SISStatus.NOT_INITIALIZED;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);

        SISLog.d(TAG, "onTaskRemoved()");

        // The lock is released when the app's task is removed, not only in onDestroy().
        releaseWakeLock();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        SISLog.d(TAG, "onDestroy()");

        releaseWakeLock();
    }

    private void acquireWakeLock()
    {
        // Drops any lock still held first, so repeated successful initializations never hold more
        // than one.
        releaseWakeLock();
        if(useWakeLock())
        {
            // The level comes from SISServicePrefs and is PARTIAL_WAKE_LOCK by default, which
            // keeps the CPU running while the screen may turn off.
            mWakeLock = SISManager.GetSISWakeLockManager().createWakeLock(mSISServicePrefs.getWakeLockLevelAndFlags(),
                WAKE_LOCK_TAG);
            mWakeLock.acquire();
            SISLog.d(TAG, "acquireWakeLock(): lock acquired");
        }
    }

    private void releaseWakeLock()
    {
        // The isHeld() check keeps release() from being called on a lock that is not held, which
        // throws for a reference-counted wake lock.
        if(mWakeLock != null && mWakeLock.isHeld())
        {
            mWakeLock.release();
            SISLog.d(TAG, "acquireWakeLock(): lock released");
        }
    }

    /**
     * Builds a readable log text for the start flags. For example, REDELIVERY plus RETRY gives
     * "START_FLAG_REDELIVERY | START_FLAG_RETRY", and 0 gives "NONE".
     */
    private String getFlagsDescription(int flags)
    {
        StringBuilder flagsDescriptionBuilder = new StringBuilder();
        if((flags & START_FLAG_REDELIVERY) == START_FLAG_REDELIVERY)
        {
            flagsDescriptionBuilder.append("START_FLAG_REDELIVERY");
        }
        if((flags & START_FLAG_RETRY) == START_FLAG_RETRY)
        {
            if(flagsDescriptionBuilder.length() > 0)
            {
                flagsDescriptionBuilder.append(" | ");
            }
            flagsDescriptionBuilder.append("START_FLAG_RETRY");
        }
        if(flagsDescriptionBuilder.length() == 0)
        {
            flagsDescriptionBuilder.append("NONE");
        }
        return flagsDescriptionBuilder.toString();
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId)
    {
        SISLog.d(TAG, "onStartCommand(): has intent[%b], flags[%s], startId[%d]", intent != null,
            getFlagsDescription(flags), startId);
        // A null intent means the system recreated this sticky service after its process was
        // killed. Initialization is repeated only if it had been requested before. The flag lets
        // the app see through isInitializationWhileRecreationInProgress() that the earlier run was
        // interrupted.
        if(intent == null && mSISServicePrefs.wasInitialized())
        {
            mSISServicePrefs.setInitializationWhileRecreationInProgress(true);
            startInitialization(null);
        }
        // START_STICKY makes the system recreate the service after it is killed, calling this
        // method again with a null intent.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        SISLog.d(TAG, "onBind()");
        return mBinder;
    }

    /**
     * The helper is created on first use and is guarded by the same lock as the other methods that
     * touch it.
     */
    private synchronized void addInitializationListener(OnInitializationDoneListener initializationDoneListener)
    {
        if(mInitializationListenersHelper == null)
        {
            mInitializationListenersHelper = new SISInitializationListenersHelper();
        }
        mInitializationListenersHelper.registerInitializationListener(initializationDoneListener);
    }

    /**
     * Synchronized so that calls from the binder and from onStartCommand() are handled one at a
     * time.
     */
    private synchronized void startInitialization(OnInitializationDoneListener initializationDoneListener)
    {
        SISLog.d(TAG, "startInitialization(): initializationStatus[%s]", mInitializationStatus);
        // Persisted before the work starts, so a restart while initialization is still running
        // triggers the re-initialization in onStartCommand().
        mSISServicePrefs.setWasInitialized(true);
        switch(mInitializationStatus)
        {
            // Already done, so answer at once without registering the listener.
            case OK:
                if(initializationDoneListener != null)
                {
                    initializationDoneListener.onInitializationDone(SISStatus.OK);
                }
                break;
            // Only queue the listener, so no second Initialize is started.
            case INITIALIZATION_IN_PROGRESS:
                addInitializationListener(initializationDoneListener);
                break;
            // Covers NOT_INITIALIZED and any earlier failure, so a failed start can be retried by
            // calling again. The prefs getters throw RuntimeException when an asset or required
            // resource is missing, and by then the listener is already registered.
            default:
                addInitializationListener(initializationDoneListener);

                SISServerConnectionConfig.Builder connectionBuilder =
                    new SISServerConnectionConfig.Builder();
                connectionBuilder.certificates(mSISServicePrefs.getTruststoreCert(),
                    mSISServicePrefs.getTruststoreCertPassword(), mSISServicePrefs.getClientCert(),
                    mSISServicePrefs.getClientCertPassword());
                connectionBuilder.timeouts(mSISServicePrefs.getConnectionTimeout(),
                    mSISServicePrefs.getConnectionReadTimeout());
                // Completion arrives through mOnInitializationDoneListener. The listener passed in
                // waits in the helper instead.
                SISManager.Initialize(new SISManagerConfig(mSISServicePrefs.getInitialContent(), mSISServicePrefs
                    .getLicenseKey(), mSISServicePrefs.getProjectNumber(), connectionBuilder.build()),
                    mOnInitializationDoneListener);
                break;
        }
    }

    private OnInitializationDoneListener mOnInitializationDoneListener = new OnInitializationDoneListener()
    {

        @Override
        public void onInitializationDone(SISStatus status)
        {
            SISLog.d(TAG, "onInitializationDone(): initializationStatus[%s]", status);
            switch(status)
            {
                case OK:
                case ALREADY_INITIALIZED:
                    // Success here only starts the subclass step. The listeners, the wake lock and
                    // the updating process wait until the subclass calls
                    // notifyInitializationFinish().
                    startSflInitialization();
                    break;
                case INITIALIZATION_IN_PROGRESS:
                    // The manager is still busy, so this listener is registered again to receive
                    // the final result.
                    SISManager.AddInitializationDoneListener(mOnInitializationDoneListener);
                    break;
                default:
                    // Any failure status ends the start: listeners are told, the manager is
                    // released and the service stops.
                    notifyInitializationFinish(status);
                    break;
            }
        }
    };

    protected synchronized void notifyInitializationFinish(SISStatus initializationStatus)
    {
        SISLog.d(TAG, "notifyInitializationFinish(): initializationStatus[%s]", initializationStatus);
        // Cleared on every outcome, success or failure.
        mSISServicePrefs.setInitializationWhileRecreationInProgress(false);
        mInitializationStatus = initializationStatus;
        if(mInitializationListenersHelper != null)
        {
            mInitializationListenersHelper.setInitializationStatus(initializationStatus);
        }
        if(mInitializationStatus == SISStatus.OK)
        {
            // acquireWakeLock() releases before acquiring, so at most one lock is held. The cast
            // below requires the connection manager to be a SISConnectionManagerImpl, otherwise it
            // throws ClassCastException.
            acquireWakeLock();
            ((SISConnectionManagerImpl) mSISManager.getSISConnectionManager()).startUpdatingProcess();
        }
        else
        {
            mSISManager.release();
            stopSelf();
        }
    }

    /**
     * Decides whether a wake lock mechanism should be enabled so that the service stays active, even when the phone
     * goes into power-saving mode.
     * @return true if the wake lock should be enable.
     */
    protected abstract boolean useWakeLock();

    /**
     * Start the SFLInitialization.
     */
    protected abstract void startSflInitialization();

    /**
     * Holds the persisted start flags plus the initialization inputs. The subclass built in
     * onCreate() supplies the inputs from resources and assets.
     */
    private abstract class SISServicePrefs
    {
        private final static int DEFAULT_WAKE_LOCK_LEVEL_AND_FLAG = PowerManager.PARTIAL_WAKE_LOCK;
        private final static String KEY_WAS_INITIALIZED = "KEY_WAS_INITIALIZED";
        private final static String KEY_INITIALIZATION_WHILE_RECREATION_IN_PROGRESS =
            "KEY_INITIALIZATION_WHILE_RECREATION_IN_PROGRESS";
        private SharedPreferences mAppPreferences = null;
        private Context mContext = null;

        public SISServicePrefs(Context context)
        {
            mContext = context;
            // Stored in the application context's private preferences, so the flags survive the
            // process being killed.
            mAppPreferences = context.getApplicationContext().getSharedPreferences(getClass().getSimpleName(),
                MODE_PRIVATE);
        }

        protected SharedPreferences getSharedPreferences()
        {
            return mAppPreferences;
        }

        protected Context getContext()
        {
            return mContext;
        }

        public boolean wasInitialized()
        {
            return getSharedPreferences().getBoolean(KEY_WAS_INITIALIZED, false);
        }

        /**
         * commit() writes synchronously and returns false on failure. Null removes the key, so
         * wasInitialized() then reads false.
         */
        public boolean setWasInitialized(Boolean wasInitialized)
        {
            SharedPreferences.Editor editor = getSharedPreferences().edit();
            if(wasInitialized == null)
            {
                editor.remove(KEY_WAS_INITIALIZED);
            }
            else
            {
                editor.putBoolean(KEY_WAS_INITIALIZED, wasInitialized);
            }
            return editor.commit();
        }

        public boolean setInitializationWhileRecreationInProgress(Boolean inProgress)
        {
            SharedPreferences.Editor editor = getSharedPreferences().edit();
            if(inProgress == null)
            {
                editor.remove(KEY_INITIALIZATION_WHILE_RECREATION_IN_PROGRESS);
            }
            else
            {
                editor.putBoolean(KEY_INITIALIZATION_WHILE_RECREATION_IN_PROGRESS, inProgress);
            }
            return editor.commit();
        }

        public boolean isInitializationWhileRecreationInProgress()
        {
            return getSharedPreferences().getBoolean(KEY_INITIALIZATION_WHILE_RECREATION_IN_PROGRESS, false);
        }

        /**
         * Content of the initialization file (*.json extension).
         * 
         * @return content of the initialization file.
         * @see SISManagerConfig
         */
        protected abstract String getInitialContent();
        
        /**
         * BKS encoded SIS-Server truststore certificate content.
         * 
         * @return truststore certificate byte array.
         * @see SISServerConnectionConfig.Builder#certificates(byte[], String, byte[], String)
         */
        protected abstract byte[] getTruststoreCert();
        
        /**
         * Password for the SIS-Servers truststore certificate contained in
         * {@link #getTruststoreCert()}.
         * 
         * @return truststore certificate password.
         * @see SISServerConnectionConfig.Builder#certificates(byte[], String, byte[], String)
         */
        protected abstract String getTruststoreCertPassword();
        
        /**
         * BKS encoded client certificate content.
         * 
         * @return client certificate byte array.
         * @see SISServerConnectionConfig.Builder#certificates(byte[], String, byte[], String)
         */
        protected abstract byte[] getClientCert();

        /**
         * Password for the client certificate contained in
         * {@link #getClientCert()}.
         * 
         * @return client certificate password.
         * @see SISServerConnectionConfig.Builder#certificates(byte[], String, byte[], String)
         */
        protected abstract String getClientCertPassword();

        /**
         * Unique SIS sdk licence key.
         * 
         * @return licence key.
         * @see SISManager#Initialize(SISManagerConfig, OnInitializationDoneListener)
         */
        protected abstract String getLicenseKey();
        
        /**
         * Unique Google project number.
         * 
         * @return Google project number.
         * @see SISManager#Initialize(SISManagerConfig, OnInitializationDoneListener)
         */
        protected abstract String getProjectNumber();

        /**
         * 60 * 1000 = 60000 ms, one minute.
         */
        public int getConnectionReadTimeout()
        {
            return 60 * 1000;
        }

        public int getConnectionTimeout()
        {
            return 60 * 1000;
        }
        
        public int getWakeLockLevelAndFlags()
        {
            return DEFAULT_WAKE_LOCK_LEVEL_AND_FLAG;
        }
    }
}
