/*
 * Drives a login from a phone whose device needs verifying. The server answers -7 and the verify
 * screen opens with the mailed code. A wrong code and the replaced first code are both refused,
 * the second even across a rotation, and the second code finishes the screen. Its result then goes
 * back to login and to the main screen, whose map fills and whose settings keep the email.
 */
package it.selbera.milanointaxi.taxi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class VerifyTest
{
    private static final String EMAIL = "luca.bianchi@example.com";

    @Rule
    public StubServerRule server = new StubServerRule();

    @Test
    public void newPhoneIsVerifiedWithTheMailedCodeAndLogsIn()
    {
        // Set before the app starts so that the login request carries it; the server answers -6 to
        // a driver whose SIM on record differs.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setSimSerialNumber("8939010000000000002");
        ActivityController<ActivityMain> main = AppDriver.startWithoutLogin();
        ActivityLogin login = AppDriver.startAtLogin(main);
        ((EditText)login.findViewById(R.id.activity_login_email)).setText(EMAIL);
        ((EditText)login.findViewById(R.id.activity_login_password)).setText("taxi2345");
        login.findViewById(R.id.activity_login_login).performClick();

        // -7: the verification screen opens with the code that the server mailed.
        AppDriver.click(AppDriver.dialog(login, "login_verification_required"), AlertDialog.BUTTON_POSITIVE);
        ActivityVerify verify = (ActivityVerify)AppDriver.startNext(login);
        String first = AppDriver.mailed(EMAIL);
        assertEquals(first, verify.getIntent().getStringExtra("code"));

        EditText code = verify.findViewById(R.id.activity_verify_verificationcode);
        String bad = verify.getString(R.string.activity_verify_verificationcode_bad);
        // Any six digits other than the mailed code will do: if the mailed code happens to be
        // 123456, 654321 is typed instead.
        code.setText(first.equals("123456") ? "654321" : "123456");
        verify.findViewById(R.id.activity_verify_verify).performClick();
        assertEquals(bad, String.valueOf(code.getError()));

        // A new code replaces the one expected.
        verify.findViewById(R.id.activity_verify_verificationcodenew).performClick();
        AppDriver.click(AppDriver.dialog(verify, "verificationcodenew_success"), AlertDialog.BUTTON_NEUTRAL);
        // VerificationCodeNew made a new six-digit code on the server, replacing the outstanding
        // one.
        String second = AppDriver.mailed(EMAIL);
        // Turning the phone keeps the new code as the one expected.
        verify = AppDriver.turn(verify);
        code = verify.findViewById(R.id.activity_verify_verificationcode);
        code.setText(first);
        verify.findViewById(R.id.activity_verify_verify).performClick();
        assertEquals(bad, String.valueOf(code.getError()));

        code.setText(second);
        verify.findViewById(R.id.activity_verify_verify).performClick();
        // The verified login runs off the main thread, so the main looper is idled until the
        // screen finishes.
        StubServerRule.idleUntil(verify::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(verify).getResultCode());
        AppDriver.returnResult(login, verify);
        StubServerRule.idleUntil(login::isFinishing);
        AppDriver.returnResult(main.get(), login);
        StubServerRule.idleUntil(() -> AppDriver.map(main.get()).getMarkers().size() > 1);
        assertEquals(EMAIL, ApplicationMilanoInTaxi.getSettings().getEmail());
    }
}
