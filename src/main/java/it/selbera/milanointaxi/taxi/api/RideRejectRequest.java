/*
 * Request body for rejecting a ride: driver id, ride id and a latitude/longitude pair, plus
 * channel type and language fixed at construction.
 */
package it.selbera.milanointaxi.taxi.api;

import it.selbera.milanointaxi.taxi.ApplicationMilanoInTaxi;

import java.util.Locale;

public class RideRejectRequest {

    public final String ChannelType = ApplicationMilanoInTaxi.getChannelType();
    public final String LanguageId = Locale.getDefault().getLanguage();

    public final int DriverId;
    public final int RideId;
    public final double Latitude;
    public final double Longitude;

    public RideRejectRequest(int driverId, int rideId, double latitude, double longitude) {
        DriverId = driverId;
        RideId = rideId;
        Latitude = latitude;
        Longitude = longitude;
    }
}
