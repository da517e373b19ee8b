/*
 * Creates Android wake locks through the system PowerManager and records a weak reference to each,
 * so hasLockAcquired can later report whether any created lock is still held.
 */
package de.dalnovan.sisframework.wakelockmanager;

import android.content.Context;
import android.os.PowerManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class SISWakeLockManager
{
    private PowerManager mPowerManager;

    /**
     * Weak references let a lock the caller drops be garbage collected; entries are only ever
     * added, one per createWakeLock call.
     */
    private List<WeakReference<PowerManager.WakeLock>> mWakeLock;

    public SISWakeLockManager(Context appContext)
    {
        mPowerManager = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
        mWakeLock = new ArrayList<WeakReference<PowerManager.WakeLock>>();
    }

    public PowerManager.WakeLock createWakeLock(int flags, String tag)
    {
        PowerManager.WakeLock wakeLock = mPowerManager.newWakeLock(flags, tag);
        mWakeLock.add(new WeakReference<PowerManager.WakeLock>(wakeLock));

        return wakeLock;
    }

    public boolean hasLockAcquired()
    {
        for (WeakReference<PowerManager.WakeLock> wakeLockRef : mWakeLock)
        {
            // get() returns null once the lock is collected, so such entries are skipped; an empty
            // list yields false.
            PowerManager.WakeLock wakeLock = wakeLockRef.get();
            if (wakeLock != null)
            {
                if (wakeLock.isHeld())
                {
                    return true;
                }
            }
        }

        return false;
    }
}
