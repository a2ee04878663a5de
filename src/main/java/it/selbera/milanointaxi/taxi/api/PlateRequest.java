/*
 * Pairs a driver id with a plate for the server. The channel type and the default-locale language
 * code are taken once, when the request is built.
 */
package it.selbera.milanointaxi.taxi.api;

import it.selbera.milanointaxi.taxi.ApplicationMilanoInTaxi;

import java.util.Locale;

public class PlateRequest
{
    public final String ChannelType;
    public final String LanguageId;
    public final int DriverId;
    public final String Plate;

    public PlateRequest(int driverId, String plate)
    {
        ChannelType = ApplicationMilanoInTaxi.getChannelType();
        LanguageId = Locale.getDefault().getLanguage();
        DriverId = driverId;
        Plate = plate;
    }
}
