// Stand-in for the Google Maps SDK: plain Java, keeps its state so the screens can be read back, draws nothing.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final LatLng mPosition;
    private final BitmapDescriptor mIcon;
    private final List<Marker> mMapMarkers;

    /** Made by GoogleMap.addMarker; mapMarkers is the map's list, which remove() takes it out of. */
    public Marker(MarkerOptions options, List<Marker> mapMarkers) {
        mPosition = options.mPosition;
        mIcon = options.mIcon;
        mMapMarkers = mapMarkers;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public BitmapDescriptor getIcon() {
        return mIcon;
    }

    public void remove() {
        mMapMarkers.remove(this);
    }
}
