/*
 * Payload reporting a driver's position and availability, stamped at construction with the channel
 * type and the default-locale language code. Latitude and Longitude are boxed, so either can be
 * null.
 */
package it.selbera.milanointaxi.taxi.api;

import it.selbera.milanointaxi.taxi.ApplicationMilanoInTaxi;

import java.util.Locale;

public class LocationRequest {
    public final String ChannelType;
    public final String LanguageId;
    public final int DriverId;
    public final Double Latitude;
    public final Double Longitude;
    public final boolean Available;

    public LocationRequest(int driverId, Double latitude, Double longitude, boolean available) {
        ChannelType = ApplicationMilanoInTaxi.getChannelType();
        LanguageId = Locale.getDefault().getLanguage();
        DriverId = driverId;
        Latitude = latitude;
        Longitude = longitude;
        Available = available;
    }
}
