/*
 * Sent when a driver accepts a ride. It carries the driver and ride ids, the driver's position and
 * optional distance and duration figures. The constructor adds the channel type and the
 * default-locale language code.
 */
package it.selbera.milanointaxi.taxi.api;

import it.selbera.milanointaxi.taxi.ApplicationMilanoInTaxi;

import java.util.Locale;

public class RideAcceptRequest
{
    public final String ChannelType;
    public final String LanguageId;
    public final int DriverId;
    public final int RideId;
    /**
     * Distance, Duration and DurationDriver are Integer and may be null when no figure is known.
     * The coordinates are primitives and always hold a value.
     */
    public final Integer Distance;
    public final Integer Duration;
    public final double Latitude;
    public final double Longitude;
    public final Integer DurationDriver;

    public RideAcceptRequest(int driverId
            , int rideId
            , Integer distance
            , Integer duration
            , double latitude
            , double longitude
            , Integer durationDriver)
    {
        ChannelType = ApplicationMilanoInTaxi.getChannelType();
        LanguageId = Locale.getDefault().getLanguage();
        DriverId = driverId;
        RideId = rideId;
        Distance = distance;
        Duration = duration;
        Latitude = latitude;
        Longitude = longitude;
        DurationDriver = durationDriver;
    }
}
