/*
 * Request body for the new-ride call, carrying driver and session ids and two message counters.
 * Each instance also records the channel type and the device language at the moment it is built.
 */
package it.selbera.milanointaxi.taxi.api;

import it.selbera.milanointaxi.taxi.ApplicationMilanoInTaxi;

import java.util.Locale;

public class RideNewRequest {

    public final String ChannelType = ApplicationMilanoInTaxi.getChannelType();
    /**
     * Field initializers run before the constructor body, so this is the default locale's language
     * code when the object is created, such as "it" for an Italian locale.
     */
    public final String LanguageId = Locale.getDefault().getLanguage();

    public int DriverId;
    public int SessionId;
    public int NewCDMIMessages;
    public int NewDriverMessages;

    public RideNewRequest(int driverId, int sessionId, int newCDMIMessages, int newDriverMessages) {
        DriverId = driverId;
        SessionId = sessionId;
        NewCDMIMessages = newCDMIMessages;
        NewDriverMessages = newDriverMessages;
    }
}
