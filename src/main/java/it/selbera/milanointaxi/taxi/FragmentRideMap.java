/*
 * Map fragment that shows the taxi position, a gathering point and a route line. Callers set state
 * through onTaxiLocationChange and onDirectionsDataChange, and each call redraws everything
 * through onRefreshMap, which does nothing until onMapReady has stored the map. When the map is
 * not following the taxi, the camera is fitted to the bounds of all drawn points. If the map has
 * not been laid out yet, that camera move is retried on the next global layout pass.
 */
package it.selbera.milanointaxi.taxi;

import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import it.selbera.milanointaxi.taxi.api.DirectionsData;

public class FragmentRideMap extends SupportMapFragment implements OnMapReadyCallback {

	// ---------------------------------------------------------------------------
	private GoogleMap mMap;
	private LatLng mGatheringLocation;
	private LatLng mTaxiLocation;
	/**
	 * When true, the camera follows the taxi and fitting the camera to the bounds is skipped.
	 */
	private boolean mCenterOnTaxi;
	private DirectionsData mDirectionsData;
	private Marker mGatheringMarker;
	private Marker mTaxiMarker;
	private Polyline mPolyline;

	// -------------------------------------------------------------------------
	public static final FragmentRideMap newInstance() {

		return new FragmentRideMap();
	}

	// -------------------------------------------------------------------------
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Every field is reset so a recreated fragment starts with no map and no overlays.
		// getMapAsync later delivers the map to onMapReady.
		mMap = null;
		mGatheringLocation = null;
		mTaxiLocation = null;
		mCenterOnTaxi = false;
		mDirectionsData = null;
		mGatheringMarker = null;
		mTaxiMarker = null;
		mPolyline = null;

		getMapAsync(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = super.onCreateView(inflater, container, savedInstanceState);
		// A transparent, full-size FrameLayout is added on top of the map inside the map's root
		// view. The cast assumes the superclass returns a ViewGroup.
		FrameLayout frameLayout = new FrameLayout(getActivity());
		frameLayout.setBackgroundColor(
				ContextCompat.getColor(getContext(), android.R.color.transparent));
		((ViewGroup) view).addView(frameLayout, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		return view;
	}

	// -------------------------------------------------------------------------
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);
	}

	// -------------------------------------------------------------------------
	@Override
	public void onMapReady(GoogleMap map) {

		mMap = map;
		mMap.setMyLocationEnabled(false);

		mMap.getUiSettings().setMapToolbarEnabled(false);

		// If no taxi location has arrived yet, the application's last known location is used for
		// both the camera target and the first marker.
		if (mTaxiLocation == null)
			mTaxiLocation = ApplicationMilanoInTaxi.getLocation();

		CameraPosition cameraPosition = new CameraPosition.Builder()
				.target(mTaxiLocation)
				.zoom(15) // Sets the zoom
				.build(); // Creates a CameraPosition from the builder

		// onMapReady draws only this marker. A gathering point or route stored before the map was
		// ready appears on the next change call, which runs onRefreshMap.
		mTaxiMarker = mMap.addMarker(new MarkerOptions()
				.position(mTaxiLocation)
				.icon(BitmapDescriptorFactory
						.fromResource(R.drawable.marker_taxi)));

		mMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
	}

	// -------------------------------------------------------------------------
	public void onTaxiLocationChange(LatLng mapLocation, boolean centerOnTaxi) {

		mTaxiLocation = mapLocation;
		mCenterOnTaxi = centerOnTaxi;

		onRefreshMap();
	}

	// -------------------------------------------------------------------------
	public void onDirectionsDataChange(LatLng gatheringLocation, DirectionsData directionsData) {

		mGatheringLocation = gatheringLocation;
		mDirectionsData = directionsData;

		onRefreshMap();
	}

	// -------------------------------------------------------------------------
	public void onRefreshMap() {

		// An update that arrives before the map is ready is only stored in the fields.
		if (mMap == null)
			return;

		// Each refresh removes all previous overlays before redrawing them, so markers and lines
		// never pile up.
		if (mPolyline != null) {
			mPolyline.remove();
			mPolyline = null;
		}

		if (mTaxiMarker != null) {
			mTaxiMarker.remove();
			mTaxiMarker = null;
		}

		if (mGatheringMarker != null) {
			mGatheringMarker.remove();
			mGatheringMarker = null;
		}

		LatLngBounds.Builder builder = new LatLngBounds.Builder();

		if (mTaxiLocation != null) {

			builder.include(mTaxiLocation);

			mTaxiMarker = mMap.addMarker(new MarkerOptions()
					.position(mTaxiLocation)
					.icon(BitmapDescriptorFactory
							.fromResource(R.drawable.marker_taxi)));

			// newLatLng moves only the centre, so the current zoom is kept while the camera
			// follows the taxi.
			if (mCenterOnTaxi) {
				mMap.animateCamera(CameraUpdateFactory.newLatLng(mTaxiLocation));
			}
		}

		if (mGatheringLocation != null) {

			builder.include(mGatheringLocation);

			mGatheringMarker = mMap.addMarker(new MarkerOptions()
					.position(mGatheringLocation)
					.icon(BitmapDescriptorFactory
							.fromResource(R.drawable.marker_gathering)));
		}

		if (mDirectionsData != null) {

			PolylineOptions polylineOptions = new PolylineOptions()
					.width(3)
					.color(Color.BLUE);

			// Every route point extends the bounds, so the fitted camera covers the whole route
			// and not just its two ends.
			for (LatLng point : mDirectionsData.Route) {

				polylineOptions.add(point);
				builder.include(point);
			}

			mPolyline = mMap.addPolyline(polylineOptions);
		}

		if (!mCenterOnTaxi) {
			final LatLngBounds bounds = builder.build();
			// If only one point was included, for example just the taxi at one position, the
			// northeast and southwest corners are equal and no fitting is done.
			if (!bounds.northeast.equals(bounds.southwest))
				moveCamera(bounds);
		}

	}

	// -------------------------------------------------------------------------
	private void moveCamera(final LatLngBounds bounds)
	{
		try
		{
			// The 20dp padding is converted to pixels, so at a density of 2.0 it becomes 40 px.
			final int padding = (int) TypedValue
					.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
							20, getResources().getDisplayMetrics());

			// newLatLngBounds without a size throws IllegalStateException while the map view has
			// no layout yet. The catch below defers the move until after layout.
			mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(
					bounds, padding));
		}
		catch (IllegalStateException e)
		{
			moveCameraOnGlobalLayoutListener(bounds);
		}
	}

	// -------------------------------------------------------------------------
	private void moveCameraOnGlobalLayoutListener(final LatLngBounds bounds)
	{
		try
		{
			// The map view is found through the activity's fragment id R.id.fragment_ride_map. Any
			// failure here, such as a detached fragment or a missing view, is swallowed, and the
			// camera simply stays where it is.
			final View view = getActivity().getSupportFragmentManager()
					.findFragmentById(R.id.fragment_ride_map)
					.getView();
			if (view.getViewTreeObserver().isAlive())
			{
				view.getViewTreeObserver().addOnGlobalLayoutListener(
						new ViewTreeObserver.OnGlobalLayoutListener()
						{
							@Override
							public void onGlobalLayout()
							{
								// The listener removes itself first, so it runs only once. If the
								// retried move fails again, moveCamera registers a new listener.
								view.getViewTreeObserver()
										.removeOnGlobalLayoutListener(this);

								moveCamera(bounds);
							}
						});
			}
		}
		catch (Exception e)
		{
			// do nothing
		}
	}

}
