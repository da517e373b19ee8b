package de.dalnovan.sisframework;

/**
 * Callback to notify class of a change in {@link SISSensorManagerSensorsStatus}
 */
public interface OnSISSensorStateChangeListener {
    /**
     * Receives the new sensors status whenever the state changes after registration.
     */
    void onSISSensorStateChanged(SISSensorManagerSensorsStatus sensorManagerSensorsStatus);
}
