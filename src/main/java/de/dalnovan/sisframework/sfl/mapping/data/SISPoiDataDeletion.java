/*
 * Lists the category ids and item ids that a dynamic POI update removes, read by Gson from the
 * deletions object of SISDynamicPoiData. Missing keys leave null lists.
 */
package de.dalnovan.sisframework.sfl.mapping.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class SISPoiDataDeletion implements Serializable {

	private static final long serialVersionUID = -7202235340596847418L;

	@SerializedName("categories")
	private List<String> mCategoriesId;
	
	@SerializedName("items")
	private List<String> mItemsId;
	
	public List<String> getCategoriesId() {
		return mCategoriesId;
	}
	
	public List<String> getItemsId() {
		return mItemsId;
	}
}
