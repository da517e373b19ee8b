/*
 * Checks the first steps on a fresh install under Robolectric. The launcher starts the licence
 * screen for a result. That screen refuses a malformed key, shows its input again and leaves the
 * app unactivated.
 */
package de.dalnovan.siscommand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import de.dalnovan.siscommand.activities.LicenceKeyActivity;
import de.dalnovan.siscommand.ui.main.MainActivity;
import de.dalnovan.siscommand.utilities.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The start on a new install, and a malformed licence key. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherOpensLicenceScreenOnNewInstall() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        // The licence screen is started for a result, so it is looked up among the activities
        // started for a result.
        Intent next = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(LicenceKeyActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void malformedLicenceKeyIsRefusedAndTheInputShowsAgain() throws Exception {
        LicenceKeyActivity licence = Robolectric.buildActivity(LicenceKeyActivity.class).setup().get();
        int[] slots = {R.id.licenceSLot1, R.id.licenceSLot2, R.id.licenceSLot3, R.id.licenceSLot4,
                R.id.licenceSLot5, R.id.licenceSLot6, R.id.licenceSLot7, R.id.licenceSLot8};
        // Every one of the eight slots gets the same seven letters, which is the malformed key
        // here.
        for (int slot : slots) {
            ((EditText) licence.findViewById(slot)).setText("ABCDEFG");
        }
        View input = licence.findViewById(R.id.licence_input_layout);

        licence.findViewById(R.id.activateButton).performClick();
        // The click hides the input at once while the key is checked; the refusal arrives later.
        assertEquals(View.GONE, input.getVisibility());

        // Polls for at most 100 rounds of 50 ms, about five seconds, and idles the main looper
        // each time so that the screen's posted updates run.
        for (int i = 0; i < 100 && input.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(View.VISIBLE, input.getVisibility());
        assertEquals(View.GONE, licence.findViewById(R.id.licence_loading_layout).getVisibility());
        // A refused key neither activates the app nor sets a result for the launcher.
        assertEquals(false, Preferences.isSISAppActivated(licence));
        assertNull(shadowOf(licence).getResultIntent());
    }
}
