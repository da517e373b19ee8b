/*
 * Opens the app's SQLite file through SQLiteOpenHelper as a process wide singleton and creates the
 * reports table on first open. Its one ReportDao shares this helper for every read and write.
 */
package de.dalnovan.siscommand.data.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's own database: the reports of the outbox.
 */
public class SISDatabase extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "siscommand.db";
    private static final int DATABASE_VERSION = 1;

    /**
     * Package private, so ReportDao builds its SQL from the same names.
     */
    static final String TABLE_REPORTS = "reports";
    static final String COLUMN_UID = "uid";
    static final String COLUMN_TITLE = "title";
    static final String COLUMN_BODY = "body";
    /** Lists of images are stored as JSON text. */
    static final String COLUMN_AUDIOS = "audios";
    static final String COLUMN_IMAGES = "images";
    static final String COLUMN_CREATED = "created";
    static final String COLUMN_LONGITUDE = "longitude";
    static final String COLUMN_LATITUDE = "latitude";

    private static SISDatabase sInstance;

    /**
     * Created with this helper during construction; ReportDao only keeps the reference, so no
     * database is opened yet.
     */
    private final ReportDao mReportDao = new ReportDao(this);

    private SISDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public static synchronized SISDatabase getInstance(Context context) {
        if (sInstance == null) {
            // The application context keeps the singleton from holding an activity alive.
            sInstance = new SISDatabase(context.getApplicationContext());
        }
        return sInstance;
    }

    public ReportDao reportDao() {
        return mReportDao;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The uid is the primary key, which the replace on conflict in ReportDao.insert relies on;
        // created is an INTEGER of epoch milliseconds.
        db.execSQL("CREATE TABLE " + TABLE_REPORTS + " ("
                + COLUMN_UID + " TEXT PRIMARY KEY NOT NULL, "
                + COLUMN_TITLE + " TEXT, "
                + COLUMN_BODY + " TEXT, "
                + COLUMN_AUDIOS + " TEXT, "
                + COLUMN_IMAGES + " TEXT, "
                + COLUMN_CREATED + " INTEGER, "
                + COLUMN_LONGITUDE + " REAL, "
                + COLUMN_LATITUDE + " REAL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // There is only version 1.
    }
}
