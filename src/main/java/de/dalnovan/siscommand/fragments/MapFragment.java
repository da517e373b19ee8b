/*
 * Shows mapping data from the SIS mapping library on a Google MapView and opens a detail dialog
 * when a drawn item is tapped. onCreateView starts the map asynchronously, and onMapReady
 * registers the click handlers and a framework initialization listener. When initialization
 * reports OK, that listener fetches the mapping library, subscribes to its data events and calls
 * updateMapItems; new map data, new dynamic POI data and filter changes call it again. Each
 * rebuild fills mMapElements and a fresh BoundsBuilder on a worker thread under mMapElementsLock,
 * then draws on the UI thread, with mUpdateInProgress holding back the next rebuild until drawing
 * ends. The camera moves once per finished bounds, and click handlers search the same element list
 * under the same lock.
 */
package de.dalnovan.siscommand.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.PolygonOptions;

import de.dalnovan.siscommand.R;
import de.dalnovan.siscommand.SISApplication;
import de.dalnovan.siscommand.dialog.MapFilterDialog;
import de.dalnovan.siscommand.dialog.MapPOIDialog;
import de.dalnovan.siscommand.helpers.MapFilter;
import de.dalnovan.siscommand.helpers.UtilsHelpers;
import de.dalnovan.sisframework.OnInitializationDoneListener;
import de.dalnovan.sisframework.SISStatus;
import de.dalnovan.sisframework.gpl.sensormanager.SISPolylineDecoder;
import de.dalnovan.sisframework.gpl.sensormanager.SISZone;
import de.dalnovan.sisframework.internal.log.SISLog;
import de.dalnovan.sisframework.sfl.command.SISCommandSFLLibrary;
import de.dalnovan.sisframework.sfl.command.data.SISScheduledTeamSession;
import de.dalnovan.sisframework.sfl.command.data.SISTeamSession;
import de.dalnovan.sisframework.sfl.mapping.OnSISMappingSFLListener;
import de.dalnovan.sisframework.sfl.mapping.SISMappingExponentialBackoffAction;
import de.dalnovan.sisframework.sfl.mapping.SISMappingSFLLibrary;
import de.dalnovan.sisframework.sfl.mapping.data.SISCategory;
import de.dalnovan.sisframework.sfl.mapping.data.SISMapItem;
import de.dalnovan.sisframework.sfl.mapping.data.SISPoiMapItem;
import de.dalnovan.sisframework.sfl.mapping.data.SISRouteMapItem;
import de.dalnovan.sisframework.sfl.mapping.data.SISZoneMapItem;
import de.dalnovan.sisframework.sfl.mapping.element.MapElement;
import de.dalnovan.sisframework.sfl.mapping.element.MarkerMapElement;
import de.dalnovan.sisframework.sfl.mapping.element.PoiMapElement;
import de.dalnovan.sisframework.sfl.mapping.element.RouteMapElement;
import de.dalnovan.sisframework.sfl.mapping.element.ZoneMapElement;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Example how to use a Map View in Android
 */


public class MapFragment extends BaseFragment implements
        GoogleMap.OnMarkerClickListener,
        GoogleMap.OnMapClickListener {

    /**
     * Created lazily by the first getInstance call and returned by every later call, so all
     * callers share one fragment object.
     */
    private static MapFragment currentInstance;
    public static final  MapFragment getInstance () {
        if (currentInstance == null)
            currentInstance = new MapFragment();
        return currentInstance;
    }

    /**
     * Log tag passed to every SISLog call in this class.
     */
    private static final String TAG = MapFragment.class.getSimpleName() + " [APP]";
    /**
     * Key under which the MapView's own state bundle is nested inside the fragment's saved state;
     * onSaveInstanceState writes it and onCreateView reads it back.
     */
    private static final String BUNDLE_KEY_MAP_STATE = "mapData";

    /**
     * Anchor fractions handed to every PoiMapElement, for static and dynamic POIs alike.
     */
    private static final float ANCHOR_X = 0.5f;
    private static final float ANCHOR_Y = 0.5f;

    /**
     * Padding in pixels around the fitted bounds, passed to CameraUpdateFactory.newLatLngBounds.
     */
    private static final int POLYGOON_PADDING = 30;

    private static final long USER_LOCATION_UPDATES_INTERVAL = 1000;

    private MapView mMapView;
    private GoogleMap mGoogleMap;
    /**
     * Replaced at the start of each rebuild and set to null once the camera has moved, so null
     * means no camera move is pending.
     */
    private BoundsBuilder mGlobalBoundsBuilder;
    Bundle mapState;

    private Marker mUserPositionMarker;

    private OnSISMappingSFLListener mOnSISMappingSFLListener;

    /**
     * Elements from the latest rebuild; written by the worker thread and read by the UI thread and
     * the click handlers, always while holding mMapElementsLock.
     */
    private List<MapElement> mMapElements;
    /**
     * Monitor for both the element list and the wait/notifyAll handshake on mUpdateInProgress;
     * created only if absent, so it survives view recreation of the retained fragment.
     */
    private Object mMapElementsLock;
    /**
     * True from the moment a worker starts a rebuild until the UI thread has drawn its result;
     * other workers wait while it is set.
     */
    private boolean mUpdateInProgress;
    /**
     * Set in onMapReady and reset on every onCreateView; animateCameraIfNeeded does nothing while
     * it is false.
     */
    private boolean mIsMapLoaded;

    private SISMappingSFLLibrary mMappingLibrary;
    private MapFilter.OnFilterStateChangeListener mFilterStateChangeListener;
    Activity activity;

    public static final int MY_PERMISSION_ACCESS_COURSE_LOCATION = 1;
    /**
     * Request code sent with the system location permission request started from the dialog's OK
     * button.
     */
    public static final int PERMISSION_LOCATION_REQUEST_CODE = 20002;
    /**
     * Built once on first need and reused on later resumes.
     */
    AlertDialog permissionDialog = null;

    boolean useCustomUserMarker = false;

    private MapFilter mMapFilter;

    private OnInitializationDoneListener mOnInitializationDoneListner;

    /**
     * Category cache keyed by id; each rebuild adds or overwrites entries and no shown code
     * removes any.
     */
    ConcurrentHashMap<String, SISCategory> categories = new ConcurrentHashMap<>();

    /**
     * Camera position saved when an item is clicked; while it is non-null, animateCameraIfNeeded
     * restores it instead of fitting all elements. Being static, it outlives any one fragment.
     */
    private static CameraPosition cp;

    /**
     * The fragment is retained, so this can run again on the same object; each run resets the
     * update flag, the map-loaded flag and the element list, but keeps an existing lock.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setRetainInstance(true);
        setHasOptionsMenu(true);

        // inflate and return the layout
        View v = inflater.inflate(R.layout.fragment_map_main, container,
                false);

        activity = getActivity();
        if (mMapElementsLock == null) mMapElementsLock = new Object();

        mUpdateInProgress = false;
        mIsMapLoaded = false;
        mMapElements = new ArrayList<MapElement>();

        mMapView = (MapView) v.findViewById(R.id.mapView);
        // On a fresh start there is no saved state and the MapView gets null.
        mMapView.onCreate(savedInstanceState != null ? savedInstanceState.getBundle(BUNDLE_KEY_MAP_STATE) : null);

        mMapView.onResume();// needed to get the map to display immediately

        // A failure here is only printed; the map is still requested below.
        try {
            MapsInitializer.initialize(getActivity().getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The framework initialization listener is added only inside this callback, so no data
        // load can start before a GoogleMap exists.
        mMapView.getMapAsync(new OnMapReadyCallback() {

            @Override
            public void onMapReady(GoogleMap googleMap) {
                SISLog.d(TAG, "onMapLoaded()");
                mGoogleMap = googleMap;
                mIsMapLoaded = true;

                mGoogleMap.setOnMapClickListener(MapFragment.this::onMapClick);
                mGoogleMap.setOnMarkerClickListener(MapFragment.this::onMarkerClick);

                enableMyLocationButton(mGoogleMap);

                // Moves the camera if a finished, non-empty bounds from an earlier rebuild is
                // still pending; otherwise nothing happens.
                animateCameraIfNeeded();

                getSISActivity().addSISFrameworkInitializationListener(getOnInitializationDoneListner());
            }
        });

        // Same application-wide filter that the options dialog receives in onOptionsItemSelected.
        mMapFilter = SISApplication.getMapFilter();

        // Created here once; it is attached to the filter in onResume.
        mFilterStateChangeListener = getFilterStateChangeListener();

        return v;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The inflated menu supplies action_options, which onOptionsItemSelected handles.
        inflater.inflate(R.menu.menu_map, menu);
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Nesting the MapView state under its own key keeps its entries apart from the fragment's
        // own saved keys.
        Bundle mapViewSaveState = new Bundle();
        mMapView.onSaveInstanceState(mapViewSaveState);
        outState.putBundle(BUNDLE_KEY_MAP_STATE, mapViewSaveState);
        super.onSaveInstanceState(outState);
    }

    /**
     * Besides forwarding to the MapView, it may show the permission dialog and reattaches the
     * filter listener; any exception from those steps is printed and swallowed.
     */
    @Override
    public void onResume() {
        super.onResume();
        mMapView.onResume();

        try {
            doPermissionRoutine();

            // Listens on the application-wide filter, which the options dialog edits as mMapFilter.
            SISApplication.getMapFilter().setOnFilterStateChangeListener(mFilterStateChangeListener);
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * MapView needs its host's lifecycle calls forwarded; onPause, onDestroy and onLowMemory do
     * only that.
     */
    @Override
    public void onPause() {
        super.onPause();
        mMapView.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mMapView.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mMapView.onLowMemory();
    }

    /**
     * In this class it runs only from onMapReady, so a fine-location grant given later takes
     * effect on the next map ready. Without the grant the location layer and button stay off.
     */
    public void enableMyLocationButton(GoogleMap googleMap){

        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {

            googleMap.setMyLocationEnabled(true);
            googleMap.getUiSettings().setMyLocationButtonEnabled(true);
        }
    }

    /**
     * The whole routine runs only while the helper reports no earlier ask, and it marks the ask
     * after the check whether or not the dialog appeared. Example: first resume without grants
     * shows the dialog and sets the mark; every later resume skips the block, even if the user
     * declined.
     */
    private void doPermissionRoutine() {
        if (!UtilsHelpers.hasAskedForLocationPermissionOnce(getActivity())) {
            if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                // Reusing one dialog and checking isShowing keeps repeated resumes from stacking a
                // second copy.
                if (permissionDialog == null) {
                    AlertDialog.Builder permissionDialogBuilder = new AlertDialog.Builder(activity);

                    permissionDialogBuilder.setTitle(R.string.permission_dialog_title);
                    permissionDialogBuilder.setMessage(R.string.permission_location_message);
                    permissionDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Asks for fine and coarse location together under one request code.
                            ActivityCompat.requestPermissions(activity,
                                    new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION,
                                            android.Manifest.permission.ACCESS_COARSE_LOCATION},
                                    PERMISSION_LOCATION_REQUEST_CODE);
                        }
                    });

                    permissionDialog = permissionDialogBuilder.create();
                }

                if (!permissionDialog.isShowing()) {
                    permissionDialog.show();
                }
            }

            UtilsHelpers.setHasAskedLocationPermission(getActivity());
        }
    }

    /**
     * Saves the current camera position so the next camera animation returns here. A category is
     * looked up only when more than one is cached; with zero or one cached, the dialog gets null
     * even for a matching id.
     */
    private void onMapItemClicked(SISMapItem mapItem) {
        MapItemFragment fragment = MapItemFragment.newInstance(mapItem);
        cp = mGoogleMap.getCameraPosition();
        SISCategory sisCategory = null;
        if (categories.size() > 1) {
            if (categories.containsKey(mapItem.getCategoryId()))
                sisCategory = categories.get(mapItem.getCategoryId());
        }
        MapPOIDialog poiDialog = new MapPOIDialog(getActivity(),
                                            mapItem,
                                                        sisCategory);
        poiDialog.createInstance().show();
    }

    /**
     * Callers hold mMapElementsLock during a rebuild, while mGlobalBoundsBuilder is non-null. Each
     * element contributes its northeast and southwest corners, so the final bounds cover every
     * element.
     */
    private void addMapElement(MapElement mapElement) {
        mMapElements.add(mapElement);
        mGlobalBoundsBuilder.include(mapElement.getNortheast());
        mGlobalBoundsBuilder.include(mapElement.getSouthwest());
    }

    /**
     * Does nothing before the map is ready. Each call starts its own worker thread; the flag and
     * lock make concurrent calls run one after another.
     */
    private void updateMapItems() {
        if (mGoogleMap != null) {

            SISLog.d(TAG, "updateMapItems, mgooglemap not null");
            new Thread(new Runnable() {
                @Override
                public void run() {

                    // update UI needs some time (Google code)
                    // therefore we run it on an asynchronous thread
                    try {
                        // we are thread save regarding the MapElements
                        List<MapElement> oldMapElements;

                        // set UI lock
                        synchronized (mMapElementsLock) {

                            // only do one update at a time
                            while (mUpdateInProgress) {
                                try {
                                    // wait releases the lock until notifyAll; an interrupt is
                                    // ignored and the loop rechecks the flag.
                                    mMapElementsLock.wait();

                                } catch (InterruptedException ex) {
                                    // nothing to deal with handled before
                                }
                            }
                            // we are ready to update
                            mUpdateInProgress = true;

                            // assign MapElementList as we are save by the updateInProgress mutex
                            oldMapElements = new ArrayList<MapElement>(mMapElements);

                            // reset all data
                            mMapElements.clear();
                            // A fresh builder replaces any bounds that were never animated, so the
                            // camera only ever fits the newest data.
                            mGlobalBoundsBuilder = new BoundsBuilder();

                            // add all map elements from mapping lib

                            List<SISCategory> mCats = mMappingLibrary.getDataCategories();
                            // Refreshes the cache used by onMapItemClicked.
                            for (SISCategory category: mCats) {
                                categories.put(category.getId(), category);
                                SISLog.d(TAG,
                                                "UpdateMapItems, " + category.getId());
                            }

                            // The filter is read fresh on each rebuild; a null category list means
                            // no category restriction.
                            MapFilter mapFilter = SISApplication.getMapFilter();
                            List<SISCategory> filterCats = mapFilter.getCategories();
                                // Posted before the drawing runnable below; both go to the main
                                // looper queue in order, so the clear runs first and cannot erase
                                // the new elements.
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (mGoogleMap != null)
                                            mGoogleMap.clear();
                                    }
                                });

                            // Only when the filter enables it and at least one recording session
                            // is active; the posted runnable clears the map again and draws every
                            // session's zones, which also feed points into the bounds if the
                            // builder is still pending then.
                            if (mapFilter.isDisplayActiveSessionEnabled()) {
                                SISCommandSFLLibrary commandLibrary;
                                commandLibrary = SISCommandSFLLibrary.getInstance(activity);
                                if (commandLibrary != null) {
                                    if (commandLibrary.getActiveRecordingSessions().size() > 0) {
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                mGoogleMap.clear();
                                                for (SISScheduledTeamSession s : commandLibrary.getActiveRecordingSessions()) {
                                                    showSession(s.getSISTeamSession());
                                                }
                                            }
                                        });
                                    }
                                }
                            }
                            // Example: a filter with two categories calls addElementsForCategory
                            // twice, once per category; a null list calls it once with null to
                            // take every item.
                            if (filterCats == null) {
                                addElementsForCategory(mapFilter, null);
                            } else {
                                for (SISCategory category : filterCats) {
                                    addElementsForCategory(mapFilter, category);
                                }
                            }


                            // Marked finished only after all elements are added, so the camera
                            // never fits a partial set.
                            mGlobalBoundsBuilder.setFinished();
                        }

                        // GoogleMap objects are touched only on the main thread, so drawing is
                        // posted there while the worker ends.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    SISLog.d(TAG,"updateMapItems()");
                                    // set UI Lock now to update google map
                                    synchronized (mMapElementsLock) {

                                        // remove all old shapes from globalMap
                                        for (MapElement element : oldMapElements) {
                                            // oldMapElements is the snapshot taken before the list
                                            // was cleared, so these are the shapes of the previous
                                            // rebuild.
                                            element.removeFromMap();
                                        }

                                        // add new ones
                                        for (MapElement element : mMapElements) {
                                            SISLog.d(TAG,
                                                    "updateMapItems(), " +
                                                            element.toString());
                                            // The list is read under the lock, so the click
                                            // handlers never see it half drawn.
                                            element.putOnMap(mGoogleMap);
                                        }

                                        // animate camera
                                        animateCameraIfNeeded();

                                        // and inform thread waiting to make an update
                                        mUpdateInProgress = false;
                                        // Wakes every waiting worker; whichever takes the lock
                                        // first sets the flag again and the rest keep waiting.
                                        mMapElementsLock.notifyAll();
                                    }
                                } catch (NullPointerException e) {
                                    e.printStackTrace();
                                }

                            }
                        });

                    }
                    catch (NullPointerException e) {
                        // Resets the flag and wakes waiters so a failed rebuild does not block all
                        // later ones.
                        e.printStackTrace();
                        synchronized (mMapElementsLock) {
                            mUpdateInProgress = false;
                            mMapElementsLock.notifyAll();
                        }
                    }
                }
            }).start();
        }
    }



    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }


    /**
     * Each of the four item kinds is added only when its filter switch is on; a null category uses
     * the library's unfiltered getters, otherwise the per-category ones. Zones get the primary
     * color.
     */
    private void addElementsForCategory(MapFilter mapFilter, SISCategory sisCategory) {

        /* ---------- Check if Zones should be added ---------- */
        if (mapFilter.getZones()) {
            List<SISZoneMapItem> mZones;

            if (sisCategory != null)
                mZones = mMappingLibrary.getZonesForCategory(sisCategory);
            else
                mZones = mMappingLibrary.getZones();

            for (SISZoneMapItem mapItem : mZones)
                addMapElement(new ZoneMapElement(mapItem, ContextCompat.getColor(activity, R.color.colorPrimary), 2));
        }

        /* ---------- Check if Routes should be added ---------- */
        if (mapFilter.getRoutes()) {
            List<SISRouteMapItem> mRoutes;

            if (sisCategory != null)
                mRoutes = mMappingLibrary.getRoutesForCategory(sisCategory);
            else
                mRoutes = mMappingLibrary.getRoutes();

            for (SISRouteMapItem mapItem : mRoutes)
                addMapElement(new RouteMapElement(mapItem));
        }

        /* ---------- Check if POIs should be added ---------- */
        if (mapFilter.getPois()) {
            List<SISPoiMapItem> mPois;

            if (sisCategory != null)
                mPois = mMappingLibrary.getPoisForCategory(sisCategory);
            else
                mPois = mMappingLibrary.getPois();

            for (SISPoiMapItem mapItem : mPois)
                addMapElement(new PoiMapElement(mapItem, ANCHOR_X, ANCHOR_Y));

        }

        /* ---------- Check if Dynamic POIs should be added ---------- */
        if (mapFilter.getDynamicPois()) {
            List<SISPoiMapItem> mDynamicPois;

            if (sisCategory != null)
                mDynamicPois = mMappingLibrary.getDynamicPoisForCategory(sisCategory);
            else
                mDynamicPois = mMappingLibrary.getDynamicPois();

            for (SISPoiMapItem mapItem : mDynamicPois)
                addMapElement(new PoiMapElement(mapItem, ANCHOR_X, ANCHOR_Y));
        }

    }

    /**
     * Runs on the main thread, from onMapReady and after drawing. The hasPoints check matters
     * because LatLngBounds.Builder.build throws when no point was included. Example: a rebuild
     * with no elements leaves hasPoints false, so the camera stays put and the builder stays
     * pending.
     */
    private void animateCameraIfNeeded() {
        SISLog.d(TAG, "animateCameraIfNeeded(): isMapLoaded[%b]", mIsMapLoaded);

        // map can only be animated if loaded
        if (mIsMapLoaded) {
            if (mGlobalBoundsBuilder != null &&
                    mGlobalBoundsBuilder.isFinished() &&
                        mGlobalBoundsBuilder.hasPoints()) {

                // Once any item has been clicked, cp is non-null and wins over fitting the bounds.
                if (cp == null)
                    mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(
                                mGlobalBoundsBuilder.create(),
                                POLYGOON_PADDING));
                else
                    mGoogleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cp));
                // Animate the camera only once.
                mGlobalBoundsBuilder = null;
            }
        }
    }

    /**
     * Only shows a fixed toast; the item is not used.
     */
    public void onMapItemImagesRequested(SISMapItem mapItem) {

        Toast.makeText(activity, "onMapItemImagesRequestedNotImplemented", Toast.LENGTH_SHORT).show();
    }


    // ------------------ Options Menu -------------------//
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The dialog builder is created on a worker thread and shown on the UI thread; the method
        // returns the superclass result either way.
        if (item.getItemId() == R.id.action_options) {

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        MapFilterDialog mapFilterDialog;
                        mapFilterDialog = new MapFilterDialog(activity, mMapFilter);

                        // get Builder
                        final AlertDialog.Builder builder = mapFilterDialog.createInstance();
                        // show it in main UI thread

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                builder.show();
                            }
                        });
                    }
                }).start();
        }

        return super.onOptionsItemSelected(item);
    }

    // draws the given zones as filled polygons with their exclusion zones as holes
    private void showZones(List<SISZone> zones, int fillColor) {
        if (zones != null) {
            for (SISZone zone : zones) {
                PolygonOptions polygonOptions = new PolygonOptions();
                // Outlines and exclusion zones arrive as encoded polylines and are decoded to
                // coordinate lists.
                List<LatLng> outline = SISPolylineDecoder.decode(zone.getOutline());
                polygonOptions.addAll(outline);
                // Zero stroke width draws the fill with no border.
                polygonOptions.strokeWidth(0.0f);
                polygonOptions.fillColor(fillColor);

                List<String> exclusionZones = zone.getExclusionZones();
                if (exclusionZones != null) {
                    for (String exclusionZone : exclusionZones) {
                        // Each exclusion zone becomes a hole cut out of the filled outline.
                        polygonOptions.addHole(SISPolylineDecoder.decode(exclusionZone));
                    }
                }

                mGoogleMap.addPolygon(polygonOptions);

                // The local copy is checked for null before use, because animateCameraIfNeeded may
                // set the field to null once the camera has moved.
                for (LatLng point : outline) {
                    BoundsBuilder boundsBuilder = mGlobalBoundsBuilder;
                    if (boundsBuilder != null) {
                        boundsBuilder.include(point);
                    }
                }
            }
        }
    }

    /**
     * Draws a session's zones in the primary color with alpha 100 of 255, about 39 percent opaque;
     * a null session draws nothing.
     */
    private void showSession(SISTeamSession session) {
        if (session == null) {
            return;
        }
        int color = ContextCompat.getColor(activity, R.color.colorPrimary);
        int transparentColor = Color.argb(100, Color.red(color), Color.green(color), Color.blue(color));
        showZones(session.getZones(), transparentColor);
    }

    /**
     * Only elements that handle clicks themselves are hit-tested; the first hit is reported to the
     * mapping library, opens the dialog and ends the search.
     */
    @Override
    public void onMapClick(LatLng latLng) {
        synchronized (mMapElementsLock) {

            for (MapElement element : mMapElements) {
                if (element.isHandlingClicksInternally()) {
                    boolean isHit = element.isHit(mGoogleMap, latLng);

                    if (isHit) {
                        mMappingLibrary.userQueriedMapItemInfo(element.getSISMapItem());
                        onMapItemClicked(element.getSISMapItem());
                        break;
                    }
                }
            }
        }
    }

    // -------------------- GoogleMapOnMarkerClickListener -----------------------

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Markers are matched by id; returning true consumes the click so Google Maps skips its
        // default marker behavior, and returning false for an unknown marker keeps it.
        synchronized (mMapElementsLock) {
            if (mMapElements != null) {
                for (MapElement element : mMapElements) {
                    if (element instanceof MarkerMapElement) {
                        MarkerMapElement markerMapElement = (MarkerMapElement) element;
                        if (marker.getId().equals(markerMapElement.getMarkerId())) {
                            mMappingLibrary.userQueriedMapItemInfo(element.getSISMapItem());
                            onMapItemClicked(element.getSISMapItem());
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }

    // ---------------------------- Helper Classes -----------------------------//

    private class BoundsBuilder {

        /**
         * Wraps LatLngBounds.Builder with finished and has-points flags; every method is
         * synchronized because the worker thread includes points while the UI thread reads the
         * flags.
         */
        private LatLngBounds.Builder mBuilder;
        private boolean mIsFinished;
        private boolean mHasPoints;

        public BoundsBuilder() {
            mBuilder = new LatLngBounds.Builder();
            mIsFinished = false;
            mHasPoints = false;
        }

        public synchronized void include(LatLng newPoint) {
            mBuilder.include(newPoint);
            mHasPoints = true;
        }

        /**
         * Callers check isFinished first, since building before setFinished throws.
         */
        public synchronized LatLngBounds create() {
            if (!mIsFinished) {
                throw new IllegalAccessError("Building not completed");
            }
            return mBuilder.build();
        }

        public synchronized boolean isFinished() {
            return mIsFinished;
        }

        public synchronized boolean hasPoints() {
            return mHasPoints;
        }

        public synchronized void setFinished() {
            mIsFinished = true;
        }
    }


    // ------------------ Handle Framework Initialization ---------------------//

    private OnInitializationDoneListener getOnInitializationDoneListner() {
        // Created once and reused, so each onMapReady hands the framework the same listener. On OK
        // it fetches the mapping library once, subscribes to its data events and rebuilds; any
        // other status is only logged.
        if (mOnInitializationDoneListner == null) {
            mOnInitializationDoneListner = new OnInitializationDoneListener() {

                @Override
                public void onInitializationDone(SISStatus status) {
                    SISLog.d(TAG, "onInitializationDone(): initializationStatus[%s]", status.toString());

                    // update Map Data
                    if (status == SISStatus.OK) {
                        if (mMappingLibrary == null) {
                            mMappingLibrary = SISMappingSFLLibrary.getInstance(getSISActivity());
                        }
                        // register Map data updates
                        mMappingLibrary.registerOnSISMappingSFLListener(getOnSISMappingSFLListener());
                        // trigger map update
                        updateMapItems();
                    }
                }
            };
        }

        return mOnInitializationDoneListner;
    }

    // ----------------- Handle Map Update --------------------//

    private OnSISMappingSFLListener getOnSISMappingSFLListener() {
        // Created once and reused. Only new map data and new dynamic POI data trigger a rebuild;
        // the other callbacks log or do nothing.
        if (mOnSISMappingSFLListener == null) {
            mOnSISMappingSFLListener = new OnSISMappingSFLListener() {

                @Override
                public void onSISMapInfoChanged(Double dataTransfer, int mapItemTotalCount) {
                    SISLog.d(TAG, "onSISMapInfoChanged");
                }

                @Override
                public void onSISNewMapData() {
                    SISLog.d(TAG, "onSISNewMapData");
                    updateMapItems();
                }

                @Override
                public void onSISNewDynamicPoiData() {
                    SISLog.d(TAG, "onSISNewDynamicPoiData");
                    updateMapItems();
                }

                @Override
                public void onSISMapExponentialBackoffAction(SISMappingExponentialBackoffAction action) {
                    SISLog.d(TAG, "onSISMapExponentialBackoffAction");
                }

                @Override
                public void onSISMapStatisticsEnabled() {
                }

                @Override
                public void onSISMapStatisticsDisabled() {
                }

                @Override
                public void onSISMapStatisticsUploadSuccess() {
                }

                @Override
                public void onSISMapStatisticsUploadFailed() {
                }
            };
        }

        return mOnSISMappingSFLListener;
    }

    private MapFilter.OnFilterStateChangeListener getFilterStateChangeListener () {
        // Created once; every filter change triggers a full rebuild.
        if (mFilterStateChangeListener == null) {

            mFilterStateChangeListener = new MapFilter.OnFilterStateChangeListener() {
                @Override
                public void onFilterStateChaned(MapFilter mapFilter) {
                            updateMapItems();

                }
            };

        }
        return mFilterStateChangeListener;
    }

}
