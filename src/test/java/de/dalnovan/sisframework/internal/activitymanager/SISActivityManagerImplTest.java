/*
 * Drives a Robolectric activity through its lifecycle and uses the fixture's local server and
 * connection manager to check two things: bringing the app to the foreground sends an update
 * request and schedules a next update, and pausing the activity clears that schedule again.
 */
package de.dalnovan.sisframework.internal.activitymanager;

import static de.dalnovan.sisframework.FrameworkFixture.waitFor;

import android.app.Activity;

import de.dalnovan.sisframework.FrameworkFixture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The app's switches to the foreground and back reach the framework's update schedule. */
@RunWith(RobolectricTestRunner.class)
public class SISActivityManagerImplTest {

    @Test
    public void foregroundRequestsAnUpdateAndBackgroundStopsTheSchedule() throws Exception {
        FrameworkFixture f = new FrameworkFixture("server");
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        // Both conditions must hold together, because an update request alone does not show that
        // the next update was scheduled.
        waitFor(() -> f.server.getRequests().stream().anyMatch(r -> r.startsWith("GET /update"))
                && f.connectionManager.getTimeOfNextUpdate() != null);

        activity.pause();
        waitFor(() -> f.connectionManager.getTimeOfNextUpdate() == null);
    }
}
