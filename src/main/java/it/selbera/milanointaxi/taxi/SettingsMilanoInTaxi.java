/*
 * Holds the app's settings as a lazily built singleton backed by a private SharedPreferences file.
 * On first construction it stores a random UUID if none exists, then loads every value into
 * fields; later reads come from those fields, not from storage. setLoginData changes the fields
 * and writes every value except the UUID back through the application context. The ringtone and
 * notification getters fall back to the system default sound when nothing is stored.
 */
package it.selbera.milanointaxi.taxi;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class SettingsMilanoInTaxi {
    private final static String SETTINGS_NAME  = "MilanoInTaxiSettings";
    private final static String UUID           = "uuid";
    private final static String EMAIL          = "email";
    private final static String PASSWORD       = "password";
    private final static String RINGTONE       = "ringtone";
    private final static String NOTIFICATION   = "notification";
    private final static SimpleDateFormat mDateTimeFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.ITALY);

    private static SettingsMilanoInTaxi instance = null;

    private String mUUID;
    private String mEmail;
    private String mPassword;
    private String mRingtone;
    private String mNotification;

    private SettingsMilanoInTaxi(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);

        // The UUID is written only when the key is absent, so it keeps the same value across runs
        // until the preferences are cleared.
        if (!preferences.contains(UUID)) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(UUID, java.util.UUID.randomUUID().toString());
            // commit applies the value before the getString below reads it back.
            editor.commit();
        }

        mUUID = preferences.getString(UUID, null);
        mEmail = preferences.getString(EMAIL, null);
        mPassword = preferences.getString(PASSWORD, null);
        mRingtone = preferences.getString(RINGTONE, null);
        mNotification = preferences.getString(NOTIFICATION, null);
    }

    private void set() {
        set(ApplicationMilanoInTaxi.getContext());
    }

    /**
     * All four values go in one commit; a null field makes putString remove that key.
     */
    private void set(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(EMAIL, mEmail);
        editor.putString(PASSWORD, mPassword);
        editor.putString(RINGTONE, mRingtone);
        editor.putString(NOTIFICATION, mNotification);
        editor.commit();
    }

    /**
     * Synchronized so two threads cannot both see null and each build an instance.
     */
    public static synchronized SettingsMilanoInTaxi getInstance() {
        if (instance == null)
            instance = new SettingsMilanoInTaxi(ApplicationMilanoInTaxi.getContext());
        return instance;
    }

    public String getUUID() {
        return mUUID;
    }

    /**
     * Both values are stored together, so a later hasLogin reflects this pair.
     */
    public synchronized void setLoginData(String email, String password) {
        mEmail = email;
        mPassword = password;
        set();
    }

    /**
     * True only when both are set; an empty string still counts as set.
     */
    public boolean hasLogin() {
        return mEmail != null && mPassword != null;
    }

    public String getEmail() {
        return mEmail;
    }

    public String getPassword() {
        return mPassword;
    }

    /**
     * A null or empty stored value gives the default ringtone URI; any other text is parsed as a
     * URI.
     */
    public Uri getRingtone() {
        return (mRingtone == null || mRingtone.length() == 0) ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE) : Uri.parse(mRingtone);
    }

    public Uri getNotification() {
        return (mNotification == null || mNotification.length() == 0) ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION) : Uri.parse(mNotification);
    }
}
