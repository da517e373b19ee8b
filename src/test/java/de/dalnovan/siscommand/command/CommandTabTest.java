/*
 * Runs the command tab end to end against the local server. An authenticated app is served one
 * upcoming session and one active session, and the recording service that the active session asks
 * for is run. The test then checks the cards, checks that fixes reach /teamupload only while
 * tracking is not paused, and checks that pause and resume reach /commandstatus. Finally a card
 * opens a map centred in the zone.
 */
package de.dalnovan.siscommand.command;

import static de.dalnovan.siscommand.command.CommandApp.session;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import de.dalnovan.siscommand.R;
import de.dalnovan.siscommand.fragments.CommandMapFragment;
import de.dalnovan.siscommand.ui.command.CommandFragment;
import de.dalnovan.siscommand.ui.main.MainActivity;
import de.dalnovan.siscommand.utilities.Preferences;
import de.dalnovan.sisframework.FrameworkFixture;

import java.util.Date;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The command tab: sessions listed, tracking paused and resumed, a session's area on the map. */
@RunWith(RobolectricTestRunner.class)
public class CommandTabTest {

    @Test
    public void tabListsTheSessionsPausesAndResumesTrackingAndShowsAnArea() throws Exception {
        CommandApp app = new CommandApp(true).authenticate();
        // Cut to whole seconds because session writes its times into iCalendar text with second
        // precision, so the served times equal the ones asserted on the cards.
        long now = System.currentTimeMillis() / 1000 * 1000;
        // The upcoming session starts in an hour and lasts an hour; the active one began a minute
        // ago and ends in ten minutes.
        app.serveSchedule(session("upcoming", now + 3_600_000, now + 7_200_000, null),
                session("active", now - 60_000, now + 600_000, null));
        // The active session asks the host for the recording service, which has to run before any
        // fix is recorded.
        app.runRecordingService();
        MainActivity main = app.main.get();
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.action_command);
        ShadowLooper.idleMainLooper();
        RecyclerView list = main.findViewById(R.id.rv_command_sessions);
        FrameworkFixture.waitFor(() -> list.getAdapter().getItemCount() == 2
                && main.findViewById(R.id.cl_command_sessions_holder).getVisibility() == View.VISIBLE);
        // The active session is listed first, at position 0, though it was served second.
        assertCard(list, 0, R.string.crowd_sensing_active_session, now - 60_000, now + 600_000);
        // The card's static map comes from the map.png that CommandApp points the map host at; a
        // bitmap drawable shows it has loaded.
        FrameworkFixture.waitFor(() -> ((ImageView) list.getChildAt(0).findViewById(R.id.nextSessionMapView))
                .getDrawable() instanceof BitmapDrawable);
        // The second card may not be bound until it is scrolled into view, so the test waits for
        // its holder.
        list.scrollToPosition(1);
        FrameworkFixture.waitFor(() -> list.findViewHolderForAdapterPosition(1) != null);
        assertCard(list, 1, R.string.command_upcoming_session, now + 3_600_000, now + 7_200_000);
        assertSending(main, R.string.command_data_transmitted);
        // 52.05, 13.05 lies inside the zone's box of 52.0 to 52.1 and 13.0 to 13.1; awaitUploads
        // waits up to 5000 ms for one team upload.
        app.moveTo(52.05, 13.05);
        assertTrue(app.f.server.awaitUploads("/teamupload", 1, 5_000));

        main.findViewById(R.id.iv_command_button).performClick();
        assertTrue(Preferences.getSessionPaused(main));
        assertSending(main, R.string.command_no_data_transmitted);
        // This fix is sent while paused; the check below proves that latitude 52.06 never reaches
        // the server, while 52.07, sent after resuming, does.
        app.moveTo(52.06, 13.06);
        main.findViewById(R.id.iv_command_button).performClick();
        assertFalse(Preferences.getSessionPaused(main));
        assertSending(main, R.string.command_data_transmitted);
        app.moveTo(52.07, 13.07);
        FrameworkFixture.waitFor(() -> String.join("", app.f.server.getUploads("/teamupload")).contains("\"latitude\":52.07"));
        assertFalse(String.join("", app.f.server.getUploads("/teamupload")).contains("\"latitude\":52.06"));
        // Paused, resumed, and the session's recording began again.
        FrameworkFixture.waitFor(() -> String.join("", app.f.server.getUploads("/commandstatus"))
                .matches(".*Session Tracking: paused.*Session Tracking: resumed.*session began.*"));

        list.scrollToPosition(0);
        FrameworkFixture.waitFor(() -> list.findViewHolderForAdapterPosition(0) != null);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        FrameworkFixture.waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.content_main) instanceof CommandMapFragment);
        BlockingQueue<GoogleMap> maps = new LinkedBlockingQueue<>();
        ((MapView) main.findViewById(R.id.mapView)).getMapAsync(maps::add);
        GoogleMap map = FrameworkFixture.next(maps);
        // Polygons appear once the fragment has drawn the session's zone, so the camera check
        // waits for them.
        FrameworkFixture.waitFor(() -> !map.getPolygons().isEmpty());
        LatLng target = map.getCameraPosition().target;
        assertTrue(target.toString(), target.latitude > 52.0 && target.latitude < 52.1
                && target.longitude > 13.0 && target.longitude < 13.1);
        assertEquals("ID: active", main.getSupportActionBar().getSubtitle());
    }

    /**
     * Compares a card's title, start and end with the expected values, formatting the dates with
     * the fragment's own dateFormat.
     */
    private static void assertCard(RecyclerView list, int position, int title, long start, long end) {
        View card = list.findViewHolderForAdapterPosition(position).itemView;
        assertEquals(card.getContext().getString(title), ((TextView) card.findViewById(R.id.cardTitle)).getText().toString());
        assertEquals(CommandFragment.dateFormat.format(new Date(start)), ((TextView) card.findViewById(R.id.nextFromDataText)).getText().toString());
        assertEquals(CommandFragment.dateFormat.format(new Date(end)), ((TextView) card.findViewById(R.id.nextToDataText)).getText().toString());
    }

    /**
     * Polls until the status line shows the given text, since pausing and resuming may change it
     * only later.
     */
    private static void assertSending(MainActivity main, int text) throws InterruptedException {
        FrameworkFixture.waitFor(() -> main.getString(text).equals(
                ((TextView) main.findViewById(R.id.tv_command_data_text)).getText().toString()));
    }
}
