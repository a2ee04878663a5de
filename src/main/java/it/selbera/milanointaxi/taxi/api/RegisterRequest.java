/*
 * Registration data: fiscal code, PIN, email and Force flag. The constructor adds the channel
 * type, the default-locale language code and the device SIM serial number.
 */
package it.selbera.milanointaxi.taxi.api;

import it.selbera.milanointaxi.taxi.ApplicationMilanoInTaxi;

import java.util.Locale;

public class RegisterRequest {
    public final String ChannelType;
    public final String LanguageId;
    public final String FiscalCode;
    /**
     * Held as an int, so a PIN with leading zeros such as 0123 is carried as 123.
     */
    public final int Pin;
    public final String Email;
    public final String SimSerialNumber;
    public final boolean Force;

    public RegisterRequest(String fiscalCode, int pin, String email, boolean force) {
        ChannelType = ApplicationMilanoInTaxi.getChannelType();
        LanguageId = Locale.getDefault().getLanguage();
        FiscalCode = fiscalCode;
        Pin = pin;
        Email = email;
        // Read from the application when the request is built, not passed in by the caller.
        SimSerialNumber = ApplicationMilanoInTaxi.getSIMSerialNumber();
        Force = force;
    }
}
