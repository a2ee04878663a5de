/*
 * Checks that each older activity still opens when given the intent extras used by its current
 * counterpart. For menu entries, the entry is clicked and the intent started by the main activity
 * is rebuilt aimed at the old class, so the extras match exactly. The password and login screens
 * are instead built with extras written out by hand. assertScreen then checks that the screen is
 * not finishing, checks its title and, when asked, its list row count.
 */
package it.selbera.milanointaxi.taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OldScreensTest
{
    @Rule
    public StubServerRule server = new StubServerRule();

    /** Opens the older screen with the extra that the menu entry hands to the current one. */
    private static AppCompatActivity openOld(ActivityMain main, int position, Class<? extends Activity> old)
    {
        AppDriver.menu(main, position);
        // The wait uses peek, which leaves the intent queued; getNextStartedActivity then consumes
        // it, so the next openOld call sees only its own intent.
        StubServerRule.idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        // Copying the started intent keeps its extras and action and swaps only the target class.
        Intent intent = new Intent(shadowOf(main).getNextStartedActivity()).setClass(main, old);
        return (AppCompatActivity)AppDriver.build(old, intent).get();
    }

    private static void assertScreen(AppCompatActivity screen, String title, int rows)
    {
        assertFalse(screen.isFinishing());
        assertEquals(title, screen.getSupportActionBar().getTitle().toString());
        // A negative rows value skips the list check for screens without the search list.
        if (rows >= 0)
            assertEquals(rows, ((ListView)screen.findViewById(R.id.activity_search_list_listview)).getAdapter().getCount());
    }

    @Test
    public void theOlderScreensOpenWithTheirExtras()
    {
        ActivityMain main = AppDriver.startLoggedIn("mario.rossi@example.com", "taxi1234").get();

        AppCompatActivity zone = openOld(main, 0, ActivityZoneOld.class);
        // The zone screen shows one row and the zone's name as its subtitle.
        assertScreen(zone, "Coda della zona", 1);
        assertEquals("Cadorna", zone.getSupportActionBar().getSubtitle());
        assertScreen(openOld(main, 1, ActivityZonesOld.class), "Zone", 6);
        AppCompatActivity shifts = openOld(main, 2, ActivityShiftsOld.class);
        assertScreen(shifts, "Turno A", 4);
        // A shift chosen before the phone is turned is the one set after it.
        shadowOf((ListView)shifts.findViewById(R.id.activity_search_list_listview)).performItemClick(1);
        // Item 1 is the second shift. It is chosen before the screen is recreated, and the
        // confirmation is then answered on the recreated instance.
        AppCompatActivity turned = AppDriver.turn(shifts);
        AppDriver.click(AppDriver.dialog(turned, "shiftset_confirm"), DialogInterface.BUTTON_POSITIVE);
        // The title changes only after the set request completes, so this waits instead of
        // asserting.
        StubServerRule.idleUntil(() -> "Turno B".equals(String.valueOf(turned.getSupportActionBar().getTitle())));
        assertScreen(openOld(main, 4, ActivityMessagesOld.class), "Messaggi", 0);

        // Built directly with a driverid extra of 1. Only the title and the old-password field are
        // checked, so -1 skips the list.
        AppCompatActivity password = AppDriver.build(ActivityModifyPasswordOld.class,
                new Intent(main, ActivityModifyPasswordOld.class).putExtra("driverid", 1)).get();
        assertScreen(password, "Modifica password", -1);
        assertNotNull(password.findViewById(R.id.activity_modifypassword_oldpassword));
        // Built with the boolean main extra and checked by its title and email field.
        AppCompatActivity login = AppDriver.build(ActivityLoginOld.class,
                new Intent(main, ActivityLoginOld.class).putExtra("main", true)).get();
        assertScreen(login, "Accesso", -1);
        assertNotNull(login.findViewById(R.id.activity_login_email));
    }
}
