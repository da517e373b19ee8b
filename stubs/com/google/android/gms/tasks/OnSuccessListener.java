/*
 * Stand-in for com.google.android.gms.tasks.OnSuccessListener. Google Play services needs Google's
 * app and servers, which no machine here has.
 */
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
