/*
 * Keeps a queue of statistic objects in the "upload_data" table of a SQLite database and moves
 * each row through two status values: stored at 0, switched to 1 when handed out for upload, then
 * either deleted while at 1 or reset to 0. Every method opens its own database helper and
 * connection and closes both in a finally block, so the database file is the only state the calls
 * share. Rows are deleted only when they are at status 1, which only getAllItemsForUpload sets, so
 * it must run before removeUploaded can remove anything. Errors are logged and turned into an
 * empty list, -1 or false instead of being thrown.
 */
package de.dalnovan.sisframework.sfl.mapping;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import de.dalnovan.sisframework.internal.log.SISLog;
import de.dalnovan.sisframework.sfl.mapping.data.SISMapStatisticData;
import de.dalnovan.sisframework.utils.ObjectSerializerUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Kleine Hilfsklasse mit DB Funktionen zum Verwalten der Statistikdaten.
 */
class SISMappingSFLLibraryDBStatisticsHelper {

    //CHECKSTYLE:OFF
    private static final int STATUS_FOR_UPLOADING = 0;

    /**
     * Status 1 marks rows already handed out by getAllItemsForUpload; only rows with this value
     * are deleted by removeUploaded.
     */
    private static final int STATUS_IN_UPLOADING = 1;

    private static final String SELECT_ALL = String.format(Locale.US, "SELECT * FROM %s", "upload_data"); // = "SELECT * FROM upload_data"

    private static final String FOR_UPLOAD_COUNT = String.format(Locale.US, "SELECT COUNT(*) FROM %s WHERE %s = %d", "upload_data", "status", STATUS_FOR_UPLOADING); // = "SELECT COUNT(*) FROM upload_data WHERE status = 0"
    //CHECKSTYLE:ON

    /*
     * Mitglieder
     */
    private Context mContext;

    /**
     * Used only as the first argument to SISLog when logging errors and debug output.
     */
    private SISMappingSFLLibraryImpl mMappingLibrary;

    /**
     * The context is kept so that each method can open a fresh database helper with it; no
     * connection is held between calls.
     */
    public SISMappingSFLLibraryDBStatisticsHelper(Context xiContext, SISMappingSFLLibraryImpl xiMappingLibrary) {
        mContext = xiContext;
        this.mMappingLibrary = xiMappingLibrary;
    }

    /**
     * Holt alle Daten aus der DB, setzt deren Status auf # in Upload # und übergibt diese als Liste
     *
     * @return - eine Liste mit SISMapStatisticData - Objekten. Fehler = Liste hat die Größe 0
     */
    synchronized public List<SISMapStatisticData> getAllItemsForUpload() {
        List<SISMapStatisticData> vResult;

        SQLiteDatabase vDB = null;
        SISMappingSFLLibraryDB vObjectHelper = null;
        Cursor vCursor = null;

        try {
            // The list is created inside the try so that a failure at any later step can replace
            // it with a fresh empty list in the catch.
            vResult = new ArrayList<SISMapStatisticData>();
            vObjectHelper = new SISMappingSFLLibraryDB(mContext, SISMappingSFLLibraryDBModel.DB_NAME, null, SISMappingSFLLibraryDBModel.DB_VERSION);
            vDB = vObjectHelper.getWritableDatabase();
            // The read and the status change run in one transaction, so the rows returned and the
            // rows marked 1 come from the same snapshot.
            vDB.beginTransaction();
            // The query has no status filter, so rows already at status 1 from an earlier call are
            // returned again together with new status 0 rows.
            vCursor = vDB.rawQuery(SELECT_ALL, null);
            // On an empty table the loop is skipped, but the status update below still runs and
            // affects 0 rows.
            if (vCursor != null && vCursor.getCount() > 0) {
                if (vCursor.moveToFirst()) {
                    do {
                        vResult.add(cursorToSISMapStatisticData(vCursor));
                    } while (vCursor.moveToNext());
                }
            }

            ContentValues vStatusToInUpdate = new ContentValues();
            vStatusToInUpdate.put("status", STATUS_IN_UPLOADING);
            // With a null where clause every row in the table is set to status 1, not only the
            // rows that were read.
            vDB.update("upload_data", vStatusToInUpdate, null, null);
            // If anything above throws, this is never reached, so endTransaction in the finally
            // rolls the status change back and the rows stay at 0 while an empty list is returned.
            vDB.setTransactionSuccessful();
        } catch (Exception e) {
            vResult = new ArrayList<SISMapStatisticData>();
            SISLog.e(mMappingLibrary, e);
        } finally {
            if (vCursor != null) {
                try {
                    vCursor.close();
                } catch (Exception e) {
                    SISLog.e(mMappingLibrary, e);
                }
            }

            if (vDB != null) {
                try {
                    // Commits when setTransactionSuccessful was called and rolls back otherwise;
                    // it has to run before close.
                    vDB.endTransaction();
                    vDB.close();
                } catch (Exception e) {
                    SISLog.e(mMappingLibrary, e);
                }
            }

            if (vObjectHelper != null) {
                try {
                    vObjectHelper.close();
                } catch (Exception e) {
                    SISLog.e(mMappingLibrary, e);
                }
            }
        }

        SISLog.d(mMappingLibrary, "DB: getAllItemsForUpload(): size[%d]", vResult.size());

        return vResult;
    }

    /**
     * Setzt den Status aller Daten auf # fuer Upload #
     *
     * @return - Anzahl betroffener Items in der DB. Fehler = -1
     */
    synchronized public int returnAllForUpload() {
        // -1 is returned only when opening the database or the update fails; on an empty table
        // update returns 0.
        int vResult = -1;
        SQLiteDatabase vDB = null;
        SISMappingSFLLibraryDB vObjectHelper = null;
        try {
            vObjectHelper = new SISMappingSFLLibraryDB(mContext, SISMappingSFLLibraryDBModel.DB_NAME, null, SISMappingSFLLibraryDBModel.DB_VERSION);
            vDB = vObjectHelper.getWritableDatabase();
            ContentValues vPreUpload = new ContentValues();
            vPreUpload.put("status", STATUS_FOR_UPLOADING);
            // Every row is set back to status 0 whatever its current status, so they are all
            // counted by getSizeOfBufferQueue and returned by the next getAllItemsForUpload.
            vResult = vDB.update("upload_data", vPreUpload, null, null);
        } catch (Exception e) {
            SISLog.e(mMappingLibrary, e);
        } finally {
            if (vDB != null) {
                try {
                    vDB.close();
                } catch (Exception e) {
                    SISLog.e(mMappingLibrary, e);
                }
            }

            if (vObjectHelper != null) {
                try {
                    vObjectHelper.close();
                } catch (Exception e) {
                    SISLog.e(mMappingLibrary, e);
                }
            }
        }

        SISLog.d(mMappingLibrary, "DB: returnAllForUpload(): result[%d]", vResult);

        return vResult;
    }

    /**
     * Löscht alle Daten, deren Status 1 ist (# in Upload #)
     *
     * @return - Anzahl gelöschter Items in der DB. Fehler = -1
     */
    synchronized public int removeUploaded() {
        int vResult = -1;
        SQLiteDatabase vDB = null;
        SISMappingSFLLibraryDB vObjectHelper = null;
        try {
            vObjectHelper = new SISMappingSFLLibraryDB(mContext, SISMappingSFLLibraryDBModel.DB_NAME, null, SISMappingSFLLibraryDBModel.DB_VERSION);
            vDB = vObjectHelper.getWritableDatabase();
            // The where clause is formatted as "status = 1", so rows stored after the last
            // getAllItemsForUpload (status 0) are kept.
            vResult = vDB.delete("upload_data", String.format(Locale.US, "%s = %d", "status", STATUS_IN_UPLOADING), null);
        } catch (Exception e) {
            SISLog.e(mMappingLibrary, e);
        } finally {
            if (vDB != null) {
                try {
                    vDB.close();
                } catch (Exception e) {
                    SISLog.e(mMappingLibrary, e);
                }
            }

            if (vObjectHelper != null) {
                try {
                    vObjectHelper.close();
                } catch (Exception e) {
                    SISLog.e(mMappingLibrary, e);
                }
            }
        }
        SISLog.d(mMappingLibrary, "DB: removeUploaded(): result[%d]", vResult);

        return vResult;
    }

    /**
     * Speichert ein persistentes SISMapStatisticData - Objekt in die DB
     *
     * @param xiTeamSensingData - SISMapStatisticData Objekt
     * @return - true = erfolgreich gespeichert, false = Fehler
     */
    synchronized public boolean storeSISMapStatisticData(SISMapStatisticData xiTeamSensingData) {
        boolean vResult = false;
        SQLiteDatabase vDB = null;
        SISMappingSFLLibraryDB vObjectHelper = null;
        try {
            vObjectHelper = new SISMappingSFLLibraryDB(mContext, SISMappingSFLLibraryDBModel.DB_NAME, null, SISMappingSFLLibraryDBModel.DB_VERSION);
            vDB = vObjectHelper.getWritableDatabase();
            ContentValues vCVValues = new ContentValues();
            vCVValues.put("status", STATUS_FOR_UPLOADING);
            // The object is stored as a serialized byte array in the "object" blob column, which
            // cursorToSISMapStatisticData reads back.
            vCVValues.put("object", ObjectSerializerUtils.objectToByteArray(xiTeamSensingData));
            // insertOrThrow throws on a failed insert, so a failure normally reaches the catch and
            // leaves the result false; the -1 check covers a -1 return.
            if (vDB.insertOrThrow("upload_data", null, vCVValues) != -1) {
                vResult = true;
            }
        } catch (Exception e) {
            SISLog.e(mMappingLibrary, e);
        } finally {
            if (vDB != null) {
                try {
                    vDB.close();
                } catch (Exception e) {
                    SISLog.e(mMappingLibrary, e);
                }
            }

            if (vObjectHelper != null) {
                try {
                    vObjectHelper.close();
                } catch (Exception e) {
                    SISLog.e(mMappingLibrary, e);
                }
            }
        }

        SISLog.d(mMappingLibrary, "DB: storeSISTeamSensingData(): result[%b]", vResult);

        return vResult;
    }

    /**
     * Liefert die aktuelle Anzahl der Daten, die für einen Upload bereit stehen
     *
     * @return die aktuelle Anzahl der Daten, die für einen Upload bereit stehen; Fehler = -1
     */
    public int getSizeOfBufferQueue() {
        int vResult = -1;
        SQLiteDatabase vDB = null;
        SISMappingSFLLibraryDB vObjectHelper = null;
        try {
            vObjectHelper = new SISMappingSFLLibraryDB(mContext, SISMappingSFLLibraryDBModel.DB_NAME, null, SISMappingSFLLibraryDBModel.DB_VERSION);
            vDB = vObjectHelper.getWritableDatabase();
            long vCount;
            // Counts only status 0 rows, so rows marked 1 by getAllItemsForUpload but not yet
            // deleted or reset are not included.
            vCount = DatabaseUtils.longForQuery(vDB, FOR_UPLOAD_COUNT, null);
            // The long count is narrowed to int; for example a count of 42 returns 42.
            vResult = (int) vCount;
        } catch (Exception e) {
            SISLog.e(mMappingLibrary, e);
        } finally {
            if (vDB != null) {
                try {
                    vDB.close();
                } catch (Exception e) {
                    SISLog.e(mMappingLibrary, e);
                }
            }

            if (vObjectHelper != null) {
                try {
                    vObjectHelper.close();
                } catch (Exception e) {
                    SISLog.e(mMappingLibrary, e);
                }
            }
        }

        SISLog.d(mMappingLibrary, "DB: getSizeOfBufferQueue(): result[%d]", vResult);

        return vResult;
    }

    /**
     * Konvertiert einen Datensatz (Zeile, Row) eines Cursors in ein SISMapStatisticData - Objekt und gibt es zurück
     *
     * @param xiCursor - Cursor, positioniert auf dem zu konvertierenden Datensatz
     * @return - ein SISMapStatisticData - Objekt
     */
    synchronized private SISMapStatisticData cursorToSISMapStatisticData(Cursor xiCursor) {
        SISMapStatisticData vResult = null;

        // Reads the blob in the "object" column of the current row and deserializes it; if that
        // throws or the cast fails, the exception reaches the catch in getAllItemsForUpload, which
        // returns an empty list.
        vResult = (SISMapStatisticData) ObjectSerializerUtils.byteArrayToObject(xiCursor.getBlob(xiCursor.getColumnIndex("object")));

        return vResult;
    }

    /**
     * Runs SQLite's VACUUM, which rebuilds the database file and frees space left by deleted rows.
     * SQLite does not allow VACUUM inside an open transaction, and this method opens none. Any
     * failure is logged and nothing is returned.
     */
    synchronized public void vacuum() {
        SQLiteDatabase vDB = null;
        SISMappingSFLLibraryDB vObjectHelper = null;

        SISLog.d(mMappingLibrary, "DB: vacuum()");

        try {
            vObjectHelper = new SISMappingSFLLibraryDB(mContext, SISMappingSFLLibraryDBModel.DB_NAME, null, SISMappingSFLLibraryDBModel.DB_VERSION);

            vDB = vObjectHelper.getWritableDatabase();
            vDB.execSQL("VACUUM");
        } catch (Exception e) {
            SISLog.e(mMappingLibrary, e);
        } finally {
            if (vDB != null) {
                try {
                    vDB.close();
                } catch (Exception e) {
                    SISLog.e(mMappingLibrary, e);
                }
            }

            if (vObjectHelper != null) {
                try {
                    vObjectHelper.close();
                } catch (Exception e) {
                    SISLog.e(mMappingLibrary, e);
                }
            }
        }
    }

}
