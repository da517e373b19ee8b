/*
 * Gson envelope for a report upload: license key, user key and the report list under key data.
 * Plain getters and setters, with no validation or defaults; unset fields stay null.
 */
package de.dalnovan.sisframework.sfl.command.data;

import com.google.gson.annotations.SerializedName;

import java.util.List;

@SuppressWarnings("WeakerAccess,unused")
public class SISReportUploadData {

	@SerializedName("licenseKey")
    private String mLicenseKey;

    @SerializedName("userKey")
    private String mUserKey;

    @SerializedName("data")
    private List<SISReport> mData;

	public String getLicenseKey() { return mLicenseKey; }

    public void setLicenseKey(String mLicenseKey) { this.mLicenseKey = mLicenseKey; }

    public String getUserKey() { return mUserKey; }

    public void setUserKey(String mUserKey) { this.mUserKey = mUserKey; }

    public List<SISReport> getData() { return mData; }

    public void setData(List<SISReport> mData) { this.mData = mData; }
    
}
