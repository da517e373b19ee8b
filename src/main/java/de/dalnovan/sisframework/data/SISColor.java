/*
 * Holds a color as four optional integer channels, alpha, r, g and b, which Gson fills from JSON
 * keys of those names and which callers read only through getters.
 */
package de.dalnovan.sisframework.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class SISColor implements Serializable {

    private static final long serialVersionUID = 10733452214956200L;
    
    /**
     * These are boxed Integer fields, so a channel whose JSON key is absent stays null and callers
     * must check for null before unboxing.
     */
    @SerializedName("alpha")
    private Integer mAlpha = null;
    
    @SerializedName("r")
    private Integer mR = null;

    @SerializedName("g")
    private Integer mG = null;

    @SerializedName("b")
    private Integer mB = null;
    
    /* ------------------------------------------------------------------------------------------------
     *  Public Methods
     * ------------------------------------------------------------------------------------------------ */
    
    public Integer getAlpha() {
        return mAlpha;
    }
    
    public Integer getR() {
        return mR;
    }
    
    public Integer getG() {
        return mG;
    }
    
    public Integer getB() {
        return mB;
    }

}
