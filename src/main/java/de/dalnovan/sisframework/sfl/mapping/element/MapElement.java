package de.dalnovan.sisframework.sfl.mapping.element;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import de.dalnovan.sisframework.sfl.mapping.data.SISMapItem;

/**
 * Class representing a map element, extracting the element's information like SISMapItem, element specific properties and callbacks
 * for this kind on information.
 */
public abstract class MapElement {
  /**
   * Only kept for the deprecated navigation point methods below.
   */
  @Deprecated
  public enum PointSpecification {
    /**
     * Each subclass reports which of these it supports through getSupportedPoinSpecifications.
     */
    START, END, NEAREST
  }

  /**
   * Set once in the constructor and never reassigned in this class. Subclasses cast it back to
   * their own item type.
   */
  private SISMapItem mMapItem;

  /**
   * Constructor.
   * 
   * @param mapItem the SISMapItem
   */
  protected MapElement(SISMapItem mapItem) {
    // The item is stored as given and is not checked for null here.
    mMapItem = mapItem;
  }

  /**
   * Use this method to add the map element on the map.
   * 
   * @param googleMap google map where to setup the map element
   */
  public abstract void putOnMap(GoogleMap googleMap);

  /**
   * Use this method to remove the map element from the map.
   */
  public abstract void removeFromMap();

  /**
   * Use this method to intercept a map element click.
   * 
   * @param googleMap the google map
   * @param latlng the map element
   * @return true if the click has hit the map element
   */
  public abstract boolean isHit(GoogleMap googleMap, LatLng latlng);

  /**
   * Returns the SISMapItem of this map element.
   * 
   * @return the map element SISMapItem
   */
  public SISMapItem getSISMapItem() {
    return mMapItem;
  }

  /**
   * Method used to retrieve a target navigation point relative to the SISMapItem.
   * 
   * @param startAPoint the user's source destination, necessary if the target point depends on the source point.
   * @param pointSpecification specific destination, if supported by the map element
   * @return the target point relative to the SISMapItem
   */
  @Deprecated
  public abstract LatLng getTargetNavigationPoint(PointSpecification pointSpecification, LatLng startAPoint);

  /**
   * Method used to retrieve the type of supported points specification.
   * 
   * @return the list of supported {@link PointSpecification}
   */
  @Deprecated
  public abstract PointSpecification[] getSupportedPoinSpecifications();

  /**
   * Method used to retrieve the map element north-east edge.
   * 
   * @return the map element north-east edge
   */
  public abstract LatLng getNortheast();

  /**
   * Method used to retrieve the map element sud-west edge.
   * 
   * @return the map element south-west edge
   */
  public abstract LatLng getSouthwest();

  /**
   * Return true if the map element handles internally the clicks.
   * 
   * @return true if the map element handles internally the clicks
   */
  public abstract boolean isHandlingClicksInternally();
}
