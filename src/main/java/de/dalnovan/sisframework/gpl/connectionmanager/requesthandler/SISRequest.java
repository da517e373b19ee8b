package de.dalnovan.sisframework.gpl.connectionmanager.requesthandler;

import de.dalnovan.sisframework.internal.log.SISLog;

import java.io.InputStream;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.Header;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * The Request to a server.
 */
@SuppressWarnings("all")
public abstract class SISRequest {
	/**
	 * Responses are built by reflection on mResponseClass, so a response class needs public
	 * constructors matching each createResponse overload.
	 */
	private static final String TAG = "SISRequest";

	/**
	 * The response class for this request
	 */
	protected Class<? extends SISResponse> mResponseClass;

	/**
	 * The custom data
	 */
	private Object mCustomData;

	/**
	 * The <code>HttpUriRequest</code> reference
	 */
	private HttpUriRequest mHttpUriRequest;

	/**
	 * Cancel indicator
	 */
	private AtomicBoolean mIsCanceled = new AtomicBoolean(false);

	/**
	 * The connection timeout
	 */
	private Integer mConnectionTimeout;

	/**
	 * The read timeout
	 */
	private Integer mReadTimeout;

	/**
	 * Constructor
	 * 
	 * @param serviceURL
	 *            The url
	 * @param responseClass
	 *            The response class
	 * @param customData
	 *            The custom data
	 */
	protected SISRequest(final String serviceURL, final Class<? extends SISResponse> responseClass, final Object customData) {
		mResponseClass = responseClass;
		mCustomData = customData;
		// Called during construction, before subclass field initializers have run, so an override
		// may rely only on its url argument.
		mHttpUriRequest = createHttpUriRequest(serviceURL);
	}

	/**
	 * Get the custom data
	 * 
	 * @return The custom data
	 */
	protected Object getCustomData() {
		return mCustomData;
	}

	/**
	 * Get the http request reference
	 * 
	 * @return The http request reference
	 */
	public HttpUriRequest getHttpUriRequest() {
		return mHttpUriRequest;
	}

	public void addHeader(final String header, final String value) {
		mHttpUriRequest.addHeader(header, value);
	}

	/**
	 * Set the request timeouts. <code>readTimeout</code> specify the time the
	 * run time waits for the result from the server.
	 * <code>connectionTimeout</code> specify the time the run time wait to
	 * establish the connection to the server. The timeout values must be
	 * positive values or <code>null</code>.
	 * 
	 * @param connectionTimeout
	 *            The connection timeout value
	 * @param readTimeout
	 *            The read timeout value
	 */
	public void setTimeouts(final Integer connectionTimeout, final Integer readTimeout) {
		// null means "not set" for either timeout. A zero or negative value throws and leaves both
		// previous values unchanged.
		if (((connectionTimeout != null) && (connectionTimeout <= 0))
				|| ((readTimeout != null) && (readTimeout <= 0))) {
			throw new IllegalArgumentException("Timeout must be possitive values");
		}

		mConnectionTimeout = connectionTimeout;
		mReadTimeout = readTimeout;
	}

	/**
	 * Get the read timeout
	 * 
	 * @return The read timeout
	 */
	public Integer getReadTimeout() {
		return mReadTimeout;
	}

	/**
	 * Get the connection timeout
	 * 
	 * @return The connection timeout
	 */
	public Integer getConnectionTimeout() {
		return mConnectionTimeout;
	}

	/**
	 * Set the response class for this request
	 * 
	 * @param responseClass
	 *            The response class
	 */
	protected void setResponseClass(final Class<? extends SISResponse> responseClass) {
		mResponseClass = responseClass;
	}

	/**
	 * Create the <code>SISResponse</code> for a recieve result form the
	 * server.The result is without error and has data (inputStream)
	 * 
	 * @param responseErrorCode
	 *            The error code form the server
	 * @param reasonPhrase
	 *            The reason phrase
	 * @param headers
	 *            The headers
	 * @param input
	 *            The data
	 * @return The <code>SISResponse</code> response
	 */
	public SISResponse createResponse(final Integer responseErrorCode, final String reasonPhrase, final Header[] headers, final InputStream input) {
		SISResponse response = null;

		if (mResponseClass != null) {
			// getConstructor needs a public constructor declared with exactly these parameter
			// types. A constructor declared with subtypes does not match.
			final Class<?>[] constructerArgumentsTypes = new Class<?>[] { SISRequest.class, Integer.class, String.class, Header[].class, InputStream.class, Object.class };
			final Object[] constructerArgumentsValues = new Object[] { this, responseErrorCode, reasonPhrase, headers, input, mCustomData };
			try {
				response = mResponseClass.getConstructor(constructerArgumentsTypes).newInstance(constructerArgumentsValues);
			}
			catch (final Exception e) {
				SISLog.e(TAG, e);
				// Any reflection failure, including an exception thrown inside the response
				// constructor, falls back to the exception response, which may itself be null.
				response = createResponse(e);
			}
		}
		else {
			response = null;
		}

		return response;
	}

	/**
	 * Create the <code>SISResponse</code> for a recieve result form the
	 * server.The result is without error but without data
	 * 
	 * @param responseErrorCode
	 *            The error code form the server
	 * @param reasonPhrase
	 *            The reason phrase
	 * @param headers
	 *            The headers
	 * @return The <code>SISResponse</code> response
	 */
	public SISResponse createResponse(final Integer responseErrorCode, final String reasonPhrase, final Header[] headers) {
		SISResponse response = null;

		if (mResponseClass != null) {
			final Class<?>[] constructerArgumentsTypes = new Class<?>[] { SISRequest.class, Integer.class, String.class, Header[].class, Object.class };
			final Object[] constructerArgumentsValues = new Object[] { this, responseErrorCode, reasonPhrase, headers, mCustomData };
			try {
				response = mResponseClass.getConstructor(constructerArgumentsTypes).newInstance(constructerArgumentsValues);
			}
			catch (final Exception e) {
				// Here a failed construction is only logged and null is returned.
				SISLog.e(TAG, e);
			}
		}
		else {
			// Without a response class every overload returns null.
			response = null;
		}

		return response;
	}

	/**
	 * Create the <code>SISResponse</code> for a recieve result form the
	 * server.The result is with error and without data
	 * 
	 * @param exception
	 *            The error exception
	 * @return The <code>SISResponse</code> response
	 */
	public SISResponse createResponse(final Exception exception) {
		SISResponse response = null;

		if (mResponseClass != null) {
			final Class<?>[] constructerArgumentsTypes = new Class<?>[] { SISRequest.class, Exception.class, Object.class };
			final Object[] constructerArgumentsValues = new Object[] { this, exception, mCustomData };
			try {
				response = mResponseClass.getConstructor(constructerArgumentsTypes).newInstance(constructerArgumentsValues);
			}
			catch (final Exception e) {
				SISLog.e(TAG, e);
			}
		}
		else {
			response = null;
		}

		return response;
	}

	/**
	 * Create <code>HttpUriRequest</code> for the given <code>url</code>.
	 * 
	 * @param url
	 *            The given url
	 * @return The <code>HttpUriRequest</code>
	 */
	protected abstract HttpUriRequest createHttpUriRequest(String url);

	/**
	 * Is the request canceled
	 * 
	 * @return <code>true</code> if the request is canceled
	 */
	public boolean isCanceled() {
		return mIsCanceled.get();
	}

	/**
	 * Cancel the request
	 */
	public void cancel() {
		try {
			// The flag and the abort are set on a new thread, so cancel() returns at once and
			// isCanceled() may still be false right after it.
			new Thread(new Runnable() {

				@Override
				public void run() {
					mIsCanceled.set(true);
					// Aborts an HTTP execution that is already running on another thread.
					mHttpUriRequest.abort();
				}
			}).start();
		}
		catch (final Exception e) {
			SISLog.e(TAG, e);
		}
	}

	public Object getmCustomData() {
		return mCustomData;
	}
}
