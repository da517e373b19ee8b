/*
 * Draws the zones of a list of team sessions as filled polygons on a Google map and moves the
 * camera to fit them. The list comes in through the fragment arguments set by newInstance.
 * onCreateView reads the list, creates the MapView and requests the map asynchronously. Once the
 * map is ready and fine location permission is granted, the map-loaded callback draws every
 * session's zones and collects their outline points in a BoundsBuilder. It then animates the
 * camera to those bounds and connects a Play services client for low-power location updates, which
 * onDetach removes again.
 */
package de.dalnovan.siscommand.fragments;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.PolygonOptions;

import de.dalnovan.siscommand.R;
import de.dalnovan.siscommand.ui.main.MainActivity;
import de.dalnovan.sisframework.gpl.sensormanager.SISPolylineDecoder;
import de.dalnovan.sisframework.gpl.sensormanager.SISZone;
import de.dalnovan.sisframework.internal.log.SISLog;
import de.dalnovan.sisframework.sfl.command.data.SISTeamSession;

import java.io.Serializable;
import java.util.List;

public class CommandMapFragment extends BaseFragment
{

	//
	// *************************************************************************
	// Konstanten
	// *************************************************************************
	//

	public static final String SESSIONS_DATA = "SESSIONS_DATA";

	private static final String TAG = MapFragment.class.getSimpleName() + " [APP]";

	/**
	 * Padding in pixels that newLatLngBounds keeps between the zone bounds and the map edges.
	 */
	private static final int POLYGOON_PADDING = 30;

	/**
	 * Milliseconds passed to LocationRequest.setInterval, so 1000 asks for updates about once a
	 * second.
	 */
	private static final long USER_LOCATION_UPDATES_INTERVAL = 1000;

	//
	// *************************************************************************
	// Elementvariable
	// *************************************************************************
	//

	private MapView mMapView;
	/**
	 * Stays null until onMapReady stores the map; setUpMapIfNeeded uses this null check to decide
	 * whether to request it.
	 */
	private GoogleMap mGoogleMap;

	/**
	 * Filled from the arguments in initData; when it is null, the loaded callback draws nothing.
	 */
	private List<SISTeamSession> mSessions;

	/**
	 * Set true only in onMapLoaded; animateCameraIfNeeded refuses to move the camera before that.
	 */
	private boolean mIsMapLoaded;

	/**
	 * Created lazily by requestPassiveLocationUpdates and reset to null by
	 * removePassiveLocationUpdates, so null means no client exists.
	 */
	private GoogleApiClient mGoogleAPIClient;

	/**
	 * A fresh builder is made on each map load and nulled once the camera has been animated to it.
	 */
	private BoundsBuilder mGlobalBoundsBuilder;

	private GoogleApiClient.OnConnectionFailedListener mOnConnectionFailedListener = new GoogleApiClient.OnConnectionFailedListener() {
		@Override
		public void onConnectionFailed(ConnectionResult connResult)
		{
			SISLog.e(TAG, "onConnectionFailed(): [%s]", connResult);
		}
	};

	private LocationListener mLocationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location)
		{
			// Received locations are only logged; nothing else in this class reads them.
			SISLog.v(TAG, "onLocationChanged(): location[%s]", location.toString());
		}

	};

	private GoogleApiClient.ConnectionCallbacks mConnectionCallbacks = new GoogleApiClient.ConnectionCallbacks() {
		@Override
		public void onConnected(Bundle bundle)
		{
			SISLog.d(TAG, "onConnected()");
			LocationRequest locationRequest = new LocationRequest();
			locationRequest.setInterval(USER_LOCATION_UPDATES_INTERVAL);
			// With PRIORITY_NO_POWER the request triggers no fixes of its own and only receives
			// locations that other clients cause, which is why the updates are called passive.
			locationRequest.setPriority(LocationRequest.PRIORITY_NO_POWER);
			if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
			{
				// Delivering on the main looper runs mLocationListener on the UI thread.
				LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleAPIClient, locationRequest, mLocationListener, Looper.getMainLooper());
			}
		}

		@Override
		public void onConnectionSuspended(int value)
		{
			SISLog.d(TAG, "onDisconnected()");
		}
	};

	private GoogleMap.OnMapLoadedCallback mOnMapLoadedCallback = new GoogleMap.OnMapLoadedCallback() {
		@Override
		public void onMapLoaded()
		{
			// Must be set before animateCameraIfNeeded below, which checks this flag.
			mIsMapLoaded = true;
			// Initialisiere Bounds fuer alle Zonen:
			mGlobalBoundsBuilder = new BoundsBuilder();
			if (mSessions != null)
			{
				for (SISTeamSession teamSession: mSessions)
				{
					showSession(teamSession);
				}
			}
			// Only after all sessions are drawn may create() build the bounds; before this call it
			// throws.
			mGlobalBoundsBuilder.setFinished();
			animateCameraIfNeeded();

			try
			{
				// A NullPointerException while building or connecting the client is logged and
				// swallowed, so the drawn zones stay on screen without location updates.
				requestPassiveLocationUpdates();
			}
			catch (NullPointerException e)
			{
				SISLog.d(getClass().getSimpleName(), e.getMessage());
				e.printStackTrace();
			}

		}
	};

	//
	// *************************************************************************
	// Konstruktor
	// *************************************************************************
	//

	public static CommandMapFragment newInstance(List<SISTeamSession> teamSession)
	{
		final CommandMapFragment fragment = new CommandMapFragment();

		Bundle args = new Bundle();
		// The cast requires the passed list implementation to be Serializable, otherwise a
		// ClassCastException is thrown here.
		args.putSerializable(SESSIONS_DATA, (Serializable)teamSession);
		fragment.setArguments(args);
		return fragment;
	}

	//
	// *************************************************************************
	// Initialisierungsmethoden
	// *************************************************************************
	//
	public void updateToolbar()
	{
		((MainActivity) getActivity()).updateActionBar(true, "ID: " + mSessions.get(0).getId());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_map_main, container, false);
		// Null is passed, so MapView.onCreate never receives the saved instance state.
		initViews(view, null);
		// Must follow initViews because updateToolbar reads mSessions.get(0), so the list needs at
		// least one session.
		updateToolbar();
		return view;
	}

	private void initViews(View v, Bundle savedInstanceState)
	{
		 initData();
		 mMapView = (MapView)v.findViewById(R.id.mapView);
		 // A MapView needs its lifecycle forwarded, starting with onCreate; the overrides below
		 // forward onResume, onPause, onDestroy and onLowMemory.
		 mMapView.onCreate(savedInstanceState);
		 // Manuelles Initialisieren der Karte:
		 setUpMapIfNeeded();
	}

	private void initData()
	{
		mSessions = (List<SISTeamSession>)getArguments().getSerializable(SESSIONS_DATA);
		mIsMapLoaded = false;
	}

	//
	// *************************************************************************
	// Methoden fuer Lifecycle
	// *************************************************************************
	//

	@Override
	public void onResume()
	{
		super.onResume();
		mMapView.onResume();
		// Issues another map request only while mGoogleMap is still null.
		setUpMapIfNeeded();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		mMapView.onPause();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		mMapView.onDestroy();
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
		mMapView.onLowMemory();

	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		// Stops the location updates and drops the client when the fragment leaves its activity.
		removePassiveLocationUpdates();
	}

	//
	// *************************************************************************
	// eigene Methode
	// *************************************************************************
	//

	/**
	 * Richtet die Karte ein. <br>
	 * Es wird anhand von Hooks die aktuelle Position eingerichtet.
	 */
	private void setUpMapIfNeeded()
	{

		if (mGoogleMap == null)
		{
			mMapView.getMapAsync(new OnMapReadyCallback() {

				@Override
				public void onMapReady(GoogleMap googleMap)
				{
					mGoogleMap = googleMap;
					if (mGoogleMap != null)
					{
						// Without the permission the map is kept but no loaded callback is
						// registered, so no zones are drawn and no location client is started.
						if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
						{
							// Prepares the Maps factories such as CameraUpdateFactory, which
							// animateCameraIfNeeded uses later.
							MapsInitializer.initialize(getSISActivity());
							mGoogleMap.setMyLocationEnabled(true);
							mGoogleMap.setOnMapLoadedCallback(mOnMapLoadedCallback);

						}
					}
				}
			});
		}
	}

	private void requestPassiveLocationUpdates()
	{
		// Ensures a single client; further calls do nothing until removePassiveLocationUpdates
		// clears the field.
		if (mGoogleAPIClient == null)
		{
			mGoogleAPIClient =
					new GoogleApiClient.Builder(getActivity()).addApi(LocationServices.API).addConnectionCallbacks(mConnectionCallbacks).addOnConnectionFailedListener(mOnConnectionFailedListener).build();
			mGoogleAPIClient.connect();
		}
	}

	private void removePassiveLocationUpdates()
	{
		SISLog.d(TAG, "removePassiveLocationUpdates()");
		if (mGoogleAPIClient != null)
		{
			// Updates can be removed only through a connected client, but disconnecting and
			// nulling run in every case so the next request builds a new client.
			if (mGoogleAPIClient.isConnected())
			{
				LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleAPIClient, mLocationListener);
			}
			mGoogleAPIClient.disconnect();
			mGoogleAPIClient = null;
		}
	}

	private void animateCameraIfNeeded()
	{
		SISLog.d(TAG, "animateCameraIfNeeded(): isMapLoaded[%b]", mIsMapLoaded);
		if (mIsMapLoaded && mGlobalBoundsBuilder != null)
		{
			// Both checks are needed: create() throws IllegalAccessError before setFinished, and
			// LatLngBounds.Builder.build throws IllegalStateException when no point was included.
			if (mGlobalBoundsBuilder.isFinished() && mGlobalBoundsBuilder.hasPoints())
			{
				mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(mGlobalBoundsBuilder.create(), POLYGOON_PADDING));
				// Discarding the builder turns later calls into no-ops, so the camera fits the
				// zones once per map load.
				mGlobalBoundsBuilder = null;
			}
		}
	}

	/**
	 * Zeigt alle Zonen in der Karte in einer gegebenen Farbe.
	 * 
	 * @param zones
	 *            Die Zonen werden gezeichnet.
	 * @param colorID
	 *            Fuellfarbe der Zonen (ARGB).
	 */
	private void showZones(List<SISZone> zones, int colorID)
	{
		if (zones != null)
		{
			for (SISZone zone: zones)
			{
				PolygonOptions options = new PolygonOptions();
				// The outline is an encoded polyline string; the decoded points feed both the
				// polygon and the camera bounds.
				List<LatLng> zoonePoints = SISPolylineDecoder.decode(zone.getOutline());
				options.addAll(zoonePoints);
				// A zero stroke draws only the translucent fill, without a border.
				options.strokeWidth(0.0f);
				options.fillColor(colorID);
				List<String> exclusionZones = zone.getExclusionZones();
				if (exclusionZones != null)
				{
					for (String exclusionZoneEncoded: exclusionZones)
					{
						List<LatLng> exclusionZonePoints = SISPolylineDecoder.decode(exclusionZoneEncoded);
						// Each decoded exclusion zone becomes a hole cut out of the polygon fill.
						options.addHole(exclusionZonePoints);
					}
				}
				mGoogleMap.addPolygon(options);
				for (LatLng position: zoonePoints)
				{
					// Only outer outline points extend the bounds; holes lie inside the polygon
					// and cannot widen them.
					mGlobalBoundsBuilder.include(position);
				}
			}
		}
	}

	/**
	 * Wraps LatLngBounds.Builder and adds flags telling whether any point was added and whether
	 * collecting is closed, since the wrapped builder offers neither check; every method is
	 * synchronized on the instance.
	 */
	private class BoundsBuilder
	{

		private LatLngBounds.Builder mBuilder;

		private boolean mIsFinished;
		private boolean mHasPoints;

		public BoundsBuilder()
		{
			mBuilder = new LatLngBounds.Builder();
			mIsFinished = false;
			mHasPoints = false;
		}

		public synchronized void include(LatLng latLng)
		{
			mBuilder.include(latLng);
			mHasPoints = true;
		}

		/**
		 * include still adds points after setFinished; create then builds from all points added so
		 * far.
		 */
		public synchronized LatLngBounds create() throws IllegalAccessError
		{
			if (mIsFinished)
			{
				return mBuilder.build();
			}
			else
			{
				throw new IllegalAccessError("Building not completed");
			}
		}

		public synchronized boolean isFinished()
		{
			return mIsFinished;
		}

		public synchronized boolean hasPoints()
		{
			return mHasPoints;
		}

		public synchronized void setFinished()
		{
			mIsFinished = true;
		}
	}

	private void showSession(SISTeamSession teamSession)
	{
		if(teamSession == null)
		{
			return;
		}
		// Without an attached activity the color cannot be resolved, so the session is skipped.
		if (getActivity() != null)
		{
			final int mainColor = ContextCompat.getColor(getActivity(), R.color.colorPrimary);
			// Alpha 100 of 255 makes the fill about 39 percent opaque, so the map shows through;
			// for example, a primary color of 0xFF3F51B5 becomes 0x643F51B5.
			final int colorID =
					Color.argb(100,
							Color.red(mainColor),
							Color.green(mainColor),
							Color.blue(mainColor));
			showZones(teamSession.getZones(), colorID);
		}
	}
	
	@Override
	public boolean isBackButtonVisible()
	{
		return true;
	}
}
