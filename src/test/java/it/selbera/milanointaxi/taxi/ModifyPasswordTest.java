/*
 * Exercises the change-password screen opened from the main menu. It covers local checks for empty
 * and mismatched fields, then refusals from the stub server, then a successful change that the
 * next login must accept. The helpers share mModify, which only open sets, so open must run before
 * field, modify or awaitError.
 */
package it.selbera.milanointaxi.taxi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Change of password from the main menu.
 */
@RunWith(RobolectricTestRunner.class)
public class ModifyPasswordTest
{
    /**
     * Both tests log in with this address, and the second logs in again with the new password, so
     * the stub must keep the change for the same account.
     */
    private static final String EMAIL = "mario.rossi@example.com";

    @Rule
    public StubServerRule server = new StubServerRule();

    /**
     * Null until open runs.
     */
    private ActivityModifyPassword mModify;

    private ActivityController<ActivityMain> open()
    {
        ActivityController<ActivityMain> main = AppDriver.startLoggedIn(EMAIL, "taxi1234");
        // Menu position 7 opens this screen; if the menu order changes, the cast fails.
        mModify = (ActivityModifyPassword)AppDriver.openFromMenu(main.get(), 7);
        return main;
    }

    private EditText field(int id)
    {
        return mModify.findViewById(id);
    }

    private void modify(String oldPassword, String newPassword, String confirmPassword)
    {
        // All three fields are rewritten on every call, so each case differs from the last only
        // where intended.
        field(R.id.activity_modifypassword_oldpassword).setText(oldPassword);
        field(R.id.activity_modifypassword_newpassword).setText(newPassword);
        field(R.id.activity_modifypassword_confirmpassword).setText(confirmPassword);
        mModify.findViewById(R.id.activity_modifypassword_modifypassword).performClick();
    }

    private void awaitError(int field, int message)
    {
        // Polls because server refusals arrive after a request. String.valueOf turns a missing
        // error into the text "null", which never equals a resource string, so the loop waits
        // until the expected error is set.
        StubServerRule.idleUntil(() -> mModify.getString(message).equals(String.valueOf(field(field).getError())));
    }

    @Test
    public void fieldChecksAndServerRefusals()
    {
        open();
        modify("", "nuova123", "nuova123");
        awaitError(R.id.activity_modifypassword_oldpassword, R.string.activity_modifypassword_oldpassword_empty);
        modify("taxi1234", "", "nuova123");
        awaitError(R.id.activity_modifypassword_newpassword, R.string.activity_modifypassword_newpassword_empty);
        modify("taxi1234", "nuova123", "");
        awaitError(R.id.activity_modifypassword_confirmpassword, R.string.activity_modifypassword_confirmpassword_empty);
        modify("taxi1234", "nuova123", "nuova124");
        awaitError(R.id.activity_modifypassword_confirmpassword, R.string.activity_modifypassword_confirmpassword_bad);

        // A wrong old password is refused by the server and reported on the old-password field.
        modify("taxi9999", "nuova123", "nuova123");
        awaitError(R.id.activity_modifypassword_oldpassword, R.string.activity_modifypassword_bad_user);
        // -5: shorter than 6.
        modify("taxi1234", "nuova", "nuova");
        awaitError(R.id.activity_modifypassword_newpassword, R.string.activity_modifypassword_bad_newpassword);
    }

    @Test
    public void newPasswordIsTakenByTheNextLogin()
    {
        ActivityController<ActivityMain> main = open();
        modify("taxi1234", "nuova123", "nuova123");
        // The neutral button of the success dialog ends the screen, which then finishes with
        // RESULT_OK.
        AppDriver.click(AppDriver.dialog(mModify, "modifypassword_success"), AlertDialog.BUTTON_NEUTRAL);
        StubServerRule.idleUntil(mModify::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(mModify).getResultCode());
        // Destroys the first main activity before starting again; the login with nuova123 succeeds
        // only if the change took effect.
        main.pause().stop().destroy();

        AppDriver.startLoggedIn(EMAIL, "nuova123");
    }
}
