/*
 * Holds a zone's four bounds in degrees as Gson fills them from the keys north, east, south and
 * west; the getters only return the parsed values.
 */
package de.dalnovan.sisframework.gpl.sensormanager;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The bounding box of a zone, read from the zone's JSON key "extremePoints".
 */
public class SISExtremePoints implements Serializable {

    /**
     * Fixed, so that serialized instances stay readable while the fields stay the same.
     */
    private static final long serialVersionUID = 2468013579246801357L;

    @SerializedName("north")
    private double mNorth;

    @SerializedName("east")
    private double mEast;

    @SerializedName("south")
    private double mSouth;

    @SerializedName("west")
    private double mWest;

    public double getNorth() {
        return mNorth;
    }

    public double getEast() {
        return mEast;
    }

    public double getSouth() {
        return mSouth;
    }

    public double getWest() {
        return mWest;
    }
}
