/*
 * Lists the ids of POIs, routes, categories and zones that a map update removes, as Gson reads
 * them from the deletions object of SISMapData. A missing key leaves its list null, not empty.
 */
package de.dalnovan.sisframework.sfl.mapping.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class SISMapDeletion implements Serializable{
	
	private static final long serialVersionUID = -3795224917706521112L;

	@SerializedName("pois")
	private List<String> mPois;
	
	@SerializedName("routes")
	private List<String> mRoutes;
	
	@SerializedName("categories")
	private List<String> mCategories;
	
	@SerializedName("zones")
	private List<String> mZones;
	
	public List<String> getPois() {
		return mPois;
	}
	
	public List<String> getRoutes() {
		return mRoutes;
	}
	
	public List<String> getCategories() {
		return mCategories;
	}
	
	public List<String> getZones() {
		return mZones;
	}
}
