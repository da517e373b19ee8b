package de.dalnovan.sisframework.sfl.messaging;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import de.dalnovan.sisframework.gpl.connectionmanager.SISLocalStorage;
import de.dalnovan.sisframework.internal.log.SISLog;

/**
 * <p>
 * This class is used to create initial sqlite DB for <tt> Messaging</tt>.
 * Please define data model here aka CREATE, DROP etc for further updates.
 * </p>
 */
class SISMessagingSFLModuleDB extends SQLiteOpenHelper {
    /** Object TAG */
    private static final String TAG = SISMessagingSFLModuleDB.class.getSimpleName();
    
    /**
     * Kept for onUpgrade, which needs a context to reach the library instance and the private
     * cache directory.
     */
    Context mContext;
	
    /**
     * Default constructor.
     * 
     * @param context
     *            Application context
     * @param name
     *            DB name
     * @param factory
     *            DB cursor factory
     * @param version
     *            DB version
    */
    public SISMessagingSFLModuleDB(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version); 
        mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    	
        // Exceptions are logged and rethrown, so SQLiteOpenHelper does not record the database
        // version if some statement did not run.
        try {
			// Channel DB creation
			db.execSQL(SISMessagingSFLModuleDBModel.CHANNELS_CREATE);
			// Message DB creation
			db.execSQL(SISMessagingSFLModuleDBModel.BROADCAST_MESSAGES_CREATE);
			db.execSQL(SISMessagingSFLModuleDBModel.LOCATION_MESSAGES_CREATE);
			db.execSQL(SISMessagingSFLModuleDBModel.ZONES_CREATE);
			// Runs after location_messages exists, because the trigger is attached to that table.
			db.execSQL(SISMessagingSFLModuleDBModel.CREATE_LBM_DELETE_TRIGGER);
			
		} catch (Exception e) {
			SISLog.e(TAG, "onCreate(): exc[%s]", e.getMessage());
			throw new RuntimeException(e);
		}
    }
    
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // Applies to upgrades to versions above 5
    	if(newVersion>5){
    		try {
    			db.execSQL(SISMessagingSFLModuleDBModel.CHANNELS_DROP);
    			db.execSQL(SISMessagingSFLModuleDBModel.CHANNELS_CREATE);
    			
	    		SISMessagingSFLLibraryImpl impl = SISMessagingSFLLibraryImpl.getInstance(mContext);
	    		// Its own try block, so a failure while clearing ETags or cache files is only
	    		// logged and does not affect the table rebuild already done.
	    		try{
		    		//Reset ETAG
					impl.getmModulePrefs().clearETagsForBroadcastAndLocationBasedMessages();
					
					//Reset Cache
					mContext.getDir( SISLocalStorage.class.getSimpleName(), Context.MODE_PRIVATE);
					SISLocalStorage.getEtagFile().delete();
					SISLocalStorage.getLastModifiedFile().delete();
					
	    		}
	    		catch (Exception excp) {
					SISLog.d(getClass().getSimpleName(), excp.getMessage());
				}
			} catch (Exception e) {
				SISLog.e(TAG, "onUpgrade(): exc[%s]", e.getMessage());
				throw new RuntimeException(e);
			}
    	}
    }
 }
