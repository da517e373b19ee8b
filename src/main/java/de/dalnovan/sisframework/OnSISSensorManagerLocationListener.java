package de.dalnovan.sisframework;

import android.location.Location;

/**
 * Callback to provide location from {@link SISSensorManager} to listeners.
 */
public interface OnSISSensorManagerLocationListener {
    /**
     * This listener instance is also the handle for the QoS lookup and for unregistering in
     * SISSensorManager.
     */
    void onLocationReady(Location location);
}
