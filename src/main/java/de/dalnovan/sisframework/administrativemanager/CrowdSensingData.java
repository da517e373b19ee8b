/*
 * Gson-mapped holder for the crowdSensingData section: a mandatory-sensing flag, an upload URL,
 * upload intervals, a failed-request limit and a battery threshold. The two interval getters
 * multiply the parsed value by 1000. Every other getter returns the value as parsed, which is null
 * when the key is missing.
 */
package de.dalnovan.sisframework.administrativemanager;

import com.google.gson.annotations.SerializedName;

public class CrowdSensingData
{
    @SerializedName("sensingMandatory")
    private Boolean mSensingMandatory;
    @SerializedName("crowdUploadUrl")
    private String  mCrowdUploadUrl;
    @SerializedName("crowdUploadInterval")
    private Integer mCrowdUploadInterval;
    @SerializedName("maxCrowdUploadInterval")
    private Integer mMaxCrowdUploadInterval;
    @SerializedName("maxFailedCrowdUploadRequests")
    private Integer mMaxFailedCrowdUploadRequests;
    @SerializedName("batteryThreshold")
    private Integer mBatteryThreshold;
    /**
     * Gson creates the object with the implicit no-arg constructor, so this stays 1000 even though
     * the field is not in the JSON.
     */
    private int MULTIPLIER = 1000;

    public Integer getCrowdUploadInterval()
    {
        return getIntervalInMiliseconds(mCrowdUploadInterval);
    }

    public Boolean getSensingMandatory()
    {
        return mSensingMandatory;
    }

    public String getCrowdUploadUrl()
    {
        return mCrowdUploadUrl;
    }

    public Integer getMaxCrowdUploadInterval()
    {
        return getIntervalInMiliseconds(mMaxCrowdUploadInterval);
    }

    public Integer getMaxFailedCrowdUploadRequests()
    {
        return mMaxFailedCrowdUploadRequests;
    }

    public Integer getBatteryThreshold()
    {
        return mBatteryThreshold;
    }

    /**
     * Example: crowdUploadInterval 15 is returned as 15000, and a missing value is returned as
     * null rather than 0.
     */
    private Integer getIntervalInMiliseconds(Integer integer)
    {
        return (integer == null) ? null : integer * MULTIPLIER;
    }
}
