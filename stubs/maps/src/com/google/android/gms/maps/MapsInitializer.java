// Stand-in for the Google Maps SDK: plain Java, keeps its state so the screens can be read back, draws nothing.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {

    public enum Renderer { LATEST, LEGACY }

    private MapsInitializer() {
    }

    /** Nothing to load here: the callback hears at once that the requested renderer is in use. */
    public static void initialize(Context context, Renderer renderer, OnMapsSdkInitializedCallback callback) {
        callback.onMapsSdkInitialized(renderer);
    }
}
