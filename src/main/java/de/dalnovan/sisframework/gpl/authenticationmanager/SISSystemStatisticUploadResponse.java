/*
 * Response type for the statistics upload; each of its constructors forwards its arguments to
 * SISResponse unchanged.
 */
package de.dalnovan.sisframework.gpl.authenticationmanager;

import de.dalnovan.sisframework.gpl.connectionmanager.requesthandler.SISRequest;
import de.dalnovan.sisframework.gpl.connectionmanager.requesthandler.SISResponse;

import java.io.InputStream;

import org.apache.http.Header;

public class SISSystemStatisticUploadResponse extends SISResponse
{

	public SISSystemStatisticUploadResponse(SISRequest sisRequest, Integer httpStatus, String response, Header[] headers, Object exception)
	{
		super(sisRequest, httpStatus, response, headers, exception);
	}

	public SISSystemStatisticUploadResponse(SISRequest sisRequest, Integer httpStatus, String response, Header[] headers, InputStream responseStream, Object exception)
	{
		super(sisRequest, httpStatus, response, headers, responseStream, exception);
	}

	public SISSystemStatisticUploadResponse(SISRequest sisRequest, Exception exception, Object customData)
	{
		super(sisRequest, exception, customData);
	}

	/**
	 * The body stream is left unread here, so a caller can judge the upload only by what was
	 * handed to SISResponse, such as the HTTP status and any exception.
	 */
	@Override
	protected void handleStream(InputStream stream)
	{
		// The response body is not evaluated.
	}

}
