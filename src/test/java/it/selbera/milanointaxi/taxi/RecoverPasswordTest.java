/*
 * Follows password recovery started from the login screen. The login email carries over to the
 * recovery screen, and an unknown address gets a failure dialog. A known address gets a success
 * dialog that finishes the screen and returns the email to login. The login then succeeds with the
 * password the stub holds as mailed.
 */
package it.selbera.milanointaxi.taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class RecoverPasswordTest
{
    @Rule
    public StubServerRule server = new StubServerRule();

    @Test
    public void unknownEmailIsRefusedAndAKnownOneGetsANewPassword()
    {
        ActivityController<ActivityMain> main = AppDriver.startWithoutLogin();
        ActivityLogin login = AppDriver.startAtLogin(main);
        EditText loginEmail = login.findViewById(R.id.activity_login_email);
        // Set before recovery opens, to check that the address carries over to the recovery field.
        loginEmail.setText("nessuno@example.com");
        login.findViewById(R.id.activity_login_recoverpassword).performClick();
        ActivityRecoverPassword recover = (ActivityRecoverPassword)AppDriver.startNext(login);
        EditText email = recover.findViewById(R.id.activity_recoverpassword_email);
        assertEquals("nessuno@example.com", email.getText().toString());

        recover.findViewById(R.id.activity_recoverpassword_recoverpassword).performClick();
        AlertDialog dialog = AppDriver.dialog(recover, "recoverpassword_failure");
        assertTrue(AppDriver.message(dialog), AppDriver.message(dialog).contains("Email non registrata"));
        // The negative button dismisses the failure and leaves the screen open for another try.
        AppDriver.click(dialog, AlertDialog.BUTTON_NEGATIVE);

        email.setText("mario.rossi@example.com");
        recover.findViewById(R.id.activity_recoverpassword_recoverpassword).performClick();
        AppDriver.click(AppDriver.dialog(recover, "recoverpassword_success"), AlertDialog.BUTTON_NEUTRAL);
        StubServerRule.idleUntil(recover::isFinishing);
        // The recovery's result reaches login through this call, after which the login email field
        // holds the recovered address.
        AppDriver.returnResult(login, recover);
        assertEquals("mario.rossi@example.com", loginEmail.getText().toString());

        // The password used is whatever AppDriver.mailed returns for the address; the login must
        // then finish with RESULT_OK.
        AppDriver.login(main.get(), login, "mario.rossi@example.com", AppDriver.mailed("mario.rossi@example.com"));
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
    }
}
