/*
 * Draws a route item as one coloured polyline per encoded path and decides whether a map tap hits
 * it. configure decodes every path once and keeps the polyline options, a bounding box per path,
 * one box over all paths, and the first and last decoded points. putOnMap creates the polylines
 * from those options, and removeFromMap deletes them. isHit narrows a tap through the global box,
 * then the per-path boxes, then each segment's box, and finally measures the distance to the
 * segment's line in screen pixels against a 20 pixel margin.
 */
package de.dalnovan.sisframework.sfl.mapping.element;

import android.graphics.Color;
import android.graphics.Point;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import de.dalnovan.sisframework.data.SISColor;
import de.dalnovan.sisframework.gpl.sensormanager.SISPolylineDecoder;
import de.dalnovan.sisframework.internal.log.SISLog;
import de.dalnovan.sisframework.sfl.mapping.data.SISRouteMapItem;

import java.util.ArrayList;
import java.util.List;

public class RouteMapElement extends MapElement {
  private static final String TAG = "RouteMapElement";

  /**
   * Tap tolerance in screen pixels. It is used both to widen each segment's box and as the largest
   * pixel distance that still counts as a hit.
   */
  private static final int CLICK_MARIGIN = 20;

  private LatLngBounds mGlobalLatLngBounds;
  /**
   * Holds one box per path, in the same order as the item's paths, because the public isHit pairs
   * index i here with paths.get(i).
   */
  private List<LatLngBounds> mLatLngBounds;
  /**
   * Is null before putOnMap and again after removeFromMap.
   */
  private List<Polyline> mPolylines;
  private List<PolylineOptions> mPolylineOptions;

  /**
   * Is set only from the first path, and is returned for START.
   */
  private LatLng mStartPoint;

  /**
   * Is overwritten on every decoded point, so it ends as the final point of the last non-empty
   * path, and is returned for END.
   */
  private LatLng mLastPoint;

  /**
   * Internal-use only. Constructor of this class.
   * 
   * @param arRouteMapItem The map item information.
   */
  public RouteMapElement(SISRouteMapItem arRouteMapItem) {
    super(arRouteMapItem);

    configure(arRouteMapItem);
  }

  protected void configure(SISRouteMapItem arRouteMapItem) {
    mPolylineOptions = new ArrayList<PolylineOptions>();
    mLatLngBounds = new ArrayList<LatLngBounds>();

    // The general lat/lng bounds is needed to make a fast check on the clicked point.
    LatLngBounds.Builder globalBuilder = new LatLngBounds.Builder();

    for (String pathString : arRouteMapItem.getPaths()) {
      List<LatLng> currentPolyLine = SISPolylineDecoder.decode(pathString);

      if (mStartPoint == null) {
        mStartPoint = currentPolyLine.get(0);
      }

      // Generate the Bounds of the current polyLine...
      LatLngBounds.Builder localBuilder = new LatLngBounds.Builder();
      for (LatLng latlng : currentPolyLine) {
        localBuilder.include(latlng);
        globalBuilder.include(latlng);

        mLastPoint = latlng;
      }
      // This is added at the same index as the path, which keeps the list aligned with getPaths().
      mLatLngBounds.add(localBuilder.build());

      // Generate the polyline.
      SISColor color = arRouteMapItem.getColor();
      PolylineOptions polylineOptions = new PolylineOptions();
      polylineOptions.addAll(currentPolyLine);
      // Color.argb packs the item's four channels into the int colour that PolylineOptions
      // expects.
      polylineOptions.color(Color.argb(color.getAlpha(), color.getR(), color.getG(), color.getB()));
      mPolylineOptions.add(polylineOptions);
    }

    // LatLngBounds.Builder.build() needs at least one included point, so at least one path must
    // decode to a non-empty list.
    mGlobalLatLngBounds = globalBuilder.build();
  }

  @Override
  public void putOnMap(GoogleMap arGoogleMap) {
    try {
      // A new list is made on each call. If the map is null, the first addPolyline throws, the
      // exception is printed, and the list stays empty.
      mPolylines = new ArrayList<Polyline>();

      for (PolylineOptions concatPolyLine : mPolylineOptions) {
        Polyline polyline = arGoogleMap.addPolyline(concatPolyLine);
        mPolylines.add(polyline);
      }
    } catch (NullPointerException isec) {
      isec.printStackTrace();
    }
  }

  @Override
  public void removeFromMap() {
    if (mPolylines != null) {
      for (Polyline polyline : mPolylines) {
        polyline.remove();
      }
      // Clearing the list makes a second removeFromMap call do nothing.
      mPolylines = null;
    }
  }

  @Override
  public boolean isHit(GoogleMap googleMap, LatLng clickedPoint) {
    // Before to throw the click on each route in the item, test it on the general LatLngBound built on all the routes.
    if (mGlobalLatLngBounds.contains(clickedPoint)) {
      List<String> paths = ((SISRouteMapItem)getSISMapItem()).getPaths();
      int routesSize = paths.size();
      for (int i = 0; i < routesSize; i++) {
        if (mLatLngBounds.get(i).contains(clickedPoint)) {
          String path = paths.get(i);
          // Only the encoded strings are kept for hit tests, so the path is decoded again for each
          // candidate.
          if (isHit(googleMap, SISPolylineDecoder.decode(path), clickedPoint)) {
            return true;
          }
        }
      }
    }

    return false;
  }

  @Override
  @Deprecated
  public PointSpecification[] getSupportedPoinSpecifications() {
    PointSpecification[] specifications = new PointSpecification[] { PointSpecification.START, PointSpecification.END,
        PointSpecification.NEAREST };

    return specifications;
  }

  @Override
  @Deprecated
  public LatLng getTargetNavigationPoint(PointSpecification pointSpecification, LatLng arStartAPoint) {
    switch (pointSpecification) {
      case START:
          return mStartPoint;
      case END:
        return mLastPoint;
      case NEAREST:
        // Returns the closest point on any segment of any path to the given start, or null when
        // the item has no paths.
        return ElementUtils.getNearestPoint(((SISRouteMapItem)getSISMapItem()).getPaths(), arStartAPoint);
    }
    return null;
  }

  private boolean isHit(GoogleMap googleMap, List<LatLng> polyline, LatLng clickedPoint) {
    // Each segment of the polyline is tested against the clicked point.
    int polylineSize = polyline.size() - 1;

    // Epsilon value.
    LatLng startPoint = null;
    LatLng endPoint = null;
    Projection projection = googleMap.getProjection();
    Point clickedScreenPoint = projection.toScreenLocation(clickedPoint);
    // Moving 20 pixels right and down and converting back gives the tap margin in degrees on each
    // axis, and abs drops the sign, since screen y grows downward. For example, if 20 px spans
    // 0.0002 degrees of latitude, each segment's box grows by 0.0002 on both latitude sides.
    Point clickMaringPoint = new Point(clickedScreenPoint.x + CLICK_MARIGIN, clickedScreenPoint.y + CLICK_MARIGIN);
    LatLng innerMarginLtLng = projection.fromScreenLocation(clickMaringPoint);
    double epsilonLat = Math.abs(innerMarginLtLng.latitude - clickedPoint.latitude);
    double epsilonLng = Math.abs(innerMarginLtLng.longitude - clickedPoint.longitude);
    for (int pointOfPathCount = 0; pointOfPathCount < polylineSize; pointOfPathCount++) {
      startPoint = polyline.get(pointOfPathCount);
      endPoint = polyline.get(pointOfPathCount + 1);

      // Each check is executed only if the clicked point is into the start/end extreme
      if (ElementUtils.isInsideExtreme(startPoint, endPoint, clickedPoint, epsilonLat, epsilonLng)) {
        // Distance of the clicked point from the line through the two points.
        double distanceFromLine = ElementUtils.getDistanceFromLine(startPoint, endPoint, clickedPoint);

        // The distance shall be translated to the latitude axis, avoiding problem due to relative width/height of the projection.
        LatLng testPoint = new LatLng(clickedPoint.latitude + distanceFromLine, clickedPoint.longitude);

        projection = googleMap.getProjection();
        // The degree distance from the line is laid off along latitude from the tap and projected,
        // so the screen y difference turns it into pixels. For example, a distance of 0.0001
        // degrees that lands 15 px away gives value 15, which is within the 20 px margin.
        Point localPoint = projection.toScreenLocation(testPoint);
        double value = Math.abs(clickedScreenPoint.y - localPoint.y);

        SISLog.v(TAG, "isHit(): distance: %f, value: %f, marigin: %d", distanceFromLine, value, CLICK_MARIGIN);
        // Marigin.
        if (CLICK_MARIGIN >= value) {
          return true;
        }
      }
    }

    return false;
  }

  @Override
  public LatLng getNortheast() {
    // The box covers every decoded point of all paths and is fixed at construction.
    return mGlobalLatLngBounds.northeast;
  }

  @Override
  public LatLng getSouthwest() {
    return mGlobalLatLngBounds.southwest;
  }

  @Override
  public boolean isHandlingClicksInternally() {
    // Taps on the route are decided by the segment geometry in isHit.
    return true;
  }
}
