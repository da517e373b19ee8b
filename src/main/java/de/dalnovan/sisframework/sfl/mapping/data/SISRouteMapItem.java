/*
 * A map item drawn as a route from a list of path strings and a color. Its inherited images are
 * what SISMapDataType collects as binaries.
 */
package de.dalnovan.sisframework.sfl.mapping.data;

import com.google.gson.annotations.SerializedName;

import de.dalnovan.sisframework.data.SISColor;

import java.util.List;

public class SISRouteMapItem extends SISMapItem{

	private static final long serialVersionUID = -4979439582512959774L;

	@SerializedName("paths")
	private List<String> mPaths;
	
	@SerializedName("color")
	private SISColor mColor;
	
	public SISColor getColor() {
		return mColor;
	}
	
	public List<String> getPaths() {
		return mPaths;
	}
}
