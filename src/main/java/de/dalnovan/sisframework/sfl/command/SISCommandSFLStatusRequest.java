package de.dalnovan.sisframework.sfl.command;

import de.dalnovan.sisframework.gpl.connectionmanager.requesthandler.SISRequest;
import de.dalnovan.sisframework.internal.log.SISLog;
import de.dalnovan.sisframework.sfl.command.data.SISCommandStatusUpload;
import de.dalnovan.sisframework.utils.GsonUtils;

import java.io.UnsupportedEncodingException;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;

/**
 * Sends a status upload to the backend as a JSON POST with an "SIS" authorization header. The
 * response body is not read.
 */
public class SISCommandSFLStatusRequest extends SISRequest {

    public static final String REQUEST_URL_PRODUCTION = System.getProperty("sis.commandStatusUrl", "https://in.backend.example/commandstatus");
    public static final String REQUEST_URL_STAGING = "https://ins.backend.example/commandstatus";

    /**
     * Values for the status field. STATUS_OFFLINE is sent like the others but is never stored as
     * the library's current status.
     */
    public static final String STATUS_OFFLINE = "offline";
    public static final String STATUS_ACTIVE = "active";
    public static final String STATUS_INACTIVE = "inactive";
    public static final String STATUS_ENABLED = "enabled";
    public static final String STATUS_DISABLED = "disabled";
    public static final String STATUS_OUTSIDE = "outside";
    public static final String STATUS_PAUSED = "paused";
	
	private static final String TAG = SISCommandSFLStatusRequest.class.getSimpleName();
	
	/**
	 * <p>This class is to encapsulate the information that is needed to do a request</p>
	 *
	 */
	public static class DataHolder {
		private String mLicenseKey;
		private String mUserKey;
		
		/**
		 * <p>Constructor for holding the information to do a request</p>
		 * 
		 * @param licenseKey	the licenseKey
		 * @param userKey		the userKey
		 */
		public DataHolder(String licenseKey, String userKey) {
			mLicenseKey = licenseKey;
			mUserKey = userKey;
		}
		
		/**
		 * <p>Gets the licenseKey of the holder</p>
		 * @return	the licenseKey
		 */
		public String getLicenseKey() {
			return mLicenseKey;
		}
		
		/**
		 * <p>Gets the userKey of the holder</p>
		 * @return	the userKey
		 */
		public String getUserKey() {
			return mUserKey;
		}
	}

    /**
	 * <p>Constructor for a request</p>
	 * 
	 * @param url			the url for the request
	 * @param shparedSecret	the shared secret for the authorization header
	 * @param customData	the data to be sent
	 */
	public SISCommandSFLStatusRequest(String url, String shparedSecret, Object customData) {
		// Responses to this request are built as SISCommandSFLStatusResponse, which ignores the
		// body.
		super(url, SISCommandSFLStatusResponse.class, customData);
		addHeader("Content-type", "application/json");
        addHeader("Authorization", String.format("SIS %s", shparedSecret));
	}

		
	/**
	 * <p>Create a Json from the given object and wrap it in a {@link StringEntity}</p>
	 * 
	 * @param dataHolder	the object to create the json from
	 * @return				the StringEntity with the json, or <code>null</code> if it could not be created.
	 */
	static StringEntity createStringEntityWithJson(Object dataHolder) {
		// Returns null if serialization gives null or the encoding is rejected. The caller then
		// posts with no body.
		String jsonString = GsonUtils.newSerializerInstance().toJson(dataHolder);
		StringEntity stringEntity = null;
		if (jsonString != null) {
			try {
				stringEntity = new StringEntity(jsonString, "utf-8");
			} catch (UnsupportedEncodingException uee) {
				// Json should be UTF-8!
			}
		}
		SISLog.d(TAG, "createStringEntityWithJson(): [%s]", jsonString);
		return stringEntity;
	}

	@Override
	protected HttpUriRequest createHttpUriRequest(String url) {
		// The custom data must be a SISCommandStatusUpload, or this cast throws
		// ClassCastException.
		SISCommandStatusUpload uploadObject = (SISCommandStatusUpload)getCustomData();
		HttpPost postRequest = new HttpPost(url);

		// Create, add and log the json string
        StringEntity params = createStringEntityWithJson(uploadObject);
		// With a null entity the POST still goes out, just without a body.
		if (params != null) {
			postRequest.setEntity(params);
			SISLog.d(TAG, "Server: " + url + ", " + params);
		}
		return postRequest;
	}

}
