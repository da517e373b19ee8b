/*
 * Gson envelope for a batch of sensing samples, with license key, user key and an upload time in
 * fractional seconds.
 */
package de.dalnovan.sisframework.sfl.command.data;

import com.google.gson.annotations.SerializedName;

import java.util.List;

@SuppressWarnings({"unused","WeakerAccess"})
public class SISTeamSensingUpload {

    @SerializedName("licenseKey")
    private String mLicenseKey;

    @SerializedName("userKey")
    private String mUserKey;

    @SerializedName("uploadTime")
    private Double mUploatTime = System.currentTimeMillis() / 1000.0;

    @SerializedName("data")
    private List<SISTeamSensingData> mData;

    public Double getUploatTime() {
        return mUploatTime;
    }

    public void setUploadTime(Double mUploadTime) {
        this.mUploatTime = mUploadTime;
    }

    public String getLicenseKey() { return mLicenseKey; }

    public void setLicenseKey(String mLicenseKey) { this.mLicenseKey = mLicenseKey; }

    public String getUserKey() { return mUserKey; }

    public void setUserKey(String mUserKey) { this.mUserKey = mUserKey; }

    public List<SISTeamSensingData> getData() { return mData; }

    public void setData(List<SISTeamSensingData> mData) { this.mData = mData; }

}
