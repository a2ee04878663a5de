/*
 * Request body asking for a shift, with driver id, chosen shift id, an optional SatSunShiftExId, a
 * start Date and an optional first-timeslot flag. Channel type and language are fixed when the
 * object is built.
 */
package it.selbera.milanointaxi.taxi.api;

import it.selbera.milanointaxi.taxi.ApplicationMilanoInTaxi;

import java.util.Date;
import java.util.Locale;

public class ShiftExRequestRequest {

    public final String ChannelType = ApplicationMilanoInTaxi.getChannelType();
    public final String LanguageId = Locale.getDefault().getLanguage();

    public final int DriverId;
    public final int ShiftExId;
    /**
     * Boxed so the request can carry null when no SatSunShiftExId is chosen.
     */
    public final Integer SatSunShiftExId;
    public final Date ShiftExStartDate;

    /**
     * Boolean rather than boolean, so null can be sent when no choice is made.
     */
    public final Boolean ShiftExUseFirstTimeslot;

    public ShiftExRequestRequest(int driverId, int shiftExId, Integer satSunShiftExId,
                                 Date shiftExStartDate, Boolean shiftExUseFirstTimeslot) {
        DriverId = driverId;
        ShiftExId = shiftExId;
        SatSunShiftExId = satSunShiftExId;
        ShiftExStartDate = shiftExStartDate;
        ShiftExUseFirstTimeslot = shiftExUseFirstTimeslot;
    }
}
