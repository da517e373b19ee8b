/*
 * Implements the connection manager. initialize builds three asynchronous request queues and local
 * storage seeded from initial content. It then reads UpdateData from the administrative data type
 * and creates the binary, update and push-token handlers. The manager is marked initialized only
 * when update data exists and both the binary and update handlers report OK; on any failure the
 * handler references are dropped. startUpdatingProcess must follow a successful initialize; most
 * getters return null or NOT_INITIALIZED before that. Library listeners are held as weak
 * references in a list guarded by a dedicated lock and notified through
 * SISConnectionManagerListenerHandler callbacks.
 */
package de.dalnovan.sisframework.gpl.connectionmanager;

import android.app.Application;

import de.dalnovan.sisframework.DataType;
import de.dalnovan.sisframework.LibraryInterface;
import de.dalnovan.sisframework.LibraryType;
import de.dalnovan.sisframework.OnDataTypeListener;
import de.dalnovan.sisframework.OnFileStatusListener;
import de.dalnovan.sisframework.SISConnectionManager;
import de.dalnovan.sisframework.SISConnectivity;
import de.dalnovan.sisframework.SISManager;
import de.dalnovan.sisframework.SISManagerConfig;
import de.dalnovan.sisframework.SISStatus;
import de.dalnovan.sisframework.administrativemanager.SISAdministrativeData;
import de.dalnovan.sisframework.administrativemanager.SISAdministrativeDataType;
import de.dalnovan.sisframework.administrativemanager.UpdateData;
import de.dalnovan.sisframework.gpl.connectionmanager.requesthandler.OnSISRequestResultListener;
import de.dalnovan.sisframework.gpl.connectionmanager.requesthandler.SISCustomRequestHandlerAsync;
import de.dalnovan.sisframework.gpl.connectionmanager.requesthandler.SISRequest;
import de.dalnovan.sisframework.internal.log.SISLog;
import de.dalnovan.sisframework.utils.SISSystemUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class SISConnectionManagerImpl extends SISConnectionManager {

    private static final String TAG = SISConnectionManagerImpl.class.getSimpleName();
    private static final String VERSION = "0.1a";
    private static final LibraryType LIBRARY_TYPE = LibraryType.GPL;
    /**
     * Computed once when the class loads, as a fixed offset before that moment. It is the cutoff
     * for pruning incremental storage items and for the binary handler's old-item check.
     */
    private static final Date OLD_ITEMS_DATE = new Date(System.currentTimeMillis() - 50065408L);

    /**
     * Set only at the end of a fully successful initialize and cleared by release. Most delegating
     * methods check it first.
     */
    private boolean mIsInitialized;

    private Application mAppContext;

    private SISConnectionManagerBinaryHandler mBinaryFilesHandler;
    private SISConnectionManagerUpdateHandler mDataTypeUpdateHandler;
    private SISConnectionManagerGCMHandler mGCMHandler;

    private SISLocalStorage mLocalStorage;

    /**
     * Three separate queues: internal requests, external requests and binary file downloads.
     * addSISExternalRequest routes between the last two.
     */
    private SISCustomRequestHandlerAsync mSISInternalRequestsHandler;
    private SISCustomRequestHandlerAsync mSISExternalRequestsHandler;
    private SISCustomRequestHandlerAsync mSISBinaryRequestsHandler;

    /**
     * Cached from the administrative data type, and replaced by mOnDataTypeListener whenever that
     * data type becomes available again.
     */
    private UpdateData mUpdateData;

    /**
     * Weak references do not keep listeners alive; cleared entries are pruned during register,
     * unregister and notify. The list is created lazily under mLibraryListenersLock.
     */
    private List<WeakReference<OnSISConnectionManagerListener>> mLibraryListeners;
    private Object mLibraryListenersLock;

    /**
     * Only records the context and registers the logger. Queues, storage and handlers are created
     * in initialize.
     */
    public SISConnectionManagerImpl(Application appContext) {
        super();

        SISLog.registerLibraryLogger(this);

        this.mLibraryListenersLock = new Object();

        this.mIsInitialized = false;
        mAppContext = appContext;

    }

    public UpdateData getUpdateData() {
        return mUpdateData;
    }

    public SISStatus addSISInternalRequest(SISRequest request, OnSISRequestResultListener resultListener) {
        return addSISRequest(this.mSISInternalRequestsHandler, request, resultListener);
    }

    @Override
    public SISStatus addSISExternalRequest(SISRequest request, OnSISRequestResultListener resultListener) {

        // A binary download request goes to the binary queue. Every other external request, such
        // as a push token upload, goes to the external queue.
        if (request instanceof SISBinaryFileDownloadRequest) {
            return addSISRequest(this.mSISBinaryRequestsHandler, request, resultListener);
        } else {
            return addSISRequest(this.mSISExternalRequestsHandler, request, resultListener);
        }
    }

    /**
     * Offline mode is checked on each call. When active, the request is not queued, the listener
     * is not called here, and OFFLINE_MODE_ACTIVE is returned.
     */
    private SISStatus addSISRequest(SISCustomRequestHandlerAsync requestsHandler, SISRequest request, OnSISRequestResultListener resultListener) {
        SISStatus status;

        if (SISManager.GetSISAuthenticationManager().isOfflineMode()) {
            SISLog.w(this, "addSISRequest(): skipping request (offline mode)");

            status = SISStatus.OFFLINE_MODE_ACTIVE;
        } else {
            requestsHandler.addRequst(request, resultListener);

            status = SISStatus.OK;
        }

        return status;
    }

    @Override
    public void requestUpdateImmediately() {
        if (this.mIsInitialized) {
            this.mDataTypeUpdateHandler.requestUpdateImmediately();
        }
    }

    @Override
    public String getData(DataType dataType) {
        // mLocalStorage is assigned in initialize, so this needs initialize to have run at least
        // once, even if it failed.
        return this.mLocalStorage.getDataType(dataType);
    }

    @Override
    public List<String> getIncrementalData(DataType dataType, String userIdentifier, String[] condition) {
        return this.mLocalStorage.getIncrementalData(dataType, userIdentifier, condition);
    }

    @Override
    public String getName() {
        return TAG;
    }

    @Override
    public SISStatus isInitilized() {
        return (this.mIsInitialized ? SISStatus.OK : SISStatus.NOT_INITIALIZED);
    }

    @Override
    public void release() {
        SISLog.d(this, "release()");

        // Handlers are released before their references are dropped. Queues and storage stay, so a
        // later initialize builds fresh ones.
        if (this.mIsInitialized) {
            this.mDataTypeUpdateHandler.release();
            this.mBinaryFilesHandler.release();

            this.releaseObjects();

            this.mIsInitialized = false;
        }
    }

    @Override
    public LibraryType getLibraryType() {
        return LIBRARY_TYPE;
    }

    /**
     * Clears references only. Request queues, local storage and the application context are kept.
     */
    protected void releaseObjects() {
        this.mBinaryFilesHandler = null;
        this.mGCMHandler = null;
        this.mDataTypeUpdateHandler = null;
    }

    public SISStatus startUpdatingProcess() {

        SISLog.d(this, "startUpdatingProcess(): isInitialized[%b]", this.mIsInitialized);
        if (!this.mIsInitialized) { return SISStatus.NOT_INITIALIZED; }

        // The token timer starts first, with its first run immediate on the timer thread, then the
        // data-type update process.
        this.mGCMHandler.startUploading();
        this.mDataTypeUpdateHandler.startUpdatingProcess();
        return SISStatus.OK;
    }

    public SISStatus initialize(SISManagerConfig sisManagerConfig) {

        // Returns OK at once when already initialized. After a failed attempt, calling again
        // rebuilds queues and storage from scratch.
        if (this.mIsInitialized) { return SISStatus.OK; }

        SISStatus status = SISStatus.OK;
        SISLog.d(this, "initialize()...");


        this.mSISInternalRequestsHandler = new SISCustomRequestHandlerAsync(this, sisManagerConfig.getSISServerConnectionConfig(), false);
        this.mSISExternalRequestsHandler = new SISCustomRequestHandlerAsync(this, sisManagerConfig.getSISServerConnectionConfig(), false);
        this.mSISBinaryRequestsHandler = new SISCustomRequestHandlerAsync(this, sisManagerConfig.getSISServerConnectionConfig(), false);

        // Storage must be filled before reading update data, because update data comes from the
        // administrative data type in that storage.
        this.createLocalStorage(sisManagerConfig.getSISInitialContent());

        this.mUpdateData = getUpdateDataFromLocalStorage();

        // No update data means FILE_NOT_EXISTS. No handlers exist yet, so releaseObjects only
        // nulls references.
        if (this.mUpdateData == null) {
            status = SISStatus.FILE_NOT_EXISTS;
            this.releaseObjects();
        } else {


            this.mBinaryFilesHandler = new SISConnectionManagerBinaryHandler(this);

            this.mDataTypeUpdateHandler = new SISConnectionManagerUpdateHandler(sisManagerConfig.getSISLicenseKey(), this, this.mBinaryFilesHandler, this.mLocalStorage);

            // The push-token handler registers its broadcast receiver in its constructor, so
            // registration happens even if a later step fails.
            this.mGCMHandler = new SISConnectionManagerGCMHandler(this, this.mAppContext, sisManagerConfig.getProjectNumber());

            // The cutoff is passed as epoch milliseconds.
            status = this.mBinaryFilesHandler.initialize(this.mAppContext, OLD_ITEMS_DATE.getTime());

            if (status == SISStatus.OK) {
                // Tells the update handler whether the app is currently in the background.
                status = this.mDataTypeUpdateHandler.initialize(SISManager.GetSISActivityManager().isInBackground());

                if (status == SISStatus.OK) {
                    // Keeps mUpdateData current when new administrative data arrives.
                    this.mDataTypeUpdateHandler.registerDataTypeListener(SISManager.GetSISAdministrativeDataTyp(), this.mOnDataTypeListener);

                    this.mIsInitialized = true;
                } else {
                    // The binary handler was already initialized, so it is released before the
                    // references are dropped.
                    this.mBinaryFilesHandler.release();

                    this.releaseObjects();

                }
            } else {
                this.releaseObjects();
            }

        }

        SISLog.d(this, "initialize()... [%s]", status);

        return status;
    }

    @Override
    public SISConnectivity checkForConnectivity() {
        return SISSystemUtils.getCurrentConnectivity(mAppContext);
    }

    /**
     * Prunes old incremental items first. Initial content is parsed and stored only when storage
     * holds no data; existing data is kept.
     */
    private void createLocalStorage(String initialContent) {

        this.mLocalStorage = new SISLocalStorage(this, mAppContext);

        this.mLocalStorage.removeOldIncrementalItems(SISConnectionManagerImpl.OLD_ITEMS_DATE);

        if (!this.mLocalStorage.hasData()) {
            SISLog.d(this, "createLocalStorage(): Data NOT available. Using initial data");

            SISInitialFileParser initialFileParser = new SISInitialFileParser(initialContent);

            HashMap<String, String> initialData = initialFileParser.getDataTypes();
            String ETag = initialFileParser.getETag();
            String lastModified = initialFileParser.getLastModified();

            this.mLocalStorage.updateDataTypes(initialData, ETag, lastModified);
        } else {
            SISLog.d(this, "createLocalStorage(): Data available");
        }

    }

    public void startDownloadingBinariesIfNeeded(List<String> binaryList) {
        this.mDataTypeUpdateHandler.startDownloadingBinariesIfNeeded(binaryList);
    }

    /**
     * Returns null when the administrative data is missing or has no update data. initialize
     * treats that as FILE_NOT_EXISTS.
     */
    private UpdateData getUpdateDataFromLocalStorage() {
        SISAdministrativeDataType sisAdministrativeDataType = SISManager.GetSISAdministrativeDataTyp();
        SISAdministrativeData sisAdministrativeData = SISAdministrativeDataType.getSISAdministrativeData(this.mLocalStorage.getDataType(sisAdministrativeDataType));

        if (sisAdministrativeData == null || sisAdministrativeData.getUpdateData() == null) { return null; }

        return sisAdministrativeData.getUpdateData();
    }

    @Override
    public SISStatus enableCommandMode(LibraryInterface LibraryListener, String commandMode, String commandValue) {

        // Command mode is set only when the authentication manager accepts the calling library;
        // its status is returned either way.
        SISStatus status = SISManager.GetSISAuthenticationManager().isLibrarySupported(LibraryListener);

        if (status == SISStatus.OK) {
            this.mDataTypeUpdateHandler.setCommandMode(commandMode, commandValue);
        }

        return status;
    }

    @Override
    public Double getTimeOfLastUpdateRequest() {
        // The three timing getters return null before initialization, and notifyStateChange passes
        // those values on as they are.
        if (this.mIsInitialized) {
            return this.mDataTypeUpdateHandler.getTimeOfLastUpdateRequest();
        } else {
            return null;
        }
    }

    @Override
    public Double getTimeOfLastUpdate() {
        if (this.mIsInitialized) {
            return this.mDataTypeUpdateHandler.getTimeOfLastUpdate();
        } else {
            return null;
        }
    }

    @Override
    public Double getTimeOfNextUpdate() {
        if (this.mIsInitialized) {
            return this.mDataTypeUpdateHandler.getTimeOfNextUpdate();
        } else {
            return null;
        }
    }

    @Override
    public int getUploadInterval() {
        return this.mDataTypeUpdateHandler.getUpdateInterval();
    }

    @Override
    public String getPushToken() {
        if (this.mIsInitialized) {
            return this.mGCMHandler.getPushToken();
        } else {
            return null;
        }
    }

    /**
     * Package access lets the push-token handler check command mode when choosing the upload URL.
     */
    protected SISConnectionManagerUpdateHandler getConnectionManagerUpdateHandler() {
        return mDataTypeUpdateHandler;

    }

    @Override
    public void registerOnSISConnectionManagerListener(OnSISConnectionManagerListener libraryListener) {

        // Duplicates are found by identity (==), not equals. The same loop drops entries whose
        // referent has been collected.
        synchronized (this.mLibraryListenersLock) {
            if (this.mLibraryListeners == null) {
                mLibraryListeners = new ArrayList<>();
            }

            boolean exists = false;

            for (Iterator<WeakReference<OnSISConnectionManagerListener>> itListener = mLibraryListeners.iterator(); itListener.hasNext(); ) {

                OnSISConnectionManagerListener listener = itListener.next().get();

                if (listener == null) {

                    itListener.remove();
                } else if (listener == libraryListener) {

                    exists = true;
                }
            }

            if (!exists) {
                mLibraryListeners.add(new WeakReference<>(libraryListener));
            }
        }
    }

    @Override
    public void unregisterOnSISConnectionManagerListener(OnSISConnectionManagerListener libraryListener) {

        synchronized (this.mLibraryListenersLock) {
            if (this.mLibraryListeners == null) {
                return;
            }

            for (Iterator<WeakReference<OnSISConnectionManagerListener>> itListener = this.mLibraryListeners.iterator(); itListener.hasNext(); ) {

                OnSISConnectionManagerListener listener = itListener.next().get();
                // Removes the given listener and, in the same pass, any cleared references.
                if (listener == null || listener == libraryListener) {
                    itListener.remove();
                }
            }

        }
    }

    /**
     * Callbacks run on the caller's thread while holding the lock. A listener that registers or
     * unregisters from inside its callback changes the list being iterated, which ArrayList's
     * iterator rejects with ConcurrentModificationException.
     */
    void notifyLibraryListener(SISConnectionManagerListenerHandler libraryListenerHandler) {

        synchronized (this.mLibraryListenersLock) {
            if (this.mLibraryListeners == null) {
                return;
            }

            for (Iterator<WeakReference<OnSISConnectionManagerListener>> itListener = this.mLibraryListeners.iterator(); itListener.hasNext(); ) {

                OnSISConnectionManagerListener listener = itListener.next().get();

                if (listener == null) {
                    itListener.remove();
                } else {
                    libraryListenerHandler.run(listener);
                }
            }

        }
    }

    void notifyStateChange() {
        this.notifyLibraryListener(new SISConnectionManagerListenerHandler() {

            @Override
            public void run(OnSISConnectionManagerListener listener) {
                listener.onSISConnectionMangarStateChanged(getTimeOfLastUpdateRequest(), getTimeOfLastUpdate(), getTimeOfNextUpdate());
            }
        });
    }

    /**
     * Assigned by the field initializer before the constructor body runs, so it exists when
     * initialize registers it.
     */
    private OnDataTypeListener mOnDataTypeListener = new OnDataTypeListener() {

        @Override
        public void onDataTypeAvailable(DataType dataType) {
            if (SISManager.GetSISAdministrativeDataTyp().equals(dataType)) {
                mUpdateData = getUpdateDataFromLocalStorage();

                SISLog.d(SISConnectionManagerImpl.this, "onDataTypeAvailable(): [%s]", mUpdateData);
            }
        }
    };

    @Override
    public String getVersion() {
        return VERSION;
    }

    @Override
    public void registerDataTypeListener(DataType dataType, OnDataTypeListener dataTypeListener) {
        this.mDataTypeUpdateHandler.registerDataTypeListener(dataType, dataTypeListener);
    }

    @Override
    public void unregisterDataTypeListener(DataType dataType, OnDataTypeListener dataTypeListener) {
        this.mDataTypeUpdateHandler.unregisterDataTypeListener(dataType, dataTypeListener);
    }

    /**
     * getFile and hasFile are synchronized on this instance and need a successful initialize,
     * since the binary handler is null otherwise.
     */
    @Override
    public synchronized SISStatus getFile(String fileId, OnFileStatusListener fileStatusListener) {
        return this.mBinaryFilesHandler.getFile(fileId, fileStatusListener);
    }

    @Override
    public synchronized SISStatus hasFile(String fileId) {
        return this.mBinaryFilesHandler.hasFile(fileId);
    }

}
