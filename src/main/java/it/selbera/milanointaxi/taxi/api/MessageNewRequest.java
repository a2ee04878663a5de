/*
 * Payload sending a new text message from a driver, stamped at construction with the channel type
 * and the default-locale language code; the text is passed through unchanged.
 */
package it.selbera.milanointaxi.taxi.api;

import it.selbera.milanointaxi.taxi.ApplicationMilanoInTaxi;

import java.util.Locale;

public class MessageNewRequest {
    public final String ChannelType;
    public final String LanguageId;
    public final int DriverId;
    public final String MessageText;

    public MessageNewRequest(int driverId, String messageText) {
        ChannelType = ApplicationMilanoInTaxi.getChannelType();
        LanguageId = Locale.getDefault().getLanguage();
        DriverId = driverId;
        MessageText = messageText;
    }
}
