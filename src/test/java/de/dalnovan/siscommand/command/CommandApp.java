package de.dalnovan.siscommand.command;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import de.dalnovan.siscommand.R;
import de.dalnovan.siscommand.SISApplication;
import de.dalnovan.siscommand.SISService;
import de.dalnovan.siscommand.activities.AppPinActivity;
import de.dalnovan.siscommand.activities.UserKeyActivity;
import de.dalnovan.siscommand.ui.main.MainActivity;
import de.dalnovan.sisframework.FrameworkFixture;
import de.dalnovan.sisframework.OnInitializationDoneListener;
import de.dalnovan.sisframework.SISManager;
import de.dalnovan.sisframework.SISStatus;
import de.dalnovan.sisframework.administrativemanager.SISAdministrativeDataType;
import de.dalnovan.sisframework.sfl.command.SISCommandSFLLibrary;
import de.dalnovan.sisframework.sfl.command.SISTeamRecordingService;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;

/**
 * Test helper: the app started from its launcher behind the licence check (FrameworkFixture's
 * state, the licence key stored and the app activated as LicenceKeyActivity leaves them), with the
 * local server's data from src/test/resources/server-command. The app's SISService is bound as the
 * host binds it, so its startSflInitialization starts the command library.
 */
final class CommandApp {
    static final String PIN = "1234";
    static final String KEY = "ABCDEFGH";
    /** The zone of every session here: lat 52.0-52.1, lng 13.0-13.1. */
    private static final String ZONE = "{\"outline\":\"_gk|H_ajnA_pR??_pR~oR?\",\"extremePoints\":"
            + "{\"north\":52.1,\"east\":13.1,\"south\":52.0,\"west\":13.0}}";

    final FrameworkFixture f;
    ActivityController<MainActivity> main;
    /** Statuses of the framework's initialization, as the app's listeners hear them. */
    final BlockingQueue<SISStatus> initialized = new LinkedBlockingQueue<>();
    private final OnInitializationDoneListener mListener = initialized::add;
    private long mFixes;

    /** The framework with the served data, and with startApp the app's main screen too. */
    CommandApp(boolean startApp) throws Exception {
        // The library is one per process; each test starts with a new one.
        FrameworkFixture.setField(Class.forName("de.dalnovan.sisframework.sfl.command.SISCommandSFLLibraryImpl"),
                null, "mInstance", null);
        f = new FrameworkFixture("server-command");
        // The status host and the static map host that the code fixes point at the local server.
        System.setProperty("sis.commandStatusUrl", f.server.getBaseUrl() + "/commandstatus");
        System.setProperty("sis.static_map_url", f.server.getBaseUrl() + "/files/map.png");
        shadowOf(f.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ShadowLocationManager locations = shadowOf((LocationManager) f.app.getSystemService(Context.LOCATION_SERVICE));
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // The served admin data (uploads every second) replaces the shipped one before the start.
        f.connectionManager.requestUpdateImmediately();
        FrameworkFixture.waitFor(() -> SISAdministrativeDataType.getSISAdministrativeData(f.connectionManager.getData(
                SISManager.GetSISAdministrativeDataTyp())).getCommandData().getTeamUploadInterval() == 1000);
        if (startApp) {
            f.activateApp();
            main = Robolectric.buildActivity(MainActivity.class).setup();
            ((SISApplication) f.app).registerSISFrameworkInitializationListener(mListener);
        }
    }

    /** The screen that the app's receiver opened for the framework's next request. */
    <T extends Activity> ActivityController<T> screen(Class<T> type, int request) throws Exception {
        assertEquals(request, f.nextPrompt().type());
        return Robolectric.buildActivity(type, shadowOf(f.app).getNextStartedActivity()).setup();
    }

    /** Types into the PIN field and, for creation and change, presses the keyboard's Next. */
    static void typePin(ActivityController<AppPinActivity> screen, String pin, boolean next) {
        EditText field = screen.get().findViewById(R.id.keySlot1);
        field.setText(pin);
        if (next) {
            field.onEditorAction(EditorInfo.IME_ACTION_NEXT);
        }
        closeIfFinished(screen);
    }

    static void typeKey(ActivityController<UserKeyActivity> screen, String key) {
        ((EditText) screen.get().findViewById(R.id.keySlot1)).setText(key.substring(0, 4));
        ((EditText) screen.get().findViewById(R.id.keySlot2)).setText(key.substring(4));
        screen.get().findViewById(R.id.activateButton).performClick();
        closeIfFinished(screen);
    }

    /** The host takes a finished screen down, so it no longer counts as being in the foreground. */
    static void closeIfFinished(ActivityController<?> screen) {
        if (screen.get().isFinishing()) {
            screen.pause().stop().destroy();
        }
    }

    /** Creates the PIN and gives the accepted user key on the app's screens; waits for OK. */
    CommandApp authenticate() throws Exception {
        ActivityController<AppPinActivity> pin = screen(AppPinActivity.class, 101);
        typePin(pin, PIN, true);
        typePin(pin, PIN, true);
        typeKey(screen(UserKeyActivity.class, 103), KEY);
        assertEquals(SISStatus.OK, FrameworkFixture.next(initialized));
        return this;
    }

    /** Starts the command library as SISService does and answers its prompts directly. */
    SISCommandSFLLibrary authenticateLibrary() throws Exception {
        SISCommandSFLLibrary library = SISCommandSFLLibrary.getInstance(f.app);
        library.initialize(mListener);
        for (String answer : new String[] {PIN, KEY}) {
            SISManager.GetSISUserInputWrapper().returnResponse(f.nextPrompt().id(), answer);
        }
        assertEquals(SISStatus.OK, FrameworkFixture.next(initialized));
        return library;
    }

    /** The dialog that the screen showed has the given message; it is closed. */
    static void assertDialog(int message) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(dialog.getContext().getString(message),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.dismiss();
    }

    /** The team schedule with the given sessions, written to the server and fetched. */
    void serveSchedule(String... sessions) throws Exception {
        f.writeData("teamSchedule.json", "{\"sessions\":[" + String.join(",", sessions) + "]}");
        f.connectionManager.requestUpdateImmediately();
    }

    /** A session in the zone with one event from start to end (epoch ms), and an RRULE if given. */
    static String session(String id, long start, long end, String rule) {
        SimpleDateFormat utc = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        String ical = "BEGIN:VCALENDAR\\r\\nVERSION:2.0\\r\\nPRODID:-//test//EN\\r\\nBEGIN:VEVENT\\r\\nUID:" + id
                + "\\r\\nDTSTAMP:" + utc.format(new Date(start)) + "\\r\\nDTSTART:" + utc.format(new Date(start))
                + "\\r\\nDTEND:" + utc.format(new Date(end)) + (rule == null ? "" : "\\r\\nRRULE:" + rule)
                + "\\r\\nEND:VEVENT\\r\\nEND:VCALENDAR\\r\\n";
        return "{\"id\":\"" + id + "\",\"schedule\":\"" + ical + "\",\"recordingQos\":{\"sensingModality\":0,"
                + "\"distanceFilter\":0,\"samplingRate\":60000},\"zones\":[" + ZONE + "]}";
    }

    /** Runs the recording service that a session's start asked the host for. */
    SISTeamRecordingService runRecordingService() throws Exception {
        for (int i = 0; i < 100; i++) {
            Intent intent = shadowOf(f.app).getNextStartedService();
            if (intent != null && intent.getComponent().getClassName().equals(SISTeamRecordingService.class.getName())) {
                return Robolectric.buildService(SISTeamRecordingService.class, intent).create().startCommand(0, 1).get();
            }
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        throw new AssertionError("no recording service was started");
    }

    /** A network fix, then a GPS fix, at the given place, each a minute after the previous ones. */
    void moveTo(double latitude, double longitude) {
        LocationManager locations = (LocationManager) f.app.getSystemService(Context.LOCATION_SERVICE);
        for (String provider : new String[] {LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER}) {
            Location fix = new Location(provider);
            fix.setLatitude(latitude);
            fix.setLongitude(longitude);
            fix.setAccuracy(10);
            fix.setTime(System.currentTimeMillis() + mFixes);
            fix.setElapsedRealtimeNanos(++mFixes * 61_000_000_000L);
            shadowOf(locations).simulateLocation(fix);
        }
        ShadowLooper.idleMainLooper();
    }
}
