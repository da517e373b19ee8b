/*
 * Exercises the connection manager's file storage: an update delivers the map data, and then a
 * file at the fixture server is fetched through getFile. Listener callbacks feed blocking queues,
 * so the test thread can wait in order for data-type names and for file bytes. The second fetch
 * must come from storage, shown by a single GET for the file in the server log. A later
 * binaryDeletions update naming the URL must remove the file.
 */
package de.dalnovan.sisframework.gpl.connectionmanager;

import static de.dalnovan.sisframework.FrameworkFixture.next;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import de.dalnovan.sisframework.FrameworkFixture;
import de.dalnovan.sisframework.OnDataTypeListener;
import de.dalnovan.sisframework.OnFileStatusListener;
import de.dalnovan.sisframework.SISStatus;
import de.dalnovan.sisframework.sfl.mapping.data.SISMapDataType;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A file that the map data names is downloaded once, stored, served from storage, and deleted. */
@RunWith(RobolectricTestRunner.class)
public class SISConnectionManagerBinaryTest {
    private final BlockingQueue<String> notified = new LinkedBlockingQueue<>();
    /**
     * Queues the name of each delivered data type, so the loops below can skip ahead to a given
     * name.
     */
    private final OnDataTypeListener listener = type -> notified.add(type.getName());
    private final BlockingQueue<byte[]> files = new LinkedBlockingQueue<>();
    /**
     * Reads the served file fully and queues its bytes; a read failure becomes an AssertionError
     * carrying the status and URL.
     */
    private final OnFileStatusListener fileListener = (status, url, file) -> {
        try (InputStream in = file.getInputStream()) {
            files.add(in.readAllBytes());
        } catch (Exception e) {
            throw new AssertionError(status + " " + url, e);
        }
    };

    @Test
    public void aNamedFileIsDownloadedOnceServedFromStorageAndDeleted() throws Exception {
        FrameworkFixture f = new FrameworkFixture("server");
        SISConnectionManagerImpl cm = f.connectionManager;
        String url = f.server.getBaseUrl() + "/files/poi.png";
        // The expected bytes come from the fixture's data folder, which the server serves under
        // /files.
        byte[] content = Files.readAllBytes(new File(f.data, "files/poi.png").toPath());
        cm.registerDataTypeListener(new SISMapDataType(), listener);
        cm.registerDataTypeListener(new SISBinaryDeletionsDataType(), listener);
        cm.requestUpdateImmediately();
        // Each next call takes one name; other types delivered before map are discarded.
        while (!next(notified).equals("map")) {
        }

        assertEquals(SISStatus.OK, cm.getFile(url, fileListener));
        assertArrayEquals(content, next(files));
        assertEquals(SISStatus.OK, cm.hasFile(url));
        // The second getFile must hand back the same bytes.
        assertEquals(SISStatus.OK, cm.getFile(url, fileListener));
        assertArrayEquals(content, next(files));
        // Exactly one GET for the file in the server log shows the second fetch came from storage.
        assertEquals(1, f.server.getRequests().stream().filter(r -> r.startsWith("GET /files/poi.png")).count());

        // The deletion list names the same file path as url, so after the next update hasFile must
        // stop reporting OK.
        f.writeData("binaryDeletions.json", "[\"{{server}}/files/poi.png\"]");
        cm.requestUpdateImmediately();
        while (!next(notified).equals("binaryDeletions")) {
        }
        // Only a status other than OK is asserted, not which one.
        assertNotEquals(SISStatus.OK, cm.hasFile(url));
    }
}
