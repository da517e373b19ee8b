/*
 * Draws the zones of a scheduled team session as filled polygons on a Google Map hosted in a
 * MapView, then animates the camera to fit them. The constructors call onCreate on the MapView and
 * request the map asynchronously. When the map arrives, onMapReady stores it and draws the session
 * if one is already set. initMapWithSession either draws at once, when the map is ready, or
 * requests the map once. Each drawing creates a fresh BoundsBuilder, feeds it every zone outline
 * point, marks it finished, then moves the camera to those bounds with padding and drops the
 * builder.
 */
package de.dalnovan.siscommand.helpers;

import android.app.Activity;
import android.graphics.Color;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.PolygonOptions;

import de.dalnovan.sisframework.gpl.sensormanager.SISPolylineDecoder;
import de.dalnovan.sisframework.gpl.sensormanager.SISZone;
import de.dalnovan.sisframework.internal.log.SISLog;
import de.dalnovan.sisframework.sfl.command.data.SISScheduledTeamSession;
import de.dalnovan.sisframework.sfl.command.data.SISTeamSession;

import java.util.List;

@SuppressWarnings("MissingPermission")
public class CommandSessionFragmentMapHelper {


    private static final String TAG = MapFragment.class.getSimpleName() + " [APP]";

    public static final String SESSIONS_DATA = "SESSIONS_DATA";
    public static final String MENU_ITEM_DATA = "MENU_ITEM_DATA";

    private static final float ANCHOR_X = .5f;
    private static final float ANCHOR_Y = .5f;
    private static final long USER_LOCATION_UPDATES_INTERVAL = 1000;

    /**
     * Padding in pixels that newLatLngBounds leaves between the zone bounds and the map edges.
     */
    private static final int POLYGOON_PADDING = 30;
    /**
     * Alpha 100 out of 255 makes the zone fill semi-transparent, so the map stays visible beneath
     * it.
     */
    private static final int COLOR = Color.argb(100, 150, 150, 250);

    /**
     * Null until onMapReady runs, and drawing only happens after it is set.
     */
    private GoogleMap mGoogleMap;
    private Marker mUserPositionMarker;
    private GoogleApiClient mGoogleAPIClient;
    /**
     * The session may be set before the map is ready; onMapReady then draws it.
     */
    private SISScheduledTeamSession mSessions;

    /**
     * Bounds for one drawing pass: created in showMapSession and set to null once the camera has
     * moved.
     */
    private BoundsBuilder mGlobalBoundsBuilder;
    public MapView mMapView;
    /**
     * Stops initMapWithSession from requesting the map a second time while a request is already
     * pending.
     */
    private boolean mMapAsyncRequested = false;
    Activity context;
    OnMapReadyCallback onMapReadyCallback = new OnMapReadyCallback() {
        @Override
        public void onMapReady(GoogleMap googleMap) {

            try {
                mGoogleMap = googleMap;
                // Any NullPointerException raised while initializing or drawing is caught and only
                // logged, so the callback never throws.
                MapsInitializer.initialize(context);
                if (mSessions != null) {
                    showMapSession();
                }
            } catch (NullPointerException e) {
                SISLog.d(getClass().getSimpleName(), e);
            }

        }
    };


    public  CommandSessionFragmentMapHelper(Activity ctx, MapView map) {

        super();
        mMapView = map;
        context = ctx;

        setUpMapIfNeeded();
    }

    public  CommandSessionFragmentMapHelper(SISScheduledTeamSession sessionData,Activity ctx, MapView map) {

        super();
        mMapView = map;
        context = ctx;
           mSessions = sessionData ;
        setUpMapIfNeeded();
    }


    public void setUpMapIfNeeded() {


        if (mMapView != null) {
            // Passes no saved state, so the MapView always starts fresh.
            mMapView.onCreate(null);

            mMapView.getMapAsync(onMapReadyCallback);
            mMapAsyncRequested = true;

        }


    }



    /**
     * If the map is ready, the session is drawn now. If no request is pending, the map is
     * requested. If a request is already pending, the callback will draw the stored session when
     * it arrives.
     */
    public void initMapWithSession(SISScheduledTeamSession sessionData) {
        mSessions = sessionData;
        if (mGoogleMap != null) {
            showMapSession();
        } else if (!mMapAsyncRequested)
        {
            mMapView.getMapAsync(onMapReadyCallback);
            mMapAsyncRequested = true;
        }
    }

    private void showMapSession() {


        if (mSessions != null) {
            // A new builder for each pass keeps the camera bounds limited to the session being
            // drawn.
            mGlobalBoundsBuilder = new BoundsBuilder();



            showSession(mSessions.getSISTeamSession());

            // Must be called before create(), which throws IllegalAccessError on an unfinished
            // builder.
            mGlobalBoundsBuilder.setFinished();
            animateCameraIfNeeded();

        }
    }

    private void animateCameraIfNeeded() {
        SISLog.d(TAG, "animateCameraIfNeeded(): isMapLoaded[%b]");
        try {

            // The point check is needed because LatLngBounds.Builder.build throws
            // IllegalStateException when no point was included, for example when the session has
            // no zones.
            if (mGlobalBoundsBuilder != null && mGlobalBoundsBuilder.isFinished() && mGlobalBoundsBuilder.hasPoints()) {
                mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(mGlobalBoundsBuilder.create(), POLYGOON_PADDING));
                mGlobalBoundsBuilder = null;
            }


        } catch (IllegalStateException e) {
            // The builder stays set when this fails, and the failure is printed and logged instead
            // of propagated.
            e.printStackTrace();
            SISLog.d(getClass().getSimpleName(), e);

        }
    }


    /**
     * Each zone outline is decoded to a polygon, and each encoded exclusion zone becomes a hole in
     * it. Only outline points feed the bounds, since holes lie inside the outline. A null list
     * draws nothing.
     */
    private void showZones(List<SISZone> zones, int color) {
        if (zones != null) {
            for (SISZone zone : zones) {
                PolygonOptions poly = new PolygonOptions();

                List<LatLng> points = SISPolylineDecoder.decode(zone.getOutline());
                poly.addAll(points);
                // Zero width draws no border, only the fill.
                poly.strokeWidth(0);
                poly.fillColor(color);

                List<String> excls = zone.getExclusionZones();
                if (excls != null) {
                    for (String encoded : excls) {
                        poly.addHole(SISPolylineDecoder.decode(encoded));
                    }
                }

                mGoogleMap.addPolygon(poly);

                // Relies on showMapSession having created mGlobalBoundsBuilder before showing any
                // zones.
                for (LatLng p : points) {
                    mGlobalBoundsBuilder.include(p);
                }
            }
        }
    }

    private void showSession(SISTeamSession session) {
        if (session == null) {
            return;
        }

        showZones(session.getZones(), COLOR);

    }


    /**
     * Wraps LatLngBounds.Builder and tracks whether any point was added and whether building is
     * complete. Its methods are synchronized on the instance.
     */
    private class BoundsBuilder {

        private LatLngBounds.Builder mBuilder = new LatLngBounds.Builder();
        private boolean mIsFinished = false;
        private boolean mHasPoints = false;

        public synchronized void include(LatLng point) {
            mBuilder.include(point);
            mHasPoints = true;
        }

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
}
