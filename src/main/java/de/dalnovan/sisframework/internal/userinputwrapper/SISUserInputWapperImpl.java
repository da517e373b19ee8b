package de.dalnovan.sisframework.internal.userinputwrapper;

import android.content.Context;
import android.content.Intent;

import de.dalnovan.sisframework.OnSISUserInputResultListener;
import de.dalnovan.sisframework.SISUserInputWrapper;
import de.dalnovan.sisframework.internal.log.SISLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Matches asynchronous user-input results to their listeners through a request id carried in a
 * broadcast intent.
 */
public class SISUserInputWapperImpl implements SISUserInputWrapper {
	private static final String TAG = "userintpuwrapper";
	public static final String BROADCAST_ACTION = "userfeedbackrequested";
	
	private List<UserInputRequest> mUserInputRequests;
	/**
	 * The counter is static, so ids are unique across all instances in the process. The first id
	 * handed out is Integer.MIN_VALUE.
	 */
	private static int mRequestCounter = Integer.MIN_VALUE;
	
	/**
	 * Requests a user interaction and remembers the result listener, if one is given
	 * @param context
	 * @param iRequestTypeId
	 * @param requestData
	 * @param resultListener
	 */
	public synchronized void requestUserInput(Context context, int iRequestTypeId, Serializable requestData, OnSISUserInputResultListener resultListener) {
		
		SISLog.d(TAG, "requestUserInput(): requestTypeId[%d]", iRequestTypeId);
		// Post-increment: the first request gets Integer.MIN_VALUE and the next gets MIN_VALUE +
		// 1. An id is used up even when no listener is given.
		int requestId = mRequestCounter ++;
		// Without a listener nothing is stored, so a later response for this id is ignored.
		if(resultListener != null) {
			// save the request and its target result listener
			UserInputRequest request = new UserInputRequest(iRequestTypeId, requestId, resultListener);
			if(mUserInputRequests == null) {
				mUserInputRequests = new ArrayList<SISUserInputWapperImpl.UserInputRequest>();
			}
			mUserInputRequests.add(request);
		}
		handleRequest(context, iRequestTypeId, requestId, requestData);
	}
	
	/**
	 * Returns the response of the user interaction with the given request id
	 * @param requestId
	 * @param responseData
	 */
	@Override
	public void returnResponse(int requestId, Serializable responseData) {
		handleResponse(requestId, responseData);
	}
	
	/**
	 * Handle the user interaction request by broadcasting an intent with a special action name
	 * @param context
	 * @param iRequestTypeId
	 * @param requestId
	 * @param requestData
	 */
	private void handleRequest(Context context, int iRequestTypeId, int requestId, Serializable requestData) {
		final String packageName = context.getPackageName();
		
		// The action is "<packageName>.userfeedbackrequested", so only receivers filtering on this
		// app's package name match it.
		Intent intent = new Intent(String.format("%s.%s", packageName, SISUserInputWapperImpl.BROADCAST_ACTION));
		intent.putExtra("requestTypeId", iRequestTypeId);
		intent.putExtra("requestId", requestId);
		intent.putExtra("requestData", requestData);
		context.sendBroadcast(intent);
	}
	
	/**
	 * Handle the user input return by searching for the registered target result listener and notify it
	 * @param requestId
	 * @param responseData
	 */
	private synchronized void handleResponse(int requestId, Serializable responseData) {
		// A response is ignored if no listener has been stored yet or if its id is unknown.
		if(mUserInputRequests != null) {
			for(Iterator<UserInputRequest> iterator = mUserInputRequests.iterator(); iterator.hasNext(); ) {
				UserInputRequest request = iterator.next();
				if(requestId == request.getRequestId()) {
					// The entry is removed before notifying, so each listener runs at most once
					// per id. The listener runs while this object's lock is held and may request
					// the next input, so the loop ends here.
					iterator.remove();
					request.notifyResult(responseData);
					break;
				}
			}			
		}
	}
	
	private static class UserInputRequest {
		private int mRequestTypeId;
		private int mRequestId;
		private OnSISUserInputResultListener mResultListener;
		
		private UserInputRequest(int requestTypeId, int requestId, OnSISUserInputResultListener resultListener) {
			mRequestTypeId = requestTypeId;
			mRequestId = requestId;
			mResultListener = resultListener;
		}
		
		public int getRequestId() {
			return mRequestId;
		}
		
		public void notifyResult(Serializable givenUserInput) {
			mResultListener.onSISUserInputResultReady(mRequestTypeId, givenUserInput);
		}
	}
}
