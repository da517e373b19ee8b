/*
 * Stores the authentication manager's state in a private SharedPreferences file: user id, app
 * version, the serialized statistics payload, last check time, failure start time and counter, and
 * the grace period and offline flags. Every setter opens its own editor and writes with a
 * synchronous commit, returning whether the write succeeded. Passing null for object and Boolean
 * values, or 0 for long and int values, removes the key instead of storing it. Getters fall back
 * to null, false or 0 for a missing key, so a cleared value and a never-set value read back the
 * same.
 */
package de.dalnovan.sisframework.gpl.authenticationmanager;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import de.dalnovan.sisframework.utils.ObjectSerializerUtils;

class SISAuthenticationManagerPrefs
{
	/**
	 * The file name comes from the class's fully qualified name, so renaming or moving the class
	 * points at a new, empty file and earlier values are no longer read.
	 */
	private static final String NAME = SISAuthenticationManagerPrefs.class.getName();

	private static final String KEY_USER_ID = "user_id";
	private static final String KEY_STATISTICS = "statistics";
	private static final String KEY_APP_VERSION = "app_version";
	private static final String KEY_LAST_CHECK = "last_check";
	private static final String KEY_FAILURE_START_DATE = "failure_start_date";
	private static final String KEY_FAILURE_COUNTER = "failure_counter";
	private static final String KEY_GRACE_PERIOD = "grace_period";
	private static final String KEY_OFFLINE_MODE = "offline_mode";

	private SharedPreferences mAppPreferences = null;

	SISAuthenticationManagerPrefs(Context context)
	{
		// Going through the application context gives every instance the same preferences file,
		// whatever context it was built from.
		mAppPreferences = context.getApplicationContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
	}

	SISSystemStatisticUploadData getSISSystemStatisticUploadData()
	{
		String statisticDataString = mAppPreferences.getString(KEY_STATISTICS, null);
		// The statistics object is kept as a string produced by
		// ObjectSerializerUtils.objectToString; when the key is absent, stringToObject receives
		// null.
		SISSystemStatisticUploadData statisticData = ObjectSerializerUtils.stringToObject(statisticDataString, SISSystemStatisticUploadData.class);
		return statisticData;
	}

	boolean setSISSystemStatisticUploadData(SISSystemStatisticUploadData data)
	{
		Editor prefs = mAppPreferences.edit();

		if (data == null)
		{
			prefs.remove(KEY_STATISTICS);
		}
		else
		{
			String dataString = ObjectSerializerUtils.objectToString(data);
			prefs.putString(KEY_STATISTICS, dataString);
		}

		// commit() writes synchronously on the calling thread and returns false if the write
		// failed, so callers can see whether the value was persisted.
		return prefs.commit();
	}

	String getUserId()
	{
		String userId = mAppPreferences.getString(KEY_USER_ID, null);
		return userId;
	}

	boolean setUserId(String userId)
	{
		Editor prefs = mAppPreferences.edit();

		if (userId == null)
		{
			prefs.remove(KEY_USER_ID);
		}
		else
		{
			prefs.putString(KEY_USER_ID, userId);
		}

		return prefs.commit();
	}
	
	String getAppVersion()
	{
		String appVersion = mAppPreferences.getString(KEY_APP_VERSION, null);
		return appVersion;
	}
	
	boolean setAppVersion(String appVersion)
	{
		Editor prefs = mAppPreferences.edit();
		
		if (appVersion == null)
		{
			prefs.remove(KEY_APP_VERSION);
		}
		else
		{
			prefs.putString(KEY_APP_VERSION, appVersion);
		}

		return prefs.commit();
	}

	boolean isGracePeriod()
	{
		boolean isGracePeriod = mAppPreferences.getBoolean(KEY_GRACE_PERIOD, false);
		return isGracePeriod;
	}

	boolean setGracePeriod(Boolean isGracePeriod)
	{
		Editor prefs = mAppPreferences.edit();

		// The Boolean is boxed so callers can clear the flag with null, after which isGracePeriod
		// reads false again.
		if (isGracePeriod == null)
		{
			prefs.remove(KEY_GRACE_PERIOD);
		}
		else
		{
			prefs.putBoolean(KEY_GRACE_PERIOD, isGracePeriod);
		}

		return prefs.commit();
	}

	boolean isOfflineMode()
	{
		boolean isOfflineMode = mAppPreferences.getBoolean(KEY_OFFLINE_MODE, false);
		return isOfflineMode;
	}

	boolean setOfflineMode(Boolean isOfflineMode)
	{
		Editor prefs = mAppPreferences.edit();

		if (isOfflineMode == null)
		{
			prefs.remove(KEY_OFFLINE_MODE);
		}
		else
		{
			prefs.putBoolean(KEY_OFFLINE_MODE, isOfflineMode);
		}

		return prefs.commit();
	}

	long getLastCheckTime()
	{
		long lastCheckTime = mAppPreferences.getLong(KEY_LAST_CHECK, 0);
		return lastCheckTime;
	}

	boolean setLastCheckTime(long lastCheckTime)
	{
		Editor prefs = mAppPreferences.edit();

		// 0 doubles as "unset": storing 0 removes the key, and getLastCheckTime returns 0 for a
		// missing key, so readers cannot tell the two cases apart.
		if (lastCheckTime == 0)
		{
			prefs.remove(KEY_LAST_CHECK);
		}
		else
		{
			prefs.putLong(KEY_LAST_CHECK, lastCheckTime);
		}

		return prefs.commit();
	}

	long getFailureStartTime()
	{
		long failureStartTime = mAppPreferences.getLong(KEY_FAILURE_START_DATE, 0);
		return failureStartTime;
	}

	boolean setFailureStartTime(long failureStartTime)
	{
		Editor prefs = mAppPreferences.edit();

		if (failureStartTime == 0)
		{
			prefs.remove(KEY_FAILURE_START_DATE);
		}
		else
		{
			prefs.putLong(KEY_FAILURE_START_DATE, failureStartTime);
		}

		return prefs.commit();
	}

	int getFailureCounter()
	{
		int counter = mAppPreferences.getInt(KEY_FAILURE_COUNTER, 0);
		return counter;
	}

	boolean setFailureCounter(int counter)
	{
		Editor prefs = mAppPreferences.edit();

		// As with the times, a counter of 0 is removed rather than stored, and getFailureCounter
		// returns 0 when the key is missing.
		if (counter == 0)
		{
			prefs.remove(KEY_FAILURE_COUNTER);
		}
		else
		{
			prefs.putInt(KEY_FAILURE_COUNTER, counter);
		}

		return prefs.commit();
	}

}
