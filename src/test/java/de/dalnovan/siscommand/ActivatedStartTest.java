/*
 * Drives the app's start after activation under Robolectric. The framework fixture serves data
 * from a local server, and the stored last check date and activateApp begin the test behind the
 * licence check. The test then answers the framework's PIN and user key prompts in turn, and
 * checks that the main screen ends with its tabs.
 */
package de.dalnovan.siscommand;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import de.dalnovan.siscommand.activities.AppPinActivity;
import de.dalnovan.siscommand.activities.UserKeyActivity;
import de.dalnovan.siscommand.ui.main.MainActivity;
import de.dalnovan.sisframework.FrameworkFixture;
import de.dalnovan.sisframework.LibraryInterface;
import de.dalnovan.sisframework.SISManager;
import de.dalnovan.sisframework.gpl.authenticationmanager.SISAuthenticationManagerImpl;
import de.dalnovan.sisframework.sfl.command.SISCommandSFLLibrary;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Once activated, the launcher starts the framework, which asks for the PIN and the user key. */
@RunWith(RobolectricTestRunner.class)
public class ActivatedStartTest {

    @Test
    public void activatedStartAsksForPinAndUserKeyThenShowsTheTabs() throws Exception {
        // Begins behind the licence check: the framework as an accepted licence leaves it.
        FrameworkFixture fw = new FrameworkFixture("server");
        ((SISAuthenticationManagerImpl) SISManager.GetSISAuthenticationManager()).setSerializableObject(
                (LibraryInterface) SISCommandSFLLibrary.getInstance(fw.app), "KEY_LAST_CHECK_DATE", System.currentTimeMillis());
        fw.activateApp();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The loading layout stays visible until the framework's initialization ends, and that
        // needs both answers below.
        assertEquals(View.VISIBLE, main.findViewById(R.id.loadingLayout).getVisibility());
        // nextPrompt waits for the framework's next user input request; returnResponse must be
        // given the id of that request.
        FrameworkFixture.Prompt pin = fw.nextPrompt();
        assertEquals(AppPinActivity.class.getName(), shadowOf(fw.app).getNextStartedActivity().getComponent().getClassName());
        SISManager.GetSISUserInputWrapper().returnResponse(pin.id(), "1234");
        FrameworkFixture.Prompt userKey = fw.nextPrompt();
        // 103 is the request type of the user key, the same type that CommandApp expects for
        // UserKeyActivity.
        assertEquals(103, userKey.type());
        assertEquals(UserKeyActivity.class.getName(), shadowOf(fw.app).getNextStartedActivity().getComponent().getClassName());
        SISManager.GetSISUserInputWrapper().returnResponse(userKey.id(), "USERKEY1");

        // Initialization finishes after the last answer rather than within it, so the test polls
        // until the loading layout is gone instead of asserting at once.
        FrameworkFixture.waitFor(() -> main.findViewById(R.id.loadingLayout).getVisibility() == View.GONE);
        // Four menu entries are expected, one per tab, once the framework is ready.
        assertEquals(4, ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).getMenu().size());
        fw.server.stop();
    }

}
