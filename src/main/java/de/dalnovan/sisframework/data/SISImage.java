/*
 * Holds an image reference string and an optional caption given per language code. Gson reads both
 * from the JSON keys image and caption, and getters expose them.
 */
package de.dalnovan.sisframework.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class SISImage implements Serializable {

    private static final long serialVersionUID = 130863114405019992L;

    @SerializedName("image")
    private String mImage = null;

    /**
     * This stays null when the JSON has no caption key.
     */
    @SerializedName("caption")
    private SISLocatedText mCaption = null;

    /* ------------------------------------------------------------------------------------------------
     *  Public Methods
     * ------------------------------------------------------------------------------------------------ */

    public String getImage() { 
        return mImage;
    }

    public SISLocatedText getCaption() {
        return mCaption;
    }
    
}
