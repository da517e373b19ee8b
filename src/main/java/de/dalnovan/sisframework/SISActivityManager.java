/*
 * Tracks foreground and background state: observers register and unregister, and isInBackground
 * reports the current mode.
 */
package de.dalnovan.sisframework;

public interface SISActivityManager {
    void registerActivityObserver(SISActivityObserver activityObserver);

    void unregisterActivityObserver(SISActivityObserver activityObserver);

    boolean isInBackground();
}
