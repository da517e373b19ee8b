/*
 * Registers a GPS location listener through SISManager's sensor manager with precision 20 and
 * feeds fixes through Robolectric's shadow LocationManager. Of two fixes, only the one with
 * accuracy 10 may reach the listener; the one with accuracy 50 must be dropped. Disabling the GPS
 * provider must raise a prompt of type 3 that names GPS.
 */
package de.dalnovan.sisframework.gpl.sensormanager;

import static de.dalnovan.sisframework.FrameworkFixture.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import de.dalnovan.sisframework.FrameworkFixture;
import de.dalnovan.sisframework.SISManager;
import de.dalnovan.sisframework.SISSensorManagerBackgroundMode;
import de.dalnovan.sisframework.SISSensorManagerQoSParams;
import de.dalnovan.sisframework.SISSensorManagerSensingModality;
import de.dalnovan.sisframework.SISStatus;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;

/** Fixes reach a registered listener filtered by the QoS precision; a disabled provider raises request 3. */
@RunWith(RobolectricTestRunner.class)
public class SISSensorManagerImplTest {

    @Test
    public void fixesReachTheListenerFilteredByPrecisionAndADisabledProviderIsReported() throws Exception {
        FrameworkFixture f = new FrameworkFixture("server");
        ShadowLocationManager locations = shadowOf((LocationManager) f.app.getSystemService(Context.LOCATION_SERVICE));
        BlockingQueue<Location> fixes = new LinkedBlockingQueue<>();
        SISSensorManagerQoSParams qos = new SISSensorManagerQoSParams.Builder(SISSensorManagerSensingModality.GPS,
                SISSensorManagerBackgroundMode.ACTIVE_IN_BACKGROUND_AND_FOREGROUND).precision(20f).build();
        assertEquals(SISStatus.OK, SISManager.GetSISSensorManager().registerLocationListener(qos, fixes::add));

        // Accuracy 50 is worse than the precision of 20, so this fix must be dropped; the fix at
        // 2000 has accuracy 10 and must arrive.
        locations.simulateLocation(fix(1000, 50f));
        locations.simulateLocation(fix(2000, 10f));
        assertEquals(2000, next(fixes).getTime());
        // Runs pending main-looper work, so a late delivery of the first fix would reach the queue
        // before the emptiness check.
        ShadowLooper.idleMainLooper();
        assertTrue(fixes.isEmpty());

        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        FrameworkFixture.Prompt prompt = f.nextPrompt();
        assertEquals(3, prompt.type());
        // The prompt carries the affected modalities, here only GPS.
        assertEquals(List.of(SISSensorManagerSensingModality.GPS), prompt.data());
    }

    /**
     * Builds a GPS fix at a fixed position; the time tells the fixes apart, and the accuracy
     * decides whether the precision filter passes it.
     */
    private static Location fix(long time, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(52.05);
        location.setLongitude(13.05);
        location.setTime(time);
        location.setAccuracy(accuracy);
        return location;
    }
}
