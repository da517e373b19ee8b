/*
 * Sends a plain HTTP GET to the URL of an SISOutputFile. It names SISBinaryFileDownloadResponse as
 * the response class and keeps the output file as custom data, so the response can write the body
 * into it.
 */
package de.dalnovan.sisframework.gpl.connectionmanager;

import de.dalnovan.sisframework.gpl.connectionmanager.requesthandler.SISRequest;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;

public class SISBinaryFileDownloadRequest extends SISRequest {
    public SISBinaryFileDownloadRequest(SISOutputFile sisOutoutFile) {
        super(sisOutoutFile.getUrl(), SISBinaryFileDownloadResponse.class, sisOutoutFile);
    }

    @Override
    protected HttpUriRequest createHttpUriRequest(String url) {
        return new HttpGet(url);
    }

    public String getUrl() {
        return ((SISOutputFile) getCustomData()).getUrl();
    }
}
