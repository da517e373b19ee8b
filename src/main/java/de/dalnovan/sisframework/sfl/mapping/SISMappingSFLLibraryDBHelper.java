/*
 * Keeps map items (POIs, dynamic items, zones, routes) and their categories in an SQLite database
 * as serialized objects, each row holding an "external_id" key and an "object" blob, plus a
 * "category" column for items. Each public method is synchronized and reaches the database through
 * its own new SISMappingSFLLibraryDB. It runs one query, insert, delete or transaction, then
 * closes the database and the helper in finally blocks, so no connection outlives a call. Readers
 * turn the "object" blob back into objects with ObjectSerializerUtils. Writers serialize with the
 * same utility before inserting. Exceptions raised inside the database work are logged through
 * SISLog and turned into empty, null, false or zero results instead of being thrown.
 */
package de.dalnovan.sisframework.sfl.mapping;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import de.dalnovan.sisframework.internal.log.SISLog;
import de.dalnovan.sisframework.sfl.mapping.data.SISCategory;
import de.dalnovan.sisframework.sfl.mapping.data.SISMapItem;
import de.dalnovan.sisframework.sfl.mapping.data.SISPoiMapItem;
import de.dalnovan.sisframework.sfl.mapping.data.SISRouteMapItem;
import de.dalnovan.sisframework.sfl.mapping.data.SISZoneMapItem;
import de.dalnovan.sisframework.utils.ObjectSerializerUtils;

import java.util.ArrayList;
import java.util.List;

class SISMappingSFLLibraryDBHelper
{

	/**
	 * Format template: the first %s is the table, the second the key column, and the external id
	 * is bound to "?". LIMIT 1 gives at most one row even if several rows share the id.
	 */
	private static final String	SELECT_MAP_ITEM_WITH_EXTERNAL_ID	= "SELECT * FROM %s WHERE %s = ? LIMIT 1";

	/**
	 * Same shape as the single lookup but without a limit, so every row whose category column
	 * equals the bound id is returned.
	 */
	private static final String	SELECT_MAP_ITEM_FOR_CATEGORY		= "SELECT * FROM %s WHERE %s = ?";

	/**
	 * Unfiltered read of a whole item table, used when no category is given.
	 */
	private static final String	SELECT_MAP_ITEM						= "SELECT * FROM %s";

	/**
	 * Formatted once at class load into a plain query over the category table, with no parameters
	 * left to fill.
	 */
	private static final String	SELECT_CATEGORIES					= String.format("SELECT * FROM %s", "category");

	// The item table and its category column are filled in per call
	private static final String	SELECT_CATEGORIES_FOR_MAP_ITEM		= String.format("SELECT %s.* FROM %s JOIN %%s AS ITEM WHERE ITEM.%%s = %s.%s", "category", "category", "category", "external_id");

	/**
	 * Passed to every new SISMappingSFLLibraryDB this helper creates.
	 */
	private Context								mContext;

	/**
	 * Used only as the source argument for SISLog calls.
	 */
	private SISMappingSFLLibraryImpl					mMappingLibrary;

	/**
	 * Only stores the references; no database is opened until a method needs one.
	 */
	public SISMappingSFLLibraryDBHelper(Context context, SISMappingSFLLibraryImpl libary)
	{
		mContext = context;
		mMappingLibrary = libary;
	}

	/**
	 * Runs SQLite's VACUUM to rebuild the database file, which needs a writable connection.
	 * Failures are only logged and the caller gets no result.
	 */
	public synchronized void vacuum()
	{
		SQLiteDatabase db = null;
		SISMappingSFLLibraryDB mappingDB = null;
		try
		{
			try
			{
				mappingDB = new SISMappingSFLLibraryDB(mContext, SISMappingSFLLibraryDBModel.DB_NAME, null, SISMappingSFLLibraryDBModel.DB_VERSION);
				db = mappingDB.getWritableDatabase();
				db.execSQL("VACUUM");
			}
			catch(Exception exception)
			{
				SISLog.e(mMappingLibrary, exception);
			}
		}
		finally
		{
			// The database is closed before its helper, and each close has its own try, so a
			// failure closing one still lets the other close.
			if(db != null)
			{
				try
				{
					db.close();
				}
				catch(Exception exception)
				{
					SISLog.e(mMappingLibrary, exception);
				}
			}
			if(mappingDB != null)
			{
				try
				{
					mappingDB.close();
				}
				catch(Exception exception)
				{
					SISLog.e(mMappingLibrary, exception);
				}
			}
		}
	}

	/**
	 * Returns every stored category, whether or not any item refers to it.
	 */
	public synchronized List<SISCategory> getCategories()
	{
		return getSISCategories(SELECT_CATEGORIES);
	}

	public synchronized List<SISCategory> getPoiCategories()
	{
		// The shared template has table and column filled in here, so this runs "SELECT category.*
		// FROM category JOIN map_poi AS ITEM WHERE ITEM.category = category.external_id", giving
		// one category row per matching item.
		return getSISCategories(String.format(SELECT_CATEGORIES_FOR_MAP_ITEM, "map_poi", "category"));
	}

	/**
	 * Same join as for POIs but against the "item" table, which storeSISItem fills.
	 */
	public synchronized List<SISCategory> getDynamiPoiCategories()
	{
		return getSISCategories(String.format(SELECT_CATEGORIES_FOR_MAP_ITEM, "item", "category"));
	}

	/**
	 * Categories referenced by stored routes, with one entry per matching route row.
	 */
	public synchronized List<SISCategory> getRouteCategories()
	{
		return getSISCategories(String.format(SELECT_CATEGORIES_FOR_MAP_ITEM, "route", "category"));
	}

	public synchronized List<SISCategory> getZoneCategories()
	{
		return getSISCategories(String.format(SELECT_CATEGORIES_FOR_MAP_ITEM, "zone", "category"));
	}

	/**
	 * A null category reads every row of "map_poi". Otherwise only rows whose category column
	 * equals category.getId() are read. The result is empty, never null, when nothing matches or
	 * the read fails.
	 */
	public synchronized List<SISPoiMapItem> getPois(SISCategory poiCategory)
	{
		return getSISMapItem(poiCategory, "map_poi", "category", "object");
	}

	public synchronized List<SISPoiMapItem> getDynamicPois(SISCategory poiCategory)
	{
		return getSISMapItem(poiCategory, "item", "category", "object");
	}

	/**
	 * Despite its name, the parameter filters the zone table here.
	 */
	public synchronized List<SISZoneMapItem> getZones(SISCategory poiCategory)
	{
		return getSISMapItem(poiCategory, "zone", "category", "object");
	}

	public synchronized List<SISRouteMapItem> getRoutes(SISCategory poiCategory)
	{
		return getSISMapItem(poiCategory, "route", "category", "object");
	}

	/**
	 * Returns null when no row has this external id or when the lookup fails.
	 */
	public synchronized SISPoiMapItem getPoi(String externalId)
	{
		return getSISMapItem(externalId, "map_poi", "external_id", "object");
	}

	public synchronized SISPoiMapItem getDynamicPoi(String externalId)
	{
		return getSISMapItem(externalId, "item", "external_id", "object");
	}

	public synchronized SISZoneMapItem getZone(String externalId)
	{
		return getSISMapItem(externalId, "zone", "external_id", "object");
	}

	public synchronized SISRouteMapItem getRoute(String externalId)
	{
		return getSISMapItem(externalId, "route", "external_id", "object");
	}

	/**
	 * Writes to the "item" table with the same columns as storeSISPoi. Serialization runs before
	 * any database is opened, so an exception from it reaches the caller rather than being logged.
	 * Because of CONFLICT_REPLACE, a row that conflicts with an existing one under the table's
	 * constraints replaces it.
	 */
	public synchronized boolean storeSISItem(SISPoiMapItem item)
	{
		ContentValues contentValues = new ContentValues();
		contentValues.put("external_id", item.getId());
		contentValues.put("category", item.getCategoryId());
		contentValues.put("object", ObjectSerializerUtils.objectToByteArray(item));
		boolean result = storeSISElement("item", contentValues);
		SISLog.d(mMappingLibrary, "DB: storeSISItem(): result[%b]", result);
		return result;
	}

	/**
	 * Returns the number of deleted rows: 0 when nothing matched or the delete failed.
	 */
	public synchronized int removeSISItem(String externalItemId)
	{
		int result = removeSISElement("item", "external_id", externalItemId);
		SISLog.d(mMappingLibrary, "DB: removeSISItem(): result[%d]", result);
		return result;
	}

	public synchronized boolean storeSISPoi(SISPoiMapItem item)
	{
		ContentValues contentValues = new ContentValues();
		contentValues.put("external_id", item.getId());
		contentValues.put("category", item.getCategoryId());
		contentValues.put("object", ObjectSerializerUtils.objectToByteArray(item));
		boolean result = storeSISElement("map_poi", contentValues);
		SISLog.d(mMappingLibrary, "DB: storeSISPoi(): result[%b]", result);
		return result;
	}

	public synchronized int removeSISPoi(String externalPoiId)
	{
		int result = removeSISElement("map_poi", "external_id", externalPoiId);
		SISLog.d(mMappingLibrary, "DB: removeSISPoi(): result[%d]", result);
		return result;
	}

	public synchronized boolean storeSISMapZone(SISZoneMapItem item)
	{
		ContentValues contentValues = new ContentValues();
		contentValues.put("external_id", item.getId());
		contentValues.put("category", item.getCategoryId());
		contentValues.put("object", ObjectSerializerUtils.objectToByteArray(item));
		boolean result = storeSISElement("zone", contentValues);
		SISLog.d(mMappingLibrary, "DB: storeSISPoi(): result[%b]", result);
		return result;
	}

	public synchronized int removeSISMapZone(String externalZoneId)
	{
		int result = removeSISElement("zone", "external_id", externalZoneId);
		SISLog.d(mMappingLibrary, "DB: removeSISMapZone(): result[%d]", result);
		return result;
	}

	public synchronized boolean storeSISRoute(SISRouteMapItem item)
	{
		ContentValues contentValues = new ContentValues();
		contentValues.put("external_id", item.getId());
		contentValues.put("category", item.getCategoryId());
		contentValues.put("object", ObjectSerializerUtils.objectToByteArray(item));
		boolean result = storeSISElement("route", contentValues);
		SISLog.d(mMappingLibrary, "DB: storeSISRoute(): result[%b]", result);
		return result;
	}

	public synchronized int removeSISRoute(String routeId)
	{
		int result = removeSISElement("route", "external_id", routeId);
		SISLog.d(mMappingLibrary, "DB: removeSISRoute(): result[%d]", result);
		return result;
	}

	/**
	 * The column name is formatted into the WHERE clause and only the value is bound.
	 * String.valueOf turns a null id into the text "null", which is then matched literally.
	 */
	private synchronized int removeSISElement(String table, String externalIdTag, String externalId)
	{
		int result = 0;
		SQLiteDatabase db = null;
		SISMappingSFLLibraryDB mappingDB = null;
		try
		{
			try
			{
				mappingDB = new SISMappingSFLLibraryDB(mContext, SISMappingSFLLibraryDBModel.DB_NAME, null, SISMappingSFLLibraryDBModel.DB_VERSION);
				db = mappingDB.getWritableDatabase();
				result = db.delete(table, String.format("%s = ?", externalIdTag), new String[] { String.valueOf(externalId) });
			}
			catch(Exception exception)
			{
				SISLog.e(mMappingLibrary, exception);
			}
		}
		finally
		{
			if(db != null)
			{
				try
				{
					db.close();
				}
				catch(Exception exception)
				{
					SISLog.e(mMappingLibrary, exception);
				}
			}
			if(mappingDB != null)
			{
				try
				{
					mappingDB.close();
				}
				catch(Exception exception)
				{
					SISLog.e(mMappingLibrary, exception);
				}
			}
		}
		return result;
	}

	/**
	 * Shared insert path for all four item tables; callers supply the already-built column values.
	 */
	private synchronized boolean storeSISElement(String table, ContentValues contentValues)
	{
		boolean result = false;
		SQLiteDatabase db = null;
		SISMappingSFLLibraryDB libraryDB = null;
		try
		{
			try
			{
				libraryDB = new SISMappingSFLLibraryDB(mContext, SISMappingSFLLibraryDBModel.DB_NAME, null, SISMappingSFLLibraryDBModel.DB_VERSION);
				db = libraryDB.getWritableDatabase();
				// insertWithOnConflict returns the new row id, or -1 when the insert fails, so any
				// other value counts as success.
				long dbResult = db.insertWithOnConflict(table, null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
				result = dbResult != -1;
			}
			catch(Exception exception)
			{
				SISLog.e(mMappingLibrary, exception);
			}
		}
		finally
		{
			if(db != null)
			{
				try
				{
					db.close();
				}
				catch(Exception exception)
				{
					SISLog.e(mMappingLibrary, exception);
				}
			}
			if(libraryDB != null)
			{
				try
				{
					libraryDB.close();
				}
				catch(Exception exception)
				{
					SISLog.e(mMappingLibrary, exception);
				}
			}
		}
		return result;
	}

	/**
	 * A category row carries only external_id and the serialized object, with no category column.
	 */
	public synchronized boolean storeSISCategory(SISCategory category)
	{
		boolean result = false;
		SQLiteDatabase db = null;
		SISMappingSFLLibraryDB libraryDB = null;
		try
		{
			try
			{
				libraryDB = new SISMappingSFLLibraryDB(mContext, SISMappingSFLLibraryDBModel.DB_NAME, null, SISMappingSFLLibraryDBModel.DB_VERSION);
				db = libraryDB.getWritableDatabase();
				ContentValues categoryValues = new ContentValues();
				categoryValues.put("external_id", category.getId());
				// Serialization happens inside the try here, so unlike the item store methods a
				// failure there is logged and yields false.
				categoryValues.put("object", ObjectSerializerUtils.objectToByteArray(category));
				long categoryResult = db.insertWithOnConflict("category", null, categoryValues, SQLiteDatabase.CONFLICT_REPLACE);
				result = categoryResult != -1;
			}
			catch(Exception exception)
			{
				SISLog.e(mMappingLibrary, exception);
			}
		}
		finally
		{
			if(db != null)
			{
				try
				{
					db.close();
				}
				catch(Exception exception)
				{
					SISLog.e(mMappingLibrary, exception);
				}
			}
			if(libraryDB != null)
			{
				try
				{
					libraryDB.close();
				}
				catch(Exception exception)
				{
					SISLog.e(mMappingLibrary, exception);
				}
			}
		}
		SISLog.d(mMappingLibrary, "DB: storeSISMapCategory(): result[%b]", result);
		return result;
	}

	/**
	 * Deletes the category together with every row in the item, map_poi, route and zone tables
	 * that refers to it, all in one transaction.
	 */
	public synchronized boolean removeSISCategory(String externalId)
	{
		boolean result = false;
		SQLiteDatabase db = null;
		SISMappingSFLLibraryDB libraryDB = null;
		try
		{
			try
			{
				libraryDB = new SISMappingSFLLibraryDB(mContext, SISMappingSFLLibraryDBModel.DB_NAME, null, SISMappingSFLLibraryDBModel.DB_VERSION);
				db = libraryDB.getWritableDatabase();
				// From here on the five deletes either all commit or, if any throws, all roll
				// back.
				db.beginTransaction();
				db.delete("item", String.format("%s = ?", "category"), new String[] { String.valueOf(externalId) });
				db.delete("map_poi", String.format("%s = ?", "category"), new String[] { String.valueOf(externalId) });
				db.delete("route", String.format("%s = ?", "category"), new String[] { String.valueOf(externalId) });
				db.delete("zone", String.format("%s = ?", "category"), new String[] { String.valueOf(externalId) });
				db.delete("category", String.format("%s = ?", "external_id"), new String[] { String.valueOf(externalId) });
				// This marks the transaction for commit. endTransaction in the finally block then
				// commits, or rolls back if an exception skipped this line.
				db.setTransactionSuccessful();
				// true means all five deletes ran without exception; it says nothing about how
				// many rows were removed, and an unknown id still yields true.
				result = true;
			}
			catch(Exception exception)
			{
				SISLog.e(mMappingLibrary, exception);
			}
			finally
			{
				if(db != null)
				{
					try
					{
						// The transaction is ended before the connection is closed.
						db.endTransaction();
						db.close();
					}
					catch(Exception exception)
					{
						SISLog.e(mMappingLibrary, exception);
					}
				}
			}
		}
		finally
		{
			if(libraryDB != null)
			{
				try
				{
					libraryDB.close();
				}
				catch(Exception exception)
				{
					SISLog.e(mMappingLibrary, exception);
				}
			}
		}
		SISLog.d(mMappingLibrary, "DB: storeSISMapCategory(): result[%b]", result);
		return result;
	}

	/**
	 * Because of erasure the cast to T is unchecked. A blob that deserializes to another
	 * SISMapItem subclass than the caller expects fails only when the caller uses the result as
	 * that type.
	 */
	@SuppressWarnings("unchecked")
	private synchronized <T extends SISMapItem> T getSISMapItem(String externalId, String table, String externalTag, String blobTag)
	{
		T result = null;
		SQLiteDatabase db = null;
		Cursor cursor = null;
		SISMappingSFLLibraryDB libraryDB = null;
		try
		{
			try
			{
				libraryDB = new SISMappingSFLLibraryDB(mContext, SISMappingSFLLibraryDBModel.DB_NAME, null, SISMappingSFLLibraryDBModel.DB_VERSION);
				db = libraryDB.getReadableDatabase();
				cursor = db.rawQuery(String.format(SELECT_MAP_ITEM_WITH_EXTERNAL_ID, table, externalTag), new String[] { String.valueOf(externalId) });
				// An empty cursor leaves result null; otherwise only the first row is read.
				if(cursor != null && cursor.getCount() > 0)
				{
					if(cursor.moveToFirst())
					{
						result = (T)cursorToSISMapItem(cursor, blobTag);
					}
				}
			}
			catch(Exception exception)
			{
				SISLog.e(mMappingLibrary, exception);
			}
			finally
			{
				if(cursor != null)
				{
					try
					{
						cursor.close();
					}
					catch(Exception exception)
					{
						SISLog.e(mMappingLibrary, exception);
					}
				}
				if(db != null)
				{
					try
					{
						db.close();
					}
					catch(Exception exception)
					{
						SISLog.e(mMappingLibrary, exception);
					}
				}
			}
		}
		finally
		{
			if(libraryDB != null)
			{
				try
				{
					libraryDB.close();
				}
				catch(Exception exception)
				{
					SISLog.e(mMappingLibrary, exception);
				}
			}
		}
		return result;
	}

	/**
	 * Builds the list row by row. If one row fails to deserialize, the exception is logged and the
	 * rows read before it are still returned. For example, with three rows and a bad second row,
	 * the list holds only the first item.
	 */
	@SuppressWarnings("unchecked")
	private synchronized <T extends SISMapItem> List<T> getSISMapItem(SISCategory category, String table, String categoryTag, String blobTag)
	{
		List<T> result = new ArrayList<T>();
		SQLiteDatabase db = null;
		Cursor cursor = null;
		SISMappingSFLLibraryDB libraryDB = null;
		try
		{
			try
			{
				libraryDB = new SISMappingSFLLibraryDB(mContext, SISMappingSFLLibraryDBModel.DB_NAME, null, SISMappingSFLLibraryDBModel.DB_VERSION);
				db = libraryDB.getReadableDatabase();
				// A null category selects the whole table with no arguments. Otherwise the
				// category column is formatted in and category.getId() is bound as text.
				cursor = category == null ? db.rawQuery(String.format(SELECT_MAP_ITEM, table), null) : db.rawQuery(String.format(SELECT_MAP_ITEM_FOR_CATEGORY, table, categoryTag), new String[] { String.valueOf(category.getId()) });
				if(cursor != null && cursor.getCount() > 0)
				{
					if(cursor.moveToFirst())
					{
						do
						{
							// Rows are added in the order the cursor returns them, with no
							// sorting.
							result.add((T)cursorToSISMapItem(cursor, blobTag));
						}
						while(cursor.moveToNext());
					}
				}
			}
			catch(Exception exception)
			{
				SISLog.e(mMappingLibrary, exception);
			}
			finally
			{
				if(cursor != null)
				{
					try
					{
						cursor.close();
					}
					catch(Exception exception)
					{
						SISLog.e(mMappingLibrary, exception);
					}
				}
				if(db != null)
				{
					try
					{
						db.close();
					}
					catch(Exception exception)
					{
						SISLog.e(mMappingLibrary, exception);
					}
				}
			}
		}
		finally
		{
			if(libraryDB != null)
			{
				try
				{
					libraryDB.close();
				}
				catch(Exception exception)
				{
					SISLog.e(mMappingLibrary, exception);
				}
			}
		}
		return result;
	}

	/**
	 * Runs any given query without arguments and expects each row to carry an "object" column
	 * holding a serialized SISCategory.
	 */
	private synchronized List<SISCategory> getSISCategories(String query)
	{
		List<SISCategory> result = new ArrayList<SISCategory>();
		SQLiteDatabase db = null;
		Cursor cursor = null;
		SISMappingSFLLibraryDB libraryDB = null;
		try
		{
			try
			{
				libraryDB = new SISMappingSFLLibraryDB(mContext, SISMappingSFLLibraryDBModel.DB_NAME, null, SISMappingSFLLibraryDBModel.DB_VERSION);
				db = libraryDB.getReadableDatabase();
				cursor = db.rawQuery(query, null);
				if(cursor != null && cursor.getCount() > 0)
				{
					if(cursor.moveToFirst())
					{
						do
						{
							result.add(cursorToSISCategory(cursor));
						}
						while(cursor.moveToNext());
					}
				}
			}
			catch(Exception exception)
			{
				SISLog.e(mMappingLibrary, exception);
			}
			finally
			{
				if(cursor != null)
				{
					try
					{
						cursor.close();
					}
					catch(Exception exception)
					{
						SISLog.e(mMappingLibrary, exception);
					}
				}
				if(db != null)
				{
					try
					{
						db.close();
					}
					catch(Exception exception)
					{
						SISLog.e(mMappingLibrary, exception);
					}
				}
			}
		}
		finally
		{
			if(libraryDB != null)
			{
				try
				{
					libraryDB.close();
				}
				catch(Exception exception)
				{
					SISLog.e(mMappingLibrary, exception);
				}
			}
		}
		return result;
	}

	/**
	 * In the join queries only category.* is selected, so "object" here resolves to the category's
	 * blob, not the item's.
	 */
	private synchronized static SISCategory cursorToSISCategory(Cursor curs)
	{
		return (SISCategory)ObjectSerializerUtils.byteArrayToObject(curs.getBlob(curs.getColumnIndex("object")));
	}

	/**
	 * tag names the blob column to read; every caller in this class passes "object".
	 */
	private synchronized static SISMapItem cursorToSISMapItem(Cursor curs, String tag)
	{
		return (SISMapItem)ObjectSerializerUtils.byteArrayToObject(curs.getBlob(curs.getColumnIndex(tag)));
	}

}
