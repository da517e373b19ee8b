package de.dalnovan.sisframework;

import de.dalnovan.sisframework.gpl.connectionmanager.SISInputFile;

/**
 * Callback to provide result of {@link SISConnectionManager#getFile(String, OnFileStatusListener)}
 */
public interface OnFileStatusListener {
    /**
     * Receives the status of a getFile request together with its path and input file.
     */
    void onFileReady(SISStatus status, String filePath, SISInputFile sisInputFile);
}
