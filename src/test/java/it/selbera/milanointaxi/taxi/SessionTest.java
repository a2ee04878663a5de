/*
 * Checks the saved-login path and logout. A first run logs in and is torn down, and a second start
 * of ActivityMain must reach the map without opening any other activity. The logout menu entry
 * then opens ActivityLogin, drops the saved login and ends the session on the stub server.
 */
package it.selbera.milanointaxi.taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SessionTest
{
    @Rule
    public StubServerRule server = new StubServerRule();

    @Test
    public void savedLoginStartsByItselfAndLogoutEndsTheSession()
    {
        // The activity goes through pause, stop and destroy, so only what the first run saved
        // stays for the second start.
        AppDriver.startLoggedIn("mario.rossi@example.com", "taxi1234").pause().stop().destroy();

        ActivityController<ActivityMain> next = AppDriver.start();
        ActivityMain main = next.get();
        // More than one marker on the map shows that the second start has loaded data from the
        // server.
        StubServerRule.idleUntil(() -> AppDriver.map(main).getMarkers().size() > 1);
        assertNull(shadowOf(main).peekNextStartedActivity());

        AppDriver.menu(main, 9);
        // Logout finishes its work before ActivityLogin is started, so the test waits for the
        // started intent.
        StubServerRule.idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityLogin.class.getName(), intent.getComponent().getClassName());
        assertFalse(ApplicationMilanoInTaxi.getSettings().hasLogin());
        // The server has closed the session: the driver's requests are refused.
        assertTrue(AppDriver.http("GET", "/api/taxi/Map/x/it/1", null).contains("\"Code\":-1"));
    }
}
