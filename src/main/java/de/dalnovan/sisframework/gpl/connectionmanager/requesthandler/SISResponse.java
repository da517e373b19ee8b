package de.dalnovan.sisframework.gpl.connectionmanager.requesthandler;

import java.io.InputStream;

import org.apache.http.Header;

/**
 * The respons from server abstraction class This class hold all relevant data of a server response.
 */
@SuppressWarnings("all")
public abstract class SISResponse {
	/**
	 * The original request
	 */
	private SISRequest mRequest;

	/**
	 * The custom data
	 */
	private Object mCustomData;

	/**
	 * The server response error code
	 */
	private Integer mServerResponseCode;

	/**
	 * The error exception (set if mServerResponseCode is null)
	 */
	private Exception mException;

	/**
	 * The reason phrase of the server response
	 */
	private String mServerReasonPhase;
	/**
	 * Set only by the two server-result constructors. It stays null after the exception
	 * constructor.
	 */
	private Header[] mHeaders;

	/**
	 * Constructor for a response with result
	 * 
	 * @param request
	 *            The original request
	 * @param serverResponseCode
	 *            The response error code from server
	 * @param reasonPhase
	 *            The reason phrase
	 * @param headers
	 *            The headers
	 * @param inputStream
	 *            The result stream from the server
	 * @param customData
	 *            The cusom data
	 */
	public SISResponse(final SISRequest request, final Integer serverResponseCode, final String reasonPhase, final Header[] headers,
			final InputStream inputStream, final Object customData) {
		mRequest = request;
		mServerResponseCode = serverResponseCode;
		mServerReasonPhase = reasonPhase;
		mCustomData = customData;
		mHeaders = headers;

		// Called from this constructor before subclass field initializers run. A subclass field
		// with an explicit initializer overwrites whatever handleStream assigned to it.
		handleStream(inputStream);
	}

	/**
	 * Constructor for a response without result
	 * 
	 * @param request
	 *            The original request
	 * @param serverResponseCode
	 *            The response error code from server
	 * @param reasonPhase
	 *            The reason phrase
	 * @param headers
	 *            The headers
	 * @param customData
	 *            The custom data
	 */
	public SISResponse(final SISRequest request, final Integer serverResponseCode, final String reasonPhase, final Header[] headers,
			final Object customData) {
		// These three constructor signatures must match the reflective lookups in
		// SISRequest.createResponse, so subclasses must redeclare them as public with the same
		// parameter types.
		mRequest = request;
		mServerResponseCode = serverResponseCode;
		mServerReasonPhase = reasonPhase;
		mCustomData = customData;
		mHeaders = headers;
	}

	/**
	 * Constructor for a response with problem
	 * 
	 * @param request
	 *            The original request
	 * @param exception
	 *            The error exception
	 * @param customData
	 *            The custom data
	 */
	public SISResponse(final SISRequest request, final Exception exception, final Object customData) {
		// Leaves the response code null, so hasResponse() is false for this kind of response.
		mRequest = request;
		mException = exception;
		mCustomData = customData;
	}

	/**
	 * Get the costum data
	 * 
	 * @return The costum data
	 */
	protected Object getCustomData() {
		return mCustomData;
	}

	/**
	 * Handles the result input stream.
	 * 
	 * @param inputStream
	 *            The server result
	 */
	protected abstract void handleStream(InputStream inputStream);

	/**
	 * Check if the response has response.
	 * 
	 * @return Returns <code>true</code> if the response has response.
	 */
	public boolean hasResponse() {
		// True for any server status, error codes included. Only the exception constructor makes
		// it false.
		return (mServerResponseCode != null);
	}

	/**
	 * Contains the original responst the original SISRequest reference
	 * 
	 * @return The original SISRequest reference
	 */
	public SISRequest getRequst() {
		return mRequest;
	}

	/**
	 * Return the server reason phrase. If the response don't contain server reason phrase it return <code>null</code>
	 * 
	 * @return The server reason phrase. If the response don't contain server reason phrase it return <code>null</code>
	 */
	public String getServerReasonPhase() {
		return mServerReasonPhase;
	}

	/**
	 * Return the server response error code. If the response don't contain server reason response error code it return
	 * <code>null</code>
	 * 
	 * @return The server response error code. If the response don't contain server reason error code it return
	 *         <code>null</code>
	 */
	public Integer getServerResponseCode() {
		return mServerResponseCode;
	}

	/**
	 * Get the reponse headers
	 * 
	 * @return The reponse headers
	 */
	public Header[] getResponseHeaders() {
		return mHeaders;
	}

	/**
	 * Check if the reponse has an exception. Use <code>getException()
	 * </code> to get the error exception for further analyzes.
	 * 
	 * @return Returns <code>true</code> if the response has an exception
	 */

	public boolean hasException() {
		return (mException != null);
	}

	/**
	 * Returns the error exception or <code>null</code> if there is none.
	 * 
	 * @return The error exception or <code>null</code>
	 */
	public Exception getException() {
		return mException;
	}
}
