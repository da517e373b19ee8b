/*
 * Tracks the device location through the Google Play Services fused location API on behalf of
 * framework clients, and reports on the location providers. initialize checks Play Services and
 * the system LocationManager, then connects a GoogleApiClient; onConnected sets the state to OK
 * and registers the activity observer and the provider-change receiver. Each client listener is
 * wrapped with its QoS parameters, and the wrapper starts or stops fused updates to suit the
 * foreground or background mode. The observer revalidates every wrapper on mode switches. Provider
 * state is read from LocationManager; disabled providers in use trigger a user-input warning and a
 * status snapshot to state-change listeners.
 */
package de.dalnovan.sisframework.gpl.sensormanager;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import de.dalnovan.sisframework.LibraryType;
import de.dalnovan.sisframework.OnInitializationDoneListener;
import de.dalnovan.sisframework.OnSISSensorManagerLocationListener;
import de.dalnovan.sisframework.OnSISSensorStateChangeListener;
import de.dalnovan.sisframework.SISActivityObserver;
import de.dalnovan.sisframework.SISManager;
import de.dalnovan.sisframework.SISSensorManager;
import de.dalnovan.sisframework.SISSensorManagerQoSParams;
import de.dalnovan.sisframework.SISSensorManagerSensingModality;
import de.dalnovan.sisframework.SISSensorManagerSensorsStatus;
import de.dalnovan.sisframework.SISStatus;
import de.dalnovan.sisframework.internal.activitymanager.SISActivityManagerImpl;
import de.dalnovan.sisframework.internal.log.SISLog;
import de.dalnovan.sisframework.internal.userinputwrapper.SISUserInputWapperImpl;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class SISSensorManagerImpl extends SISSensorManager {

    private static final String TAG = SISSensorManagerImpl.class.getSimpleName();

    private static final LibraryType LIBRARY_TYPE = LibraryType.GPL;
    private static final String VERSION = "0.1a";

    /**
     * Application context used for system services, the GoogleApiClient, the receiver
     * registration, and as the context of the user-input warning request.
     */
    private Application mAppContext;

    /**
     * Lifecycle state. initialize moves it from NOT_INITIALIZED to INITIALIZATION_IN_PROGRESS,
     * onConnected moves it to OK, and connection failure or release moves it back to
     * NOT_INITIALIZED. Most public queries return NOT_INITIALIZED or null unless it is OK.
     */
    private SISStatus mIsInitialized;

    /**
     * Used only to check whether a provider exists and is enabled; the location fixes themselves
     * come through mLocationClient.
     */
    private LocationManager mLocationManager;

    /**
     * One wrapper per client listener, matched by identity. Only wrappers whose first validation
     * gave OK or PROVIDER_DISABLED are kept here.
     */
    private List<SISLocationListenerWrapper> mListenersList;

    private GoogleApiClient mLocationClient;
    /**
     * Held between connect() and the connection callback, then set to null once notified so it
     * receives a single result.
     */
    private OnInitializationDoneListener mInitializationListener;

    /**
     * Weak references, so registering here does not keep a listener object alive; cleared entries
     * are skipped when notifying. Created on first registration and set to null by release.
     */
    private List<WeakReference<OnSISSensorStateChangeListener>> mSensorStateChangeListeners;

    /**
     * Most recent fix from any wrapper, stored before the precision filter, so it can hold a fix
     * no client received.
     */
    private Location lastLocation = null;

    /**
     * Revalidates every wrapper when the app changes mode, so each one starts or stops fused
     * updates according to its background mode.
     */
    private SISActivityObserver mSISActivityObserver = new SISActivityObserver() {

        @Override
        public void onForegroundMode() {
            validateListeners(false);
        }

        @Override
        public void onBackgroundMode() {
            validateListeners(true);
        }
    };

    /**
     * Runs on provider-change broadcasts while the state is OK. Builds a status for every
     * modality, warns about modalities in use whose status is not OK, and sends the full snapshot
     * to the state-change listeners.
     */
    private BroadcastReceiver mLocationProviderStateChangeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            SISLog.v(SISSensorManagerImpl.this, "onReceive(): " + LocationManager.PROVIDERS_CHANGED_ACTION);
            if (mIsInitialized == SISStatus.OK) {
                SISSensorManagerSensingModality[] sensingModality = SISSensorManagerSensingModality.values();
                // "In use" means a wrapper currently registered with the fused API. Example: a
                // registered GPS wrapper with GPS switched off gives PROVIDER_DISABLED, so GPS is
                // warned about; a disabled modality with no registered wrapper only appears in the
                // snapshot.
                List<SISSensorManagerSensingModality> sensorsInUse = getSensorsInUse();
                List<SISSensorManagerSensingModality> disabledSensingModalitys = new ArrayList<SISSensorManagerSensingModality>();
                SISSensorManagerSensorsStatus.Builer builder = new SISSensorManagerSensorsStatus.Builer();
                for (SISSensorManagerSensingModality singleModality : sensingModality) {
                    SISStatus status = getSensorStatus(singleModality);
                    builder.sensorStatus(singleModality, status);
                    if (sensorsInUse.contains(singleModality) && status != SISStatus.OK) {
                        disabledSensingModalitys.add(singleModality);
                    }
                }
                if (disabledSensingModalitys.size() > 0) {
                    notifyWarning(disabledSensingModalitys);
                }
                if (mSensorStateChangeListeners != null) {
                    // One snapshot is built and handed to every live listener.
                    SISSensorManagerSensorsStatus newStatus = builder.build();
                    for (WeakReference<OnSISSensorStateChangeListener> listenerRef : mSensorStateChangeListeners) {
                        OnSISSensorStateChangeListener listener = listenerRef.get();
                        if (listener != null) {
                            listener.onSISSensorStateChanged(newStatus);
                        }
                    }
                }
            }
        }

    };

    /**
     * Adapts a client listener to the fused LocationListener, keeps its QoS parameters and tracks
     * whether fused updates are active. Its methods lock the wrapper itself, not the manager.
     */
    private class SISLocationListenerWrapper implements LocationListener {

        private SISSensorManagerQoSParams mQoSParams;
        private OnSISSensorManagerLocationListener mSISLocationListener;
        /**
         * True between a successful requestLocationUpdates and the next removeUpdates, letting
         * validation skip a second request.
         */
        private boolean mIsRegistered;

        public SISLocationListenerWrapper(OnSISSensorManagerLocationListener locationListener,
                SISSensorManagerQoSParams params) {
            mSISLocationListener = locationListener;
            mQoSParams = params;
            mIsRegistered = false;
        }

        /**
         * Returns OK when already registered, the result of requestUpdates when updates must
         * start, or OK after stopping them.
         */
        public synchronized SISStatus validateState(boolean isBackground) {
            if (isBackground) {
                return validateBackground();
            } else {
                return validateForeground();
            }
        }

        /**
         * Modes active in the background keep or start updates; the foreground-only mode stops
         * them. Any other mode gives GENERAL_ERROR and leaves registration as is.
         * getBackgroundMode must not be null, as a switch on a null enum throws
         * NullPointerException.
         */
        private synchronized SISStatus validateBackground() {
            switch (mQoSParams.getBackgroundMode()) {
                case ACTIVE_IN_BACKGROUND_AND_FOREGROUND:
                case ACTIVE_IN_BACKGROUND:
                    if (mIsRegistered) {
                        return SISStatus.OK;
                    } else {
                        return requestUpdates();
                    }
                case ACTIVE_IN_FOREGROUND:
                    return removeUpdates();
                default:
                    return SISStatus.GENERAL_ERROR;
            }
        }

        /**
         * Mirror of validateBackground: foreground-active modes keep or start updates, and the
         * background-only mode stops them.
         */
        private synchronized SISStatus validateForeground() {
            switch (mQoSParams.getBackgroundMode()) {
                case ACTIVE_IN_BACKGROUND_AND_FOREGROUND:
                case ACTIVE_IN_FOREGROUND:
                    if (mIsRegistered) {
                        return SISStatus.OK;
                    } else {
                        return requestUpdates();
                    }
                case ACTIVE_IN_BACKGROUND:
                    return removeUpdates();
                default:
                    return SISStatus.GENERAL_ERROR;
            }
        }

        /**
         * Null interval or minimum distance becomes 0. The interval is also the fastest interval,
         * so fixes are not delivered more often than requested. Example: interval 5000, distance
         * null gives interval 5000 ms, fastest 5000 ms, smallest displacement 0, and high-accuracy
         * priority for GPS.
         */
        private synchronized SISStatus requestUpdates() {
            SISStatus status;
            long timeOut;
            float minDistance;

            if (mQoSParams.getInterval() == null) {
                timeOut = 0;
            } else {
                timeOut = mQoSParams.getInterval();
            }
            if (mQoSParams.getMinDistance() == null) {
                minDistance = 0;
            } else {
                minDistance = mQoSParams.getMinDistance();
            }

            try {
                SISLog.d(
                        SISSensorManagerImpl.this,
                        "requestUpdates(): provider[%s], minTime[%d], minDistance[%f] [%s]",
                        getProviderForSensingModality(mQoSParams.getSensingModality()), timeOut, minDistance, this);

                LocationRequest mLocationRequest = new LocationRequest();
                mLocationRequest.setSmallestDisplacement(minDistance);
                mLocationRequest.setInterval(timeOut);
                mLocationRequest.setFastestInterval(timeOut);
                mLocationRequest.setPriority(getPriorityForSensingModality(mQoSParams.getSensingModality()));

                // Callbacks arrive on the main looper, whatever thread registered.
                LocationServices.FusedLocationApi.requestLocationUpdates(mLocationClient, mLocationRequest, this,
                        Looper.getMainLooper());

                mIsRegistered = true;
                // The result is the LocationManager provider status, so a successful request can
                // still return PROVIDER_DISABLED; callers treat that as registered and warn the
                // user.
                status = getSensorStatus(mQoSParams.getSensingModality());
            } catch (IllegalArgumentException exception) {
                SISLog.e(SISSensorManagerImpl.this, exception);
                status = SISStatus.NOT_SUPPORTED;
            } catch (SecurityException exception) {
                SISLog.e(SISSensorManagerImpl.this, exception);
                SISLog.e(SISSensorManagerImpl.this, "REQUEST LOCATION PERMISSION");
                status = SISStatus.LOCATION_PERMISSION_ERROR;
            } catch (Exception e) {
                SISLog.e(SISSensorManagerImpl.this, e);
                status = SISStatus.GENERAL_ERROR;
            }
            SISLog.d(SISSensorManagerImpl.this, "requestUpdates(): result[%s] [%s]", status, this);
            return status;
        }

        /**
         * Runs without checking mIsRegistered and returns OK, so validation also calls it for
         * wrappers that never registered.
         */
        public synchronized SISStatus removeUpdates() {
            SISLog.d(SISSensorManagerImpl.this, "removeUpdates(): [%s]", this);
            LocationServices.FusedLocationApi.removeLocationUpdates(mLocationClient, this);
            mIsRegistered = false;
            return SISStatus.OK;
        }

        public synchronized boolean isRegistered() {
            return mIsRegistered;
        }

        public SISSensorManagerQoSParams getSISSensorManagerQoSParams() {
            return mQoSParams;
        }

        public OnSISSensorManagerLocationListener getOnSISSensorManagerLocationListener() {
            return mSISLocationListener;
        }

        @Override
        public synchronized void onLocationChanged(Location location) {
            lastLocation = location;
            SISLog.v(SISSensorManagerImpl.this,
                    "onLocationChanged(): lat[%f], lng[%f], accuracy[%f], provider[%s], [%s]", location.getLatitude(),
                    location.getLongitude(), location.getAccuracy(), location.getProvider(), this);
            Float precision = mQoSParams.getPrecision();
            if (precision == null || location.getAccuracy() <= precision.floatValue()) {
                mSISLocationListener.onLocationReady(location);
            } else {
                if (precision != null) {
                    SISLog.w(SISSensorManagerImpl.this,
                            "onLocationChanged(): too low accuracy[%f / %f], provider[%s], [%s]",
                            precision, location.getAccuracy(), location.getProvider(), this);
                }
            }
        }
    }

    /**
     * Touches no system service; location setup waits for initialize.
     */
    public SISSensorManagerImpl(Application application) {
        SISLog.registerLibraryLogger(this);

        mListenersList = new ArrayList<SISSensorManagerImpl.SISLocationListenerWrapper>();
        mAppContext = application;
        mIsInitialized = SISStatus.NOT_INITIALIZED;
    }

    @Override
    public String getName() {
        return TAG;
    }

    @Override
    public synchronized SISStatus isInitilized() {
        return mIsInitialized;
    }

    @Override
    public synchronized void release() {
        SISLog.d(this, "release()");
        switch (mIsInitialized) {
            case OK:
            case INITIALIZATION_IN_PROGRESS:
                // The receiver is registered in onConnected, so it is only unregistered once the
                // state has reached OK.
                if (mIsInitialized == SISStatus.OK) {
                    mAppContext.unregisterReceiver(mLocationProviderStateChangeReceiver);
                }

                ((SISActivityManagerImpl) SISManager.GetSISActivityManager())
                        .registerActivityObserver(mSISActivityObserver);
                for (SISLocationListenerWrapper wrapper : mListenersList) {
                    wrapper.removeUpdates();
                }

                mSensorStateChangeListeners = null;

                mListenersList.clear();

                // In both handled states initialize has built the client, so it is not null here.
                mLocationClient.disconnect();
                mLocationClient = null;

                mIsInitialized = SISStatus.NOT_INITIALIZED;
                break;
            case NOT_INITIALIZED:
            default:
                break;
        }

    }

    @Override
    public LibraryType getLibraryType() {
        return LIBRARY_TYPE;
    }

    @Override
    public synchronized SISStatus getSensorStatus(SISSensorManagerSensingModality sensingModality) {
        SISStatus status = SISStatus.NOT_INITIALIZED;
        if (mIsInitialized == SISStatus.OK) {
            if (sensingModality == null) {
                status = SISStatus.NOT_INITIALIZED;
            } else {
                try {
                    String provider = getProviderForSensingModality(sensingModality);
                    if (mLocationManager.getAllProviders().contains(provider)) {
                        status = (mLocationManager.isProviderEnabled(provider)) ? SISStatus.OK
                                : SISStatus.PROVIDER_DISABLED;
                    } else {
                        status = SISStatus.NOT_SUPPORTED;
                    }
                } catch (IllegalArgumentException exception) {
                    status = SISStatus.NOT_SUPPORTED;
                }
            }
        }
        return status;
    }

    /**
     * Linear search by reference identity, not equals; returns null when the listener has no
     * wrapper.
     */
    private synchronized SISLocationListenerWrapper getSISLocationListenerWrapper(
            OnSISSensorManagerLocationListener locationListener) {
        SISLocationListenerWrapper result = null;
        for (SISLocationListenerWrapper temp : mListenersList) {
            if (temp.getOnSISSensorManagerLocationListener() == locationListener) {
                result = temp;
                break;
            }
        }
        return result;
    }

    @Override
    public synchronized SISSensorManagerQoSParams getQoSParamsForLocationListener(
            OnSISSensorManagerLocationListener locationListener) {
        SISSensorManagerQoSParams result = null;
        if (mIsInitialized == SISStatus.OK) {
            SISLocationListenerWrapper wrapper = getSISLocationListenerWrapper(locationListener);
            if (wrapper != null) {
                result = wrapper.getSISSensorManagerQoSParams();
            }
        }
        return result;
    }

    @Override
    public int getPriorityForSensingModality(SISSensorManagerSensingModality modality) {
        switch (modality) {
            case GPS:
                return LocationRequest.PRIORITY_HIGH_ACCURACY;
            default:
                return LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
        }
    }

    @Override
    public String getProviderForSensingModality(SISSensorManagerSensingModality modality) {
        switch (modality) {
            case GPS:
                return LocationManager.GPS_PROVIDER;
            default:
                return LocationManager.NETWORK_PROVIDER;
        }
    }

    /**
     * Runs only from NOT_INITIALIZED; in any other state it returns without calling the listener.
     * Unavailable Play Services gives GOOGLE_PLAY_SERVICES_ERROR and a missing location service
     * gives NOT_SUPPORTED, both reported at once with the state reset. Otherwise the result
     * arrives later through the connection callbacks.
     */
    public synchronized void initialize(OnInitializationDoneListener onInitializationDoneListener) {
        switch (mIsInitialized) {
            case NOT_INITIALIZED:
                mIsInitialized = SISStatus.INITIALIZATION_IN_PROGRESS;
                int responseStatus = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mAppContext);
                if (responseStatus == ConnectionResult.SUCCESS) {
                    mLocationManager = ((LocationManager) mAppContext.getSystemService(Context.LOCATION_SERVICE));
                    if (mLocationManager == null) {
                        SISLog.e(this, "initialize(): location service not available in system");
                        mIsInitialized = SISStatus.NOT_INITIALIZED;
                        if (onInitializationDoneListener != null) {
                            onInitializationDoneListener.onInitializationDone(SISStatus.NOT_SUPPORTED);
                        }
                    } else {
                        mInitializationListener = onInitializationDoneListener;
                        mLocationClient = new GoogleApiClient.Builder(mAppContext).addApi(LocationServices.API)
                                .addConnectionCallbacks(mConnectionCallbacks)
                                .addOnConnectionFailedListener(mOnConnectionFailedListener).build();
                        mLocationClient.connect();
                    }
                } else {
                    SISLog.e(this, "initialize(): Google Play Services error (Code " + responseStatus + ")");
                    mIsInitialized = SISStatus.NOT_INITIALIZED;
                    if (onInitializationDoneListener != null) {
                        onInitializationDoneListener.onInitializationDone(SISStatus.GOOGLE_PLAY_SERVICES_ERROR);
                    }
                }
                break;
            default:
                break;
        }

    }

    /**
     * Completes initialization. The state, observer and receiver are set under the manager lock,
     * and the listener is notified after it is released.
     */
    private GoogleApiClient.ConnectionCallbacks mConnectionCallbacks = new GoogleApiClient.ConnectionCallbacks() {

        @Override
        public void onConnected(Bundle data) {
            SISLog.d(SISSensorManagerImpl.this, "onConnected()");
            synchronized (SISSensorManagerImpl.this) {
                mIsInitialized = SISStatus.OK;

                ((SISActivityManagerImpl) SISManager.GetSISActivityManager())
                        .registerActivityObserver(mSISActivityObserver);

                IntentFilter filter = new IntentFilter();
                filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
                mAppContext.registerReceiver(mLocationProviderStateChangeReceiver, filter);
            }
            if (mInitializationListener != null) {
                mInitializationListener.onInitializationDone(SISStatus.OK);
                mInitializationListener = null;
            }
        }

        @Override
        public void onConnectionSuspended(int cause) {
            SISLog.d(SISSensorManagerImpl.this, "onConnectionSuspended()");
        }
    };

    private GoogleApiClient.OnConnectionFailedListener mOnConnectionFailedListener = new GoogleApiClient.OnConnectionFailedListener() {

        @Override
        public void onConnectionFailed(ConnectionResult result) {
            SISLog.e(SISSensorManagerImpl.this, "onConnectionFailed(): [%s]", result);
            synchronized (SISSensorManagerImpl.this) {
                mIsInitialized = SISStatus.NOT_INITIALIZED;
                mLocationManager = null;
            }
            if (mInitializationListener != null) {
                mInitializationListener.onInitializationDone(SISStatus.GOOGLE_PLAY_SERVICES_ERROR);
                mInitializationListener = null;
            }

        }
    };

    @Override
    public synchronized SISStatus registerLocationListener(SISSensorManagerQoSParams params,
            OnSISSensorManagerLocationListener listener) {
        SISStatus result;
        if (mIsInitialized != SISStatus.OK) {
            result = SISStatus.NOT_INITIALIZED;
        } else {
            if (getSISLocationListenerWrapper(listener) != null) {
                result = SISStatus.ALREADY_SET;
            } else {
                result = getSensorStatus(params.getSensingModality());
                if (result != SISStatus.NOT_SUPPORTED) {
                    SISLocationListenerWrapper wrapper = new SISLocationListenerWrapper(listener, params);
                    // A wrapper whose mode is inactive in the current mode runs removeUpdates,
                    // which returns OK, so it is kept unregistered. Example: ACTIVE_IN_BACKGROUND
                    // while in the foreground is kept and starts on onBackgroundMode.
                    SISStatus updateStatus = wrapper.validateState(SISManager.GetSISActivityManager().isInBackground());
                    switch (updateStatus) {
                        case PROVIDER_DISABLED:
                            mListenersList.add(wrapper);
                            notifyWarning(wrapper.getSISSensorManagerQoSParams().getSensingModality());
                            result = updateStatus;
                            break;
                        case OK:
                            mListenersList.add(wrapper);
                            result = updateStatus;
                            break;
                        default:
                            result = updateStatus;
                            break;
                    }
                }
            }
        }
        SISLog.d(this, "registerLocationListener(): result[%s]", result);
        return result;
    }

    @Override
    public synchronized SISStatus unregisterLocationListener(OnSISSensorManagerLocationListener listener) {
        SISStatus result;
        if (mIsInitialized != SISStatus.OK) {
            result = SISStatus.NOT_INITIALIZED;
        } else {
            result = SISStatus.OK;
            SISLocationListenerWrapper wrapper = getSISLocationListenerWrapper(listener);
            if (wrapper != null) {
                mListenersList.remove(wrapper);
                wrapper.removeUpdates();
            }

        }
        SISLog.d(this, "unregisterLocationListener(): result[%s]", result);
        return result;
    }

    /**
     * A copy taken under the manager's lock, so callers off that lock can loop over it while
     * listeners are registered or removed.
     */
    private synchronized List<SISLocationListenerWrapper> copyOfListeners() {
        return new ArrayList<SISLocationListenerWrapper>(mListenersList);
    }

    /**
     * Returns the distinct modalities of registered wrappers in list order, iterating a copy of
     * the list.
     */
    private List<SISSensorManagerSensingModality> getSensorsInUse() {
        List<SISSensorManagerSensingModality> result = new ArrayList<SISSensorManagerSensingModality>();
        if (mListenersList != null) {
            for (SISLocationListenerWrapper wrapper : copyOfListeners()) {
                if (wrapper.isRegistered()) {
                    SISSensorManagerSensingModality modality = wrapper.getSISSensorManagerQoSParams()
                            .getSensingModality();
                    if (!result.contains(modality)) {
                        result.add(modality);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Wraps the single modality in a mutable ArrayList for the list overload.
     */
    private void notifyWarning(SISSensorManagerSensingModality modality) {
        notifyWarning(new ArrayList<SISSensorManagerSensingModality>(
                Arrays.asList(new SISSensorManagerSensingModality[] {modality })));
    }

    /**
     * Every caller passes an ArrayList or LinkedList, both Serializable, so the cast holds.
     */
    private void notifyWarning(List<SISSensorManagerSensingModality> modalities) {
        for (SISSensorManagerSensingModality tempModality : modalities) {
            SISLog.d(this, "notifyWarning(): provider disabled [%s]", getProviderForSensingModality(tempModality));
        }
        ((SISUserInputWapperImpl) SISManager
                .GetSISUserInputWrapper())
                .requestUserInput(
                        mAppContext,
                        3,
                        (Serializable) modalities, null);
    }

    /**
     * Revalidates each wrapper on a copy of the list and gathers the distinct modalities that
     * report PROVIDER_DISABLED into one warning. Example: two disabled GPS wrappers give a warning
     * list holding GPS once; no disabled wrapper gives no warning.
     */
    private void validateListeners(boolean isInBackground) {
        SISLog.d(this, "validateListeners(): backgroundMode[%b]", isInBackground);
        List<SISSensorManagerSensingModality> warningList = null;
        for (SISLocationListenerWrapper wrapper : copyOfListeners()) {
            SISStatus status = wrapper.validateState(isInBackground);
            if (status == SISStatus.PROVIDER_DISABLED) {
                if (warningList == null) {
                    warningList = new LinkedList<SISSensorManagerSensingModality>();
                    warningList.add(wrapper.getSISSensorManagerQoSParams().getSensingModality());
                } else {
                    SISSensorManagerSensingModality modality = wrapper.getSISSensorManagerQoSParams()
                            .getSensingModality();
                    if (!warningList.contains(modality)) {
                        warningList.add(modality);
                    }
                }
            }
        }
        if (warningList != null && warningList.size() > 0) {
            notifyWarning(warningList);
        }
    }

    @Override
    public SISSensorManagerSensorsStatus getAllSensorsStatus() {
        SISSensorManagerSensorsStatus result = null;
        if (mIsInitialized == SISStatus.OK) {
            SISSensorManagerSensingModality[] sensingModality = SISSensorManagerSensingModality.values();
            SISSensorManagerSensorsStatus.Builer builder = new SISSensorManagerSensorsStatus.Builer();
            for (SISSensorManagerSensingModality singleModality : sensingModality) {
                builder.sensorStatus(singleModality, getSensorStatus(singleModality));
            }
            result = builder.build();
        }
        return result;
    }

    @Override
    public SISSensorManagerSensorsStatus getAllSensorsInUseStatus() {
        SISSensorManagerSensorsStatus result = null;
        if (mIsInitialized == SISStatus.OK) {
            List<SISSensorManagerSensingModality> modalityInUse = getSensorsInUse();
            SISSensorManagerSensorsStatus.Builer builder = new SISSensorManagerSensorsStatus.Builer();
            for (SISSensorManagerSensingModality singleModality : modalityInUse) {
                builder.sensorStatus(singleModality, getSensorStatus(singleModality));
            }
            result = builder.build();
        }
        return result;
    }

    @Override
    public synchronized SISStatus registerSensorStateChangeListener(OnSISSensorStateChangeListener listener) {
        if (mSensorStateChangeListeners == null) {
            mSensorStateChangeListeners = new ArrayList<WeakReference<OnSISSensorStateChangeListener>>();
        }

        boolean alreadyRegistered = false;
        for (WeakReference<OnSISSensorStateChangeListener> tempListenerRef : mSensorStateChangeListeners) {
            OnSISSensorStateChangeListener tempListener = tempListenerRef.get();
            if (tempListener != null) {
                if (tempListener == listener) {
                    alreadyRegistered = true;
                    break;
                }
            }
        }

        if (!alreadyRegistered) {
            mSensorStateChangeListeners.add(new WeakReference<OnSISSensorStateChangeListener>(listener));
        }

        return SISStatus.OK;
    }

    @Override
    public synchronized SISStatus unregisterSensorStateChangeListener(OnSISSensorStateChangeListener listener) {
        if (mSensorStateChangeListeners != null) {
            for (WeakReference<OnSISSensorStateChangeListener> tempListenerRef : mSensorStateChangeListeners) {
                OnSISSensorStateChangeListener tempListener = tempListenerRef.get();
                if (tempListener != null) {
                    if (tempListener == listener) {
                        mSensorStateChangeListeners.remove(tempListenerRef);
                        break;
                    }
                }
            }
        }
        return SISStatus.OK;
    }

    /**
     * Null until the first fix arrives; read without the manager lock.
     */
    public Location getLastLocation() {
        return lastLocation;
    }

    @Override
    public String getVersion() {
        return VERSION;
    }

}
