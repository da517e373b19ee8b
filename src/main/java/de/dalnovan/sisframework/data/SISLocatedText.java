/*
 * Maps language codes to text, so a JSON object of code-to-string pairs deserializes straight into
 * it.
 */
package de.dalnovan.sisframework.data;

import java.io.Serializable;
import java.util.HashMap;

public class SISLocatedText extends HashMap<String, String> implements Serializable {

    private static final long serialVersionUID = 1068034392398153993L;
    
    /* ------------------------------------------------------------------------------------------------
     *  Public Methods
     * ------------------------------------------------------------------------------------------------ */
    
    public String getText(String aLanguageCode) {
        // Returns null when the map has no entry for the given code, with no fallback to another
        // language.
        return get(aLanguageCode);
    }

}
