package de.dalnovan.sisframework;

import java.io.Serializable;

/**
 * Callback to provide the result of a user input.
 *
 * @see SISUserInputWrapper
 */
public interface OnSISUserInputResultListener {
    /**
     * Returns the result of a user input.
     * @param id request code of the user input
     * @param result {@link Serializable} result of the user input
     */
    void onSISUserInputResultReady(int id, Serializable result);
}
