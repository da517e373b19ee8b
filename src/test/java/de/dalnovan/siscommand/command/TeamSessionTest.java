/*
 * Runs a scheduled session through its lifetime with the recording service. The session "active"
 * is already running and ends 12 seconds after now; "upcoming" starts an hour away. After the
 * service starts in the foreground, a position inside the zone must produce a location upload and
 * the recording notification. Once the end passes, the session leaves the schedule. The status
 * endpoint must have received begin, zone-reached and end, in that order.
 */
package de.dalnovan.siscommand.command;

import static de.dalnovan.siscommand.command.CommandApp.session;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;

import de.dalnovan.siscommand.helpers.NewDataNotificationHelper;
import de.dalnovan.sisframework.FrameworkFixture;
import de.dalnovan.sisframework.sfl.command.SISCommandSFLLibrary;
import de.dalnovan.sisframework.sfl.command.SISTeamRecordingService;
import de.dalnovan.sisframework.sfl.command.data.SISScheduledTeamSession;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Sessions of the served teamSchedule are recorded, uploaded and ended; status signals reach the server. */
@RunWith(RobolectricTestRunner.class)
public class TeamSessionTest {

    @Test
    public void activeSessionIsRecordedAndUploadedUntilItsEnd() throws Exception {
        CommandApp app = new CommandApp(true).authenticate();
        SISCommandSFLLibrary library = SISCommandSFLLibrary.getInstance(app.f.app);
        // Truncated to whole seconds so the expected end time compares exactly.
        long now = System.currentTimeMillis() / 1000 * 1000;
        app.serveSchedule(session("active", now - 60_000, now + 12_000, null),
                session("upcoming", now + 3_600_000, now + 7_200_000, null));

        SISTeamRecordingService service = app.runRecordingService();
        // Starting the service must have posted a foreground notification.
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        List<SISScheduledTeamSession> active = library.getActiveRecordingSessions();
        assertEquals(1, active.size());
        assertEquals("active", active.get(0).getSISTeamSession().getId());
        // The end time is the served window's end, unchanged.
        assertEquals(now + 12_000, active.get(0).getEndTime());

        app.moveTo(52.05, 13.05);
        assertTrue(app.f.server.awaitUploads("/teamupload", 1, 5_000));
        String upload = app.f.server.getUploads("/teamupload").get(0);
        assertTrue(upload, upload.contains("\"userKey\":\"" + CommandApp.KEY + "\"")
                && upload.contains("\"longitude\":13.05,\"latitude\":52.05,\"precision\":10"));
        assertTrue(library.isUserInRecordingZone());
        NotificationManager notifications = (NotificationManager) app.f.app.getSystemService(Context.NOTIFICATION_SERVICE);
        FrameworkFixture.waitFor(() -> shadowOf(notifications).getNotification(NewDataNotificationHelper.NOTIFICATION_ID_RECORDING) != null);

        // At its end the session stops and, having no further window, leaves the schedule.
        Thread.sleep(Math.max(0, now + 12_000 - System.currentTimeMillis()));
        // The upcoming session stays, so the list shrinks from two to one.
        FrameworkFixture.waitFor(() -> library.getAllScheduledRecordingSessions().size() == 1);
        assertTrue(library.getActiveRecordingSessions().isEmpty());
        List<SISScheduledTeamSession> left = library.getAllScheduledRecordingSessions();
        assertEquals(1, left.size());
        assertEquals("upcoming", left.get(0).getSISTeamSession().getId());
        assertEquals(now + 3_600_000, left.get(0).getStartTime());

        // The end status is waited for before the whole status sequence is compared.
        FrameworkFixture.waitFor(() -> String.join("", app.f.server.getUploads("/commandstatus")).contains("session ended"));
        assertEquals(List.of("{\"status\":\"active\",\"note\":\"session began\"}",
                        "{\"status\":\"active\",\"note\":\"reached recording zone\"}",
                        "{\"status\":\"enabled\",\"note\":\"session ended\"}"),
                app.f.server.getUploads("/commandstatus").stream()
                        .map(body -> body.replaceAll(".*\"data\":\\[(.*)\\]}", "$1")).toList());
    }
}
