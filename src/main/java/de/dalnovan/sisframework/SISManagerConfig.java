/*
 * Read-only holder for the four values that framework initialization needs: initial content,
 * license key, project number and server connection config.
 */
package de.dalnovan.sisframework;

public class SISManagerConfig {
    private String mSISInitialContent;
    private String mSISLicenseKey;
    private String mProjectNumber;
    private SISServerConnectionConfig mServerConnectionConfig;

    public SISManagerConfig(String initialContent, String licenseKey, String projectNumber, SISServerConnectionConfig sisServerConnectionConfig) {
        mSISInitialContent = initialContent;
        mSISLicenseKey = licenseKey;
        mProjectNumber = projectNumber;
        mServerConnectionConfig = sisServerConnectionConfig;
        // The arguments are checked after assignment, and any null throws
        // IllegalArgumentException, so a constructed config never holds a null field. Empty
        // strings are accepted.
        if (mSISInitialContent == null || mSISLicenseKey == null || mProjectNumber == null || mServerConnectionConfig == null) {
            throw new IllegalArgumentException("All arguments mandatory");
        }
    }

    public String getSISInitialContent() {
        return mSISInitialContent;
    }

    public String getSISLicenseKey() {
        return mSISLicenseKey;
    }

    public String getProjectNumber() {
        return mProjectNumber;
    }

    public SISServerConnectionConfig getSISServerConnectionConfig() {
        return mServerConnectionConfig;
    }
}
