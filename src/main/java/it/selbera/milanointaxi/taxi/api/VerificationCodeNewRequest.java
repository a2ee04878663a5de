/*
 * Request body for asking a new verification code for an email address, with channel type and
 * language fixed at construction.
 */
package it.selbera.milanointaxi.taxi.api;

import it.selbera.milanointaxi.taxi.ApplicationMilanoInTaxi;

import java.util.Locale;

public class VerificationCodeNewRequest {

    public final String ChannelType = ApplicationMilanoInTaxi.getChannelType();
    public final String LanguageId = Locale.getDefault().getLanguage();

    public final String Email;

    public VerificationCodeNewRequest(String email) {
        Email = email;
    }
}
