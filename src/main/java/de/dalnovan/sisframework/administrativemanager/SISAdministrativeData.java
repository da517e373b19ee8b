/*
 * Root object that Gson fills from the administrative JSON. It holds top-level URLs, the language
 * list and the locbased-messages flag, plus five nested sections, each parsed into its own holder
 * class. Each getter returns the stored reference directly. A section or value missing from the
 * JSON comes back as null, so callers must check before they descend.
 */
package de.dalnovan.sisframework.administrativemanager;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SISAdministrativeData
{
    @SerializedName("systemStatisticsUploadUrl")
    private String mSystemStatisticsUploadUrl;
    /**
     * The getter hands out this same list, so changes made by a caller are visible through later
     * calls.
     */
    @SerializedName("languages")
    private List<String> mLanguages;
    @SerializedName("locbasedMessages")
    private Boolean mLocbasedMessages;
    @SerializedName("pushTokenUploadUrl")
    private String mPushTokenUploadUrl;
    @SerializedName("commandData")
    private CommandData mCommandData;
    @SerializedName("crowdSensingData")
    private CrowdSensingData mCrowdSensingData;
    @SerializedName("updateData")
    private UpdateData mUpdateData;
    @SerializedName("mapStatisticsData")
    private MapStatisticsData mMapStatisticsData;
    /**
     * Read from the key "locbasedMessageSensing", which differs from the "locbasedMessages" flag
     * above.
     */
    @SerializedName("locbasedMessageSensing")
    private LocBasedMessageSensingData locBasedMessageSensingData;

    public String getSystemStatisticsUploadUrl()
    {
        return mSystemStatisticsUploadUrl;
    }

    public Boolean getLocbasedMessages()
    {
        return mLocbasedMessages;
    }

    public List<String> getLanguages()
    {
        return mLanguages;
    }

    public String getPushTokenUploadUrl()
    {
        return mPushTokenUploadUrl;
    }

    public MapStatisticsData getMapStatisticsData()
    {
        return mMapStatisticsData;
    }

    public CommandData getCommandData()
    {
        return mCommandData;
    }

    public UpdateData getUpdateData()
    {
        return mUpdateData;
    }

    public CrowdSensingData getCrowdSensingData()
    {
        return mCrowdSensingData;
    }

    public LocBasedMessageSensingData getLocBasedMessageSensingData() {
        return locBasedMessageSensingData;
    }
}
