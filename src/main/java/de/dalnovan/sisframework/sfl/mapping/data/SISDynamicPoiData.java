/*
 * Holds one dynamic POI payload as Gson maps it: categories, the POI items under the items key,
 * and the ids to delete. A key missing from the JSON leaves its getter returning null.
 */
package de.dalnovan.sisframework.sfl.mapping.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class SISDynamicPoiData implements Serializable{
	
	private static final long serialVersionUID = 4677235601783335643L;

	@SerializedName("categories")
	private List<SISCategory> mCategories;
	
	@SerializedName("items")
	private List<SISPoiMapItem> mDynamicPois;

	@SerializedName("deletions")
	private SISPoiDataDeletion mDeletions;
	
	public List<SISCategory> getCategories() {
		return mCategories;
	}
	
	public List<SISPoiMapItem> getDynamicPois() {
		return mDynamicPois;
	}
	
	public SISPoiDataDeletion getDeletions() {
		return mDeletions;
	}

}
