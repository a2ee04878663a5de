/*
 * Shows a map with a taxi marker and one marker per zone, whose icon reflects the zone's last
 * queue length. onCreate asks for the map asynchronously, and onMapReady then configures it,
 * places the taxi marker and moves the camera there. Until the map is ready, onTaxiLocationChange
 * only stores the position and onZoneMarkerChange does nothing. Each zone update removes and
 * rebuilds every zone marker and refills a marker-to-zone map that the info window adapter reads
 * by reference when a marker is tapped. Camera listeners record user gestures, which postpone
 * automatic recentring, and redraw zones when the zoom crosses the threshold for exact counts.
 */
package it.selbera.milanointaxi.taxi;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import it.selbera.milanointaxi.taxi.api.MapZone;

import java.text.DecimalFormat;
import java.util.HashMap;

public class ActivityMainMap extends SupportMapFragment implements OnMapReadyCallback, GoogleMap.OnCameraMoveStartedListener, GoogleMap.OnCameraMoveListener {

    /**
     * Latest taxi position; it is set by onTaxiLocationChange even before the map exists, and
     * onMapReady only falls back to the application's stored location when it is still null.
     */
    private LatLng mTaxiLocation;

    private GoogleMap mMap;
    private Marker mTaxiMarker;
    /**
     * Markers drawn for the current zones, index-aligned with the zones array passed to
     * onZoneMarkerChange; null when nothing is drawn.
     */
    private Marker[] mZoneMarker;

    /**
     * The same instance is handed to the info window adapter, so clearing or filling it here
     * directly changes which markers show a zone window.
     */
    private HashMap<Marker, MapZone> mMarkerMap;
    private ZoneMarkerInfoWindowAdapter mZoneMarkerInfoWindowAdapter;

    public static final ActivityMainMap newInstance() {
        ActivityMainMap f = new ActivityMainMap();
        return f;
    }

    /**
     * Wall-clock milliseconds of the last camera move started by a user gesture; 0 means none yet,
     * so the elapsed-time check in onTaxiLocationChange passes on the first update.
     */
    private long mLastGesture;
    /**
     * Last zones and threshold are kept so onCameraMove can rebuild the markers with the other
     * icon set without a new update.
     */
    private MapZone[] mLastZones;
    private float mLastZonesCountMinZoom;
    /**
     * Whether the current markers use exact-count icons, i.e. the zoom was at or above the
     * threshold when they were drawn.
     */
    private boolean mLastZonesHasCount;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mMap = null;

        mTaxiLocation = null;
        mTaxiMarker = null;
        mZoneMarker = null;

        // Created before the adapter because the adapter keeps this exact reference.
        mMarkerMap = new HashMap<>();
        mZoneMarkerInfoWindowAdapter = new ZoneMarkerInfoWindowAdapter(getActivity(), mMarkerMap);

        mLastGesture = 0;
        mLastZones = null;
        mLastZonesCountMinZoom = 0;
        mLastZonesHasCount = false;

        // onMapReady runs later; every method here checks mMap for null to cover calls made before
        // then.
        getMapAsync(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = super.onCreateView(inflater, container, savedInstanceState);

        //Transparent overlay on top of the map view
        FrameLayout frameLayout = new FrameLayout(getActivity());
        frameLayout.setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.transparent));
        ((ViewGroup) view).addView(frameLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {

        mMap = googleMap;

        mMap.setMyLocationEnabled(false);

        UiSettings settings = mMap.getUiSettings();

        settings.setMapToolbarEnabled(false);

        // Gives zone markers the custom statistics window; the adapter returns null for the taxi
        // marker.
        mMap.setInfoWindowAdapter(mZoneMarkerInfoWindowAdapter);
        mMap.setOnCameraMoveStartedListener(this);
        mMap.setOnCameraMoveListener(this);

        // A location delivered through onTaxiLocationChange before the map was ready takes
        // precedence over the stored application location.
        if (mTaxiLocation == null) {
            mTaxiLocation = ApplicationMilanoInTaxi.getLocation();
        }

        // The first view jumps without animation to zoom level 15, centred on the taxi.
        CameraPosition cameraPosition = new CameraPosition.Builder().target(mTaxiLocation).zoom(15).build();

        mTaxiMarker = mMap.addMarker(new MarkerOptions()
                .position(mTaxiLocation)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_taxi))
        );

        mMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    }

    @Override
    public void onCameraMoveStarted(int reason) {
        // Only user gestures are timestamped, so the animateCamera call in onTaxiLocationChange
        // never postpones its own later recentring.
        if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) {
            mLastGesture = System.currentTimeMillis();
        }
    }

    @Override
    public void onCameraMove() {
        if (mMap!=null && mLastZones!=null) {
            // Rebuilds only when the zoom crosses the threshold; e.g. with threshold 14, markers
            // drawn at 13.5 (no counts) are rebuilt when the zoom reaches 14.2, but zooming
            // further to 16 triggers nothing.
            if ((mMap.getCameraPosition().zoom >= mLastZonesCountMinZoom) != mLastZonesHasCount) {
                onZoneMarkerChange(mLastZones, mLastZonesCountMinZoom);
            }
        }
    }

    /**
     * Moves the taxi marker and recentres the camera unless the user moved the map by gesture
     * within the last zoomToMarkerAfterSeconds seconds.
     */
    public void onTaxiLocationChange(LatLng latLng, int zoomToMarkerAfterSeconds) {

        mTaxiLocation = latLng;

        if (mMap != null) {

            // mTaxiMarker is non-null here because a non-null mMap means onMapReady already added
            // it.
            mTaxiMarker.remove();

            mTaxiMarker = mMap.addMarker(new MarkerOptions()
                    .position(mTaxiLocation)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_taxi))
            );

            // With a 10 s delay and a gesture 4 s ago, 4000 is not greater than 10000, so the
            // camera stays; 12 s after the gesture it recentres, and the long multiply avoids int
            // overflow.
            if (System.currentTimeMillis()-mLastGesture > zoomToMarkerAfterSeconds*1000L) {
                mMap.animateCamera(CameraUpdateFactory.newLatLng(mTaxiLocation));
            }
        }

    }

    /**
     * Replaces all zone markers with one per entry of zones, choosing exact-count icons at or
     * above countMinZoom and bucketed icons below it.
     */
    public void onZoneMarkerChange(MapZone[] zones, float countMinZoom) {
        if (mMap != null) {

            // Old markers are removed from the map before the array is dropped; otherwise they
            // would stay visible with no reference left to remove them.
            if (mZoneMarker != null) {
                for (int i = 0; i<mZoneMarker.length; i++) {
                    mZoneMarker[i].remove();
                }
            }
            mZoneMarker = null;

            // Emptied together with the markers so the adapter never finds a zone for a removed
            // marker.
            mMarkerMap.clear();

            mLastZones = zones;
            mLastZonesCountMinZoom = countMinZoom;
            // Decides the icon set from the zoom at drawing time; onCameraMove compares against
            // this flag to detect a crossing.
            mLastZonesHasCount = mMap.getCameraPosition().zoom >= mLastZonesCountMinZoom;

            // With null zones all markers are gone and mLastZones is null, so onCameraMove stops
            // redrawing.
            if (zones != null) {

                mZoneMarker = new Marker[zones.length];

                for (int i = 0; i<zones.length; i++) {

                    MapZone zone = zones[i];
                    int markerresource = 0;
                    // A zone with no last queue length is drawn as an empty queue.
                    int lastQueueLength = zone.LastQueueLength == null ? 0 : zone.LastQueueLength;

                    // Exact mode has one icon per queue length from 0 to 30; every other value
                    // falls to the default icon.
                    if (mLastZonesHasCount) {
                        switch (lastQueueLength) {
                            case 0:
                                markerresource = R.drawable.marker_zone_0;
                                break;
                            case 1:
                                markerresource = R.drawable.marker_zone_1;
                                break;
                            case 2:
                                markerresource = R.drawable.marker_zone_2;
                                break;
                            case 3:
                                markerresource = R.drawable.marker_zone_3;
                                break;
                            case 4:
                                markerresource = R.drawable.marker_zone_4;
                                break;
                            case 5:
                                markerresource = R.drawable.marker_zone_5;
                                break;
                            case 6:
                                markerresource = R.drawable.marker_zone_6;
                                break;
                            case 7:
                                markerresource = R.drawable.marker_zone_7;
                                break;
                            case 8:
                                markerresource = R.drawable.marker_zone_8;
                                break;
                            case 9:
                                markerresource = R.drawable.marker_zone_9;
                                break;
                            case 10:
                                markerresource = R.drawable.marker_zone_10;
                                break;
                            case 11:
                                markerresource = R.drawable.marker_zone_11;
                                break;
                            case 12:
                                markerresource = R.drawable.marker_zone_12;
                                break;
                            case 13:
                                markerresource = R.drawable.marker_zone_13;
                                break;
                            case 14:
                                markerresource = R.drawable.marker_zone_14;
                                break;
                            case 15:
                                markerresource = R.drawable.marker_zone_15;
                                break;
                            case 16:
                                markerresource = R.drawable.marker_zone_16;
                                break;
                            case 17:
                                markerresource = R.drawable.marker_zone_17;
                                break;
                            case 18:
                                markerresource = R.drawable.marker_zone_18;
                                break;
                            case 19:
                                markerresource = R.drawable.marker_zone_19;
                                break;
                            case 20:
                                markerresource = R.drawable.marker_zone_20;
                                break;
                            case 21:
                                markerresource = R.drawable.marker_zone_21;
                                break;
                            case 22:
                                markerresource = R.drawable.marker_zone_22;
                                break;
                            case 23:
                                markerresource = R.drawable.marker_zone_23;
                                break;
                            case 24:
                                markerresource = R.drawable.marker_zone_24;
                                break;
                            case 25:
                                markerresource = R.drawable.marker_zone_25;
                                break;
                            case 26:
                                markerresource = R.drawable.marker_zone_26;
                                break;
                            case 27:
                                markerresource = R.drawable.marker_zone_27;
                                break;
                            case 28:
                                markerresource = R.drawable.marker_zone_28;
                                break;
                            case 29:
                                markerresource = R.drawable.marker_zone_29;
                                break;
                            case 30:
                                markerresource = R.drawable.marker_zone_30;
                                break;
                            default:
                                markerresource = R.drawable.marker_zone_30plus;
                                break;
                        }
                    }
                    else {
                        // Zoomed out, lengths are bucketed; e.g. 7 is above 4 and at most 8, so it
                        // gets the 5–8 icon, and 20 gets the 13-plus icon.
                        markerresource =
                                lastQueueLength==0 ? R.drawable.marker_zone_z0 :
                                lastQueueLength<=4 ? R.drawable.marker_zone_z1_4 :
                                lastQueueLength<=8 ? R.drawable.marker_zone_z5_8 :
                                lastQueueLength<=12 ? R.drawable.marker_zone_z9_12 :
                                R.drawable.marker_zone_z13plus;
                    }

                    // The anchor puts the zone coordinate at the horizontal centre of the icon and
                    // 71.875% of its height down, instead of the default bottom centre.
                    mZoneMarker[i] = mMap.addMarker(new MarkerOptions()
                                    .position(new LatLng(zone.Latitude, zone.Longitude))
                                    .icon(BitmapDescriptorFactory.fromResource(markerresource))
                                    .anchor(0.50f, 0.71875f)
                    );

                    // Lets the info window adapter find this zone when the marker is tapped.
                    mMarkerMap.put(mZoneMarker[i], zone);
                }
            }
        }
    }

    /**
     * Info window showing the statistics of a zone marker.
     */
    public static class ZoneMarkerInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
        /**
         * One inflated view is reused for every zone window, and render overwrites its fields each
         * time.
         */
        private final View mView;
        private final Context mContext;

        /**
         * Shows thousands grouping and at most one decimal, e.g. 1234.56 becomes "1,234.6" in the
         * default locale's separators; being static, it is shared by all adapters.
         */
        private static final DecimalFormat mAvgRidesPerHourFormat = new DecimalFormat("#,##0.#");

        private HashMap<Marker, MapZone> mMarkerMap;

        /**
         * The map is kept by reference, so markers added or cleared later by the fragment are seen
         * here.
         */
        public ZoneMarkerInfoWindowAdapter(Context context, HashMap<Marker, MapZone> map) {
            mContext = context;
            // Inflated without a parent because the map, not a view hierarchy, displays it.
            mView = LayoutInflater.from(context).inflate(R.layout.activity_main_marker_zone, null);
            mMarkerMap = map;
        }

        @Override
        public View getInfoWindow(Marker marker) {
            // A marker with no zone, such as the taxi marker, gets no zone window.
            if (mMarkerMap.get(marker) == null) {
                return null;
            }
            // The reused view is filled for this marker before the map draws it.
            render(marker, mView);
            return mView;
        }

        @Override
        public View getInfoContents(Marker marker) {
            // Returning null here means that, for markers where getInfoWindow also returns null,
            // the map uses its default window contents.
            return null;
        }

        private void render(Marker marker, View view) {

            MapZone zone = mMarkerMap.get(marker);

            // Guards against a marker removed from the map between the lookup in getInfoWindow and
            // this call.
            if (zone!=null) {

                ((TextView)view.findViewById(R.id.activity_main_marker_zone_name)).setText(zone.Name);

                ((TextView)view.findViewById(R.id.activity_main_marker_zone_queue_length_last)).setText(
                        zone.LastQueueLength == null ? null : String.format("%1$d", zone.LastQueueLength.intValue())
                );

                ((TextView)view.findViewById(R.id.activity_main_marker_zone_rides_per_hour_avg)).setText(
                        zone.AvgRidesPerHour == null ? null : mAvgRidesPerHourFormat.format(zone.AvgRidesPerHour.doubleValue())
                );

                // The cast to float avoids integer division before rounding to minutes; e.g. 150
                // becomes 2.5, Math.round gives 3, shown as "3'".
                Integer minutesAvgDriverWaitTime = zone.AvgDriverWaitTime == null ? null : Math.round((float) zone.AvgDriverWaitTime/60);

                ((TextView)view.findViewById(R.id.activity_main_marker_zone_driver_wait_time_avg)).setText(
                        minutesAvgDriverWaitTime==null ? null : String.format("%1$d'", minutesAvgDriverWaitTime.intValue())
                );

                // Same conversion as the wait time, e.g. 89 gives 1.48 and rounds to 1, shown as
                // "1'".
                Integer minutesAvgRideDuration = zone.AvgRideDuration == null ? null : Math.round((float) zone.AvgRideDuration/60);

                ((TextView)view.findViewById(R.id.activity_main_marker_zone_ride_duration_avg)).setText(
                        minutesAvgRideDuration==null ? null : String.format("%1$d'", minutesAvgRideDuration.intValue())
                );
            }
        }

        /**
         * Builds text like "1h 2m 5s" from a count of seconds, dropping leading zero units; it
         * returns null for null or negative input.
         */
        private String formatDuration(Integer durationInSeconds) {

            if (durationInSeconds == null) {
                return null;
            }

            int seconds = durationInSeconds;

            if (seconds < 0) {
                return null;
            }

            // E.g. 3725 seconds gives s = 5, m = 62 % 60 = 2 and h = 62 / 60 = 1, so the result is
            // "1h 2m 5s"; 65 gives "1m 5s" and 0 gives "0s".
            int s = seconds % 60;
            int m = (seconds / 60) % 60;
            int h = (seconds / 60) / 60;

            if (h>0) {
                return String.format("%1$dh %2$dm %3$ds", h, m, s);
            }
            else if (m>0) {
                return String.format("%1$dm %2$ds", m, s);
            }

            return String.format("%1$ds", s);
        }
    }

}
