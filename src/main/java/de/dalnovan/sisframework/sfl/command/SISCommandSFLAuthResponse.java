/*
 * Turns the server's JSON answer to an auth request into an accepted flag and a shared secret.
 * handleStream reads the whole stream to text and logs it. Gson then fills a separate instance of
 * this same class, and that instance's two values are copied onto this one. The user key is not
 * read from the body; it comes back from the DataHolder that the request carried as custom data.
 */
package de.dalnovan.sisframework.sfl.command;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import de.dalnovan.sisframework.SISManager;
import de.dalnovan.sisframework.gpl.connectionmanager.requesthandler.SISRequest;
import de.dalnovan.sisframework.gpl.connectionmanager.requesthandler.SISResponse;
import de.dalnovan.sisframework.internal.log.SISLog;
import de.dalnovan.sisframework.utils.Utils;

import java.io.InputStream;

import org.apache.http.Header;

/**
 * 
 * Response for a {@link SISCommandSFLAuthRequest} containing the acceptance state and the shared secret
 * used for the upcoming {@link SISCommandSFLReportUploadRequest}s
 *
 */
public class SISCommandSFLAuthResponse extends SISResponse {

	/**
	 * Gson maps the JSON keys "sharedSecret" and "accepted" through these annotations, not through
	 * the field names.
	 */
	@SerializedName("sharedSecret")
	private String mSharedSecret;
	
	@SerializedName("accepted")
	private Boolean mIsAccepted;
	
	/**
	 * The three constructors follow the superclass: one with a response stream, one without, and
	 * one for a request that ended in an exception.
	 */
	public SISCommandSFLAuthResponse(SISRequest request, Integer serverResponseCode,
			String serverReasonPhrase, Header[] headers, InputStream responseStream,
			Object customData) {
		super(request, serverResponseCode, serverReasonPhrase, headers,
				responseStream, customData);
	}
	public SISCommandSFLAuthResponse(SISRequest request, Integer serverResponseCode,
			String serverReasonPhrase, Header[] headers, Object customData) {
		super(request, serverResponseCode, serverReasonPhrase, headers,
				customData);
	}
	public SISCommandSFLAuthResponse(SISRequest request, Exception exception,
			Object customData) {
		super(request, exception, customData);
	}

	@Override
	protected void handleStream(InputStream inputStream) {
		
		String data = Utils.streamToString(inputStream);
		SISLog.d(SISManager.GetSISConnectionManager(), "handleStream(): content[%s]", data);

		Gson gson = new Gson();
 		// The parsed instance is only a carrier for the values. For an empty body Gson returns
 		// null, so the field reads below would throw.
 		SISCommandSFLAuthResponse customData = gson.fromJson(data, SISCommandSFLAuthResponse.class);
 		
 		mSharedSecret = customData.mSharedSecret;
 		mIsAccepted = customData.mIsAccepted;
	}
	
	/**
	 * The value is boxed, so a body without "accepted" leaves null rather than false, and callers
	 * must check it before unboxing.
	 */
	public Boolean isAccepted(){
		return mIsAccepted;
	}
	
	public String getSharedSecret(){
		return mSharedSecret;
	}
	
	/**
	 * This works only for responses to a SISCommandSFLAuthRequest, because the cast expects that
	 * request's DataHolder.
	 */
	public String getUserKey(){
		return ((SISCommandSFLAuthRequest.DataHolder)getCustomData()).getUserKey();
	}
}
