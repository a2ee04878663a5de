/*
 * Checks that the application's onCreate has set up its shared font, HTTP client and start
 * position, and that the login screen rejects an empty email. It runs without StubServerRule, so
 * it relies only on the screen's local check.
 */
package it.selbera.milanointaxi.taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApplicationStartTest
{
    @Test
    public void applicationStartsAndLoginScreenChecksTheEmail()
    {
        // onCreate has run: the asset font and the HTTP client are there, the start position is set.
        assertNotNull(ApplicationMilanoInTaxi.getTypefaceCustom());
        assertNotNull(ApplicationMilanoInTaxi.getHttpClient());
        // Doubles are compared within 1e-9 rather than exactly.
        assertEquals(45.470476, ApplicationMilanoInTaxi.getLocation().latitude, 1e-9);

        ActivityLogin activity = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        EditText email = activity.findViewById(R.id.activity_login_email);
        activity.findViewById(R.id.activity_login_login).performClick();

        assertEquals(activity.getString(R.string.activity_login_email_empty), String.valueOf(email.getError()));
        // After the rejected click the button still shows its normal login label.
        assertEquals(activity.getString(R.string.activity_login_login),
                ((TextView)activity.findViewById(R.id.activity_login_login)).getText().toString());
    }
}
