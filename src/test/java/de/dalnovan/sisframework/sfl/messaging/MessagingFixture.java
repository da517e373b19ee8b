package de.dalnovan.sisframework.sfl.messaging;

import static org.junit.Assert.assertEquals;

import de.dalnovan.sisframework.FrameworkFixture;
import de.dalnovan.sisframework.SISStatus;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Test fixture: the framework against a LocalSISServer (FrameworkFixture) with the messaging
 * library initialised as the app's SISService does it. Every listener call is recorded as
 * "broadcast", "location" or "deleted [ids]".
 */
public final class MessagingFixture implements OnSISMessagingSFLMessagesListener {
    public final FrameworkFixture framework;
    public final SISMessagingSFLLibrary library;
    public final BlockingQueue<String> events = new LinkedBlockingQueue<>();

    public MessagingFixture(String folder) throws Exception {
        framework = new FrameworkFixture(folder);
        // The library is a process-wide singleton; each test puts in a new one on its own database.
        FrameworkFixture.setField(SISMessagingSFLLibraryImpl.class, null, "mInstance", new SISMessagingSFLLibraryImpl(framework.app));
        library = SISMessagingSFLLibrary.getInstance(framework.app);
        assertEquals(SISStatus.OK, library.initialize());
        library.registerOnSISMessagingSFLMessagesListener(this);
    }

    /** Asks the server for an update and waits until the library has taken the messages in. */
    public void update() throws InterruptedException {
        framework.connectionManager.requestUpdateImmediately();
        assertEquals("broadcast", FrameworkFixture.next(events));
    }

    @Override public void onSISBroadcastMessagesAvailable() { events.add("broadcast"); }
    @Override public void onSISLocationBasedMessagesAvailable() { events.add("location"); }
    @Override public void onSISMessageChannelsDeleted(List<String> ids) { events.add("deleted " + ids); }
}
