/*
 * Request body for listing rides, holding only the driver id plus channel type and language.
 */
package it.selbera.milanointaxi.taxi.api;

import it.selbera.milanointaxi.taxi.ApplicationMilanoInTaxi;

import java.util.Locale;

public class RidesRequest {

    public final String ChannelType = ApplicationMilanoInTaxi.getChannelType();
    public final String LanguageId = Locale.getDefault().getLanguage();

    public final int DriverId;

    public RidesRequest(int driverId) {
        DriverId = driverId;
    }
}
