/*
 * Checks the zones list opened from a logged-in main screen: six zones nearest first with their
 * queue lengths and colours, a search that narrows and then restores the list, a refresh after the
 * taxi moves to the Duomo, and the switch to name order.
 */
package it.selbera.milanointaxi.taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.view.Menu;
import android.view.View;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ZonesTest
{
    @Rule
    public StubServerRule server = new StubServerRule();

    @Test
    public void zonesShowTheirQueuesAndAreSearchedRefreshedAndOrderedByName()
    {
        ActivityMain main = AppDriver.startLoggedIn("mario.rossi@example.com", "taxi1234").get();

        ActivityZones zones = (ActivityZones)AppDriver.openFromMenu(main, 1);
        ListView list = zones.findViewById(R.id.activity_search_list_listview);
        // Nearest first: the driver queues in Cadorna (accent); Duomo is its neighbour (primary).
        assertEquals(6, list.getAdapter().getCount());
        assertEquals("Cadorna", AppDriver.text(list, 0, R.id.activity_zones_list_item_name));
        // Length 1 in the server's Zones reply shows as 1 taxi; Length 0 shows as Nessun taxi.
        assertEquals("1 taxi", AppDriver.text(list, 0, R.id.activity_zones_list_item_length));
        TextView name = list.getAdapter().getView(0, null, list).findViewById(R.id.activity_zones_list_item_name);
        assertEquals(ContextCompat.getColor(zones, R.color.accent), name.getCurrentTextColor());
        View duomo = list.getAdapter().getView(1, null, list);
        assertEquals("Duomo", ((TextView)duomo.findViewById(R.id.activity_zones_list_item_name)).getText().toString());
        assertEquals(ContextCompat.getColor(zones, R.color.primary), ((TextView)duomo.findViewById(R.id.activity_zones_list_item_name)).getCurrentTextColor());
        assertEquals("Nessun taxi", ((TextView)duomo.findViewById(R.id.activity_zones_list_item_length)).getText().toString());

        Menu menu = ((Toolbar)zones.findViewById(R.id.toolbar)).getMenu();
        SearchView search = (SearchView)menu.findItem(R.id.action_search).getActionView();
        // One filter serves the search box, so a newer text cancels an older one's pass.
        assertSame(((Filterable)list.getAdapter()).getFilter(), ((Filterable)list.getAdapter()).getFilter());
        search.setQuery("porta", false);
        // Filtering runs off the main thread, so the count is polled.
        StubServerRule.idleUntil(() -> list.getAdapter().getCount() == 2);
        search.setQuery("", false);
        StubServerRule.idleUntil(() -> list.getAdapter().getCount() == 6);

        // The taxi moves to the Duomo; a refresh shows it queueing there.
        AppDriver.moveTo(main, 45.4645, 9.1905);
        // The Zone reply names Duomo only once the app's Location report for the new position has
        // reached the server.
        StubServerRule.idleUntil(() -> AppDriver.http("GET", "/api/taxi/Zone/c/it/1", null).contains("\"Duomo\""));
        menu.performIdentifierAction(R.id.action_refresh, 0);
        // With no OrderByName the server sorts zones by distance from the driver's last position,
        // so the refreshed list starts with Duomo.
        StubServerRule.idleUntil(() -> AppDriver.text(list, 0, R.id.activity_zones_list_item_name).equals("Duomo"));
        assertEquals("1 taxi", AppDriver.text(list, 0, R.id.activity_zones_list_item_length));

        // The server sorts by name only when the fourth path value is true; the list is polled
        // until that order arrives.
        menu.performIdentifierAction(R.id.action_orderbyname, 0);
        StubServerRule.idleUntil(() -> AppDriver.text(list, 0, R.id.activity_zones_list_item_name).equals("Aeroporto Linate"));
        assertEquals("Cadorna", AppDriver.text(list, 1, R.id.activity_zones_list_item_name));
        assertEquals("Stazione Centrale", AppDriver.text(list, 5, R.id.activity_zones_list_item_name));
    }
}
