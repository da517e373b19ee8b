/*
 * Gson-mapped holder for the updateData section. The interval getters multiply by 1000 and pass
 * null through. Two getters replace missing values with defaults: pre-download defaults to true,
 * and the download timeout defaults to 60 and is raised to at least 1 before the same conversion,
 * so those two never return null.
 */
package de.dalnovan.sisframework.administrativemanager;

import com.google.gson.annotations.SerializedName;

public class UpdateData
{
    private static final int DEFAULT_TIMEOUT = 60;
    /**
     * Timeouts at or below this value are clamped to it, so the download timer is never shorter
     * than 1000.
     */
    private static final int DEFAULT_INVALID_TIMEOUT = 1;
    private static final int MULTIPLIER = 1000;
    private static final boolean DEFAULT_BINARY_DOWNLOAD = true;

    @SerializedName("updateUrl")
    private String mUpdateUrl;
    @SerializedName("updateInterval")
    private Integer mUpdateInterval;
    @SerializedName("backgroundUpdates")
    private Boolean mBackgroundUpdates;
    @SerializedName("backgroundUpdateInterval")
    private Integer mBackgroundUpdateInterval;
    @SerializedName("filePreDownload")
    private Boolean mFilePreDownload;
    @SerializedName("fileDownloadTimeout")
    private Integer mFileDownloadTimeout;
    @SerializedName("maxUpdateInterval")
    private Integer mMaxUpdateInterval;
    @SerializedName("maxFailedUpdateRequests")
    private Integer mMaxFailedUpdateRequests;

    public Integer getMaxUpdateInterval()
    {
        return getIntervalInMiliseconds(mMaxUpdateInterval);
    }

    public Boolean getBackgroundUpdates()
    {
        return mBackgroundUpdates;
    }

    public Integer getBackgroundUpdateInterval()
    {
        return getIntervalInMiliseconds(mBackgroundUpdateInterval);
    }

    public Integer getMaxFailedUpdateRequests()
    {
        return mMaxFailedUpdateRequests;
    }

    public Integer getUpdateInterval()
    {
        return getIntervalInMiliseconds(mUpdateInterval);
    }

    public String getUpdateUrl()
    {
        return mUpdateUrl;
    }

    /**
     * Absent in the JSON means enabled.
     */
    public boolean isFilePreDownloadEnabled()
    {
        return mFilePreDownload == null ? DEFAULT_BINARY_DOWNLOAD : mFilePreDownload;
    }

    /**
     * Examples: a missing timeout gives 60000, 0 or 1 gives 1000, negative values also give 1000,
     * and 30 gives 30000. Every branch passes a non-null value, so unboxing to int is never handed
     * null.
     */
    public int getBinaryFilesDownloadTimer()
    {
        if (mFileDownloadTimeout == null) {
            return getIntervalInMiliseconds(DEFAULT_TIMEOUT);
        }
        else if (mFileDownloadTimeout <= DEFAULT_INVALID_TIMEOUT) {
            return getIntervalInMiliseconds(DEFAULT_INVALID_TIMEOUT);
        }
        else {
            return getIntervalInMiliseconds(mFileDownloadTimeout);
        }
    }

    /**
     * Null in, null out. The other interval getters may therefore return null, unlike
     * getBinaryFilesDownloadTimer.
     */
    private Integer getIntervalInMiliseconds(Integer integer)
    {
        return (integer == null) ? null : integer * MULTIPLIER;
    }
}
