package de.dalnovan.sisframework.gpl.connectionmanager;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import de.dalnovan.sisframework.internal.log.SISLog;

/**
 * Database holding the binary files of the storage manager.
 */
class SISStorageManagerDB extends SQLiteOpenHelper {

    private static final String TAG = "SISStorageManagerDB";

    /**
     * Create an object of this class
     * @param context      A {@link Context}
     * @param name         The name of the database
     * @param factory      A {@link android.database.sqlite.SQLiteDatabase.CursorFactory}
     * @param databaseVersion The database version
     */
    public SISStorageManagerDB(Context context, String name, SQLiteDatabase.CursorFactory factory, int databaseVersion) {
        super(context, name, factory, databaseVersion);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            // UNIQUE(url, hash) rejects a second row with the same url and hash.
            db.execSQL(
                "CREATE TABLE binary_files" +
                "(" +
				    "_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
				    "url TEXT NOT NULL," +
				    "hash TEXT NOT NULL," +
				    "create_time INTEGER NOT NULL," +
				    "access_time INTEGER NOT NULL," +
				    "file_status INTEGER NOT NULL," +
				    " UNIQUE(url, hash) " +
			    ");");
        } catch (Exception exc) {
            // A failure is logged and rethrown, so the helper rolls back and does not record the
            // version without the table.
            SISLog.w(TAG, "onCreate(): exc[%s]", exc.getMessage());
            throw exc;
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		try {
			// Any version change discards every tracked row; files already on disk are not touched
			// here.
			db.execSQL("DROP TABLE IF EXISTS binary_files");
			// Must stay identical to the schema in onCreate, or upgraded and fresh installs end up
			// with different tables.
			db.execSQL(
				"CREATE TABLE binary_files"+
					"("+
					"_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"+
					"url TEXT NOT NULL,"+
					"hash TEXT NOT NULL,"+
					"create_time INTEGER NOT NULL,"+
					"access_time INTEGER NOT NULL,"+
					"file_status INTEGER NOT NULL,"+
					" UNIQUE(url, hash) "+
				");");
		} catch (Exception e) {
			SISLog.w(TAG, "onUpgrade(): exc[%s]", e.getMessage());
			throw e;
		}
	}
}
