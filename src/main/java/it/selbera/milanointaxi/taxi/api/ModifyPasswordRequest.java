/*
 * Carries a driver's old and new password for a password change. The constructor reads the channel
 * type and the default-locale language code once, and every field is final, so a built request
 * cannot change afterwards.
 */
package it.selbera.milanointaxi.taxi.api;

import it.selbera.milanointaxi.taxi.ApplicationMilanoInTaxi;

import java.util.Locale;

public class ModifyPasswordRequest {
    public final String ChannelType;
    public final String LanguageId;
    public final int DriverId;
    public final String OldPassword;
    public final String NewPassword;

    public ModifyPasswordRequest(int driverId, String oldPassword, String newPassword) {
        ChannelType = ApplicationMilanoInTaxi.getChannelType();
        LanguageId = Locale.getDefault().getLanguage();
        DriverId = driverId;
        OldPassword = oldPassword;
        NewPassword = newPassword;
    }
}
