/*
 * Sent when accepting a ride has timed out. It carries the driver and ride ids and the driver's
 * position, plus the channel type and language code read at construction.
 */
package it.selbera.milanointaxi.taxi.api;

import it.selbera.milanointaxi.taxi.ApplicationMilanoInTaxi;

import java.util.Locale;

public class RideAcceptTimeoutRequest
{
    public final String ChannelType;
    public final String LanguageId;
    public final int DriverId;
    public final int RideId;
    public final double Latitude;
    public final double Longitude;

    public RideAcceptTimeoutRequest(int driverId
            , int rideId
            , double latitude
            , double longitude)
    {
        ChannelType = ApplicationMilanoInTaxi.getChannelType();
        LanguageId = Locale.getDefault().getLanguage();
        DriverId = driverId;
        RideId = rideId;
        Latitude = latitude;
        Longitude = longitude;
    }
}
