/*
 * Holds one shared SIS framework instance that creates and owns the framework's managers, brings
 * them up in a fixed order, and lets SFL libraries attach to it. The activity, sensor, user-input
 * and wake-lock managers exist from construction, but the connection and authentication managers
 * exist only after initialize succeeds. Initialization starts the sensor manager and, once it
 * reports back, continues on a new thread: the connection manager starts, administrative data is
 * read from it, and that data initializes the authentication manager. release undoes this and
 * clears the initialized flag, so initialize can run again. Attaching a library asks the
 * authentication manager whether the library is supported, so it needs a successful initialize
 * first.
 */
package de.dalnovan.sisframework.sismanager;

import android.app.Application;
import android.os.Build;

import de.dalnovan.sisframework.LibraryInterface;
import de.dalnovan.sisframework.OnInitializationDoneListener;
import de.dalnovan.sisframework.SISActivityManager;
import de.dalnovan.sisframework.SISAuthenticationManager;
import de.dalnovan.sisframework.SISConnectionManager;
import de.dalnovan.sisframework.SISManager;
import de.dalnovan.sisframework.SISManagerConfig;
import de.dalnovan.sisframework.SISSensorManager;
import de.dalnovan.sisframework.SISStatus;
import de.dalnovan.sisframework.SISUserInputWrapper;
import de.dalnovan.sisframework.administrativemanager.SISAdministrativeDataType;
import de.dalnovan.sisframework.gpl.authenticationmanager.SISAuthenticationManagerImpl;
import de.dalnovan.sisframework.gpl.connectionmanager.SISConnectionManagerImpl;
import de.dalnovan.sisframework.gpl.sensormanager.SISSensorManagerImpl;
import de.dalnovan.sisframework.internal.activitymanager.SISActivityManagerImpl;
import de.dalnovan.sisframework.internal.log.SISLog;
import de.dalnovan.sisframework.internal.userinputwrapper.SISUserInputWapperImpl;
import de.dalnovan.sisframework.wakelockmanager.SISWakeLockManager;

import java.util.LinkedList;
import java.util.List;

public class SISManagerImp extends SISManager
{
    private final static String TAG = SISManagerImp.class.getSimpleName();

    /** singleton instance. */
    private static SISManagerImp mInstance;

    private Application mAppContext;
    private SISAdministrativeDataType mAdministrativeDataType;
	private SISConnectionManagerImpl mSISConnectionManagerImpl;
	private SISAuthenticationManagerImpl mSISAuthenticationManagerImpl;
    private SISUserInputWapperImpl mSISUserInputWapperImpl;
	private SISActivityManagerImpl mSISActivityManagerImpl;
	private SISSensorManagerImpl mSISSensorManagerImpl;
	private SISWakeLockManager mSISWakeLockManager;
	private List<LibraryInterface> mAttachedSFLLibraries;
	private boolean mIsInitialized;

    /**
     * Only the first call's appContext is used; later calls return the existing instance and
     * ignore the argument.
     */
    public static synchronized SISManager getInstance(Application appContext)
    {
        if (mInstance == null)
            mInstance = new SISManagerImp(appContext);

        return mInstance;
    }

	private SISManagerImp(Application appContext)
	{
		// Only logs when the platform is older than Android 4.0; construction continues either
		// way.
		checkOsVersion();

		SISLog.v(TAG, "SISManagerImp()");
		mAppContext = appContext;
		mAttachedSFLLibraries = new LinkedList<>();
        mAdministrativeDataType = new SISAdministrativeDataType();
		mSISUserInputWapperImpl = new SISUserInputWapperImpl();
		mSISActivityManagerImpl = new SISActivityManagerImpl(mAppContext);
		mSISSensorManagerImpl = new SISSensorManagerImpl(mAppContext);
		mSISWakeLockManager = new SISWakeLockManager(mAppContext);
		mIsInitialized = false;
	}
	
	private void checkOsVersion()
	{
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			SISLog.e(TAG, "----------------------------------------------");
			SISLog.e(TAG, "----- SIS FRAMEWORK REQUIRES ANDROID 4.0 -----");
			SISLog.e(TAG, "----------------------------------------------");
		}
	} 

	@Override
	protected synchronized void initialize(final SISManagerConfig config, final OnInitializationDoneListener initializationListener)
	{
		SISLog.v(TAG, "initialize()...");

		if (mIsInitialized == false)
		{
			OnInitializationDoneListener sensorLsnr = new OnInitializationDoneListener() 
			{
                @Override
                public void onInitializationDone(final SISStatus initializationStatus) 
                {
                    new Thread(new Runnable() 
                    {
                        @Override
                        public void run() 
                        {
                            // Copied so that each later step can overwrite it; the listener gets
                            // the status of the last step that ran. For example, if the sensors
                            // report OK but the connection manager returns an error, the listener
                            // receives that error.
                            SISStatus status = initializationStatus;
        
                            if (status == SISStatus.OK)
                            {
                                mSISConnectionManagerImpl = new SISConnectionManagerImpl(mAppContext);
                                mSISAuthenticationManagerImpl = new SISAuthenticationManagerImpl(mAppContext);
                                status = mSISConnectionManagerImpl.initialize(config);
                                
                                if (status == SISStatus.OK)
                                {
                                	// The administrative data read through the connection manager
                                	// is the input the authentication manager is built from, so
                                	// this read must follow a successful connection initialize.
                                	String data = mSISConnectionManagerImpl.getData(mAdministrativeDataType);
                                    status = mSISAuthenticationManagerImpl.initialize(SISAdministrativeDataType.getSISAdministrativeData(data),
                                    													config.getSISLicenseKey(), 
                                    													config.getSISServerConnectionConfig());

                                    // OFFLINE_MODE_ACTIVE counts as success here, and it is passed
                                    // unchanged to the listener instead of OK.
                                    if (status == SISStatus.OK || status == SISStatus.OFFLINE_MODE_ACTIVE)
                                    {
                                        mIsInitialized = true;
                                    }
                                    else
                                    {
                                    	SISLog.e(TAG, "initialize(): Failed to initilize authentication manager [%s]", status);
                                        // The connection manager is released only on this path,
                                        // where its own initialize had succeeded.
                                        mSISConnectionManagerImpl.release();
                                    }
                                }
                                else
                                {
                                	SISLog.e(TAG, "initialize(): Failed to initilize connection manager [%s]", status);
                                }

                                // After any failure past the sensor step, both new managers are
                                // dropped and the sensor manager is released, so a later
                                // initialize starts again from the sensor step.
                                if (mIsInitialized == false)
                                {
                                    mSISAuthenticationManagerImpl = null;
                                    mSISConnectionManagerImpl = null;
                                    mSISSensorManagerImpl.release();
                                }
                            }
                            else
                            {
                            	SISLog.e(TAG, "initialize(): Failed to initilize sensor manager [%s]", initializationStatus);
                            }
                            
                            if (initializationListener != null)
                            {
                                initializationListener.onInitializationDone(status);
                            }
                        }
                    }).start();
                }
			};
			
			mSISSensorManagerImpl.initialize(sensorLsnr);
		}
		else
		{
            if (initializationListener != null)
            {
                initializationListener.onInitializationDone(SISStatus.OK);
            }
		}
	}

	@Override
	protected synchronized SISStatus release() 
	{
		// Calling release without a successful initialize changes nothing and returns
		// NOT_INITIALIZED.
		SISStatus status = SISStatus.NOT_INITIALIZED;
		
		if (mIsInitialized)
		{
			if (mAttachedSFLLibraries != null)
			{
				// The head of the list is read again on each pass, so the loop ends only if each
				// library's release removes it from the list.
				while(mAttachedSFLLibraries.size() > 0)
				{
					mAttachedSFLLibraries.get(0).release();
				}
			}
			
			// Libraries are released before the managers they may depend on; after this, the
			// connection and authentication getters return null until the next successful
			// initialize.
			mSISSensorManagerImpl.release();
			mSISConnectionManagerImpl.release();
            mSISAuthenticationManagerImpl.release();
			
			mSISConnectionManagerImpl = null;
            mSISAuthenticationManagerImpl = null;
			
			mIsInitialized = false;
			
			status = SISStatus.OK;
		}
		
		return status;
	}

	@Override
	protected synchronized boolean isInitialized() 
	{
		return mIsInitialized;
	}

	@Override
	protected SISWakeLockManager getSISWakeLockManager() 
	{
		return mSISWakeLockManager;
	}

	@Override
	protected SISActivityManager getSISActivityManager() 
	{
		return mSISActivityManagerImpl;
	}

	@Override
    protected SISUserInputWrapper getSISUserInputWrapper()
    {
        return mSISUserInputWapperImpl;
    }

    @Override
    protected SISSensorManager getSISSensorManager()
    {
        return mSISSensorManagerImpl;
    }

    /**
     * Returns null before a successful initialize and after release.
     */
    @Override
    protected SISConnectionManager getSISConnectionManager()
    {
        return mSISConnectionManagerImpl;
    }

    @Override
    protected SISAdministrativeDataType getSISAdministrativeDataType()
    {
        return mAdministrativeDataType;
    }

    /**
     * Returns null before a successful initialize and after release.
     */
    @Override
    protected SISAuthenticationManager getSISAuthenticationManager()
    {
        return mSISAuthenticationManagerImpl;
    }

    /**
     * Returns OK even when the library was never attached.
     */
    @Override
    protected SISStatus detachSFLLibrary(LibraryInterface library) 
    {
    	mAttachedSFLLibraries.remove(library);
    	return SISStatus.OK;
    }

	@Override
	protected SISStatus attachSFLLibrary(final LibraryInterface library)
	{
		// A library that is already attached returns OK at once, without its support being checked
		// again.
		if (mAttachedSFLLibraries.contains(library))
		{
			return SISStatus.OK;
		}

		// Depends on initialize having succeeded, because the authentication manager is created
		// there.
		SISStatus status = mSISAuthenticationManagerImpl.isLibrarySupported(library);

		switch(status)
		{
		case OK:
            mAttachedSFLLibraries.add(library);
			break;

		// An unsupported library is not added; instead, the user is asked for input, with the
		// library's name passed along. Any other status is returned unchanged and nothing is
		// attached.
		case NOT_SUPPORTED:
			mSISUserInputWapperImpl.requestUserInput(mAppContext,
                                                     1,
                                                     library.getName(), null);
			break;
		default:
			break;
		}
		
		return status;
	}
}
