/*
 * Opens the SQLite database that holds incremental data rows, with a single table called
 * incremental_data. onCreate builds that table. onUpgrade drops it and builds it again, so every
 * stored row is lost when the version number rises. SQL errors in either method are logged and
 * rethrown as unchecked exceptions.
 */
package de.dalnovan.sisframework.gpl.connectionmanager;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import de.dalnovan.sisframework.internal.log.SISLog;

class SISLocalStorageDB extends SQLiteOpenHelper
{

	private static final String TAG = SISLocalStorageDB.class.getSimpleName();

	/**
	 * The name, cursor factory and version are passed through unchanged; a higher version than the
	 * one on disk triggers onUpgrade.
	 */
	public SISLocalStorageDB(Context context, String name, SQLiteDatabase.CursorFactory factory, int version)
	{
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		String query = "";
		try
		{
			// Create table for incremental data
			query = "CREATE TABLE incremental_data(_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,etag TEXT NOT NULL,etag_order INTEGER NOT NULL,data_type TEXT NOT NULL,data TEXT NOT NULL,time INTEGER NOT NULL, UNIQUE ( data_type, etag ));";
			// Every column is NOT NULL, and UNIQUE(data_type, etag) allows only one row for each
			// data type and ETag pair; a second insert with the same pair breaks that constraint.
			db.execSQL(query);
		}
		catch (Exception e)
		{
			// A failure is logged and rethrown so that the database creation is rolled back.
			SISLog.w(TAG, "onCreate(): exc[%s]", e.getMessage());
			throw new RuntimeException(e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		String query = "";
		try
		{
			// Delete table for incremental data if exists
			query = "DROP TABLE IF EXISTS incremental_data";
			// The old table is dropped before it is created again, because otherwise the CREATE
			// TABLE below would fail on the existing table.
			db.execSQL(query);
			// Recreate table for incremental data
			query = "CREATE TABLE incremental_data(_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,etag TEXT NOT NULL,etag_order INTEGER NOT NULL,data_type TEXT NOT NULL,data TEXT NOT NULL,time INTEGER NOT NULL, UNIQUE ( data_type, etag ));";
			db.execSQL(query);
		}
		catch (Exception e)
		{
			SISLog.w(TAG, "onUpgrade(): exc[%s]", e.getMessage());
			throw new RuntimeException(e);
		}
	}

}
