/*
 * Delivers a single initialization status to listeners, holding them only through weak references.
 * Listeners that register before the status is known are queued; setInitializationStatus stores
 * the status, calls every queued listener still alive, then drops the queue. Later registrations
 * are called back at once with the stored status. Every method synchronizes on the instance, so
 * callbacks run while the lock is held.
 */
package de.dalnovan.sisframework.utils;

import de.dalnovan.sisframework.OnInitializationDoneListener;
import de.dalnovan.sisframework.SISStatus;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SISInitializationListenersHelper {
	
	/**
	 * A listener with no other strong reference can be collected before notification and is then
	 * never called.
	 */
	private List<WeakReference<OnInitializationDoneListener>> mInitializationListeners;
	/**
	 * Null until setInitializationStatus runs; once it is non-null, registration calls back
	 * immediately instead of queuing.
	 */
	private SISStatus mInitializationStatus;
	
	public synchronized void registerInitializationListener(OnInitializationDoneListener listener) {
		if (listener != null) {
			if (mInitializationStatus != null) {
				listener.onInitializationDone(mInitializationStatus);
			} else {
				if (mInitializationListeners == null) {
					mInitializationListeners = new ArrayList<>();
				}
				mInitializationListeners.add(new WeakReference<>(listener));
			}
		}
		// Runs on every registration, which prunes cleared references even when nothing was added.
		removeGarbageCollected();
	}
	
	public synchronized void unregisterInitializationListener(OnInitializationDoneListener listener) {
		if (mInitializationListeners != null) {
			Iterator<WeakReference<OnInitializationDoneListener>> iterator = mInitializationListeners.iterator();
			while (iterator.hasNext()) {
				WeakReference<OnInitializationDoneListener> weakReference = iterator.next();
				OnInitializationDoneListener currentListener = weakReference.get();
				// Matching uses identity, and the same pass also drops entries whose listener was
				// collected.
				if (currentListener == null || currentListener == listener) {
					iterator.remove();
				}
			}
		}
	}
	
	public synchronized void setInitializationStatus(SISStatus initializationStatus) {
		mInitializationStatus = initializationStatus;
		notifyInitializationFinish();
	}
	
	private synchronized void notifyInitializationFinish() {
		if (mInitializationListeners != null) {
			for (WeakReference<OnInitializationDoneListener> listenerWeakReference : mInitializationListeners) {
				OnInitializationDoneListener listener = listenerWeakReference.get();
				if (listener != null) {
					listener.onInitializationDone(mInitializationStatus);
				}
			}
			// Clearing the queue prevents a second call to the same listener, for example if the
			// status is set twice.
			mInitializationListeners = null;
		}
	}

	public synchronized void removeGarbageCollected() {
		if (mInitializationListeners != null) {
			Iterator<WeakReference<OnInitializationDoneListener>> iterator = mInitializationListeners.iterator();
			while (iterator.hasNext()) {
				WeakReference<OnInitializationDoneListener> weakReference = iterator.next();
				OnInitializationDoneListener currentListener = weakReference.get();
				if (currentListener == null) {
					iterator.remove();
				}
			}
		}
	}

}
