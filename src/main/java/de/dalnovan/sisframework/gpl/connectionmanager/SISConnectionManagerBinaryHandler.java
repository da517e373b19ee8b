/*
 * Manages binary files for the connection manager. initialize sets up a SISStorageManager and
 * deletes partial and old files; until it succeeds, the lookup and download methods only return
 * NOT_INITIALIZED. getFile either hands over a stored file at once, or queues a
 * SISBinaryFileDownloadRequest through the connection manager and stores the caller's listener
 * under the URL. When a download finishes, the shared result callback commits or removes the file,
 * then notifies and drops every listener for that URL.
 */
package de.dalnovan.sisframework.gpl.connectionmanager;

import android.content.Context;

import de.dalnovan.sisframework.OnFileStatusListener;
import de.dalnovan.sisframework.SISStatus;
import de.dalnovan.sisframework.gpl.connectionmanager.requesthandler.OnSISRequestResultListener;
import de.dalnovan.sisframework.gpl.connectionmanager.requesthandler.SISRequest;
import de.dalnovan.sisframework.gpl.connectionmanager.requesthandler.SISResponse;
import de.dalnovan.sisframework.internal.log.SISLog;

import java.lang.ref.WeakReference;
import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

class SISConnectionManagerBinaryHandler {
    private Context mAppContext;

    private SISStorageManager mStorageManager;

    private SISConnectionManagerImpl mConnectionManager;

    /**
     * Keyed by file URL and holding the listeners waiting on that download. Weak references let an
     * otherwise unreachable listener be collected; it is then skipped during notification.
     */
    private HashMap<String, List<WeakReference<OnFileStatusListener>>> mOnFileDownloadedListeners;

    private boolean mIsInitialized;

    /**
     * Callback for internal binary files download requests.
     */
    private OnSISRequestResultListener mOnSISRequestResultListener = new OnSISRequestResultListener() {
        @Override
        public void onRequestResultReady(SISRequest sisRequest, SISResponse sisRequestResult) {
            if (sisRequest != null) {
                String url = ((SISBinaryFileDownloadRequest) sisRequest).getUrl();
                if (!sisRequest.isCanceled()) {
                    SISBinaryFileDownloadResponse response = ((SISBinaryFileDownloadResponse) sisRequestResult);
                    if (!response.hasException() && response.isFileDownloaded()) {
                        mStorageManager.commitSISOutpuFileDownload(response.getSISOutputFile());
                        notifyListenersForBinaryFile(url, true);
                    } else {
                        mStorageManager.removeFile(url);
                        notifyListenersForBinaryFile(url, false);
                    }
                } else {
                    mStorageManager.removeFile(url);
                    notifyListenersForBinaryFile(url, false);
                }
            } else {
                SISLog.e(mConnectionManager, "BH: onRequestResultReady(): SHOULD NOT BE HERE");
            }
        }
    };

    public SISConnectionManagerBinaryHandler(SISConnectionManagerImpl connectionManager) {
        mConnectionManager = connectionManager;
        mIsInitialized = false;
    }

    /**
     * Initializes handler, for internal use only!
     *
     * @param context
     * 		{@link Context} to initiate storage
     * @param binaryFilesStorageCutoff
     * 		binary files cutoff
     * @return status of initialization
     */
    public synchronized SISStatus initialize(Context context, long binaryFilesStorageCutoff) {
        // After a successful initialization, a repeated call returns OK without running the
        // cleanup again.
        if (mIsInitialized) {
            return SISStatus.OK;
        }
        SISStatus status = SISStatus.GENERAL_ERROR;
        // Only the application context is kept, not the one passed in.
        mAppContext = context.getApplicationContext();
        mStorageManager = new SISStorageManager(mConnectionManager);
        switch (mStorageManager.initialize(mAppContext)) {
            case OK:
                status = SISStatus.OK;
                mOnFileDownloadedListeners = new HashMap<String, List<WeakReference<OnFileStatusListener>>>();
                SISLog.d(mConnectionManager, "BH: initialize(): removing partial files...");
                // Files left by an interrupted download are removed before use. Files older than
                // the cutoff are removed as well; the cutoff is read as milliseconds since the
                // epoch by java.sql.Date.
                mStorageManager.removePartialFiles();
                SISLog.d(mConnectionManager, "BH: initialize(): removing partial files... OK");
                SISLog.d(mConnectionManager, "BH: initialize(): removing old files...");
                mStorageManager.removeOldFiles(new Date(binaryFilesStorageCutoff));
                SISLog.d(mConnectionManager, "BH: initialize(): removing old files... OK");
                mIsInitialized = true;
                break;
            default:
                // On storage failure the fields are nulled and mIsInitialized stays false, so
                // later calls get NOT_INITIALIZED.
                status = SISStatus.STORAGE_MANAGER_ERROR;
                releaseObjects();
                break;
        }
        return status;
    }

    /**
     * Releases resources, for internal use only!
     */
    public synchronized void release() {
        // The storage manager is released before the fields are nulled, since releaseObjects drops
        // the only reference to it.
        if (mIsInitialized) {
            mStorageManager.release();
            releaseObjects();
            mIsInitialized = false;
        }
    }

    protected void releaseObjects() {
        mAppContext = null;
        mStorageManager = null;
        mOnFileDownloadedListeners = null;
    }

    /**
     * Returns status of file in the storage.
     *
     * @param fileUrl
     * 		url of file to check
     * @return status of check operation
     */
    public synchronized SISStatus hasFile(String fileUrl) {
        SISStatus status = SISStatus.NOT_INITIALIZED;
        if (mIsInitialized) {
            status = mStorageManager.hasFile(fileUrl);
        }
        SISLog.v(mConnectionManager, "BH: hasFile(): url[%s], status[%s]", fileUrl, status);
        return status;
    }

    public synchronized SISStatus addFileToFramework(String fileUrl) {
        SISStatus status = SISStatus.NOT_INITIALIZED;
        if (mIsInitialized) {
            status = mStorageManager.addFileToFramework(fileUrl);
        }
        SISLog.v(mConnectionManager, "BH: addFileToFramework() url[%s], status[%s]", fileUrl, status);
        return status;
    }

    /**
     * Downloads binary file from given url or returns with downloaded file.
     * <p/>
     * Listeners registered for the same url after the first one receive a copy of the {@link SISInputFile}.
     *
     * @param fileUrl
     * 		url of the file to be downloaded
     * @param listener
     * 		listener fired when file is ready
     * @return status of the operation
     */
    public synchronized SISStatus getFile(String fileUrl, OnFileStatusListener listener) {
        SISLog.v(mConnectionManager, "BH: getFile(): url[%s]...", fileUrl);
        SISStatus status = SISStatus.NOT_INITIALIZED;
        if (!mIsInitialized) {
            SISLog.v(mConnectionManager, "BH: getFile(): url[%s]..., status[%s]", fileUrl, status);
            return status;
        }
        // One-element arrays serve as out-parameters that the storage manager fills.
        SISInputFile[] inputFile = new SISInputFile[1];
        status = mStorageManager.getSISInputFileForRead(fileUrl, inputFile);
        boolean isDownloading = false;
        switch (status) {
            // The file is already stored, so the listener is called at once on the caller's thread
            // and is not registered.
            case OK:
                if (listener != null) {
                    listener.onFileReady(status, fileUrl, inputFile[0]);
                }
                SISLog.v(mConnectionManager, "BH: getFile(): url[%s]..., status[%s]", fileUrl, status);
                return status;
            // FILE_NOT_EXISTS and GENERAL_ERROR both start a new download and turn the status into
            // OK. ALREADY_DOWNLOADING only registers the listener, so the running download
            // notifies it. Any other status goes to the listener with a null file and is returned.
            case FILE_NOT_EXISTS:
                isDownloading = true;
                status = SISStatus.OK;
                break;
            case ALREADY_DOWNLOADING:
                status = SISStatus.OK;
                break;
            case GENERAL_ERROR:
                isDownloading = true;
                status = SISStatus.OK;
                break;
            default:
                if (listener != null) {
                    listener.onFileReady(status, fileUrl, null);
                }
                SISLog.v(mConnectionManager, "BH: getFile(): url[%s]..., status[%s]", fileUrl, status);
                return status;
        }
        if (isDownloading) {
            SISOutputFile[] outputFile = new SISOutputFile[1];
            // Whatever is stored for the URL is removed first, so the output file is created from
            // scratch.
            mStorageManager.removeFile(fileUrl);
            status = mStorageManager.getSISOutputFileForDownload(fileUrl, outputFile);
            if (status == SISStatus.OK) {
                SISLog.v(mConnectionManager, "BH: getFile(): adding to downloading queue", fileUrl);
                SISRequest request = new SISBinaryFileDownloadRequest(outputFile[0]);
                // Twice the configured binary files download timer is used for both timeouts; a
                // timer of 30 gives 30 * 2 = 60 for each.
                int timeout = mConnectionManager.getUpdateData().getBinaryFilesDownloadTimer() * 2;
                request.setTimeouts(timeout, timeout);
                mConnectionManager.addSISExternalRequest(request, mOnSISRequestResultListener);
            }
        }
        // The listener is registered only on OK. If creating the output file failed, its status is
        // returned and the listener is never called.
        if (status == SISStatus.OK && listener != null) {
            addListenerForBinaryFile(fileUrl, listener);
        }
        SISLog.v(mConnectionManager, "BH: getFile(): url[%s]..., status[%s]", fileUrl, status);
        return status;
    }

    /**
     * Listeners are compared by identity, so one object added twice for a URL is notified once.
     * The first listener for a URL creates that URL's list.
     */
    protected synchronized void addListenerForBinaryFile(String fileUrl, OnFileStatusListener listener) {
        List<WeakReference<OnFileStatusListener>> listeners = mOnFileDownloadedListeners.get(fileUrl);
        if (listeners != null) {
            int size = listeners.size();
            boolean found = false;
            for (int i = 0; i < size; i++) {
                if (listeners.get(i).get() == listener) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                listeners.add(new WeakReference<OnFileStatusListener>(listener));
            }
        } else {
            listeners = new ArrayList<WeakReference<OnFileStatusListener>>();
            listeners.add(new WeakReference<OnFileStatusListener>(listener));
            mOnFileDownloadedListeners.put(fileUrl, listeners);
        }
    }

    /**
     * On success, one read handle is fetched; the first listener receives it and each later live
     * listener receives a new SISInputFile built from it. On failure, each live listener gets
     * CONNECTION_ERROR and a null file. The entry is then removed, so the next getFile for the URL
     * starts a fresh list.
     */
    protected synchronized void notifyListenersForBinaryFile(String fileUrl, boolean success) {
        List<WeakReference<OnFileStatusListener>> listeners = mOnFileDownloadedListeners.get(fileUrl);
        if (listeners != null && listeners.size() > 0) {
            if (success) {
                SISLog.d(mConnectionManager, "BH: downloadBinaryFile(): notifying success");
                SISInputFile[] inputFile = new SISInputFile[1];
                SISStatus status = mStorageManager.getSISInputFileForRead(fileUrl, inputFile);
                int size = listeners.size();
                OnFileStatusListener listener = listeners.get(0).get();
                if (listener != null) {
                    listener.onFileReady(status, fileUrl, inputFile[0]);
                }
                for (int i = 1; i < size; i++) {
                    listener = listeners.get(i).get();
                    if (listener != null) {
                        SISLog.d(mConnectionManager, "BH: asdf(): [%s]", inputFile[0]);
                        listener.onFileReady(status, fileUrl, new SISInputFile(inputFile[0]));
                    }
                }
            } else {
                SISLog.e(mConnectionManager, "BH: downloadFile(): notifying error");
                for (WeakReference<OnFileStatusListener> weakListener : listeners) {
                    OnFileStatusListener listener = weakListener.get();
                    if (listener != null) {
                        listener.onFileReady(SISStatus.CONNECTION_ERROR, fileUrl, null);
                    }
                }
            }
            mOnFileDownloadedListeners.remove(fileUrl);
        }
    }

    /**
     * Hands out an output file for the URL without queuing a request or registering any listener.
     */
    protected synchronized SISStatus getFileForDownload(String fileUrl, SISOutputFile[] outputFile) {
        if (!mIsInitialized) {
            return SISStatus.NOT_INITIALIZED;
        }
        return mStorageManager.getSISOutputFileForDownload(fileUrl, outputFile);
    }
}
