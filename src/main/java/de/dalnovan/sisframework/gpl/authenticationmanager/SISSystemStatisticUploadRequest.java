/*
 * Creates the POST that uploads a SISSystemStatisticUploadData. The payload is kept as the
 * request's custom data and serialized whole into a JSON body when the HTTP request is built; the
 * reply is typed as SISSystemStatisticUploadResponse.
 */
package de.dalnovan.sisframework.gpl.authenticationmanager;

import de.dalnovan.sisframework.gpl.connectionmanager.requesthandler.SISRequest;
import de.dalnovan.sisframework.utils.Utils;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;

class SISSystemStatisticUploadRequest extends SISRequest
{
	public SISSystemStatisticUploadRequest(String relativeUrl, SISSystemStatisticUploadData data)
	{
		super(relativeUrl, SISSystemStatisticUploadResponse.class, data);
		
		addHeader("Content-type", "application/json");
	}

	@Override
	protected HttpUriRequest createHttpUriRequest(String relativeUrl)
	{
		HttpPost httpPost = new HttpPost(relativeUrl);

		StringEntity stringEntity = Utils.createStringEntityWithJson(getCustomData());

		if (stringEntity != null)
		{
			httpPost.setEntity(stringEntity);
		}

		return httpPost;
	}

}
