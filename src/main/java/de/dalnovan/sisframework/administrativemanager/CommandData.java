/*
 * Gson-mapped holder for the commandData section of the administrative JSON, exposing its URLs,
 * PIN flag and limits read-only. The interval getters return the stored value multiplied by 1000.
 * The other getters return the raw value. Any key absent from the JSON leaves its field null.
 */
package de.dalnovan.sisframework.administrativemanager;

import com.google.gson.annotations.SerializedName;

public class CommandData
{
    @SerializedName("teamAuthenticationUrl")
    private String mTeamAuthenticationUrl;
    @SerializedName("teamUploadUrl")
    private String mTeamUploadUrl;
    @SerializedName("pin")
    private Boolean mPin;
    @SerializedName("teamUploadInterval")
    private Integer mTeamUploadInterval;
    @SerializedName("maxFailedTeamUploadRequests")
    private Integer mMaxFailedTeamUploadRequests;
    @SerializedName("maxTeamUploadInterval")
    private Integer mMaxTeamUploadInterval;
    @SerializedName("teamReportUrl")
    private String mTeamReportUrl;
    /**
     * Factor used by the interval getters. Gson builds this class through its implicit no-arg
     * constructor, so the initializer runs and keeps the factor at 1000.
     */
    private int MULTIPLIER = 1000;

    public Integer getMaxTeamUploadInterval()
    {
        return getIntervalInMiliseconds(mMaxTeamUploadInterval);
    }

    public String getTeamAuthenticationUrl()
    {
        return mTeamAuthenticationUrl;
    }

    public String getTeamUploadUrl()
    {
        return mTeamUploadUrl;
    }

    public Integer getMaxFailedTeamUploadRequests()
    {
        return mMaxFailedTeamUploadRequests;
    }

    public Boolean getPin()
    {
        return mPin;
    }

    public Integer getTeamUploadInterval()
    {
        return getIntervalInMiliseconds(mTeamUploadInterval);
    }

    /**
     * Null stays null; for example, 30 becomes 30000. The product is an int, so very large inputs
     * wrap around.
     */
    private Integer getIntervalInMiliseconds(Integer integer)
    {
        return (integer == null) ? null : integer * MULTIPLIER;
    }

    public String getTeamReportUrl()
    {
        return mTeamReportUrl;
    }
}
