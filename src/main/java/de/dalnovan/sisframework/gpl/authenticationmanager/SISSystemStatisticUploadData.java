/*
 * Statistics payload of user id, OS name, OS version and license key, written to JSON by Gson
 * under the @SerializedName names and stored as a string in the preferences. equals and hashCode
 * compare all four fields by value, with a null field equal only to null, so two payloads match
 * exactly when every field matches.
 */
package de.dalnovan.sisframework.gpl.authenticationmanager;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

class SISSystemStatisticUploadData implements Serializable
{
	private static final long serialVersionUID = -5005700544973561298L;

	@SerializedName("userId")
	private String mUserId;

	@SerializedName("os")
	private String mOs;

	@SerializedName("osVersion")
	private String mOsVersion;

	@SerializedName("licenseKey")
	private String mLicenseKey;

	public String getUserId()
	{
		return mUserId;
	}

	public void setUserId(String mUserId)
	{
		this.mUserId = mUserId;
	}

	public String getOs()
	{
		return mOs;
	}

	public void setOs(String mOs)
	{
		this.mOs = mOs;
	}

	public String getOsVersion()
	{
		return mOsVersion;
	}

	public void setOsVersion(String mOsVersion)
	{
		this.mOsVersion = mOsVersion;
	}

	public String getLicenseKey()
	{
		return mLicenseKey;
	}

	public void setLicenseKey(String mLicenseKey)
	{
		this.mLicenseKey = mLicenseKey;
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		// Each field is folded in with the usual multiply-by-31 step, and a null field adds 0;
		// with all four fields null the result is 31^4 = 923521.
		result = prime * result + ((mLicenseKey == null) ? 0 : mLicenseKey.hashCode());
		result = prime * result + ((mOs == null) ? 0 : mOs.hashCode());
		result = prime * result + ((mOsVersion == null) ? 0 : mOsVersion.hashCode());
		result = prime * result + ((mUserId == null) ? 0 : mUserId.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Comparing getClass() rather than using instanceof means a subclass instance never equals
		// a plain one.
		if (getClass() != obj.getClass())
			return false;
		SISSystemStatisticUploadData other = (SISSystemStatisticUploadData) obj;
		if (mLicenseKey == null)
		{
			if (other.mLicenseKey != null)
				return false;
		}
		else if (!mLicenseKey.equals(other.mLicenseKey))
			return false;
		if (mOs == null)
		{
			if (other.mOs != null)
				return false;
		}
		else if (!mOs.equals(other.mOs))
			return false;
		if (mOsVersion == null)
		{
			if (other.mOsVersion != null)
				return false;
		}
		else if (!mOsVersion.equals(other.mOsVersion))
			return false;
		if (mUserId == null)
		{
			if (other.mUserId != null)
				return false;
		}
		else if (!mUserId.equals(other.mUserId))
			return false;
		return true;
	}
}
