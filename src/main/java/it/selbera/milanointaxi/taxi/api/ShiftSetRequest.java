/*
 * Request body for setting a shift, holding the driver id and the chosen shift id plus channel
 * type and language.
 */
package it.selbera.milanointaxi.taxi.api;

import it.selbera.milanointaxi.taxi.ApplicationMilanoInTaxi;

import java.util.Locale;

public class ShiftSetRequest {

    public final String ChannelType = ApplicationMilanoInTaxi.getChannelType();
    public final String LanguageId = Locale.getDefault().getLanguage();

    public final int DriverId;
    public final int ShiftId;

    public ShiftSetRequest(int driverId, int shiftId) {
        DriverId = driverId;
        ShiftId = shiftId;
    }
}
