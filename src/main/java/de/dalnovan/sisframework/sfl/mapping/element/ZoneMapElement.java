/*
 * Draws a zone item as one filled polygon per zone spec, with each exclusion zone cut out as a
 * hole, and answers tap and nearest-point queries. configure decodes every outline once and
 * stores, for each zone, its polygon options and bounding box in a bundle list that follows the
 * order of the item's zones. It also builds one box over all outlines. putOnMap creates a polygon
 * per bundle, and removeFromMap deletes them. The boxes act as a quick filter before the exact
 * inside-zone test done by SISSensorManager.
 */
package de.dalnovan.sisframework.sfl.mapping.element;

import android.graphics.Color;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;

import de.dalnovan.sisframework.SISSensorManager;
import de.dalnovan.sisframework.data.SISColor;
import de.dalnovan.sisframework.gpl.sensormanager.SISPolylineDecoder;
import de.dalnovan.sisframework.gpl.sensormanager.SISZoneSpec;
import de.dalnovan.sisframework.sfl.mapping.data.SISZoneMapItem;

import java.util.ArrayList;
import java.util.List;

public class ZoneMapElement extends MapElement {
  private class ZoneItemBundle {
    PolygonOptions mPolygonOptions;
    /**
     * Is null until putOnMap succeeds and again after removeFromMap.
     */
    Polygon mPolygon;
    LatLngBounds mLatLngBounds;

    public ZoneItemBundle(PolygonOptions arPolygonOptions, LatLngBounds arLatLngBounds) {
      mPolygonOptions = arPolygonOptions;
      mLatLngBounds = arLatLngBounds;
    }
  }

  private List<ZoneItemBundle> mapZoneBundle = new ArrayList<ZoneMapElement.ZoneItemBundle>();
  /**
   * The box spans the points of every zone outline, not of the holes, and backs getNortheast and
   * getSouthwest.
   */
  private LatLngBounds generalLatLngBounds;

  public ZoneMapElement(SISZoneMapItem arZoneMapItem, Integer arStrokeColor, Integer arStrokeWidth) {
    super(arZoneMapItem);

    configure(arZoneMapItem, arStrokeColor, arStrokeWidth);
  }

  protected void configure(SISZoneMapItem arZoneMapItem, Integer arStrokeColor, Integer arStrokeWidth) {
    List<SISZoneSpec> zones = arZoneMapItem.getZones();
    LatLngBounds.Builder globalBuilder = new LatLngBounds.Builder();
    for (int i = 0; i < zones.size(); i++) {
      // Local bound builder.
      LatLngBounds.Builder localBuilder = new LatLngBounds.Builder();

      List<LatLng> zoneLatLngs = SISPolylineDecoder.decode(zones.get(i).getOutline());

      // Build the bounds, both on the global and local level.
      for (LatLng latlng : zoneLatLngs) {
        localBuilder.include(latlng);
        globalBuilder.include(latlng);
      }

      LatLngBounds localBounds = localBuilder.build();

      // Polygon outer shell...
      PolygonOptions polygonOptions = new PolygonOptions();

      // A null stroke colour or width leaves the PolygonOptions default in place.
      if (arStrokeColor != null) {
        polygonOptions.strokeColor(arStrokeColor);
      }

      if (arStrokeWidth != null) {
        polygonOptions.strokeWidth(arStrokeWidth);
      }

      polygonOptions.addAll(zoneLatLngs);

      // Add exclusion zones.
      List<String> exclusionZones = zones.get(i).getExclusionZones();
      if (exclusionZones != null) {
        for (String exclusionZone : exclusionZones) {
          // Each encoded exclusion zone becomes a hole inside this zone's polygon.
          polygonOptions.addHole(SISPolylineDecoder.decode(exclusionZone));
        }
      }

      SISColor color = arZoneMapItem.getColor();
      // The fill uses a fixed alpha of 100 out of 255, so the item's own alpha is ignored and the
      // fill is always partly transparent.
      polygonOptions.fillColor(Color.argb(100, color.getR(), color.getG(), color.getB()));

      mapZoneBundle.add(new ZoneItemBundle(polygonOptions, localBounds));
    }

    // Finally, let global bound building.
    generalLatLngBounds = globalBuilder.build();
  }

  @Override
  public void putOnMap(GoogleMap arGoogleMap) {
    try {
      for (ZoneItemBundle zoneBundleElement : mapZoneBundle) {
        // If the map is null, the first addPolygon throws and the exception is printed, so every
        // mPolygon stays null.
        zoneBundleElement.mPolygon = arGoogleMap.addPolygon(zoneBundleElement.mPolygonOptions);
      }
    } catch (NullPointerException isec) {
      isec.printStackTrace();
    }
  }

  @Override
  public void removeFromMap() {
    for (ZoneItemBundle zoneBundleElement : mapZoneBundle) {
      if (zoneBundleElement.mPolygon != null) {
        zoneBundleElement.mPolygon.remove();

        // Clearing the reference makes a repeated removeFromMap skip this bundle.
        zoneBundleElement.mPolygon = null;
      }
    }
  }

  @Override
  public boolean isHit(GoogleMap googleMap, LatLng latlng) {
    for (ZoneItemBundle zoneBundleElement : mapZoneBundle) {
      if (zoneBundleElement.mLatLngBounds.contains(latlng)) {
        // The first box that contains the point triggers the exact test over all zones at once, so
        // its result is returned without checking later boxes. When no box contains the point, the
        // exact test is skipped and the result is false.
        return SISSensorManager.isLocationInsideZone(((SISZoneMapItem)getSISMapItem()).getZones(), latlng);
      }
    }

    return false;
  }

  @Override
  @Deprecated
  public PointSpecification[] getSupportedPoinSpecifications() {
    PointSpecification[] specifications = new PointSpecification[] { PointSpecification.NEAREST };

    return specifications;
  }

  @Override
  @Deprecated
  public LatLng getTargetNavigationPoint(PointSpecification pointSpecification, LatLng arStartAPoint) {
    switch (pointSpecification) {
      case START:
          return null;
      case END:
        return null;
      case NEAREST:
        return getNearestPoint(arStartAPoint);
    }
    return null;
  }

  private LatLng getNearestPoint(LatLng arStartAPoint) {
    List<SISZoneSpec> zones = ((SISZoneMapItem)getSISMapItem()).getZones();
    // A start point already inside a zone has no target, so null is returned.
    if (SISSensorManager.isLocationInsideZone(zones, arStartAPoint)) {
      return null;
    }

    List<String> paths = new ArrayList<String>();

    // Outlines and exclusion-zone outlines both count as boundaries, so the nearest point may lie
    // on the edge of a hole.
    for (SISZoneSpec zone : zones) {
      if (zone.getOutline() != null) {
        paths.add(zone.getOutline());
      }

      if (zone.getExclusionZones() != null) {
        paths.addAll(zone.getExclusionZones());
      }
    }

    // If no zone has any outline, the list is empty and the call returns null.
    return ElementUtils.getNearestPoint(paths, arStartAPoint);
  }

  @Override
  public LatLng getNortheast() {
    return generalLatLngBounds.northeast;
  }

  @Override
  public LatLng getSouthwest() {
    return generalLatLngBounds.southwest;
  }

  @Override
  public boolean isHandlingClicksInternally() {
    // Taps on zones are decided by isHit through the bounding boxes and the exact zone test.
    return true;
  }
}
