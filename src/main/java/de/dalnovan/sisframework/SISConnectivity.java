/*
 * Network state reported by checkForConnectivity: unknown, none, cellular or Wi-Fi.
 */
package de.dalnovan.sisframework;

public enum SISConnectivity {
    UNKNOWN,
    NONE,
    CELL,
    WIFI
}
