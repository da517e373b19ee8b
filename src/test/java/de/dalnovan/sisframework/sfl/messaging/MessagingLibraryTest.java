/*
 * Tests the messaging library through MessagingFixture. After an update from the messaging data
 * set, the test checks channel queries, unread counts, read marks and removals against what was
 * stored. It then checks that a later update deleting a channel drops the channel and its messages
 * and reports the deletion to the listener. A second test repeats the read-back under an Egyptian
 * Arabic default locale.
 */
package de.dalnovan.sisframework.sfl.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.dalnovan.sisframework.FrameworkFixture;
import de.dalnovan.sisframework.sfl.messaging.data.SISChannel;
import de.dalnovan.sisframework.sfl.messaging.data.SISMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The library takes messages and channels from the updates; queries, read marks and deletions. */
@RunWith(RobolectricTestRunner.class)
public class MessagingLibraryTest {

    @Test
    public void updatesFillTheDatabaseThatQueriesReadMarksAndDeletionsUse() throws Exception {
        MessagingFixture m = new MessagingFixture("server-messaging");
        m.update();
        SISMessagingSFLLibrary library = m.library;

        List<SISChannel> channels = library.getSISChannels();
        // Results are compared as ordered lists, so these asserts also fix the order in which the
        // library returns channels and messages.
        assertEquals(List.of("1", "2"), ids(channels));
        assertEquals("News", channels.get(0).getName().get("en"));
        assertEquals(List.of("b1"), ids(library.getAllMessagesForMessageChannel(channels.get(0))));
        assertEquals(List.of("b2"), ids(library.getAllMessagesForMessageChannel(channels.get(1))));
        // There is one unread message per channel, b1 and b2. Marking b1 read leaves 0 unread in
        // channel 1 and 1 overall.
        assertEquals(2, library.getTotalUnreadCount());

        assertTrue(library.markMessageAsRead(library.getBroadcastMessage("b1")));
        assertTrue(library.getBroadcastMessage("b1").isRead());
        assertEquals(0, library.getTotalUnreadCountForMessageChannel(channels.get(0)));
        assertEquals(1, library.getBroadcastUnreadCount());
        assertEquals(List.of("b2"), ids(library.getAllUnreadBroadcastMessages()));

        // Removing b2 leaves channel 2 empty, but the channel itself stays, as the later
        // getSISChannels check shows.
        assertTrue(library.removeMessage(library.getBroadcastMessage("b2")));
        assertEquals(List.of(), ids(library.getAllMessagesForMessageChannel(channels.get(1))));

        // A deleted channel goes with its messages, and the listeners learn which.
        m.framework.writeData("broadcastMessages.json", "{\"channelDeletions\": [\"1\"]}");
        // The fixture's update helper expects a broadcast event first, so it is not used here,
        // where the next event must be the deletion.
        m.framework.connectionManager.requestUpdateImmediately();
        assertEquals("deleted [1]", FrameworkFixture.next(m.events));
        assertEquals(List.of("2"), ids(library.getSISChannels()));
        assertEquals(List.of(), ids(library.getAllBroadcastMessages()));
    }

    /** The ids in the SQL are written in ASCII digits whatever digits the device's language uses. */
    @Test
    public void messagesAndChannelsAreReadBackUnderALanguageWithOtherDigits() throws Exception {
        Locale before = Locale.getDefault();
        // ar-EG is a locale whose default digits are not ASCII. The finally block restores the old
        // default so that later tests run under it again.
        Locale.setDefault(Locale.forLanguageTag("ar-EG"));
        try {
            MessagingFixture m = new MessagingFixture("server-messaging");
            m.update();
            assertEquals(List.of("1", "2"), ids(m.library.getSISChannels()));
            assertEquals(List.of("b1", "b2"), ids(m.library.getAllUnreadBroadcastMessages()));
        } finally {
            Locale.setDefault(before);
        }
    }

    /**
     * This is package-private so that LocationBasedMessagesTest can reuse it, and it keeps the
     * order in which the library returned the items.
     */
    static List<String> ids(List<?> items) {
        List<String> ids = new ArrayList<>();
        for (Object item : items) {
            ids.add(item instanceof SISChannel ? ((SISChannel) item).getId() : ((SISMessage) item).getId());
        }
        return ids;
    }
}
