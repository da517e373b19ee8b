/*
 * Serializable holder for license data, mapped to JSON by Gson's @SerializedName so field names
 * differ from wire keys: application id, customer id, key string, production flag and a map of
 * named Boolean entries.
 */
package de.dalnovan.sisframework.gpl.authenticationmanager;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.HashMap;

class SISLicenseKey implements Serializable
{
	private static final long serialVersionUID = -2514218440938524700L;

	@SerializedName("appId")
	private String mApplicationId;

	@SerializedName("customerId")
	private String mCustomerId;

	@SerializedName("licenseKey")
	private String mLicenceKey;

	/**
	 * Boxed so a value missing from the JSON stays null instead of defaulting to false;
	 * isProduction() returns that null as is.
	 */
	@SerializedName("production")
	private Boolean mIsProduction;
	
	@SerializedName("sflInfo")
	private HashMap<String, Boolean> mSflsInfo;

	public HashMap<String, Boolean> getSflsInfo()
	{
		return mSflsInfo;
	}

	public void setSflsInfo(HashMap<String, Boolean> sflsInfo)
	{
		this.mSflsInfo = sflsInfo;
	}

	public Boolean isProduction()
	{
		return mIsProduction;
	}

	public void setIsProduction(Boolean isProduction)
	{
		this.mIsProduction = isProduction;
	}

	public String getApplicationId()
	{
		return mApplicationId;
	}

	public void setApplicationId(String uniqueAppId)
	{
		this.mApplicationId = uniqueAppId;
	}

	public String getCustomerId()
	{
		return mCustomerId;
	}

	public void setCustomerId(String customerId)
	{
		this.mCustomerId = customerId;
	}
	
	public String getLicenseKey()
	{
		return mLicenceKey;
	}

	public void setLicenseKey(String licenseKey)
	{
		this.mLicenceKey = licenseKey;
	}

}
