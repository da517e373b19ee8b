/*
 * Zone spec that, read from JSON, also carries the extremePoints object beside the inherited
 * outline and exclusion zones.
 */
package de.dalnovan.sisframework.gpl.sensormanager;

import com.google.gson.annotations.SerializedName;

public class SISZone extends SISZoneSpec {

    private static final long serialVersionUID = -3149891992654715511L;

    @SerializedName("extremePoints")
    private SISExtremePoints mExtremePoints;

    public SISExtremePoints getExtremePoints() {
        return mExtremePoints;
    }
}
