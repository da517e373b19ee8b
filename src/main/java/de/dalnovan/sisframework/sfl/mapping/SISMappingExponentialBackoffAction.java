package de.dalnovan.sisframework.sfl.mapping;

/**
 * Exponential backoff actions advised by the SIS framework.
 */

public enum SISMappingExponentialBackoffAction {

    /**
     * Upload less frequently
     */
    SLOWDOWN,

    /**
     * Upload more frequently
     */
    SPEEDUP,

    /**
     * Limit uploading
     */
    LIMIT,

    /**
     * Back to normal
     */
    NORMAL,
}
