/*
 * Two checks of the library's upload queue. The first points the location and report URLs at a
 * second LocalSISServer that answers with 401 and waits for both refusals. It then restores the
 * admin data and requests an update, so the queued location and report reach the fixture server,
 * with the location sent once. The second routes reports to a JDK HttpServer that holds each
 * request for a second. It sends a second report while the first is held, and the second request
 * must not carry the first report again.
 */
package de.dalnovan.siscommand.command;

import static de.dalnovan.siscommand.command.CommandApp.session;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import de.dalnovan.sisframework.FrameworkFixture;
import de.dalnovan.sisframework.SISManager;
import de.dalnovan.sisframework.administrativemanager.SISAdministrativeDataType;
import de.dalnovan.sisframework.sfl.command.SISCommandSFLLibrary;
import de.dalnovan.sisframework.sfl.command.data.SISReport;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import localserver.LocalSISServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Upload rules: a location or report upload that the server refuses stays queued and is sent again, and a report in flight is not sent a second time. */
@RunWith(RobolectricTestRunner.class)
public class UploadRetryTest {

    @Test
    public void refusedUploadsAreSentAgainOnce() throws Exception {
        CommandApp app = new CommandApp(false);
        SISCommandSFLLibrary library = app.authenticateLibrary();
        // A server that issued no shared secret answers the uploads with 401.
        LocalSISServer refusing = new LocalSISServer(Files.createTempDirectory("refusing").toFile());
        // Port 0 lets the system pick a free port.
        refusing.start(0);
        String admin = app.f.readData("admin.json");
        // Only the upload and report URLs are rewritten; other URLs keep the {{server}}
        // placeholder and stay on the fixture server.
        app.f.writeData("admin.json", admin.replace("{{server}}/teamupload", refusing.getBaseUrl() + "/teamupload")
                .replace("{{server}}/reports", refusing.getBaseUrl() + "/reports"));
        long now = System.currentTimeMillis();
        app.serveSchedule(session("active", now - 60_000, now + 600_000, null));
        app.runRecordingService();
        app.moveTo(52.05, 13.05);
        // A report without images, sent while reports go to the refusing server.
        library.sendReport(new SISReport(new ArrayList<>(), "Gate", "Closed again", null));
        FrameworkFixture.waitFor(() -> refusing.getRequests().contains("POST /teamupload 401")
                && refusing.getRequests().contains("POST /reports 401"));
        // Stopped before the admin data is restored, so no later attempt can reach it.
        refusing.stop();

        app.f.writeData("admin.json", admin);
        // Requests an update now so the restored admin data is in use before the waits begin.
        app.f.connectionManager.requestUpdateImmediately();
        assertTrue(app.f.server.awaitUploads("/teamupload", 1, 10_000));
        assertTrue(app.f.server.awaitUploads("/reports", 1, 10_000));
        String locations = String.join("", app.f.server.getUploads("/teamupload"));
        // Counts occurrences by splitting with limit -1, which keeps trailing empty pieces: one
        // match gives two pieces and a count of 1, a location sent twice would give 2.
        assertEquals(locations, 1, locations.split("\"latitude\":52.05", -1).length - 1);
        assertTrue(app.f.server.getUploads("/reports").get(0).contains("\"title\":\"Gate\",\"body\":\"Closed again\""));
    }

    @Test
    public void aReportSentWhileAnotherIsInFlightIsUploadedOnce() throws Exception {
        CommandApp app = new CommandApp(false);
        // A server that answers each report a second after it came.
        List<String> reports = new CopyOnWriteArrayList<>();
        // Bound to loopback on a free port, with the default backlog.
        HttpServer slow = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        slow.createContext("/reports", exchange -> {
            reports.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            try {
                // Holds the exchange so the first report is still in flight when the second is
                // sent.
                Thread.sleep(1_000);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so an interruption during the sleep is not lost.
                Thread.currentThread().interrupt();
            }
            // A length of -1 sends the 200 with no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        slow.start();
        String url = "http://127.0.0.1:" + slow.getAddress().getPort() + "/reports";
        String admin = app.f.readData("admin.json");
        app.f.writeData("admin.json", admin.replace("{{server}}/reports", url));
        app.f.connectionManager.requestUpdateImmediately();
        // The library is authenticated only once the rewritten report URL shows in the framework's
        // admin data, so the first report already goes to the slow server.
        FrameworkFixture.waitFor(() -> url.equals(SISAdministrativeDataType.getSISAdministrativeData(app.f.connectionManager.getData(
                SISManager.GetSISAdministrativeDataTyp())).getCommandData().getTeamReportUrl()));
        SISCommandSFLLibrary library = app.authenticateLibrary();

        library.sendReport(new SISReport(new ArrayList<>(), "First", "a", null));
        // The first report has arrived and is held for a second while the second is sent.
        FrameworkFixture.waitFor(() -> reports.size() == 1);
        library.sendReport(new SISReport(new ArrayList<>(), "Second", "b", null));
        FrameworkFixture.waitFor(() -> reports.size() == 2);
        slow.stop(0);
        assertTrue(reports.get(0), reports.get(0).contains("\"title\":\"First\""));
        // The second request must not repeat the first report, which was still in flight.
        assertFalse(reports.get(1), reports.get(1).contains("\"title\":\"First\""));
        assertTrue(reports.get(1), reports.get(1).contains("\"title\":\"Second\""));
    }
}
