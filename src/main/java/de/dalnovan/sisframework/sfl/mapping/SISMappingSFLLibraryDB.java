/*
 * Creates and upgrades the SQLite schema of the mapping library on top of Android's
 * SQLiteOpenHelper, taking every SQL statement from SISMappingSFLLibraryDBModel. The helper calls
 * onCreate when the database has no schema yet and onUpgrade when the stored version is lower than
 * the one given to the constructor, and runs both inside its own transaction.
 */
package de.dalnovan.sisframework.sfl.mapping;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import de.dalnovan.sisframework.internal.log.SISLog;

class SISMappingSFLLibraryDB
        extends SQLiteOpenHelper {


    /**
     * Log tag for the two error paths below.
     */
    private static final String TAG = "SISMappingSFLLibraryDB";

    // DB constructor
    public SISMappingSFLLibraryDB(Context aContext,
                                  String aName,
                                  SQLiteDatabase.CursorFactory aFactory,
                                  int aVersion) {
        // Nothing is opened here; the file is created or upgraded on the first getReadableDatabase
        // or getWritableDatabase call, and a version below 1 makes the superclass throw
        // IllegalArgumentException.
        super(aContext, aName, aFactory, aVersion);
    }

    @Override
    public void onCreate(SQLiteDatabase aDB) {
        // All six tables are created in one try block. An exception skips the remaining statements
        // and is logged and rethrown, so the helper rolls back and does not record the version.
        try {
            aDB.execSQL(SISMappingSFLLibraryDBModel.CATEGORY_CREATE);
            aDB.execSQL(SISMappingSFLLibraryDBModel.MAP_POI_CREATE);
            aDB.execSQL(SISMappingSFLLibraryDBModel.MAP_ROUTE_CREATE);
            aDB.execSQL(SISMappingSFLLibraryDBModel.MAP_ZONE_CREATE);
            aDB.execSQL(SISMappingSFLLibraryDBModel.DYNAMIC_ITEM_CREATE);
            aDB.execSQL(SISMappingSFLLibraryDBModel.UPLOAD_CREATE);
        } catch (Exception exc) {
            SISLog.e(TAG, "onCreate(): exc[%s]", exc.getMessage());
            throw exc;
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase aDB,
                          int anOldVersion,
                          int aNewVersion) {
        // The version numbers are not compared: each of the six tables is dropped and recreated,
        // so every stored category, map item, dynamic item and upload row is lost on any upgrade.
        try {
            aDB.execSQL(SISMappingSFLLibraryDBModel.CATEGORY_DROP);
            aDB.execSQL(SISMappingSFLLibraryDBModel.CATEGORY_CREATE);
            aDB.execSQL(SISMappingSFLLibraryDBModel.MAP_POI_DROP);
            aDB.execSQL(SISMappingSFLLibraryDBModel.MAP_POI_CREATE);
            aDB.execSQL(SISMappingSFLLibraryDBModel.MAP_ROUTE_DROP);
            aDB.execSQL(SISMappingSFLLibraryDBModel.MAP_ROUTE_CREATE);
            aDB.execSQL(SISMappingSFLLibraryDBModel.MAP_ZONE_DROP);
            aDB.execSQL(SISMappingSFLLibraryDBModel.MAP_ZONE_CREATE);
            aDB.execSQL(SISMappingSFLLibraryDBModel.DYNAMIC_ITEM_DROP);
            aDB.execSQL(SISMappingSFLLibraryDBModel.DYNAMIC_ITEM_CREATE);
            aDB.execSQL(SISMappingSFLLibraryDBModel.UPLOAD_DROP);
            aDB.execSQL(SISMappingSFLLibraryDBModel.UPLOAD_CREATE);
        } catch (Exception exc) {
            SISLog.e(TAG, "onUpgrade(): exc[%s]", exc.getMessage());
            // Rethrowing makes the helper roll back, keeping the old tables and the stored
            // version.
            throw exc;
        }
    }
}
