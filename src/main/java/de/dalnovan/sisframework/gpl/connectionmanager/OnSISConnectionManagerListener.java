package de.dalnovan.sisframework.gpl.connectionmanager;

/**
 * If set notifies about events of {@link SISConnectionManagerImpl}
 *
 */
public interface OnSISConnectionManagerListener {
    /**
     * Update has finished successfully.
     */
    void onSISConnectionManagerUpdateSuccess();

    /**
     * Update has failed.
     */
    void onSISConnectionManagerUpdateFailed();

    /**
     * Reports the exponential back off action that was taken.
     */
    void onSISConnectionManagerExponentialBackoffAction(SISConnectionManagerExponentialBackoffAction action);

    /**
     * State of the connection manager has been modified.
     */
    void onSISConnectionMangarStateChanged(Double currentBackoffTime, Double upperLimitTime, Double lowerLimitTime);
}
