package de.dalnovan.sisframework.sfl.command;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import de.dalnovan.sisframework.internal.log.SISLog;

/**
 * This class is a with <code>android.database.sqlite.SQLiteOpenHelper</code>
 * database helper implementation for <code>SISSFLLibrary</code>
 * 
 */
class SISCommandSFLLibraryDB extends SQLiteOpenHelper {

	/*------------------------------------------------------------------------------------------------*/

	private static final String TAG = SISCommandSFLLibraryDB.class.getSimpleName();

	/*------------------------------------------------------------------------------------------------*/

	/**
	 * Constructor
	 * 
	 * @param context
	 *          the context
	 * @param name
	 *          the database name
	 * @param factory
	 *          the cursor factory
	 * @param version
	 *          the database version
	 */
	public SISCommandSFLLibraryDB(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		// Each helper method builds a new instance and closes it when done. The database file is
		// only opened or created on the first getWritableDatabase call.
		super(context, name, factory, version);
	}

	/*------------------------------------------------------------------------------------------------*/

	@Override
	public void onCreate(SQLiteDatabase db) {
		try {
			// Failures are logged and rethrown, so the helper rolls back and does not record the
			// version without the upload table.
			db.execSQL(SISCommandSFLLibraryDBModel.UPLOAD_CREATE);

		} catch (Exception e) {
			SISLog.e(TAG, "onCreate(): exc[%s]", e.getMessage());
			throw e;
		}
	}

	/*------------------------------------------------------------------------------------------------*/

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		try {
			// The drop must come first because the create statement has no IF NOT EXISTS. An
			// upgrade discards every queued row.
			db.execSQL(SISCommandSFLLibraryDBModel.UPLOAD_DROP);
			db.execSQL(SISCommandSFLLibraryDBModel.UPLOAD_CREATE);

		} catch (Exception e) {
			SISLog.e(TAG, "onUpgrade(): exc[%s]", e.getMessage());
			throw e;
		}
	}

	/*------------------------------------------------------------------------------------------------*/
}
