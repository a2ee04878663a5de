/*
 * Carries the email address for a password recovery, with the channel type and the default-locale
 * language code read once when the request is built.
 */
package it.selbera.milanointaxi.taxi.api;

import it.selbera.milanointaxi.taxi.ApplicationMilanoInTaxi;

import java.util.Locale;

public class RecoverPasswordRequest {
    public final String ChannelType;
    public final String LanguageId;
    public final String Email;

    public RecoverPasswordRequest(String email) {
        ChannelType = ApplicationMilanoInTaxi.getChannelType();
        LanguageId = Locale.getDefault().getLanguage();
        Email = email;
    }
}
