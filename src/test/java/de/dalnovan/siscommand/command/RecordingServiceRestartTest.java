package de.dalnovan.siscommand.command;

import static de.dalnovan.siscommand.command.CommandApp.session;
import static org.junit.Assert.assertEquals;

import android.content.Intent;

import de.dalnovan.sisframework.FrameworkFixture;
import de.dalnovan.sisframework.sfl.command.SISTeamRecordingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A recording service that the host destroyed and started again sends each status once. Apart
 * from TeamSessionTest, because the status host is fixed once per process.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordingServiceRestartTest {

    @Test
    public void aRestartedRecordingServiceSendsEachStatusOnce() throws Exception {
        CommandApp app = new CommandApp(false);
        app.authenticateLibrary();
        long now = System.currentTimeMillis();
        app.serveSchedule(session("active", now - 60_000, now + 600_000, null));
        // The service stopped and the host destroyed it; a later start builds a new one.
        app.runRecordingService().onDestroy();
        Robolectric.buildService(SISTeamRecordingService.class, new Intent(app.f.app, SISTeamRecordingService.class)
                .putExtra(SISTeamRecordingService.SCHEDULE_ID, "active")).create().startCommand(0, 2);

        app.moveTo(52.05, 13.05);
        FrameworkFixture.waitFor(() -> String.join("", app.f.server.getUploads("/commandstatus")).contains("reached recording zone"));
        app.moveTo(53.05, 13.05);
        FrameworkFixture.waitFor(() -> String.join("", app.f.server.getUploads("/commandstatus")).contains("outside"));
        String statuses = String.join("", app.f.server.getUploads("/commandstatus"));
        assertEquals(statuses, 1, statuses.split("reached recording zone", -1).length - 1);
    }
}
