/*
 * Holds the two endpoints of a directions query and formats each as a "latitude,longitude" string.
 * The service URL can be overridden with a system property and otherwise falls back to the
 * built-in default.
 */
package it.selbera.milanointaxi.taxi.api;

import com.google.android.gms.maps.model.LatLng;

public class DirectionsRequest {
    public static final String API_URL = System.getProperty("milanointaxi.directions.url", "http://maps.googleapis.com/maps/api/directions/json");

    public LatLng Origin;
    public LatLng Destination;

    public DirectionsRequest(LatLng origin, LatLng destination) {
        Origin = origin;
        Destination = destination;
    }

    /**
     * Uses Double.toString for each part, so the point (45.5, 9.2) becomes "45.5,9.2".
     */
    public static String getLatLngValue(LatLng latLng) {
        return Double.toString(latLng.latitude) + "," + Double.toString(latLng.longitude);
    }

    public String getOriginValue() {
        return getLatLngValue(Origin);
    }

    public String getDestinationValue() {
        return getLatLngValue(Destination);
    }
}
