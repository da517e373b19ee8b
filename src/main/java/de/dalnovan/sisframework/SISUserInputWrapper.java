/*
 * Callback that returns a response for the request with that id.
 */
package de.dalnovan.sisframework;

import java.io.Serializable;

public interface SISUserInputWrapper
{
    void returnResponse(int idRequest, Serializable response);
}
