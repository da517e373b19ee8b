/*
 * Tests the connection manager's update cycle against the fixture's server with two listeners: one
 * queues delivered data-type names, the other queues "success", "failed" or a back-off action.
 * setUp builds a fresh fixture and registers both listeners, the first for each of the seven
 * types, so every test starts with the same subscriptions. The tests cover a full update and a
 * later change, an unchanged answer served as 304, a release followed by a new initialisation, and
 * failures that raise the update interval until a success resets it.
 */
package de.dalnovan.sisframework.gpl.connectionmanager;

import static de.dalnovan.sisframework.FrameworkFixture.next;
import static de.dalnovan.sisframework.gpl.connectionmanager.SISConnectionManagerExponentialBackoffAction.LIMIT;
import static de.dalnovan.sisframework.gpl.connectionmanager.SISConnectionManagerExponentialBackoffAction.NORMAL;
import static de.dalnovan.sisframework.gpl.connectionmanager.SISConnectionManagerExponentialBackoffAction.SLOWDOWN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.dalnovan.sisframework.DataType;
import de.dalnovan.sisframework.FrameworkFixture;
import de.dalnovan.sisframework.OnDataTypeListener;
import de.dalnovan.sisframework.SISManagerConfig;
import de.dalnovan.sisframework.SISServerConnectionConfig;
import de.dalnovan.sisframework.SISStatus;
import de.dalnovan.sisframework.administrativemanager.SISAdministrativeDataType;
import de.dalnovan.sisframework.sfl.command.data.SISTeamScheduleDataType;
import de.dalnovan.sisframework.sfl.mapping.data.SISDynamicPoiDataType;
import de.dalnovan.sisframework.sfl.mapping.data.SISMapDataType;
import de.dalnovan.sisframework.sfl.messaging.data.SISBroadcastMessageDataType;
import de.dalnovan.sisframework.sfl.messaging.data.SISLocationBasedMessageDataType;
import de.dalnovan.sisframework.utils.Utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Data updates from the server, with ETag / 304 and back-off. */
@RunWith(RobolectricTestRunner.class)
public class SISConnectionManagerUpdateTest {
    /**
     * The first test waits until it has seen as many distinct names as this array has entries.
     */
    private static final DataType[] TYPES = {new SISAdministrativeDataType(), new SISMapDataType(),
            new SISDynamicPoiDataType(), new SISBroadcastMessageDataType(), new SISLocationBasedMessageDataType(),
            new SISTeamScheduleDataType(), new SISBinaryDeletionsDataType()};

    private FrameworkFixture f;
    private SISConnectionManagerImpl cm;
    private final BlockingQueue<String> notified = new LinkedBlockingQueue<>();
    private final OnDataTypeListener listener = type -> notified.add(type.getName());
    /**
     * Typed as Object so strings and back-off actions share one queue, in the order they are
     * reported.
     */
    private final BlockingQueue<Object> results = new LinkedBlockingQueue<>();
    private final OnSISConnectionManagerListener resultListener = new OnSISConnectionManagerListener() {
        @Override public void onSISConnectionManagerUpdateSuccess() { results.add("success"); }
        @Override public void onSISConnectionManagerUpdateFailed() { results.add("failed"); }
        @Override public void onSISConnectionManagerExponentialBackoffAction(SISConnectionManagerExponentialBackoffAction a) { results.add(a); }
        // State changes are ignored; the time of the next update is read from the manager
        // directly.
        @Override public void onSISConnectionMangarStateChanged(Double lastRequest, Double lastUpdate, Double next) { }
    };

    @Before
    public void setUp() throws Exception {
        f = new FrameworkFixture("server");
        cm = f.connectionManager;
        for (DataType type : TYPES) {
            cm.registerDataTypeListener(type, listener);
        }
        cm.registerOnSISConnectionManagerListener(resultListener);
    }

    @Test
    public void anUpdateStoresEveryDataTypeAndHandsItToItsListeners() throws Exception {
        cm.requestUpdateImmediately();
        Set<String> names = new HashSet<>();
        // A set drops repeated names, so the loop ends only once every type has been delivered at
        // least once.
        while (names.size() < TYPES.length) {
            names.add(next(notified));
        }
        // Spaces are stripped so the comparison does not depend on how the stored JSON is
        // formatted.
        assertEquals("{\"items\":[]}", cm.getData(new SISDynamicPoiDataType()).replace(" ", ""));

        // Changing the server's file makes the next update carry the new item.
        f.writeData("dynamicPois.json", "{\"items\": [{\"id\": \"d1\"}]}");
        cm.requestUpdateImmediately();
        while (!next(notified).equals("dynamicPois")) {
        }
        assertTrue(cm.getData(new SISDynamicPoiDataType()).contains("d1"));
    }

    @Test
    public void anUnchangedAnswerIs304AndChangesNothing() throws Exception {
        cm.requestUpdateImmediately();
        // Waits for the first full update to succeed, which stores the ETag file read next.
        while (!"success".equals(next(results))) {
        }
        String etag = Utils.readFile(SISLocalStorage.getEtagFile());
        String map = cm.getData(new SISMapDataType());
        // Cleared so the emptiness check below sees only what the two unchanged answers produce.
        notified.clear();

        cm.requestUpdateImmediately();
        cm.requestUpdateImmediately();
        // Each unchanged answer is reported only as NORMAL, not as "success", and delivers no data
        // type.
        assertEquals(NORMAL, next(results));
        assertEquals(NORMAL, next(results));
        // The server log records the request path, including the licence key, with status 304.
        assertTrue(f.server.getRequests().contains("GET /update/android/1/" + FrameworkFixture.LICENCE_KEY + " 304"));
        assertTrue(results.isEmpty() && notified.isEmpty());
        // Neither the ETag nor the stored map may change.
        assertEquals(etag, Utils.readFile(SISLocalStorage.getEtagFile()));
        assertEquals(map, cm.getData(new SISMapDataType()));
    }

    /** A start that failed after the connection manager came up releases it; the retry initializes it again. */
    @Test
    public void aReleasedConnectionManagerInitializesAndUpdatesAgain() throws Exception {
        cm.release();
        // After release the manager initialises again from an empty "{}" content and reports OK.
        assertEquals(SISStatus.OK, cm.initialize(new SISManagerConfig("{}", FrameworkFixture.LICENCE_KEY, "0",
                new SISServerConnectionConfig.Builder().build())));
        // The listener is registered again before the update, and the test waits only for
        // dynamicPois.
        cm.registerDataTypeListener(new SISDynamicPoiDataType(), listener);
        cm.requestUpdateImmediately();
        while (!next(notified).equals("dynamicPois")) {
        }
    }

    /** admin: backgroundUpdateInterval 300 s (no activity runs), maxUpdateInterval 600 s, maxFailedUpdateRequests 3. */
    @Test
    public void failedRequestsBackOffUpToTheLimitAndASuccessReturnsToNormal() throws Exception {
        // The port is kept so the server can restart at the address the admin data already points
        // to.
        int port = f.server.getPort();
        f.server.stop();
        List<Object> actions = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            cm.requestUpdateImmediately();
            assertEquals("failed", next(results));
            // Only the fourth and fifth failures (i = 3 and 4) are followed by an action, once the
            // failures pass maxFailedUpdateRequests of 3.
            if (i >= 3) {
                actions.add(next(results));
            }
        }
        assertEquals(List.of(SLOWDOWN, LIMIT), actions);
        // At the limit the interval equals maxUpdateInterval, 600 s as 600000 ms.
        assertEquals(600000, cm.getUploadInterval());
        assertNextUpdateIn(600);

        f.server.start(port);
        cm.requestUpdateImmediately();
        assertEquals(NORMAL, next(results));
        // One success resets the interval to the background interval, 300 s as 300000 ms.
        assertEquals(300000, cm.getUploadInterval());
        assertNextUpdateIn(300);
    }

    /**
     * Polls until the next update time, in seconds since the epoch, is within 5 s of now plus
     * seconds: at now 1000.0 and 600, any value from 1595.1 to 1604.9 passes.
     */
    private void assertNextUpdateIn(int seconds) throws InterruptedException {
        double expected = System.currentTimeMillis() / 1000.0 + seconds;
        FrameworkFixture.waitFor(() -> cm.getTimeOfNextUpdate() != null && Math.abs(cm.getTimeOfNextUpdate() - expected) < 5);
    }
}
