/*
 * Gson-mapped holder for the locbasedMessageSensing section. Getters return the values as parsed
 * with no unit conversion, and each one is null when its key is absent.
 */
package de.dalnovan.sisframework.administrativemanager;

import com.google.gson.annotations.SerializedName;

public class LocBasedMessageSensingData
{
    @SerializedName("backgroundSensingMode")
    private Integer backgroundSensingMode;
    @SerializedName("sensingModality")
    private Integer sensingModality;
    @SerializedName("activityTime")
    private Float activityTime;
    @SerializedName("distanceThreshold")
    private Float distanceThreshold;

    public Integer getBackgroundSensingMode()
    {
        return backgroundSensingMode;
    }

    public Integer getSensingModality()
    {
        return sensingModality;
    }

    public Float getActivityTime()
    {
        return activityTime;
    }

    public Float getDistanceThreshold()
    {
        return distanceThreshold;
    }

    /**
     * True only when the JSON supplied distanceThreshold, so callers can check this before
     * unboxing the Float.
     */
    public boolean hasThreshold()
    {
        return distanceThreshold != null;
    }
}
