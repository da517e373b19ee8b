/*
 * Keeps team sensing data in a local SQLite upload queue and moves its rows between two states.
 * storeSISTeamSensingData inserts a serialized object with status 0, and getAllItemsForUpload
 * returns the rows and marks every row 1. Afterwards removeUploaded deletes the status-1 rows, or
 * returnAllForUpload resets every row to 0 so they are offered again. Each method opens its own
 * SISCommandSFLLibraryDB helper and writable database and closes both in a finally block, so no
 * connection is kept between calls. Most methods are synchronized on this instance, and failures
 * are logged through SISLog and turned into an empty list, -1 or false instead of being thrown.
 */
package de.dalnovan.sisframework.sfl.command;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import de.dalnovan.sisframework.internal.log.SISLog;
import de.dalnovan.sisframework.sfl.command.data.SISTeamSensingData;
import de.dalnovan.sisframework.utils.ObjectSerializerUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * This class is the report database helper
 */
class SISCommandSFLLibraryDBHelper {

	/*------------------------------------------------------------------------------------------------*/

	private static final int STATUS_FOR_UPLOADING = 0;

	/**
	 * Marks rows handed out by getAllItemsForUpload; removeUploaded deletes only rows with this
	 * status.
	 */
	private static final int STATUS_IN_UPLOADING = 1;

	private static final String SELECT_ALL = String.format(Locale.US, "SELECT * FROM %s", SISCommandSFLLibraryDBModel.UPLOAD);

	/**
	 * Built once with status 0 embedded in the SQL, so getSizeOfBufferQueue counts only waiting
	 * rows, not rows in upload.
	 */
	private static final String FOR_UPLOAD_COUNT = String.format(Locale.US, "SELECT COUNT(*) FROM %s WHERE %s = %d", SISCommandSFLLibraryDBModel.UPLOAD, SISCommandSFLLibraryDBModel.UPLOAD_STATUS, STATUS_FOR_UPLOADING);

	/*------------------------------------------------------------------------------------------------*/

	private Context mContext;

	/**
	 * Used only as the log target for SISLog calls.
	 */
	private SISCommandSFLLibraryImpl mCommandLibrary;

	/*------------------------------------------------------------------------------------------------*/

	/**
	 * Constructor
	 * 
	 * @param context
	 *          the <code>Context</code>
	 */
	public SISCommandSFLLibraryDBHelper(Context context, SISCommandSFLLibraryImpl commandLibrary) {
		// keep params
		this.mContext = context;
		this.mCommandLibrary = commandLibrary;
	}

	/*------------------------------------------------------------------------------------------------*/

	/**
	 * Returns a list of all items from database table UPLOAD and changes the status of all rows to 1
	 * 
	 * @return data list
	 */
	public synchronized List<SISTeamSensingData> getAllItemsForUpload() {
		List<SISTeamSensingData> result = null;
		Cursor c = null;
		SISCommandSFLLibraryDB dbHelper = null;
		SQLiteDatabase db = null;
		try {
			result = new ArrayList<SISTeamSensingData>();
			// Opening the database through this helper runs onCreate on first use, or onUpgrade's
			// drop and recreate when DB_VERSION is higher than the stored version.
			dbHelper = new SISCommandSFLLibraryDB(mContext, SISCommandSFLLibraryDBModel.DB_NAME, null, SISCommandSFLLibraryDBModel.DB_VERSION);
			db = dbHelper.getWritableDatabase();
			// Read and status change share one transaction: if the update throws,
			// setTransactionSuccessful is never reached, the transaction rolls back, rows keep
			// their status and the catch returns an empty list.
			db.beginTransaction();
			// Reads every row in the table whatever its status, so rows already marked 1 by an
			// earlier call are returned again.
			c = db.rawQuery(SELECT_ALL, null);
			// An empty table skips the loop and leaves result empty; the update below then changes
			// zero rows.
			if (c != null && c.getCount() > 0 && c.moveToFirst()) {
				do {
					result.add(cursorToSISTeamSensingData(c));

				} while (c.moveToNext());
			}
			ContentValues cv = new ContentValues();
			cv.put(SISCommandSFLLibraryDBModel.UPLOAD_STATUS, STATUS_IN_UPLOADING);
			// A null where clause updates every row, e.g. three stored rows all become status 1
			// and are all deleted by a later removeUploaded.
			db.update(SISCommandSFLLibraryDBModel.UPLOAD, cv, null, null);
			db.setTransactionSuccessful();

		} catch (Exception e) {
			// A fresh list discards items added before the failure, so the caller never gets a
			// partial batch.
			result = new ArrayList<SISTeamSensingData>();
			SISLog.e(mCommandLibrary, e);

		} finally {
			// close cursor
			if (c != null) {
				try {
					c.close();
				} catch (Exception ex) {
					SISLog.e(mCommandLibrary, ex);
				}
			}

			// close db
			if (db != null) {
				try {
					// Ends the transaction opened above before closing: it commits when
					// setTransactionSuccessful ran and rolls back otherwise.
					db.endTransaction();
					db.close();
				} catch (Exception ex) {
					SISLog.e(mCommandLibrary, ex);
				}
			}

			// close dbHelper
			if (dbHelper != null) {
				try {
					dbHelper.close();
				} catch (Exception ex) {
					SISLog.e(mCommandLibrary, ex);
				}
			}
		}
		SISLog.d(mCommandLibrary, "DB: getAllItemsForUpload(): size[%d]", result.size());
		return result;
	}

	/*------------------------------------------------------------------------------------------------*/

	/**
	 * Do the DB vacuum.
	 */
	public synchronized void vacuum() {
		SISLog.d(mCommandLibrary, "DB: vacuum()");

		SISCommandSFLLibraryDB dbHelper = null;
		SQLiteDatabase db = null;
		try {
			dbHelper = new SISCommandSFLLibraryDB(mContext, SISCommandSFLLibraryDBModel.DB_NAME, null, SISCommandSFLLibraryDBModel.DB_VERSION);
			db = dbHelper.getWritableDatabase();
			// VACUUM rebuilds the database file to reclaim space left by deleted rows; SQLite does
			// not allow it inside a transaction, so none is opened here.
			db.execSQL("VACUUM");

		} catch (Exception e) {
			SISLog.e(mCommandLibrary, e);

		} finally {
			// close db
			if (db != null) {
				try {
					db.close();
				} catch (Exception ex) {
					SISLog.e(mCommandLibrary, ex);
				}
			}

			// close dbHelper
			if (dbHelper != null) {
				try {
					dbHelper.close();
				} catch (Exception ex) {
					SISLog.e(mCommandLibrary, ex);
				}
			}
		}
	}

	/*------------------------------------------------------------------------------------------------*/

	/**
	 * Updates database table UPLOAD. Sets the status of all rows to 0.
	 * 
	 * @return the count of affected rows
	 */
	public synchronized int returnAllForUpload() {
		// -1 signals failure; otherwise the number of rows updated.
		int result = -1;
		SISCommandSFLLibraryDB dbHelper = null;
		SQLiteDatabase db = null;
		try {
			dbHelper = new SISCommandSFLLibraryDB(mContext, SISCommandSFLLibraryDBModel.DB_NAME, null, SISCommandSFLLibraryDBModel.DB_VERSION);
			db = dbHelper.getWritableDatabase();
			ContentValues cv = new ContentValues();
			cv.put(SISCommandSFLLibraryDBModel.UPLOAD_STATUS, STATUS_FOR_UPLOADING);
			// The null where clause touches every row, including ones already at 0, so two rows in
			// upload plus one waiting row give a result of 3.
			result = db.update(SISCommandSFLLibraryDBModel.UPLOAD, cv, null, null);

		} catch (Exception e) {
			result = -1;
			SISLog.e(mCommandLibrary, e);

		} finally {
			// close db
			if (db != null) {
				try {
					db.close();
				} catch (Exception ex) {
					SISLog.e(mCommandLibrary, ex);
				}
			}

			// close dbHelper
			if (dbHelper != null) {
				try {
					dbHelper.close();
				} catch (Exception ex) {
					SISLog.e(mCommandLibrary, ex);
				}
			}
		}
		SISLog.d(mCommandLibrary, "DB: returnAllForUpload(): result[%d]", result);
		return result;
	}

	/*------------------------------------------------------------------------------------------------*/

	/**
	 * Remove all uploaded data from database.
	 */
	public synchronized void removeUploaded() {
		int result = -1;
		SISCommandSFLLibraryDB dbHelper = null;
		SQLiteDatabase db = null;
		try {
			dbHelper = new SISCommandSFLLibraryDB(mContext, SISCommandSFLLibraryDBModel.DB_NAME, null, SISCommandSFLLibraryDBModel.DB_VERSION);
			db = dbHelper.getWritableDatabase();
			// Only status 1 rows are deleted, so data stored after the last getAllItemsForUpload
			// survives, e.g. rows 1 to 3 at status 1 and a new row 4 at status 0 leave only row 4.
			String whereClause = String.format(Locale.US, "%s = %d", SISCommandSFLLibraryDBModel.UPLOAD_STATUS, STATUS_IN_UPLOADING);
			// The deleted count is only logged; on failure it stays -1.
			result = db.delete(SISCommandSFLLibraryDBModel.UPLOAD, whereClause, null);

		} catch (Exception e) {
			result = -1;
			SISLog.e(mCommandLibrary, e);

		} finally {
			// close db
			if (db != null) {
				try {
					db.close();
				} catch (Exception ex) {
					SISLog.e(mCommandLibrary, ex);
				}
			}

			// close dbHelper
			if (dbHelper != null) {
				try {
					dbHelper.close();
				} catch (Exception ex) {
					SISLog.e(mCommandLibrary, ex);
				}
			}
		}
		SISLog.d(mCommandLibrary, "DB: removeUploaded(): result[%d]", result);
	}

	/*------------------------------------------------------------------------------------------------*/

	/**
	 * Stores a instance of type <code>SISTeamSensingData</code> by inserting a new row in database table UPLOAD. This method is thread-safe.
	 * 
	 * @param data
	 *          the instance of type <code>SISTeamSensingData</code>
	 * @return true for success else false
	 */
	public synchronized boolean storeSISTeamSensingData(SISTeamSensingData data) {
		boolean result = false;
		SISCommandSFLLibraryDB dbHelper = null;
		SQLiteDatabase db = null;
		try {
			dbHelper = new SISCommandSFLLibraryDB(mContext, SISCommandSFLLibraryDBModel.DB_NAME, null, SISCommandSFLLibraryDBModel.DB_VERSION);
			db = dbHelper.getWritableDatabase();
			ContentValues cv = new ContentValues();
			cv.put(SISCommandSFLLibraryDBModel.UPLOAD_STATUS, STATUS_FOR_UPLOADING);
			// The object goes into the blob column as a byte array; new rows start at status 0 so
			// the next getAllItemsForUpload picks them up.
			cv.put(SISCommandSFLLibraryDBModel.UPLOAD_OBJ, ObjectSerializerUtils.objectToByteArray(data));
			// insertOrThrow reports errors as exceptions, which the catch turns into false.
			result = db.insertOrThrow(SISCommandSFLLibraryDBModel.UPLOAD, null, cv) != -1;

		} catch (Exception e) {
			result = false;
			SISLog.e(mCommandLibrary, e);

		} finally {
			// close db
			if (db != null) {
				try {
					db.close();
				} catch (Exception ex) {
					SISLog.e(mCommandLibrary, ex);
				}
			}

			// close dbHelper
			if (dbHelper != null) {
				try {
					dbHelper.close();
				} catch (Exception ex) {
					SISLog.e(mCommandLibrary, ex);
				}
			}
		}
		SISLog.d(mCommandLibrary, "DB: storeSISTeamSensingData(): result[%b]", result);
		return result;
	}

	/*------------------------------------------------------------------------------------------------*/

	/**
	 * Returns the size of bufferQueue.
	 * 
	 * @return the bufferQueue size
	 */
	public int getSizeOfBufferQueue() {
		// Stays -1 if opening the database or running the count fails.
		int result = -1;
		SISCommandSFLLibraryDB dbHelper = null;
		SQLiteDatabase db = null;

		try {
			dbHelper = new SISCommandSFLLibraryDB(mContext, SISCommandSFLLibraryDBModel.DB_NAME, null, SISCommandSFLLibraryDBModel.DB_VERSION);
			db = dbHelper.getWritableDatabase();
			// Counts only status 0 rows; the long count is narrowed to int.
			result = (int)DatabaseUtils.longForQuery(db, FOR_UPLOAD_COUNT, null);

		} catch (Exception e) {
			SISLog.e(mCommandLibrary, e);

		} finally {
			// close db
			if (db != null) {
				try {
					db.close();
				} catch (Exception ex) {
					SISLog.e(mCommandLibrary, ex);
				}
			}

			// close dbHelper
			if (dbHelper != null) {
				try {
					dbHelper.close();
				} catch (Exception ex) {
					SISLog.e(mCommandLibrary, ex);
				}
			}
		}

		SISLog.d(mCommandLibrary, "DB: getSizeOfBufferQueue(): result[%d]", result);
		return result;
	}

	/*------------------------------------------------------------------------------------------------*/

	/**
	 * Returns <code>SISTeamSensingData</code> from current <code>Cursor</code>
	 * 
	 * @param c
	 *          the cursor
	 * @return <code>SISTeamSensingData</code>
	 */
	private synchronized SISTeamSensingData cursorToSISTeamSensingData(Cursor c) {
		// Deserializes the blob of the cursor's current row, so the caller must have positioned
		// the cursor; a stored object of another type fails the cast, which getAllItemsForUpload
		// catches and answers with an empty list.
		return (SISTeamSensingData)ObjectSerializerUtils.byteArrayToObject(c.getBlob(c.getColumnIndex(SISCommandSFLLibraryDBModel.UPLOAD_OBJ)));
	}

	/*------------------------------------------------------------------------------------------------*/
}
