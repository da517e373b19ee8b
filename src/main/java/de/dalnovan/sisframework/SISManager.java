/*
 * Static facade over a single framework manager. onApplicationCreate builds the implementation
 * instance and resets the initialization state, and the static getters then forward to that
 * instance. Initialize runs the instance's initialize on a new thread, guarded by a lock and an
 * in-progress flag so that only one run happens at a time. On completion, weakly held listeners
 * and then the caller's listener receive the status. onApplicationCreate has to run first, because
 * most of the other static methods dereference mInstance or the listener list.
 */
package de.dalnovan.sisframework;

import android.app.Application;

import de.dalnovan.sisframework.administrativemanager.SISAdministrativeDataType;
import de.dalnovan.sisframework.sismanager.SISManagerImp;
import de.dalnovan.sisframework.wakelockmanager.SISWakeLockManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public abstract class SISManager {
    /**
     * Set by onApplicationCreate and null until then, so the forwarding getters would throw
     * NullPointerException if called earlier.
     */
    private static SISManager mInstance;
    /**
     * Shared monitor guarding mInitializationInProgress and the listener list; created on first
     * use by getInitializationLock, which onApplicationCreate also calls.
     */
    private static Object mInitializationLock = null;
    /**
     * Listeners are held weakly, so one the caller no longer references can be collected and is
     * then skipped. Entries are not removed after notifying; only onApplicationCreate replaces the
     * whole list.
     */
    private static List<WeakReference<OnInitializationDoneListener>> mInitializationListeners;
    /**
     * True from the moment Initialize claims a run until the completion callback clears it.
     */
    private static boolean mInitializationInProgress;

    /**
     * If an implementation never calls the given listener, the in-progress flag stays set and
     * later Initialize and Release calls are refused.
     */
    protected abstract void initialize(SISManagerConfig sisManagerConfig, OnInitializationDoneListener initializationDoneListener);

    protected abstract SISStatus release();

    protected abstract boolean isInitialized();

    protected abstract SISStatus attachSFLLibrary(LibraryInterface sisLibraryInterface);

    protected abstract SISStatus detachSFLLibrary(LibraryInterface sisLibraryInterface);

    protected abstract SISAdministrativeDataType getSISAdministrativeDataType();

    protected abstract SISActivityManager getSISActivityManager();

    protected abstract SISConnectionManager getSISConnectionManager();

    protected abstract SISUserInputWrapper getSISUserInputWrapper();

    protected abstract SISAuthenticationManager getSISAuthenticationManager();

    protected abstract SISSensorManager getSISSensorManager();

    protected abstract SISWakeLockManager getSISWakeLockManager();

    /**
     * Returns null before onApplicationCreate has run.
     */
    public static SISManager getSISManagerInstance() {
        return mInstance;
    }

    /**
     * Replaces the listener list, which drops any listeners added earlier, and clears the
     * in-progress flag before obtaining the implementation instance.
     */
    public static synchronized void onApplicationCreate(Application ctx) {
        mInitializationListeners = new ArrayList<WeakReference<OnInitializationDoneListener>>();
        // Reuses a lock object that already exists instead of replacing it.
        mInitializationLock = getInitializationLock();
        mInitializationInProgress = false;
        mInstance = SISManagerImp.getInstance(ctx);
    }

    public static SISAdministrativeDataType GetSISAdministrativeDataTyp() {
        return mInstance.getSISAdministrativeDataType();
    }

    public static SISConnectionManager GetSISConnectionManager() {
        return mInstance.getSISConnectionManager();
    }

    public static SISActivityManager GetSISActivityManager() {
        return mInstance.getSISActivityManager();
    }

    public static SISUserInputWrapper GetSISUserInputWrapper() {
        return mInstance.getSISUserInputWrapper();
    }

    public static SISAuthenticationManager GetSISAuthenticationManager() {
        return mInstance.getSISAuthenticationManager();
    }

    public static SISSensorManager GetSISSensorManager() {
        return mInstance.getSISSensorManager();
    }

    /**
     * Refuses while an initialization run is active; otherwise it releases only if the instance
     * reports itself initialized.
     */
    public static SISStatus Release() {
        synchronized (getInitializationLock()) {
            if (mInitializationInProgress) {
                return SISStatus.INITIALIZATION_IN_PROGRESS;
            }
            mInitializationInProgress = false;
            if (mInstance.isInitialized()) {
                return mInstance.release();
            } else {
                return SISStatus.NOT_INITIALIZED;
            }
        }
    }

    /**
     * Returns before initialization finishes; the final status is delivered later through the
     * listener.
     */
    public static void Initialize(final SISManagerConfig sisManagerConfig, final OnInitializationDoneListener initializationDoneListener) {
        synchronized (getInitializationLock()) {
            // A second call during a run does not start another. Its listener is told
            // INITIALIZATION_IN_PROGRESS at once on the calling thread and does not receive the
            // final status.
            if (mInitializationInProgress) {
                if (initializationDoneListener != null) {
                    initializationDoneListener.onInitializationDone(SISStatus.INITIALIZATION_IN_PROGRESS);
                }
                return;
            }
            // The flag is set inside the lock before the thread starts, so a concurrent caller
            // that reaches the check next sees the run as taken.
            mInitializationInProgress = true;
        }

        // A fresh thread per run keeps the caller from blocking on initialize.
        final Thread initThread = new Thread(new Runnable() {
            // Wrapper listener that clears the flag and fans the status out to the registered
            // listeners before passing it to the caller's own listener.
            private OnInitializationDoneListener mInitializationDoneListener = new OnInitializationDoneListener() {
                @Override
                public void onInitializationDone(SISStatus status) {
                    // Registered listeners are called while the lock is held, so a listener that
                    // blocks delays every other method synchronized on this lock.
                    synchronized (getInitializationLock()) {
                        mInitializationInProgress = false;
                        // Cleared references are skipped. Because nothing is removed, a listener
                        // registered before an earlier run is notified again on each later run.
                        for (WeakReference<OnInitializationDoneListener> initializationListener : mInitializationListeners) {
                            OnInitializationDoneListener aListener = initializationListener.get();
                            if (aListener != null) {
                                aListener.onInitializationDone(status);
                            }
                        }
                    }
                    // The caller's listener runs outside the lock, after all registered listeners.
                    if (initializationDoneListener != null) {
                        initializationDoneListener.onInitializationDone(status);
                    }
                }
            };

            @Override
            public void run() {
                mInstance.initialize(sisManagerConfig, mInitializationDoneListener);
            }
        });

        initThread.start();
    }

    public static SISStatus AttachSFLLibrary(LibraryInterface sisLibraryInterface) {
        return mInstance.attachSFLLibrary(sisLibraryInterface);
    }

    public static SISStatus DetachSFLLibrary(LibraryInterface sisLibraryInterface) {
        return mInstance.detachSFLLibrary(sisLibraryInterface);
    }

    /**
     * Null is ignored. If the instance is already initialized, the listener gets OK at once on the
     * calling thread and is not stored. Otherwise it is kept only weakly, so the caller must hold
     * its own reference for it to be notified.
     */
    public static void AddInitializationDoneListener(OnInitializationDoneListener listener) {
        if (listener != null) {
            synchronized (getInitializationLock()) {
                if (mInstance.isInitialized()) {
                    listener.onInitializationDone(SISStatus.OK);
                } else {
                    mInitializationListeners.add(new WeakReference<OnInitializationDoneListener>(listener));
                }
            }
        }
    }

    /**
     * The in-progress flag is checked first, so during a run this reports
     * INITIALIZATION_IN_PROGRESS whatever the instance state is.
     */
    public static SISStatus IsInitilized() {
        synchronized (getInitializationLock()) {
            if (mInitializationInProgress) {
                return SISStatus.INITIALIZATION_IN_PROGRESS;
            } else if (mInstance.isInitialized()) {
                return SISStatus.OK;
            } else {
                return SISStatus.NOT_INITIALIZED;
            }
        }
    }

    public static SISWakeLockManager GetSISWakeLockManager() {
        return mInstance.getSISWakeLockManager();
    }

    /**
     * Creates the lock on the first call and returns that same object afterwards.
     */
    private static Object getInitializationLock() {
        if (mInitializationLock == null) {
            mInitializationLock = new Object();
        }
        return mInitializationLock;
    }
}
