/*
 * Request body reporting that a ride was not found. It carries the driver id, the ride id and a
 * latitude/longitude pair, with channel type and language set when the object is built.
 */
package it.selbera.milanointaxi.taxi.api;

import it.selbera.milanointaxi.taxi.ApplicationMilanoInTaxi;

import java.util.Locale;

public class RideNotFoundRequest
{
    public final String ChannelType = ApplicationMilanoInTaxi.getChannelType();
    public final String LanguageId = Locale.getDefault().getLanguage();

    public final int DriverId;
    public final int RideId;
    public final double Latitude;
    public final double Longitude;

    public RideNotFoundRequest(int driverId, int rideId, double latitude, double longitude) {
        DriverId = driverId;
        RideId = rideId;
        Latitude = latitude;
        Longitude = longitude;
    }
}
