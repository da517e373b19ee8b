package de.dalnovan.sisframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;

import de.dalnovan.siscommand.SISService;
import de.dalnovan.siscommand.helpers.UtilsHelpers;
import de.dalnovan.sisframework.gpl.authenticationmanager.SISAuthenticationManagerImpl;
import de.dalnovan.sisframework.gpl.connectionmanager.SISConnectionManagerImpl;
import de.dalnovan.sisframework.gpl.sensormanager.SISSensorManagerImpl;
import de.dalnovan.sisframework.internal.userinputwrapper.SISUserInputWapperImpl;
import de.dalnovan.sisframework.sismanager.SISManagerImp;
import de.dalnovan.sisframework.utils.Utils;

import java.io.File;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import localserver.LocalSISServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/**
 * Test fixture: the framework in the state that a successful SISManager.Initialize leaves, talking
 * to an in-process LocalSISServer. A licence key can't be made here, so tests begin behind the
 * licence check: the managers are set into SISManagerImp by reflection and the authentication
 * manager answers as an accepted licence would.
 */
public final class FrameworkFixture {
    public static final String LICENCE_KEY = "TEST-LICENCE-KEY";
    public static final String USER_ID = "TEST-USER-ID";

    public final Application app = RuntimeEnvironment.getApplication();
    /** The server's data folder: a copy of the test resource folder that was named. */
    public final File data;
    public final LocalSISServer server;
    public final SISConnectionManagerImpl connectionManager;
    /** Every user prompt that reached the app's receiver. */
    public final Prompts prompts = new Prompts();

    /** One user prompt as the app's receiver got it. */
    public record Prompt(int type, int id, Serializable data) {
    }

    /** Answers as the authentication manager does after the licence check accepted the key. */
    public static class AcceptedLicence extends SISAuthenticationManagerImpl {
        public AcceptedLicence(Application app) {
            super(app);
        }

        @Override public SISStatus isLibrarySupported(LibraryInterface library) {
            return library != null && library.getLibraryType() == LibraryType.SFL ? SISStatus.OK : SISStatus.NOT_SUPPORTED;
        }
        @Override public String getLicenseKey() { return LICENCE_KEY; }
        @Override public String getUserId() { return USER_ID; }
        @Override public boolean isOfflineMode() { return false; }
        @Override public boolean isGracePeriod() { return false; }
        @Override public SISOperatingMode getOperatingMode() { return SISOperatingMode.DISTRIBUTION; }
    }

    /** The prompt receiver of a test app: records each request it gets. */
    public static class Prompts extends SISUserInputRequestReceiver {
        public final BlockingQueue<Prompt> received = new LinkedBlockingQueue<>();

        private void add(int type, int id, Serializable data) { received.add(new Prompt(type, id, data)); }
        @Override protected void onCrowdUserAgreementForRecordingRequested(Context c, int id, Serializable d) { add(200, id, d); }
        @Override protected void onCommandPinEnterRequested(Context c, int id, Serializable d) { add(100, id, d); }
        @Override protected void onCommandPinCreationRequested(Context c, int id, Serializable d) { add(101, id, d); }
        @Override protected void onCommandPinChangeRequested(Context c, int id, Serializable d) { add(102, id, d); }
        @Override protected void onCommandUserKeyEnterRequested(Context c, int id, Serializable d) { add(103, id, d); }
        @Override protected void onCommandUserKeyChangeRequested(Context c, int id, Serializable d) { add(104, id, d); }
        @Override protected void onCommandUserKeyInvalidInfoRequested(Context c, int id, Serializable d) { add(105, id, d); }
        @Override protected void onMgrInvalidSflLicenseError(Context c, int id, Serializable d) { add(1, id, d); }
        @Override protected void onMgrLocationProvidersDisabled(Context c, int id, Serializable d) { add(3, id, d); }
        @Override protected void onMgrPushMessage(Context c, int id, Serializable d) { add(4, id, d); }
        @Override protected void onMgrPushSchedule(Context c, int id, Serializable d) { add(5, id, d); }
        @Override protected void onMgrSandBoxModeActive(Context c, int id, Serializable d) { add(2, id, d); }
    }

    /** Starts the server on a copy of src/test/resources/{folder} and the framework against it. */
    public FrameworkFixture(String folder) throws Exception {
        data = Files.createTempDirectory("sis-server").toFile();
        Path source = Paths.get(getClass().getResource("/" + folder).toURI());
        try (Stream<Path> paths = Files.walk(source)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                Path copy = data.toPath().resolve(source.relativize(path).toString());
                if (!Files.isDirectory(path)) {
                    Files.createDirectories(copy.getParent());
                    Files.copy(path, copy);
                }
            }
        }
        server = new LocalSISServer(data);
        server.start(0);

        // The framework's singleton would outlive the Application that Robolectric makes per test.
        setField(SISManagerImp.class, null, "mInstance", null);
        SISManager.onApplicationCreate(app);
        BlockingQueue<SISStatus> sensors = new LinkedBlockingQueue<>();
        ((SISSensorManagerImpl) SISManager.GetSISSensorManager()).initialize(sensors::add);
        assertEquals(SISStatus.OK, next(sensors));

        String initialContent = Utils.streamToString(app.getAssets().open("sis_init/sis_initial_file.json"))
                .replace("http://localhost:8642", server.getBaseUrl());
        SISManager manager = SISManager.getSISManagerInstance();
        connectionManager = new SISConnectionManagerImpl(app);
        setField(SISManagerImp.class, manager, "mSISConnectionManagerImpl", connectionManager);
        setField(SISManagerImp.class, manager, "mSISAuthenticationManagerImpl", new AcceptedLicence(app));
        assertEquals(SISStatus.OK, connectionManager.initialize(new SISManagerConfig(initialContent, LICENCE_KEY, "0",
                new SISServerConnectionConfig.Builder().build())));
        setField(SISManagerImp.class, manager, "mIsInitialized", true);

        app.registerReceiver(prompts, new IntentFilter(app.getPackageName() + "." + SISUserInputWapperImpl.BROADCAST_ACTION),
                Context.RECEIVER_NOT_EXPORTED);
    }

    /** The next prompt the app's receiver got; fails after 10 s. */
    public Prompt nextPrompt() throws InterruptedException {
        return next(prompts.received);
    }

    /** The next element of a queue filled from any thread, running the main looper meanwhile. */
    public static <T> T next(BlockingQueue<T> queue) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper();
            T element = queue.poll(50, TimeUnit.MILLISECONDS);
            if (element != null) {
                return element;
            }
        }
        throw new AssertionError("nothing arrived in time");
    }

    /** Asks the server for an update and waits until the data of the given type arrived. */
    public void update(DataType type) throws InterruptedException {
        BlockingQueue<DataType> arrived = new LinkedBlockingQueue<>();
        OnDataTypeListener listener = arrived::add;
        connectionManager.registerDataTypeListener(type, listener);
        connectionManager.requestUpdateImmediately();
        next(arrived);
        connectionManager.unregisterDataTypeListener(type, listener);
    }

    /** Waits until the condition holds, running the main looper meanwhile; fails after 10 s. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    /**
     * The app as LicenceKeyActivity leaves it after an accepted licence, with its SISService bound
     * as the host binds it.
     */
    public void activateApp() {
        UtilsHelpers.StoreLicenceKey(app, LICENCE_KEY);
        UtilsHelpers.setActivated(app, true);
        SISService service = Robolectric.buildService(SISService.class).create().get();
        Shadows.shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SISService.class),
                service.onBind(null));
    }

    /** Reads a file of the server's data folder. */
    public String readData(String name) throws Exception {
        return new String(Files.readAllBytes(new File(data, name).toPath()), "UTF-8");
    }

    /** Writes a file of the server's data folder ({{server}} stands for the server's URL). */
    public void writeData(String name, String content) throws Exception {
        Files.write(new File(data, name).toPath(), content.getBytes("UTF-8"));
    }

    public static void setField(Class<?> type, Object object, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(object, value);
    }
}
