package de.dalnovan.sisframework.sfl.mapping;

/**
 * Listener that can be registered at the library {@link SISMappingSFLLibrary}
 * to receive mapping related events as defined in the implemented methods.
 */
public interface OnSISMappingSFLListener {

    /**
     * Invoked whenever new map data is available.
     */
    void onSISNewMapData();

    /**
     * Invoked whenever new dynamic POI data is available.
     */
    void onSISNewDynamicPoiData();

    /**
     * Invoked whenever an upload of map statistics succeeded.
     */
    void onSISMapStatisticsUploadSuccess();

    /**
     * Invoked whenever an upload of map statistics failed.
     */
    void onSISMapStatisticsUploadFailed();

    /**
     * Invoked whenever map statistics are enabled.
     */
    void onSISMapStatisticsEnabled();

    /**
     * Invoked whenever map statistics are disabled.
     */
    void onSISMapStatisticsDisabled();

    /**
     * Invoked whenever information about the map statistics upload status changed.
     */
    void onSISMapInfoChanged(Double timeOfLastUpload, final int queueSize);

    /**
     * Invoked whenever an exponential backoff action is advised.
     */
    void onSISMapExponentialBackoffAction(SISMappingExponentialBackoffAction action);
}
