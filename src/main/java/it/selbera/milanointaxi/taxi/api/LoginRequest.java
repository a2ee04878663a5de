/*
 * Login payload carrying the credentials and the force and verified flags from the caller. It adds
 * the channel type, the default-locale language code, the SIM serial number and a LoginInfo
 * snapshot of platform, package and device, all read once in the constructor. VerificationEnabled
 * is fixed to true for every request this class builds.
 */
package it.selbera.milanointaxi.taxi.api;

import android.content.pm.PackageInfo;
import android.os.Build;

import it.selbera.milanointaxi.taxi.ApplicationMilanoInTaxi;

import java.util.Locale;

public class LoginRequest {
    public final String ChannelType;
    public final String LanguageId;
    public final String Email;
    public final String Password;
    public final String SimSerialNumber;
    public final LoginInfo Info;

    public final boolean Force;
    public final boolean VerificationEnabled;
    public final boolean Verified;

    public LoginRequest(String email, String password, boolean force, boolean verified) {
        ChannelType = ApplicationMilanoInTaxi.getChannelType();
        LanguageId = Locale.getDefault().getLanguage();
        Email = email;
        Password = password;
        SimSerialNumber = ApplicationMilanoInTaxi.getSIMSerialNumber();
        Info = new LoginInfo();

        Force = force;
        VerificationEnabled = true;
        Verified = verified;
    }

    public static class LoginInfo {
        public final String PlatformName;
        public final String PlatformVersion;
        public final String PackageIdentifier;
        public final int VersionCode;
        public final String VersionName;
        public final String DeviceIdentifier;
        public final String DeviceInfo;

        /**
         * Gathers the same platform, package-version and device details as the crash report's
         * info, taken from a single PackageInfo lookup.
         */
        public LoginInfo() {
            PackageInfo packageInfo = ApplicationMilanoInTaxi.getPackageInfo();
            PlatformName = "Android";
            PlatformVersion = Build.VERSION.RELEASE;
            PackageIdentifier = packageInfo.packageName;
            VersionCode = packageInfo.versionCode;
            VersionName = packageInfo.versionName;
            DeviceIdentifier = ApplicationMilanoInTaxi.getDeviceIdentifier();
            DeviceInfo = ApplicationMilanoInTaxi.getDeviceInfo();
        }
    }
}
