/*
 * Gson model of an audio item: coordinates, a string payload under key data, and a creation time;
 * it has no accessors.
 */
package de.dalnovan.sisframework.sfl.command.data;

import com.google.gson.annotations.SerializedName;

public class SISAudio {

    @SerializedName("latitude")
    private double mLatitude;

    @SerializedName("longitude")
    private double mLongitude;

    @SerializedName("data")
    private String mEncodedImage;



    @SerializedName("creationTime")
    private long mCreationTime;


}
