/*
 * Takes the plate lookup screen through local validation, three refusals from the server and a
 * successful lookup whose licence details appear in a dialog. Local errors are asserted right
 * after the click. Server answers are awaited, because they arrive only after a request.
 */
package it.selbera.milanointaxi.taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlateTest
{
    @Rule
    public StubServerRule server = new StubServerRule();

    private static void check(ActivityPlate plate, EditText field, String text)
    {
        // Clearing the previous error first keeps the later wait for a non-null error from being
        // met by the last case's message.
        field.setError(null);
        field.setText(text);
        plate.findViewById(R.id.activity_plate_plate).performClick();
    }

    @Test
    public void thePlateIsCheckedAndItsLicenceShown()
    {
        ActivityMain main = AppDriver.startLoggedIn("mario.rossi@example.com", "taxi1234").get();

        // Menu position 6 opens the plate screen.
        ActivityPlate plate = (ActivityPlate)AppDriver.openFromMenu(main, 6);
        EditText field = plate.findViewById(R.id.activity_plate_plateplate);
        check(plate, field, "");
        assertEquals("Inserire la targa", field.getError().toString());
        // With spaces, the text is refused before any request is sent.
        check(plate, field, "AB 123 CD");
        assertEquals("La targa non è valida", field.getError().toString());

        // The server's refusals show on the field.
        check(plate, field, "ZZ000ZZ");
        StubServerRule.idleUntil(() -> field.getError() != null);
        assertEquals("Targa sconosciuta", field.getError().toString());
        check(plate, field, "HC345DE");
        StubServerRule.idleUntil(() -> field.getError() != null);
        assertEquals("La licenza associata alla targa non è attiva", field.getError().toString());
        check(plate, field, "KD456EF");
        StubServerRule.idleUntil(() -> field.getError() != null);
        assertEquals("Il tassista non è attivo per questa licenza", field.getError().toString());

        // Lower-case input is accepted and appears upper-cased as FA123BC in the success message.
        check(plate, field, "fa123bc");
        StubServerRule.idleUntil(() -> plate.getSupportFragmentManager().findFragmentByTag("plate_success") != null);
        // One more idle lets the dialog fragment create its dialog before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment success = (DialogFragment)plate.getSupportFragmentManager().findFragmentByTag("plate_success");
        assertEquals("Targa FA123BC\nComune: Milano\nLicenza: 101\nTurno: A1\nTurno sabato e domenica: S1",
                ((TextView)success.getDialog().findViewById(android.R.id.message)).getText().toString());
        ((AlertDialog)success.getDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Closing the success dialog leaves the plate screen open.
        assertFalse(plate.isFinishing());
    }
}
