/*
 * Holds the driver id for a messages query. The constructor also stamps in the app's channel type
 * and the default locale's language code.
 */
package it.selbera.milanointaxi.taxi.api;

import it.selbera.milanointaxi.taxi.ApplicationMilanoInTaxi;

import java.util.Locale;

public class MessagesRequest
{
    public final String ChannelType;
    public final String LanguageId;
    public final int DriverId;

    public MessagesRequest(int driverId)
    {
        ChannelType = ApplicationMilanoInTaxi.getChannelType();
        LanguageId = Locale.getDefault().getLanguage();

        DriverId = driverId;
    }
}
