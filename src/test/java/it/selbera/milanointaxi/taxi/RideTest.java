/*
 * Works a ride as the driver does, step by step. Each test logs in and lets AppDriver.newRide
 * place a request and wait for the ride screen. It then presses the ride buttons and waits with
 * idleUntil for the action bar subtitle or the next button to show. The ride the app leaves behind
 * is read back from the stub through AppDriver.stub, to check states and durations. The leg and
 * durationDialogTitle helpers ask the stub's directions endpoint for the expected route, so
 * expectations follow the stub's data rather than fixed distances or times.
 */
package it.selbera.milanointaxi.taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonObject;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * A ride as the driver works it: a customer asks through the stub server, ActivityMain's RideNew
 * poll opens FragmentRide, the driver's buttons move it on, RideProgress brings the new states.
 */
@RunWith(RobolectricTestRunner.class)
public class RideTest
{
    static final String EMAIL = "mario.rossi@example.com";
    static final String PASSWORD = "taxi1234";
    /**
     * The pickup address; it becomes the action bar title and the rides notification text.
     */
    static final String ADDRESS = "Piazza del Duomo 1";

    /**
     * Public as JUnit requires; the retry test also reaches its server field to stop it.
     */
    @Rule
    public StubServerRule server = new StubServerRule();

    @Test
    public void newRideOpensTheScreenWithTheRouteToThePickup()
    {
        ActivityMain main = AppDriver.startLoggedIn(EMAIL, PASSWORD).get();
        AppDriver.newRide(main, EMAIL);

        // While a ride is open, the action bar title is the pickup address.
        assertEquals(ADDRESS, main.getSupportActionBar().getTitle().toString());
        Notification notification = shadowOf((NotificationManager)main.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(NotificationMilanoInTaxi.NOTIFICATION_RIDES);
        assertEquals(ADDRESS, notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The main map is hidden while the ride screen is shown.
        assertEquals(View.GONE, main.findViewById(R.id.activity_main_map).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.fragment_ride_accept).getVisibility());

        // The route from the taxi to the pickup, as the directions replacement gives it.
        LatLng taxi = ApplicationMilanoInTaxi.getLocation();
        // Asked from the current location, so the expected duration and distance match the route
        // the app shows.
        JsonObject leg = leg(taxi);
        GoogleMap map = rideMap(main);
        // The route is drawn after an asynchronous directions request, so this waits for the first
        // polyline.
        StubServerRule.idleUntil(() -> !map.getPolylines().isEmpty());
        List<LatLng> route = map.getPolylines().get(0).getPoints();
        // The route starts at the taxi's latitude and ends at longitude 9.19, the destination used
        // by leg, within 1e-5.
        assertEquals(taxi.latitude, route.get(0).latitude, 1e-5);
        assertEquals(9.19, route.get(route.size() - 1).longitude, 1e-5);
        // Exactly two markers are drawn, and index 1 carries marker_gathering.
        assertEquals(2, map.getMarkers().size());
        assertEquals(R.drawable.marker_gathering, map.getMarkers().get(1).getIcon().getResourceId());

        // The toolbar gives way to the accept panel, whose title is the address and the distance.
        assertEquals(View.GONE, main.findViewById(R.id.toolbar).getVisibility());
        assertEquals(durationDialogTitle(leg), ((TextView)main.findViewById(R.id.fragment_ride_duration_dialog_title)).getText().toString());

        TextView duration = main.findViewById(R.id.fragment_ride_duration_dialog_duration);
        // Seconds become whole minutes by integer division; for example, 437 seconds give 7.
        int minutes = leg.getAsJsonObject("duration").get("value").getAsInt() / 60;
        assertEquals(String.valueOf(minutes), duration.getText().toString());
        main.findViewById(R.id.fragment_ride_duration_dialog_plus).performClick();
        // Plus adds one minute; the two minus clicks that follow leave the value one below the
        // start.
        assertEquals(String.valueOf(minutes + 1), duration.getText().toString());
        main.findViewById(R.id.fragment_ride_duration_dialog_minus).performClick();
        main.findViewById(R.id.fragment_ride_duration_dialog_minus).performClick();
        assertEquals(String.valueOf(minutes - 1), duration.getText().toString());
    }

    @Test
    public void acceptSendsTheRouteAndTheDriversMinutesAndWaitsForTheCustomer()
    {
        ActivityMain main = AppDriver.startLoggedIn(EMAIL, PASSWORD).get();
        AppDriver.newRide(main, EMAIL);
        StubServerRule.idleUntil(() -> !rideMap(main).getPolylines().isEmpty());
        // One plus click makes the accepted minutes differ from the route's own, so the stub
        // record can tell them apart.
        main.findViewById(R.id.fragment_ride_duration_dialog_plus).performClick();
        String minutes = ((TextView)main.findViewById(R.id.fragment_ride_duration_dialog_duration)).getText().toString();

        main.findViewById(R.id.fragment_ride_accept).performClick();
        idleUntilSubtitle(main, R.string.ridestate_accettata_dal_tassista);
        // After acceptance, the stub holds the ride with State 2.
        JsonObject ride = AppDriver.stub("/stub/ride/1", null);
        assertEquals(2, ride.get("State").getAsInt());
        // DurationDriver is stored in seconds, and dividing by 60 gives back the minutes shown.
        // With Duration 437, the route gives 7 minutes, so DurationDriver must divide to 8 after
        // the one plus click.
        assertEquals(minutes, String.valueOf(ride.get("DurationDriver").getAsInt() / 60));
        assertEquals(ride.get("Duration").getAsInt() / 60 + 1, ride.get("DurationDriver").getAsInt() / 60);
        assertEquals(View.GONE, main.findViewById(R.id.fragment_ride_accept).getVisibility());

        // Posting to the stub's confirm endpoint plays the customer's confirmation, which the app
        // must pick up by itself.
        AppDriver.stub("/stub/ride/1/confirm", "{}");
        idleUntilSubtitle(main, R.string.ridestate_confermata_dal_cliente);
        assertEquals(View.VISIBLE, main.findViewById(R.id.fragment_ride_gathering).getVisibility());
    }

    @Test
    public void gatheringBeginAndEndCloseTheScreenAndBringBackTheMap()
    {
        ActivityMain main = confirmedRide();
        // Gathering must show both begin and not-found, so the tests can take either branch.
        main.findViewById(R.id.fragment_ride_gathering).performClick();
        StubServerRule.idleUntil(() -> main.findViewById(R.id.fragment_ride_begin).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, main.findViewById(R.id.fragment_ride_notfound).getVisibility());

        main.findViewById(R.id.fragment_ride_begin).performClick();
        StubServerRule.idleUntil(() -> main.findViewById(R.id.fragment_ride_end).getVisibility() == View.VISIBLE);
        // After begin, the stub holds State 5.
        assertEquals(5, AppDriver.stub("/stub/ride/1", null).get("State").getAsInt());
        // With the client on board the map follows the taxi.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(45.4650);
        fix.setLongitude(9.1880);
        // Simulates a GPS fix through the shadow LocationManager; the camera target must move to
        // exactly that point.
        shadowOf((LocationManager)main.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        StubServerRule.idleUntil(() -> rideMap(main).getCameraPosition().target.equals(new LatLng(45.4650, 9.1880)));

        main.findViewById(R.id.fragment_ride_end).performClick();
        // At the end, the ride fragment is removed from activity_main_ride.
        StubServerRule.idleUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.activity_main_ride) == null);
        assertEquals(6, AppDriver.stub("/stub/ride/1", null).get("State").getAsInt());
        assertEquals(View.VISIBLE, main.findViewById(R.id.activity_main_map).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.toolbar).getVisibility());
        // The title no longer shows the address and is checked only by its prefix.
        assertTrue(main.getSupportActionBar().getTitle().toString().startsWith("MI 101"));
        // RideNew polls again: the next customer's ride reaches the driver.
        AppDriver.newRide(main, EMAIL);
    }

    @Test
    public void clientNotFoundAtThePickupEndsTheRide()
    {
        ActivityMain main = confirmedRide();
        main.findViewById(R.id.fragment_ride_gathering).performClick();
        StubServerRule.idleUntil(() -> main.findViewById(R.id.fragment_ride_notfound).getVisibility() == View.VISIBLE);

        main.findViewById(R.id.fragment_ride_notfound).performClick();
        StubServerRule.idleUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.activity_main_ride) == null);
        // Not found ends the ride with the ClienteNonTrovato state stored in the stub.
        assertEquals(RideState.ClienteNonTrovato.Id, AppDriver.stub("/stub/ride/1", null).get("State").getAsInt());
        assertEquals(View.VISIBLE, main.findViewById(R.id.activity_main_map).getVisibility());
    }

    @Test
    public void failedRequestOffersRetryAndCancelClosesTheScreen()
    {
        ActivityMain main = AppDriver.startLoggedIn(EMAIL, PASSWORD).get();
        AppDriver.newRide(main, EMAIL);

        // The service goes away: the pending RideProgress fails.
        server.server.stop();
        // Waits for the failure dialog of the request that was pending when the server stopped.
        DialogFragment failure = AppDriver.dialogFragment(main, "rideprogress_failure");
        ((AlertDialog)failure.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Retry sends the request again, which fails again.
        StubServerRule.idleUntil(() -> main.getSupportFragmentManager().findFragmentByTag("rideprogress_failure") != failure
                && main.getSupportFragmentManager().findFragmentByTag("rideprogress_failure") != null);
        // Retry must add a new fragment under the same tag, so the wait needs a different
        // instance, not merely a present one.
        DialogFragment again = (DialogFragment)main.getSupportFragmentManager().findFragmentByTag("rideprogress_failure");
        assertNotSame(failure, again);

        ((AlertDialog)again.getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // The negative button closes the ride screen and brings the map back.
        StubServerRule.idleUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.activity_main_ride) == null);
        assertEquals(View.VISIBLE, main.findViewById(R.id.activity_main_map).getVisibility());
        // The closed screen's acceptance timer (30 s) went with it: nothing more happens.
        RideTimeoutTest.passTime(32);
    }

    @Test
    public void rideThatComesWhileTheAppIsStoppedShowsWhenItIsBackInFront()
    {
        ActivityController<ActivityMain> controller = AppDriver.startLoggedIn(EMAIL, PASSWORD);
        ActivityMain main = controller.get();
        // Pausing and stopping put the activity in the background before the ride is asked.
        controller.pause().stop();
        AppDriver.askRide(EMAIL);
        NotificationManager notifications = (NotificationManager)main.getSystemService(Context.NOTIFICATION_SERVICE);
        // While stopped, only the notification appears; the ride screen is expected once the
        // activity resumes.
        StubServerRule.idleUntil(() -> shadowOf(notifications).getNotification(NotificationMilanoInTaxi.NOTIFICATION_RIDES) != null);

        controller.restart().resume();
        // After restart and resume, the ride fragment must be added without a new request.
        StubServerRule.idleUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.activity_main_ride) != null);
        assertEquals(ADDRESS, main.getSupportActionBar().getTitle().toString());
        main.findViewById(R.id.fragment_ride_accept).performClick();
        idleUntilSubtitle(main, R.string.ridestate_accettata_dal_tassista);
    }

    @Test
    public void aFixOnTheWayToThePickupBringsANewRoute()
    {
        ActivityMain main = AppDriver.startLoggedIn(EMAIL, PASSWORD).get();
        AppDriver.newRide(main, EMAIL);
        GoogleMap map = rideMap(main);
        StubServerRule.idleUntil(() -> !map.getPolylines().isEmpty());
        main.findViewById(R.id.fragment_ride_accept).performClick();
        idleUntilSubtitle(main, R.string.ridestate_accettata_dal_tassista);

        LatLng moved = new LatLng(45.4700, 9.1800);
        // A fix on the way to the pickup must bring a new route. The wait ends only when the first
        // polyline point equals the new position within 1e-5 on both axes.
        AppDriver.moveTo(main, moved.latitude, moved.longitude);
        StubServerRule.idleUntil(() -> !map.getPolylines().isEmpty()
                && Math.abs(map.getPolylines().get(0).getPoints().get(0).latitude - moved.latitude) < 1e-5
                && Math.abs(map.getPolylines().get(0).getPoints().get(0).longitude - moved.longitude) < 1e-5);
        // The panel title is recomputed from the leg for the moved position.
        assertEquals(durationDialogTitle(leg(moved)), ((TextView)main.findViewById(R.id.fragment_ride_duration_dialog_title)).getText().toString());
    }

    @Test
    public void turningThePhoneKeepsTheSessionAndTheRide()
    {
        ActivityController<ActivityMain> controller = AppDriver.startLoggedIn(EMAIL, PASSWORD);
        ActivityMain main = controller.get();
        // Copies the current configuration and changes only its orientation; the ride must survive
        // one turn before it arrives and one after.
        Configuration turned = new Configuration(main.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(turned);
        AppDriver.newRide(main, EMAIL);
        turned.orientation = Configuration.ORIENTATION_PORTRAIT;
        controller.configurationChange(turned);

        main.findViewById(R.id.fragment_ride_accept).performClick();
        idleUntilSubtitle(main, R.string.ridestate_accettata_dal_tassista);
        AppDriver.stub("/stub/ride/1/confirm", "{}");
        // tapWhenShown waits for each button, as each appears only after the previous step's state
        // arrives.
        tapWhenShown(main, R.id.fragment_ride_gathering);
        tapWhenShown(main, R.id.fragment_ride_begin);
        tapWhenShown(main, R.id.fragment_ride_end);
        StubServerRule.idleUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.activity_main_ride) == null);
        // After end, the stub holds the ArrivataADestinazione state.
        assertEquals(RideState.ArrivataADestinazione.Id, AppDriver.stub("/stub/ride/1", null).get("State").getAsInt());
        // The app logged in once: the next Login opens the stub's second session.
        assertEquals(1002, AppDriver.stub("/api/taxi/Login", "{\"Email\":\"" + EMAIL + "\",\"Password\":\"" + PASSWORD
                + "\",\"Force\":true}").get("SessionId").getAsInt());
    }

    /** Logs in, takes a ride, accepts it and has the customer confirm it. */
    private static ActivityMain confirmedRide()
    {
        // Shared by the gathering tests; the returned activity shows the gathering button.
        ActivityMain main = AppDriver.startLoggedIn(EMAIL, PASSWORD).get();
        AppDriver.newRide(main, EMAIL);
        main.findViewById(R.id.fragment_ride_accept).performClick();
        idleUntilSubtitle(main, R.string.ridestate_accettata_dal_tassista);
        AppDriver.stub("/stub/ride/1/confirm", "{}");
        StubServerRule.idleUntil(() -> main.findViewById(R.id.fragment_ride_gathering).getVisibility() == View.VISIBLE);
        return main;
    }

    static GoogleMap rideMap(ActivityMain main)
    {
        // The one-element array lets the lambda store the map. The map is returned at once, so
        // callers get null unless getMapAsync delivered it before returning.
        final GoogleMap[] map = new GoogleMap[1];
        ((FragmentRideMap)main.getSupportFragmentManager().findFragmentById(R.id.fragment_ride_map)).getMapAsync(m -> map[0] = m);
        return map[0];
    }

    private static void tapWhenShown(ActivityMain main, int button)
    {
        // Waits for the button to show before clicking, since a hidden button's click would prove
        // nothing about the ride's state.
        StubServerRule.idleUntil(() -> main.findViewById(button).getVisibility() == View.VISIBLE);
        main.findViewById(button).performClick();
    }

    /** The route's first leg from the given place to the pickup, as the directions replacement gives it. */
    static JsonObject leg(LatLng from)
    {
        // The destination 45.4642,9.19 must match the pickup the stub's ride uses; the first test
        // checks the route's end against it.
        return AppDriver.stub("/maps/api/directions/json?origin=" + from.latitude + "," + from.longitude
                + "&destination=45.4642,9.19", null).getAsJsonArray("routes").get(0).getAsJsonObject()
                .getAsJsonArray("legs").get(0).getAsJsonObject();
    }

    /** The accept panel's title: the address and the leg's distance. */
    static String durationDialogTitle(JsonObject leg)
    {
        return ADDRESS + ": " + leg.getAsJsonObject("distance").get("text").getAsString().replace(' ', '\u00A0');
    }

    static void idleUntilSubtitle(ActivityMain main, int text)
    {
        // String.valueOf keeps a null subtitle from throwing while the ride is still loading.
        StubServerRule.idleUntil(() -> main.getString(text).equals(String.valueOf(main.getSupportActionBar().getSubtitle())));
    }
}
