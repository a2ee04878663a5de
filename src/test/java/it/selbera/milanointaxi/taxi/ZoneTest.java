/*
 * Checks the zone screen against the stub server in three tests. The first covers its queue list,
 * the search, a refresh after the taxi leaves every zone and the notice that follows, which stays
 * closed across a rotation and also shows over the map from the menu. The second reaches the same
 * screen during a ride, with its extra passed through a Parcel. The third checks that an extra
 * built from a reply lacking ZoneRank and EntryDateTime survives a Parcel.
 */
package it.selbera.milanointaxi.taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.google.android.gms.maps.model.LatLng;

import it.selbera.milanointaxi.taxi.api.ZoneResponse;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ZoneTest
{
    @Rule
    public StubServerRule server = new StubServerRule();

    @Test
    public void myZoneShowsTheQueueFiltersRefreshesAndTellsWhenOutside()
    {
        ActivityMain main = AppDriver.startLoggedIn("mario.rossi@example.com", "taxi1234").get();

        // The app's starting place is in the Cadorna zone, where the driver queues alone.
        ActivityZone zone = (ActivityZone)AppDriver.openFromMenu(main, 0);
        assertEquals("Cadorna", zone.getSupportActionBar().getSubtitle());
        ListView list = zone.findViewById(R.id.activity_search_list_listview);
        // The server's Zone reply lists the queue, then the logged-in drivers placed in the zone
        // by position; here only this driver is there.
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        TextView rank = row.findViewById(R.id.activity_zone_list_item_rank);
        assertEquals("1", rank.getText().toString());
        assertEquals(ContextCompat.getColor(zone, R.color.accent), rank.getCurrentTextColor());
        assertEquals("MI 101", ((TextView)row.findViewById(R.id.activity_zone_list_item_taxi)).getText().toString());
        assertEquals("Libero", ((TextView)row.findViewById(R.id.activity_zone_list_item_state)).getText().toString());

        SearchView search = (SearchView)((Toolbar)zone.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search).getActionView();
        search.setQuery("999", false);
        // The filter works off the main thread, so the count is polled rather than read at once.
        StubServerRule.idleUntil(() -> list.getAdapter().getCount() == 0);
        search.setQuery("101", false);
        StubServerRule.idleUntil(() -> list.getAdapter().getCount() == 1);

        // The taxi drives out of every zone; the refresh empties the list and says so.
        AppDriver.moveTo(main, 45.5200, 9.1000);
        // The server's Zone reply has no ZoneId once the driver's reported position lies in no
        // zone, so this waits for the app's Location report to arrive before refreshing.
        StubServerRule.idleUntil(() -> !AppDriver.http("GET", "/api/taxi/Zone/c/it/1", null).contains("ZoneId"));
        shadowOf(zone).clickMenuItem(R.id.action_refresh);
        StubServerRule.idleUntil(() -> zone.getSupportFragmentManager().findFragmentByTag("zone_nullzone") != null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, list.getAdapter().getCount());
        assertNull(zone.getSupportActionBar().getSubtitle());
        DialogFragment notice = (DialogFragment)zone.getSupportFragmentManager().findFragmentByTag("zone_nullzone");
        assertEquals("Non sei in nessuna zona.", ((TextView)notice.getDialog().findViewById(android.R.id.message)).getText().toString());
        // Closed with back, the notice stays closed when the phone is turned.
        notice.getDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(AppDriver.turn(zone).getSupportFragmentManager().findFragmentByTag("zone_nullzone"));

        // From the menu the same notice shows over the map, and no screen opens.
        AppDriver.menu(main, 0);
        StubServerRule.idleUntil(() -> main.getSupportFragmentManager().findFragmentByTag("zone_nullzone") != null);
        // getNextStartedActivity gives null when no activity was started, so the menu item only
        // showed the notice.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void myZoneDuringARideReachesTheZoneScreenThroughAParcel()
    {
        ActivityMain main = AppDriver.startLoggedIn("mario.rossi@example.com", "taxi1234").get();
        AppDriver.newRide(main, "mario.rossi@example.com");
        main.findViewById(R.id.fragment_ride_accept).performClick();
        // Waits until the screen's subtitle shows the accepted state before the next fix is sent.
        RideTest.idleUntilSubtitle(main, R.string.ridestate_accettata_dal_tassista);
        // A fix during the ride: the app reports the driver unavailable, out of the Cadorna queue.
        LatLng here = ApplicationMilanoInTaxi.getLocation();
        AppDriver.moveTo(main, here.latitude, here.longitude);
        NotificationManager notifications = (NotificationManager)main.getSystemService(Context.NOTIFICATION_SERVICE);
        // In corsa is the server's description for driver state 2, which a driver with an active
        // ride gets; the notification is polled because the report runs off the main thread.
        StubServerRule.idleUntil(() -> "In corsa".equals(String.valueOf(shadowOf(notifications)
                .getNotification(NotificationMilanoInTaxi.NOTIFICATION_MAIN).extras.getCharSequence(Notification.EXTRA_TEXT))));

        // Out of the queue but still positioned in Cadorna, the driver gets that zone from the
        // server, which falls back to the zone by position.
        AppDriver.menu(main, 0);
        // peek waits without taking the intent; getNextStartedActivity then takes it.
        StubServerRule.idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent intent = shadowOf(main).getNextStartedActivity();
        // A phone writes the extra to a Parcel and reads it back.
        intent.putExtra("extra", AppDriver.parcelled(intent.<ExtraActivityZone>getParcelableExtra("extra")));
        ActivityZone zone = AppDriver.build(ActivityZone.class, intent).get();
        assertEquals("Cadorna", zone.getSupportActionBar().getSubtitle());
    }

    @Test
    public void aZoneWithNoRankAndADriverWithNoEntryTimeTravelThroughAParcel()
    {
        // The JSON leaves out ZoneRank and the driver's EntryDateTime, so both are null after Gson
        // and must come back null from the Parcel.
        ZoneResponse response = ApplicationMilanoInTaxi.getGson().fromJson(
                "{\"ZoneId\":3,\"ZoneName\":\"Cadorna\",\"ZoneDriver\":[{\"Id\":1,\"Taxi\":\"MI 101\",\"Rank\":1}]}", ZoneResponse.class);
        ExtraActivityZone extra = AppDriver.parcelled(new ExtraActivityZone(response, 1));
        assertNull(extra.ZoneRank);
        assertNull(extra.ZoneDrivers[0].EntryDateTime);
        assertEquals("MI 101", extra.ZoneDrivers[0].Taxi);
    }
}
