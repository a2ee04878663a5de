/*
 * Builds the login screen directly, logs in against the stub server and checks that the result
 * intent carries LoginData with a positive driver id.
 */
package it.selbera.milanointaxi.taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest
{
    @Rule
    public StubServerRule server = new StubServerRule();

    @Test
    public void loginAgainstTheServerReturnsTheLoginData()
    {
        // Built with the boolean "main" extra, not started from ActivityMain, so the result is
        // read from the screen's shadow.
        ActivityLogin activity = AppDriver.build(ActivityLogin.class,
                new Intent().putExtra("main", true)).get();
        ((EditText)activity.findViewById(R.id.activity_login_email)).setText("mario.rossi@example.com");
        ((EditText)activity.findViewById(R.id.activity_login_password)).setText("taxi1234");
        activity.findViewById(R.id.activity_login_login).performClick();

        // The login request runs in the background, so the test waits until the screen finishes.
        StubServerRule.idleUntil(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The login data comes back under the "extra" key as a Parcelable.
        LoginData data = shadowOf(activity).getResultIntent().getParcelableExtra("extra");
        assertTrue(data.DriverId > 0);
    }
}
