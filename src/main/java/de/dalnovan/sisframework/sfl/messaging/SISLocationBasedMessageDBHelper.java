/*
 * Stores location-based messages in a local SQLite database and reads them back. Each message is
 * serialized into a blob in location_messages, next to its channel, its external id and integer
 * read and hit flags. Each of its zones' bounding boxes goes into a zones row keyed by the
 * message's _id. Every operation opens a fresh SISMessagingSFLModuleDB, gets a database from it
 * and runs its statements, then closes cursor, database and helper in finally, logging failures
 * instead of throwing them. Reads pass through cursorToSISLocationBasedMessage, where the read and
 * hit columns override the flags inside the deserialized object. All methods except
 * iterateSISLocationBasedMessages are static synchronized, so they share the class lock and run
 * one at a time.
 */
package de.dalnovan.sisframework.sfl.messaging;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;

import de.dalnovan.sisframework.gpl.sensormanager.SISExtremePoints;
import de.dalnovan.sisframework.gpl.sensormanager.SISZone;
import de.dalnovan.sisframework.internal.log.SISLog;
import de.dalnovan.sisframework.sfl.messaging.data.SISChannel;
import de.dalnovan.sisframework.sfl.messaging.data.SISLocationBasedMessage;
import de.dalnovan.sisframework.utils.ObjectSerializerUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

class SISLocationBasedMessageDBHelper {
    /**
     * Values for the read column, and below for the hit column; cursorToSISLocationBasedMessage
     * treats only an exact 1 as read or hit.
     */
    public static final int MESSAGE_UNREAD = 0;
    public static final int MESSAGE_HIT = 1;
    public static final int MESSAGE_NOT_HIT = 0;
    public static final int MESSAGE_READ = 1;
    /**
     * The trailing space lets a clause be appended directly; iterateSISLocationBasedMessages
     * prepends this to its sql argument.
     */
    private static final String SELECT_ALL = String.format(Locale.US, "SELECT * FROM %s ", "location_messages");
    /**
     * Expands to SELECT * FROM location_messages  WHERE hit = 1, the base that the read-status and
     * hit-channel filters extend with AND.
     */
    private static final String SELECT_ALL_WHERE_HIT = String.format(Locale.US, "%s WHERE %s = %d ", SELECT_ALL, "hit", MESSAGE_HIT);
    /**
     * %%d survives this format as %d and is filled later with the row id returned by an insert; id
     * 42, for example, gives ... WHERE _id = 42 LIMIT 1.
     */
    private static final String SELECT_WITH_INTERNAL_ID = String.format(Locale.US, "%s WHERE %s = %%d LIMIT 1", SELECT_ALL, "_id");
    /**
     * The external id is passed as a bound ? argument rather than formatted into the SQL.
     */
    private static final String SELECT_WITH_EXTERNAL_ID = String.format(Locale.US, "%s WHERE %s = ? LIMIT 1", SELECT_ALL, "external_id");
    /**
     * Adds AND read = %d to the hit filter, so the read and unread lists only ever contain
     * messages already marked hit.
     */
    private static final String SELECT_WITH_READ_STATUS = String.format(Locale.US, "%s AND %s = %%d", SELECT_ALL_WHERE_HIT, "read");
    private static final String SELECT_ALL_HIT_FROM_CHANNEL = String.format(Locale.US, "%s AND %s = ?", SELECT_ALL_WHERE_HIT, "channel");
    /**
     * Unlike the line above, this has no hit filter, so it returns every message of the channel.
     */
    private static final String SELECT_ALL_FROM_CHANNEL = String.format(Locale.US, "%s WHERE %s = ?", SELECT_ALL, "channel");
    private static final String WHERE_HIT = String.format(Locale.US, " WHERE %s = %d ", "hit", MESSAGE_HIT);
    /**
     * Counts only rows with hit = 1 and read = 0, so messages not yet hit never count as unread.
     */
    private static final String UNREAD_COUNT = String.format(Locale.US, "SELECT COUNT(*) FROM %s %s AND %s = %d", "location_messages", WHERE_HIT, "read", MESSAGE_UNREAD);
    private static final String UNREAD_COUNT_FROM_CHANNEL = String.format(Locale.US, "SELECT COUNT(*) FROM %s %s AND %s = %d AND %s = ?", "location_messages", WHERE_HIT, "read", MESSAGE_UNREAD, "channel");
    /**
     * %%s becomes a %s placeholder inside double quotes, so the longitude later lands in the SQL
     * as a quoted value tested against west..east. BETWEEN is inclusive and needs west <= east, so
     * a box whose west exceeds east matches no longitude.
     */
    private static final String WHERE_LONG_HIT = String.format(Locale.US, "(\"%%s\" between %s and %s)", "west", "east");
    /**
     * Same shape for latitude against south..north, and inclusive at both edges.
     */
    private static final String WHERE_LAT_HIT = String.format(Locale.US, "(\"%%s\" between %s and %s)", "south", "north");
    /**
     * Typed Object but holding a String; the %s in the next format inserts it as a subquery
     * yielding the ids of messages with at least one zone that contains the point. DISTINCT
     * collapses several matching zones of one message into one id.
     */
    private static final Object SELECT_EXTREMEPOINTS = String.format(Locale.US, "SELECT DISTINCT %s FROM %s WHERE %s AND %s", "lbm_id", "zones", WHERE_LONG_HIT, WHERE_LAT_HIT);
    // Remaining placeholders: longitude first, then latitude
    private static final String SELECT_ALL_WITH_HIT_EXTREMEPOINTS = String.format(Locale.US, "%s WHERE %s = %d AND %s IN(%s)", SELECT_ALL, "hit", MESSAGE_NOT_HIT, "_id", SELECT_EXTREMEPOINTS);

    /**
     * Passes each row to the handler instead of collecting a list. sql is appended to SELECT_ALL,
     * so it must be a clause such as WHERE ..., not a full query. This method takes no class lock.
     * An exception thrown by the handler ends the iteration and is only logged.
     */
    public static void iterateSISLocationBasedMessages(Context context, String sql, SISLocationBasedMessageIterationHandler iterationHandler) {
        SISMessagingSFLModuleDB database = null;
        SQLiteDatabase readableDatabase = null;
        Cursor cursor = null;
        try {
            database = new SISMessagingSFLModuleDB(context, SISMessagingSFLModuleDBModel.DB_NAME,
                    null, SISMessagingSFLModuleDBModel.DB_VERSION);
            readableDatabase = database.getReadableDatabase();
            cursor = readableDatabase.rawQuery(SELECT_ALL + sql, null);
            // Rows whose blob deserializes to null reach the handler as null.
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                do {
                    iterationHandler.handleSISLocationBasedMessageIteration(cursorToSISLocationBasedMessage(cursor));
                } while (cursor.moveToNext());
            }
        }
        catch (Exception exception) {
            SISLog.e(SISMessagingSFLLibrary.getInstance(context), exception);
        }
        finally {
            // Cursor, database and helper are each closed in their own try, so a failure closing
            // one still lets the others close.
            if (cursor != null) {
                try {
                    cursor.close();
                }
                catch (Exception exception) {
                    SISLog.e(SISMessagingSFLLibrary.getInstance(context), exception);
                }
            }
            if (readableDatabase != null) {
                try {
                    readableDatabase.close();
                }
                catch (Exception exception) {
                    SISLog.e(SISMessagingSFLLibrary.getInstance(context), exception);
                }
            }
            if (database != null) {
                try {
                    database.close();
                }
                catch (Exception exception) {
                    SISLog.e(SISMessagingSFLLibrary.getInstance(context), exception);
                }
            }
        }
    }

    /**
     * Runs SQLite VACUUM to rebuild the database file. Failures are only logged and nothing is
     * returned, so a caller cannot tell whether it ran.
     */
    public static synchronized void vacuum(Context context) {
        SISMessagingSFLModuleDB database = null;
        SQLiteDatabase sqLiteDatabase = null;
        SISLog.v(SISMessagingSFLLibrary.getInstance(context), "vacuum()");
        try {
            database = new SISMessagingSFLModuleDB(context, SISMessagingSFLModuleDBModel.DB_NAME,
                    null, SISMessagingSFLModuleDBModel.DB_VERSION);
            sqLiteDatabase = database.getReadableDatabase();
            sqLiteDatabase.execSQL("VACUUM");
        }
        catch (Exception exception) {
            SISLog.e(SISMessagingSFLLibrary.getInstance(context), exception);
        }
        finally {
            if (sqLiteDatabase != null) {
                try {
                    sqLiteDatabase.close();
                }
                catch (Exception exception) {
                    SISLog.e(SISMessagingSFLLibrary.getInstance(context), exception);
                }
            }
            if (database != null) {
                try {
                    database.close();
                }
                catch (Exception exception) {
                    SISLog.e(SISMessagingSFLLibrary.getInstance(context), exception);
                }
            }
        }
    }

    /**
     * Returns the number of hit, unread messages, or -1 if opening or querying fails, so callers
     * must tell -1 apart from a real zero.
     */
    public static synchronized int getUnreadCount(Context context) {
        int result = -1;
        long queryResult;
        SISMessagingSFLModuleDB database = null;
        SQLiteDatabase readableDatabase = null;
        try {
            database = new SISMessagingSFLModuleDB(context, SISMessagingSFLModuleDBModel.DB_NAME,
                    null, SISMessagingSFLModuleDBModel.DB_VERSION);
            readableDatabase = database.getReadableDatabase();
            queryResult = DatabaseUtils.longForQuery(readableDatabase, UNREAD_COUNT, null);
            // COUNT(*) comes back as a long and is narrowed to int.
            result = (int) queryResult;
        }
        catch (Exception exception) {
            SISLog.e(SISMessagingSFLLibrary.getInstance(context), exception);
        }
        finally {
            if (readableDatabase != null) {
                try {
                    readableDatabase.close();
                }
                catch (Exception exception) {
                    SISLog.e(SISMessagingSFLLibrary.getInstance(context), exception);
                }
            }
            if (database != null) {
                try {
                    database.close();
                }
                catch (Exception exception) {
                    SISLog.e(SISMessagingSFLLibrary.getInstance(context), exception);
                }
            }
        }
        return result;
    }

    /**
     * Deletes each given message by its external id and returns the sum of deleted rows. The
     * deletes run one by one without a transaction, so if one throws, earlier ones stay deleted
     * while the method returns -1; a null list also gives -1. A duplicate in the list adds 0 after
     * its first delete. This method issues no delete on zones.
     */
    public static synchronized int removeMessages(Context context, List<SISLocationBasedMessage> messages) {
        SISMessagingSFLModuleDB database = null;
        SQLiteDatabase sqLiteDatabase = null;
        int result = 0;
        try {
            database = new SISMessagingSFLModuleDB(context, SISMessagingSFLModuleDBModel.DB_NAME,
                    null, SISMessagingSFLModuleDBModel.DB_VERSION);
            sqLiteDatabase = database.getWritableDatabase();
            // A format without a locale is harmless here, since it only expands a %s of a fixed
            // column name.
            String deleteSQL = String.format("%s = ?", "external_id");
            for (SISLocationBasedMessage message : messages) {
                result += sqLiteDatabase.delete("location_messages", deleteSQL, new String[]{String.valueOf(message.getId())});
            }
        }
        catch (Exception exception) {
            SISLog.e(SISMessagingSFLLibrary.getInstance(context), exception);
            result = -1;
        }
        finally {
            if (sqLiteDatabase != null) {
                try {
                    sqLiteDatabase.close();
                }
                catch (Exception exception) {
                    SISLog.e(SISMessagingSFLLibrary.getInstance(context), exception);
                }
            }
            if (database != null) {
                try {
                    database.close();
                }
                catch (Exception exception) {
                    SISLog.e(SISMessagingSFLLibrary.getInstance(context), exception);
                }
            }
        }
        SISLog.v(SISMessagingSFLLibrary.getInstance(context), "removeMessages(): result[%d]", result);
        return result;
    }

    /**
     * Counts hit, unread messages of one channel, whose id is bound to the ? placeholder. Any
     * failure gives -1, including a null channel, whose getId call throws inside the try.
     */
    public static synchronized int getUnreadCountFromSISChannel(Context context, SISChannel sisChannel) {
        int result = -1;
        long queryResult;
        SISMessagingSFLModuleDB database = null;
        SQLiteDatabase sqLiteDatabase = null;
        try {
            database = new SISMessagingSFLModuleDB(context, SISMessagingSFLModuleDBModel.DB_NAME,
                    null, SISMessagingSFLModuleDBModel.DB_VERSION);
            sqLiteDatabase = database.getWritableDatabase();
            queryResult = DatabaseUtils.longForQuery(sqLiteDatabase, UNREAD_COUNT_FROM_CHANNEL, new String[]{String.valueOf(sisChannel.getId())});
            result = (int) queryResult;
        }
        catch (Exception exception) {
            SISLog.e(SISMessagingSFLLibrary.getInstance(context), exception);
        }
        finally {
            if (sqLiteDatabase != null) {
                try {
                    sqLiteDatabase.close();
                }
                catch (Exception exception) {
                    SISLog.e(SISMessagingSFLLibrary.getInstance(context), exception);
                }
            }
            if (database != null) {
                try {
                    database.close();
                }
                catch (Exception exception) {
                    SISLog.e(SISMessagingSFLLibrary.getInstance(context), exception);
                }
            }
        }
        return result;
    }

    /**
     * Saves a message and its zones, then returns the copy read back from the database rather than
     * the argument, or null if the insert fails. The row always starts unread and not hit. With
     * CONFLICT_REPLACE, a row that breaks a constraint of location_messages replaces the old row
     * instead of being rejected, and its flags are reset too.
     */
    public static synchronized SISLocationBasedMessage storeSISLocationBasedMessage(Context context, SISLocationBasedMessage sisLocationBasedMessage) {
        SISLocationBasedMessage result = null;
        SISMessagingSFLModuleDB database = null;
        Cursor insertionCursor = null;
        SQLiteDatabase writableDatabase = null;
        try {
            database = new SISMessagingSFLModuleDB(context, SISMessagingSFLModuleDBModel.DB_NAME,
                    null, SISMessagingSFLModuleDBModel.DB_VERSION);
            writableDatabase = database.getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("channel", sisLocationBasedMessage.getChannelId());
            cv.put("external_id", sisLocationBasedMessage.getId());
            // The whole object goes in as a blob; its own read and hit fields are not what reads
            // rely on, since cursorToSISLocationBasedMessage overwrites them from the columns.
            cv.put("object", ObjectSerializerUtils.objectToByteArray(sisLocationBasedMessage));
            cv.put("read", MESSAGE_UNREAD);
            cv.put("hit", MESSAGE_NOT_HIT);
            long id = writableDatabase.insertWithOnConflict("location_messages",
                    null, cv, SQLiteDatabase.CONFLICT_REPLACE);
            // -1 means the insert failed; result then stays null and no zones are written.
            if (id != -1) {
                // Reading back by the returned row id yields the stored copy and the _id that the
                // zone rows must reference.
                insertionCursor = writableDatabase.rawQuery(String.format(Locale.US, SELECT_WITH_INTERNAL_ID, id), null);
                if (insertionCursor != null && insertionCursor.getCount() > 0 && insertionCursor.moveToFirst()) {
                    result = cursorToSISLocationBasedMessage(insertionCursor);
                    int lbm_id = insertionCursor.getInt(insertionCursor.getColumnIndex("_id"));
                    // Zones come from the deserialized copy; each zone's extreme points become one
                    // zones row. Without a transaction, a failure here leaves the message row and
                    // earlier zones in place, and an exception inside the loop still returns the
                    // result already set. For example, a zone with north 52.6, east 13.8, south
                    // 52.3 and west 13.0 under _id 42 becomes the row (42, 52.6, 13.8, 52.3,
                    // 13.0).
                    for (SISZone zone : result.getZones()) {
                        SISExtremePoints ep = zone.getExtremePoints();
                        cv = new ContentValues();
                        cv.put("lbm_id", lbm_id);
                        cv.put("north", ep.getNorth());
                        cv.put("east", ep.getEast());
                        cv.put("south", ep.getSouth());
                        cv.put("west", ep.getWest());
                        long zoneId = writableDatabase.insertWithOnConflict("zones",
                                null, cv, SQLiteDatabase.CONFLICT_REPLACE);
                        // A failed zone insert is only logged; the loop goes on and the message is
                        // still returned.
                        if (zoneId == -1) {
                            SISLog.e(SISMessagingSFLLibrary.getInstance(context), new RuntimeException("LBM zone insertion failed"));
                        }
                    }
                }
            }
        }
        catch (Exception exception) {
            SISLog.e(SISMessagingSFLLibrary.getInstance(context), exception);
        }
        finally {
            if (insertionCursor != null) {
                try {
                    insertionCursor.close();
                }
                catch (Exception exception) {
                    SISLog.e(SISMessagingSFLLibrary.getInstance(context), exception);
                }
            }
            if (writableDatabase != null) {
                try {
                    writableDatabase.close();
                }
                catch (Exception exception) {
                    SISLog.e(SISMessagingSFLLibrary.getInstance(context), exception);
                }
            }
            if (database != null) {
                try {
                    database.close();
                }
                catch (Exception exception) {
                    SISLog.e(SISMessagingSFLLibrary.getInstance(context), exception);
                }
            }
        }
        SISLog.v(SISMessagingSFLLibrary.getInstance(context), "storeSISLocationBasedMessage(): messageId[%s], result[%s]", sisLocationBasedMessage.getId(), result);
        return result;
    }

    /**
     * Looks up one message by external id through a bound argument, and LIMIT 1 keeps only the
     * first match. String.valueOf turns a null id into the text null, which is then searched for
     * literally.
     */
    public static synchronized SISLocationBasedMessage getSISLocationBasedMessage(Context context, String messageId) {
        SISLocationBasedMessage result = null;
        List<SISLocationBasedMessage> sisLocationBasedMessages = getSISLocationBasedMessages(context, SELECT_WITH_EXTERNAL_ID, new String[]{String.valueOf(messageId)});
        if (sisLocationBasedMessages != null && sisLocationBasedMessages.size() > 0) {
            result = sisLocationBasedMessages.get(0);
        }
        SISLog.v(SISMessagingSFLLibrary.getInstance(context), "getSISLocationBasedMessage(): messageId[%s], result[%s]", messageId, result);
        return result;
    }

    /**
     * Returns only hit messages of the channel, with the channel id bound rather than formatted
     * in.
     */
    public static synchronized List<SISLocationBasedMessage> getAllHitSISLocationBasedMessagesFromSISChannel(Context context, SISChannel sisChannel) {
        List<SISLocationBasedMessage> result = getSISLocationBasedMessages(context, SELECT_ALL_HIT_FROM_CHANNEL, new String[]{String.valueOf(sisChannel.getId())});
        SISLog.v(SISMessagingSFLLibrary.getInstance(context), "getAllHitSISLocationBasedMessagesFromSISChannel(): size[%d]", result.size());
        return result;
    }

    /**
     * Delegates with the channel's id; a null channel throws here, since getId is called outside
     * any try.
     */
    public static synchronized List<SISLocationBasedMessage> getAllSISLocationBasedMessagesFromSISChannel(Context context, SISChannel sisChannel) {
        return getAllSISLocationBasedMessagesFromSISChannel(context, sisChannel.getId());
    }

    /**
     * Returns all messages of the channel, whatever their hit or read state; a null id is searched
     * as the text null.
     */
    public static synchronized List<SISLocationBasedMessage> getAllSISLocationBasedMessagesFromSISChannel(Context context, String channelId) {
        List<SISLocationBasedMessage> result = getSISLocationBasedMessages(context, SELECT_ALL_FROM_CHANNEL, new String[]{String.valueOf(channelId)});
        SISLog.v(SISMessagingSFLLibrary.getInstance(context), "getAllSISLocationBasedMessagesFromSISChannel(): size[%d]", result.size());
        return result;
    }

    /**
     * Runs the hit filter as a complete query. The list is never null, because
     * getSISLocationBasedMessages returns an empty list on failure, so size() is safe to log.
     */
    public static synchronized List<SISLocationBasedMessage> getAllHitSISLocationBasedMessages(Context context) {
        List<SISLocationBasedMessage> result = getSISLocationBasedMessages(context, SELECT_ALL_WHERE_HIT);
        SISLog.v(SISMessagingSFLLibrary.getInstance(context), "getAllSISLocationBasedMessages(): size[%d]", result.size());
        return result;
    }

    /**
     * Finds messages not yet hit that have a zone containing the location. String.valueOf renders
     * doubles with a dot whatever the default locale, and the locale-less format only inserts
     * strings. For example, longitude 13.4 and latitude 52.5 yield ("13.4" between west and east)
     * and ("52.5" between south and north).
     */
    public static synchronized List<SISLocationBasedMessage> getAllSISLocationBasedMessagesWithHitExtremepoints(Context context, Location location) {
        List<SISLocationBasedMessage> result = getSISLocationBasedMessages(context, String.format(SELECT_ALL_WITH_HIT_EXTREMEPOINTS, String.valueOf(location.getLongitude()), String.valueOf(location.getLatitude())));
        SISLog.v(SISMessagingSFLLibrary.getInstance(context), "getAllSISLocationBasedMessagesWithHitExtremepoints(): size[%d]", result.size());
        return result;
    }

    /**
     * SELECT_ALL alone returns every message of every channel and state.
     */
    public static synchronized List<SISLocationBasedMessage> getAllSISLocationBasedMessages(Context context) {
        List<SISLocationBasedMessage> result = getSISLocationBasedMessages(context, SELECT_ALL);
        SISLog.v(SISMessagingSFLLibrary.getInstance(context), "getAllSISLocationBasedMessages(): size[%d]", result.size());
        return result;
    }

    /**
     * Formats MESSAGE_UNREAD into the hit filter, giving ... WHERE hit = 1  AND read = 0, so
     * messages not yet hit are left out.
     */
    public static synchronized List<SISLocationBasedMessage> getAllUnreadSISLocationBasedMessages(Context context) {
        List<SISLocationBasedMessage> result = getSISLocationBasedMessages(context, String.format(Locale.US, SELECT_WITH_READ_STATUS, MESSAGE_UNREAD));
        SISLog.v(SISMessagingSFLLibrary.getInstance(context), "getAllUnreadSISLocationBasedMessages(): size[%d]", result.size());
        return result;
    }

    /**
     * Same filter with read = 1; messages that are read but not hit are not returned.
     */
    public static synchronized List<SISLocationBasedMessage> getAllReadSISLocationBasedMessages(Context context) {
        List<SISLocationBasedMessage> result = getSISLocationBasedMessages(context, String.format(Locale.US, SELECT_WITH_READ_STATUS, MESSAGE_READ));
        SISLog.v(SISMessagingSFLLibrary.getInstance(context), "getAllReadSISLocationBasedMessages(): size[%d]", result.size());
        return result;
    }

    /**
     * Sets read = 1 on the row with the message's external id and leaves the blob unchanged. On
     * success, updateMessageStatus also sets the passed object's read flag.
     */
    public static synchronized boolean markMessageAsRead(Context context, SISLocationBasedMessage sisLocationBasedMessage) {
        ContentValues cv = new ContentValues();
        cv.put("read", MESSAGE_READ);
        boolean result = updateMessageStatus(context, sisLocationBasedMessage, cv);
        SISLog.v(SISMessagingSFLLibrary.getInstance(context), "markMessageAsRead(): message[%s], result[%b]", sisLocationBasedMessage.getId(), result);
        return result;
    }

    /**
     * Sets hit = 1 by external id. updateMessageStatus only mirrors read changes, so the passed
     * object keeps its old hit flag until the message is read from the database again.
     */
    public static synchronized boolean markMessageAsHit(Context context, SISLocationBasedMessage sisLocationBasedMessage) {
        ContentValues cv = new ContentValues();
        cv.put("hit", MESSAGE_HIT);
        boolean result = updateMessageStatus(context, sisLocationBasedMessage, cv);
        SISLog.v(SISMessagingSFLLibrary.getInstance(context), "markMessageAsHit(): message[%s], result[%b]", sisLocationBasedMessage.getId(), result);
        return result;
    }

    /**
     * Delegates by external id; a null message throws here, since getId is called outside any try.
     */
    public static synchronized boolean removeMessage(Context context, SISLocationBasedMessage sisLocationBasedMessage) {
        return removeMessage(context, sisLocationBasedMessage.getId());
    }

    /**
     * Returns true only when exactly one row was deleted. Zero rows, several rows sharing the
     * external id, or a failure give false, though in the several-row case the rows are still
     * gone.
     */
    public static synchronized boolean removeMessage(Context context, String messageId) {
        boolean result = false;
        SISMessagingSFLModuleDB database = null;
        SQLiteDatabase sqLiteDatabase = null;
        try {
            database = new SISMessagingSFLModuleDB(context, SISMessagingSFLModuleDBModel.DB_NAME,
                    null, SISMessagingSFLModuleDBModel.DB_VERSION);
            sqLiteDatabase = database.getWritableDatabase();
            int rows = sqLiteDatabase.delete("location_messages", String.format("%s = ?", "external_id"), new String[]{String.valueOf(messageId)});
            if (rows == 1) {
                result = true;
            }
        }
        catch (Exception exception) {
            SISLog.e(SISMessagingSFLLibrary.getInstance(context), exception);
        }
        finally {
            if (sqLiteDatabase != null) {
                try {
                    sqLiteDatabase.close();
                }
                catch (Exception exception) {
                    SISLog.e(SISMessagingSFLLibrary.getInstance(context), exception);
                }
            }
            if (database != null) {
                try {
                    database.close();
                }
                catch (Exception exception) {
                    SISLog.e(SISMessagingSFLLibrary.getInstance(context), exception);
                }
            }
        }
        SISLog.v(SISMessagingSFLLibrary.getInstance(context), "removeMessage(): message[%s], result[%b]", messageId, result);
        return result;
    }

    /**
     * Applies the given column values to the rows with the message's external id and reports true
     * only when exactly one row changed. Callers already hold the class lock, and this nested
     * synchronized call re-enters it.
     */
    protected static synchronized boolean updateMessageStatus(Context context, SISLocationBasedMessage sisLocationBasedMessage, ContentValues cv) {
        boolean result = false;
        SISMessagingSFLModuleDB database = null;
        SQLiteDatabase sqLiteDatabase = null;
        try {
            database = new SISMessagingSFLModuleDB(context, SISMessagingSFLModuleDBModel.DB_NAME,
                    null, SISMessagingSFLModuleDBModel.DB_VERSION);
            sqLiteDatabase = database.getWritableDatabase();
            int rows = sqLiteDatabase.update("location_messages", cv, String.format("%s = ?", "external_id"), new String[]{String.valueOf(sisLocationBasedMessage.getId())});
            if (rows == 1) {
                result = true;
                try {
                    // Only the read flag is mirrored on the in-memory object; a hit update changes
                    // only the row.
                    if (cv.containsKey("read")) {
                        sisLocationBasedMessage.setReadStatus(true);
                    }
                    result = true;
                }
                catch (Exception exception) {
                    // The database row was already updated, so the result stays true
                    SISLog.e(SISMessagingSFLLibrary.getInstance(context), exception);
                }
            }
        }
        catch (Exception exception) {
            SISLog.e(SISMessagingSFLLibrary.getInstance(context), exception);
        }
        finally {
            if (sqLiteDatabase != null) {
                try {
                    sqLiteDatabase.close();
                }
                catch (Exception exception) {
                    SISLog.e(SISMessagingSFLLibrary.getInstance(context), exception);
                }
            }
            if (database != null) {
                try {
                    database.close();
                }
                catch (Exception exception) {
                    SISLog.e(SISMessagingSFLLibrary.getInstance(context), exception);
                }
            }
        }
        return result;
    }

    /**
     * Unlike iterateSISLocationBasedMessages, sql here is a complete query, with nothing put in
     * front of it.
     */
    protected static synchronized List<SISLocationBasedMessage> getSISLocationBasedMessages(Context context, String sql) {
        return getSISLocationBasedMessages(context, sql, null);
    }

    /**
     * Collects rows into a list that is never null. It is empty when there are no rows or the
     * failure comes before the first row, and partial when an error strikes mid-loop, since rows
     * added so far are kept.
     */
    private static synchronized List<SISLocationBasedMessage> getSISLocationBasedMessages(Context context, String sql, String[] selectionArgs) {
        List<SISLocationBasedMessage> result = new ArrayList<>();
        SISMessagingSFLModuleDB database = null;
        SQLiteDatabase readableDatabase = null;
        Cursor cursor = null;
        try {
            database = new SISMessagingSFLModuleDB(context, SISMessagingSFLModuleDBModel.DB_NAME,
                    null, SISMessagingSFLModuleDBModel.DB_VERSION);
            readableDatabase = database.getReadableDatabase();
            // selectionArgs fill the ? placeholders in order; it is null when the query has none.
            cursor = readableDatabase.rawQuery(sql, selectionArgs);
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                do {
                    result.add(cursorToSISLocationBasedMessage(cursor));
                } while (cursor.moveToNext());
            }
        }
        catch (Exception exception) {
            SISLog.e(SISMessagingSFLLibrary.getInstance(context), exception);
        }
        finally {
            if (cursor != null) {
                try {
                    cursor.close();
                }
                catch (Exception exception) {
                    SISLog.e(SISMessagingSFLLibrary.getInstance(context), exception);
                }
            }
            if (readableDatabase != null) {
                try {
                    readableDatabase.close();
                }
                catch (Exception exception) {
                    SISLog.e(SISMessagingSFLLibrary.getInstance(context), exception);
                }
            }
            if (database != null) {
                try {
                    database.close();
                }
                catch (Exception exception) {
                    SISLog.e(SISMessagingSFLLibrary.getInstance(context), exception);
                }
            }
        }
        return result;
    }

    /**
     * Deserializes the current row's blob and overwrites its read and hit flags from the columns,
     * which are what the update methods change. A missing column gives index -1 and the getter
     * throws, which callers catch and log. A null deserialization is returned as null and goes
     * into lists as it is.
     */
    protected static synchronized SISLocationBasedMessage cursorToSISLocationBasedMessage(Cursor cursor) {
        SISLocationBasedMessage result = null;
        result = (SISLocationBasedMessage)ObjectSerializerUtils.byteArrayToObject(cursor.getBlob(cursor.getColumnIndex("object")));
        if (result != null) {
            result.setReadStatus(cursor.getInt(cursor.getColumnIndex("read")) == MESSAGE_READ);
            result.setHitStatus(cursor.getInt(cursor.getColumnIndex("hit")) == MESSAGE_HIT);
        }
        return result;
    }
}
