package de.dalnovan.sisframework.sfl.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import de.dalnovan.sisframework.internal.log.SISLog;

/**
 * <p>
 * Class is used to read/write data to application shared preferences storage.
 * </p>
 */
class SISMessagingSFLModulePrefs 
{

	/** Preferences file name, also used as log tag */
	private static final String NAME = SISMessagingSFLModulePrefs.class.getSimpleName();
	
	/** Application shared preferences instance */
	private SharedPreferences mAppPreferences = null;
	
	/** Preference key for location based messages eTag */
	private static final String KEY_ETAG_LOCBASE = "key_etag_locbase";
	
	/** Preference key for broadcast messages eTag */
	private static final String KEY_ETAG_BROADCAST = "key_etag_broadcast";
	
	/**
	 * Default constructor. Initializes the application's shared preferences.
	 * 
	 * @param context
	 */
	public SISMessagingSFLModulePrefs(Context context) {
		// Uses the application context so the preferences do not keep a shorter-lived context
		// alive. The file is named after this class.
		mAppPreferences = context.getApplicationContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
	}
	
	/**
	 * Getter for ETAG from local device for location messages <br>
	 * 
	 * @return
	 * 				
	 */
	public String getETagForLocationBasedMessages() {
		// Null when no ETag has been stored or it was cleared.
		return mAppPreferences.getString(KEY_ETAG_LOCBASE, null);
	}
	
	/**
	 *  Setter for location messages ETAG
	 * 
	 * @param eTag
	 * @return
	 */
	public boolean setETagForLocationBasedMessages(String eTag){
		
		SharedPreferences.Editor editor = mAppPreferences.edit();
		// Null removes the key, so the getter returns null again instead of a stored value.
		if (eTag == null) {
			editor.remove(KEY_ETAG_LOCBASE);
		} else {
			editor.putString(KEY_ETAG_LOCBASE, eTag);
		}
		
		// commit writes synchronously and reports success, which becomes the return value.
		return editor.commit();
	}
	
	/**
	 * Getter for ETAG from local device for broadcast messages
	 * 
	 * @return
	 * 			
	 */
	public String getETagForBroadcastMessages() {
		return mAppPreferences.getString(KEY_ETAG_BROADCAST, null);
	}
	
	/**
	 * Setter for ETAG for broadcast messages
	 * 
	 * @param eTag
	 * @return
	 */
	public boolean setETagForBroadcastMessages(String eTag){
		
		SharedPreferences.Editor editor = mAppPreferences.edit();
		if (eTag == null) {
			editor.remove(KEY_ETAG_BROADCAST);
		} else {
			editor.putString(KEY_ETAG_BROADCAST, eTag);
		}
		
		return editor.commit();
	}

	/**
	 * Clear for ETAG for LBM and broadcast messages
	 * 
	 * @return
	 */
	public boolean clearETagsForBroadcastAndLocationBasedMessages() {

		SharedPreferences.Editor editor = mAppPreferences.edit();

		boolean committed = false;
		try{
			editor.remove(KEY_ETAG_BROADCAST);
			editor.remove(KEY_ETAG_LOCBASE);

			committed = editor.commit();
		}
		catch (Exception excp) {
			SISLog.d(NAME, excp.getMessage());
		}

		return committed;
	}
}
