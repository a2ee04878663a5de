/*
 * Logout payload naming the driver and session to end, stamped at construction with the channel
 * type and the default-locale language code.
 */
package it.selbera.milanointaxi.taxi.api;

import it.selbera.milanointaxi.taxi.ApplicationMilanoInTaxi;

import java.util.Locale;

public class LogoutRequest {
    public final String ChannelType;
    public final String LanguageId;
    public final int DriverId;
    public final int SessionId;

    public LogoutRequest(int driverId, int sessionId) {
        ChannelType = ApplicationMilanoInTaxi.getChannelType();
        LanguageId = Locale.getDefault().getLanguage();
        DriverId = driverId;
        SessionId = sessionId;
    }
}
