/*
 * Covers the registration screen opened from login. It checks local validation field by field, and
 * a successful registration whose email returns to login and whose mailed password logs in. It
 * also covers a recovery detour from the register screen, and server refusals including a two-step
 * SIM confirmation. setUp runs before each test, so mLogin and mRegister always hold a fresh login
 * screen and the register screen started from it, and every helper reads those two fields.
 */
package it.selbera.milanointaxi.taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Registration, opened from the login screen.
 */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest
{
    @Rule
    public StubServerRule server = new StubServerRule();

    /**
     * The login screen that opened registration; it receives the result of each flow.
     */
    private ActivityLogin mLogin;
    private ActivityRegister mRegister;

    @Before
    public void setUp()
    {
        mLogin = AppDriver.startAtLogin(AppDriver.startWithoutLogin());
        mLogin.findViewById(R.id.activity_login_register).performClick();
        // startNext builds the activity the login screen started, so mRegister is exactly what the
        // register button opened.
        mRegister = (ActivityRegister)AppDriver.startNext(mLogin);
    }

    /**
     * Typed as TextView so the same helper serves the EditText fields, the CheckBox and the
     * button.
     */
    private TextView field(int id)
    {
        return mRegister.findViewById(id);
    }

    private void register(String fiscalCode, String pin, String email, boolean privacy)
    {
        // Every field is rewritten on each call, so a case changes only the value under test.
        field(R.id.activity_register_fiscalcode).setText(fiscalCode);
        field(R.id.activity_register_pin).setText(pin);
        field(R.id.activity_register_email).setText(email);
        ((CheckBox)field(R.id.activity_register_privacy)).setChecked(privacy);
        field(R.id.activity_register_register).performClick();
    }

    private void assertError(int field, int message)
    {
        // Local errors are set during the click, so no wait is needed; String.valueOf makes a
        // missing error read as "null" and fail clearly.
        assertEquals(mRegister.getString(message), String.valueOf(field(field).getError()));
    }

    private void awaitError(int field, int message)
    {
        // Server refusals come after a request, so this polls until the expected error text
        // appears.
        StubServerRule.idleUntil(() -> mRegister.getString(message).equals(String.valueOf(field(field).getError())));
    }

    private void confirm()
    {
        AppDriver.click(AppDriver.dialog(mRegister, "register_confirm"), AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void fieldChecks()
    {
        register("", "3456", "giulia.verdi@example.com", true);
        assertError(R.id.activity_register_fiscalcode, R.string.activity_register_fiscalcode_empty);
        // A fiscal code one character short, 15 instead of the 16 in later cases, is refused as
        // bad.
        register("VRDGLI80C43F205", "3456", "giulia.verdi@example.com", true);
        assertError(R.id.activity_register_fiscalcode, R.string.activity_register_fiscalcode_bad);
        register("VRDGLI80C43F205Z", "", "giulia.verdi@example.com", true);
        assertError(R.id.activity_register_pin, R.string.activity_register_pin_empty);
        // A letter in the PIN and an eleven-digit PIN both give the bad-PIN error, while 3456
        // passes.
        register("VRDGLI80C43F205Z", "34a6", "giulia.verdi@example.com", true);
        assertError(R.id.activity_register_pin, R.string.activity_register_pin_bad);
        register("VRDGLI80C43F205Z", "34567890123", "giulia.verdi@example.com", true);
        assertError(R.id.activity_register_pin, R.string.activity_register_pin_bad);
        register("VRDGLI80C43F205Z", "3456", "", true);
        assertError(R.id.activity_register_email, R.string.activity_register_email_empty);
        // An address with no dot after the domain name is refused.
        register("VRDGLI80C43F205Z", "3456", "giulia.verdi@example", true);
        assertError(R.id.activity_register_email, R.string.activity_register_email_bad);
        // With every field valid but privacy unchecked, the error lands on the checkbox.
        register("VRDGLI80C43F205Z", "3456", "giulia.verdi@example.com", false);
        assertError(R.id.activity_register_privacy, R.string.activity_register_privacy_notchecked);
    }

    @Test
    public void registrationReturnsTheEmailAndTheMailedPasswordLogsIn()
    {
        register("VRDGLI80C43F205Z", "3456", "giulia.verdi@example.com", true);
        // Valid input first asks for confirmation; only its positive button sends the
        // registration.
        confirm();
        AppDriver.click(AppDriver.dialog(mRegister, "register_success"), AlertDialog.BUTTON_NEUTRAL);
        // Waiting for the finish ensures the result is set before it is handed to login.
        StubServerRule.idleUntil(mRegister::isFinishing);
        AppDriver.returnResult(mLogin, mRegister);
        EditText email = mLogin.findViewById(R.id.activity_login_email);
        assertEquals("giulia.verdi@example.com", email.getText().toString());

        loginWith(AppDriver.mailed("giulia.verdi@example.com"));
    }

    @Test
    public void recoveryFromTheRegisterScreenHandsTheEmailBackToTheLogin()
    {
        // Only the email is filled, as recovery takes nothing else from this screen.
        field(R.id.activity_register_email).setText("mario.rossi@example.com");
        mRegister.findViewById(R.id.activity_register_recoverpassword).performClick();
        // The register screen waits for the recovery's result.
        assertFalse(mRegister.isFinishing());
        // The recovery screen is started by the register screen, so its result comes back there
        // first.
        ActivityRecoverPassword recover = (ActivityRecoverPassword)AppDriver.startNext(mRegister);
        recover.findViewById(R.id.activity_recoverpassword_recoverpassword).performClick();
        AppDriver.click(AppDriver.dialog(recover, "recoverpassword_success"), AlertDialog.BUTTON_NEUTRAL);
        StubServerRule.idleUntil(recover::isFinishing);
        AppDriver.returnResult(mRegister, recover);
        // The recovery result finishes the register screen too, which forwards the email to login
        // in a second hop.
        assertTrue(mRegister.isFinishing());
        AppDriver.returnResult(mLogin, mRegister);
        assertEquals("mario.rossi@example.com", ((EditText)mLogin.findViewById(R.id.activity_login_email)).getText().toString());
        loginWith(AppDriver.mailed("mario.rossi@example.com"));
    }

    /** The login screen logs in with the email it holds and the given password. */
    private void loginWith(String password)
    {
        ((EditText)mLogin.findViewById(R.id.activity_login_password)).setText(password);
        mLogin.findViewById(R.id.activity_login_login).performClick();
        // A refused password would leave login open, so this wait would not be met.
        StubServerRule.idleUntil(mLogin::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(mLogin).getResultCode());
    }

    @Test
    public void refusalsGoToTheirFieldsAndAnotherSimIsConfirmedTwice()
    {
        // PIN 9999 is refused by the server, and the error is shown on the fiscal code field.
        register("VRDGLI80C43F205Z", "9999", "giulia.verdi@example.com", true);
        confirm();
        awaitError(R.id.activity_register_fiscalcode, R.string.activity_register_bad_user);

        // An address that is already registered is reported on the email field.
        register("VRDGLI80C43F205Z", "3456", "mario.rossi@example.com", true);
        confirm();
        awaitError(R.id.activity_register_email, R.string.activity_register_duplicate_user);

        // Luca's SIM is not in this phone: the server asks, the app asks twice and sends again with Force.
        register("BNCLCU75B02F205Y", "2345", "luca.bianchi@example.com", true);
        confirm();
        // The two tagged dialogs must both be confirmed in this order; only then does the success
        // dialog appear.
        AppDriver.click(AppDriver.dialog(mRegister, "sim_update_confirm"), AlertDialog.BUTTON_POSITIVE);
        AppDriver.click(AppDriver.dialog(mRegister, "sim_update_confirm_confirm"), AlertDialog.BUTTON_POSITIVE);
        // Reaching the success dialog is the whole assertion, so it is left unclicked.
        AppDriver.dialog(mRegister, "register_success");
    }
}
