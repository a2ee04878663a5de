/*
 * Checks the past-rides screen: three rides for Mario are created and driven to different ends
 * through the stub's HTTP endpoints and the driver API before the app starts, so the list already
 * holds them when it opens. The test then reads each row's address, state and date, and narrows
 * the list with the toolbar search. The login call and the ride helper must run before
 * startLoggedIn, because the rides list is read from the server only after the app is open.
 */
package it.selbera.milanointaxi.taxi;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RidesTest
{
    @Rule
    public StubServerRule server = new StubServerRule();

    /** A customer's ride given to Mario, taken through the driver's actions on the API (earlier shifts on this device). */
    private static void ride(String address, String... actions)
    {
        // The response body is kept as plain text; it is not parsed as JSON.
        String ride = AppDriver.http("POST", "/stub/ride", "{\"Address\":\"" + address + "\",\"StreetNumber\":\"1\",\"Latitude\":45.4650,"
                + "\"Longitude\":9.1890,\"DriverEmail\":\"mario.rossi@example.com\"}");
        // The leading greedy (?s).* backtracks to the last "Id": in the body, so {"Id":7,...}
        // gives "7"; if nothing matches, the whole body comes back unchanged and the later URLs
        // carry it.
        String id = ride.replaceAll("(?s).*\"Id\":(\\d+).*", "$1");
        for (String action : actions)
        {
            // "confirm" is the customer's step, so it goes to the stub's own endpoint; every other
            // action is a driver API method named as given, sent with DriverId 1.
            if (action.equals("confirm"))
                AppDriver.http("POST", "/stub/ride/" + id + "/confirm", "");
            else
                AppDriver.http("POST", "/api/taxi/" + action, "{\"DriverId\":1,\"RideId\":" + id + "}");
        }
    }

    @Test
    public void pastRidesShowTheirStateAndDateAndAreSearched()
    {
        // Opens Mario's server session with this device's identifier before any driver action
        // below is sent.
        AppDriver.http("POST", "/api/taxi/Login", "{\"Email\":\"mario.rossi@example.com\",\"Password\":\"taxi1234\",\"Info\":{\"DeviceIdentifier\":\""
                + ApplicationMilanoInTaxi.getDeviceIdentifier() + "\"}}");
        // One ride is completed, one ends with the customer not found, and one is rejected, so
        // each row shows a different state.
        ride("Via Dante", "RideAccept", "confirm", "RideGathering", "RideBegin", "RideEnd");
        ride("Corso Buenos Aires", "RideAccept", "confirm", "RideGathering", "RideNotFound");
        ride("Via Torino", "RideReject");
        ActivityMain main = AppDriver.startLoggedIn("mario.rossi@example.com", "taxi1234").get();

        ActivityRides rides = (ActivityRides)AppDriver.openFromMenu(main, 5);
        ListView list = rides.findViewById(R.id.activity_search_list_listview);
        // Newest first.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Via Torino", AppDriver.text(list, 0, R.id.activity_rides_list_item_address));
        // A rejected ride shows an empty state label, not a word.
        assertEquals("", AppDriver.text(list, 0, R.id.activity_rides_list_item_state));
        assertEquals("Corso Buenos Aires", AppDriver.text(list, 1, R.id.activity_rides_list_item_address));
        assertEquals("Cliente non trovato", AppDriver.text(list, 1, R.id.activity_rides_list_item_state));
        assertEquals("Via Dante", AppDriver.text(list, 2, R.id.activity_rides_list_item_address));
        assertEquals("Eseguita", AppDriver.text(list, 2, R.id.activity_rides_list_item_state));
        // The expected date uses the test's own clock in dd/MM/yyyy, since the ride was created
        // moments ago.
        assertEquals(new SimpleDateFormat("dd/MM/yyyy").format(new Date()), AppDriver.text(list, 2, R.id.activity_rides_list_item_date));

        SearchView search = (SearchView)((Toolbar)rides.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search).getActionView();
        // The upper-case query still finds "Corso Buenos Aires"; false only fills the field
        // without submitting it.
        search.setQuery("BUENOS", false);
        // The list is filtered after the query changes, so the test waits for the count instead of
        // reading it at once.
        StubServerRule.idleUntil(() -> list.getAdapter().getCount() == 1);
        assertEquals("Corso Buenos Aires", AppDriver.text(list, 0, R.id.activity_rides_list_item_address));
    }
}
