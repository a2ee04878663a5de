// Stand-in for the Google Maps SDK: plain Java, keeps its state so the screens can be read back, draws nothing.
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean mMapToolbarEnabled = true;

    UiSettings() {
    }

    public void setMapToolbarEnabled(boolean enabled) {
        mMapToolbarEnabled = enabled;
    }
}
