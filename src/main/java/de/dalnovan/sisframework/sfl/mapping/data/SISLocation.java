/*
 * Holds a latitude and longitude as boxed Doubles, so either may be null when its JSON key is
 * absent. The no-argument constructor leaves both null for Gson to fill.
 */
package de.dalnovan.sisframework.sfl.mapping.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class SISLocation implements Serializable{
	
	private static final long serialVersionUID = 1755752760363387764L;

	@SerializedName("latitude")
	private Double mLatitude;
	
	@SerializedName("longitude")
	private Double mLongitude;
	
	public SISLocation(Double latitude, Double longitude) {
		mLatitude = latitude;
		mLongitude = longitude;
	}
	
	public SISLocation() {
		
	}
	
	public Double getLongitude() {
		return mLongitude;
	}

	public Double getLatitude() {
		return mLatitude;
	}
}
