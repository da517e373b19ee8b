package de.dalnovan.sisframework.sfl.mapping;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

/**
 * Receives navigation status updates together with the navigation path.
 */
interface OnSISNavigationStatusListener {
    /**
     * Called with the computed status and the path as a list of map coordinates.
     */
    void onSISNavigationStatusReady(SISNavigationStatus navigationStatus, List<LatLng> navigationPath);
}
