/*
 * Drives the app PIN screen through creation, a change from the settings tab, and the unlock that
 * follows a trip to the background. Each test builds a CommandApp and types PINs into the
 * AppPinActivity screens it hands out. Both tests end in assertUnlocksWith, which registers a
 * framework activity observer and pauses and stops the main activity until the framework reports
 * background mode. It then resumes the activity and types a wrong PIN and then the right one. The
 * final check, that no prompt is left pending, shows the right PIN was accepted.
 */
package de.dalnovan.siscommand.command;

import static de.dalnovan.siscommand.command.CommandApp.typeKey;
import static de.dalnovan.siscommand.command.CommandApp.typePin;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import de.dalnovan.siscommand.R;
import de.dalnovan.siscommand.activities.AppPinActivity;
import de.dalnovan.siscommand.activities.UserKeyActivity;
import de.dalnovan.siscommand.utilities.Preferences;
import de.dalnovan.sisframework.FrameworkFixture;
import de.dalnovan.sisframework.SISActivityObserver;
import de.dalnovan.sisframework.SISManager;
import de.dalnovan.sisframework.SISStatus;
import de.dalnovan.sisframework.internal.activitymanager.SISActivityManagerImpl;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** The PIN that the served admin data requires, on AppPinActivity. */
@RunWith(RobolectricTestRunner.class)
public class PinTest {

    @Test
    public void pinIsCreatedAndAskedForAgainAfterTheBackground() throws Exception {
        CommandApp app = new CommandApp(true);
        ActivityController<AppPinActivity> create = app.screen(AppPinActivity.class, 101);
        // Two digits are refused at once; the insufficient-length dialog is asserted right after,
        // before any confirmation entry.
        typePin(create, "12", true);
        CommandApp.assertDialog(R.string.dialog_error_insufficient_text);
        typePin(create, "1234", true);
        // A confirmation that differs from the first entry raises the mismatch dialog, after which
        // creation takes two matching entries again.
        typePin(create, "4321", true);
        CommandApp.assertDialog(R.string.dialog_error_mismatch_text);
        typePin(create, "1234", true);
        typePin(create, "1234", true);
        // Only after two equal entries is the PIN screen destroyed and the key screen the next one
        // to handle.
        assertTrue(create.get().isDestroyed());
        typeKey(app.screen(UserKeyActivity.class, 103), CommandApp.KEY);
        // OK from the initialization queue shows start-up completed once both PIN and key were
        // given.
        assertEquals(SISStatus.OK, FrameworkFixture.next(app.initialized));

        // The PIN chosen above, 1234, must unlock, and 9999 must not.
        assertUnlocksWith(app, "9999", "1234");
    }

    @Test
    public void changedPinFromTheSettingsIsTheOneAskedFor() throws Exception {
        CommandApp app = new CommandApp(true).authenticate();
        ((BottomNavigationView) app.main.get().findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.action_settings);
        // Lets the tab switch settle so the settings views exist before the click.
        ShadowLooper.idleMainLooper();
        app.main.get().findViewById(R.id.settingsChangeAppPin).performClick();

        ActivityController<AppPinActivity> change = app.screen(AppPinActivity.class, 102);
        typePin(change, "5678", true);
        typePin(change, "5678", true);
        // The new PIN is what the preferences now hold, so the unlock check below tests the stored
        // value.
        assertEquals("5678", Preferences.getUserPin(app.f.app));

        // The old 1234 must now be refused and 5678 accepted.
        assertUnlocksWith(app, "1234", "5678");
    }

    /** Background and back: the PIN is asked for, a wrong one is asked for again, the right one unlocks. */
    private static void assertUnlocksWith(CommandApp app, String wrong, String right) throws Exception {
        // Filled by the observer on background mode; blocking on it keeps the resume from running
        // before the framework has seen the stop.
        BlockingQueue<Boolean> background = new LinkedBlockingQueue<>();
        SISActivityObserver observer = new SISActivityObserver() {
            @Override public void onForegroundMode() { }
            @Override public void onBackgroundMode() { background.add(true); }
        };
        ((SISActivityManagerImpl) SISManager.GetSISActivityManager()).registerActivityObserver(observer);
        app.main.pause().stop();
        FrameworkFixture.next(background);
        app.main.start().resume();
        typePin(app.screen(AppPinActivity.class, 100), wrong, false);
        typePin(app.screen(AppPinActivity.class, 100), right, false);
        // The pause and the looper idle let main-thread work queued after the unlock run before
        // the prompt queue is checked.
        Thread.sleep(1500);
        ShadowLooper.idleMainLooper();
        assertTrue(app.f.prompts.received.isEmpty());
    }
}
