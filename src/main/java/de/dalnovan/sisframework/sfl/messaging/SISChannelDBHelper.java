package de.dalnovan.sisframework.sfl.messaging;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import de.dalnovan.sisframework.data.SISLocatedText;
import de.dalnovan.sisframework.internal.log.SISLog;
import de.dalnovan.sisframework.sfl.messaging.data.SISChannel;
import de.dalnovan.sisframework.utils.ObjectSerializerUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * <b>SISChannelDBHelper</b> is a internal utility class for all relevant database operations 
 * for channel data.
 *
 */
class SISChannelDBHelper {
	/**
	 * The doubled %% leaves a %d placeholder, so each use needs a second String.format with a
	 * number; for example, formatting this with 5 gives "SELECT * FROM channels WHERE _id = 5
	 * LIMIT 1".
	 */
	private static final String SELECT_WITH_INTERNAL_ID = String.format("SELECT * FROM %s WHERE %s = %%d LIMIT 1", "channels", "_id");
	private static final String SELECT_WITH_EXTERNAL_ID = String.format("SELECT * FROM %s WHERE %s = %%d LIMIT 1", "channels", "external_id");
	private static final String SELECT_ALL = String.format("SELECT * FROM %s", "channels");
	
	/**
	 * This method returns all available <b>SISChannel</b> objects from the local database.
	 * @param context  The context used to open the database.
	 * @return List of <b>SISChannel</b> objects, empty if none could be read.
	 */
	public synchronized static List<SISChannel> getAllSISChannels(Context context) {
		List<SISChannel> returnValues = new ArrayList<SISChannel>();
		SISMessagingSFLModuleDB db = null;
		SQLiteDatabase database = null;
		Cursor cursor = null;
		try {
			// Every method opens the same database name at version 7, and these values must stay
			// identical across the class.
			db = new SISMessagingSFLModuleDB(context, SISMessagingSFLModuleDBModel.DB_NAME, null, SISMessagingSFLModuleDBModel.DB_VERSION);
			
			database = db.getReadableDatabase();
			cursor = database.rawQuery(SELECT_ALL, null);
			if(cursor != null && cursor.getCount() > 0) {
				if(cursor.moveToFirst()) {
					do {
						returnValues.add(cursorToSISChannel(cursor));
					} while(cursor.moveToNext());
				}
			}
		} catch (Exception e) {
			// Errors are logged and swallowed. A failure partway through the loop returns the rows
			// read so far instead of an empty list.
			SISLog.e(SISMessagingSFLLibrary.getInstance(context), e);
		} finally {
			// Each close runs in its own try block so that a failure in one does not skip the
			// others. The order is cursor, then database, then helper.
			if(cursor != null) {
				try {
					cursor.close();
				} catch (Exception e) {
					SISLog.e(SISMessagingSFLLibrary.getInstance(context), e);
				}
			}
			if(database != null) {
				try {
					database.close();
				} catch (Exception e) {
					SISLog.e(SISMessagingSFLLibrary.getInstance(context), e);
				}
			}
			if(db != null) {
				try {
					db.close();
				} catch (Exception e) {
					SISLog.e(SISMessagingSFLLibrary.getInstance(context), e);
				}
			}
		}
		
		return returnValues;
	}
	
	/**
	 * This method returns the <b>SISChannel</b> object with the given external ID.
	 * @param context  The context used to open the database.
	 * @param channelID Represents the external ID of the <b>SISChannel</b> object that should be returned.
	 * @return The <b>SISChannel</b> object with the external ID <b>channelID</b>, or null if none was found.
	 */
	public synchronized static SISChannel getSISChannel(Context context, long channelID) {
		SISChannel returnChannel = null;
		SISMessagingSFLModuleDB db = null;
		SQLiteDatabase database = null;
		Cursor cursor = null;
		try {
			db = new SISMessagingSFLModuleDB(context, SISMessagingSFLModuleDBModel.DB_NAME, null, SISMessagingSFLModuleDBModel.DB_VERSION);
			
			database = db.getReadableDatabase();
			
			// The ID is inserted as a %d number, so it must be a long.
			cursor = database.rawQuery(String.format(Locale.US, SELECT_WITH_EXTERNAL_ID, channelID), null);
			if(cursor != null && cursor.getCount() > 0) {
				if(cursor.moveToFirst()) {
					returnChannel = cursorToSISChannel(cursor);
				}
			}
		} catch (Exception e) {
			SISLog.e(SISMessagingSFLLibrary.getInstance(context), e);
		} finally {
			if(cursor != null) {
				try {
					cursor.close();
				} catch (Exception e) {
					SISLog.e(SISMessagingSFLLibrary.getInstance(context), e);
				}
			}
			if(database != null) {
				try {
					database.close();
				} catch (Exception e) {
					SISLog.e(SISMessagingSFLLibrary.getInstance(context), e);
				}
			}
			if(db != null) {
				try {
					db.close();
				} catch (Exception e) {
					SISLog.e(SISMessagingSFLLibrary.getInstance(context), e);
				}
			}
		}
		
		return returnChannel;
	}
	
	/**
	 * This method stores a <b>SISChannel</b> in the local database. An existing entry that conflicts with it is replaced.
	 * @param context  The context used to open the database.
	 * @param sisChannel The <b>SISChannel</b> that should be entered into the local database.
	 * @return The stored <b>SISChannel</b>, or null if it could not be stored.
	 */
	public synchronized static SISChannel storeSISChannelIfNotExists(Context context, SISChannel sisChannel) {
		SISChannel returnChannel = null;
		SISMessagingSFLModuleDB db = null;
		SQLiteDatabase database = null;
		Cursor cursor = null;
		try {
			db = new SISMessagingSFLModuleDB(context, SISMessagingSFLModuleDBModel.DB_NAME, null, SISMessagingSFLModuleDBModel.DB_VERSION);
			
			database = db.getWritableDatabase();
			
			ContentValues cv = new ContentValues();
			cv.put("external_id", sisChannel.getId());
			cv.put("icon", sisChannel.getIcon());
			cv.put("name", ObjectSerializerUtils.objectToByteArray(sisChannel.getName()));
			
			// With REPLACE, a conflicting row is removed and a new one is inserted, so insertId is
			// the new row's _id and may differ from the replaced row's _id.
			long insertId = database.insertWithOnConflict("channels", null, cv, SQLiteDatabase.CONFLICT_REPLACE);

			// Returning here still runs the finally block, which closes the database and the
			// helper; the cursor is still null at this point.
			if(insertId == -1) {
				// The insert failed, so there is nothing to load
				return null;
			}
			
			// The row is read back by its row id, so the caller gets the channel as it was stored,
			// including the name after its serialization round trip.
			cursor = database.rawQuery(String.format(Locale.US, SELECT_WITH_INTERNAL_ID, insertId), null);
			if(cursor != null && cursor.getCount() > 0) {
				if(cursor.moveToFirst()) {
					returnChannel = cursorToSISChannel(cursor);
				}
			}
		} catch (Exception e) {
			SISLog.e(SISMessagingSFLLibrary.getInstance(context), e);
		} finally {
			if(cursor != null) {
				try {
					cursor.close();
				} catch (Exception e) {
					SISLog.e(SISMessagingSFLLibrary.getInstance(context), e);
				}
			}
			if(database != null) {
				try {
					database.close();
				} catch (Exception e) {
					SISLog.e(SISMessagingSFLLibrary.getInstance(context), e);
				}
			}
			if(db != null) {
				try {
					db.close();
				} catch (Exception e) {
					SISLog.e(SISMessagingSFLLibrary.getInstance(context), e);
				}
			}
		}
		
		return returnChannel;
	}
	
	/**
	 * This method removes a <b>SISChannel</b> together with its broadcast and location based messages. 
	 * @param context  The context used to open the database.
	 * @param sisChannelId The ID of the <b>SISChannel</b> that should be removed from the local database.
	 * @return The numbers of removed entries, or null if the removal failed.
	 */
	public synchronized static RemoveDetails removeSISChannel(Context context, String sisChannelId) {
		RemoveDetails details = null;
		SISMessagingSFLModuleDB db = null;
		SQLiteDatabase database = null;
		
		try {
			db = new SISMessagingSFLModuleDB(context, SISMessagingSFLModuleDBModel.DB_NAME, null, SISMessagingSFLModuleDBModel.DB_VERSION);
			
			database = db.getWritableDatabase();
			
			// The three deletes commit together. If one throws, setTransactionSuccessful is
			// skipped, endTransaction in the finally block rolls all of them back, and details
			// stays null.
			database.beginTransaction();
			
			int deletedLocationBroadcastRelation = database.delete("broadcast_messages", "channel = ?", new String[] { sisChannelId });
			int deletedLocationChannelRelation = database.delete("location_messages", "channel = ?", new String[] { sisChannelId });
			int deletedChannelEntries = database.delete("channels", "external_id = ?", new String[] { sisChannelId });
			database.setTransactionSuccessful();
		
			// The constructor takes (channels, location, broadcast), which is the reverse of the
			// order the deletes run in.
			details = new RemoveDetails(deletedChannelEntries, deletedLocationChannelRelation, deletedLocationBroadcastRelation);
			
			SISLog.d(SISMessagingSFLLibrary.getInstance(context), "removeSISChannel(): broadcast[%d], location[%d], channel[%d]", deletedLocationBroadcastRelation, deletedLocationChannelRelation, deletedChannelEntries);
		} catch (Exception e) {
			SISLog.e(SISMessagingSFLLibrary.getInstance(context), e);
		} finally {
			if(database != null) {
				try {
					// endTransaction has to run before close, because it is what commits or rolls
					// back the open transaction.
					database.endTransaction();
					database.close();
				} catch (Exception e) {
					SISLog.e(SISMessagingSFLLibrary.getInstance(context), e);
				}
			}
			if(db != null) {
				try {
					db.close();
				} catch (Exception e) {
					SISLog.e(SISMessagingSFLLibrary.getInstance(context), e);
				}
			}
		}
		
		return details;
	}
	
	/**
	 * This method converts the current row of the internal database cursor into a <b>SISChannel</b>.
	 * @param cursor  This parameter represents the <b>Cursor</b> for the channel table.
	 * @return The <b>SISChannel</b> that is represented by the <b>cursor</b>.
	 */
	private synchronized static SISChannel cursorToSISChannel(Cursor cursor) {
		String externalId = cursor.getString(cursor.getColumnIndex("external_id"));
		String icon = cursor.getString(cursor.getColumnIndex("icon"));
		
		// The name column holds a serialized SISLocatedText written by storeSISChannelIfNotExists.
		// Any other stored type fails the cast, and the calling method catches and logs that
		// failure.
		return SISChannel.createSISChannel(externalId, (SISLocatedText) ObjectSerializerUtils.byteArrayToObject(cursor.getBlob(cursor.getColumnIndex("name"))), icon);
	}
	
	/**
	 * Holds the number of rows removed from each table by removeSISChannel.
	 */
	public static class RemoveDetails {
		private int mRemovedChannels;
		private int mRemovedLocation;
		private int mRemovedBroadcast;
		
		public RemoveDetails(int removedChannels, int removedLocation, int removedBroadcast) {
			this.mRemovedChannels = removedChannels;
			this.mRemovedLocation = removedLocation;
			this.mRemovedBroadcast = removedBroadcast;
		}
		
		public int getRemovedChannels() {
			return mRemovedChannels;
		}
		
		public int getRemovedLocation() {
			return mRemovedLocation;
		}
		
		public int getRemovedBroadcast() {
			return mRemovedBroadcast;
		}
	}
}
