/*
 * Builds the POST that asks the server whether a license key is valid. The SISLicenseKey is kept
 * as the request's custom data, createHttpUriRequest turns it into a JSON body, and the reply is
 * typed as SISLicenseValidityCheckResponse.
 */
package de.dalnovan.sisframework.gpl.authenticationmanager;

import com.google.gson.annotations.SerializedName;

import de.dalnovan.sisframework.gpl.connectionmanager.requesthandler.SISRequest;
import de.dalnovan.sisframework.utils.Utils;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;

class SISLicenseValidityCheckRequest extends SISRequest
{
	public SISLicenseValidityCheckRequest(String relativeUrl, SISLicenseKey licenseKey)
	{
		super(relativeUrl, SISLicenseValidityCheckResponse.class, licenseKey);
		
		addHeader("Content-type", "application/json");
		addHeader("Accept", "text/plain");
	}

	@Override
	protected HttpUriRequest createHttpUriRequest(String relativeUrl)
	{
		SISLicenseKey licenseKey = (SISLicenseKey) getCustomData();
		
		HttpPost httpPost = new HttpPost(relativeUrl);

		// Only the key string is sent, wrapped so the body reads {"licenseKey": ...}; ids,
		// production flag and map are left out. If no entity is produced, the POST is returned
		// without a body.
		StringEntity stringEntity = Utils.createStringEntityWithJson(new LicenceKey(licenseKey.getLicenseKey()));

		if (stringEntity != null)
		{
			httpPost.setEntity(stringEntity);
		}
		
		return httpPost;
	}
	
	private class LicenceKey
	{
		@SerializedName("licenseKey")
		private String mLicenseKey;
		
		public LicenceKey(String licenseKey)
		{
			mLicenseKey = licenseKey;
		}
	}

}
