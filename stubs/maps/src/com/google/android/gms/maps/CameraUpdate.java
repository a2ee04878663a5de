// Stand-in for the Google Maps SDK: plain Java, keeps its state so the screens can be read back, draws nothing.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/** A camera move: the new target, and the new zoom or null to keep the current one. */
public final class CameraUpdate {
    final LatLng mTarget;
    final Float mZoom;

    CameraUpdate(LatLng target, Float zoom) {
        mTarget = target;
        mZoom = zoom;
    }
}
