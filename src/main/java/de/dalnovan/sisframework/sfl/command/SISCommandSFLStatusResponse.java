/*
 * Response type named by the status request; each constructor only forwards to the base response,
 * covering a reply with a body stream, a reply without one, and a failed request carrying its
 * exception.
 */
package de.dalnovan.sisframework.sfl.command;

import de.dalnovan.sisframework.gpl.connectionmanager.requesthandler.SISRequest;
import de.dalnovan.sisframework.gpl.connectionmanager.requesthandler.SISResponse;

import java.io.InputStream;

import org.apache.http.Header;

public class SISCommandSFLStatusResponse extends SISResponse {
		
	@SuppressWarnings("unused")
	private static final String TAG = SISCommandSFLStatusResponse.class.getSimpleName();
		
	public SISCommandSFLStatusResponse(SISRequest request,
			Integer serverReasonCode, String serverReasonPhase, Header[] headers,
			InputStream response, Object customData) {
		super(request, serverReasonCode, serverReasonPhase, headers, response,
				customData);
	}

	public SISCommandSFLStatusResponse(SISRequest request,
			Integer serverReasonCode, String serverReasonPhase, Header[] headers,
			Object customData) {
		super(request, serverReasonCode, serverReasonPhase, headers, customData);
	}

	public SISCommandSFLStatusResponse(SISRequest request, Exception exception, Object customData) {
		super(request, exception, customData);
	}

	/**
	 * Left empty, so no reply body is read: the listener that receives status results in the
	 * upload handler only checks hasException.
	 */
	@Override
	protected void handleStream(InputStream response) {
	}

}
