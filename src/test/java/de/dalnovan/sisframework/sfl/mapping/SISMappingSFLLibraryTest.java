/*
 * Tests the mapping library against the fixture's local server. setUp loads the mapping data set,
 * runs the fixture's update for the dynamic POI data type, and initializes the singleton library
 * with a listener that pushes events into a blocking queue. Each test then reads stored items,
 * writes new data and asks for an update, or stops the server so that uploads fail. Events are
 * taken from the queue one at a time through next. tearDown releases the library, clears its
 * static instance and stops the server.
 */
package de.dalnovan.sisframework.sfl.mapping;

import static de.dalnovan.sisframework.FrameworkFixture.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.dalnovan.sisframework.FrameworkFixture;
import de.dalnovan.sisframework.SISStatus;
import de.dalnovan.sisframework.sfl.mapping.data.SISCategory;
import de.dalnovan.sisframework.sfl.mapping.data.SISMapItem;
import de.dalnovan.sisframework.sfl.mapping.data.SISRouteMapItem;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The mapping library takes map and dynamic POI data from the updates into its database,
 * answers queries and uploads map statistics (server-mapping: two POIs in two categories, a zone,
 * a route, a dynamic POI; statistics every 1 s, back-off after the first failure, up to 8 s).
 */
@RunWith(RobolectricTestRunner.class)
public class SISMappingSFLLibraryTest {
    private FrameworkFixture f;
    private SISMappingSFLLibrary library;
    /**
     * Data and upload results arrive as strings, while back-off actions arrive as the enum values
     * themselves, so tests compare them directly with SISMappingExponentialBackoffAction
     * constants.
     */
    private final BlockingQueue<Object> events = new LinkedBlockingQueue<>();
    /**
     * Map info changes and statistics enable or disable calls are ignored, so only the callbacks
     * the tests assert on feed the queue.
     */
    private final OnSISMappingSFLListener listener = new OnSISMappingSFLListener() {
        @Override public void onSISMapInfoChanged(Double dataTransfer, int mapItemTotalCount) { }
        @Override public void onSISNewMapData() { events.add("map"); }
        @Override public void onSISNewDynamicPoiData() { events.add("dynamicPois"); }
        @Override public void onSISMapExponentialBackoffAction(SISMappingExponentialBackoffAction a) { events.add(a); }
        @Override public void onSISMapStatisticsEnabled() { }
        @Override public void onSISMapStatisticsDisabled() { }
        @Override public void onSISMapStatisticsUploadSuccess() { events.add("uploaded"); }
        @Override public void onSISMapStatisticsUploadFailed() { events.add("failed"); }
    };

    /** The server's data arrives, then the library starts as the app's SISService starts it. */
    @Before
    public void setUp() throws Exception {
        f = new FrameworkFixture("server-mapping");
        f.update(SISMappingSFLLibrary.getSISDynamicPoiDataType());
        library = SISMappingSFLLibrary.getInstance(f.app);
        assertEquals(SISStatus.OK, library.initialize());
        library.registerOnSISMappingSFLListener(listener);
    }

    @After
    public void tearDown() throws Exception {
        library.release();
        // Without resetting the static mInstance, the next test's getInstance could hand back this
        // released library that is bound to the old fixture.
        FrameworkFixture.setField(SISMappingSFLLibraryImpl.class, null, "mInstance", null);
        f.server.stop();
    }

    @Test
    public void mapDataIsStoredAndQueriedAndQueriedItemsReachTheServer() throws Exception {
        // ids collects into a sorted set, so the order in which the library returns items does not
        // affect these checks.
        assertEquals(Set.of("sights", "food"), ids(library.getDataCategories()));
        assertEquals(Set.of("poi1", "poi2"), ids(library.getPois()));
        assertEquals(Set.of("zone1"), ids(library.getZones()));
        assertEquals(Set.of("route1"), ids(library.getRoutes()));
        assertEquals(Set.of("dyn1"), ids(library.getDynamicPois()));
        SISCategory food = library.getDataCategories().stream().filter(c -> c.getId().equals("food")).findFirst().get();
        assertEquals(Set.of("poi2"), ids(library.getPoisForCategory(food)));
        assertEquals(Set.of("sights", "food"), ids(library.getPoiCategories()));
        // The category "food" holds poi2, route1 and dyn1. getDataForDataCategory therefore spans
        // POIs, routes and dynamic POIs, while getPoisForCategory yields only poi2.
        assertEquals(Set.of("dyn1", "poi2", "route1"), ids(library.getDataForDataCategory(food)));
        assertTrue(library.getMapDataItemById("route1") instanceof SISRouteMapItem);

        SISMapItem poi = library.getPoiItemById("poi1");
        library.userQueriedMapItemInfo(poi);
        // The private upload handler is reached by reflection to record a navigation query from a
        // start point to a target location.
        Field handler = SISMappingSFLLibraryImpl.class.getDeclaredField("mSISMapSFLUploadHandler");
        handler.setAccessible(true);
        ((SISMappingSFLUploadHandler) handler.get(library)).userQueriedMapItemNavigation(poi,
                new LatLng(48.1, 11.5), new LatLng(48.1374, 11.5755));

        String uploaded = "";
        // Uploads arrive separately, so the loop waits up to 5 s for upload n and appends it until
        // a "nav" entry shows up. If awaitUploads returns false, the loop ends and the asserts
        // below print what was collected.
        for (int n = 1; !uploaded.contains("\"nav\"") && f.server.awaitUploads("/mapstatistics", n, 5000); n++) {
            uploaded += f.server.getUploads("/mapstatistics").get(n - 1);
        }
        // The trailing comma stops an id such as poi10 from matching poi1.
        assertTrue(uploaded, uploaded.contains("\"itemId\":\"poi1\",") && uploaded.contains("\"type\":\"info\""));
        assertTrue(uploaded, uploaded.contains("\"targetLocation\":{\"latitude\":48.1374,\"longitude\":11.5755}"));
        // Only the first upload is parsed, to check that it carries the fixture's licence key and
        // user id.
        JsonObject first = JsonParser.parseString(f.server.getUploads("/mapstatistics").get(0)).getAsJsonObject();
        assertEquals(FrameworkFixture.LICENCE_KEY, first.get("licenseKey").getAsString());
        assertEquals(FrameworkFixture.USER_ID, first.get("userId").getAsString());
    }

    /** Updates add to what is stored; deletions remove items by id, and a category with its items. */
    @Test
    public void laterUpdatesAddAndDeleteItemsAndCategories() throws Exception {
        // Besides adding poi3 and deleting poi2, deleting the sights category is expected to
        // remove poi1 and zone1 as well, while route1 stays.
        f.writeData("map.json", "{\"pois\": [{\"id\": \"poi3\", \"category\": \"food\", "
                + "\"location\": {\"latitude\": 48.1, \"longitude\": 11.5}}],"
                + "\"deletions\": {\"pois\": [\"poi2\"], \"categories\": [\"sights\"]}}");
        f.writeData("dynamicPois.json", "{\"items\": [{\"id\": \"dyn2\", \"category\": \"food\", "
                + "\"location\": {\"latitude\": 48.2, \"longitude\": 11.6}}], \"deletions\": {\"items\": [\"dyn1\"]}}");
        f.connectionManager.requestUpdateImmediately();
        // The set keeps distinct event names only, so the loop stops after two different events,
        // here the map and dynamicPois notifications.
        Set<Object> arrived = new TreeSet<>();
        while (arrived.size() < 2) {
            arrived.add(next(events).toString());
        }

        assertEquals(Set.of("food"), ids(library.getDataCategories()));
        assertEquals(Set.of("poi3"), ids(library.getPois()));
        assertEquals(Set.of(), ids(library.getZones()));
        assertEquals(Set.of("route1"), ids(library.getRoutes()));
        assertEquals(Set.of("dyn2"), ids(library.getDynamicPois()));
    }

    /** A failed upload keeps the items and slows down; the next success sends them and speeds up again. */
    @Test
    public void failedStatisticsUploadsAreKeptAndBackOff() throws Exception {
        // The port is kept so that the server can come back on the same address later.
        int port = f.server.getPort();
        f.server.stop();
        library.userQueriedMapItemInfo(library.getPoiItemById("poi2"));
        // Earlier events are skipped until the failure arrives.
        while (!"failed".equals(next(events))) {
        }
        // After the first failure the interval doubles from 1 s to 2 s, together with the SLOWDOWN
        // action.
        assertEquals(SISMappingExponentialBackoffAction.SLOWDOWN, next(events));
        assertEquals(2, library.getStatisticsUploadInterval());

        f.server.start(port);
        // Once the server is back, NORMAL comes before the success event and the interval returns
        // to 1 s.
        assertEquals(SISMappingExponentialBackoffAction.NORMAL, next(events));
        assertEquals("uploaded", next(events));
        assertEquals(1, library.getStatisticsUploadInterval());
        assertNotNull(library.getTimeOfLastStatisticsUpload());
        // The item queried while the server was down is in the first successful upload, which
        // shows the failed items were kept.
        assertTrue(f.server.getUploads("/mapstatistics").get(0).contains("\"itemId\":\"poi2\""));
    }

    /**
     * Maps categories and map items to their ids. Any other element type fails the cast.
     */
    private static Set<String> ids(List<?> items) {
        Set<String> ids = new TreeSet<>();
        for (Object item : items) {
            ids.add(item instanceof SISCategory ? ((SISCategory) item).getId() : ((SISMapItem) item).getId());
        }
        return ids;
    }
}
