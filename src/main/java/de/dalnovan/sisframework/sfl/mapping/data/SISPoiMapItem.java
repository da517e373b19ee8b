/*
 * A map item placed at one location, with an icon reference that both data type parsers add to
 * their binaries when it is not null.
 */
package de.dalnovan.sisframework.sfl.mapping.data;

import com.google.gson.annotations.SerializedName;

public class SISPoiMapItem extends SISMapItem{
	
	private static final long serialVersionUID = 4704110062748174013L;

	@SerializedName("location")
	private SISLocation mLocation;
	
	@SerializedName("icon")
	private String mIcon;
	
	public SISLocation getLocation() {
		return mLocation;
	}
	
	public String getIcon() {
		return mIcon;
	}
}
