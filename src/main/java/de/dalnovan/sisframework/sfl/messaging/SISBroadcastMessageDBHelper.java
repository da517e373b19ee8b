package de.dalnovan.sisframework.sfl.messaging;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import de.dalnovan.sisframework.internal.log.SISLog;
import de.dalnovan.sisframework.sfl.messaging.data.SISBroadcastMessage;
import de.dalnovan.sisframework.sfl.messaging.data.SISChannel;
import de.dalnovan.sisframework.utils.ObjectSerializerUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Helper class for managing {@link SISBroadcastMessage} data in the database
 */
class SISBroadcastMessageDBHelper
{

	/**********************************************
	 * PROTECTED CLASS ATTRIBUTE(S)
	 **********************************************/

	private static final String SELECT_WITH_INTERNAL_ID = String.format( "SELECT * FROM %s WHERE %s = %%d LIMIT 1",
																			"broadcast_messages",
																			"_id" );


	/**
	 * Formatting happens in two passes: this pass fills in table and column, and %%s survives as
	 * %s for the later format with the escaped ID. Any value put there must go through
	 * escapeQuotes, because it ends up inside double quotes.
	 */
	private static final String SELECT_WITH_EXTERNAL_ID = String.format( "SELECT * FROM %s WHERE %s = \"%%s\" LIMIT 1",
																			"broadcast_messages",
																			"external_id" );

	private static final String SELECT_ALL = String.format( "SELECT * FROM %s", "broadcast_messages" );

	private static final String SELECT_WITH_READ_STATUS = String.format( "SELECT * FROM %s WHERE %s = %%d",
																			"broadcast_messages",
																			"read" );

	private static final String SELECT_ALL_FROM_CHANNEL = String.format( "SELECT * FROM %s WHERE %s = \"%%s\"",
																			"broadcast_messages",
																			"channel" );

	/**
	 * These are the only two values this class writes to the read column.
	 */
	private static final int MESSAGE_UNREAD = 0;
	private static final int MESSAGE_READ = 1;

	/**
	 * This is fully formatted when the class loads and must never be passed through String.format
	 * again.
	 */
	private static final String UNREAD_COUNT = String.format( "SELECT COUNT(*) FROM %s WHERE %s = %s", "broadcast_messages",
																									"read",
																									MESSAGE_UNREAD );

	/**
	 * MESSAGE_UNREAD is fixed into the text here as 0, while %%s stays open for the channel ID.
	 * Only one String.format call may follow.
	 */
	private static final String UNREAD_COUNT_FROM_CHANNEL = String.format( "SELECT COUNT(*) FROM %s WHERE %s = %s AND %s = \"%%s\"",
																			"broadcast_messages",
																			"read",
																			MESSAGE_UNREAD,
																			"channel" );
																			
	

	/**********************************************
	 * PUBLIC METHOD(S)
	 **********************************************/

	/**
	 * Get the number of all unread messages from all channels
	 * 
	 * @param context
	 *            The context from which this method is called.
	 *            
	 * @return the number of all unread received messages
	 */
	public synchronized static int getUnreadCount( Context context )
	{
		// The value -1 is returned whenever the query fails, so callers must not treat it as a
		// count.
		long result = -1;

		SQLiteDatabase db = null;
		SISMessagingSFLModuleDB dbHelper = null;

		try
		{
			// Each call opens and closes its own helper. The database name and version 7 are
			// repeated in every method and must stay identical across all of them.
			dbHelper = new SISMessagingSFLModuleDB( context, SISMessagingSFLModuleDBModel.DB_NAME, null, SISMessagingSFLModuleDBModel.DB_VERSION );
			db = dbHelper.getWritableDatabase();
			result = DatabaseUtils.longForQuery( db, UNREAD_COUNT, null );
		}
		catch ( Exception ex )
		{
			SISLog.e( SISMessagingSFLLibrary.getInstance( context ), ex );
		}
		finally
		{

			// The database is closed before the helper, and each close has its own try. A failing
			// close is logged, does not skip the next one and does not change the result.
			if ( db != null )
			{
				try
				{
					db.close();
				}
				catch ( Exception ex )
				{
					SISLog.e( SISMessagingSFLLibrary.getInstance( context ), ex );
				}
			}

			if ( dbHelper != null )
			{
				try
				{
					dbHelper.close();
				}
				catch ( Exception ex )
				{
					SISLog.e( SISMessagingSFLLibrary.getInstance( context ), ex );
				}
			}
		}

		// The count is narrowed to int, and values above Integer.MAX_VALUE would wrap.
		return (int)result;
	}

	/**
	 * Optimizes the database by removing all obsolete pages in the database file.
	 * 
	 * @param context
	 *            The context from which this method is called.
	 */
	public synchronized static void vacuum( Context context )
	{
		SISLog.v( SISMessagingSFLLibrary.getInstance( context ), "vacuum()" );

		SQLiteDatabase db = null;
		SISMessagingSFLModuleDB dbHelper = null;

		try
		{
			dbHelper = new SISMessagingSFLModuleDB( context, SISMessagingSFLModuleDBModel.DB_NAME, null, SISMessagingSFLModuleDBModel.DB_VERSION );
			db = dbHelper.getWritableDatabase();
			// VACUUM rewrites the whole file, so it needs a writable database and may take a while
			// on a large table.
			db.execSQL( "VACUUM" );
		}
		catch ( Exception ex )
		{
			SISLog.e( SISMessagingSFLLibrary.getInstance( context ), ex );
		}
		finally
		{

			if ( db != null )
			{
				try
				{
					db.close();
				}
				catch ( Exception ex )
				{
					SISLog.e( SISMessagingSFLLibrary.getInstance( context ), ex );
				}
			}

			if ( dbHelper != null )
			{
				try
				{
					dbHelper.close();
				}
				catch ( Exception ex )
				{
					SISLog.e( SISMessagingSFLLibrary.getInstance( context ), ex );
				}
			}
		}
	}
	
	/**
	 * Get the number of unread messages from a specified {@link SISChannel}
	 * 
	 * @param context
	 * 			{@link Context} from which this method is called
	 * @param sisChannel
	 * 			{@link SISChannel} object to get the number of unread messages from
	 * @return The number of all unread messages within the specified {@link SISChannel} 
	 */
	public synchronized static int getUnreadCountFromSISChannel( Context context, SISChannel sisChannel )
	{
		long result = -1;

		SQLiteDatabase db = null;
		SISMessagingSFLModuleDB dbHelper = null;

		try
		{
			dbHelper = new SISMessagingSFLModuleDB( context, SISMessagingSFLModuleDBModel.DB_NAME, null, SISMessagingSFLModuleDBModel.DB_VERSION );
			db = dbHelper.getWritableDatabase();
			// A null channel fails inside the try, so it is logged and -1 is returned.
			result = DatabaseUtils.longForQuery( db, String.format( UNREAD_COUNT_FROM_CHANNEL, escapeQuotes( sisChannel.getId() ) ), null );
		}
		catch ( Exception ex )
		{
			SISLog.e( SISMessagingSFLLibrary.getInstance( context ), ex );
		}
		finally
		{

			if ( db != null )
			{
				try
				{
					db.close();
				}
				catch ( Exception ex )
				{
					SISLog.e( SISMessagingSFLLibrary.getInstance( context ), ex );
				}
			}

			if ( dbHelper != null )
			{
				try
				{
					dbHelper.close();
				}
				catch ( Exception ex )
				{
					SISLog.e( SISMessagingSFLLibrary.getInstance( context ), ex );
				}
			}
		}

		return (int)result;
	}

	/**
	 * Persists the given {@link SISBroadcastMessage} in the database
	 * 
	 * @param context
	 *            The context from which this method is called.
	 * @param sisBroadcastMessage
	 *            {@link SISBroadcastMessage} object containing the data to store
	 * @return The created {@link SISBroadcastMessage} object in the database; <code>null</code> if the {@link SISBroadcastMessage} object could
	 *         not be created
	 */
	public synchronized static SISBroadcastMessage storeSISBroadcastMessage( Context context, SISBroadcastMessage sisBroadcastMessage )
	{
		SISBroadcastMessage result = null;

		SQLiteDatabase db = null;
		SISMessagingSFLModuleDB dbHelper = null;
		Cursor cursor = null;

		try
		{
			dbHelper = new SISMessagingSFLModuleDB( context, SISMessagingSFLModuleDBModel.DB_NAME, null, SISMessagingSFLModuleDBModel.DB_VERSION );

			db = dbHelper.getWritableDatabase();

			ContentValues cvs = new ContentValues();
			cvs.put( "channel", sisBroadcastMessage.getChannelId() );
			cvs.put( "external_id", sisBroadcastMessage.getId() );
			cvs.put( "object",
						ObjectSerializerUtils.objectToByteArray( sisBroadcastMessage ) );
			// A stored message always starts unread, even when it replaces a row that was already
			// marked as read.
			cvs.put( "read", MESSAGE_UNREAD );

			// With CONFLICT_REPLACE, a row that clashes with a constraint is replaced instead of
			// failing. The call returns -1 only when nothing was written.
			long id = db.insertWithOnConflict( "broadcast_messages", null, cvs, SQLiteDatabase.CONFLICT_REPLACE );

			if ( id != -1 )
			{
				// The row is read back by its new _id, so the caller gets a freshly deserialized
				// copy with the read status taken from the row, not the object that was passed in.
				cursor = db.rawQuery( String.format( Locale.US, SELECT_WITH_INTERNAL_ID, id ), null );

				if ( cursor != null ) // Data found but will be single data set...
				{
					if ( cursor.getCount() > 0 && cursor.moveToFirst() )
					{
						result = cursorToSISBroadcastMessage( cursor );
					}
				}
			}
		}
		catch ( Exception ex )
		{
			SISLog.e( SISMessagingSFLLibrary.getInstance( context ), ex );
		}
		finally
		{
			if ( cursor != null )
			{
				try
				{
					cursor.close();
				}
				catch ( Exception ex )
				{
					SISLog.e( SISMessagingSFLLibrary.getInstance( context ), ex );
				}
			}

			if ( db != null )
			{
				try
				{
					db.close();
				}
				catch ( Exception ex )
				{
					SISLog.e( SISMessagingSFLLibrary.getInstance( context ), ex );
				}
			}

			if ( dbHelper != null )
			{
				try
				{
					dbHelper.close();
				}
				catch ( Exception ex )
				{
					SISLog.e( SISMessagingSFLLibrary.getInstance( context ), ex );
				}
			}
		}

		// A null message throws here, after the earlier failure inside the try has already been
		// logged.
		SISLog.v( SISMessagingSFLLibrary.getInstance( context ), "storeSISBroadcastMessage(): messageId[%s], result[%s]", sisBroadcastMessage.getId(), result );
		return result;
	}

	/**
	 * Fetches the {@link SISBroadcastMessage} with the specified external ID from the database
	 * 
	 * @param context
	 *            The context from which this method is called.
	 * @param externalID
	 *            The ID of the {@link SISBroadcastMessage}
	 * @return {@link SISBroadcastMessage} object fetched from the database; <code>null</code> otherwise
	 */
	public synchronized static SISBroadcastMessage getSISBroadcastMessage( Context context, String externalID )
	{
		SISBroadcastMessage result = null;

		// SELECT_WITH_EXTERNAL_ID has LIMIT 1, so the list holds at most one message.
		List<SISBroadcastMessage> messages = getSISBroadcastMessages( context, String.format( SELECT_WITH_EXTERNAL_ID, escapeQuotes( externalID ) ) );

		if ( messages != null )
		{
			if ( messages.size() > 0 )
			{
				result = messages.get( 0 );
			}
		}

		SISLog.v( SISMessagingSFLLibrary.getInstance( context ), "getSISBroadcastMessage(): messageId[%s], result[%s]", externalID, result );
		return result;
	}

	/**
	 * Returns all {@link SISBroadcastMessage} objects from the database
	 * 
	 * @param context
	 *            The context from which this method is called.
	 * @return All stored {@link SISBroadcastMessage} objects
	 */
	public synchronized static List<SISBroadcastMessage> getAllSISBroadcastMessages( Context context )
	{
		List<SISBroadcastMessage> result = getSISBroadcastMessages( context, SELECT_ALL );

		// The result is never null here, so size() is safe to call.
		SISLog.v( SISMessagingSFLLibrary.getInstance( context ), "getAllSISBroadcastMessages(): size[%d]", result.size() );

		return result;
	}
	
	/**
	 * Returns all {@link SISBroadcastMessage} objects within a specified {@link SISChannel}
	 * 
	 * @param context
	 * 			{@link Context} from which this method is called
	 * @param sisChannel
	 * 			{@link SISChannel} object to get the messages from
	 * @return All messages received within the given {@link SISChannel}
	 */
	public synchronized static List<SISBroadcastMessage> getAllSISBroadcastMessagesFromChannel( Context context, SISChannel sisChannel )
	{
		// A null channel throws here, outside any try, whereas getUnreadCountFromSISChannel
		// catches the same case and returns -1.
		List<SISBroadcastMessage> result = getSISBroadcastMessages( context, String.format( SELECT_ALL_FROM_CHANNEL, escapeQuotes( sisChannel.getId() ) ) );

		SISLog.v( SISMessagingSFLLibrary.getInstance( context ), "getAllSISBroadcastMessagesFromChannel(): size[%d]", result.size() );

		return result;
	}	

	/**
	 * Returns all unread {@link SISBroadcastMessage} objects
	 * 
	 * @param context
	 *            The context from which this method is called.
	 * @return All unread {@link SISBroadcastMessage} objects
	 */
	public synchronized static List<SISBroadcastMessage> getAllUnreadSISBroadcastMessages( Context context )
	{
		List<SISBroadcastMessage> result = getSISBroadcastMessages( context, String.format( Locale.US, SELECT_WITH_READ_STATUS, MESSAGE_UNREAD ) );

		SISLog.v( SISMessagingSFLLibrary.getInstance( context ), "getAllUnreadSISBroadcastMessages(): size[%d]", result.size() );

		return result;
	}

	/**
	 * Returns all read {@link SISBroadcastMessage} objects
	 * 
	 * @param context
	 *            The context from which this method is called.
	 * @return All read {@link SISBroadcastMessage} objects
	 */
	public synchronized static List<SISBroadcastMessage> getAllReadSISBroadcastMessages( Context context )
	{
		List<SISBroadcastMessage> result = getSISBroadcastMessages( context, String.format( Locale.US, SELECT_WITH_READ_STATUS, MESSAGE_READ ) );

		SISLog.v( SISMessagingSFLLibrary.getInstance( context ), "getAllReadSISBroadcastMessages(): size[%d]", result.size() );

		return result;
	}

	/**
	 * This method marks the connected {@link SISBroadcastMessage} as read and returns <code>true</code> on
	 * success; <code>false</code> otherwise.
	 * 
	 * @param context
	 *            The context from which this method is called.
	 * @param message
	 *            A {@link SISBroadcastMessage} object to be marked as read in the database.
	 * @return <code>true</code> if the object was successfully marked as read in the database; <code>false</code> on failure
	 */
	public synchronized static boolean markMessageAsRead( Context context, SISBroadcastMessage message )
	{
		boolean result = false;

		SQLiteDatabase db = null;
		SISMessagingSFLModuleDB dbHelper = null;

		try
		{
			dbHelper = new SISMessagingSFLModuleDB( context, SISMessagingSFLModuleDBModel.DB_NAME, null, SISMessagingSFLModuleDBModel.DB_VERSION );

			db = dbHelper.getWritableDatabase();

			ContentValues cvs = new ContentValues();
			cvs.put( "read", MESSAGE_READ );
			int count = db.update( "broadcast_messages",
									cvs,
									String.format( "%s = \"%s\"", "external_id", escapeQuotes( message.getId() ) ),
									null );

			// Success means exactly one row. If zero rows match, or several match, the result is
			// false and the caller's object stays untouched, although several matching rows are
			// still updated.
			if ( count == 1 )
			{
				result = true;
				// This keeps the caller's in-memory object in step with the row that was just
				// updated.
				message.setReadStatus( true );
			}
		}
		catch ( Exception ex )
		{
			SISLog.e( SISMessagingSFLLibrary.getInstance( context ), ex );
		}
		finally
		{
			if ( db != null )
			{
				try
				{
					db.close();
				}
				catch ( Exception ex )
				{
					SISLog.e( SISMessagingSFLLibrary.getInstance( context ), ex );
				}
			}

			if ( dbHelper != null )
			{
				try
				{
					dbHelper.close();
				}
				catch ( Exception ex )
				{
					SISLog.e( SISMessagingSFLLibrary.getInstance( context ), ex );
				}
			}
		}

		SISLog.v( SISMessagingSFLLibrary.getInstance( context ), "markMessageAsRead(): message[%s], result[%b]", message.getId(), result );

		return result;
	}

	/**
	 * This method removes a specified {@link SISBroadcastMessage}
	 * 
	 * @param context
	 *            The context from which this method is called.
	 * @param message
	 *            {@link SISBroadcastMessage} to be removed
	 * @return <code>true</code> if {@link SISBroadcastMessage} was removed; <code>false</code> on failure
	 */
	public synchronized static boolean removeMessage( Context context, SISBroadcastMessage message )
	{
		return removeMessage( context, message.getId() );
	}

	/**
	 * This method removes a specified {@link SISBroadcastMessage} by its external ID
	 * 
	 * @param context
	 *            The context from which this method is called.
	 * @param externalMessageID
	 *            External ID of the {@link SISBroadcastMessage} to be removed
	 * @return <code>true</code> if {@link SISBroadcastMessage} was removed; <code>false</code> on failure
	 */
	public synchronized static boolean removeMessage( Context context, String externalMessageID )
	{
		boolean result = false;

		SQLiteDatabase db = null;
		SISMessagingSFLModuleDB dbHelper = null;
		try
		{
			dbHelper = new SISMessagingSFLModuleDB( context, SISMessagingSFLModuleDBModel.DB_NAME, null, SISMessagingSFLModuleDBModel.DB_VERSION );

			db = dbHelper.getWritableDatabase();

			int count = db.delete( "broadcast_messages",
									String.format( "%s = \"%s\"", "external_id", escapeQuotes( externalMessageID ) ),
									null );

			// The same exactly-one rule applies here: if several rows match, they are all deleted,
			// but the result is still false.
			if ( count == 1 )
			{
				result = true;
			}
		}
		catch ( Exception ex )
		{
			SISLog.e( SISMessagingSFLLibrary.getInstance( context ), ex );
		}
		finally
		{
			if ( db != null )
			{
				try
				{
					db.close();
				}
				catch ( Exception ex )
				{
					SISLog.e( SISMessagingSFLLibrary.getInstance( context ), ex );
				}
			}

			if ( dbHelper != null )
			{
				try
				{
					dbHelper.close();
				}
				catch ( Exception ex )
				{
					SISLog.e( SISMessagingSFLLibrary.getInstance( context ), ex );
				}
			}
		}

		SISLog.v( SISMessagingSFLLibrary.getInstance( context ), "removeMessage(): message[%s], result[%b]", externalMessageID, result );
		return result;
	}

	/**********************************************
	 * PROTECTED METHOD(S)
	 **********************************************/

	/**
	 * This method returns a list of {@link SISBroadcastMessage} objects from the database
	 * 
	 * @param context
	 *            The context from which this method is called.
	 * @param selectStatement
	 *            {@link String} containing the desired select statement to fetch data with
	 * @return {@link List} containing all desired {@link SISBroadcastMessage} objects
	 */
	protected synchronized static List<SISBroadcastMessage> getSISBroadcastMessages( Context context, String selectStatement )
	{
		// The list is never null. A failed query returns an empty list, which callers cannot tell
		// apart from a table with no rows.
		List<SISBroadcastMessage> result = new ArrayList<SISBroadcastMessage>();

		SQLiteDatabase db = null;
		SISMessagingSFLModuleDB dbHelper = null;
		Cursor cursor = null;
		try
		{
			dbHelper = new SISMessagingSFLModuleDB( context, SISMessagingSFLModuleDBModel.DB_NAME, null, SISMessagingSFLModuleDBModel.DB_VERSION );

			// A readable database is enough here, since this method only runs queries.
			db = dbHelper.getReadableDatabase();

			cursor = db.rawQuery( selectStatement, null );

			if ( cursor != null ) // Data found but will be multiple datasets...
			{
				// moveToFirst already positions the cursor on the first row, so a do-while is used
				// to avoid skipping it.
				if ( cursor.getCount() > 0 && cursor.moveToFirst() )
				{
					do
					{
						// If deserialization yields null, that null is still added, so callers may
						// find null entries in the list.
						SISBroadcastMessage sisBroadcastMessage = cursorToSISBroadcastMessage( cursor );
						result.add( sisBroadcastMessage );
					}
					while ( cursor.moveToNext() );
				}
			}
		}
		catch ( Exception ex )
		{
			SISLog.e( SISMessagingSFLLibrary.getInstance( context ), ex );
		}
		finally
		{
			if ( cursor != null )
			{
				try
				{
					cursor.close();
				}
				catch ( Exception ex )
				{
					SISLog.e( SISMessagingSFLLibrary.getInstance( context ), ex );
				}
			}

			if ( db != null )
			{
				try
				{
					db.close();
				}
				catch ( Exception ex )
				{
					SISLog.e( SISMessagingSFLLibrary.getInstance( context ), ex );
				}
			}

			if ( dbHelper != null )
			{
				try
				{
					dbHelper.close();
				}
				catch ( Exception ex )
				{
					SISLog.e( SISMessagingSFLLibrary.getInstance( context ), ex );
				}
			}
		}

		return result;
	}


	/**
	 * Creates a {@link SISBroadcastMessage} object from the given {@link Cursor}
	 * 
	 * @param cursor
	 *            {@link Cursor} object which positioned to the target data
	 *            
	 * @return {@link SISBroadcastMessage} object from given {@link Cursor} data
	 */

	protected synchronized static SISBroadcastMessage cursorToSISBroadcastMessage( Cursor cursor )
	{
		// Every query here uses SELECT *, so the object and read columns are always present for
		// getColumnIndex.
		SISBroadcastMessage broadcastMessage = (SISBroadcastMessage) ObjectSerializerUtils.byteArrayToObject( cursor.getBlob( cursor.getColumnIndex( "object" ) ) );

		if ( broadcastMessage != null ) 
		{
			// The read column overrides whatever read status was serialized into the blob. Only
			// the value 1 counts as read, and any other value is unread.
			broadcastMessage.setReadStatus( cursor.getInt( cursor.getColumnIndex( "read" ) ) == MESSAGE_READ ? true : false );
		}

		return broadcastMessage;
	}

	/**
	 * Doubles every double quote so the value can be embedded in a double-quoted SQL string
	 */
	private static String escapeQuotes( Object value )
	{
		// Doubling is how SQL escapes a quote inside a quoted string, so ab"c becomes ab""c and
		// "ab""c" is read back as ab"c. Any object goes through String.valueOf, so a null value
		// becomes the text null and matches rows whose external_id is that text.
		return String.valueOf( value ).replace( "\"", "\"\"" );
	}
}
