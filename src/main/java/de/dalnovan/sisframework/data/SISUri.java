/*
 * Pairs a URL with a display name given per language code, read by Gson from the JSON keys url and
 * name. Either stays null when its key is absent.
 */
package de.dalnovan.sisframework.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class SISUri implements Serializable {

    private static final long serialVersionUID = -4832136620448347371L;

    @SerializedName("name")
    private SISLocatedText mName = null;
    
    @SerializedName("url")
    private String mUrl = null;
    
    public SISLocatedText getName() {
        return mName;
    }
    
    public String getUrl() {
        return mUrl;
    }
    
}
