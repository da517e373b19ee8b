package de.dalnovan.siscommand.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Utility class to wrap access to {@link SharedPreferences}.
 */

public class Preferences {
    /* Preference keys */
    public static final String SIS_APP_LICENSE_KEY = "sis_app_license_key";

    public static final String SIS_APP_ACTIVATED = "sis_app_activated";

    public static final String USER_PIN = "user_pin";

    public static final String USER_KEY = "user_key";

    public static final String SESSION_PAUSED = "session_paused";

    /**
     * Get default shared preferences instance.
     *
     * @param context The context
     * @return default shared preferences
     */
    public static SharedPreferences getSharedPreferences(Context context){
        // Every accessor below uses this one default preferences file, so the key names must stay
        // unique within the app.
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Get an editor for the default shared preferences
     *
     * @param context the context
     * @return shared preferences editor
     */
    public static SharedPreferences.Editor getSharedPreferencesEditor(Context context){
        return getSharedPreferences(context).edit();
    }

    /**
     * Get SISApp license key.
     *
     * @param context the context
     * @return the license key
     */
    public static String getSISAppLicenseKey(Context context){
        // Returns null until a license key has been stored.
        return getSharedPreferences(context).getString(SIS_APP_LICENSE_KEY, null);
    }

    /**
     * Set the SISApp license key.
     *
     * @param context the context
     * @param licenseKey the license key
     */
    public static void setSISAppLicenseKey(Context context, String licenseKey){
        // apply() updates memory at once and writes to disk in the background. Passing null
        // removes the key.
        getSharedPreferencesEditor(context).putString(SIS_APP_LICENSE_KEY, licenseKey).apply();
    }

    /**
     * Check if the SISApp is activated.
     * Set it to false by default.
     *
     * @param context the context
     * @return true if activated, otherwise false
     */
    public static boolean isSISAppActivated(Context context){
        return getSharedPreferences(context).getBoolean(SIS_APP_ACTIVATED, false);
    }

    /**
     * Set SISApp activated.
     *
     * @param context the context
     * @param isActivated is SISApp activated
     */
    public static void setSISAppActivated(Context context, boolean isActivated){
        getSharedPreferencesEditor(context).putBoolean(SIS_APP_ACTIVATED, isActivated).apply();
    }

    /**
     * Get the user PIN.
     *
     * @param context the context
     * @return the user PIN
     */
    public static String getUserPin(Context context){
        return getSharedPreferences(context).getString(USER_PIN, null);
    }

    /**
     * Set the user PIN.
     *
     * @param context the context
     * @param pin the user PIN
     */
    public static void setUserPin(Context context, String pin){
        // Each setter uses its own editor, so storing the PIN and the user key are two separate
        // writes, not one atomic change.
        getSharedPreferencesEditor(context).putString(USER_PIN, pin).apply();
    }

    /**
     * Get the user key.
     *
     * @param context the context
     * @return the user key
     */
    public static String getUserKey(Context context){
        return getSharedPreferences(context).getString(USER_KEY, null);
    }

    /**
     * Set the user key.
     *
     * @param context the context
     * @param userKey the user key
     */
    public static void setUserKey(Context context, String userKey){
        getSharedPreferencesEditor(context).putString(USER_KEY, userKey).apply();
    }

    /**
     * Returns false until a value has been stored.
     */
    public static boolean getSessionPaused(Context context){
        return getSharedPreferences(context).getBoolean(SESSION_PAUSED, false);
    }

    public static void setSessionPaused(Context context, boolean paused){
        // This is an asynchronous write like the other setters, but the new value is readable at
        // once from memory.
        getSharedPreferencesEditor(context).putBoolean(SESSION_PAUSED, paused).apply();
    }

}
