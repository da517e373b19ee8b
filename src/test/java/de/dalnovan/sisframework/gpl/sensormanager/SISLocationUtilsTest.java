/*
 * Parses two zone specs from JSON with Gson and asks SISSensorManager.isLocationInsideZone about
 * points near them. It uses the Location and LatLng forms for a single zone, and the list form for
 * both zones together.
 */
package de.dalnovan.sisframework.gpl.sensormanager;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;

import de.dalnovan.sisframework.SISSensorManager;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Zones: hits inside an encoded outline, outside it, and inside its exclusion zones. */
@RunWith(RobolectricTestRunner.class)
public class SISLocationUtilsTest {
    /** Lat 52.0-52.1, lng 13.0-13.1, excluding lat 52.04-52.06, lng 13.04-13.06. */
    private static final String ZONE = "{\"outline\": \"_gk|H_ajnA_pR??_pR~oR?\", \"exclusionZones\": [\"_as|H_{qnA_|B??_|B~{B?\"]}";
    /** The exclusion square of ZONE as a zone of its own. */
    private static final String INNER = "{\"outline\": \"_as|H_{qnA_|B??_|B~{B?\"}";

    @Test
    public void zoneHitsHonourTheOutlineAndItsExclusionZones() {
        SISZoneSpec zone = new Gson().fromJson(ZONE, SISZoneSpec.class);
        SISZoneSpec inner = new Gson().fromJson(INNER, SISZoneSpec.class);
        Location inside = new Location("gps");
        inside.setLatitude(52.02);
        inside.setLongitude(13.08);

        // A point inside the outline but away from the exclusion square counts as inside.
        assertTrue(SISSensorManager.isLocationInsideZone(zone, inside));
        // Longitude 13.2 lies east of the outline.
        assertFalse(SISSensorManager.isLocationInsideZone(zone, new LatLng(52.02, 13.2)));
        // A point in the exclusion square is not inside the zone, although the outline surrounds
        // it.
        assertFalse(SISSensorManager.isLocationInsideZone(zone, new LatLng(52.05, 13.05)));
        // In the list form the inner zone covers the point the outer zone excludes, and the point
        // is expected to count as inside.
        assertTrue(SISSensorManager.isLocationInsideZone(List.of(zone, inner), new LatLng(52.05, 13.05)));
        // Latitude 52.2 lies north of both zones.
        assertFalse(SISSensorManager.isLocationInsideZone(List.of(zone, inner), new LatLng(52.2, 13.05)));
    }
}
