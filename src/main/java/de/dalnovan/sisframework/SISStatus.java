package de.dalnovan.sisframework;

/**
 * SIS status
 */
public enum SISStatus
{
    /**
     * OK
     */
    OK,
    /**
     * General error
     */
    GENERAL_ERROR,
    /**
     * Already initialized
     */
    ALREADY_INITIALIZED, 
    /**
     * Not initialized
     */
    NOT_INITIALIZED, 
    /**
     * Initialization is in progress
     */
    INITIALIZATION_IN_PROGRESS,
    /**
     * Storage manager error
     */
    STORAGE_MANAGER_ERROR, 
    /**
     * Already downloading
     */
    ALREADY_DOWNLOADING, 
    /**
     * File does not exist
     */
    FILE_NOT_EXISTS, 
    /**
     * Connection error
     */
    CONNECTION_ERROR,
    /**
     * Already Set
     */
    ALREADY_SET,
    /**
     * No Data Was Provided 
     */
    NO_DATA_PROVIDED, 
    /**
     * Not supported
     */
    NOT_SUPPORTED,
    /**
     * Offline mode is active and the function can't be executed
     */
    OFFLINE_MODE_ACTIVE,
    /**
     * Provider is disabled
     */
    PROVIDER_DISABLED,
    /**
     * License Syntax Error
     */
    LICENSE_SYNTAX_ERROR,
    /**
     * Google Play Services Error
     */
    GOOGLE_PLAY_SERVICES_ERROR,
    /**
     * Location permission error
     */
    LOCATION_PERMISSION_ERROR,
    /**
     * Storage permission error
     */
    STORAGE_PERMISSION_ERROR
}
