/*
 * Builds a GET request that authenticates a license key and a user key by appending both as path
 * segments to the auth URL. The keys travel in a DataHolder as the request's custom data, which
 * the response class reads back to recover the user key.
 */
package de.dalnovan.sisframework.sfl.command;

import de.dalnovan.sisframework.gpl.connectionmanager.requesthandler.SISRequest;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * ConnectionRequest to request the authentication of a user key together with the license key.
 * The server's answer is handled by {@link SISCommandSFLAuthResponse}.
 * 
 */
class SISCommandSFLAuthRequest extends SISRequest{
	public SISCommandSFLAuthRequest(String authURL, String licenseKey, String userKey){
		super(authURL, SISCommandSFLAuthResponse.class, new DataHolder(licenseKey, userKey));
	}
	
	@Override
	protected HttpUriRequest createHttpUriRequest(String url) {
		final DataHolder data = (DataHolder)getCustomData();
		
		String requestURL = url;
		// A single trailing slash is dropped so the format below gives no double slash; for
		// example, "host/auth/" with keys L and U becomes "host/auth/L/U".
		if(requestURL.endsWith("/")) { 
			requestURL = requestURL.substring(0, url.length() - 1);
		}
		
		requestURL = String.format("%s/%s/%s", requestURL, data.getLicenseKey(), data.getUserKey());
		
		HttpUriRequest request = new HttpGet(requestURL);
		return request;
	}
	
	/**
	 * Holds the two keys, with no setters, from the moment the request is built until its response
	 * is handled.
	 */
	public static class DataHolder{
		private String mLicenseKey;
		private String mUserKey;
		
		
		public DataHolder(String licenseKey, String userKey){
			mLicenseKey = licenseKey;
			mUserKey = userKey;
		}
		
		public String getLicenseKey(){
			return mLicenseKey;
		}
		
		public String getUserKey(){
			return mUserKey;
		}
	}

}
