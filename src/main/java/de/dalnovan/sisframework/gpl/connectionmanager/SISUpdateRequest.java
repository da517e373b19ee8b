/*
 * Builds the HTTP GET that asks the update server for data type ids. Each constructor stores its
 * keys as custom data, either a plain license key String or a DataHolder with license and user
 * key. createHttpUriRequest later reads that object back and chooses a four- or five-segment URL
 * from its type. A stored ETag or Last-Modified value is sent as If-None-Match or
 * If-Modified-Since, so the server can answer 304 when nothing changed.
 */
package de.dalnovan.sisframework.gpl.connectionmanager;

import static de.dalnovan.sisframework.gpl.connectionmanager.constants.ProtocolConstants.HEADER_KEY_AUTHORIZATION;
import static de.dalnovan.sisframework.gpl.connectionmanager.constants.ProtocolConstants.HEADER_KEY_ETAG_KEY;
import static de.dalnovan.sisframework.gpl.connectionmanager.constants.ProtocolConstants.HEADER_KEY_LAST_MODIFIED;
import static de.dalnovan.sisframework.gpl.connectionmanager.constants.ProtocolConstants.PLATFORM;
import static de.dalnovan.sisframework.gpl.connectionmanager.constants.ProtocolConstants.VERSION;

import de.dalnovan.sisframework.gpl.connectionmanager.requesthandler.SISRequest;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;

class SISUpdateRequest extends SISRequest
{
	public SISUpdateRequest( String serverURL, 
							 String previousEtag, 
							 String previousLastModified, 
							 String licenseKey, 
							 String userKey,
							 String uniqueId)
	{
		// The DataHolder custom data is what makes createHttpUriRequest append the user key as a
		// fifth path segment.
		super( serverURL, SISUpdateResponse.class, new DataHolder(licenseKey, userKey));
		
		// A null previous value skips the conditional header, so the first request is
		// unconditional.
		if( previousEtag != null )
		{
			addHeader(HEADER_KEY_ETAG_KEY, previousEtag);
		}
		
		if( previousLastModified != null )
		{
			addHeader(HEADER_KEY_LAST_MODIFIED, previousLastModified);
		}
		
		// The header value is the scheme word SIS, a space, then the id, e.g. uniqueId "abc123"
		// gives "SIS abc123".
		addHeader(HEADER_KEY_AUTHORIZATION, String.format("SIS %s", uniqueId));
	}
	
	public SISUpdateRequest( String serverURL, 
						     String previousEtag, 
						     String previousLastModified,
						     String licenseKey )
	{
		// A plain String as custom data selects the URL form without a user key.
		super( serverURL, SISUpdateResponse.class, licenseKey);
		
		if( previousEtag != null )
		{
			addHeader(HEADER_KEY_ETAG_KEY, previousEtag);
		}
		
		if( previousLastModified != null )
		{
			addHeader(HEADER_KEY_LAST_MODIFIED, previousLastModified);
		}
		
	}
	

	@Override
	protected HttpUriRequest createHttpUriRequest( String serverURL )
	{
		HttpUriRequest httpRequest = null;
		Object obj = getCustomData();
		String toBeRequested	= null;
		
		/*
		 * Remove trailing slash from serverURL
		 */
		if( serverURL.endsWith("/") )
		{
			serverURL = serverURL.substring(0, serverURL.length()-1);
		}
		
		if( obj instanceof String )
		{
			String licenseKey		= (String)obj; 
			toBeRequested = String.format("%s/%s/%s/%s", serverURL, PLATFORM, VERSION, licenseKey);
		}
		else if( obj instanceof DataHolder )
		{
			DataHolder holder = (DataHolder)obj;
			String licenseKey		= holder.getLicenseKey();
			String userKey			= holder.getUserKey();
			toBeRequested = String.format("%s/%s/%s/%s/%s", serverURL, PLATFORM, VERSION, licenseKey, userKey);
		}
		
		httpRequest = new HttpGet( toBeRequested );

		return httpRequest;
	} 
	
	/**
	 * Pairs the two keys so both can travel through the single custom-data slot of SISRequest.
	 */
	private static class DataHolder
	{
		private String mLicenseKey;
		private String mUserKey;
		
		public DataHolder(String licenseKey, String userKey)
		{
			mLicenseKey	= licenseKey;
			mUserKey	= userKey;
		}
		
		public String getLicenseKey()
		{
			return mLicenseKey;
		}
		
		public String getUserKey()
		{
			return mUserKey;
		}
	}
}
