/*
 * A colored map item whose JSON gives either one zone under zone or a list under zones.
 */
package de.dalnovan.sisframework.sfl.mapping.data;

import com.google.gson.annotations.SerializedName;

import de.dalnovan.sisframework.data.SISColor;
import de.dalnovan.sisframework.gpl.sensormanager.SISZoneSpec;

import java.util.ArrayList;
import java.util.List;

public class SISZoneMapItem extends SISMapItem {

	private static final long serialVersionUID = -1466651206184115324L;

	@SerializedName("zone")
	private SISZoneSpec mZone;
	
	@SerializedName("zones")
	private List<SISZoneSpec> mZones;
	
	@SerializedName("color")
	private SISColor mColor;
	
	/**
	 * Without a zones list, wraps the single zone into a new stored list; if zone is also missing,
	 * that list holds one null.
	 */
	public List<SISZoneSpec> getZones() {
		if (mZones == null) {
			mZones = new ArrayList<>();
			mZones.add(mZone);
		}
		return mZones;
	}
	
	public SISColor getColor() {
		return mColor;
	}
}
