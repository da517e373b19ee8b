/*
 * Reads the answer to a license validity check. handleStream reads the body into a string, logs
 * it, and lets Gson extract the Boolean "valid" field, which isLicenseValid then returns. The
 * three constructors only forward their arguments to SISResponse.
 */
package de.dalnovan.sisframework.gpl.authenticationmanager;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import de.dalnovan.sisframework.SISManager;
import de.dalnovan.sisframework.gpl.connectionmanager.requesthandler.SISRequest;
import de.dalnovan.sisframework.gpl.connectionmanager.requesthandler.SISResponse;
import de.dalnovan.sisframework.internal.log.SISLog;
import de.dalnovan.sisframework.utils.Utils;

import java.io.InputStream;

import org.apache.http.Header;

public class SISLicenseValidityCheckResponse extends SISResponse
{

	/**
	 * Stays null until handleStream has run, and also when the body has no "valid" field, so
	 * callers must tell null apart from false.
	 */
	private Boolean mIsLicenseValid;

	public SISLicenseValidityCheckResponse(SISRequest sisRequest, Integer httpStatus, String response, Header[] headers, Object exception)
	{
		super(sisRequest, httpStatus, response, headers, exception);
	}

	public SISLicenseValidityCheckResponse(SISRequest sisRequest, Integer httpStatus, String response, Header[] headers, InputStream responseStream, Object exception)
	{
		super(sisRequest, httpStatus, response, headers, responseStream, exception);
	}

	public SISLicenseValidityCheckResponse(SISRequest sisRequest, Exception exception, Object customData)
	{
		super(sisRequest, exception, customData);
	}

	@Override
	protected void handleStream(InputStream stream)
	{
		String responseString = Utils.streamToString(stream);
		SISLog.d(SISManager.GetSISAuthenticationManager(), "handleStream(): response[%s]", responseString);
		ResponseParser responseParser = new ResponseParser(responseString);
		mIsLicenseValid = responseParser.isValid();
	}

	public Boolean isLicenseValid()
	{
		return mIsLicenseValid;
	}

	private class ResponseParser
	{
		@SerializedName("valid")
		private Boolean mIsValid;

		public ResponseParser(String responseString)
		{
			Gson gson = new Gson();
			// Gson builds a separate ResponseParser from the JSON and only its valid field is
			// copied onto this instance; for example, a body of {"valid":true} leaves isValid()
			// returning TRUE.
			ResponseParser responseParser = gson.fromJson(responseString, ResponseParser.class);
			this.mIsValid = responseParser.mIsValid;
		}

		public Boolean isValid()
		{
			return mIsValid;
		}

	}

}
