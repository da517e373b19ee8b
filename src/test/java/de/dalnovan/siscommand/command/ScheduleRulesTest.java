/*
 * Checks how the recording library places each served session in time. A past daily session moves
 * to today's window and is active now, and a finished one-off is dropped. A future session is
 * kept, and a weekly session limited to two occurrences moves to its second week. windows renders
 * the library's schedule into a sorted id-to-window map, so expected and actual compare as whole
 * maps. The test then waits past the daily window's end and expects it to move to tomorrow.
 */
package de.dalnovan.siscommand.command;

import static de.dalnovan.siscommand.command.CommandApp.session;
import static org.junit.Assert.assertEquals;

import de.dalnovan.sisframework.FrameworkFixture;
import de.dalnovan.sisframework.sfl.command.SISCommandSFLLibrary;
import de.dalnovan.sisframework.sfl.command.data.SISScheduledTeamSession;

import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Schedule rules: each session of the iCalendar schedule gets its next window; a recurring one goes on after its end. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleRulesTest {
    /**
     * Milliseconds in a day.
     */
    private static final long DAY = 86_400_000;

    @Test
    public void sessionsGetTheirNextWindowAndARecurringOneGoesOnAfterItsEnd() throws Exception {
        CommandApp app = new CommandApp(false);
        SISCommandSFLLibrary library = app.authenticateLibrary();
        // Truncated to whole seconds, as iCalendar times carry no milliseconds, so the expected
        // window bounds compare exactly.
        long now = System.currentTimeMillis() / 1000 * 1000;
        app.serveSchedule(session("daily", now - DAY - 10_000, now - DAY + 12_000, "FREQ=DAILY"),
                session("over", now - 7_200_000, now - 3_600_000, null),
                session("later", now + 3_600_000, now + 7_200_000, null),
                session("weekly", now - 7 * DAY + 7_200_000, now - 7 * DAY + 10_800_000, "FREQ=WEEKLY;COUNT=2"));

        app.runRecordingService();
        // daily began yesterday 10 s before now, so today's window runs from now-10 s to now+12 s
        // and is active; over ended an hour ago with no rule and is absent; weekly began a week
        // ago, so its second occurrence starts two hours from now.
        assertEquals(Map.of("daily", "active " + (now - 10_000) + "-" + (now + 12_000),
                "later", (now + 3_600_000) + "-" + (now + 7_200_000),
                "weekly", (now + 7_200_000) + "-" + (now + 10_800_000)), windows(library));

        // After its end the daily session waits for tomorrow's window.
        Map<String, String> afterEnd = Map.of("daily", (now + DAY - 10_000) + "-" + (now + DAY + 12_000),
                "later", (now + 3_600_000) + "-" + (now + 7_200_000),
                "weekly", (now + 7_200_000) + "-" + (now + 10_800_000));
        // Sleeps until the 12 s daily window has ended before waiting for the moved window.
        Thread.sleep(Math.max(0, now + 12_000 - System.currentTimeMillis()));
        FrameworkFixture.waitFor(() -> afterEnd.equals(windows(library)));
    }

    private static Map<String, String> windows(SISCommandSFLLibrary library) {
        Map<String, String> windows = new TreeMap<>();
        for (SISScheduledTeamSession session : library.getAllScheduledRecordingSessions()) {
            windows.put(session.getSISTeamSession().getId(),
                    (library.isRecordingSessionActive(session.getSISTeamSession()) ? "active " : "")
                            + session.getStartTime() + "-" + session.getEndTime());
        }
        return windows;
    }
}
