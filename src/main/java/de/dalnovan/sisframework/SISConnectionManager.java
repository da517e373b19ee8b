/*
 * Abstract library for server communication. It reports update timing, serves received data and
 * files per DataType, and lets listeners subscribe to new data and connection events. It also
 * queues external requests and exposes a push token. Only signatures are defined here, and each
 * listener registration has a matching unregister method.
 */
package de.dalnovan.sisframework;

import de.dalnovan.sisframework.gpl.connectionmanager.OnSISConnectionManagerListener;
import de.dalnovan.sisframework.gpl.connectionmanager.requesthandler.OnSISRequestResultListener;
import de.dalnovan.sisframework.gpl.connectionmanager.requesthandler.SISRequest;

import java.util.List;

public abstract class SISConnectionManager extends LibraryInterface {
    /**
     * The timestamps are boxed Double values, so a null return is possible and callers should
     * check before unboxing.
     */
    public abstract Double getTimeOfNextUpdate();

    public abstract int getUploadInterval();

    public abstract Double getTimeOfLastUpdateRequest();

    public abstract Double getTimeOfLastUpdate();

    public abstract void registerDataTypeListener(DataType dataType, OnDataTypeListener dataTypeListener);

    public abstract void unregisterDataTypeListener(DataType dataType, OnDataTypeListener dataTypeListener);

    /**
     * Returns a SISStatus directly, while the file itself arrives through
     * OnFileStatusListener.onFileReady with its own status, path and input file.
     */
    public abstract SISStatus getFile(String fileName, OnFileStatusListener fileStatusListener);

    public abstract SISStatus hasFile(String fileName);

    public abstract String getData(DataType dataType);

    public abstract List<String> getIncrementalData(DataType dataType, String token, String[] keys);

    public abstract SISConnectivity checkForConnectivity();

    public abstract void requestUpdateImmediately();

    public abstract void registerOnSISConnectionManagerListener(OnSISConnectionManagerListener onSISConnectionManagerListener);

    public abstract void unregisterOnSISConnectionManagerListener(OnSISConnectionManagerListener onSISConnectionManagerListener);

    public abstract SISStatus addSISExternalRequest(SISRequest request, OnSISRequestResultListener listener);

    public abstract String getPushToken();

    public abstract SISStatus enableCommandMode(LibraryInterface context, String commandPrefix, String commandReceiverAction);
}
