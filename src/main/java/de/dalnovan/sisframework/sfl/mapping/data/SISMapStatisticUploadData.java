/*
 * Wraps a batch of statistics records for upload together with a license key, user id and upload
 * time, each set through its setter before Gson serializes it. Unlike the records, it does not
 * implement Serializable.
 */
package de.dalnovan.sisframework.sfl.mapping.data;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SISMapStatisticUploadData {
	
	@SerializedName("licenseKey")
	private String mLicense;
	
	@SerializedName("uploadTime")
	private Double mUploadTime;
	
	/**
	 * Typed by the abstract base, so info and nav records can share one list.
	 */
	@SerializedName("data")
	private List<SISMapStatisticData> mStatisticData;
	
	@SerializedName("userId")
	private String mUserId;
	
	public String getUserId() {
		return mUserId;
	}
	
	public void setUserId(String id) {
		mUserId = id;
	}
	
	public String getLicenseKey() {
		return mLicense;
	}
	
	public void setLicenseKey(String license) {
		mLicense = license;
	}
	
	public Double getUploadTime() {
		return mUploadTime;
	}
	
	public void setUploadTime(Double uploadTime) {
		mUploadTime = uploadTime;
	}
	
	public List<SISMapStatisticData> getStatisticData() {
		return mStatisticData;
	}
	
	public void setStatisticData(List<SISMapStatisticData> data) {
		mStatisticData = data;
	}
}
