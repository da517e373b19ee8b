/*
 * Stand-in for com.squareup.okhttp.apache.OkApacheClient (okhttp-apache). The app calls its static
 * transformRequest and transformResponse, which are private in every served version, so this small
 * class supplies just those two conversions between Apache HttpClient 4 messages and okhttp 2
 * messages.
 */
package com.squareup.okhttp.apache;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Protocol;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicStatusLine;
import org.apache.http.util.EntityUtils;

public final class OkApacheClient {

    private OkApacheClient() {
    }

    /**
     * Same method, URI and headers. A request that can carry an entity gets its bytes and content
     * type as the body, or an empty body when it has none; other requests get no body.
     */
    public static Request transformRequest(HttpUriRequest request) throws IOException {
        Request.Builder builder = new Request.Builder().url(request.getURI().toString());
        for (Header header : request.getAllHeaders()) {
            builder.addHeader(header.getName(), header.getValue());
        }

        RequestBody body = null;
        if (request instanceof HttpEntityEnclosingRequest) {
            HttpEntity entity = ((HttpEntityEnclosingRequest) request).getEntity();
            if (entity == null) {
                body = RequestBody.create(null, new byte[0]);
            } else {
                Header contentType = entity.getContentType();
                MediaType mediaType = contentType == null ? null : MediaType.parse(contentType.getValue());
                body = RequestBody.create(mediaType, EntityUtils.toByteArray(entity));
                Header contentEncoding = entity.getContentEncoding();
                if (contentEncoding != null) {
                    builder.header("Content-Encoding", contentEncoding.getValue());
                }
            }
        }
        return builder.method(request.getMethod(), body).build();
    }

    /** Same status, reason and headers; the body is streamed as the entity. */
    public static HttpResponse transformResponse(Response response) throws IOException {
        HttpVersion version = response.protocol() == Protocol.HTTP_1_0 ? HttpVersion.HTTP_1_0 : HttpVersion.HTTP_1_1;
        HttpResponse result = new BasicHttpResponse(new BasicStatusLine(version, response.code(), response.message()));
        for (int i = 0; i < response.headers().size(); i++) {
            result.addHeader(response.headers().name(i), response.headers().value(i));
        }

        ResponseBody body = response.body();
        if (body != null) {
            InputStreamEntity entity = new InputStreamEntity(body.byteStream(), body.contentLength());
            MediaType mediaType = body.contentType();
            if (mediaType != null) {
                entity.setContentType(mediaType.toString());
            }
            entity.setContentEncoding(response.header("Content-Encoding"));
            result.setEntity(entity);
        }
        return result;
    }
}
