/*
 * Builds the payload for a crash report. The caller supplies the time, stack trace and log, and
 * the constructor adds the channel type and the default-locale language code. It also adds a
 * nested snapshot of platform, package and device details, all read from the application class
 * when the report is built.
 */
package it.selbera.milanointaxi.taxi.api;

import android.content.pm.PackageInfo;
import android.os.Build;

import it.selbera.milanointaxi.taxi.ApplicationMilanoInTaxi;

import java.util.Date;
import java.util.Locale;

public class CrashRequest {
    public final String ChannelType;
    public final String LanguageId;
    public final Date DateTime;
    public final String StackTrace;
    public final String Log;
    public final CrashInfo Info;

    /**
     * Every field is set once here. LanguageId is the default locale's language code at the moment
     * of construction, for example "it".
     */
    public CrashRequest(Date dateTime, String stackTrace, String log) {
        ChannelType = ApplicationMilanoInTaxi.getChannelType();
        LanguageId = Locale.getDefault().getLanguage();
        DateTime = dateTime;
        StackTrace = stackTrace;
        Log = log;
        Info = new CrashInfo();
    }

    public static class CrashInfo {
        public final String PlatformName;
        public final String PlatformVersion;
        public final String PackageIdentifier;
        public final int VersionCode;
        public final String VersionName;
        public final String DeviceIdentifier;
        public final String DeviceInfo;

        public CrashInfo() {
            // Package name, version code and version name all come from this one PackageInfo
            // lookup, so they describe the same installed build.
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
