/*
 * Exercises the map tab of MainActivity against the server-mapping data set. setUp does the
 * start-up the app's SISService would do, without binding it. It pulls dynamic POI data,
 * initialises the messaging and mapping libraries, marks the app activated and sets the
 * framework's initialization status to OK by reflection. The tests select the map tab and obtain
 * the GoogleMap through getMapAsync. They check markers, polygons and polylines, the category
 * filter dialog, the POI dialog a tap opens, and that the location rationale is shown once.
 * tearDown releases both libraries and clears their singleton fields so each test starts from new
 * instances.
 */
package de.dalnovan.siscommand.fragments;

import static de.dalnovan.sisframework.FrameworkFixture.next;
import static de.dalnovan.sisframework.FrameworkFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Point;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import de.dalnovan.siscommand.R;
import de.dalnovan.siscommand.SISApplication;
import de.dalnovan.siscommand.SISService;
import de.dalnovan.siscommand.helpers.UtilsHelpers;
import de.dalnovan.siscommand.ui.main.MainActivity;
import de.dalnovan.sisframework.FrameworkFixture;
import de.dalnovan.sisframework.SISStatus;
import de.dalnovan.sisframework.sfl.mapping.SISMappingSFLLibrary;
import de.dalnovan.sisframework.sfl.messaging.SISMessagingSFLLibrary;
import de.dalnovan.sisframework.utils.SISInitializationListenersHelper;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The map tab, its options dialog, the POI dialog and the location permission. */
@RunWith(RobolectricTestRunner.class)
public class MapFragmentTest {
    /**
     * Framework fixture built in setUp, used by each test for its app, and stopped in tearDown.
     */
    private FrameworkFixture f;

    /**
     * Behind the licence check: the framework as FrameworkFixture leaves it, the map data from the
     * server (server-mapping), the messaging and mapping libraries initialised as the app's
     * SISService does it and the app told that the framework started. The service itself is not
     * bound.
     */
    @Before
    public void setUp() throws Exception {
        f = new FrameworkFixture("server-mapping");
        f.update(SISMappingSFLLibrary.getSISDynamicPoiDataType());
        SISMessagingSFLLibrary.getInstance(f.app).initialize();
        assertEquals(SISStatus.OK, SISMappingSFLLibrary.getInstance(f.app).initialize());
        UtilsHelpers.setActivated(f.app, true);
        // Binding to SISService fails, so the real service does not run its own start-up next to
        // the state set here.
        shadowOf(f.app).declareComponentUnbindable(new ComponentName(f.app, SISService.class));
        // The private listener helper is reached by reflection so OK can be reported without the
        // framework's own start-up.
        Field helper = de.dalnovan.sisframework.SISApplication.class.getDeclaredField("mSISInitializationListenersHelper");
        helper.setAccessible(true);
        ((SISInitializationListenersHelper) helper.get(f.app)).setInitializationStatus(SISStatus.OK);
    }

    @After
    public void tearDown() throws Exception {
        SISMessagingSFLLibrary.getInstance(f.app).release();
        SISMappingSFLLibrary.getInstance(f.app).release();
        for (String library : new String[] {"messaging.SISMessagingSFLLibraryImpl", "mapping.SISMappingSFLLibraryImpl"}) {
            // The static mInstance field is nulled so the next test's getInstance builds a new
            // library instead of returning the released one.
            FrameworkFixture.setField(Class.forName("de.dalnovan.sisframework.sfl." + library), null, "mInstance", null);
        }
        f.server.stop();
    }

    @Test
    public void mapTabDrawsWhatTheFilterLetsThroughAndATappedPoiOpensItsDialog() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.action_map);
        // The map is fetched after the tab switch, so its fragment and MapView exist.
        GoogleMap map = map(main);
        // poi1, poi2 and the dynamic dyn1; zone1; route1
        waitFor(() -> map.getMarkers().size() == 3 && map.getPolygons().size() == 1 && map.getPolylines().size() == 1);

        // The location rationale dialog appears when the map tab opens; remembering it lets the
        // wait below recognise the options dialog as a newer one.
        Dialog permission = ShadowDialog.getLatestDialog();
        shadowOf(main).clickMenuItem(R.id.action_options);
        waitFor(() -> ShadowDialog.getLatestDialog() != permission);
        LinearLayout switches = ShadowDialog.getLatestDialog().findViewById(R.id.categoryLayout);
        // Two category switches, the second being Food.
        assertEquals(2, switches.getChildCount());
        SwitchCompat food = (SwitchCompat) switches.getChildAt(1);
        assertEquals("Food", food.getText().toString());
        // After the Food switch is clicked, sights is the first category in the filter and only
        // poi1 and zone1 remain drawn.
        food.performClick();
        assertEquals("sights", SISApplication.getMapFilter().getCategories().get(0).getId());
        // poi1 and zone1
        waitFor(() -> map.getMarkers().size() == 1 && map.getPolygons().size() == 1 && map.getPolylines().isEmpty());
        ShadowDialog.getLatestDialog().dismiss();

        // The tap goes to the marker's screen position, taken from the map's projection.
        Point poi1 = map.getProjection().toScreenLocation(map.getMarkers().get(0).getPosition());
        MapView mapView = main.findViewById(R.id.mapView);
        // A single ACTION_UP at the marker's point is the tap; the POI dialog is then the latest
        // dialog.
        mapView.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, poi1.x, poi1.y, 0));
        Dialog poi = ShadowDialog.getLatestDialog();
        assertEquals("Town hall", text(poi, R.id.texttitle));
        assertEquals("Sights", text(poi, R.id.textSubtitle));
        assertEquals("The old town hall on the market square.", text(poi, R.id.bodytext));
        // Two images give two pager pages and two indicator dots.
        assertEquals(2, ((ViewPager) poi.findViewById(R.id.viewpager)).getAdapter().getCount());
        assertEquals(2, ((LinearLayout) poi.findViewById(R.id.indicator_view)).getChildCount());
        assertEquals("Opening hours", text(poi, R.id.readMoreText));
        // The read-more button starts an ACTION_VIEW intent for the POI's link.
        poi.findViewById(R.id.readmoreButton).performClick();
        Intent link = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("http://example.org/townhall", link.getDataString());
    }

    @Test
    public void aTappedPoiWithoutADescriptionOpensItsDialogWithAnEmptyBody() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.action_map);
        GoogleMap map = map(main);
        waitFor(() -> map.getMarkers().size() == 3);
        // The bakery is tapped by its coordinates, not by marker index.
        Point bakery = map.getProjection().toScreenLocation(new LatLng(48.1390, 11.5800));
        ((MapView) main.findViewById(R.id.mapView)).onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, bakery.x, bakery.y, 0));
        Dialog poi = ShadowDialog.getLatestDialog();
        assertEquals("Bakery", text(poi, R.id.texttitle));
        // A POI without a description shows an empty body.
        assertEquals("", text(poi, R.id.bodytext));
    }

    @Test
    public void locationPermissionIsAskedOnce() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.action_map);
        ShadowLooper.idleMainLooper();
        Dialog permission = ShadowDialog.getLatestDialog();
        // The first dialog after opening the map tab carries the location permission message.
        assertEquals(main.getString(R.string.permission_location_message), text(permission, android.R.id.message));
        ((androidx.appcompat.app.AlertDialog) permission).getButton(Dialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Accepting the rationale leads to a runtime permission request with the fragment's
        // request code.
        assertEquals(MapFragment.PERMISSION_LOCATION_REQUEST_CODE,
                shadowOf(main).getLastRequestedPermission().requestCode);

        // Snapshot of the shown dialogs before a second MainActivity opens the map tab again.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) again.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.action_map);
        ShadowLooper.idleMainLooper();
        // An unchanged dialog list and the same latest dialog show the rationale was not asked
        // again.
        assertEquals(shown, ShadowDialog.getShownDialogs());
        assertSame(permission, ShadowDialog.getLatestDialog());
    }

    /**
     * Idles the main looper so the tab switch completes, then returns the map through a queue
     * filled by the getMapAsync callback.
     */
    private static GoogleMap map(MainActivity main) throws InterruptedException {
        ShadowLooper.idleMainLooper();
        BlockingQueue<GoogleMap> ready = new LinkedBlockingQueue<>();
        ((MapView) main.findViewById(R.id.mapView)).getMapAsync(ready::add);
        return next(ready);
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
