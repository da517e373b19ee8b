/*
 * Wraps ReportDao for the app: writes are posted to the disk IO executor of the AppExecutors it
 * was created with, and reads return the DAO's LiveData, which run their queries on a background
 * thread themselves.
 */
package de.dalnovan.siscommand.data;

import androidx.lifecycle.LiveData;

import de.dalnovan.siscommand.data.database.ReportDao;
import de.dalnovan.siscommand.data.database.ReportEntry;
import de.dalnovan.siscommand.utilities.AppExecutors;

import java.util.List;

/**
 * The one access to the stored reports. Writes run on the disk IO executor, so they may be called
 * from the main thread.
 */
public class Repository {

    private static Repository sInstance;

    private final AppExecutors mExecutors;
    private final ReportDao mReportDao;

    private Repository(AppExecutors executors, ReportDao reportDao) {
        mExecutors = executors;
        mReportDao = reportDao;
    }

    /**
     * The first call fixes the executors and DAO; later calls return that instance and ignore
     * their arguments.
     */
    public static synchronized Repository getInstance(AppExecutors executors, ReportDao reportDao) {
        if (sInstance == null) {
            sInstance = new Repository(executors, reportDao);
        }
        return sInstance;
    }

    public void insertReportEntry(ReportEntry reportEntry) {
        mExecutors.diskIO().execute(() -> mReportDao.insert(reportEntry));
    }

    public void deleteReportEntry(String uid) {
        mExecutors.diskIO().execute(() -> mReportDao.delete(uid));
    }

    /**
     * Newest first; while observed, the list is delivered again after each insert or delete.
     */
    public LiveData<List<ReportEntry>> getAllReportEntries() {
        return mReportDao.getAll();
    }

    public LiveData<ReportEntry> getReportEntry(String uid) {
        return mReportDao.getByUid(uid);
    }
}
