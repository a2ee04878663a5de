/*
 * Flattens a successful directions exchange into one object. The endpoints come from the request,
 * and distance, duration, their display texts and the decoded path come from the response's first
 * route and first leg.
 */
package it.selbera.milanointaxi.taxi.api;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

public class DirectionsData {
    public LatLng Origin;
    public LatLng Destination;
    public int Distance;
    public int Duration;
    public String DistanceText;
    public String DurationText;
    public ArrayList<LatLng> Route;

    public DirectionsData(DirectionsRequest request, DirectionsResponse response) {
        Origin = request.Origin;
        Destination = request.Destination;
        Distance = response.getDistance();
        Duration = response.getDuration();
        DistanceText = response.getDistanceText();
        DurationText = response.getDurationText();
        Route = response.getPath();
    }
}
