/*
 * Callbacks notified when the app switches to foreground or background mode.
 */
package de.dalnovan.sisframework;

public interface SISActivityObserver {
    void onForegroundMode();

    void onBackgroundMode();
}
