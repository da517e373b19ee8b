/*
 * Keeps this app's push token, obtained from Firebase Instance ID, stored and uploaded to the
 * server. startUploading runs performPushVerification at once and then every 24 hours on a Timer
 * thread. A broadcast receiver registered in the constructor also uploads whenever a token
 * broadcast arrives. The token and the app version code it was saved for are kept in one private
 * SharedPreferences file through Prefs. Uploads are queued as SISPushUploadRequest objects, which
 * POST a JSON PushTokenUploadData, on the connection manager's external request queue.
 */
package de.dalnovan.sisframework.gpl.connectionmanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.gson.annotations.SerializedName;

import de.dalnovan.sisframework.SISManager;
import de.dalnovan.sisframework.administrativemanager.SISAdministrativeData;
import de.dalnovan.sisframework.administrativemanager.SISAdministrativeDataType;
import de.dalnovan.sisframework.gpl.connectionmanager.requesthandler.OnSISRequestResultListener;
import de.dalnovan.sisframework.gpl.connectionmanager.requesthandler.SISRequest;
import de.dalnovan.sisframework.gpl.connectionmanager.requesthandler.SISResponse;
import de.dalnovan.sisframework.internal.log.SISLog;
import de.dalnovan.sisframework.utils.Utils;

import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;

public class SISConnectionManagerGCMHandler {

	/**
	 * Period of the repeating timer in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000.
	 */
	private static final long RESEND_INTERVAL = 24 * 60 * 60 * 1000; // 24 h

	public final static String mBroadcastTokenAlert = "de.dalnovan.sisframework.token";

	/**
	 * Owner used for logging, queueing uploads and reading administrative data and command-mode
	 * state.
	 */
	private SISConnectionManagerImpl mConnectionManager;

	private Context mContext;
	private String mSenderId;
	private Timer mTimer;


	public SISConnectionManagerGCMHandler(SISConnectionManagerImpl connectionManager, Context context, String senderId) {
		// The application context is kept so that the receiver registration and the
		// SharedPreferences file are not tied to a short-lived component.
		this.mContext = context.getApplicationContext();
		this.mSenderId = senderId;
		this.mConnectionManager = connectionManager;


		// Only broadcasts with the action in mBroadcastTokenAlert reach broadcastReceiver.
		final IntentFilter mpush_token = new IntentFilter();
		mpush_token.addAction(mBroadcastTokenAlert);

		try {
			// Any exception from unregistering is swallowed, so registration below goes ahead
			// either way. broadcastReceiver is set by its field initializer before this
			// constructor body runs, so it is never null here.
			mContext.unregisterReceiver(broadcastReceiver);
		} catch (Exception exception) {

		}

		mContext.registerReceiver(broadcastReceiver, mpush_token);

	}

	public String getPushToken() {
		Prefs prefs = new Prefs();

		return prefs.getRegistrationId();
	}

	/**
	 * Cancels and purges any earlier timer first, so repeated calls leave one schedule running.
	 * The first verification runs immediately (delay 0) on the timer's thread, not the caller's.
	 */
	public void startUploading() {
		if (this.mTimer != null) {
			this.mTimer.cancel();
			this.mTimer.purge();
		}

		this.mTimer = new Timer();
		this.mTimer.schedule(new TimerTask() {

			@Override
			public void run() {
				SISConnectionManagerGCMHandler.this.performPushVerification();
			}

		}, 0, RESEND_INTERVAL);
	}


	BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context,Intent intent) {
			SISLog.d(mConnectionManager,"PUSH: broadcast received from FCM, new Token available");
            // The current token is saved even when null, which removes the stored key. Only a
            // non-null token is uploaded.
            String refreshedToken = FirebaseInstanceId.getInstance().getToken();
            Prefs prefs = new Prefs();
            prefs.setRegistrationId(refreshedToken);
            if (refreshedToken != null) {
                sentPushToken(refreshedToken);
            }
		}
	};

	/**
	 * Decides whether to resend the stored token or fetch a new one. Example: stored version 5 and
	 * current version 6 calls registerInGcm, then stores 6, so the next run 24 h later resends the
	 * stored token. Any exception, including the RuntimeException from getCurrentAppVersion, is
	 * printed and the run ends.
	 */
	private void performPushVerification() {
		try {
			SISLog.d(this.mConnectionManager, "PUSH: performPushVerification()");
			final Prefs preferences = new Prefs();
			final String registrationId = preferences.getRegistrationId();
			final int currentVersion = this.getCurrentAppVersion();


            // Runs asynchronously alongside the checks below. It re-registers only when both a
            // stored and a current token exist and they differ.
            FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
                @Override
                public void onSuccess(InstanceIdResult instanceIdResult) {
                    String mRegistrationId = instanceIdResult.getToken();

					if (registrationId != null && mRegistrationId != null) {
						if (!mRegistrationId.equals(registrationId)) {
							SISLog.d(SISConnectionManagerGCMHandler.this.mConnectionManager, "PUSH: performPushVerification() Token changed!");
							registerInGcm();
						}
					}

                }
            });

            if (registrationId == null) {
                registerInGcm();
            } else {
                Integer appVersion = preferences.getAppVersion();

                // A missing version (null) or a different version code counts as a change and
                // triggers re-registration.
                if (appVersion != null && currentVersion == appVersion.intValue()) {
                    sentPushToken(registrationId);
                } else {
                    registerInGcm();
                }
            }

			// Written on every successful pass, so the stored version always reflects the last
			// check.
			preferences.setAppVersion(currentVersion);

		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Reads versionCode of this package. A missing package is rethrown as an unchecked
	 * RuntimeException.
	 */
	public int getCurrentAppVersion() {
		try {
			PackageInfo pi = this.mContext.getPackageManager().getPackageInfo(this.mContext.getPackageName(), 0);
			return pi.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	/**
	 * Fetches the current token on a new thread, stores it (null clears it) and uploads it only if
	 * non-null. Failures are logged, not rethrown.
	 */
	private void registerInGcm() {
		SISLog.d(this.mConnectionManager, "PUSH: registerInGcm()");

		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
                    String regid = FirebaseInstanceId.getInstance().getToken();

					Prefs prefs = new Prefs();
					prefs.setRegistrationId(regid);

					if (regid != null) {
						SISConnectionManagerGCMHandler.this.sentPushToken(regid);
					}
				} catch (Exception ex) {
					SISLog.e(SISConnectionManagerGCMHandler.this.mConnectionManager, "PUSH: registerInGcm(): FAILED");
					SISLog.e(SISConnectionManagerGCMHandler.this.mConnectionManager, ex);
				}
			}

		}).start();
	}


	/**
	 * The payload combines the authentication manager's user id and license key with the token.
	 * The status returned by addSISExternalRequest is not read; in offline mode the request is not
	 * queued. The result callback only logs the reason phrase.
	 */
	private void sentPushToken(String registrationId) {
		SISLog.d(this.mConnectionManager, "PUSH: sentPushToken(): token[%s]", registrationId);

		try {
			PushTokenUploadData pushUploadData = new PushTokenUploadData(SISManager.GetSISAuthenticationManager().getUserId(), registrationId, SISManager.GetSISAuthenticationManager().getLicenseKey());
			SISPushUploadRequest pushUploadRequest = new SISPushUploadRequest(getPushTokenUploadUrl(), pushUploadData);

			this.mConnectionManager.addSISExternalRequest(pushUploadRequest, new OnSISRequestResultListener() {

				@Override
				public void onRequestResultReady(SISRequest request, SISResponse response) {
					SISLog.d("PUSH: ", request.toString() + " Response: " + response.getServerReasonPhase());
				}
			});
		} catch (Exception ex) {
			SISLog.e(mConnectionManager, "PUSH: sentPushToken(): FAILED");
			SISLog.e(mConnectionManager, ex);
		}
	}

	/**
	 * In command mode the URL is the system property sis.commandTokenUrl, or the built-in default
	 * when that property is unset. Otherwise it comes from the stored administrative data, and is
	 * null when that data or its upload URL is absent.
	 */
	private String getPushTokenUploadUrl() {

		if (mConnectionManager.getConnectionManagerUpdateHandler().isCommandModeActive()) {
			return System.getProperty("sis.commandTokenUrl", "https://push.example/commandtokens");
		}

		SISAdministrativeDataType type = SISManager.GetSISAdministrativeDataTyp();
		SISAdministrativeData administrativeData = SISAdministrativeDataType.getSISAdministrativeData(mConnectionManager.getData(type));

		if (administrativeData == null || administrativeData.getPushTokenUploadUrl() == null) { return null; }

		return administrativeData.getPushTokenUploadUrl();
	}


	/**
	 * Each instance opens the same preferences file, named after the outer class's simple name, so
	 * separate new Prefs() calls share one state.
	 */
	private class Prefs
	{
		private static final String KEY_REGISTRATION_ID = "KEY_REGISTRATION_ID";
		private static final String KEY_APP_VERSION = "KEY_APP_VERSION";

		private SharedPreferences mAppPreferences = null;

		public Prefs()
		{
			super();

			mAppPreferences = SISConnectionManagerGCMHandler.this.mContext.getSharedPreferences(SISConnectionManagerGCMHandler.class.getSimpleName(), Context.MODE_PRIVATE);
		}


		public String getRegistrationId() {
			return this.mAppPreferences.getString(KEY_REGISTRATION_ID, null);
		}

		/**
		 * A null id removes the key rather than storing null. commit() writes synchronously and
		 * returns whether the write succeeded.
		 */
		public boolean setRegistrationId(String registrationId) {
			SharedPreferences.Editor editor = this.mAppPreferences.edit();

			if (registrationId == null) {
				editor.remove(KEY_REGISTRATION_ID);
			} else {
				editor.putString(KEY_REGISTRATION_ID, registrationId);
			}

			return editor.commit();
		}

		/**
		 * Returns null when the key was never written. The MIN_VALUE default is never returned,
		 * because the contains check comes first.
		 */
		public Integer getAppVersion() {
			Integer appVersion = null;

			if (this.mAppPreferences.contains(KEY_APP_VERSION)) {
				appVersion = this.mAppPreferences.getInt(KEY_APP_VERSION, Integer.MIN_VALUE);
			}

			return appVersion;
		}

		public boolean setAppVersion(int appVersion) {
			SharedPreferences.Editor editor = this.mAppPreferences.edit();

			editor.putInt(KEY_APP_VERSION, appVersion);

			return editor.commit();
		}

	}

	/**
	 * The SerializedName annotations set the JSON keys userId, pushToken, licenseKey and os; os is
	 * always "android".
	 */
	private static class PushTokenUploadData {

		@SerializedName("userId")
		private String mUserId;
		@SerializedName("pushToken")
		private String mPushToken;
		@SerializedName("licenseKey")
		private String mLicenseKey;
		@SerializedName("os")
		private String mOs;

		public PushTokenUploadData(String userId, String pushToken, String licenseKey) {
			this.mUserId = userId;
			this.mPushToken = pushToken;
			this.mLicenseKey = licenseKey;
			this.mOs = "android";
		}

	}

	public static class SISPushUploadResponse extends SISResponse {

		public SISPushUploadResponse(SISRequest request, Integer serverReturnCode, String serverReasonPhrase, Header[] headers, Object customData) {
			super(request, serverReturnCode, serverReasonPhrase, headers, customData);
		}

		public SISPushUploadResponse(SISRequest request, Integer serverReturnCode, String serverReasonPhrase, Header[] headers, InputStream responseInputStream, Object customData) {
			super(request, serverReturnCode, serverReasonPhrase, headers, responseInputStream, customData);

		}

		public SISPushUploadResponse(SISRequest request, Exception exception, Object customData) {
			super(request, exception, customData);
		}

		/**
		 * The response body is ignored; only status and reason phrase are used.
		 */
		@Override
		protected void handleStream(InputStream responseInputStream) {
			//nothing to handle
		}

	}

	public static class SISPushUploadRequest extends SISRequest {
		public SISPushUploadRequest(String pushTokenUploadUrl, PushTokenUploadData pushUploadData) {
			// The payload is passed to the base class as custom data and read back in
			// createHttpUriRequest.
			super(pushTokenUploadUrl, SISPushUploadResponse.class, pushUploadData);

			addHeader("Accept", "text/plain");
			addHeader("Content-type", "application/json");
		}

		/**
		 * Builds a POST whose body is the payload as JSON. If no entity is created, the POST is
		 * sent without a body.
		 */
		@Override
		protected HttpUriRequest createHttpUriRequest(String requestUrl) {
			PushTokenUploadData pushUploadData = (PushTokenUploadData)this.getCustomData();

			HttpPost httpRequest = new HttpPost(requestUrl);

			StringEntity entity = Utils.createStringEntityWithJson(pushUploadData);

			if (entity != null) {
				httpRequest.setEntity(entity);
			}

			return httpRequest;
		}

	}

}
