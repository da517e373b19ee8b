/*
 * Builds the HTTP POST for one statistics batch. The constructor sets plain-text Accept and JSON
 * Content-type headers and passes the upload data on as custom data. createHttpUriRequest turns
 * that data into the JSON body, and leaves the body off if the conversion yields null.
 */
package de.dalnovan.sisframework.sfl.mapping;

import de.dalnovan.sisframework.gpl.connectionmanager.requesthandler.SISRequest;
import de.dalnovan.sisframework.sfl.mapping.data.SISMapStatisticUploadData;
import de.dalnovan.sisframework.utils.Utils;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;

class SISMappingSFLUploadRequest extends SISRequest {


	public SISMappingSFLUploadRequest(String uri, SISMapStatisticUploadData uploadData) {
		super(uri, SISMappingSFLUploadResponse.class, uploadData);
		
		super.addHeader("Accept", "text/plain");
		super.addHeader("Content-type", "application/json");
	}

	@Override
	protected HttpUriRequest createHttpUriRequest(String uri) {
		
		SISMapStatisticUploadData uploadRequestData = (SISMapStatisticUploadData)getCustomData();
		
		HttpUriRequest result = new HttpPost(uri);

		StringEntity entity = Utils.createStringEntityWithJson(uploadRequestData);	
		
		if (entity != null) {
			((HttpPost)result).setEntity(entity);
		}		
		
		return result;
	}

}
