/*
 * Records a navigation request for a map item, adding start and target locations to the base
 * statistics fields. The constructor fixes the type to NAVIGATION, which Gson writes as nav. Both
 * locations stay null until their setters are called.
 */
package de.dalnovan.sisframework.sfl.mapping.data;

import com.google.gson.annotations.SerializedName;

/**
 * represents SISMapStatisticData which has a navigation request
 */
public class SISMapStatisticNavData extends SISMapStatisticData{

	private static final long serialVersionUID = 3317113188757957574L;

	@SerializedName("startLocation")
	private SISLocation mStartLocation;
	
	@SerializedName("targetLocation")
	private SISLocation mTargetLocation;
	
	public SISMapStatisticNavData() {
		super(SISMapStatisticDataType.NAVIGATION);
	}
	
	public void setTargetLocation(SISLocation targetLocation) {
		mTargetLocation = targetLocation;
	}
	
	public SISLocation getTargetLocation() {
		return mTargetLocation;
	}
	
	public void setStartLocation(SISLocation startLocation) {
		mStartLocation = startLocation;
	}
	
	public SISLocation getStartLocation() {
		return mStartLocation;
	}
}
