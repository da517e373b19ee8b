/*
 * Response type named by SISMappingSFLUploadRequest for statistics uploads. The constructors
 * forward to SISResponse for a reply with a body, a reply without one, or a failure with an
 * exception. handleStream only reads the body into a string to log it. The upload handler checks
 * only hasException, so the body content never changes the outcome.
 */
package de.dalnovan.sisframework.sfl.mapping;

import de.dalnovan.sisframework.SISManager;
import de.dalnovan.sisframework.gpl.connectionmanager.requesthandler.SISRequest;
import de.dalnovan.sisframework.gpl.connectionmanager.requesthandler.SISResponse;
import de.dalnovan.sisframework.internal.log.SISLog;
import de.dalnovan.sisframework.utils.Utils;

import java.io.InputStream;

import org.apache.http.Header;

public class SISMappingSFLUploadResponse extends SISResponse {

	public SISMappingSFLUploadResponse(SISRequest request, Integer status, String reason, Header[] headers, InputStream entity, Object customData) {
		super(request, status, reason, headers, entity, customData);	
	}

	public SISMappingSFLUploadResponse(SISRequest request, Integer status, String reason, Header[] headers, Object customData) {
		super(request, status, reason, headers, customData);
	}

	public SISMappingSFLUploadResponse(SISRequest request, Exception e, Object customData) {
		super(request, e, customData);
	}
	
	@Override
	protected void handleStream(InputStream stream) {
		
		String content = Utils.streamToString(stream);
		
		SISLog.d(SISManager.GetSISConnectionManager(), "handleStream(): content[%s]", content);
	}
	
}
