package de.dalnovan.sisframework.gpl.connectionmanager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import de.dalnovan.sisframework.SISManager;
import de.dalnovan.sisframework.internal.log.SISLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * <code>
 * Helper class for file database operations.
 * </code>
 * 
 */
class SISStorageManagerDBFileHelper {
    // -------------------------------------------------------------------------------------
    // public functions

    /**
     * Performs a <code>vacuum</code> on the database. All unused space will be removed, less space is used in total!
     * 
     * @param context The Android context for using the database
     */
    public synchronized void vacuum(Context context) {
        SISLog.v(SISManager.GetSISConnectionManager(), "DB: vacuum()");

        // Every call opens its own helper and database and closes both in finally. All public
        // methods here follow this pattern and log exceptions instead of rethrowing them.
        SISStorageManagerDB dbHelper = null;
        SQLiteDatabase database = null;
        try {
            dbHelper = new SISStorageManagerDB(context, DATABASE_FILE, null, DATABASE_VERSION);
            database = dbHelper.getWritableDatabase();
            // VACUUM needs a writable connection, which is why getWritableDatabase is used even
            // though no rows change.
            database.execSQL("VACUUM");
        } catch (Exception e) {
            SISLog.e(SISManager.GetSISConnectionManager(), e);
        } finally {
            if (database != null) {
                try {
                    database.close();
                } catch (Exception e) {
                    SISLog.e(SISManager.GetSISConnectionManager(), e);
                }
            }
            if (dbHelper != null) {
                try {
                    dbHelper.close();
                } catch (Exception e) {
                    SISLog.e(SISManager.GetSISConnectionManager(), e);
                }
            }
        }
    }

    /** <code>Get a list of file entries with a given file status.</code> */
    public synchronized List<SISDatabaseFileInfo> getFilesWithStatus(Context context, SISFileStatus status) {
        SISLog.v(SISManager.GetSISConnectionManager(), "DB: getFilesWithStatus()");
        return getFiles(context, SISStorageManagerDBSelectProcedures.selectFilesWithStatus(status));
    }

    /**
     * Gathers a list of {@link SISDatabaseFileInfo} entries that were not used since the given date.
     * 
     * @param context The Android context for using the database
     * @param date The last access time reference
     * @return A list of file entries that are older than date
     */
    public synchronized List<SISDatabaseFileInfo> getOldFiles(Context context, Date date) {
        SISLog.v(SISManager.GetSISConnectionManager(), "DB: getOlderFiles()");
        return getFiles(context, SISStorageManagerDBSelectProcedures.selectUnusedFiles(date));
    }

    /**
     * Removes all file entries with a last access time before the given date parameter from the database.
     *
     * @param context The Android context for using the database
     * @param date The date to be compared to the last access time
     * @return The number of deleted file entries within the database.
     */
    public synchronized int removeOldFiles(Context context, Date date) {
        SISLog.v(SISManager.GetSISConnectionManager(), "DB: removeOldFiles()");
        // The time is appended as epoch milliseconds, the same unit that createFileEntry stores.
        // For a date of 1000 ms the clause is "access_time < 1000", which is strictly older, so an
        // entry accessed at exactly that time stays.
        return removeFiles(context, WHERE_CLAUSE_LAST_ACCESS_BEFORE + date.getTime());
    }

    /** <code>Deletes a file with the given url</code> */
    public synchronized int removeFile(Context context, String url) {
        SISLog.v(SISManager.GetSISConnectionManager(), "DB: removeFile(): " + url);
        // The url is escaped and quoted before it is appended. For example, it's becomes 'it''s',
        // so quotes inside the url cannot end the literal.
        return removeFiles(context, WHERE_CLAUSE_URL_IS_EXACTLY + DatabaseUtils.sqlEscapeString(url));
    }

    /** <code>Removes all file entries with the given file status.</code> */
    public synchronized int removeFilesWithStatus(Context context, SISFileStatus status) {
        SISLog.v(SISManager.GetSISConnectionManager(), "DB: removeFilesWithStatus()");
        // The status is appended as its int value without quotes, matching how it is stored in the
        // file_status column.
        return removeFiles(context, WHERE_CLAUSE_FILE_STATUS_EXACTLY + status.getValue());
    }

    /** <code>Updates the last access time of a file with the given date value.</code> */
    public synchronized int updateFileAccessTime(Context context, SISDatabaseFileInfo fileInfo, Date date) {
        ContentValues cv = new ContentValues();
        cv.put(COLUMN_LAST_ACCESS_TIME, date.getTime());
        // Only the row with this id is touched, so the return value is 0 or 1. It is 0 when the id
        // no longer exists or the update fails.
        return updateFiles(context, cv, WHERE_CLAUSE_ID_IS_EXACTLY + fileInfo.getId());
    }

    /** <code>Update the file status value of a file in the database</code> */
    private synchronized int updateFileStatus(Context context, SISFile file, SISFileStatus status) {
        ContentValues cv = new ContentValues();
        cv.put(COLUMN_FILE_STATUS, status.getValue());
        return updateFiles(context, cv, WHERE_CLAUSE_ID_IS_EXACTLY + file.getId());
    }

    /** <code>Updates the file status value of a file in the database to <i>READY</i></code> */
    public synchronized int markFileAsReady(Context context, SISFile file) {
        return updateFileStatus(context, file, SISFileStatus.READY);
    }

    /** Gets a file entry with the given url */
    public synchronized SISDatabaseFileInfo getFileWithUrl(Context context, String url) {
        SISLog.v(SISManager.GetSISConnectionManager(), "DB: getFileWithUrl()");
        List<SISDatabaseFileInfo> list = getFiles(context, SISStorageManagerDBSelectProcedures.selectFileWithUrl(url));
        // Any matches after the first are ignored, and null means no match or a failed query.
        if (list != null && list.size() > 0) {
            return list.get(0);
        }
        return null;
    }

    /** <code>Creates an entry in the database for a new file with the given url. An existing entry is left unchanged.</code> */
    public synchronized boolean createFileEntry(Context context, String url, String hash) {
        SISStorageManagerDB dbHelper = null;
        SQLiteDatabase database = null;
        boolean result = false;
        try {
            dbHelper = new SISStorageManagerDB(context, DATABASE_FILE, null, DATABASE_VERSION);
            database = dbHelper.getWritableDatabase();
            ContentValues cv = new ContentValues();
            long time = System.currentTimeMillis();
            cv.put(COLUMN_LAST_ACCESS_TIME, time);
            cv.put(COLUMN_CREATION_TIME, time);
            cv.put(COLUMN_FILE_STATUS, SISFileStatus.NOT_EXISTS.getValue());
            cv.put(COLUMN_URL, url);
            cv.put(COLUMN_FILE_HASH, hash);
            // With CONFLICT_IGNORE, a row that clashes with an existing one is not inserted, and
            // the existing entry keeps its values.
            long rowId = database.insertWithOnConflict(TABLE_SIS_FILES, null, cv, SQLiteDatabase.CONFLICT_IGNORE);
            // Only a non-negative row id counts as success. Any exception leaves result false.
            result = rowId >= 0;
        } catch (Exception e) {
            SISLog.e(SISManager.GetSISConnectionManager(), e);
        } finally {
            if (database != null) {
                try {
                    database.close();
                } catch (Exception e) {
                    SISLog.e(SISManager.GetSISConnectionManager(), e);
                }
            }
            if (dbHelper != null) {
                try {
                    dbHelper.close();
                } catch (Exception e) {
                    SISLog.e(SISManager.GetSISConnectionManager(), e);
                }
            }
        }
        SISLog.v(SISManager.GetSISConnectionManager(), "DB: createFileEntry(): url[%s], result[%b]", url, result);
        return result;
    }

    /** <code>Creates a new entry in the SISFile database table.
     * In a transaction a file entry will be created in the database.
     * After that, the new created entry will be selected from database to return the {@link SISDatabaseFileInfo} instance.
     * @param context a context for getting the connection to the database
     * @param url the URL for the new SISFile download
     * @param hash the hash code of the SISFile
     * @return the {@link SISDatabaseFileInfo} object. Can be <code>null</code>!
     */
    public synchronized SISDatabaseFileInfo createNewFileForDownload(Context context, String url, String hash) {
        SISDatabaseFileInfo result = null;

        Cursor cursor = null;
        SISStorageManagerDB dbHelper = null;
        SQLiteDatabase database = null;
        try {
            dbHelper = new SISStorageManagerDB(context, DATABASE_FILE, null, DATABASE_VERSION);
            database = dbHelper.getWritableDatabase();
            // The insert and the read-back run in one transaction, so the returned entry is the
            // row written by this call. The new row starts as DOWNLOADING, while createFileEntry
            // starts rows as NOT_EXISTS.
            database.beginTransaction();

            ContentValues cv = new ContentValues();
            long time = System.currentTimeMillis();
            cv.put(COLUMN_LAST_ACCESS_TIME, time);
            cv.put(COLUMN_CREATION_TIME, time);
            cv.put(COLUMN_FILE_STATUS, SISFileStatus.DOWNLOADING.getValue());
            cv.put(COLUMN_URL, url);
            cv.put(COLUMN_FILE_HASH, hash);
            // Unlike createFileEntry, this insert throws on a constraint violation. The catch
            // below then logs it, and the method returns null.
            long rowId = database.insertOrThrow(TABLE_SIS_FILES, null, cv);

            // The query is built from the row id that insertOrThrow just returned.
            String query = SISStorageManagerDBSelectProcedures.selectFilesWithId(rowId);
            cursor = database.rawQuery(query, null);
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                result = cursorToSISBinaryFileInfo(cursor);
            }

            // The transaction is committed only when both the insert and the read-back complete
            // without an exception. A missing row still commits, with result left null.
            database.setTransactionSuccessful();
            database.endTransaction();

        } catch (Exception e) {
            SISLog.e(SISManager.GetSISConnectionManager(), e);
        } finally {
            // Resources close in reverse order of opening: cursor, database, then helper. Each
            // close has its own try so one failure does not skip the rest.
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {
                    SISLog.e(SISManager.GetSISConnectionManager(), e);
                }
            }
            if (database != null) {
                try {
                    if (database.inTransaction()) {
                        database.endTransaction();
                    }
                    database.close();
                } catch (Exception e) {
                    SISLog.e(SISManager.GetSISConnectionManager(), e);
                }
            }
            if (dbHelper != null) {
                try {
                    dbHelper.close();
                } catch (Exception e) {
                    SISLog.e(SISManager.GetSISConnectionManager(), e);
                }
            }
        }
        // -1 is logged as the id when no entry was read back.
        SISLog.v(SISManager.GetSISConnectionManager(), "DB: createNewFileForDownload(): url[%s], status[%b], rowId[%d]", url, result != null, result != null ? result.getId() : -1);
        return result;
    }

    // -------------------------------------------------------------------------------------
    // private functions

    /**
     * Update files in the database with a new {@link ContentValues} object and a given WHERE clause.
     * 
     * @param context The Android context for using the database
     * @param values Values to write in the database
     * @param whereClause The selection for writing the values
     * @return Number of affected files
     */
    private synchronized int updateFiles(Context context, ContentValues values, String whereClause) {
        SISStorageManagerDB dbHelper = null;
        SQLiteDatabase database = null;
        // Stays 0 when opening the database or the update throws, so callers cannot tell a failure
        // from a WHERE clause that matched no rows.
        int result = 0;
        try {
            dbHelper = new SISStorageManagerDB(context, DATABASE_FILE, null, DATABASE_VERSION);
            database = dbHelper.getWritableDatabase();
            result = database.update(TABLE_SIS_FILES, values, whereClause, null);
        } catch (Exception e) {
            SISLog.e(SISManager.GetSISConnectionManager(), e);
        } finally {
            if (database != null) {
                try {
                    database.close();
                } catch (Exception e) {
                    SISLog.e(SISManager.GetSISConnectionManager(), e);
                }
            }
            if (dbHelper != null) {
                try {
                    dbHelper.close();
                } catch (Exception e) {
                    SISLog.e(SISManager.GetSISConnectionManager(), e);
                }
            }
        }
        return result;
    }

    /**
     * Removes a file entry from the database with the given whereClause.
     * 
     * @param context The Android context for using the database
     * @param whereClause The where clause of entries to remove
     * @return Number of affected entries
     */
    private synchronized int removeFiles(Context context, String whereClause) {
        SISStorageManagerDB dbHelper = null;
        SQLiteDatabase database = null;
        // Stays 0 on any exception, the same as when no row matched.
        int result = 0;
        try {
            dbHelper = new SISStorageManagerDB(context, DATABASE_FILE, null, DATABASE_VERSION);
            database = dbHelper.getWritableDatabase();
            result = database.delete(TABLE_SIS_FILES, whereClause, null);
        } catch (Exception e) {
            SISLog.e(SISManager.GetSISConnectionManager(), e);
        } finally {
            if (database != null) {
                try {
                    database.close();
                } catch (Exception e) {
                    SISLog.e(SISManager.GetSISConnectionManager(), e);
                }
            }
            if (dbHelper != null) {
                try {
                    dbHelper.close();
                } catch (Exception e) {
                    SISLog.e(SISManager.GetSISConnectionManager(), e);
                }
            }
        }
        return result;
    }

    /**
     * Executes a database query for getting a result set with several file information entries.
     * 
     * @param context The Android context for using the database
     * @param query The database query
     * @return A list of files matching to the given query
     */
    private synchronized List<SISDatabaseFileInfo> getFiles(Context context, String query) {
        // Starts as an empty list, never null, so a failed query or an empty table both return an
        // empty list.
        List<SISDatabaseFileInfo> result = new ArrayList<SISDatabaseFileInfo>();

        Cursor cursor = null;
        SISStorageManagerDB dbHelper = null;
        SQLiteDatabase database = null;
        try {
            dbHelper = new SISStorageManagerDB(context, DATABASE_FILE, null, DATABASE_VERSION);
            // Reads only need a readable connection. The write paths use getWritableDatabase.
            database = dbHelper.getReadableDatabase();
            cursor = database.rawQuery(query, null);
            // The count is read once before the loop, so the loop visits exactly that many rows.
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                int count = cursor.getCount();
                for (int i = 0; i < count; i++) {
                    try {
                        result.add(cursorToSISBinaryFileInfo(cursor));
                    } catch (Exception e) {
                        SISLog.e(SISManager.GetSISConnectionManager(), e);
                    } finally {
                        // The cursor advances in finally, so a row that fails conversion is logged
                        // and skipped instead of being read again or ending the loop.
                        cursor.moveToNext();
                    }
                }
            }
        } catch (Exception e) {
            SISLog.e(SISManager.GetSISConnectionManager(), e);
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {
                    SISLog.e(SISManager.GetSISConnectionManager(), e);
                }
            }
            if (database != null) {
                try {
                    database.close();
                } catch (Exception e) {
                    SISLog.e(SISManager.GetSISConnectionManager(), e);
                }
            }
            if (dbHelper != null) {
                try {
                    dbHelper.close();
                } catch (Exception e) {
                    SISLog.e(SISManager.GetSISConnectionManager(), e);
                }
            }
        }
        return result;
    }

    /**
     * Converts a cursor object to a {@link SISDatabaseFileInfo} object.
     * 
     * @param cursor The cursor to convert
     * @return The converted {@link SISDatabaseFileInfo} object
     */
    private synchronized SISDatabaseFileInfo cursorToSISBinaryFileInfo(Cursor cursor) {
        // Columns are looked up by name, so the query must select every one of these columns.
        int id = cursor.getInt(cursor.getColumnIndex(COLUMN_ID));
        String url = cursor.getString(cursor.getColumnIndex(COLUMN_URL));
        String hash = cursor.getString(cursor.getColumnIndex(COLUMN_FILE_HASH));

        SISDatabaseFileInfo.Builder builder = new SISDatabaseFileInfo.Builder(id, url, hash);
        // Times are stored as epoch milliseconds and turned back into Date here.
        builder.creationTime(new Date(cursor.getLong(cursor.getColumnIndex(COLUMN_CREATION_TIME))));
        builder.lastAccessTime(new Date(cursor.getLong(cursor.getColumnIndex(COLUMN_LAST_ACCESS_TIME))));
        // The stored int is mapped back through SISFileStatus.fromInt.
        SISFileStatus status = SISFileStatus.fromInt(cursor.getInt(cursor.getColumnIndex(COLUMN_FILE_STATUS)));
        builder.fileStatus(status);

        return builder.build();
    }

    private static final String DATABASE_FILE                        = "de.dalnovan.sisframework.sisstoragemanager.db";
    /**
     * Every method passes this version together with DATABASE_FILE when it opens the helper.
     */
    private static final int    DATABASE_VERSION                     = 4;
    private static final String TABLE_SIS_FILES                      = "binary_files";
    private static final String COLUMN_ID                            = "_id";
    private static final String COLUMN_URL                           = "url";
    private static final String COLUMN_FILE_HASH                     = "hash";
    private static final String COLUMN_CREATION_TIME                 = "create_time";
    private static final String COLUMN_LAST_ACCESS_TIME              = "access_time";
    private static final String COLUMN_FILE_STATUS                   = "file_status";

    /**
     * Each clause ends with an operator, and the caller appends the value. Text values must be
     * escaped first, as removeFile does.
     */
    private static final String WHERE_CLAUSE_URL_IS_EXACTLY          = COLUMN_URL + " = ";
    private static final String WHERE_CLAUSE_FILE_STATUS_EXACTLY     = COLUMN_FILE_STATUS + " = ";
    private static final String WHERE_CLAUSE_LAST_ACCESS_BEFORE      = COLUMN_LAST_ACCESS_TIME + " < ";
    private static final String WHERE_CLAUSE_ID_IS_EXACTLY           = COLUMN_ID + " = ";
}
