/*
 * Feeds push messages straight into MessagingServiceFCM and watches the results through
 * FrameworkFixture. Each push must raise a prompt of its own type and add one update request to
 * the fixture server's log. A token refresh on TokenListenerServiceFCM must then upload the
 * current Firebase token to /pushtoken.
 */
package de.dalnovan.sisframework.fcm;

import static de.dalnovan.sisframework.FrameworkFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import de.dalnovan.sisframework.FrameworkFixture;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A push of type "1" or "2" requests an update at once and raises its prompt; a new token is uploaded. */
@RunWith(RobolectricTestRunner.class)
public class MessagingServiceFCMTest {

    @Test
    public void pushesRequestAnUpdateAndRaiseTheirPromptAndATokenRefreshReuploads() throws Exception {
        FrameworkFixture f = new FrameworkFixture("server");
        MessagingServiceFCM service = Robolectric.buildService(MessagingServiceFCM.class).create().get();
        service.onMessageReceived(new RemoteMessage(Map.of("type", "1")));
        // Push type "1" is expected to raise prompt type 5, and type "2" prompt type 4.
        assertEquals(5, f.nextPrompt().type());
        waitFor(() -> updates(f) == 1);
        service.onMessageReceived(new RemoteMessage(Map.of("type", "2")));
        assertEquals(4, f.nextPrompt().type());
        // The count covers all updates since the fixture started, so after the second push it must
        // reach 2.
        waitFor(() -> updates(f) == 2);

        Robolectric.buildService(TokenListenerServiceFCM.class).create().get().onTokenRefresh();
        waitFor(() -> f.server.getUploads("/pushtoken").size() == 1);
        assertTrue(f.server.getUploads("/pushtoken").get(0).contains(FirebaseInstanceId.getInstance().getToken()));
    }

    /**
     * Counts logged requests that start with "GET /update".
     */
    private static long updates(FrameworkFixture f) {
        return f.server.getRequests().stream().filter(r -> r.startsWith("GET /update")).count();
    }
}
