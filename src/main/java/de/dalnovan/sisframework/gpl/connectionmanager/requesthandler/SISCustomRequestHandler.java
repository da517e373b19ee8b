/*
 * Sends one SISRequest at a time through an OkHttp client and returns the SISResponse that the
 * request itself builds from the result. The constructor either sets up two-way TLS from BKS trust
 * and client stores, with timeouts from the config, or uses a default client with the protocol
 * timeouts. For each call, handleReqest temporarily applies the request's own timeouts to the
 * shared mHttpParams (putTimeouts), copies them into the OkHttp client, converts the Apache
 * request with OkApacheClient and executes it. It then restores the timeouts (popTimeouts) and
 * maps status 200, 304 or any other code to a response. mHttpParams and mHttpClient are changed on
 * every call, and the static sslContext is shared by all handlers.
 */
package de.dalnovan.sisframework.gpl.connectionmanager.requesthandler;

import static de.dalnovan.sisframework.gpl.connectionmanager.constants.ProtocolConstants.HEADER_KEY_AUTHORIZATION;
import static de.dalnovan.sisframework.gpl.connectionmanager.constants.ProtocolConstants.HTTP_CONNECTION_TIMEOUT;
import static de.dalnovan.sisframework.gpl.connectionmanager.constants.ProtocolConstants.HTTP_READ_TIMEOUT;

import com.squareup.okhttp.Call;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.apache.OkApacheClient;

import de.dalnovan.sisframework.LibraryInterface;
import de.dalnovan.sisframework.SISServerConnectionConfig;
import de.dalnovan.sisframework.gpl.connectionmanager.SISBinaryFileDownloadRequest;
import de.dalnovan.sisframework.gpl.connectionmanager.constants.HttpStatusCodes;
import de.dalnovan.sisframework.internal.log.SISLog;
import de.dalnovan.sisframework.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import okio.Buffer;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 @class	   SISCustomRequestHandler
 @brief    Request Handler der Das Absenden von Request und das empfangen der Antwort übernimmt
 @details  Request Handler der Das Absenden von Request und das empfangen der Antwort übernimmt
 */
public class SISCustomRequestHandler
{
	/**
	 * Hält den internen Request Counter
	 */
	private static int 	mRequestCounter			= 0; 
	
	private LibraryInterface mLibraryInterface	= null;
	private OkHttpClient mHttpClient 			= null;
	private HttpParams mHttpParams;
	/**
	 * These fields hold the timeouts that putTimeouts replaced, so popTimeouts can restore them.
	 * Null means there is nothing to restore.
	 */
	private Integer mLastReadTimeout;
	private Integer mLastConnectionTimeout;
	
	/**
	 * This field is static and so shared by all instances. The last handler built with
	 * certificates sets it, and handleReqest reuses it for HTTPS binary downloads.
	 */
	private static SSLContext sslContext;
	
	public SISCustomRequestHandler( LibraryInterface libraryInterface, SISServerConnectionConfig config )
	{
		this.mLibraryInterface = libraryInterface;
		// The config decides between the mutual-TLS client and the plain client. Both paths leave
		// mHttpParams and mHttpClient non-null.
		if(config.hasCertificates())
		{
			createTwoWayAuthHttpClient(config);
		}
		else
		{
			createHttpClient(config);
		}
	}
	
	private void createTwoWayAuthHttpClient(SISServerConnectionConfig config)
	{
		try
		{
			/*
			 * Load server trust store
			 */
			InputStream trustStoreStream = new ByteArrayInputStream(config.getTrustStoreCert());  
			// Both stores are read in the BKS keystore format from byte arrays held in the config.
			KeyStore trustStore = KeyStore.getInstance("BKS");
			trustStore.load(trustStoreStream, config.getTrustStorePass().toCharArray());
			SISLog.d(mLibraryInterface, "CERT: Loaded server certificates: [%d]", trustStore.size());
			TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			trustManagerFactory.init(trustStore);

			/*
			 * Load client certificates
			 */
			InputStream clientStoreStream = new ByteArrayInputStream(config.getClientCert());
			KeyStore keyStore = KeyStore.getInstance("BKS");
			keyStore.load(clientStoreStream, config.getClientPass().toCharArray());
			SISLog.w(mLibraryInterface, "CERT: Loaded client certificates: [%d]", keyStore.size());
			KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			// The same client password opens the keystore and unlocks its private keys.
			keyManagerFactory.init(keyStore, config.getClientPass().toCharArray());
			
			/*
			 * Create ssl context
			 */
			sslContext = SSLContext.getInstance("TLS");
			// Passing null as the SecureRandom makes the context use the default randomness
			// source.
			sslContext.init(keyManagerFactory.getKeyManagers(), trustManagerFactory.getTrustManagers(), null);
			
			
			// Only the certificate path reads timeouts from the config. The plain client always
			// uses the protocol constants.
			mHttpParams = createHttpParams(config);
			
			mHttpClient = new OkHttpClient().setSslSocketFactory(sslContext.getSocketFactory());
		}
		catch(Exception exc)
		{
			SISLog.e(mLibraryInterface, "CERT: exc:");
			SISLog.e(mLibraryInterface, exc);
			// Any failure while loading the stores or building the context makes the constructor
			// throw, so no half-configured handler is returned.
			throw new IllegalStateException("Failed to initialize http client");
		}
	}
	
	private void createHttpClient(SISServerConnectionConfig config)
	{
		// The defaults are 60*1000 ms, i.e. 60 s, for both connect and read.
		mHttpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(mHttpParams, HTTP_CONNECTION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(mHttpParams, HTTP_READ_TIMEOUT);
		
		mHttpClient = new OkHttpClient();
	}
	
	private HttpParams createHttpParams(SISServerConnectionConfig config)
	{
		HttpParams params = new BasicHttpParams();

		// A null config value falls back to the constant, e.g. a null connection timeout and a
		// read timeout of 15000 give 60000 and 15000.
		HttpConnectionParams.setConnectionTimeout(params, config.getConnectionTimeout() != null? config.getConnectionTimeout() : HTTP_CONNECTION_TIMEOUT);

		HttpConnectionParams.setSoTimeout(params, config.getReadTimeout() != null? config.getReadTimeout() :  HTTP_READ_TIMEOUT);
		
		return params;
	}
	
	/**
	 * This method saves a value only when the request's value differs from the current one. For
	 * example, with a current read timeout of 60000 and a request value of 10000, mLastReadTimeout
	 * becomes 60000 and the params become 10000. An equal value stores nothing, so popTimeouts
	 * will not touch that timeout.
	 */
	private void putTimeouts( SISRequest request )
	{
		Integer newConnectionTimeout = request.getConnectionTimeout();
		Integer newReadTimeout = request.getReadTimeout();
		
		if( newConnectionTimeout != null || newReadTimeout != null )
		{
			SISLog.d(mLibraryInterface, "putTimeouts(): Request defines it own timeouts");
			if( newReadTimeout != null )
			{
				int oldReadTimeout = HttpConnectionParams.getSoTimeout(mHttpParams);
				// The int and the Integer are compared by value, because Java unboxes the Integer.
				if( oldReadTimeout != newReadTimeout )
				{
					mLastReadTimeout = oldReadTimeout;
					HttpConnectionParams.setSoTimeout(mHttpParams, newReadTimeout);
					SISLog.d(mLibraryInterface, "putTimeouts(): read: old[%d], new[%d]", mLastReadTimeout, newReadTimeout);
				}
			}
			
			if( newConnectionTimeout != null )
			{
				int oldConnectionTimeout = HttpConnectionParams.getConnectionTimeout(mHttpParams);
				if( oldConnectionTimeout != newConnectionTimeout )
				{
					mLastConnectionTimeout = oldConnectionTimeout;
					HttpConnectionParams.setConnectionTimeout(mHttpParams, newConnectionTimeout);
					SISLog.d(mLibraryInterface, "putTimeouts(): connection: old[%d], new[%d]", mLastConnectionTimeout, newConnectionTimeout);
				}
			}
		} // if( newConnectionTimeout != null || newReadTimeout != null )
	}

	/**
	 * Both saved values are cleared even when nothing was restored, so the next request starts
	 * with no leftover overrides. A second call is therefore a no-op.
	 */
	private void popTimeouts()
	{
		if( mLastReadTimeout != null || mLastConnectionTimeout != null )
		{
			SISLog.d(mLibraryInterface, "popTimeouts(): changing timeouts required");
			if( mLastReadTimeout != null )
			{
				int current = HttpConnectionParams.getSoTimeout(mHttpParams);
				HttpConnectionParams.setSoTimeout(mHttpParams, mLastReadTimeout);
				SISLog.d(mLibraryInterface, "popTimeouts(): read: old[%d], new[%d]", current, mLastReadTimeout);
			}
			
			if( mLastConnectionTimeout != null )
			{
				int current = HttpConnectionParams.getConnectionTimeout(mHttpParams);
				HttpConnectionParams.setConnectionTimeout(mHttpParams, mLastConnectionTimeout);
				SISLog.d(mLibraryInterface, "popTimeouts(): connection: old[%d], new[%d]", current, mLastConnectionTimeout);
			}
		}
		
		mLastConnectionTimeout 	= null;
		mLastReadTimeout		= null;
	}
	
	/**
	 *  Sendet den Request zum Server und erstellt die Response. Diese Methode kehrt erst zurück, wenn der Request beendet, abgebrochen oder ein Timeout erreicht wurde
	 *  @param clientRequest
	 *  <br>{@link SISRequest}
	 *  @return
	 *  <br>{@link SISResponse}
	 */
	public SISResponse handleReqest( SISRequest clientRequest )
	{
		SISResponse serverResponse = null;
		HttpResponse response;
		InputStream inStream = null;
		HttpEntity entity = null;
		int requestId;
		
		// The counter only tags log lines so the messages of one request can be matched.
		requestId = mRequestCounter++;
		
		try
		{			
			SISLog.d(mLibraryInterface, "HTTPL UI Method: " + clientRequest.getHttpUriRequest().toString());
			SISLog.d(mLibraryInterface, "HTTPL UI Method: " + clientRequest.getCustomData().toString());
			
			org.apache.http.client.methods.HttpUriRequest realRequest = clientRequest.getHttpUriRequest();
			// Request headers are logged through the same helper, so the Authorization value is
			// masked here too.
			logResponseHeaders(realRequest.getAllHeaders());
			
			/*
			 * Set connection parameter
			 */
			putTimeouts( clientRequest );
			// putTimeouts must run before these lines. OkHttp uses its own timeout settings, so
			// the possibly overridden params values are copied into the client in milliseconds.
			realRequest.setParams(mHttpParams);
			mHttpClient.setConnectTimeout(HttpConnectionParams.getConnectionTimeout(mHttpParams), TimeUnit.MILLISECONDS);
			mHttpClient.setReadTimeout(HttpConnectionParams.getSoTimeout(mHttpParams), TimeUnit.MILLISECONDS);
			
			Request okhttpRequest = OkApacheClient.transformRequest(realRequest);
			
			// HTTPS binary downloads use the two-way TLS socket factory, once a handler with
			// certificates has built it. It is set on the shared client, so it also applies to
			// later calls.
			if(okhttpRequest.isHttps() && clientRequest instanceof SISBinaryFileDownloadRequest && sslContext != null)
			{
				mHttpClient.setSslSocketFactory(sslContext.getSocketFactory());
			}
			Call call = mHttpClient.newCall(okhttpRequest);
			
			// execute() blocks until the response headers arrive or a timeout or I/O error throws
			// into the catch block below.
			response = OkApacheClient.transformResponse(call.execute());
		
			/*
			 * Reset timeouts after HTTP client execution to set the complete response stream 
			 */
			popTimeouts();
			
			Header[] respHeader = response.getAllHeaders();
			
			logResponseHeaders(respHeader);
			
			StatusLine statusLine = response.getStatusLine();

			int statusCode = statusLine.getStatusCode();
			String reasonPhrase = statusLine.getReasonPhrase();
			entity = response.getEntity();
			
			switch (statusCode)
			{
				case HttpStatusCodes.SUCCESSFUL_200_OK:
				{
					// The finally block closes this stream once createResponse returns, so the
					// response must read the body before then.
					inStream = entity.getContent();
				
					serverResponse = clientRequest.createResponse( statusCode, reasonPhrase, respHeader, inStream );
					break;
				}
				
				case HttpStatusCodes.REDIRECTION_304_NOT_MODIFIED:
				{
					/*
					 * The sever returns an empty response body if status code = 304;
					 */
					serverResponse = clientRequest.createResponse( statusCode, reasonPhrase, respHeader );
					// No stream is passed, so the response is built from status and headers only.
					break;
				}
				
				default:
				{
					/*
					 * Logging of request body and response content is best effort only
					 */
					try
					{
						// The inner try handles a failing body write. The outer catch also absorbs
						// other failures, such as a request without a body, so logging can never
						// replace the error response.
						try
						{
							RequestBody body = okhttpRequest.body();
							Buffer buffer = new Buffer();
							body.writeTo(buffer);
							String aString = buffer.readUtf8();
							SISLog.e(mLibraryInterface, aString);
						}
						catch( IOException e)
						{
							SISLog.e(mLibraryInterface, "Did not work");
						}
						inStream = entity.getContent();
						String content = Utils.streamToString(inStream);
						SISLog.e(mLibraryInterface, "handleReqest(%d): not supported status code", requestId);
						SISLog.e(mLibraryInterface, "handleReqest(%d): content: [%s]", requestId, content);
					}
					catch( Exception ignored ) {}

					// Any status other than 200 or 304 becomes an error response that carries the
					// status code, reason phrase and headers.
					serverResponse = clientRequest.createResponse(new UnsupportedResponseException(statusCode, reasonPhrase, respHeader));
					break;
				}
					
			}
		}
		catch ( Exception requestException )
		{
			SISLog.e(mLibraryInterface, requestException);
			// Restoring here keeps overrides from leaking into the next request. If the failure
			// came before putTimeouts or after the first popTimeouts, this call changes nothing.
			popTimeouts();
			serverResponse = clientRequest.createResponse( requestException );
		}
		finally
		{
			try
			{
				if( entity != null )
				{ 
					// Consuming the entity releases the underlying connection even when the body
					// was never read.
					entity.consumeContent();
				}
			}
			catch( Exception e ) {}
			
			try
			{
				if( inStream != null )
				{
					inStream.close();
				}
			}
			catch( Exception e )
			{ 
				// Close failures are only logged, so the response built above is still returned.
				SISLog.d("HandleRequestError ", e.getMessage()); 
			}
		} // finally
	
		return serverResponse;
	}
	
	private void logResponseHeaders(Header[] respHeader)
	{
		if( respHeader != null )
		{
			for( Header header : respHeader )
			{
				String value = header.getValue();
				/*
				 * Credentials are not written to the log
				 */
				if( HEADER_KEY_AUTHORIZATION.equalsIgnoreCase(header.getName()) )
				{
					// Credentials are replaced by a fixed mask, with the header name matched
					// case-insensitively.
					value = "***";
				}
				SISLog.d(mLibraryInterface,"  key[%s], value[%s]", header.getName(), value);
			}
		}
	}
}
