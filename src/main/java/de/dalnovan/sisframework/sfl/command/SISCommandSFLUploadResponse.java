/*
 * Response for the command upload request. Its constructors forward to the base response for a
 * reply with a body, a reply without one, or a failed request with its exception. The reply body
 * is only read into a string and logged, not parsed. getSISTeamSensingData returns the data list
 * of the upload object that the request carried.
 */
package de.dalnovan.sisframework.sfl.command;

import de.dalnovan.sisframework.SISManager;
import de.dalnovan.sisframework.gpl.connectionmanager.requesthandler.SISRequest;
import de.dalnovan.sisframework.gpl.connectionmanager.requesthandler.SISResponse;
import de.dalnovan.sisframework.internal.log.SISLog;
import de.dalnovan.sisframework.sfl.command.data.SISTeamSensingData;
import de.dalnovan.sisframework.sfl.command.data.SISTeamSensingUpload;
import de.dalnovan.sisframework.utils.Utils;

import java.io.InputStream;
import java.util.List;

import org.apache.http.Header;

/**
 * Http-Response-value for post-request
 * 
 * This response class handles the response of the server for sending current route data
 * 
 */
public class SISCommandSFLUploadResponse extends SISResponse {
	
	public SISCommandSFLUploadResponse(SISRequest originRequest,
            Integer serverReasonCode, String serverReasonPhase,
            Header[] headers, InputStream response, Object customData) {
		
		super(originRequest, serverReasonCode, serverReasonPhase, headers, response, customData);
	}

	public SISCommandSFLUploadResponse(SISRequest originRequest,
            Integer serverReasonCode, String serverReasonPhase,
            Header[] headers, Object customData)  {
		
		super(originRequest, serverReasonCode, serverReasonPhase, headers, customData);
	}

	public SISCommandSFLUploadResponse(SISRequest originRequest,
            Exception exception, Object customData) {
		
		super(originRequest, exception, customData);
	}
	
    @Override
    protected void handleStream(InputStream response) {
    	// The content goes to the log only, so nothing in the reply affects queue handling.
    	String content = Utils.streamToString(response);    	
    	SISLog.d(SISManager.GetSISConnectionManager(), "handleStream(): content[%s]", content);
    }
    
    public List<SISTeamSensingData> getSISTeamSensingData() {
    	// The custom data must be a SISTeamSensingUpload; a report upload, which shares this
    	// response type, would make the cast fail.
    	return ((SISTeamSensingUpload) getCustomData()).getData();
    }
}
