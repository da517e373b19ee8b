package de.dalnovan.sisframework.sfl.mapping.element;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import de.dalnovan.sisframework.OnFileStatusListener;
import de.dalnovan.sisframework.SISManager;
import de.dalnovan.sisframework.SISStatus;
import de.dalnovan.sisframework.gpl.connectionmanager.SISInputFile;
import de.dalnovan.sisframework.internal.log.SISLog;
import de.dalnovan.sisframework.sfl.mapping.data.SISLocation;
import de.dalnovan.sisframework.sfl.mapping.data.SISPoiMapItem;
import de.dalnovan.sisframework.utils.SISBitmapUtils;

/**
 * Shows one POI as a single marker whose icon is loaded asynchronously from the item's icon URL.
 */
public class PoiMapElement extends MarkerMapElement {
  static final String TAG = "PoiMapElement";
  private Marker mMarker;
  private String mIconUrl;
  /**
   * The URL check drops a callback that belongs to an icon URL other than the current one.
   */
  private OnFileStatusListener mOnFileStatusListener = new OnFileStatusListener() {
    @Override
    public void onFileReady(SISStatus arSISStatus, String arUrl, SISInputFile arSISInputFile) {
      if ((arSISStatus == SISStatus.OK) && mIconUrl.equals(arUrl)) {
        final Bitmap originalIcon = SISBitmapUtils.getBitmap(arSISInputFile);

        // The marker is updated on the main thread, so the change is always posted there whatever
        // thread delivers the file.
        Handler h = new Handler(Looper.getMainLooper());
        h.post(new Runnable() {
          @Override
          public void run() {
            // The marker may have been removed before the post runs. In that case the loaded icon
            // is discarded.
            if (mMarker != null) {
              BitmapDescriptor icon = BitmapDescriptorFactory.fromBitmap(originalIcon);
              mMarker.setIcon(icon);
            }
          }
        });
      }
    }
  };

  
  /**
   * Built once in configure. It also serves as the source of the element's bounds.
   */
  private MarkerOptions mMarkerOptions;

  /**
   * Constructor of this class.
   * 
   * @param arPoiMapItem the map item this map element belongs to.
   * @param anchor_u the x axis position of the icon that will be used to represent the POI. Horizontal coordinate of the view, in the
   *          [0,1] range. 0 means left of the view, and 1 means right of the view.
   * @param anchor_v the y axis position of the icon that will be used to represent the POI, in the [0,1] range.
   */
  public PoiMapElement(SISPoiMapItem arPoiMapItem, float anchor_u, float anchor_v) {
    super(arPoiMapItem);

    configure(arPoiMapItem, anchor_u, anchor_v);
  }

  /**
   * Anchors are fractions of the icon. For example, (0.5, 1.0) puts the bottom centre of the icon
   * on the POI location.
   */
  protected void configure(SISPoiMapItem arPoiMapItem, float anchor_u, float anchor_v) {
    mMarkerOptions = new MarkerOptions();

    SISLocation pointLocation = arPoiMapItem.getLocation();
    LatLng location = new LatLng(pointLocation.getLatitude(), pointLocation.getLongitude());
    mMarkerOptions.position(location);
    mMarkerOptions.anchor(anchor_u, anchor_v);
  }

  @Override
  public void putOnMap(GoogleMap arGoogleMap) {
    // With a null map no marker is created, yet the icon is still requested. Its callback then
    // finds no marker and does nothing.
    if (arGoogleMap != null) {
      mMarker = arGoogleMap.addMarker(mMarkerOptions);
    }

    // If the POI has got an icon, try to load it
    mIconUrl = ((SISPoiMapItem)getSISMapItem()).getIcon();
    // Load failures are only logged, and the marker keeps its default icon.
    try {
      if (mIconUrl != null) {
        SISManager.GetSISConnectionManager().getFile(mIconUrl, mOnFileStatusListener);
      }
    } catch (Exception e) {
      SISLog.e(TAG, e);
    }
  }

  @Override
  public void removeFromMap() {
    if (mMarker != null) {
      mMarker.remove();
    }
    // Clearing the field lets a pending icon callback skip its update.
    mMarker = null;
  }

  /**
   * Retrieves the marker id to allow the creation of the link between the marker on the map and
   * the map element.
   * 
   * @return the marker id.
   */
  @Override
  public String getMarkerId() {
    // Valid only after putOnMap has run with a non-null map, because mMarker is null otherwise.
    return mMarker.getId();
  }

  @Override
  @Deprecated
  public PointSpecification[] getSupportedPoinSpecifications() {
    PointSpecification[] specifications = new PointSpecification[] { PointSpecification.NEAREST };
    return specifications;
  }

  /**
   * Only NEAREST yields a point, the POI location itself. The start point is ignored.
   */
  @Override
  @Deprecated
  public LatLng getTargetNavigationPoint(PointSpecification pointSpecification, LatLng arStartAPoint) {
    switch (pointSpecification) {
      case START:
          return null;
      case END:
        return null;
      case NEAREST:
        SISLocation pointLocation = ((SISPoiMapItem)getSISMapItem()).getLocation();
        return new LatLng(pointLocation.getLatitude(), pointLocation.getLongitude());
    }

    return null;
  }



  /**
   * A POI is a single point, so the north-east and south-west corners are both the marker
   * position.
   */
  @Override
  public LatLng getNortheast() {
    return mMarkerOptions.getPosition();
  }

  @Override
  public LatLng getSouthwest() {
    return mMarkerOptions.getPosition();
  }
}
