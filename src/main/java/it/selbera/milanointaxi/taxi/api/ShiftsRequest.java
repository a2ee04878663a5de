/*
 * Request body for fetching shifts, holding only the driver id plus channel type and language.
 */
package it.selbera.milanointaxi.taxi.api;

import it.selbera.milanointaxi.taxi.ApplicationMilanoInTaxi;

import java.util.Locale;

public class ShiftsRequest {

    public final String ChannelType = ApplicationMilanoInTaxi.getChannelType();
    public final String LanguageId = Locale.getDefault().getLanguage();

    public final int DriverId;

    public ShiftsRequest(int driverId) {
        DriverId = driverId;
    }
}
