package de.dalnovan.sisframework.sfl.mapping.element;

import com.google.android.gms.maps.model.LatLng;

import de.dalnovan.sisframework.gpl.sensormanager.SISPolylineDecoder;

import java.util.List;

/**
 * Static helpers that work on raw degrees. Latitude and longitude are treated as equal planar
 * axes, so every distance here is in degrees, not metres.
 */
class ElementUtils {
  private ElementUtils() {
  }

  /**
   * Determine if a point is inside two other location's extreme.
   * 
   * @param p1 firs location.
   * @param p2 second location.
   * @param p location to check.
   * @return true if the location is inside p1's and p2's extreme.
   */
  public static boolean isInsideExtreme(LatLng p1, LatLng p2, LatLng p) {
    double max_lat;
    double min_lat;
    double max_lng;
    double min_lng;

    // The box is inclusive, and p1 and p2 can be given in either order.
    max_lat = Math.max(p1.latitude, p2.latitude);
    min_lat = Math.min(p1.latitude, p2.latitude);
    max_lng = Math.max(p1.longitude, p2.longitude);
    min_lng = Math.min(p1.longitude, p2.longitude);

    return p.latitude >= min_lat && p.latitude <= max_lat && p.longitude >= min_lng && p.longitude <= max_lng;
  }

  /**
   * Determine if a point is inside two other location's extreme.
   * <p>
   * A marigin on each axis is allowed. This is done in most cases to allow the hit of an item
   * in the map.
   * 
   * @param p1 first location.
   * @param p2 second location.
   * @param p location to check.
   * @param iEpsillonLat marigin on the latitude axis.
   * @param iEpsillonLng marigin on the longitude axis.
   * @return true if the location is inside p1's and p2's extreme.
   */
  public static boolean isInsideExtreme(LatLng p1, LatLng p2, LatLng p, double iEpsillonLat, double iEpsillonLng) {
    double max_lat;
    double min_lat;
    double max_lng;
    double min_lng;

    max_lat = Math.max(p1.latitude, p2.latitude);
    min_lat = Math.min(p1.latitude, p2.latitude);
    max_lng = Math.max(p1.longitude, p2.longitude);
    min_lng = Math.min(p1.longitude, p2.longitude);

    // Each side of the box is widened by its margin. For example, with latitudes 10 and 12 and a
    // margin of 0.5, any latitude from 9.5 to 12.5 is accepted.
    max_lat += iEpsillonLat;
    min_lat -= iEpsillonLat;
    max_lng += iEpsillonLng;
    min_lng -= iEpsillonLng;

    return p.latitude >= min_lat && p.latitude <= max_lat && p.longitude >= min_lng && p.longitude <= max_lng;
  }

  /**
   * Determine the distance between two points.
   * 
   * @param p1 first point.
   * @param p2 second point.
   * @return the distance between the two points.
   */
  public static double getDistanceBeetweePoints(LatLng p1, LatLng p2) {
    // Plain Euclidean distance in degrees. For example, (0,0) to (3,4) gives 5.
    return Math.sqrt(Math.pow(p1.latitude - p2.latitude, 2) + Math.pow(p1.longitude - p2.longitude, 2));
  }

  /**
   * Returns the closest distance of a point from the rect defined by its two points.
   * 
   * @param p1 first line's point.
   * @param p2 second line's point.
   * @param point the point to check;
   * @return the closest distance of the point from the rect defined by the given points.
   */
  public static double getDistanceFromLine(LatLng p1, LatLng p2, LatLng point) {
    double a;
    double b;
    double c;
    double m;
    double q1;

    // Coeficents of the straight Ax + By + C = 0
    if (p2.longitude != p1.longitude) {
      // The slope is latitude over longitude. The line lat = m*lng + q1 is rewritten as -m*lng +
      // 1*lat - q1 = 0.
      m = (p2.latitude - p1.latitude) / (p2.longitude - p1.longitude);
      q1 = p1.latitude - p1.longitude * m;

      a = -m;
      b = 1;
      c = -q1;
    } else {
      a = 1;
      b = 0;
      c = -p2.longitude;
    }

    // Distance to the infinite line through p1 and p2, not to the segment between them.
    return Math.abs(a * point.longitude + b * point.latitude + c) / Math.sqrt(a * a + b * b);
  }

  /**
   * Returns the closest point from a track to the given location.
   * 
   * @param paths paths defining the track.
   * @param pLocation location.
   * @return the closest point from a track to the given location.
   */
  public static LatLng getNearestPoint(List<String> paths, LatLng pLocation) {
    // min starts at MAX_VALUE so the first segment always wins. The result is null when no path
    // has at least two points.
    double min = Double.MAX_VALUE;
    if (paths == null) {
      return null;
    }

    double d;
    double a;
    double m;
    LatLng p1;
    LatLng p2;
    LatLng p3;
    LatLng current;
    LatLng nearest = null;

    for (String path : paths) {
      List<LatLng> sensorPath = SISPolylineDecoder.decode(path);

      // A path of n points gives n-1 segments, so paths with fewer than two points add nothing.
      for (int pointOfPathCount = 0; pointOfPathCount < sensorPath.size() - 1; pointOfPathCount++) {
        p1 = sensorPath.get(pointOfPathCount);
        p2 = sensorPath.get(pointOfPathCount + 1);
        if (p2.longitude != p1.longitude) {
          m = (p1.latitude - p2.latitude) / (p1.longitude - p2.longitude);
          a = p1.latitude - p1.longitude * m;

          // c is the negated intercept of the segment's line.
          double c = -a;

          // Foot of the perpendicular from the location to the line
          double x = pLocation.longitude;
          double y = pLocation.latitude;
          // Projects the location onto the segment's line y = m*x + a; this also holds for a
          // horizontal segment (m = 0).
          x = (x + m * (y - a)) / (1 + m * m);
          y = m * x + a;

          p3 = new LatLng(y, x);

          // Same point-to-line formula as getDistanceFromLine, with A = -m, B = 1, C = c.
          d = Math.abs((-m) * pLocation.longitude + 1 * pLocation.latitude + c) / Math.sqrt((-m) * (-m) + 1);
        } else {
          d = Math.abs(p2.longitude - pLocation.longitude);

          p3 = new LatLng(pLocation.latitude, p2.longitude);
        }

        // The foot of the perpendicular is outside the segment, so the nearest point
        // is the closer of the two segment ends.
        if (!ElementUtils.isInsideExtreme(p1, p2, p3)) {
          double d1 = ElementUtils.getDistanceBeetweePoints(p1, pLocation);
          double d2 = ElementUtils.getDistanceBeetweePoints(p2, pLocation);
          if (d1 < d2) {
            current = p1;
            d = d1;
          } else {
            current = p2;
            d = d2;
          }
        } else {
          current = p3;
        }

        // Because the test is strict, a tie keeps the segment found first.
        if (d < min) {
          min = d;
          nearest = current;
        }
      }
    }

    return nearest;
  }
}
