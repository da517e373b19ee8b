package de.dalnovan.sisframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import de.dalnovan.sisframework.utils.Utils;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** J3: the framework initialises from the shipped initial content and reaches the licence check. */
@RunWith(RobolectricTestRunner.class)
public class SISManagerInitializeTest {

    @Test
    public void malformedLicenceKeyIsRefusedByTheLicenceCheck() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        String initialContent = Utils.streamToString(application.getAssets().open("sis_init/sis_initial_file.json"));
        SISManager.onApplicationCreate(application);

        final BlockingQueue<SISStatus> result = new ArrayBlockingQueue<>(1);
        SISManager.Initialize(new SISManagerConfig(initialContent, "NOT-A-VALID-KEY", "0",
                new SISServerConnectionConfig.Builder().build()), result::add);

        SISStatus status = null;
        for (int i = 0; i < 100 && status == null; i++) {
            ShadowLooper.idleMainLooper();
            status = result.poll(100, TimeUnit.MILLISECONDS);
        }
        assertEquals(SISStatus.LICENSE_SYNTAX_ERROR, status);
        assertTrue(SISManager.IsInitilized() == SISStatus.NOT_INITIALIZED);
    }
}
