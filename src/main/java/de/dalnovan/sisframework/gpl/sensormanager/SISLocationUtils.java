/*
 * Static geofence tests for zones whose outline and exclusion zones are encoded polyline strings.
 * The isHit overloads turn a Location or LatLng into a Point and pass it to the private per-zone
 * isHit. That method decodes the outline into a closed polygon, runs the ray-casting test, then
 * rejects the point if any exclusion polygon contains it. isWithinThreshold is a coarser test: the
 * point's distance from the center of the outline's bounds is compared with a radius reaching the
 * farther bounds corner, widened by the threshold.
 */
package de.dalnovan.sisframework.gpl.sensormanager;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.List;

public class SISLocationUtils {
  private SISLocationUtils() {
  }

  /**
   * Is the location in one of the zones.
   * 
   * @param zones
   *          The zone list
   * @param location
   *          The location
   * @return true if it is in case of hit otherwise false
   */
  public static <T extends SISZoneSpec> boolean isHit(final List<T> zones, final Location location) {
    // Point takes x then y, so longitude goes first.
    final Point locationPoint = new Point(location.getLongitude(), location.getLatitude());
    // A null zone list counts as no hit; the first matching zone ends the loop.
    if (zones != null) {
      for (final T zone : zones) {
        if (isHit(zone, locationPoint)) {
          return true;
        }
      }
    }

    return false;
  }

  public static <T extends SISZoneSpec> boolean isHit(final List<T> zones, final LatLng latLng) {
    final Point locationPoint = new Point(latLng);
    if (zones != null) {
      for (final T zone : zones) {
        if (isHit(zone, locationPoint)) {
          return true;
        }
      }
    }

    return false;
  }
  
  
  /**
   * Is the location in the zone.
   * 
   * @param zoneSpec
   *          The zone
   * @param latLng
   *          The location
   * @return true if it is in case of hit otherwise false
   */
  public static <T extends SISZoneSpec> boolean isHit(final T zoneSpec, final LatLng latLng) {
    return isHit(zoneSpec, new Point(latLng));
  }
  
  /**
   * Is the location in the zone.
   * 
   * @param zoneSpec
   *          The zone
   * @param location
   *          The location
   * @return true if it is in case of hit otherwise false
   */
  public static <T extends SISZoneSpec> boolean isHit(final T zoneSpec, final Location location) {
    return isHit(zoneSpec, new Point(location.getLongitude(), location.getLatitude()));
  }

  /**
   * True only when the point lies inside the outline polygon and inside no exclusion polygon; a
   * null zone or outline gives false. Polygons are rebuilt from their strings on every call.
   */
  private static <T extends SISZoneSpec> boolean isHit(final T zone, final Point locationPoint) {
    if (zone != null) {
      final String outline = zone.getOutline();
      if (outline != null) {
        // build() throws IllegalStateException if the decoded outline has fewer than three
        // vertices, and that exception reaches the callers of isHit.
        final Polygoon polygoon = new Polygoon.Builder(outline).build();
        if (polygoon.isInside(locationPoint)) {

          final List<String> exclusionZones = zone.getExclusionZones();
          if (exclusionZones != null) {
            for (final String exclusionZone : exclusionZones) {
              final Polygoon errodedZone = new Polygoon.Builder(exclusionZone).build();
              if (errodedZone.isInside(locationPoint)) {
                return false;
              }
            }
          }

          return true;
        }
      }
    }

    return false;
  }

  public static <T extends SISZoneSpec> boolean isWithinThreshold(final List<T> zones, final Location location, final float thresholdInKm) {
    if (zones != null) {
      for (final T zone : zones) {
        if (isHitBoundingBoxWithThreshold(zone, location, thresholdInKm)) {
          return true;
        }
      }
    }

    return false;
  }

  private static <T extends SISZoneSpec> boolean isHitBoundingBoxWithThreshold(final T zone, final Location location, final float thresholdInKm) {
    if (zone != null) {
      final String outline = zone.getOutline();
      if (outline != null) {
        final LatLngBounds.Builder builder = new LatLngBounds.Builder();

        final List<Point> zoneVertices = SISPolylineDecoder.decodePolyline(outline);
        for (final Point point : zoneVertices) {
          builder.include(point.getLatLng());
        }
        final LatLngBounds bounds = builder.build();

        final LatLng zoneCenterLatLng = bounds.getCenter();

        final Location zoneCenter = new Location("");
        zoneCenter.setLongitude(zoneCenterLatLng.longitude);
        zoneCenter.setLatitude(zoneCenterLatLng.latitude);

        new Location("");
        
        final Location southwest = new Location("");
        southwest.setLongitude(bounds.southwest.longitude);
        southwest.setLatitude(bounds.southwest.latitude);
        
        final Location northeast = new Location("");
        northeast.setLongitude(bounds.northeast.longitude);
        northeast.setLatitude(bounds.northeast.latitude);
        
        // The farther of the two corners from the center, in metres, gives a radius that covers
        // the whole bounds.
        float southwestRadius = zoneCenter.distanceTo(southwest);
        float northeastRadius = zoneCenter.distanceTo(northeast);
        
        float realRadius = (southwestRadius > northeastRadius) ? southwestRadius : northeastRadius;
        
        // The threshold is converted from kilometres to metres; for example, a 1200 m radius with
        // threshold 0.5 becomes 1700 m.
        realRadius = realRadius + thresholdInKm * 1000;  
        
        if ((zoneCenter.distanceTo(location) <= realRadius)) {
          return true;
        }
      }
    }

    return false;
  }
}
