/*
 * Base for framework libraries that reports type, name, version and initialization status, and has
 * a release hook.
 */
package de.dalnovan.sisframework;

public abstract class LibraryInterface {
    public abstract LibraryType getLibraryType();

    public abstract String getVersion();

    public abstract String getName();

    public abstract SISStatus isInitilized();

    public abstract void release();
}
