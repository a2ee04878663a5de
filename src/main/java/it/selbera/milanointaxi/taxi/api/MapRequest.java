/*
 * Payload asking for the zone map for a driver, stamped at construction with the channel type and
 * the default-locale language code.
 */
package it.selbera.milanointaxi.taxi.api;

import it.selbera.milanointaxi.taxi.ApplicationMilanoInTaxi;

import java.util.Locale;

public class MapRequest {
    public final String ChannelType;
    public final String LanguageId;
    public final int DriverId;

    public MapRequest(int driverId, boolean online) {
        ChannelType = ApplicationMilanoInTaxi.getChannelType();
        LanguageId = Locale.getDefault().getLanguage();
        DriverId = driverId;
    }
}
