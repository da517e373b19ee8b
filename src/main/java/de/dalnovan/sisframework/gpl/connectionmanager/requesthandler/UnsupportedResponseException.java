/*
 * Checked exception that keeps the HTTP status code, reason phrase and headers of a response; for
 * example, status 404 with phrase "Not Found" gives the message "Not supported response [404 / Not
 * Found]".
 */
package de.dalnovan.sisframework.gpl.connectionmanager.requesthandler;

import org.apache.http.Header;

@SuppressWarnings("all")
public class UnsupportedResponseException extends Exception {
  private static final long serialVersionUID = 2529313019909411282L;

  private Header[] mHeaders;

  private String mPhrase;

  private int mStatusCode;

  /**
   * Headers are stored as given and may be null.
   */
  public UnsupportedResponseException(final int statusCode, final String phrase, final Header[] headers) {
    super(String.format("Not supported response [%d / %s]", statusCode, phrase));
    mStatusCode = statusCode;
    mPhrase = phrase;
    mHeaders = headers;
  }

  public int getStatusCode() {
    return mStatusCode;
  }

  public String getPhrase() {
    return mPhrase;
  }

  public Header[] getHeaders() {
    return mHeaders;
  }
}
