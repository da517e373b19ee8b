/*
 * Builds an authenticated HTTP POST that sends report upload data as a JSON body to the given URL.
 * The constructor hands the data and SISCommandSFLUploadResponse as the response type to
 * SISRequest and adds the headers. createHttpUriRequest later reads the data back through
 * getCustomData and attaches it as a JSON string entity.
 */
package de.dalnovan.sisframework.sfl.command;

import de.dalnovan.sisframework.gpl.connectionmanager.requesthandler.SISRequest;
import de.dalnovan.sisframework.sfl.command.data.SISReportUploadData;
import de.dalnovan.sisframework.utils.Utils;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;

/**
 * Report upload request
 * 
 */
class SISCommandSFLReportUploadRequest extends SISRequest {

	/*------------------------------------------------------------------------------------------------*/

	/**
	 * Constructor
	 * 
	 * @param httpHostUrl
	 *          the URL
	 * @param authToken
	 *          the authentication token
	 * @param data
	 *          the report data to upload
	 */
	public SISCommandSFLReportUploadRequest(String httpHostUrl, String authToken, SISReportUploadData data) {
		// The data kept here is what createHttpUriRequest retrieves and casts back to
		// SISReportUploadData.
		super(httpHostUrl, SISCommandSFLUploadResponse.class, data);
		// set headers
		addHeader("Accept", "text/plain");
		addHeader("Content-type", "application/json");
		// The token follows the scheme word SIS, e.g. token abc gives the header value SIS abc.
		addHeader("Authorization", String.format("SIS %s", authToken));
	}

	/*------------------------------------------------------------------------------------------------*/

	@Override
	protected HttpUriRequest createHttpUriRequest(String httpHostUrl) {
		SISReportUploadData data = (SISReportUploadData)getCustomData();
		HttpPost httpPost = new HttpPost(httpHostUrl);
		StringEntity se = Utils.createStringEntityWithJson(data);
		// If no entity is created, the POST is returned without a body.
		if (se != null) {
			se.setContentType("application/json");
			httpPost.setEntity(se);
		}
		return httpPost;
	}
}
