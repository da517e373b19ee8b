/*
 * Drives SISManager.Initialize from the initial-content asset and checks the status it reports for
 * missing admin fields and for a licence key that cannot be parsed. Before each test the
 * SISManagerImp singleton is cleared by reflection and onApplicationCreate runs again, so every
 * test starts uninitialised. The helper edits the parsed asset, passes it as a string in
 * SISManagerConfig and blocks until the callback queues a status.
 */
package de.dalnovan.sisframework;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.dalnovan.sisframework.sismanager.SISManagerImp;
import de.dalnovan.sisframework.utils.Utils;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The framework initialises from the shipped initial content and reaches the licence check. */
@RunWith(RobolectricTestRunner.class)
public class SISManagerInitializeTest {

    @Before
    public void setUp() throws Exception {
        // The null target applies because mInstance is static.
        FrameworkFixture.setField(SISManagerImp.class, null, "mInstance", null);
        SISManager.onApplicationCreate(RuntimeEnvironment.getApplication());
    }

    @Test
    public void malformedLicenceKeyIsRefusedByTheLicenceCheck() throws Exception {
        assertEquals(SISStatus.LICENSE_SYNTAX_ERROR, initialize(null, "NOT-A-VALID-KEY"));
        // A refused key leaves the manager uninitialised; the second call checks that the retry is
        // refused for the same reason and not turned away for another.
        assertEquals(SISStatus.NOT_INITIALIZED, SISManager.IsInitilized());
        // the user enters a key again
        assertEquals(SISStatus.LICENSE_SYNTAX_ERROR, initialize(null, "NOT-A-VALID-KEY-EITHER"));
    }

    /** Required fields of the admin data, checked before the licence. */
    @Test
    public void adminDataWithoutUpdateDataEndsInitialisation() throws Exception {
        // A missing updateData is reported as FILE_NOT_EXISTS even though the key is also bad.
        assertEquals(SISStatus.FILE_NOT_EXISTS, initialize("updateData", "NOT-A-VALID-KEY"));
    }

    @Test
    public void adminDataWithoutStatisticsUrlEndsInitialisation() throws Exception {
        // A missing systemStatisticsUploadUrl is reported as NO_DATA_PROVIDED instead.
        assertEquals(SISStatus.NO_DATA_PROVIDED, initialize("systemStatisticsUploadUrl", "NOT-A-VALID-KEY"));
    }

    /** Initialises from the shipped initial content, less one field of its admin data (if named). */
    private static SISStatus initialize(String missingAdminField, String licenceKey) throws Exception {
        JsonObject content = JsonParser.parseString(Utils.streamToString(
                RuntimeEnvironment.getApplication().getAssets().open("sis_init/sis_initial_file.json"))).getAsJsonObject();
        // With no field named, String.valueOf gives the text "null"; Gson's remove returns null
        // and changes nothing when no such key exists.
        content.getAsJsonObject("admin").remove(String.valueOf(missingAdminField));
        // Capacity one, because a single status is expected from the callback.
        BlockingQueue<SISStatus> result = new ArrayBlockingQueue<>(1);
        SISManager.Initialize(new SISManagerConfig(content.toString(), licenceKey, "0",
                new SISServerConnectionConfig.Builder().build()), result::add);
        return FrameworkFixture.next(result);
    }
}
