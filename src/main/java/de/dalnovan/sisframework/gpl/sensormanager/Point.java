package de.dalnovan.sisframework.gpl.sensormanager;

import com.google.android.gms.maps.model.LatLng;

/**
 * x maps to longitude and y to latitude.
 */
class Point {
  private LatLng mLatLng;

  /**
   * Constructor
   * 
   * @param latLng The point
   */
  public Point(final LatLng latLng) {
    mLatLng = latLng;
  }

  /**
   * Constructor
   * 
   * @param x The x coordinate
   * @param y The y coordinate
   */
  public Point(final double x, final double y) {
    // LatLng takes latitude first, so y goes first. LatLng clamps latitude to -90..90 and wraps
    // longitude into -180..180, so values outside those ranges do not round-trip.
    mLatLng = new LatLng(y, x);
  }

  /**
   * Get the point
   * 
   * @return The point in <code>LatLng</code> format
   */
  public LatLng getLatLng() {
    return mLatLng;
  }

  /**
   * Get the x coordinate
   * 
   * @return The x coordinate
   */
  public double getX() {
    return mLatLng.longitude;
  }

  /**
   * Get the y coordinate
   * 
   * @return The y coordinate
   */
  public double getY() {
    return mLatLng.latitude;
  }
}
