/*
 * Drives the settings tab of MainActivity against the local server that FrameworkFixture starts,
 * after answering the framework's startup prompts. openSettings first clears the library
 * singletons and starts the fixture. It can turn the PIN requirement off in the server's admin
 * data, then binds the service, answers the PIN creation and user key prompts and waits for
 * initialisation before showing the tab. The tests then click views and check started intents, the
 * command library's tracking flag, the security section and what logout leaves behind. The
 * initialization queue receives the framework's status through the listener field, and the
 * fixture's server is stopped after each test.
 */
package de.dalnovan.siscommand.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Process;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import de.dalnovan.siscommand.R;
import de.dalnovan.siscommand.activities.AppPinActivity;
import de.dalnovan.siscommand.activities.LicenceKeyActivity;
import de.dalnovan.siscommand.activities.PrivacyActivity;
import de.dalnovan.siscommand.ui.main.MainActivity;
import de.dalnovan.siscommand.utilities.Preferences;
import de.dalnovan.sisframework.FrameworkFixture;
import de.dalnovan.sisframework.LibraryInterface;
import de.dalnovan.sisframework.OnInitializationDoneListener;
import de.dalnovan.sisframework.SISApplication;
import de.dalnovan.sisframework.SISManager;
import de.dalnovan.sisframework.SISSensorManagerSensingModality;
import de.dalnovan.sisframework.SISStatus;
import de.dalnovan.sisframework.gpl.authenticationmanager.SISAuthenticationManagerImpl;
import de.dalnovan.sisframework.sfl.command.SISCommandSFLLibrary;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;

/** The settings tab, started behind the licence check with the framework's server replacement. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private FrameworkFixture fw;
    private MainActivity main;
    /**
     * Filled from whatever thread reports the status; FrameworkFixture.next drains it while
     * running the main looper, failing after about 10 s.
     */
    private final BlockingQueue<SISStatus> initialization = new LinkedBlockingQueue<>();
    private final OnInitializationDoneListener initialized = initialization::add;

    /**
     * The app after an accepted licence, its service bound: the framework's PIN and user key
     * prompts are answered, then the settings tab is opened.
     */
    private void openSettings(boolean pinRequired) throws Exception {
        // Each of the three SFL library classes keeps its instance in a static mInstance, which
        // outlives a test; it is set to null before the fixture starts so no instance from an
        // earlier test stays in place.
        for (String library : new String[] {"command.SISCommandSFLLibraryImpl", "messaging.SISMessagingSFLLibraryImpl",
                "mapping.SISMappingSFLLibraryImpl"}) {
            FrameworkFixture.setField(Class.forName("de.dalnovan.sisframework.sfl." + library), null, "mInstance", null);
        }
        fw = new FrameworkFixture("server");
        // Without a PIN the admin file's text is edited, which needs the exact spacing "pin":
        // true; if that text differs, replace changes nothing and the PIN prompt still comes.
        if (!pinRequired) {
            String admin = fw.readData("admin.json");
            fw.writeData("admin.json", admin.replace("\"pin\": true", "\"pin\": false"));
            // update blocks until the changed administrative data has arrived from the server, so
            // the framework holds the new setting before the activity starts.
            fw.update(SISManager.GetSISAdministrativeDataTyp());
        }
        // The user key was checked with the server earlier today, so it is not sent again.
        ((SISAuthenticationManagerImpl) SISManager.GetSISAuthenticationManager()).setSerializableObject(
                (LibraryInterface) SISCommandSFLLibrary.getInstance(fw.app), "KEY_LAST_CHECK_DATE", System.currentTimeMillis());
        // Stores the licence key, sets the activated flag and binds SISService, so MainActivity
        // starts past the licence screen.
        fw.activateApp();
        ((SISApplication) fw.app).registerSISFrameworkInitializationListener(initialized);

        // setup() runs the activity up to resumed; the framework's prompts then reach the
        // fixture's receiver, which nextPrompt reads.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        FrameworkFixture.Prompt prompt = fw.nextPrompt();
        if (pinRequired) {
            // The fixture's receiver records a PIN creation request as type 101; it is answered
            // with a PIN before the next prompt is awaited.
            assertEquals(101, prompt.type());
            SISManager.GetSISUserInputWrapper().returnResponse(prompt.id(), "1234");
            prompt = fw.nextPrompt();
        }
        // 103 is the user key entry request, which comes whether or not a PIN was asked for.
        assertEquals(103, prompt.type());
        SISManager.GetSISUserInputWrapper().returnResponse(prompt.id(), "USERKEY1");
        // The listener registered above must report OK once both prompts are answered.
        assertEquals(SISStatus.OK, FrameworkFixture.next(initialization));
        showTab(R.id.action_settings);
        // Drops the intents started during startup, so each later getNextStartedActivity sees only
        // what a click started.
        shadowOf(main).clearNextStartedActivities();
    }

    /**
     * Selecting the item and then idling the main looper lets the tab's fragment and views be in
     * place before a test reads them.
     */
    private void showTab(int id) {
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(id);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Idling after the click runs anything the click handler posted, so its effects can be checked
     * right away.
     */
    private void click(int id) {
        main.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    @After
    public void stopServer() {
        // fw stays null when openSettings failed before making the fixture; otherwise its server
        // is stopped so it does not keep running into the next test.
        if (fw != null) {
            fw.server.stop();
        }
    }

    @Test
    public void settingsChangePinTrackingFeedbackAndPrivacy() throws Exception {
        openSettings(true);
        // With a PIN required, the security section is shown.
        assertEquals(View.VISIBLE, main.findViewById(R.id.security_layout).getVisibility());

        click(R.id.settingsChangeAppPin);
        // One click both makes the framework ask for a PIN change, type 102, and starts
        // AppPinActivity; the extra's default of -1 would show a missing request type.
        assertEquals(102, fw.nextPrompt().type());
        Intent pin = shadowOf(main).getNextStartedActivity();
        assertEquals(AppPinActivity.class.getName(), pin.getComponent().getClassName());
        assertEquals(AppPinActivity.REQUEST_CHANGE, pin.getIntExtra("requestType", -1));

        SISCommandSFLLibrary library = SISCommandSFLLibrary.getInstance(main);
        // Tracking starts on; each click on the switch flips the library's flag at once.
        assertTrue(library.isGeneralLocationTracked());
        click(R.id.switch_command_tracking);
        assertFalse(library.isGeneralLocationTracked());
        // Leaving the tab and coming back checks that the switch shows the library's stored value
        // and that showing it does not change that value.
        showTab(R.id.action_messages);
        showTab(R.id.action_settings);
        assertFalse(((SwitchCompat) main.findViewById(R.id.switch_command_tracking)).isChecked());
        assertFalse(library.isGeneralLocationTracked());
        click(R.id.switch_command_tracking);
        assertTrue(library.isGeneralLocationTracked());

        click(R.id.settingsProvideFeedback);
        // The started intent carries the mail intent in EXTRA_INTENT, as a chooser does, so the
        // test unwraps it before checking the action and address.
        Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals("feedback@mail.example", mail.getData().getSchemeSpecificPart());

        click(R.id.settingsPrivacyStatemet);
        Intent privacy = shadowOf(main).getNextStartedActivity();
        assertEquals(PrivacyActivity.class.getName(), privacy.getComponent().getClassName());
        // The privacy screen is built from the very intent the click started.
        PrivacyActivity statement = Robolectric.buildActivity(PrivacyActivity.class, privacy).setup().get();
        View text = statement.getWindow().getDecorView().findViewById(android.R.id.content);
        assertEquals(statement.getString(R.string.privacy_statement), findText(text));
    }

    /**
     * Takes child 0 at every level until it reaches a TextView; siblings are never searched, so
     * the text must sit on that first-child path.
     */
    private static String findText(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        return findText(((android.view.ViewGroup) view).getChildAt(0));
    }

    @Test
    public void pinSectionHiddenWhenNoPinIsRequired() throws Exception {
        openSettings(false);
        // GONE rather than INVISIBLE: the section takes no space when no PIN is required.
        assertEquals(View.GONE, main.findViewById(R.id.security_layout).getVisibility());
    }

    @Test
    public void logoutAnsweredNoChangesNothingAndYesReturnsToTheLicenceScreen() throws Exception {
        openSettings(true);
        // The data folder is taken before logout, so the wiped local storage can be looked for
        // afterwards.
        File data = new File(main.getApplicationInfo().dataDir);

        click(R.id.logout);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(Preferences.isSISAppActivated(main));
        assertEquals(FrameworkFixture.LICENCE_KEY, Preferences.getSISAppLicenseKey(main));
        // The first sensing modality serves as a sample; OK means the framework is still
        // initialised.
        assertEquals(SISStatus.OK, SISManager.GetSISSensorManager().getSensorStatus(SISSensorManagerSensingModality.values()[0]));
        assertNull(shadowOf(main).getNextStartedActivity());

        click(R.id.logout);
        // The app ends its process after the wipe; here that only ends the click.
        SecurityManager noExit = new SecurityManager() {
            @Override public void checkPermission(Permission permission) { }
            @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
        };
        System.setSecurityManager(noExit);
        try {
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
        } catch (SecurityException expected) {
        } finally {
            // Removed in finally, so later tests run without it even when the click ends some
            // other way.
            System.setSecurityManager(null);
        }
        // ShadowProcess records the kill instead of ending the process.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertFalse(Preferences.isSISAppActivated(main));
        assertNull(Preferences.getSISAppLicenseKey(main));
        // After Yes the framework is torn down, so the same modality reports NOT_INITIALIZED.
        assertEquals(SISStatus.NOT_INITIALIZED, SISManager.GetSISSensorManager().getSensorStatus(SISSensorManagerSensingModality.values()[0]));
        // A recorded unbound connection shows the service was unbound.
        assertFalse(shadowOf(fw.app).getUnboundServiceConnections().isEmpty());
        assertFalse(new File(data, "app_SISLocalStorage").exists());
        Intent restart = shadowOf(main).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        // The flags must be exactly NEW_TASK and CLEAR_TASK, with no others set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.getFlags());

        // A fresh MainActivity from the restart intent, with activation cleared, starts
        // LicenceKeyActivity for a result.
        MainActivity next = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        assertEquals(LicenceKeyActivity.class.getName(),
                shadowOf(next).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }
}
