/*
 * Logs in through the launcher and checks three things: the map shows the stub data's six zones,
 * the settings keep the email, and the help menu entry opens the help URL in a view intent.
 */
package it.selbera.milanointaxi.taxi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.google.android.gms.maps.model.Marker;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainTest
{
    @Rule
    public StubServerRule server = new StubServerRule();

    @Test
    public void startLogsInAndShowsTheZonesOnTheMap()
    {
        ActivityMain main = AppDriver.startLoggedIn("mario.rossi@example.com", "taxi1234").get();

        int zones = 0;
        for (Marker marker : AppDriver.map(main).getMarkers())
            if (marker.getIcon().getResourceId() != R.drawable.marker_taxi) zones++;
        // The six zones of stubs/server/drivers.json, each with its own marker.
        assertEquals(6, zones);
        assertEquals("mario.rossi@example.com", ApplicationMilanoInTaxi.getSettings().getEmail());

        // The help entry opens the help page.
        AppDriver.menu(main, 8);
        Intent help = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals(ApplicationMilanoInTaxi.HELP_URL, help.getDataString());
    }
}
