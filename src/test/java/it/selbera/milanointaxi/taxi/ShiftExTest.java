/*
 * Tests both shift-change request screens, ordinary and integrative, each opened from menu entry
 * 3. Each flow first sends with no date and is stopped on the screen itself, then sends a date two
 * days ahead, which the server refuses with a seven-day minimum. It then sends a valid date after
 * the screen is rotated and checks the success dialog and the mail recorded by the stub. The
 * pickDate and confirm helpers go through the same dialog tags that the screens use. A third test
 * sends the request data through a Parcel.
 */
package it.selbera.milanointaxi.taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import it.selbera.milanointaxi.taxi.api.ShiftExsResponse;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShiftExTest
{
    @Rule
    public StubServerRule server = new StubServerRule();

    /**
     * Calendar.add rolls over months and years, so on the 28th of a 30-day month, inDays(10) gives
     * the 8th of the next month.
     */
    private static Calendar inDays(int days)
    {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, days);
        return day;
    }

    /** Taps the date field and sets the day in its picker. */
    private static void pickDate(AppCompatActivity activity, EditText field, Calendar day)
    {
        // A touch-up event is sent rather than a click; the date picker dialog is looked up by its
        // tag right after.
        field.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        DatePickerDialog picker = (DatePickerDialog)AppDriver.dialogFragment(activity, "shiftexrequest_shiftexrequestdate").getDialog();
        picker.getDatePicker().updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        // The positive button writes the picked day into the field.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the posted work that follows the button press, and
        // executePendingTransactions completes the dialog's removal before the next step.
        shadowOf(Looper.getMainLooper()).idle();
        activity.getSupportFragmentManager().executePendingTransactions();
    }

    private static void confirm(AppCompatActivity activity, String expected)
    {
        // The confirm dialog's message names the chosen shift and date; the positive button sends
        // the request.
        DialogFragment confirm = AppDriver.dialogFragment(activity, "shiftexrequest_confirm");
        assertEquals(expected, AppDriver.message((AlertDialog)confirm.getDialog()));
        ((AlertDialog)confirm.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void ordinaryRequestIsCheckedConfirmedAndSentThenThePendingOneIsToldAsItComes()
    {
        ActivityMain main = AppDriver.startLoggedIn("mario.rossi@example.com", "taxi1234").get();

        ActivityShiftExRequestOrdinary request = (ActivityShiftExRequestOrdinary)AppDriver.openFromMenu(main, 3);
        Spinner shiftEx = request.findViewById(R.id.activity_shiftexrequest_shiftex);
        Spinner satSun = request.findViewById(R.id.activity_shiftexrequest_satsunshiftex);
        EditText date = request.findViewById(R.id.activity_shiftexrequest_shiftexrequestdate);
        shadowOf(Looper.getMainLooper()).idle();
        // The stub gives Mario five entries in the shift list.
        assertEquals(5, shiftEx.getCount());
        // A1's weekend choices: itself, S1 and S2.
        assertEquals(3, satSun.getCount());

        // With no date, sending stops before any confirm dialog: the field gets the error and the
        // focus.
        request.findViewById(R.id.activity_shiftexrequest_shiftexrequest).performClick();
        assertEquals("Selezionare la data di inizio", date.getError().toString());
        assertTrue(date.isFocused());

        // B1 on weekdays, S2 at weekends, from a day before the minimum: refused on the date field.
        shiftEx.setSelection(1);
        // Selecting B1 rebuilds the weekend list after the main looper runs, leaving two choices.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, satSun.getCount());
        satSun.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
        pickDate(request, date, inDays(2));
        // Picking a date clears the earlier error.
        assertNull(date.getError());
        request.findViewById(R.id.activity_shiftexrequest_shiftexrequest).performClick();
        confirm(request, "Confermi la richiesta del turno B1/S2 a partire dal " + format.format(inDays(2).getTime()) + "?");
        // The refusal comes back from the server after the confirmation, so the test waits for the
        // error to appear. The two-day date falls before the seven-day minimum named in the
        // message.
        StubServerRule.idleUntil(() -> date.getError() != null);
        assertEquals("La data di inizio non può essere precedente al " + format.format(inDays(7).getTime()), date.getError().toString());
        assertTrue(date.isFocused());

        // Ten days ahead is past the seven-day minimum, so this date is accepted.
        pickDate(request, date, inDays(10));
        // The phone is turned before the request is sent: the chosen date goes with it.
        ActivityShiftExRequestOrdinary turned = AppDriver.turn(request);
        // Lets the recreated screen finish restoring itself before the spinner is touched.
        shadowOf(Looper.getMainLooper()).idle();
        // B1 stays chosen; its weekend list is built anew, where S2 is chosen again.
        ((Spinner)turned.findViewById(R.id.activity_shiftexrequest_satsunshiftex)).setSelection(1);
        // Runs the rebuild of the weekend list before sending.
        shadowOf(Looper.getMainLooper()).idle();
        turned.findViewById(R.id.activity_shiftexrequest_shiftexrequest).performClick();
        confirm(turned, "Confermi la richiesta del turno B1/S2 a partire dal " + format.format(inDays(10).getTime()) + "?");
        // A success dialog shows the address the confirmation will go to.
        DialogFragment success = AppDriver.dialogFragment(turned, "shiftexrequest_success");
        assertEquals("Richiesta inviata. Riceverai la conferma all'indirizzo mario.rossi@example.com.", AppDriver.message((AlertDialog)success.getDialog()));
        // The stub records sent mails, so the request is checked there with its shift pair and
        // start date.
        assertTrue(AppDriver.http("GET", "/stub/mails", null).contains("turno B1/S2 dal " + format.format(inDays(10).getTime())));
        ((AlertDialog)success.getDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // The neutral button on the success dialog closes the request screen.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(turned.isFinishing());

        // Opening it again, the server's message about the pending request is shown as it is, with no retry.
        AppDriver.menu(main, 3);
        // The server's answer about the pending request appears on ActivityMain under
        // main_failure, instead of the request screen opening.
        DialogFragment pending = AppDriver.dialogFragment(main, "main_failure");
        assertEquals("Hai già una richiesta di cambio turno (B1) in vigore dal " + format.format(inDays(10).getTime()) + ".", AppDriver.message((AlertDialog)pending.getDialog()));
        // The hidden positive button means no retry is offered.
        assertEquals(android.view.View.GONE, ((AlertDialog)pending.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
        // No request activity was started for the pending case.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void aPairWithNoWeekendShiftTravelsThroughAParcel()
    {
        // The pair holds only ShiftExId; no SatSunShiftExId is given.
        ShiftExsResponse response = ApplicationMilanoInTaxi.getGson().fromJson(
                "{\"ShiftExType\":\"Ordinary\",\"ShiftEx\":[{\"Id\":1,\"Name\":\"A1\"}],\"ShiftExSatSunShiftEx\":[{\"ShiftExId\":1}]}", ShiftExsResponse.class);
        // After the round trip, the missing weekend shift stays null instead of becoming 0, and
        // the shift id is kept.
        ExtraActivityShiftExRequest extra = AppDriver.parcelled(new ExtraActivityShiftExRequest(response, 1, "mario.rossi@example.com"));
        assertEquals(1, extra.ShiftExSatSunShiftExs[0].ShiftExId);
        assertNull(extra.ShiftExSatSunShiftExs[0].SatSunShiftExId);
    }

    @Test
    public void integrativeRequestSendsShiftTimeSlotAndDate()
    {
        // Luca's SIM, and this device verified beforehand as the verification screen would.
        shadowOf((TelephonyManager)RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE))
                .setSimSerialNumber("8939010000000000002");
        // The JSON is left open so that each call below can append its own ending: the first sends
        // no Verified field, and the second sets it to true.
        String login = "{\"Email\":\"luca.bianchi@example.com\",\"Password\":\"taxi2345\",\"SimSerialNumber\":\"8939010000000000002\","
                + "\"VerificationEnabled\":true,\"Info\":{\"DeviceIdentifier\":\"" + ApplicationMilanoInTaxi.getDeviceIdentifier() + "\"}";
        AppDriver.http("POST", "/api/taxi/Login", login + "}");
        AppDriver.http("POST", "/api/taxi/Login", login + ",\"Verified\":true}");
        ActivityMain main = AppDriver.startLoggedIn("luca.bianchi@example.com", "taxi2345").get();

        ActivityShiftExRequestIntegrative request = (ActivityShiftExRequestIntegrative)AppDriver.openFromMenu(main, 3);
        Spinner shiftEx = request.findViewById(R.id.activity_shiftexrequest_shiftex);
        Spinner timeSlot = request.findViewById(R.id.activity_shiftexrequest_timeslot);
        EditText date = request.findViewById(R.id.activity_shiftexrequest_shiftexrequestdate);
        shadowOf(Looper.getMainLooper()).idle();
        // Luca gets two shift choices and two time slots.
        assertEquals(2, shiftEx.getCount());
        assertEquals(2, timeSlot.getCount());

        request.findViewById(R.id.activity_shiftexrequest_shiftexrequest).performClick();
        assertEquals("Selezionare la data di inizio", date.getError().toString());
        assertTrue(date.isFocused());

        shiftEx.setSelection(1);
        timeSlot.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
        // Two days ahead is refused as in the ordinary flow; eight days passes the seven-day
        // minimum.
        pickDate(request, date, inDays(2));
        request.findViewById(R.id.activity_shiftexrequest_shiftexrequest).performClick();
        confirm(request, "Confermi la richiesta del turno I2 a partire dal " + format.format(inDays(2).getTime()) + "?");
        StubServerRule.idleUntil(() -> date.getError() != null);
        assertEquals("La data di inizio non può essere precedente al " + format.format(inDays(7).getTime()), date.getError().toString());
        assertTrue(date.isFocused());

        pickDate(request, date, inDays(8));
        ActivityShiftExRequestIntegrative turned = AppDriver.turn(request);
        // The date picked before the rotation is still in the field, so sending works with no new
        // pick.
        turned.findViewById(R.id.activity_shiftexrequest_shiftexrequest).performClick();
        String day = format.format(inDays(8).getTime());
        confirm(turned, "Confermi la richiesta del turno I2 a partire dal " + day + "?");
        AppDriver.dialogFragment(turned, "shiftexrequest_success");
        // Time slot 1 appears in the mail as "seconda fascia", after the shift and the date.
        assertTrue(AppDriver.http("GET", "/stub/mails", null).contains("turno I2 dal " + day + ", seconda fascia."));
    }
}
