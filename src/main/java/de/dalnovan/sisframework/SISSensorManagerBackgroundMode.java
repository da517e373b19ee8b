package de.dalnovan.sisframework;

/**
 * When a location listener of the sensor manager receives updates: with the app in the
 * foreground, in the background, or in both.
 */
public enum SISSensorManagerBackgroundMode {
    ACTIVE_IN_FOREGROUND,
    ACTIVE_IN_BACKGROUND,
    ACTIVE_IN_BACKGROUND_AND_FOREGROUND
}
