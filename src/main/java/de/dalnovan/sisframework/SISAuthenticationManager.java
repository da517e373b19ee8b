/*
 * Library exposing licensing and account state: operating mode, license key, user id, offline and
 * grace-period flags, and whether another library is supported.
 */
package de.dalnovan.sisframework;

public abstract class SISAuthenticationManager extends LibraryInterface {
    public abstract SISOperatingMode getOperatingMode();

    public abstract String getLicenseKey();

    public abstract String getUserId();

    public abstract boolean isOfflineMode();

    public abstract boolean isGracePeriod();

    public abstract SISStatus isLibrarySupported(LibraryInterface library);
}
