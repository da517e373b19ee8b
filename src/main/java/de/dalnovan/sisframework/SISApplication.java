package de.dalnovan.sisframework;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import de.dalnovan.sisframework.internal.log.SISLog;
import de.dalnovan.sisframework.utils.SISInitializationListenersHelper;

/**
 * Application base that starts and binds the framework service. Subclasses supply the framework
 * startup, the launch intent and the notification icon.
 */
public abstract class SISApplication extends Application implements SISApplicationInterface {

    public String TAG = SISApplication.class.getSimpleName();

    private SISService.SISServiceBinder mSISServiceBinder = null;

    SISInitializationListenersHelper mSISInitializationListenersHelper = null;

    ServiceConnection mDefaultServiceConnection = null;

    private boolean mDefaultServiceBound = false;

    OnInitializationDoneListener defaultInitializationDoneListener = null;

    /**
     * The listener helper is created here. The register method also creates it lazily if it is
     * called first.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // create SISInitializationListenersHelper
        mSISInitializationListenersHelper = new SISInitializationListenersHelper();
    }

    /**
     * Method to intialize the framework
     */
    public abstract void initializeFramework();

    /**
     * Provides {@link android.content.Intent} to start your SISApp from a notification.
     *
     * @return initialized Intent to start your SISApp in background
     */
    public abstract Intent getActivityLaunchIntent();

    /**
     * Provides the drawable resource id to identify your status bar notification for the foreground service.
     *
     * @return id of drawable to be displayed at status bar
     */
    public abstract int getStatusBarNotificationIconResource();

    /**
     * Default path: start the service, bind it with a shared connection, and once bound ask the
     * binder to start initialization.
     */
    public void startAndBindService(Class<? extends SISService> serviceClass, OnInitializationDoneListener onInitializationDoneListener) {
        // startService()
        SISService.startSISService(this, serviceClass);
        // Only the first call registers the given listener and creates the default listener. Later
        // calls ignore their listener argument.
        if (defaultInitializationDoneListener == null) {
            registerSISFrameworkInitializationListener(onInitializationDoneListener);
            // create defaultInitializationDoneListener for default initialization procedure
            defaultInitializationDoneListener = new OnInitializationDoneListener() {
                @Override
                public void onInitializationDone(SISStatus status) {
                    // Only an OK result reaches the helper. Any other status is just logged.
                    if (status == SISStatus.OK) {
                        mSISInitializationListenersHelper.setInitializationStatus(status);
                    } else {
                        SISLog.d(TAG, "Something went wrong with initialization, status ::= " + status.name());
                    }

                }
            };
        }

        // create mDefaultServiceConnection & bindService()
        if (mDefaultServiceConnection == null) {
            // One connection object serves all calls, which is what lets unbindDefaultService
            // unbind it later.
            mDefaultServiceConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    // The service must return a SISService.SISServiceBinder from onBind, or this
                    // cast throws ClassCastException.
                    mSISServiceBinder = (SISService.SISServiceBinder) service;
                    // call service's startInitialization() method
                    mSISServiceBinder.startInitialization(defaultInitializationDoneListener);
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    SISLog.d(getClass().getName(), "onServiceDisconnected");
                }
            };
        }
        Intent sisServiceIntent = new Intent(this, serviceClass);
        // BIND_AUTO_CREATE creates the service if needed. BIND_ABOVE_CLIENT marks the service as
        // more important than this app.
        bindService(sisServiceIntent, mDefaultServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_ABOVE_CLIENT);
        mDefaultServiceBound = true;
    }


    /**
     * This is an Utility method and a short-cut method to the default Binding procedure of SIS Service.<br/>
     * Application can make its own handling for Service bindings by using this method.
     *
     * <ul>
     * <li>First, it starts SISService using {@link SISService#startSISService(Context, Class)}
     * <li>Then makes a call to {@link Context#bindService(Intent, ServiceConnection, int)} with given parameters.
     * </ul>
     *
     * @param serviceClass                SISService or an extension of SISService class
     * @param onInitializationDoneListener not used by this method
     * @param connection                   Service {@link ServiceConnection}
     * @param flags                        Binding indicator flags e.g.
     *                                     <ul>
     *                                     <li>{@link Context#BIND_AUTO_CREATE}
     *                                     <li>{@link Context#BIND_DEBUG_UNBIND}
     *                                     <li>{@link Context#BIND_IMPORTANT}
     *                                     <li>{@link Context#BIND_NOT_FOREGROUND}
     *                                     <li>others
     *                                     </ul>
     */
    public void startAndBindService(Class<? extends SISService> serviceClass, OnInitializationDoneListener onInitializationDoneListener, ServiceConnection connection, int flags) {
        // startService()
        SISService.startSISService(this, serviceClass);
        // bind service
        Intent sisServiceIntent = new Intent(this, serviceClass);
        // No listener is registered here, and unbindDefaultService only unbinds the default
        // connection, so it will not unbind this one.
        bindService(sisServiceIntent, connection, flags);
    }

    /**
     * Register {@link de.dalnovan.sisframework.OnInitializationDoneListener} to get events of SIS Framework being initialized.
     *
     * @param listener {@link OnInitializationDoneListener}
     */
    public synchronized void registerSISFrameworkInitializationListener(OnInitializationDoneListener listener) {
        // Guards against registration arriving before onCreate has created the helper.
        if (mSISInitializationListenersHelper == null) {
            mSISInitializationListenersHelper = new SISInitializationListenersHelper();
        }
        mSISInitializationListenersHelper.registerInitializationListener(listener);
    }

    /**
     * Un-Register {@link OnInitializationDoneListener} whenever no longer required to get event of SIS Framework being initialized.
     *
     * @param listener {@link OnInitializationDoneListener}
     */
    public synchronized void unRegisterInitializationListener(OnInitializationDoneListener listener) {
        if (mSISInitializationListenersHelper != null) {
            mSISInitializationListenersHelper.unregisterInitializationListener(listener);
        }
    }

    /**
     * Unbind already registered default {@link android.app.Service}
     */
    public void unbindDefaultService() {
        // Unbinds once the default bindService has been called, even before a binder arrives.
        // Clearing the bound flag makes repeated calls do nothing. The connection and default
        // listener are kept and reused by the next startAndBindService.
        if (mDefaultServiceBound) {
            if (mDefaultServiceConnection != null) {
                unbindService(mDefaultServiceConnection);
                mDefaultServiceBound = false;
                mSISServiceBinder = null;
            }
        }
    }
}
