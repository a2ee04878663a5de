package it.selbera.milanointaxi.taxi;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.GoogleMap;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Drives the app from its launcher as a driver does: start, login screen, map, menu.
 */
public class AppDriver
{
    public static ActivityController<ActivityMain> start()
    {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.POST_NOTIFICATIONS);
        return build(ActivityMain.class, null);
    }

    /** Builds and sets up an activity; StubServerRule closes it when the test ends. */
    public static <T extends Activity> ActivityController<T> build(Class<T> type, Intent intent)
    {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        StubServerRule.activities.add(controller);
        return controller;
    }

    /** Turns the phone: the activity, built by build(), is made anew as a phone does; returns the new one. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T turn(T activity)
    {
        for (ActivityController<?> controller : StubServerRule.activities)
            if (controller.get() == activity)
                return (T)controller.recreate().get();
        throw new IllegalArgumentException("not built by AppDriver.build");
    }

    /** The value as a phone hands it on: written to a Parcel and read back. */
    public static <T extends android.os.Parcelable> T parcelled(T value)
    {
        android.os.Parcel parcel = android.os.Parcel.obtain();
        parcel.writeParcelable(value, 0);
        parcel.setDataPosition(0);
        T copy = parcel.readParcelable(value.getClass().getClassLoader());
        parcel.recycle();
        return copy;
    }

    /** Starts the app with no saved login (the settings object outlives a test). */
    public static ActivityController<ActivityMain> startWithoutLogin()
    {
        ApplicationMilanoInTaxi.getSettings().setLoginData(null, null);
        return start();
    }

    /** Starts the app with no saved login and returns the login screen that it opens. */
    public static ActivityLogin startAtLogin(ActivityController<ActivityMain> main)
    {
        return (ActivityLogin)startNext(main.get());
    }

    /** Builds the activity that the given one has started last. */
    public static Activity startNext(Activity from)
    {
        Intent intent = shadowOf(from).getNextStartedActivity();
        try
        {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>)Class.forName(intent.getComponent().getClassName());
            return build(type, intent).get();
        }
        catch (ClassNotFoundException e)
        {
            throw new RuntimeException(e);
        }
    }

    /** Types the credentials, logs in and hands the login screen's result back to ActivityMain. */
    public static void login(ActivityMain main, ActivityLogin login, String email, String password)
    {
        ((EditText)login.findViewById(R.id.activity_login_email)).setText(email);
        ((EditText)login.findViewById(R.id.activity_login_password)).setText(password);
        login.findViewById(R.id.activity_login_login).performClick();
        StubServerRule.idleUntil(login::isFinishing);
        returnResult(main, login);
    }

    /** Hands a finished child's result back to the activity that started it. */
    public static void returnResult(Activity parent, Activity child)
    {
        Intent started = child.getIntent();
        shadowOf(parent).receiveResult(started, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    /** Starts the app, logs in with the given account and waits until the map shows the zones. */
    public static ActivityController<ActivityMain> startLoggedIn(String email, String password)
    {
        ApplicationMilanoInTaxi.getSettings().setLoginData(null, null);
        ActivityController<ActivityMain> main = start();
        login(main.get(), startAtLogin(main), email, password);
        StubServerRule.idleUntil(() -> map(main.get()).getMarkers().size() > 1);
        return main;
    }

    public static GoogleMap map(ActivityMain main)
    {
        final GoogleMap[] map = new GoogleMap[1];
        ((ActivityMainMap)main.getSupportFragmentManager().findFragmentById(R.id.activity_main_map)).getMapAsync(m -> map[0] = m);
        return map[0];
    }

    /** Opens the main menu and clicks its entry at the given position (see ActivityMain.MENU). */
    public static void menu(ActivityMain main, int position)
    {
        shadowOf(main).clickMenuItem(Menu.FIRST);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = dialog.findViewById(R.id.dialog_menu_listview);
        shadowOf(list).performItemClick(position);
    }

    /** Clicks a menu entry and builds the screen that it opens once its data has come. */
    public static Activity openFromMenu(ActivityMain main, int position)
    {
        menu(main, position);
        StubServerRule.idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        return startNext(main);
    }

    /** Waits until the dialog fragment with the given tag is added and returns it. */
    public static DialogFragment dialogFragment(FragmentActivity activity, String tag)
    {
        StubServerRule.idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
        shadowOf(Looper.getMainLooper()).idle();
        return (DialogFragment)activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** The text of the view with the given id in a list's row. */
    public static String text(ListView list, int position, int id)
    {
        return ((TextView)list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    /** Waits until the dialog fragment with the given tag shows its dialog and returns that dialog. */
    public static AlertDialog dialog(FragmentActivity activity, String tag)
    {
        final DialogFragment[] fragment = new DialogFragment[1];
        StubServerRule.idleUntil(() -> (fragment[0] = (DialogFragment)activity.getSupportFragmentManager().findFragmentByTag(tag)) != null
                && fragment[0].getDialog() != null && fragment[0].getDialog().isShowing());
        return (AlertDialog)fragment[0].getDialog();
    }

    /** Clicks a dialog button; the dialog hands the click to its listener through the main looper. */
    public static void click(AlertDialog dialog, int which)
    {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static String message(AlertDialog dialog)
    {
        return ((TextView)dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Sends a request to the stub server, as another phone or the operations centre would, and returns its reply. */
    public static String http(String method, String path, String body)
    {
        try
        {
            HttpURLConnection connection = (HttpURLConnection)new URL("http://127.0.0.1:" + Integer.getInteger("stub.port", 8089) + path).openConnection();
            connection.setRequestMethod(method);
            if (body != null)
            {
                connection.setDoOutput(true);
                connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
            }
            try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream())
            {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
    }

    /** The password or code at the end of the last mail that the stub server sent to the address. */
    public static String mailed(String email)
    {
        String text = null;
        for (JsonElement mail : JsonParser.parseString(http("GET", "/stub/mails", null)).getAsJsonArray())
            if (email.equals(mail.getAsJsonObject().get("To").getAsString()))
                text = mail.getAsJsonObject().get("Text").getAsString();
        return text.substring(text.lastIndexOf(' ') + 1);
    }

    /** What customers and the operations centre do: a /stub/ entry, POST with the JSON body or GET when it is null. */
    public static JsonObject stub(String path, String json)
    {
        return JsonParser.parseString(http(json == null ? "GET" : "POST", path, json)).getAsJsonObject();
    }

    /**
     * A customer in Piazza del Duomo asks the given driver for a ride; returns the ride screen
     * once ActivityMain's RideNew poll has brought it.
     */
    public static FragmentRide newRide(ActivityMain main, String email)
    {
        askRide(email);
        StubServerRule.idleUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.activity_main_ride) != null);
        return (FragmentRide)main.getSupportFragmentManager().findFragmentById(R.id.activity_main_ride);
    }

    /** A customer in Piazza del Duomo asks the given driver for a ride. */
    public static void askRide(String email)
    {
        stub("/stub/ride", "{\"Address\": \"Piazza del Duomo\", \"StreetNumber\": \"1\", \"Latitude\": 45.4642, "
                + "\"Longitude\": 9.19, \"DriverEmail\": \"" + email + "\"}");
    }

    /**
     * NotificationMilanoInTaxi keeps the NotificationManager of the first application it saw;
     * each test has its own application, so a test that reads notifications drops it first.
     */
    public static void resetNotifications()
    {
        try
        {
            java.lang.reflect.Field instance = NotificationMilanoInTaxi.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        catch (ReflectiveOperationException e)
        {
            throw new RuntimeException(e);
        }
    }

    /** A GPS fix at the given place, handed to the app's location listener. */
    public static void moveTo(Activity activity, double latitude, double longitude)
    {
        android.location.Location fix = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        shadowOf((android.location.LocationManager)activity.getSystemService(android.content.Context.LOCATION_SERVICE)).simulateLocation(fix);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
