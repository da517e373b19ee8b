package de.dalnovan.siscommand.command;

import static de.dalnovan.siscommand.command.CommandApp.session;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.dalnovan.sisframework.FrameworkFixture;
import de.dalnovan.sisframework.sfl.command.SISCommandSFLLibrary;
import de.dalnovan.sisframework.sfl.command.data.SISReport;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import localserver.LocalSISServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Upload rules: a location or report upload that the server refuses stays queued and is sent again. */
@RunWith(RobolectricTestRunner.class)
public class UploadRetryTest {

    @Test
    public void refusedUploadsAreSentAgainOnce() throws Exception {
        CommandApp app = new CommandApp(false);
        SISCommandSFLLibrary library = app.authenticateLibrary();
        // A server that issued no shared secret answers the uploads with 401.
        LocalSISServer refusing = new LocalSISServer(Files.createTempDirectory("refusing").toFile());
        refusing.start(0);
        String admin = new String(Files.readAllBytes(new File(app.f.data, "admin.json").toPath()), "UTF-8");
        app.f.writeData("admin.json", admin.replace("{{server}}/teamupload", refusing.getBaseUrl() + "/teamupload")
                .replace("{{server}}/reports", refusing.getBaseUrl() + "/reports"));
        long now = System.currentTimeMillis();
        app.serveSchedule(session("active", now - 60_000, now + 600_000, null));
        app.runRecordingService();
        app.moveTo(52.05, 13.05);
        library.sendReport(new SISReport(new ArrayList<>(), "Gate", "Closed again", null));
        FrameworkFixture.waitFor(() -> refusing.getRequests().contains("POST /teamupload 401")
                && refusing.getRequests().contains("POST /reports 401"));
        refusing.stop();

        app.f.writeData("admin.json", admin);
        app.f.connectionManager.requestUpdateImmediately();
        assertTrue(app.f.server.awaitUploads("/teamupload", 1, 10_000));
        assertTrue(app.f.server.awaitUploads("/reports", 1, 10_000));
        String locations = String.join("", app.f.server.getUploads("/teamupload"));
        assertEquals(locations, 1, locations.split("\"latitude\":52.05", -1).length - 1);
        assertTrue(app.f.server.getUploads("/reports").get(0).contains("\"title\":\"Gate\",\"body\":\"Closed again\""));
    }
}
