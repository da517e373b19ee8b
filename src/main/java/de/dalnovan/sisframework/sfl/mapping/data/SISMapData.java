/*
 * Holds one static map payload as Gson maps it: POIs, routes, zones, categories, and a
 * SISMapDeletion listing ids to remove. SISMapDataType walks the POI, route and zone lists to
 * collect image references. Each getter returns null when its JSON key is missing.
 */
package de.dalnovan.sisframework.sfl.mapping.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class SISMapData implements Serializable{
	
	private static final long serialVersionUID = 5082495966014192266L;

	@SerializedName("pois")
	private List<SISPoiMapItem> mPois;
	
	@SerializedName("routes")
	private List<SISRouteMapItem> mRoutes;
	
	@SerializedName("categories")
	private List<SISCategory> mCategories;
	
	@SerializedName("zones")
	private List<SISZoneMapItem> mZones;
	
	@SerializedName("deletions")
	private SISMapDeletion mDeletions;
	
	public List<SISPoiMapItem> getPois() {
		return mPois;
	}
	
	public List<SISRouteMapItem> getRoutes() {
		return mRoutes;
	}
	
	public List<SISCategory> getCategories() {
		return mCategories;
	}
	
	public List<SISZoneMapItem> getZones() {
		return mZones;
	}

	public SISMapDeletion getDeletions() {
		return mDeletions;
	}
	
}
