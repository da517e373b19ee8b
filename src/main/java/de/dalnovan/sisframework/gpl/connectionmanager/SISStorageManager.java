/*
 * Stores downloaded files in a private app directory, naming each file by Utils.hash of its URL,
 * and tracks each URL's state (DOWNLOADING, READY, NOT_EXISTS) through
 * SISStorageManagerDBFileHelper. initialize must run first: it sets the context and root
 * directory, vacuums the database and registers a deletions listener. Until then every instance
 * method except release and isInitialized returns NOT_INITIALIZED. A download goes from
 * getSISOutputFileForDownload, which creates a DOWNLOADING entry, to commitSISOutpuFileDownload,
 * which marks it ready, and is then read through getSISInputFileForRead. removeFile,
 * removePartialFiles and removeOldFiles delete the disk file before the database rows, and the
 * instance methods synchronize on the manager.
 */
package de.dalnovan.sisframework.gpl.connectionmanager;

import android.content.Context;

import de.dalnovan.sisframework.DataType;
import de.dalnovan.sisframework.OnDataTypeListener;
import de.dalnovan.sisframework.SISStatus;
import de.dalnovan.sisframework.internal.log.SISLog;
import de.dalnovan.sisframework.utils.Utils;

import java.io.File;
import java.sql.Date;
import java.util.List;

/**
 * Keeps downloaded binary files on disk and tracks them in a database.
 */
class SISStorageManager {

    /**
     * Passed to Context.getDir with MODE_PRIVATE, so every hashed file name resolves inside this
     * one app-private directory.
     */
    private static final String DIR_NAME = "SISStorageManager";
    /**
     * The {@link Context}
     */
    private Context mContext;
    /**
     * The {@link SISConnectionManagerImpl}
     */
    private SISConnectionManagerImpl mConnectionManager;
    /**
     * The root directory
     */
    private File mRootDir;
    /**
     * True if the storage manager has been initialized
     */
    private boolean mIsInitialized = false;
    /**
     * A {@link SISBinaryDeletionsDataType} instance
     */
    private static SISBinaryDeletionsDataType mSISBinaryDeletionsDataType;
    /**
     * A {@link OnDataTypeListener} registered for the SISBinaryDeletionsDataType
     */
    private OnDataTypeListener mOnDataTypeListener = new OnDataTypeListener() {

        // Data types other than the deletions singleton are ignored. Each listed entry is treated
        // as a URL and passed to removeFile, whose returned status is discarded.
        @Override
        public void onDataTypeAvailable(DataType dataType) {
            if (SISStorageManager.getSISBinaryDeletionsDataType().equals(dataType)) {
                SISLog.v(mConnectionManager, "SM: onDataTypeAvailable(): SISBinaryDeletionsDataType");
                // The payload is read back from the connection manager rather than taken from the
                // callback argument. A null result means there is nothing to delete.
                SISBinaryDeletionsDataType.Files files = SISBinaryDeletionsDataType.getFiles(
                        mConnectionManager.getData(SISStorageManager.getSISBinaryDeletionsDataType()));
                if (files != null) {
                    for (String file : files) {
                        SISLog.v(mConnectionManager, "SM: onDataTypeAvailable(): file[%s]", file);
                        removeFile(file);
                    }
                } else {
                    SISLog.v(mConnectionManager, "SM: onDataTypeAvailable(): no files for deletion");
                }
            }
        }
    };

    /**
     * Constructor
     * @param connectionManager A {@link SISConnectionManagerImpl}
     */
    public SISStorageManager(SISConnectionManagerImpl connectionManager) {
        mConnectionManager = connectionManager;
        mIsInitialized = false;
    }

    /**
     * Returns a singleton instance of a {@link SISBinaryDeletionsDataType}
     * @return A {@link SISBinaryDeletionsDataType} instance
     */
    public static synchronized SISBinaryDeletionsDataType getSISBinaryDeletionsDataType() {
        // Lazily created under the class lock, so all managers register, unregister and compare
        // against the same object.
        if (mSISBinaryDeletionsDataType == null) {
            mSISBinaryDeletionsDataType = new SISBinaryDeletionsDataType();
        }

        return mSISBinaryDeletionsDataType;
    }

    /**
     * Initialize the storage manager
     * @param context A {@link Context}
     * @return A {@link SISStatus}
     */
    public synchronized SISStatus initialize(Context context) {
        SISLog.v(mConnectionManager, "SM: initialize()");
        // Only the application context is stored, so the kept reference does not depend on the
        // lifetime of the caller's context.
        mContext = context.getApplicationContext();
        mRootDir = context.getDir(DIR_NAME, Context.MODE_PRIVATE);

		/* Execute vacuum */
        SISStorageManagerDBFileHelper dbfh = new SISStorageManagerDBFileHelper();
        // The vacuum runs on every initialize, before the manager is marked usable.
        dbfh.vacuum(mContext);

        mIsInitialized = true;

        // Registration happens after mIsInitialized is set, so a callback that removes files finds
        // the manager already initialized.
        mConnectionManager.registerDataTypeListener(getSISBinaryDeletionsDataType(), mOnDataTypeListener);

        return SISStatus.OK;
    }

    /**
     * Release the storage manager
     * @return A {@link SISStatus}
     */
    public synchronized SISStatus release() {
        SISLog.v(mConnectionManager, "SM: release()");
        // The listener is removed before the fields are cleared, so later deletion callbacks no
        // longer reach this manager.
        mConnectionManager.unregisterDataTypeListener(getSISBinaryDeletionsDataType(), mOnDataTypeListener);

        mContext = null;
        mRootDir = null;
        mIsInitialized = false;
        return SISStatus.OK;
    }

    /**
     * Check if the storage manager has been initialized
     * @return true if the storage manager has been initialized
     */
    public synchronized boolean isInitialized() {
        return mIsInitialized;
    }

    /**
     * Return a file identified by the given url
     * @param url The url to identify the file
     * @param ppFile An array to store the file
     * @return A {@link SISStatus}
     */
    public synchronized SISStatus getSISInputFileForRead(String url, SISInputFile[] ppFile) {
        // The out slot is cleared first, so on every non-OK return the caller sees null; ppFile
        // must have at least one element.
        ppFile[0] = null;

        if (!mIsInitialized) {
            return SISStatus.NOT_INITIALIZED;
        }

        SISStatus status = SISStatus.GENERAL_ERROR;

        SISStorageManagerDBFileHelper dbfh = new SISStorageManagerDBFileHelper();
        SISDatabaseFileInfo dbFileInfo = dbfh.getFileWithUrl(mContext, url);
        if (dbFileInfo != null) {

            // The database state decides first. Only a READY entry has its access time updated and
            // gets a file object built.
            switch (dbFileInfo.getFileStatus()) {
                case DOWNLOADING:
                    status = SISStatus.ALREADY_DOWNLOADING;
                    break;
                case NOT_EXISTS:
                    status = SISStatus.FILE_NOT_EXISTS;
                    break;
                case READY:
                    // The access time is written before the file check, so an entry counts as
                    // accessed even if the check below fails.
                    dbfh.updateFileAccessTime(mContext, dbFileInfo, new Date(System.currentTimeMillis()));
                    ppFile[0] = SISInputFile.fromSISDatabaseFileInfo(dbFileInfo, mRootDir);
                    if (ppFile[0] != null) {
                        // The state is re-checked on the file object built from the entry and the
                        // root directory. If fromSISDatabaseFileInfo returns null, status stays
                        // GENERAL_ERROR and the slot is cleared below.
                        switch (ppFile[0].getFileStatus()) {
                            case DOWNLOADING:
                                status = SISStatus.ALREADY_DOWNLOADING;
                                break;
                            case NOT_EXISTS:
                                status = SISStatus.FILE_NOT_EXISTS;
                                break;
                            case READY:
                                status = SISStatus.OK;
                                break;
                            default:
                                status = SISStatus.GENERAL_ERROR;
                        }
                    }

                    if (status != SISStatus.OK) {
                        ppFile[0] = null;
                    }
                    break;
                // Any other database state ends here. The logged status is still the initial
                // GENERAL_ERROR.
                default:
                    SISLog.w(mConnectionManager, "SM: getSISInputFileForRead(): url[%s], status[%s]", url,
                            status);
                    SISLog.w(mConnectionManager,
                            "SM: getSISInputFileForRead(): It is possible that the file does not belongs to the framework");
                    return SISStatus.GENERAL_ERROR;
            }
            SISLog.v(mConnectionManager, "SM: getSISInputFileForRead() url[%s], status[%s]", url, status);
            return status;
        }
        // Reached when no database entry exists for the URL.
        SISLog.w(mConnectionManager, "SM: getSISInputFileForRead(): url[%s], status[%s]", url, status);
        SISLog.w(mConnectionManager,
                "SM: getSISInputFileForRead(): It is possible that the file does not belongs to the framework");
        return SISStatus.GENERAL_ERROR;
    }

    /**
     * Add a file to the framework
     * @param url where the file is hosted
     * @return A {@link SISStatus}:
     *          {@link SISStatus#OK}
     *          {@link SISStatus#NOT_INITIALIZED}
     *          {@link SISStatus#GENERAL_ERROR}
     */
    public synchronized SISStatus addFileToFramework(String url) {
        if (!mIsInitialized) {
            return SISStatus.NOT_INITIALIZED;
        }

        SISStatus status = SISStatus.GENERAL_ERROR;

        SISStorageManagerDBFileHelper dbfh = new SISStorageManagerDBFileHelper();
        // The same hash becomes the file name under mRootDir that hasFile and removeFile resolve.
        String hash = Utils.hash(url);

        // Only a successful entry creation yields OK; a false result leaves GENERAL_ERROR.
        if (dbfh.createFileEntry(mContext, url, hash)) {
            status = SISStatus.OK;
        }

        SISLog.v(mConnectionManager, "SM: addFileToFramework() url[%s], status[%s]", url, status);
        return status;
    }

    /**
     * Create a new database entry for the given url and return a file to download into
     * @param url The url of the file
     * @param ppFile An array to store the file
     * @return A {@link SISStatus}
     */
    public synchronized SISStatus getSISOutputFileForDownload(String url, SISOutputFile[] ppFile) {
        if (!mIsInitialized) {
            return SISStatus.NOT_INITIALIZED;
        }

        SISStatus status = SISStatus.GENERAL_ERROR;

        SISStorageManagerDBFileHelper dbfh = new SISStorageManagerDBFileHelper();
        String hash = Utils.hash(url);

        // A null result triggers a lookup of the existing entry. Unlike the read path, ppFile[0]
        // is not cleared on failure.
        SISDatabaseFileInfo dbFileInfo = dbfh.createNewFileForDownload(mContext, url, hash);
        if (dbFileInfo != null) {
            ppFile[0] = SISOutputFile.fromSISDatabaseFileInfo(dbFileInfo, mRootDir);
            if (ppFile[0] != null) {
                status = SISStatus.OK;
            }
        } else {
            if ((dbFileInfo = dbfh.getFileWithUrl(mContext, url)) != null) {
                // Only an existing DOWNLOADING entry maps to ALREADY_DOWNLOADING; for example, an
                // existing READY entry leaves the result at GENERAL_ERROR.
                if (dbFileInfo.getFileStatus() == SISFileStatus.DOWNLOADING) {
                    status = SISStatus.ALREADY_DOWNLOADING;
                }
            }
        }

        SISLog.v(mConnectionManager, "SM: getSISOutputFileForDownload() url[%s], status[%s]", url, status);
        return status;
    }

    /**
     * Requires both a database entry and a file on disk at the hashed name; the entry's status is
     * not consulted, so a DOWNLOADING entry whose file exists also yields OK.
     */
    public synchronized SISStatus hasFile(String url) {
        if (!mIsInitialized) {
            return SISStatus.NOT_INITIALIZED;
        }

        SISStatus status = SISStatus.FILE_NOT_EXISTS;

        SISStorageManagerDBFileHelper dbfh = new SISStorageManagerDBFileHelper();
        SISDatabaseFileInfo dbFileInfo = dbfh.getFileWithUrl(mContext, url);
        if (dbFileInfo != null) {
            File file = new File(mRootDir, dbFileInfo.getHash());
            if (file.exists()) {
                status = SISStatus.OK;
            }
        }

        SISLog.v(mConnectionManager, "SM: hasFile() url[%s], status[%s]", url, status);
        return status;
    }

    /**
     * Deletes the disk file first, then the database row. A failed file delete is only logged, and
     * OK requires exactly one removed row.
     */
    public synchronized SISStatus removeFile(String url) {
        if (!mIsInitialized) {
            return SISStatus.NOT_INITIALIZED;
        }

        SISStatus status = SISStatus.GENERAL_ERROR;

        SISStorageManagerDBFileHelper dbfh = new SISStorageManagerDBFileHelper();
        SISDatabaseFileInfo dbFileInfo = dbfh.getFileWithUrl(mContext, url);
        if (dbFileInfo != null) {
            File file = new File(mRootDir, dbFileInfo.getHash());
            // File.delete returns false when nothing exists at the path, so an entry without a
            // file also logs this error.
            if (!file.delete()) {
                SISLog.e(mConnectionManager, "SM: removeFile(): FAILED to remove [%s]",
                        file.getAbsolutePath());
            }

            if (dbfh.removeFile(mContext, url) == 1) {
                status = SISStatus.OK;
            }
        }

        SISLog.v(mConnectionManager, "SM: removeFile() url[%s], status[%s]", url, status);
        return status;
    }

    /**
     * Marks the entry for this output file as ready. OK is returned even when no row was updated;
     * only the log level changes, warning for zero rows and debug otherwise.
     */
    public synchronized SISStatus commitSISOutpuFileDownload(SISOutputFile pFile) {
        if (!mIsInitialized) {
            return SISStatus.NOT_INITIALIZED;
        }

        SISStorageManagerDBFileHelper dbfh = new SISStorageManagerDBFileHelper();
        int updatedRows = dbfh.markFileAsReady(mContext, pFile);
        if (updatedRows == 0) {
            SISLog.w(mConnectionManager, "SM: commitSISOutpuFileDownload() url[%s], id[%s], updatedRows[%d]",
                    pFile.getUrl(), pFile.getId(), updatedRows);
        } else {
            SISLog.d(mConnectionManager, "SM: commitSISOutpuFileDownload() url[%s], id[%s], updatedRows[%d]",
                    pFile.getUrl(), pFile.getId(), updatedRows);
        }

        return SISStatus.OK;
    }

    /**
     * Every entry still marked DOWNLOADING loses its disk file and then, in one bulk call, its
     * rows, whether or not each file delete succeeded.
     */
    public synchronized SISStatus removePartialFiles() {
        if (!mIsInitialized) {
            return SISStatus.NOT_INITIALIZED;
        }

        SISStorageManagerDBFileHelper dbfh = new SISStorageManagerDBFileHelper();
        List<SISDatabaseFileInfo> dbFileInfoList = dbfh.getFilesWithStatus(mContext, SISFileStatus.DOWNLOADING);
        if (dbFileInfoList != null) {

            for (SISDatabaseFileInfo dbFileInfo : dbFileInfoList) {
                File file = new File(mRootDir, dbFileInfo.getHash());
                if (!file.delete()) {
                    SISLog.e(mConnectionManager, "SM: removePartialFiles(): FAILED to remove [%s]",
                            file.getAbsolutePath());
                }
            }

            // Rows are removed by status, not by the listed entries, so any DOWNLOADING row added
            // between the query and this call is also removed.
            dbfh.removeFilesWithStatus(mContext, SISFileStatus.DOWNLOADING);
        }

        return SISStatus.OK;
    }

    /**
     * getOldFiles decides which entries count as older than dateLimit. Their files are deleted one
     * by one, and then their rows are removed in one call.
     */
    public synchronized SISStatus removeOldFiles(Date dateLimit) {
        if (!mIsInitialized) {
            return SISStatus.NOT_INITIALIZED;
        }

        SISStorageManagerDBFileHelper dbfh = new SISStorageManagerDBFileHelper();

        List<SISDatabaseFileInfo> dbFileInfoList = dbfh.getOldFiles(mContext, dateLimit);
        if (dbFileInfoList != null) {
            for (SISDatabaseFileInfo dbFileInfo : dbFileInfoList) {
                File file = new File(mRootDir, dbFileInfo.getHash());
                if (!file.delete()) {
                    SISLog.e(mConnectionManager, "SM: removeOldFiles(): FAILED to remove [%s]",
                            file.getAbsolutePath());
                }
            }

            // Row removal uses the same dateLimit as the query, so the removed rows match the
            // files just deleted unless entries change between the two calls.
            dbfh.removeOldFiles(mContext, dateLimit);
        }

        return SISStatus.OK;
    }
}
