/*
 * Starts the connection manager's update process against the fixture's server and checks the
 * push-token upload field by field. It then builds the statistics payload by hand, reads the
 * statistics URL from the stored admin data and queues the request on the connection manager. Each
 * upload is awaited for up to ten seconds before its JSON body is parsed.
 */
package de.dalnovan.sisframework.gpl.authenticationmanager;

import static de.dalnovan.sisframework.FrameworkFixture.LICENCE_KEY;
import static de.dalnovan.sisframework.FrameworkFixture.USER_ID;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.dalnovan.sisframework.FrameworkFixture;
import de.dalnovan.sisframework.SISManager;
import de.dalnovan.sisframework.administrativemanager.SISAdministrativeDataType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The push token and the system statistics reach the upload URLs of the admin data. The
 * statistics are sent by the licence check's success path, which needs a key that decodes; so this
 * test sends them as that path does, through their request class and the connection manager.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadsTest {

    @Test
    public void pushTokenAndSystemStatisticsReachTheServer() throws Exception {
        FrameworkFixture f = new FrameworkFixture("server");
        // Nothing else in the test sends the push token, so starting the update process must
        // upload it on its own.
        f.connectionManager.startUpdatingProcess();
        // Fails if no upload to /pushtoken arrives within 10000 ms.
        assertTrue(f.server.awaitUploads("/pushtoken", 1, 10000));
        JsonObject token = JsonParser.parseString(f.server.getUploads("/pushtoken").get(0)).getAsJsonObject();
        assertEquals(FirebaseInstanceId.getInstance().getToken(), token.get("pushToken").getAsString());
        assertEquals(USER_ID, token.get("userId").getAsString());
        assertEquals(LICENCE_KEY, token.get("licenseKey").getAsString());
        assertEquals("android", token.get("os").getAsString());

        SISSystemStatisticUploadData data = new SISSystemStatisticUploadData();
        data.setLicenseKey(LICENCE_KEY);
        data.setOs("android");
        data.setOsVersion(Build.VERSION.RELEASE);
        data.setUserId(USER_ID);
        // getData returns the stored admin content, which SISAdministrativeDataType parses; the
        // URL is therefore whatever the fixture's admin data names.
        String url = SISAdministrativeDataType.getSISAdministrativeData(
                f.connectionManager.getData(SISManager.GetSISAdministrativeDataTyp())).getSystemStatisticsUploadUrl();
        // No listener is given; the test checks the server's log instead.
        f.connectionManager.addSISExternalRequest(new SISSystemStatisticUploadRequest(url, data), null);
        assertTrue(f.server.awaitUploads("/statistics", 1, 10000));
        JsonObject statistics = JsonParser.parseString(f.server.getUploads("/statistics").get(0)).getAsJsonObject();
        assertEquals(USER_ID, statistics.get("userId").getAsString());
        assertEquals(LICENCE_KEY, statistics.get("licenseKey").getAsString());
        assertEquals("android", statistics.get("os").getAsString());
        // The osVersion sent is the running build's release string, as set on the payload above.
        assertEquals(Build.VERSION.RELEASE, statistics.get("osVersion").getAsString());
    }
}
