package de.dalnovan.sisframework.sfl.command.data;

import com.google.gson.annotations.SerializedName;

/**
 * This class is a wrapper for the state sent to the backend and should be modeled as a gson string.
 */
@SuppressWarnings("WeakerAccess")
public class SISCommandStatusUpload {

    /**
     * licenseKey and userKey identify the sender, and data holds the status entries. By default
     * Gson leaves null fields out, so an unset array is omitted.
     */
    @SerializedName("licenseKey")
    private String mLicenseKey;

    @SerializedName("userKey")
    private String mUserKey;

    @SerializedName("data")
    private SISCommandStatusData[] mData;

    public SISCommandStatusUpload(){
    }


    public String getLicenseKey() { return mLicenseKey; }

    public void setLicenseKey(String mLicenseKey) { this.mLicenseKey = mLicenseKey; }

    public String getUserKey() { return mUserKey; }

    public void setUserKey(String mUserKey) { this.mUserKey = mUserKey; }

    public SISCommandStatusData[] getData() { return mData; }

    public void setData(SISCommandStatusData[] mData) { this.mData = mData; }

}
