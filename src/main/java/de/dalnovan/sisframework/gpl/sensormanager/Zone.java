package de.dalnovan.sisframework.gpl.sensormanager;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles a zone.
 *
 */
class Zone {

	private Polygoon mArea;
	/**
	 * Stays null until the first addExcludeArea call; null means nothing is excluded.
	 */
	private List<Polygoon> mExcludeArea;

	public Zone(Polygoon area) {
		mArea = area;
	}

	public synchronized void addExcludeArea(Polygoon excludeArea) {

		if (mExcludeArea == null) {
			mExcludeArea = new ArrayList<Polygoon>();
		}

		mExcludeArea.add(excludeArea);
	}

	/**
	 * Checks whether the given point is in the area or not.
	 * @param point The point to check the position for.
	 * @return If the point is in the area, true, otherwise false.
	 */
	public boolean isInside(Point point) {

		// check area
		if(mArea.isInside(point) == false) {
			return false;
		}

		// check exclude areas
		if(mExcludeArea != null) {
			// A point inside any exclude area is outside the zone, even when the main area
			// contains it.
			for(Polygoon poly : mExcludeArea) {
				if (poly.isInside(point) == true) {
					return false;
				}
			}
		}

		return true;
	}
}
