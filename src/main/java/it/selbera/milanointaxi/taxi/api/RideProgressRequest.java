/*
 * Request body for reporting progress on a ride, with driver, session and ride ids and a Progress
 * value. Channel type and language are filled in at construction.
 */
package it.selbera.milanointaxi.taxi.api;

import it.selbera.milanointaxi.taxi.ApplicationMilanoInTaxi;

import java.util.Locale;

public class RideProgressRequest {

    public final String ChannelType = ApplicationMilanoInTaxi.getChannelType();
    public final String LanguageId = Locale.getDefault().getLanguage();

    public final int DriverId;
    public final int SessionId;
    public final int RideId;
    public final Progress Progress;

    public RideProgressRequest(int driverId, int sessionId, int rideId, Progress progress) {
        DriverId = driverId;
        SessionId = sessionId;
        RideId = rideId;
        Progress = progress;
    }
}
