/*
 * Checks the shifts screen. It shows the driver's current shift with its hours and lists four
 * shifts with the driver's own one in the accent colour. The search narrows and restores the list.
 * Choosing another shift asks for confirmation in a dialog that survives a rotation, sets the
 * shift on the server and shows it. A second rotation keeps the new shift, and going home hands it
 * back to ActivityMain, whose title then shows it.
 */
package it.selbera.milanointaxi.taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShiftsTest
{
    @Rule
    public StubServerRule server = new StubServerRule();

    @Test
    public void choosingAShiftConfirmsSetsRefreshesAndHandsItBack()
    {
        ActivityMain main = AppDriver.startLoggedIn("mario.rossi@example.com", "taxi1234").get();

        ActivityShifts shifts = (ActivityShifts)AppDriver.openFromMenu(main, 2);
        TextView name = shifts.findViewById(R.id.activity_shifts_name);
        // Mario starts on Turno A, from 06:00 to 14:00.
        assertEquals("Turno A", name.getText().toString());
        assertEquals("06:00 - 14:00", ((TextView)shifts.findViewById(R.id.activity_shifts_description)).getText().toString());
        ListView list = shifts.findViewById(R.id.activity_search_list_listview);
        assertEquals(4, list.getAdapter().getCount());
        // The driver's own shift is marked.
        TextView first = list.getAdapter().getView(0, null, list).findViewById(R.id.activity_shifts_list_item_name);
        // The first row is Mario's current shift, so its name is drawn in the accent colour.
        assertEquals(ContextCompat.getColor(shifts, R.color.accent), first.getCurrentTextColor());

        SearchView search = (SearchView)((Toolbar)shifts.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search).getActionView();
        // "jolly" leaves a single shift; clearing the query brings all four back.
        search.setQuery("jolly", false);
        StubServerRule.idleUntil(() -> list.getAdapter().getCount() == 1);
        search.setQuery("", false);
        StubServerRule.idleUntil(() -> list.getAdapter().getCount() == 4);

        // Row 1 is Turno B, so the question names a change from Turno A to Turno B.
        shadowOf(list).performItemClick(1);
        // The confirm dialog is shown as a fragment after the click is handled, so the test waits
        // for its tag.
        StubServerRule.idleUntil(() -> shifts.getSupportFragmentManager().findFragmentByTag("shiftset_confirm") != null);
        AlertDialog confirm = (AlertDialog)((DialogFragment)shifts.getSupportFragmentManager().findFragmentByTag("shiftset_confirm")).getDialog();
        assertEquals("Vuoi cambiare il turno da Turno A a Turno B?", ((TextView)confirm.findViewById(android.R.id.message)).getText().toString());
        // The phone is turned with the question open; the answer still sets the chosen shift.
        ActivityShifts turned = AppDriver.turn(shifts);
        // After the rotation, the dialog is looked up again by its tag in the new activity, and
        // its positive button still applies the choice.
        AppDriver.click(AppDriver.dialog(turned, "shiftset_confirm"), DialogInterface.BUTTON_POSITIVE);
        // The name changes only after the server replies, so the test waits for "Turno B".
        StubServerRule.idleUntil(() -> ((TextView)turned.findViewById(R.id.activity_shifts_name)).getText().toString().equals("Turno B"));

        // Turned again after the change, the screen still holds the new shift and hands it back.
        ActivityShifts again = AppDriver.turn(turned);
        assertEquals("Turno B", ((TextView)again.findViewById(R.id.activity_shifts_name)).getText().toString());
        // The home button finishes the screen.
        shadowOf(again).clickMenuItem(android.R.id.home);
        assertTrue(again.isFinishing());
        // The finished screen's result is passed to ActivityMain, which puts the new shift into
        // its title.
        AppDriver.returnResult(main, again);
        assertEquals("MI 101 - turno Turno B", main.getSupportActionBar().getTitle());
    }
}
