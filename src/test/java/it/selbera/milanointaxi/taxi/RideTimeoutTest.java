package it.selbera.milanointaxi.taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import it.selbera.milanointaxi.stub.StubServer;

import java.nio.file.Paths;
import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The ride's ends that time or the customer bring. The stub answers an unchanged RideProgress
 * after 1 s (ride-timeouts.json), so the polls come back while the app's timers run.
 */
@RunWith(RobolectricTestRunner.class)
public class RideTimeoutTest
{
    @Rule
    public StubServerRule server = new StubServerRule()
    {
        @Override
        protected void before() throws Exception
        {
            server = StubServer.start(Integer.getInteger("stub.port", 8089),
                    Paths.get(RideTimeoutTest.class.getResource("/ride-timeouts.json").toURI()));
        }
    };

    @Test
    public void noAcceptInTimeSendsRideAcceptTimeout()
    {
        ActivityMain main = AppDriver.startLoggedIn(RideTest.EMAIL, RideTest.PASSWORD).get();
        AppDriver.newRide(main, RideTest.EMAIL);

        // TaxiAcceptanceTimeout is 30 s.
        passTime(29);
        assertEquals(1, AppDriver.stub("/stub/ride/1", null).get("State").getAsInt());
        passTime(2);
        finishWith(main, R.string.fragment_ride_finish_timeout_accettazione_tassista);
        assertEquals(RideState.TimeoutAccettazioneTassista.Id, AppDriver.stub("/stub/ride/1", null).get("State").getAsInt());
    }

    @Test
    public void noConfirmationInTimeSendsRideTimeout()
    {
        ActivityMain main = AppDriver.startLoggedIn(RideTest.EMAIL, RideTest.PASSWORD).get();
        AppDriver.newRide(main, RideTest.EMAIL);
        main.findViewById(R.id.fragment_ride_accept).performClick();
        RideTest.idleUntilSubtitle(main, R.string.ridestate_accettata_dal_tassista);

        // ClientConfirmationTimeout is 60 s.
        passTime(61);
        finishWith(main, R.string.fragment_ride_finish_timeout_conferma_cliente);
        assertEquals(RideState.TimeoutConfermaCliente.Id, AppDriver.stub("/stub/ride/1", null).get("State").getAsInt());
    }

    @Test
    public void customerWhoCancelsEndsTheRide()
    {
        ActivityMain main = AppDriver.startLoggedIn(RideTest.EMAIL, RideTest.PASSWORD).get();
        AppDriver.newRide(main, RideTest.EMAIL);

        AppDriver.stub("/stub/ride/1/cancel", "{}");
        // Closed with back, the message ends the ride screen too, and its fragment goes with it.
        DialogFragment finish = AppDriver.dialogFragment(main, "finish");
        assertEquals(main.getString(R.string.fragment_ride_finish_annullata_dal_cliente), AppDriver.message((AlertDialog)finish.getDialog()));
        finish.getDialog().cancel();
        StubServerRule.idleUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.activity_main_ride) == null);
        assertNull(main.getSupportFragmentManager().findFragmentByTag("finish"));
    }

    /** The clock runs on, a second at a time, while the RideProgress polls come and go. */
    static void passTime(int seconds)
    {
        for (int i = 0; i < seconds; i++)
        {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            try
            {
                Thread.sleep(100);
            }
            catch (InterruptedException e)
            {
                throw new RuntimeException(e);
            }
        }
    }

    /** The finish message shows; its button closes the ride screen and brings back the map. */
    private static void finishWith(ActivityMain main, int message)
    {
        DialogFragment finish = AppDriver.dialogFragment(main, "finish");
        assertEquals(main.getString(message),
                AppDriver.message((AlertDialog)finish.getDialog()));
        ((AlertDialog)finish.getDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        StubServerRule.idleUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.activity_main_ride) == null);
        assertEquals(View.VISIBLE, main.findViewById(R.id.activity_main_map).getVisibility());
    }
}
