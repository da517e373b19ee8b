package de.dalnovan.sisframework;

/**
 * Identifier of library implementations
 */
public enum LibraryType {
    /**
     * Value returned by getLibraryType. SFL libraries are attached and detached explicitly through
     * SISManager.
     */
    GPL,
    SFL
}
