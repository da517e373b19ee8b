/*
 * Maps ReportEntry objects to rows of the reports table and back, storing the image and audio
 * lists as Gson JSON text. Each read returns a QueryLiveData that runs its query on the shared
 * disk IO executor when it gains an observer. While observed it sits in mObservedQueries, and
 * insert and delete refresh every member after writing, so observers see the new rows. Unobserved
 * queries are not refreshed but query again when they become active.
 */
package de.dalnovan.siscommand.data.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.lifecycle.LiveData;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import de.dalnovan.siscommand.utilities.AppExecutors;
import de.dalnovan.sisframework.sfl.command.data.SISReportImage;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Reads and writes the reports table. Reads are LiveData that query again after every write while
 * they are observed. Writes run on the calling thread.
 */
public class ReportDao {

    /**
     * Gson needs the full generic type so the JSON array reads back as a list of SISReportImage
     * rather than of maps; both list columns use it.
     */
    private static final Type IMAGE_LIST_TYPE = new TypeToken<List<SISReportImage>>() {}.getType();

    private final SISDatabase mDatabase;
    private final Gson mGson = new Gson();
    /**
     * A concurrent set, because LiveData adds and removes itself on the main thread while writes
     * iterate the set from worker threads.
     */
    private final Set<QueryLiveData<?>> mObservedQueries = ConcurrentHashMap.newKeySet();

    ReportDao(SISDatabase database) {
        mDatabase = database;
    }

    /**
     * Stores the entry, replacing one with the same uid.
     */
    public void insert(ReportEntry entry) {
        ContentValues values = new ContentValues();
        values.put(SISDatabase.COLUMN_UID, entry.getUid());
        values.put(SISDatabase.COLUMN_TITLE, entry.getTitle());
        values.put(SISDatabase.COLUMN_BODY, entry.getBody());
        values.put(SISDatabase.COLUMN_AUDIOS, mGson.toJson(entry.getAudios(), IMAGE_LIST_TYPE));
        values.put(SISDatabase.COLUMN_IMAGES, mGson.toJson(entry.getImages(), IMAGE_LIST_TYPE));
        values.put(SISDatabase.COLUMN_CREATED, entry.getCreated());
        values.put(SISDatabase.COLUMN_LONGITUDE, entry.getLongitude());
        values.put(SISDatabase.COLUMN_LATITUDE, entry.getLatitude());
        // CONFLICT_REPLACE removes the row with the same uid primary key and inserts this one, so
        // storing an entry twice keeps one row.
        mDatabase.getWritableDatabase().insertWithOnConflict(SISDatabase.TABLE_REPORTS, null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
        notifyChanged();
    }

    public void delete(String uid) {
        // The uid is bound as an argument; when no row matches, nothing is deleted but observers
        // are still refreshed.
        mDatabase.getWritableDatabase().delete(SISDatabase.TABLE_REPORTS, SISDatabase.COLUMN_UID + " = ?",
                new String[]{uid});
        notifyChanged();
    }

    /**
     * All reports, the newest first.
     */
    public LiveData<List<ReportEntry>> getAll() {
        // A null selection reads every row.
        return new QueryLiveData<>(() -> query(null, null));
    }

    /**
     * The report with this uid; nothing is delivered while there is none.
     */
    public LiveData<ReportEntry> getByUid(String uid) {
        return new QueryLiveData<>(() -> {
            List<ReportEntry> entries = query(SISDatabase.COLUMN_UID + " = ?", new String[]{uid});
            // The uid is the primary key, so at most one row matches.
            return entries.isEmpty() ? null : entries.get(0);
        });
    }

    private List<ReportEntry> query(String selection, String[] selectionArgs) {
        List<ReportEntry> entries = new ArrayList<>();
        // Try-with-resources closes the cursor even when getColumnIndexOrThrow throws for a
        // missing column.
        try (Cursor cursor = mDatabase.getReadableDatabase().query(SISDatabase.TABLE_REPORTS, null, selection,
                selectionArgs, null, null, SISDatabase.COLUMN_CREATED + " DESC")) {
            while (cursor.moveToNext()) {
                entries.add(new ReportEntry(
                        cursor.getString(cursor.getColumnIndexOrThrow(SISDatabase.COLUMN_UID)),
                        cursor.getString(cursor.getColumnIndexOrThrow(SISDatabase.COLUMN_TITLE)),
                        cursor.getString(cursor.getColumnIndexOrThrow(SISDatabase.COLUMN_BODY)),
                        mGson.fromJson(cursor.getString(cursor.getColumnIndexOrThrow(SISDatabase.COLUMN_AUDIOS)), IMAGE_LIST_TYPE),
                        mGson.fromJson(cursor.getString(cursor.getColumnIndexOrThrow(SISDatabase.COLUMN_IMAGES)), IMAGE_LIST_TYPE),
                        cursor.getLong(cursor.getColumnIndexOrThrow(SISDatabase.COLUMN_CREATED)),
                        cursor.getDouble(cursor.getColumnIndexOrThrow(SISDatabase.COLUMN_LONGITUDE)),
                        cursor.getDouble(cursor.getColumnIndexOrThrow(SISDatabase.COLUMN_LATITUDE))));
            }
        }
        return entries;
    }

    private void notifyChanged() {
        for (QueryLiveData<?> liveData : mObservedQueries) {
            liveData.refresh();
        }
    }

    /**
     * Runs its query on the disk IO executor when it becomes observed and after each write.
     */
    private class QueryLiveData<T> extends LiveData<T> {
        private final Callable<T> mQuery;

        QueryLiveData(Callable<T> query) {
            mQuery = query;
        }

        @Override
        protected void onActive() {
            // Registering before the first refresh means a write during that query still triggers
            // another refresh.
            mObservedQueries.add(this);
            refresh();
        }

        @Override
        protected void onInactive() {
            mObservedQueries.remove(this);
        }

        void refresh() {
            AppExecutors.getInstance().diskIO().execute(() -> {
                try {
                    T value = mQuery.call();
                    // A null result, e.g. getByUid with no match, is skipped, so observers keep
                    // the last value; postValue hands the value to the main thread.
                    if (value != null) {
                        postValue(value);
                    }
                } catch (Exception e) {
                    // A failed query is only printed; observers get no new value.
                    e.printStackTrace();
                }
            });
        }
    }
}
