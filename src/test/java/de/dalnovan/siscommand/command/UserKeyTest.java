/*
 * Follows the first start from the loading screen, through PIN creation, into user-key entry
 * against the fixture server's userkeys.txt. A six-character key is refused with a dialog. An
 * eight-character key is sent to the auth endpoint and ends in a new key screen, the invalid-key
 * dialog and no stored key. The accepted key completes initialization and hides the loading
 * layout. It is then used with the licence key in the next update path, which must not be refused
 * with 401.
 */
package de.dalnovan.siscommand.command;

import static de.dalnovan.siscommand.command.CommandApp.typeKey;
import static de.dalnovan.siscommand.command.CommandApp.typePin;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import de.dalnovan.siscommand.R;
import de.dalnovan.siscommand.activities.AppPinActivity;
import de.dalnovan.siscommand.activities.UserKeyActivity;
import de.dalnovan.sisframework.FrameworkFixture;
import de.dalnovan.sisframework.SISStatus;
import de.dalnovan.sisframework.sfl.command.SISCommandSFLLibrary;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The user key on UserKeyActivity, authenticated with the server's userkeys.txt. */
@RunWith(RobolectricTestRunner.class)
public class UserKeyTest {

    @Test
    public void rejectedKeyIsAskedForAgainAndTheAcceptedOneOpensTheMainScreen() throws Exception {
        CommandApp app = new CommandApp(true);
        View loading = app.main.get().findViewById(R.id.loadingLayout);
        assertEquals(View.VISIBLE, loading.getVisibility());
        ActivityController<AppPinActivity> pin = app.screen(AppPinActivity.class, 101);
        // Creation takes the PIN twice, as entry and confirmation.
        typePin(pin, CommandApp.PIN, true);
        typePin(pin, CommandApp.PIN, true);

        ActivityController<UserKeyActivity> key = app.screen(UserKeyActivity.class, 103);
        typeKey(key, "ABCDEF");
        // The too-short key keeps the key screen open.
        assertFalse(key.get().isFinishing());
        CommandApp.assertDialog(R.string.dialog_error_insufficient_key);
        typeKey(key, "ZZZZZZZZ");
        // After the refusal a framework prompt follows, and a new key screen is taken for it.
        assertEquals(105, app.f.nextPrompt().type());
        key = app.screen(UserKeyActivity.class, 103);
        CommandApp.assertDialog(R.string.dialog_error_user_key_invalid);
        // A refused key leaves no key stored.
        assertFalse(SISCommandSFLLibrary.getInstance(app.f.app).isUserKeySet());

        typeKey(key, CommandApp.KEY);
        assertEquals(SISStatus.OK, FrameworkFixture.next(app.initialized));
        assertEquals(View.GONE, loading.getVisibility());
        assertEquals(CommandApp.KEY, SISCommandSFLLibrary.getInstance(app.f.app).getUserKey());
        // The update now names the user key and is authorised with the shared secret (else 401).
        String update = "GET /update/android/1/" + FrameworkFixture.LICENCE_KEY + "/" + CommandApp.KEY + " ";
        app.f.connectionManager.requestUpdateImmediately();
        // Requests are logged with their status after the path, so the prefix ending in a space
        // matches any status, and the 401 check below matches that one status exactly.
        FrameworkFixture.waitFor(() -> app.f.server.getRequests().stream().anyMatch(r -> r.startsWith(update)));
        assertFalse(app.f.server.getRequests().contains(update + "401"));
        assertTrue(app.f.server.getRequests().contains(
                "GET /auth/" + FrameworkFixture.LICENCE_KEY + "/ZZZZZZZZ 200"));
    }
}
