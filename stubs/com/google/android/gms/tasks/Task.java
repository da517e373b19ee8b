/*
 * Stand-in for com.google.android.gms.tasks.Task. Google Play services needs Google's app and
 * servers, which no machine here has. The stand-ins that return a Task have their result at once,
 * so this one is always complete.
 */
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

public class Task<TResult> {

    private final TResult mResult;

    public Task(TResult result) {
        mResult = result;
    }

    /** Like the real task, calls the listener on the main thread. */
    public Task<TResult> addOnSuccessListener(final OnSuccessListener<? super TResult> listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onSuccess(mResult);
            }
        });
        return this;
    }
}
