package de.dalnovan.sisframework.sfl.mapping.element;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import de.dalnovan.sisframework.sfl.mapping.data.SISMapItem;

/**
 * Marker based elements leave click detection to the map's marker handling, which is linked back
 * to the element through getMarkerId. For that reason the geometric hit test below never matches.
 */
public abstract class MarkerMapElement extends MapElement {

  /**
   * Internally used only. Constructor.
   * 
   * @param mapItem the map item.
   */
  public MarkerMapElement(SISMapItem mapItem) {
    super(mapItem);
  }

  /**
   * Retrieves the marker id to allow the creation of the link between the marker on the map and
   * the map element.
   * 
   * @return the marker id.
   */
  public abstract String getMarkerId();

  @Override
  public boolean isHit(GoogleMap arGoogleMap, LatLng arLatLng) {
    return false;
  }

  @Override
  public boolean isHandlingClicksInternally() {
    return false;
  }
}
