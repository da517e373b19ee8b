/*
 * Abstract sensor library that reports priority, provider and status for each sensing modality,
 * plus overall and in-use sensor status. Listeners can subscribe to location updates with QoS
 * parameters and to sensor state changes. The static isLocationInsideZone helpers are concrete and
 * hand zone hit tests to SISLocationUtils, accepting one zone or a list and either an Android
 * Location or a Maps LatLng.
 */
package de.dalnovan.sisframework;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

import de.dalnovan.sisframework.gpl.sensormanager.SISLocationUtils;
import de.dalnovan.sisframework.gpl.sensormanager.SISZoneSpec;

import java.util.List;

public abstract class SISSensorManager extends LibraryInterface {
    public abstract int getPriorityForSensingModality(SISSensorManagerSensingModality sensingModality);

    public abstract SISSensorManagerQoSParams getQoSParamsForLocationListener(OnSISSensorManagerLocationListener listener);

    public abstract SISSensorManagerSensorsStatus getAllSensorsStatus();

    public abstract SISSensorManagerSensorsStatus getAllSensorsInUseStatus();

    public abstract SISStatus getSensorStatus(SISSensorManagerSensingModality sensingModality);

    public abstract SISStatus registerLocationListener(SISSensorManagerQoSParams qosParams, OnSISSensorManagerLocationListener listener);

    public abstract SISStatus unregisterLocationListener(OnSISSensorManagerLocationListener listener);

    public abstract SISStatus registerSensorStateChangeListener(OnSISSensorStateChangeListener listener);

    public abstract SISStatus unregisterSensorStateChangeListener(OnSISSensorStateChangeListener listener);

    public abstract String getProviderForSensingModality(SISSensorManagerSensingModality sensingModality);

    /**
     * Static, so it can be called without a manager instance; the result is whatever
     * SISLocationUtils.isHit returns for this zone and location.
     */
    public static boolean isLocationInsideZone(SISZoneSpec zoneSpec, Location location) {
        return SISLocationUtils.isHit(zoneSpec, location);
    }

    /**
     * Overload for several zones; how the list is evaluated is left to SISLocationUtils.isHit.
     */
    public static boolean isLocationInsideZone(List<SISZoneSpec> zones, Location location) {
        return SISLocationUtils.isHit(zones, location);
    }

    public static boolean isLocationInsideZone(SISZoneSpec zoneSpec, LatLng latlng) {
        return SISLocationUtils.isHit(zoneSpec, latlng);
    }

    public static boolean isLocationInsideZone(List<SISZoneSpec> zones, LatLng latlng) {
        return SISLocationUtils.isHit(zones, latlng);
    }
}
