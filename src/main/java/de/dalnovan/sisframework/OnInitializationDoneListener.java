package de.dalnovan.sisframework;

/**
 * Callback to provide result of initialization.
 *
 * @see SISManager#Initialize(SISManagerConfig, OnInitializationDoneListener)
 */
public interface OnInitializationDoneListener {
    /**
     * Is called when the Framework is initialized.
     * @param status Status of called function
     */
    void onInitializationDone(SISStatus status);
}
