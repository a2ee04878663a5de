/*
 * Drives the login screen that ActivityMain opens against the stub server. setUp opens a fresh
 * screen, and login() fills the fields and clicks without waiting. Tests that need a different
 * server answer stop the StubServer and start it again on the same port. Some restart it on a
 * changed copy of its data from serveLatestVersion. Dialogs are found by their fragment tag and
 * clicked through AppDriver.
 */
package it.selbera.milanointaxi.taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import it.selbera.milanointaxi.stub.StubServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The login screen as the launcher opens it: its checks and every answer of the server's Login.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginFlowTest
{
    /**
     * This is the port AppDriver.http also reads, so a restarted server is at the same address.
     */
    private static final int PORT = Integer.getInteger("stub.port", 8089);

    @Rule
    public StubServerRule server = new StubServerRule();

    private ActivityLogin mLogin;
    private EditText mEmail;
    private EditText mPassword;

    @Before
    public void setUp()
    {
        // open is kept apart from setUp so that a test can open a new screen after a login has
        // finished the old one.
        open();
    }

    private void open()
    {
        // Clearing the saved login makes ActivityMain start the login screen rather than log in by
        // itself.
        mLogin = AppDriver.startAtLogin(AppDriver.startWithoutLogin());
        mEmail = mLogin.findViewById(R.id.activity_login_email);
        mPassword = mLogin.findViewById(R.id.activity_login_password);
    }

    private void login(String email, String password)
    {
        mEmail.setText(email);
        mPassword.setText(password);
        // The click does not wait. Local field checks set their error at once, but answers from
        // the server need idleUntil.
        mLogin.findViewById(R.id.activity_login_login).performClick();
    }

    private void assertLoggedIn()
    {
        // The screen finishes only when the login succeeds, and then sets RESULT_OK.
        StubServerRule.idleUntil(mLogin::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(mLogin).getResultCode());
    }

    @Test
    public void fieldChecksAndWrongPasswordStayOnTheForm()
    {
        // An address with no top-level domain fails the local format check, and the error is there
        // without any waiting.
        login("mario.rossi@example", "taxi1234");
        assertEquals(mLogin.getString(R.string.activity_login_email_bad), String.valueOf(mEmail.getError()));

        login("mario.rossi@example.com", "");
        assertEquals(mLogin.getString(R.string.activity_login_password_empty), String.valueOf(mPassword.getError()));

        // The format is valid, so the request goes out. The bad-user error comes only with the
        // server's answer, hence the wait, and the screen stays open.
        login("mario.rossi@example.com", "taxi9999");
        StubServerRule.idleUntil(() -> mLogin.getString(R.string.activity_login_bad_user).equals(String.valueOf(mEmail.getError())));
        assertFalse(mLogin.isFinishing());
    }

    @Test
    public void notOnCallAndNetworkFailureShowTheFailureDialogWhoseRetryResends() throws Exception
    {
        // The stub server's answer for this account leads to the login_failure dialog with the
        // not-on-call message.
        login("paolo.neri@example.com", "taxi4567");
        AlertDialog dialog = AppDriver.dialog(mLogin, "login_failure");
        assertEquals(mLogin.getString(R.string.task_login_failure_notoncall_message), AppDriver.message(dialog));
        AppDriver.click(dialog, AlertDialog.BUTTON_POSITIVE);
        // The retry asks the server again, which again says not on call.
        AlertDialog again = AppDriver.dialog(mLogin, "login_failure");
        // A new dialog instance shows that the retry sent a new request and did not just leave the
        // old dialog showing.
        assertFalse(again == dialog);
        AppDriver.click(again, AlertDialog.BUTTON_NEGATIVE);

        // With the server down the request fails, and the dialog wraps the no-connection text in
        // the failure message.
        server.server.stop();
        login("mario.rossi@example.com", "taxi1234");
        dialog = AppDriver.dialog(mLogin, "login_failure");
        assertEquals(mLogin.getString(R.string.task_login_failure_message, mLogin.getString(R.string.exception_NoConnection)),
                AppDriver.message(dialog));
        // The server is back before the retry click, so the resent login succeeds.
        server.server = StubServer.start(PORT);
        AppDriver.click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertLoggedIn();
    }

    @Test
    public void badSimAndServerMessageDialogs()
    {
        // No SIM of luca's on this phone.
        login("luca.bianchi@example.com", "taxi2345");
        // The bad-SIM case has its own dialog tag, separate from login_failure.
        AlertDialog dialog = AppDriver.dialog(mLogin, "login_bad_sim");
        assertEquals(mLogin.getString(R.string.task_login_bad_sim_message), AppDriver.message(dialog));
        AppDriver.click(dialog, AlertDialog.BUTTON_POSITIVE);

        // Code 2: the suspension message comes as the server words it.
        login("anna.galli@example.com", "taxi5678");
        dialog = AppDriver.dialog(mLogin, "login_failure");
        // The dialog shows the server's text word for word, not a string resource.
        assertEquals("Licenza sospesa dall'Ufficio Taxi del Comune di Milano: rivolgersi allo sportello.", AppDriver.message(dialog));
        assertFalse(mLogin.isFinishing());
    }

    @Test
    public void sessionOnAnotherPhoneIsTakenOverOnConfirm()
    {
        // A login from another device identifier leaves an open session elsewhere, so the app's
        // own login is asked to confirm.
        AppDriver.http("POST", "/api/taxi/Login",
                "{\"Email\":\"mario.rossi@example.com\",\"Password\":\"taxi1234\",\"Info\":{\"DeviceIdentifier\":\"altro-telefono\"}}");
        login("mario.rossi@example.com", "taxi1234");
        AlertDialog dialog = AppDriver.dialog(mLogin, "login_requestconfirm");
        // The confirm label is on the negative button, so clicking negative is what takes the
        // session over.
        assertEquals(mLogin.getString(R.string.task_login_requestconfirm_confirm),
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        AppDriver.click(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertLoggedIn();
    }

    @Test
    public void newerVersionAsksOptionalOrMandatoryUpdate() throws Exception
    {
        // With a newer optional version the dialog offers to update later.
        serveLatestVersion(false);
        login("mario.rossi@example.com", "taxi1234");
        AlertDialog dialog = AppDriver.dialog(mLogin, "login_optional_update");
        assertEquals(mLogin.getString(R.string.task_login_optional_update_message), AppDriver.message(dialog));
        // "Later" goes on with the login.
        AppDriver.click(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertLoggedIn();

        // With a mandatory update the positive button opens the store listing, and the login
        // screen does not finish.
        serveLatestVersion(true);
        // The earlier login finished the old screen, so a new one is opened.
        open();
        login("mario.rossi@example.com", "taxi1234");
        dialog = AppDriver.dialog(mLogin, "login_mandatory_update");
        assertEquals(mLogin.getString(R.string.task_login_mandatory_update_message), AppDriver.message(dialog));
        AppDriver.click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals("market://details?id=it.selbera.milanointaxi.taxi",
                shadowOf(mLogin).getNextStartedActivity().getData().toString());
        assertFalse(mLogin.isFinishing());
    }

    @Test
    public void updateOnTheAutomaticLoginLeadsToTheLoginScreen() throws Exception
    {
        // Runs the same flow for the optional and the mandatory update.
        for (boolean mandatory : new boolean[]{false, true})
        {
            serveLatestVersion(mandatory);
            // Saved credentials make ActivityMain log in by itself, so the update dialog shows on
            // ActivityMain and not on a login screen.
            ApplicationMilanoInTaxi.getSettings().setLoginData("mario.rossi@example.com", "taxi1234");
            ActivityController<ActivityMain> main = AppDriver.start();
            AppDriver.click(AppDriver.dialog(main.get(), mandatory ? "login_mandatory_update" : "login_optional_update"), AlertDialog.BUTTON_POSITIVE);
            // The store opens over the login screen, where the driver is back from it.
            assertEquals("market://details?id=it.selbera.milanointaxi.taxi",
                    shadowOf(main.get()).getNextStartedActivity().getData().toString());
            ActivityLogin login = AppDriver.startAtLogin(main);
            // The service no longer names a newer version.
            server.server.stop();
            // Restarting without a data file drops the changed copy; otherwise the next login
            // would ask for the update again.
            server.server = StubServer.start(PORT);
            AppDriver.login(main.get(), login, "mario.rossi@example.com", "taxi1234");
            // The login counts as complete once the map has more than one marker.
            StubServerRule.idleUntil(() -> AppDriver.map(main.get()).getMarkers().size() > 1);
        }
    }

    /** Restarts the server on a copy of its data whose Settings name a version newer than the app's. */
    private void serveLatestVersion(boolean mandatory) throws Exception
    {
        // Reads the stub data relative to the working directory. Only a temporary copy is changed,
        // so the file on disk stays as it is.
        JsonObject data = JsonParser.parseString(Files.readString(Paths.get("stubs/server/drivers.json"))).getAsJsonObject();
        // One above the app's own version code, so the server's version counts as newer.
        data.getAsJsonObject("Settings").addProperty("LatestVersionCode", ApplicationMilanoInTaxi.getVersionCode() + 1);
        data.getAsJsonObject("Settings").addProperty("LatestVersionMandatory", mandatory);
        Path file = Files.createTempFile("drivers", ".json");
        Files.writeString(file, data.toString());
        server.server.stop();
        server.server = StubServer.start(PORT, file);
    }
}
