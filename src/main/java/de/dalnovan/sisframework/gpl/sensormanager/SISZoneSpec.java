/*
 * Serializable zone filled from the JSON keys exclusionZones and outline; the outline is kept as
 * an encoded string and decoded to LatLng points on request.
 */
package de.dalnovan.sisframework.gpl.sensormanager;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class SISZoneSpec implements Serializable{

    private static final long serialVersionUID = 6497605347954520651L;

    @SerializedName("exclusionZones")
    private List<String> mExclusionZones;

    @SerializedName("outline")
    private String mOutline;

    public List<String> getExclusionZones() {
        return mExclusionZones;
    }

    public String getOutline() {
        return mOutline;
    }

    /**
     * Decodes again on every call; nothing is cached.
     */
    public List<LatLng> getOutlineAsLatLng() {
        return SISPolylineDecoder.decode(getOutline());
    }
}
