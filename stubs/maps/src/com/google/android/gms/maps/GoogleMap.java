// Stand-in for the Google Maps SDK: plain Java, keeps its state so the screens can be read back, draws nothing.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    public interface OnCameraMoveStartedListener {
        int REASON_GESTURE = 1;

        void onCameraMoveStarted(int reason);
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    private final List<Marker> mMarkers = new ArrayList<>();
    private final List<Polyline> mPolylines = new ArrayList<>();
    private final UiSettings mUiSettings = new UiSettings();
    private CameraPosition mCameraPosition = new CameraPosition.Builder().target(new LatLng(0, 0)).zoom(0).build();
    private boolean mMyLocationEnabled;
    private InfoWindowAdapter mInfoWindowAdapter;
    // Nobody touches this map, so no gesture ever starts a camera move.
    private OnCameraMoveStartedListener mOnCameraMoveStartedListener;
    private OnCameraMoveListener mOnCameraMoveListener;

    GoogleMap() {
    }

    public void setMyLocationEnabled(boolean enabled) {
        mMyLocationEnabled = enabled;
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        mInfoWindowAdapter = adapter;
    }

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        mOnCameraMoveStartedListener = listener;
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        mOnCameraMoveListener = listener;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, mMarkers);
        mMarkers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options, mPolylines);
        mPolylines.add(polyline);
        return polyline;
    }

    public CameraPosition getCameraPosition() {
        return mCameraPosition;
    }

    public void moveCamera(CameraUpdate update) {
        mCameraPosition = new CameraPosition.Builder().target(update.mTarget)
                .zoom(update.mZoom == null ? mCameraPosition.zoom : update.mZoom).build();
        if (mOnCameraMoveListener != null) {
            mOnCameraMoveListener.onCameraMove();
        }
    }

    /** Nothing is drawn, so an animation ends where it starts: at once. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    /** The markers on the map, in the order they were added. */
    public List<Marker> getMarkers() {
        return mMarkers;
    }

    /** The polylines on the map, in the order they were added. */
    public List<Polyline> getPolylines() {
        return mPolylines;
    }
}
