// Stand-in for the Google Maps SDK: plain Java, keeps its state so the screens can be read back, draws nothing.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final List<LatLng> mPoints;
    private final List<Polyline> mMapPolylines;

    /** Made by GoogleMap.addPolyline; mapPolylines is the map's list, which remove() takes it out of. */
    public Polyline(PolylineOptions options, List<Polyline> mapPolylines) {
        mPoints = new ArrayList<>(options.mPoints);
        mMapPolylines = mapPolylines;
    }

    public List<LatLng> getPoints() {
        return mPoints;
    }

    public void remove() {
        mMapPolylines.remove(this);
    }
}
