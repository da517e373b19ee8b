/*
 * Tracks whether the app has a resumed activity and tells weakly held observers when it moves to
 * the background or the foreground. Lifecycle callbacks registered on the Application raise a
 * counter on resume and lower it on pause. Every change restarts a one-second timer. When the
 * timer fires, it compares the counter with the value seen at the previous check. Observers are
 * notified on the timer thread, and only when the counter has become 0 (background) or 1
 * (foreground). The counter and the observer list each have their own lock object.
 */
package de.dalnovan.sisframework.internal.activitymanager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import de.dalnovan.sisframework.SISActivityManager;
import de.dalnovan.sisframework.SISActivityObserver;
import de.dalnovan.sisframework.internal.log.SISLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 *
 * Activity Manager Implementation to determine if SIS-Application is in background or not.
 * Counts the resumed activities and notifies the registered observers when the
 * application switches to background or foreground.
 *
 */
public class SISActivityManagerImpl implements SISActivityManager {

	private static final String TAG = "SISActivityManagerImpl";

	/**
	 * Delay in milliseconds before a check runs. A pause followed by a resume within this window
	 * cancels the first check, so moving from one activity to the next inside the app is not
	 * reported as background.
	 */
	private static final long CHECK_DELAY = 1000;

	/**
	 * Number of currently resumed activities, raised in onActivityResumed and lowered in
	 * onActivityPaused.
	 */
	private int mActivityCounter;

	/**
	 * Holds the lifecycle callbacks as a plain Object; configureCallbacks casts it back to
	 * Application.ActivityLifecycleCallbacks when registering it.
	 */
	private Object mActivityLifecycleCallbacks;

	private Application mApplication;

	/**
	 * Guards mActivityCounter and mLastCheckedCounter.
	 */
	private Object mCounterLock;

	/**
	 * Weak references, so being registered does not by itself keep an observer reachable; cleared
	 * entries are pruned on register and during notification.
	 */
	private List<WeakReference<SISActivityObserver>> mActivityObservers;

	private Object mObserversLock;

	/**
	 * Counter value seen by the previous timer check, compared with the current counter to decide
	 * whether anything changed.
	 */
	private int mLastCheckedCounter;

	/**
	 * The single pending check, replaced on every counter change.
	 */
	private Timer mCheckTimer;

	/**
	 * Creates a new instance.
	 * Requires an <code>Application</code> context in order to link activity callbacks.
	 *
	 * @param application The Application context.
	 */
	public SISActivityManagerImpl(Application application) {

		SISLog.d(TAG, "SISActivityManagerImpl()");

		mApplication = application;
		mCounterLock = new Object();
		// Starting at Integer.MAX_VALUE makes the first check always see a change, so the first
		// state (0 or 1) is reported.
		mLastCheckedCounter = Integer.MAX_VALUE;
		mActivityCounter = 0;

		mObserversLock = new Object();
		mActivityObservers = new ArrayList<WeakReference<SISActivityObserver>>();

		// register activity manager
		configureCallbacks();
	}

	@Override
	public boolean isInBackground() {

		// Zero resumed activities means background. This also holds before any activity resumes,
		// and on API levels where callbacks are not registered, because the counter then never
		// moves.
		if (mActivityCounter == 0) {
			return true;
		}

		return false;
	}

	public boolean isApplicationCallbackSupported() {
		// Application.registerActivityLifecycleCallbacks exists from API level 14 (Ice Cream
		// Sandwich) onward.
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void registerActivityObserver(SISActivityObserver observer) {

		synchronized (mObserversLock) {

			if (observer == null) {
				return;
			}

			// Observers are compared by identity, so registering the same instance twice stores it
			// once.
			if (isObserverRegistered(observer) == false) {

				// store a weak reference, so this won't cause an activity leak
				WeakReference<SISActivityObserver> weakObserver = new WeakReference<SISActivityObserver>(observer);
				mActivityObservers.add(weakObserver);
			}

			// remove garbage collected observers
			removeGarbageCollectedObservers();
		}
	}

	@Override
	public void unregisterActivityObserver(SISActivityObserver observer) {

		synchronized (mObserversLock) {

			if (observer == null) {
				return;
			}

			for (WeakReference<SISActivityObserver> activeObserver : mActivityObservers) {

				// check by reference
				if (activeObserver.get() == observer) {

					// Returning right after the removal ends the for-each loop before its iterator
					// is used again, which would otherwise throw ConcurrentModificationException.
					mActivityObservers.remove(activeObserver);
					return;
				}
			}
		}
	}

	public boolean isObserverRegistered(SISActivityObserver observer) {

		synchronized (mObserversLock) {

			if (observer == null) {
				return false;
			}

			for (WeakReference<SISActivityObserver> activeObserver : mActivityObservers) {
				if (activeObserver.get() == observer) {
					return true;
				}
			}

			return false;
		}
	}

	/**
	 * Calls onBackgroundMode on each live observer in registration order and drops entries whose
	 * observer has been collected.
	 */
	protected void notifyActivityObserversWithBackgroud() {

		SISLog.d(TAG, "notifyActivityObserversWithBackgroud()");

		synchronized (mObserversLock) {
			// Observers are called on the Timer thread while mObserversLock is held. The loop runs
			// over a copy, so an observer may unregister from inside the callback.
			for (Iterator<WeakReference<SISActivityObserver>> callbackIterator = new ArrayList<WeakReference<SISActivityObserver>>(mActivityObservers).iterator(); callbackIterator
					.hasNext();) {
				WeakReference<SISActivityObserver> observerRef = callbackIterator.next();
				SISActivityObserver activeObserver = observerRef.get();

				// check if gc collected
				if (activeObserver == null) {
					// Cleared references are deleted from mActivityObservers itself rather than
					// from the copy, so later notifications do not visit them.
					mActivityObservers.remove(observerRef);
					continue;
				}

				activeObserver.onBackgroundMode();
			}
		}
	}

	/**
	 * Mirror of the background notification: calls onForegroundMode once the counter has reached
	 * 1.
	 */
	protected void notifyActivityObserversWithForeground() {

		SISLog.d(TAG, "notifyActivityObserversWithForeground()");

		synchronized (mObserversLock) {
			// Walks a copy for the same reason as the background notification, so removals during
			// the loop change only the original list.
			for (Iterator<WeakReference<SISActivityObserver>> callbackIterator = new ArrayList<WeakReference<SISActivityObserver>>(mActivityObservers).iterator(); callbackIterator
					.hasNext();) {
				WeakReference<SISActivityObserver> observerRef = callbackIterator.next();
				SISActivityObserver activeObserver = observerRef.get();

				// check if gc collected
				if (activeObserver == null) {
					mActivityObservers.remove(observerRef);
					continue;
				}

				activeObserver.onForegroundMode();
			}
		}
	}

	protected void removeGarbageCollectedObservers() {

		synchronized (mObserversLock) {
			for (Iterator<WeakReference<SISActivityObserver>> callbackIterator = mActivityObservers.iterator(); callbackIterator
					.hasNext();) {
				WeakReference<SISActivityObserver> activeObserver = callbackIterator.next();

				// check if gc collected
				if (activeObserver.get() == null) {
					// Iterator.remove is needed here because this loop walks the list itself, not
					// a copy.
					callbackIterator.remove();
				}
			}
		}
	}

	/**
	 * Restarts the delayed check, so only the last call within CHECK_DELAY leads to an evaluation.
	 */
	protected void checkState() {

		// Timer.cancel discards the pending task and ends that timer's thread, so each burst of
		// counter changes is evaluated once.
		if (mCheckTimer != null) {
			mCheckTimer.cancel();
		}

		mCheckTimer = new Timer();
		mCheckTimer.schedule(new TimerTask() {

			@Override
			public void run() {

				int lastCounter, actualCounter;
				synchronized (mCounterLock) {
					actualCounter = mActivityCounter;
					// The last checked value is read and replaced in the same locked step, so two
					// checks cannot both act on one change.
					lastCounter = mLastCheckedCounter;
					mLastCheckedCounter = mActivityCounter;
				}

				SISLog.d(TAG, "checkState(): runnable [last:%d / new:%d]", lastCounter, actualCounter);
				// Example: activity A pauses (1 to 0) and B resumes (0 to 1) within a second. The
				// first check is cancelled, and the second sees 1 against a last value of 1, so
				// nobody is notified. If only the pause happens, the check sees 0 against 1 and
				// reports background.
				if (actualCounter != lastCounter) {

					// Only 0 and 1 trigger notifications; a change from 1 to 2 is stored in
					// mLastCheckedCounter but reported to nobody.
					switch (actualCounter) {
					case 0:
						notifyActivityObserversWithBackgroud();
						break;

					case 1:
						notifyActivityObserversWithForeground();
						break;
					}
				}
			}
		}, CHECK_DELAY);
	}

	/**
	 * Raises the counter under mCounterLock, then reschedules the state check outside the lock.
	 */
	protected void increaseActivityCounter(Context context) {

		synchronized (mCounterLock) {
			mActivityCounter++;
			SISLog.d(TAG, "increaseActivityCounter(): ActivityCnt[%d]", mActivityCounter);
		}

		// check state
		checkState();
	}

	/**
	 * Lowers the counter under mCounterLock, then reschedules the state check outside the lock.
	 */
	protected void decreaseActivityCounter(Context context) {

		synchronized (mCounterLock) {
			mActivityCounter--;
			SISLog.d(TAG, "decreaseActivityCounter(): ActivityCnt[%d]", mActivityCounter);
		}

		// check state
		checkState();
	}

	/**
	 * NewApi is suppressed because the API 14 calls below run only after
	 * isApplicationCallbackSupported returned true.
	 */
	@SuppressLint("NewApi")
	private void configureCallbacks() {

		if (isApplicationCallbackSupported() == true) {

			mActivityLifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {

				@Override
				public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
				}

				@Override
				public void onActivityDestroyed(Activity activity) {
				}

				@Override
				public void onActivityPaused(Activity activity) {

					// Only pause and resume change the counter; an activity that is started but no
					// longer resumed is not counted.
					decreaseActivityCounter(activity);
				}

				@Override
				public void onActivityResumed(Activity activity) {

					increaseActivityCounter(activity);
				}

				@Override
				public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
				}

				@Override
				public void onActivityStarted(Activity activity) {
				}

				@Override
				public void onActivityStopped(Activity activity) {
				}
			};

			SISLog.d(TAG, "configureCallbacks(): application callbac supported");
			mApplication.registerActivityLifecycleCallbacks((Application.ActivityLifecycleCallbacks) mActivityLifecycleCallbacks);
		} else {
			// Without callbacks the counter stays 0 and checkState is never called, so
			// isInBackground always reports true and observers are never notified.
			SISLog.e(TAG, "configureCallbacks(): application callbac NOT supported");
		}
	}
}
