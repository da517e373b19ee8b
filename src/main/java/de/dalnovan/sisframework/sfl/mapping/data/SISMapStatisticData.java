/*
 * Base for one usage-statistics record about a map item: item id, a time, the kind of request and
 * where it was made. Subclasses fix the kind in the constructor, and the other fields are set
 * afterwards before Gson serializes the record.
 */
package de.dalnovan.sisframework.sfl.mapping.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public abstract class SISMapStatisticData implements Serializable{
	
	private static final long serialVersionUID = -522691733452005905L;

	@SerializedName("itemId")
	private String mItemId;
	
	@SerializedName("time")
	private Double mTime;
	
	/**
	 * Written to JSON as info or nav through the enum's SerializedName values.
	 */
	@SerializedName("type")
	private SISMapStatisticDataType mMapStatisticDataType;
	
	@SerializedName("requestLocation")
	private SISLocation mRequestLocation;
	
	/**
	 * Each subclass passes its type here once; setMapStatisticDataType can still change it later.
	 */
	public SISMapStatisticData(SISMapStatisticDataType type) {
		mMapStatisticDataType = type;
	}
	
	public String getItemId() {
		return mItemId;
	}

	public void setItemId(String itemId) {
		mItemId = itemId;
	}

	public Double getTime() {
		return mTime;
	}

	public void setTime(Double time) {
		mTime = time;
	}

	public SISMapStatisticDataType getMapStatisticDataType() {
		return mMapStatisticDataType;
	}

	public void setMapStatisticDataType(SISMapStatisticDataType mapStatisticDataType) {
		mMapStatisticDataType = mapStatisticDataType;
	}
	
	public void setRequestLocation(SISLocation location) {
		mRequestLocation = location;
	}
	
	public SISLocation getRequestLocation() {
		return mRequestLocation;
	}
}
