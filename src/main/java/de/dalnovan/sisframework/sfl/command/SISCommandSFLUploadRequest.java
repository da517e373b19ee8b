/*
 * POST request for the command upload endpoint. The body is always the custom data serialised to
 * JSON by Utils.createStringEntityWithJson, and no body is set if that returns null. The two
 * constructors differ only in payload type and headers: team sensing uploads send an SIS
 * authorization scheme with a JSON content type, while report uploads send a Basic scheme with a
 * form-encoded content type.
 */
package de.dalnovan.sisframework.sfl.command;

import de.dalnovan.sisframework.gpl.connectionmanager.requesthandler.SISRequest;
import de.dalnovan.sisframework.sfl.command.data.SISReportUploadData;
import de.dalnovan.sisframework.sfl.command.data.SISTeamSensingUpload;
import de.dalnovan.sisframework.utils.Utils;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;

/**
 * Http-Post request to command api
 * 
 * This post request is called if operation is in sis-online mode and route-information should be upoloaded
 * to the server
 * 
 */
class SISCommandSFLUploadRequest extends SISRequest {
	
	/**
	 * The upload handler's timer task builds this request; both constructors map replies to
	 * SISCommandSFLUploadResponse.
	 */
	public SISCommandSFLUploadRequest(String url, String sharedSecret, SISTeamSensingUpload uploadObject) {
		super(url, SISCommandSFLUploadResponse.class, uploadObject);
		
		addHeader("Accept", "text/plain");
		addHeader("Content-type", "application/json");
        addHeader("Authorization", String.format("SIS %s", sharedSecret));
	}
	
	public SISCommandSFLUploadRequest(String url, String sharedSecret, SISReportUploadData uploadObject) {
		super(url, SISCommandSFLUploadResponse.class, uploadObject);
		
		addHeader("Accept", "text/plain");
		addHeader("Content-type", "application/x-www-form-urlencoded");
        addHeader("Authorization", String.format("Basic %s", sharedSecret));
	}

    @Override
	protected HttpUriRequest createHttpUriRequest(String url) {
		Object uploadObject = getCustomData();
		HttpPost postRequest = new HttpPost(url);
		
		StringEntity params = Utils.createStringEntityWithJson(uploadObject);
		if (params != null) {
			postRequest.setEntity(params);
		}
		return postRequest;
	}
}
