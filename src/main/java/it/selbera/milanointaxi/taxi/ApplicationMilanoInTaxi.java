/*
 * Holds app-wide state as static fields that onCreate sets once: the application context, a custom
 * typeface, package info, a default map position, a table of reference points for location
 * correction, and a shared OkHttp client. Other classes read this state through static getters, so
 * those getters depend on onCreate having run first. Unless DEBUG_APPLICATION is true, a crash
 * handler is installed. It writes the stack trace and a logcat dump to external storage, sends a
 * crash request with a Base64 zipped log, and then passes the exception to the handler that was
 * the default before it. Date and time formatting and parsing helpers, and form field error
 * helpers, complete the class.
 */
package it.selbera.milanointaxi.taxi;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Build;
import android.os.Environment;
import android.os.StrictMode;
import android.telephony.TelephonyManager;
import android.util.Base64OutputStream;
import android.widget.TextView;

import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapsSdkInitializedCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import it.selbera.milanointaxi.taxi.api.CrashRequest;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.OkHttpClient;

/**
 * Implements the Maps SDK callback so that onCreate can pass this instance to
 * MapsInitializer.initialize.
 */
public class ApplicationMilanoInTaxi extends Application implements  OnMapsSdkInitializedCallback{

    public final static String HELP_URL = "https://www.muoversi.milano.it/web/portale-mobilita/informazioni-per-i-tassisti";

    /**
     * Compile-time switch: when false, onCreate installs the crash handler.
     */
    public final static boolean DEBUG_APPLICATION = false;
    public final static boolean LOGGING_APPLICATION = true;
    public final static boolean USE_NETWORK_PROVIDER_APPLICATION = false;

    public static final int API_RETRY_INTERVAL = 1; // 1 seconds
    public static final int API_SSLEXCEPTION_RETRIES = 1;
    /**
     * Both timeouts are 60 000 ms and are handed to the OkHttp builder with TimeUnit.MILLISECONDS.
     */
    public final static int API_READ_TIMEOUT = 60 * 1000;
    public final static int API_CONNECT_TIMEOUT = 60 * 1000;
    public final static String API_USERNAME = null;
    public final static String API_PASSWORD = null;
    /**
     * The base address can be replaced through the milanointaxi.api.url system property; otherwise
     * the built-in default is used.
     */
    public final static String API_URL = System.getProperty("milanointaxi.api.url", "https://api.taxiservice.example/api/taxi/");

    public final static float MAP_ZOOM_MAX = 16;
    public final static float MAP_ZOOM_DEFAULT = 15;
    public final static int MAP_PADDING_DIP = 20;

    /**
     * Static so the getters work without an Application reference; these stay null until onCreate
     * assigns them.
     */
    private static Context mContext;
    private static Typeface mTypefaceCustom;
    private static PackageInfo mPackageInfo;

    /**
     * Shared formatter instances used by the format helpers below, all with Italian locale
     * patterns.
     */
    private static final SimpleDateFormat mDateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.ITALY);
    private static final SimpleDateFormat mDateTimeFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.ITALY);

    private static final SimpleDateFormat mTimeFormat = new SimpleDateFormat("HH:mm", Locale.ITALY);
    private static final SimpleDateFormat mLongTimeFormat = new SimpleDateFormat("HH:mm:ss", Locale.ITALY);

    private static OkHttpClient mHttpClient;

    /**
     * Last known position, starting at a fixed default set in onCreate and replaced through
     * setLocation.
     */
    private static LatLng mLocation;
    /**
     * State for adjustLocation: the on/off switch, the target point that offsets are mapped onto,
     * and the list of reference points.
     */
    private static boolean mAdjustingLocationEnabled;
    private static Location mAdjustingLocationDefault;
    private static ArrayList<Location> mAdjustingLocation;

    @Override
    public void onCreate()
    {
        super.onCreate();

        // The handler records the current default handler in its constructor, so it chains to
        // whatever was installed before this line.
        if (!DEBUG_APPLICATION)
        {
            Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandlerMilanoInTaxi());
        }

        // Stored before the package lookup, because that lookup goes through getContext().
        mContext = getApplicationContext();
        mTypefaceCustom = Typeface.createFromAsset(getAssets(), "fonts/Avenir-Black.ttf");

        try
        {
            mPackageInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // If the package lookup fails, the package info is left null.
            mPackageInfo = null;
        }


        //Map
        MapsInitializer.initialize(getApplicationContext(), MapsInitializer.Renderer.LATEST, this);

        // Returned by getLocation until setLocation receives a non-null Location.
        mLocation = new LatLng(45.470476, 9.179332);

        // Correction starts disabled; setAdjustingLocationEnabled switches it on.
        mAdjustingLocationEnabled = false;
        mAdjustingLocationDefault = new Location("");
        mAdjustingLocationDefault.setLatitude(45.464702);
        mAdjustingLocationDefault.setLongitude(9.188525);

        // Reference points for adjustLocation: a fix within 2500 m of one of them is translated so
        // that this reference point lands on the default point above.
        mAdjustingLocation = new ArrayList<>();

        Location adjustingLocation;

        adjustingLocation = new Location("");
        adjustingLocation.setLatitude(41.820920);
        adjustingLocation.setLongitude(12.452405);
        mAdjustingLocation.add(adjustingLocation);

        adjustingLocation = new Location("");
        adjustingLocation.setLatitude(41.837370);
        adjustingLocation.setLongitude(12.543302);
        mAdjustingLocation.add(adjustingLocation);

        adjustingLocation = new Location("");
        adjustingLocation.setLatitude(42.952318);
        adjustingLocation.setLongitude(13.884655);
        mAdjustingLocation.add(adjustingLocation);

        adjustingLocation = new Location("");
        adjustingLocation.setLatitude(46.071776);
        adjustingLocation.setLongitude(11.118301);
        mAdjustingLocation.add(adjustingLocation);

        adjustingLocation = new Location("");
        adjustingLocation.setLatitude(42.064569);
        adjustingLocation.setLongitude(12.392749);
        mAdjustingLocation.add(adjustingLocation);

        adjustingLocation = new Location("");
        adjustingLocation.setLatitude(41.896378);
        adjustingLocation.setLongitude(12.436952);
        mAdjustingLocation.add(adjustingLocation);

        adjustingLocation = new Location("");
        adjustingLocation.setLatitude(41.868538658945850);
        adjustingLocation.setLongitude(12.421146064232746);
        mAdjustingLocation.add(adjustingLocation);



        // One client is built here and shared by every caller of getHttpClient.
        OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder()
                .connectTimeout(API_CONNECT_TIMEOUT, TimeUnit.MILLISECONDS)
                .readTimeout(API_READ_TIMEOUT, TimeUnit.MILLISECONDS);

        mHttpClient = httpClientBuilder.build();
    }

    /**
     * Empty body: nothing here depends on which renderer the Maps SDK chose.
     */
    @Override
    public void onMapsSdkInitialized(MapsInitializer.Renderer renderer)
    {
    }

    public static void setAdjustingLocationEnabled(boolean value) { mAdjustingLocationEnabled = value;}

    /**
     * Returns the input unchanged when correction is off. Otherwise it copies the fix and checks
     * every reference point; for each one within 2500 m, it sets the coordinates to the original
     * fix minus that reference point plus the default point. If several match, the last in the
     * list wins. Example: a fix 0.001 degrees north of a reference point becomes a fix 0.001
     * degrees north of the default point.
     */
    public static Location adjustLocation(Location location)
    {
        if (!mAdjustingLocationEnabled) return location;

        // The copy keeps the other fields of the fix, such as time and accuracy, while only
        // latitude and longitude are rewritten.
        Location adjustedLocation = new Location(location);

        for(Location adjustingLocation : mAdjustingLocation)
        {
            if (adjustingLocation.distanceTo(location) <= 2500.0F)
            {
                adjustedLocation.setLatitude(location.getLatitude() - adjustingLocation.getLatitude() + mAdjustingLocationDefault.getLatitude());
                adjustedLocation.setLongitude(location.getLongitude() - adjustingLocation.getLongitude() + mAdjustingLocationDefault.getLongitude());
            }
        }

        return adjustedLocation;

    }

    public static Context getContext()
    {
        return mContext;
    }

    public static Typeface getTypefaceCustom() { return mTypefaceCustom; }

    /**
     * Falls back to getDeviceIdentifier when the SIM serial is null, empty, or blocked by a
     * SecurityException.
     */
    public static String getSIMSerialNumber() {
        String serialNumber = null;
        TelephonyManager telephonyManager = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);

        try {
            serialNumber = telephonyManager.getSimSerialNumber();
        }
        catch (SecurityException ex) {
            serialNumber = null;
        }

        if (serialNumber == null || serialNumber.length()==0)
        {
            serialNumber = getDeviceIdentifier();
        }

        return serialNumber;
    }

    /**
     * Uses the telephony device id when it can be read, otherwise the UUID held by the settings
     * singleton.
     */
    public static String getDeviceIdentifier() {
        String deviceIdentifier = null;
        TelephonyManager telephonyManager = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);

        try {
            deviceIdentifier = telephonyManager.getDeviceId();
        }
        catch (SecurityException ex) {
            deviceIdentifier = null;
        }

        if (deviceIdentifier == null)
        {
            deviceIdentifier = getSettings().getUUID();
        }

        return deviceIdentifier;
    }

    /**
     * Build fingerprint, with the os.version system property appended after a slash when that
     * property exists.
     */
    public static String getDeviceInfo() {
        String buildVersion = Build.FINGERPRINT;

        String osVersion = System.getProperty("os.version");
        if(osVersion != null)
        {
            buildVersion += "/" + osVersion;
        }

        return buildVersion;
    }

    /**
     * Example: a version name X gives AppTaxi.Android.X.
     */
    public static String getChannelType() {
        return "AppTaxi.Android"+ '.' + getVersionName();
    }

    public static PackageInfo getPackageInfo()
    {
        return mPackageInfo;
    }
    /**
     * Both values come from the package info loaded in onCreate.
     */
    public static int getVersionCode()
    {
        return mPackageInfo.versionCode;
    }
    public static String getVersionName()
    {
        return mPackageInfo.versionName;
    }

    /**
     * A new Gson is built on each call; dates are written and read as yyyy-MM-dd'T'HH:mm:ss with
     * no time zone part.
     */
    public static Gson getGson()
    {
        return new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();
    }

    public static SettingsMilanoInTaxi getSettings() { return SettingsMilanoInTaxi.getInstance(); }

    /**
     * Synchronized on the class, so reads and writes of the shared position do not interleave.
     */
    public static synchronized LatLng getLocation() { return mLocation;}
    /**
     * A null location is ignored and the previous position is kept.
     */
    public static synchronized void setLocation(Location location)
    {
        if (location != null)
        {
            mLocation = new LatLng(location.getLatitude(), location.getLongitude());
        }
    }

    /**
     * This overload always moves focus to the field.
     */
    public static void showFormFieldError(TextView formField, TextView mainTextView, String functionName, String message)
    {
        showFormFieldError(formField, mainTextView, functionName, message, true);
    }

    /**
     * Shows the message as the field's error and requests focus only when isFieldFocused is true.
     */
    public static void showFormFieldError(TextView formField, TextView mainTextView, String functionName, String message, Boolean isFieldFocused)
    {
        formField.setError(message);
        if (isFieldFocused)
            formField.requestFocus();
    }


    /**
     * Clearing the error with null removes the error indicator from the field.
     */
    public static void resetFormFieldError(TextView formField, TextView mainTextView)
    {
        formField.setError(null);
    }


    /**
     * Any exception from formatting, such as a null date, produces an empty string instead of
     * propagating.
     */
    public static String formatDate(Date date)
    {
        String dateString = "";

        try
        {
            dateString = mDateFormat.format(date);
        }
        catch (Exception e)
        {
        }

        return dateString;
    }

    public static String formatDateTime(Date date)
    {
        String dateString = "";

        try
        {
            dateString = mDateTimeFormat.format(date);
        }
        catch (Exception e)
        {
        }

        return dateString;
    }

    /**
     * Formats as HH:mm. The millisecond value is passed in, which DateFormat accepts as a Number.
     * A null date yields an empty string.
     */
    public static String formatTime(Date date)
    {
        String dateString = "";

        try
        {
            dateString = mTimeFormat.format(date.getTime());
        }
        catch (Exception ex) {
        }

        return dateString;
    }

    /**
     * The Calendar overloads convert to Date and delegate to the Date versions.
     */
    public static String formatTime(Calendar date)
    {
        return formatTime(date.getTime());
    }

    public static String formatLongTime(Calendar date)
    {
        return formatLongTime(date.getTime());
    }

    public static String formatLongTime(Date date)
    {
        String dateString = "";

        try
        {
            dateString = mLongTimeFormat.format(date.getTime());
        }
        catch (Exception e)
        {
        }

        return dateString;
    }


    /**
     * Elapsed time shown as mm:ss under one hour, otherwise as h:mm:ss with unpadded hours.
     * Example: 3725 s gives 1 h, 2 min, 5 s, so 1:02:05; 125 s gives 02:05.
     */
    public static String formatLongTime(int totalSeconds)
    {
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds % 3600) / 60;
        int seconds = totalSeconds % 60;

        String timeString;
        if (hours == 0)
        {
            timeString = String.format("%02d:%02d", minutes, seconds);
        }
        else
        {
            timeString = String.format("%d:%02d:%02d", hours, minutes, seconds);
        }

        return timeString;
    }


    /**
     * Reads the hour from characters 0–1 and the minutes from 3–4, as in 09:30; the separator
     * character is not inspected. Null, too short or non-numeric input returns null. Year, month
     * and day are set to 0, so only hour and minute carry meaning.
     */
    public static Calendar parseTime(String time)
    {
        Calendar result = null;

        try
        {
            int hourOfDay = Integer.parseInt(time.substring(0, 2));
            int minute = Integer.parseInt(time.substring(3, 5));

            result = Calendar.getInstance(Locale.ITALY);
            result.set(0, 0, 0, hourOfDay, minute, 0);
            result.clear(Calendar.MILLISECOND);
        }
        catch (Exception ex)
        {
            result = null;
        }

        return result;
    }


    public static Date getToday()
    {
        // HOUR, HOUR_OF_DAY and AM_PM are all cleared so that none can be used to resolve the
        // hour; the result is midnight of the current day.
        Calendar cal = Calendar.getInstance(Locale.ITALY);
        cal.clear(Calendar.AM_PM);
        cal.clear(Calendar.HOUR);
        cal.clear(Calendar.HOUR_OF_DAY);
        cal.clear(Calendar.MINUTE);
        cal.clear(Calendar.SECOND);
        cal.clear(Calendar.MILLISECOND);

        return cal.getTime();
    }

    public static OkHttpClient getHttpClient()
    {
        return mHttpClient;
    }

    /**
     * Inner handler created in onCreate and installed as the process default handler.
     */
    private class UncaughtExceptionHandlerMilanoInTaxi implements Thread.UncaughtExceptionHandler {

        private SimpleDateFormat mFormat = new SimpleDateFormat("yyyyMMdd.HHmmss.S", Locale.getDefault());
        private Thread.UncaughtExceptionHandler mDefaultHandler;

        /**
         * Captures whichever handler was the default at construction, which is the one the crash
         * is later passed on to.
         */
        public UncaughtExceptionHandlerMilanoInTaxi() {
            mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        }

        @Override
        public void uncaughtException(Thread t, Throwable ex) {

            // Reporting is best effort: any exception here is swallowed so that the previous
            // handler is still reached.
            try {
                saveData(ex);

                // Lifts StrictMode limits on the crashing thread so the disk and network work that
                // follows is not blocked.
                StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
                TaskCrash task = new TaskCrash();

                // The request carries the current time, the full stack trace text and the Base64
                // zipped logcat.
                CrashRequest request = new CrashRequest(Calendar.getInstance().getTime(), getStackTrace(ex), getZippedLog());
                task.process(request);

            } catch (Exception e) {
            }

            // Delegate to default handler
            mDefaultHandler.uncaughtException(t, ex);
        }

        /**
         * Renders the throwable, including its causes, exactly as printStackTrace prints it.
         */
        private String getStackTrace(Throwable ex) {
            StringWriter result = new StringWriter();
            PrintWriter printWriter = new PrintWriter(result);
            ex.printStackTrace(printWriter);
            printWriter.close();

            return result.toString();
        }

        /**
         * Streams the logcat dump into one zip entry named after the current timestamp. The zip
         * bytes pass through a Base64 encoder into memory, so the returned string is Base64 text.
         * On IOException, whatever was written so far is returned, possibly an empty string.
         */
        private String getZippedLog()
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try {
                Process process = getProcess();
                BufferedInputStream is = new BufferedInputStream(process.getInputStream());
                ZipOutputStream os = new ZipOutputStream(new Base64OutputStream(baos, android.util.Base64.DEFAULT));
                String logfilename = mFormat.format(new Date()) + ".logcat.log";
                os.putNextEntry(new ZipEntry(logfilename));
                byte[] buffer = new byte[8 * 1024];
                int len;
                while(-1 != (len = is.read(buffer, 0, buffer.length))) {
                    os.write(buffer, 0, len);
                }
                // Closing the zip stream also closes the Base64 stream, which flushes its final
                // bytes into baos before toString.
                os.closeEntry();
                os.close();
                is.close();

            } catch (IOException e) {
            }

            return baos.toString();
        }

        /**
         * Writes into a Logs folder under external storage; any failure is swallowed, so the crash
         * upload still runs.
         */
        private void saveData(Throwable ex)
        {
            try {

                File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Logs");
                dir.mkdirs();

                saveStackTrace(new File(dir, "MilanoInTaxi.StackTrace.txt"), getStackTrace(ex));
                saveLog(new File(dir, "MilanoInTaxi.Log.log"));
            }
            catch (Exception e)
            {
            }

        }

        /**
         * Copies the raw logcat output unchanged into the file, replacing its contents.
         */
        private void saveLog(File outFile) {
            try {
                Process process = getProcess();
                BufferedInputStream is = new BufferedInputStream(process.getInputStream());
                FileOutputStream os = new FileOutputStream(outFile);
                byte[] buffer = new byte[8 * 1024];
                int len;
                while(-1 != (len = is.read(buffer, 0, buffer.length))) {
                    os.write(buffer, 0, len);
                }
                os.close();
                is.close();
            } catch (IOException e) {
            }
        }

        private void saveStackTrace(File outFile, String stackTrace) throws IOException {
            BufferedWriter writer = new BufferedWriter(new FileWriter(outFile));
            writer.write(stackTrace);
            writer.close();
        }

        private Process getProcess() throws IOException {
            return Runtime.getRuntime().exec("logcat -d -v long *:I");
        }
    }

}
