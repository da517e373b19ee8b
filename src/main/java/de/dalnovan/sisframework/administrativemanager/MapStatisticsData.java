/*
 * Gson-mapped holder for the mapStatisticsData section: an enable flag, an upload URL, upload
 * intervals and a failed-request limit. Only the two interval getters transform their value,
 * multiplying it by 1000. Missing keys surface as null from every getter.
 */
package de.dalnovan.sisframework.administrativemanager;

import com.google.gson.annotations.SerializedName;

public class MapStatisticsData
{
    @SerializedName("mapStatistics")
    private Boolean mMapStatistics;
    @SerializedName("mapStatisticsUploadUrl")
    private String mMapStatisticsUploadUrl;
    @SerializedName("mapStatisticsUploadInterval")
    private Integer mMapStatisticsUploadInterval;
    @SerializedName("maxMapStatisticsUploadInterval")
    private Integer mMaxMapStatisticsUploadInterval;
    @SerializedName("maxFailedMapStatisticsUploadRequests")
    private Integer mMaxFailedMapStatisticsUploadRequests;
    /**
     * Because Gson uses the implicit no-arg constructor, this initializer runs and the factor is
     * 1000 after parsing.
     */
    private int MULTIPLIER = 1000;

    public String getMapStatisticsUploadUrl()
    {
        return mMapStatisticsUploadUrl;
    }

    public Boolean getMapStatistics()
    {
        return mMapStatistics;
    }

    public Integer getMapStatisticsUploadInterval()
    {
        return getIntervalInMiliseconds(mMapStatisticsUploadInterval);
    }

    public Integer getMaxFailedMapStatisticsUploadRequests()
    {
        return mMaxFailedMapStatisticsUploadRequests;
    }

    public Integer getMaxMapStatisticsUploadInterval()
    {
        return getIntervalInMiliseconds(mMaxMapStatisticsUploadInterval);
    }

    /**
     * Example: mapStatisticsUploadInterval 60 yields 60000, and a null input yields null. The int
     * product wraps around for very large values.
     */
    private Integer getIntervalInMiliseconds(Integer integer)
    {
        return (integer == null) ? null : integer * MULTIPLIER;
    }
}
