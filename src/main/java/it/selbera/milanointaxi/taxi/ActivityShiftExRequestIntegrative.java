/*
 * Collects an integrative shift exchange request from a driver and sends it to the server. Spinner
 * listeners and a date picker keep the selected shift, time slot and date in fields. The button
 * checks those three values, asks for confirmation, then runs a TaskShiftExRequest, whose listener
 * routes the result to onShiftExRequestDone. Static dialog fragments at the end show the
 * confirmation, success and failure prompts, and call back into the activity they are attached to.
 * Only the chosen date is saved across recreation.
 */
package it.selbera.milanointaxi.taxi;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import it.selbera.milanointaxi.taxi.api.ShiftEx;
import it.selbera.milanointaxi.taxi.api.ShiftExRequestRequest;
import it.selbera.milanointaxi.taxi.api.ShiftExRequestResponse;
import it.selbera.milanointaxi.taxi.api.ShiftExRequestResult;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class ActivityShiftExRequestIntegrative extends ActivityMilanoInTaxi {

    /**
     * Parcelable passed in the "extra" intent entry; it supplies the shift list, the driver id and
     * the email shown on success, and without it the activity finishes at once.
     */
    private ExtraActivityShiftExRequest mExtra;

    /**
     * Reset to false every time the user confirms the request.
     */
    private boolean mForce;

    private Spinner mShiftEx;
    private Spinner mTimeSlot;
    private EditText mShiftExRequestDate;
    private Button mShiftExRequest;
    private ShiftEx mSelectedShiftEx;
    /**
     * Three-state: true for the first time slot entry, false for the second, and null when nothing
     * is picked, which validation reports as missing.
     */
    private Boolean mSelectedTimeSlot;
    /**
     * Day chosen by the user at midnight, or null when no date is set; it is written to and read
     * from the saved instance state under "shiftexrequestdate".
     */
    private Date mSelectedShiftExRequestDate;

    /**
     * Latest request task, kept so that a new attempt or onDestroy can cancel it.
     */
    private TaskShiftExRequest mTaskShiftExRequest;

    /**
     * Keeps mSelectedShiftEx in step with the shift spinner; a null value makes validation stop at
     * the shift check.
     */
    private final AdapterView.OnItemSelectedListener mShiftExOnItemSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            mSelectedShiftEx = (ShiftEx) parent.getItemAtPosition(position);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            mSelectedShiftEx = null;
        }
    };

    /**
     * Maps the time slot spinner position to mSelectedTimeSlot: position 0 gives true, 1 gives
     * false, and any other position gives null.
     */
    private final AdapterView.OnItemSelectedListener mTimeSlotOnItemSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if (position == 0) {
                mSelectedTimeSlot = true;
            } else if (position == 1) {
                mSelectedTimeSlot = false;
            } else {
                mSelectedTimeSlot = null;
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            mSelectedTimeSlot = null;
        }
    };

    /**
     * The date field opens a picker instead of being typed into.
     */
    private final View.OnTouchListener mShiftExRequestDateOnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // Only ACTION_UP opens the picker, so the DOWN and MOVE events of one tap do not open
            // extra dialogs.
            if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                final Calendar c = Calendar.getInstance();

                // The picker opens on the date already chosen, or on today when none is set yet.
                c.setTime(mSelectedShiftExRequestDate != null ? mSelectedShiftExRequestDate : getDefaultShiftExRequestDate());

                final ShiftExRequestDatePickerFragment fragment = ShiftExRequestDatePickerFragment.newInstance(c);

                showDialogFragmentSafe(fragment, "shiftexrequest_shiftexrequestdate");
            }

            // Returning false leaves the event unconsumed, so the EditText still handles the touch
            // as usual.
            return false;
        }
    };

    private View.OnClickListener mShiftExRequestOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            onShiftExRequest();
        }
    };

    /**
     * Called by the task when it finishes; it passes the result on to onShiftExRequestDone, which
     * stops the progress indicator and chooses which dialog to show.
     */
    protected TaskShiftExRequest.TaskShiftExRequestListener mTaskShiftExRequestListener = new TaskShiftExRequest.TaskShiftExRequestListener() {
        @Override
        public void onDone(ShiftExRequestResult shiftExRequestResult) {
            onShiftExRequestDone(shiftExRequestResult);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mExtra = (ExtraActivityShiftExRequest) getIntent().getParcelableExtra("extra");

        // With no extra the rest of setup is skipped, so no view or adapter field is ever set.
        if (mExtra == null) {
            finish();
        } else {
            // The screen stays on while this form is open.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            setContentView(R.layout.activity_shiftexrequest_integrative);

            setTitle(R.string.activity_title);

            final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

            setSupportActionBar(toolbar);

            // Override default back button
            toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);

            mShiftEx = (Spinner) findViewById(R.id.activity_shiftexrequest_shiftex);
            mShiftEx.setOnItemSelectedListener(mShiftExOnItemSelectedListener);

            mTimeSlot = (Spinner) findViewById(R.id.activity_shiftexrequest_timeslot);
            mTimeSlot.setOnItemSelectedListener(mTimeSlotOnItemSelectedListener);

            mShiftExRequestDate = (EditText) findViewById(R.id.activity_shiftexrequest_shiftexrequestdate);
            mShiftExRequestDate.setOnTouchListener(mShiftExRequestDateOnTouchListener);

            mShiftExRequest = (Button) findViewById(R.id.activity_shiftexrequest_shiftexrequest);
            mShiftExRequest.setOnClickListener(mShiftExRequestOnClickListener);

            // The date is restored before the spinners get their adapters; shift and time slot are
            // rebuilt from the adapters and are not read from the saved state.
            if (savedInstanceState != null) {
                mSelectedShiftExRequestDate = (Date) savedInstanceState.getSerializable("shiftexrequestdate");
            }

            init();

            // Adapters are attached last, after the listeners, so selecting the first item of each
            // list sets the matching field through those listeners.
            onShiftExInit();
            onTimeslotInit();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("shiftexrequestdate", mSelectedShiftExRequestDate);
    }

    private void onShiftExInit() {
        // ArrayAdapter shows each ShiftEx by its toString() in the spinner item layout.
        final ArrayAdapter<ShiftEx> shiftExAdapter = new ArrayAdapter<>(this, R.layout.spinner_item, mExtra.ShiftExs);

        shiftExAdapter.setDropDownViewResource(R.layout.spinner_list_item);

        mShiftEx.setAdapter(shiftExAdapter);
    }

    private void onTimeslotInit() {
        // Position 0 and 1 in this resource array are the entries that
        // mTimeSlotOnItemSelectedListener turns into true and false.
        final ArrayAdapter<CharSequence> timeslotAdapter = ArrayAdapter.createFromResource(this, R.array.activity_shiftexrequest_timeslot_values, R.layout.spinner_item);

        timeslotAdapter.setDropDownViewResource(R.layout.spinner_list_item);

        mTimeSlot.setAdapter(timeslotAdapter);
    }

    /**
     * Today's date in the default time zone with every time-of-day field cleared, used only to
     * open the picker when no date has been chosen.
     */
    private Date getDefaultShiftExRequestDate() {
        final Calendar c = Calendar.getInstance();

        c.clear(Calendar.HOUR);
        c.clear(Calendar.HOUR_OF_DAY);
        c.clear(Calendar.MINUTE);
        c.clear(Calendar.SECOND);
        c.clear(Calendar.MILLISECOND);

        return c.getTime();
    }

    /**
     * Accepts a full Date and keeps only its year, month and day; a null date clears the field
     * instead.
     */
    public void onShiftExRequestDateSet(Date date) {
        if (date == null) {
            onShiftExRequestDateClear();
        } else {
            final Calendar c = Calendar.getInstance();

            c.setTime(date);

            onShiftExRequestDateSet(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        }
    }

    /**
     * Month is zero-based as in Calendar, so monthOfYear 0 stands for January.
     */
    public void onShiftExRequestDateSet(int year, int monthOfYear, int dayOfMonth) {
        // Uses the Italian locale and the default time zone; the time is then set to midnight.
        final Calendar c = Calendar.getInstance(Locale.ITALY);

        c.set(year, monthOfYear, dayOfMonth, 0, 0, 0);
        // Clearing the milliseconds makes two picks of the same day give equal Date values.
        c.clear(Calendar.MILLISECOND);

        mSelectedShiftExRequestDate = c.getTime();

        mShiftExRequestDate.setText(ApplicationMilanoInTaxi.formatDate(c.getTime()));
        // Clears any error marker left on the date field by a failed validation or by a server
        // rejection of the date.
        ApplicationMilanoInTaxi.resetFormFieldError(mShiftExRequestDate, null);
    }

    public void onShiftExRequestDateClear() {
        mSelectedShiftExRequestDate = null;

        mShiftExRequestDate.setText(null);
        ApplicationMilanoInTaxi.resetFormFieldError(mShiftExRequestDate, null);
    }

    /**
     * Checks shift, then time slot, then date, and reports only the first one that is missing; for
     * example, with no shift and no date, only the shift message is shown.
     */
    private boolean onShiftExRequestValidate() {
        String errorShiftExRequestMessage = null;
        // Stays null for the shift and time slot errors, so only the date error is attached to a
        // field view.
        EditText editErrorView = null;

        if (mSelectedShiftEx == null) {
            errorShiftExRequestMessage = getString(R.string.activity_shiftexrequest_shiftex_empty);
        }

        if (errorShiftExRequestMessage == null && mSelectedTimeSlot == null) {
            errorShiftExRequestMessage = getString(R.string.activity_shiftexrequest_timeslot_empty);
        }

        if (errorShiftExRequestMessage == null && mSelectedShiftExRequestDate == null) {
            errorShiftExRequestMessage = getString(R.string.activity_shiftexrequest_shiftexrequestdate_empty);
            editErrorView = mShiftExRequestDate;
        }

        if (errorShiftExRequestMessage != null) {
            ApplicationMilanoInTaxi.showFormFieldError(editErrorView, null, getString(R.string.alert), errorShiftExRequestMessage);
        } else {
            onResetError();
        }

        // True only when all three values are set, which onShiftExRequestConfirm and
        // onShiftExRequestAttempt need because they read the fields without checking for null.
        return errorShiftExRequestMessage == null;
    }

    private void onShiftExRequest() {
        if (onShiftExRequestValidate()) {
            onShiftExRequestConfirm();
        }
    }

    /**
     * Puts the selected shift name and the formatted date into the confirmation text; only the
     * confirm button goes on to send.
     */
    private void onShiftExRequestConfirm() {
        final String confirm = String.format(getString(R.string.activity_shiftexrequest_confirm_message), mSelectedShiftEx.Name, ApplicationMilanoInTaxi.formatDate(mSelectedShiftExRequestDate));
        final ShiftExRequestConfirmDialogFragment fragment = ShiftExRequestConfirmDialogFragment.newInstance(confirm);

        showDialogFragmentSafe(fragment, "shiftexrequest_confirm");
    }

    private void onShiftExRequestConfirmed() {
        mForce = false;

        onShiftExRequestAttempt();
    }

    private void onShiftExRequestAttempt() {
        // The request is built from the current selections; a retry after a failure calls this
        // method again without any new validation.
        final ShiftExRequestRequest request = new ShiftExRequestRequest(mExtra.DriverId, mSelectedShiftEx.Id, null, mSelectedShiftExRequestDate, mSelectedTimeSlot);

        // Any earlier task is cancelled before a new one starts, so only the latest request
        // reports back through the listener.
        onShiftExRequestCancel();

        startProgress();

        mTaskShiftExRequest = new TaskShiftExRequest(getActivity(), mTaskShiftExRequestListener);

        mTaskShiftExRequest.run(request);
    }

    /**
     * A success shows the success dialog. Code -14 marks the date field and puts the server's
     * minimum start date in the message. Any other failure goes to the server-message dialog or to
     * the retry dialog, depending on result.servermessage.
     */
    public void onShiftExRequestDone(ShiftExRequestResult result) {
        stopProgress();

        if (result.success) {
            onShiftExRequestSuccess(result.response);
        } else {
            // A null response can never reach the -14 branch, so it is checked first and the code
            // is read only from a response that is present.
            if (result.response == null || result.response.Result.Code != -14) {
                if (result.servermessage) {
                    onShiftExRequestServerFailure(result.error);
                } else {
                    onShiftExRequestFailure(result.error);
                }
            } else {
                ApplicationMilanoInTaxi.showFormFieldError(mShiftExRequestDate, null, getString(R.string.alert), String.format(getString(R.string.activity_shiftexrequest_shiftexrequestdate_bad), ApplicationMilanoInTaxi.formatDate(result.response.ShiftExStartDateMin)));
            }
        }
    }

    /**
     * Puts the error text into the failure template and offers retry or cancel.
     */
    private void onShiftExRequestFailure(String error) {
        final String message = String.format(getString(R.string.task_shiftexrequest_failure_message), error);
        final ShiftExRequestFailureDialogFragment fragment = ShiftExRequestFailureDialogFragment.newInstance(message);

        showDialogFragmentSafe(fragment, "shiftexrequest_failure");
    }

    /**
     * Shows the server's own error text as it is, with only a dismiss button.
     */
    private void onShiftExRequestServerFailure(String error) {
        final ShiftExRequestServerFailureDialogFragment fragment = ShiftExRequestServerFailureDialogFragment.newInstance(error);

        showDialogFragmentSafe(fragment, "shiftexrequest_failure");
    }

    /**
     * Exceptions thrown while cancelling are swallowed, so cancelling can neither break a new
     * attempt nor onDestroy.
     */
    private void onShiftExRequestCancel() {
        if (mTaskShiftExRequest != null) {
            try {
                mTaskShiftExRequest.cancel(true);
            } catch (Exception e) {
                // Ignore
            }
        }
    }

    /**
     * The success message includes the email from the extra; the response itself is not read here.
     */
    private void onShiftExRequestSuccess(ShiftExRequestResponse response) {
        final String message = String.format(getString(R.string.task_shiftexrequest_success_message), mExtra.Email);
        final ShiftExRequestSuccessDialogFragment shiftExRequestSuccessDialogFragment = ShiftExRequestSuccessDialogFragment.newInstance(message);

        showDialogFragmentSafe(shiftExRequestSuccessDialogFragment, "shiftexrequest_success");
    }

    private void onShiftExRequestSuccessDone() {
        onDone();
    }

    @Override
    protected void onDestroy() {
        // Cancelling here stops the task from reporting back to an activity that is being
        // destroyed.
        onShiftExRequestCancel();

        super.onDestroy();
    }

    private void init() {
    }

    /**
     * Confirmation dialog that cannot be cancelled; the confirm button calls
     * onShiftExRequestConfirmed on the hosting activity and the cancel button only closes the
     * dialog.
     */
    public static class ShiftExRequestConfirmDialogFragment extends DialogFragment {

        public static ShiftExRequestConfirmDialogFragment newInstance(String message) {
            final ShiftExRequestConfirmDialogFragment fragment = new ShiftExRequestConfirmDialogFragment();
            final Bundle args = new Bundle();

            args.putString("message", message);

            fragment.setArguments(args);
            fragment.setCancelable(false);

            return fragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The host is cast to this activity, so the fragment can only be shown from it.
            final ActivityShiftExRequestIntegrative activity = (ActivityShiftExRequestIntegrative) getActivity();
            final String message = getArguments().getString("message");

            return new AlertDialog.Builder(getActivity())
                    .setMessage(message)
                    .setPositiveButton(R.string.activity_shiftexrequest_confirm_confirm, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            activity.onShiftExRequestConfirmed();
                        }
                    })
                    .setNegativeButton(R.string.activity_shiftexrequest_confirm_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    })
                    .create();
        }
    }

    /**
     * Failure dialog that cannot be cancelled; retry sends the same selections again through
     * onShiftExRequestAttempt, and cancel just closes it.
     */
    public static class ShiftExRequestFailureDialogFragment extends DialogFragment {
        public static ShiftExRequestFailureDialogFragment newInstance(String message) {
            final ShiftExRequestFailureDialogFragment fragment = new ShiftExRequestFailureDialogFragment();
            final Bundle args = new Bundle();

            args.putString("message", message);

            fragment.setArguments(args);
            fragment.setCancelable(false);

            return fragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final ActivityShiftExRequestIntegrative activity = (ActivityShiftExRequestIntegrative) getActivity();
            final String message = getArguments().getString("message");

            return new AlertDialog.Builder(getActivity())
                    .setMessage(message)
                    .setPositiveButton(R.string.task_shiftexrequest_failure_retry, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            activity.onShiftExRequestAttempt();
                        }
                    })
                    .setNegativeButton(R.string.task_shiftexrequest_failure_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    })
                    .create();
        }
    }

    /**
     * Server failure dialog that cannot be cancelled and has only a dismiss button, so the user
     * must change the form or press the button again to resend.
     */
    public static class ShiftExRequestServerFailureDialogFragment extends DialogFragment {
        public static ShiftExRequestServerFailureDialogFragment newInstance(String message) {
            final ShiftExRequestServerFailureDialogFragment fragment = new ShiftExRequestServerFailureDialogFragment();
            final Bundle args = new Bundle();

            args.putString("message", message);

            fragment.setArguments(args);
            fragment.setCancelable(false);

            return fragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final ActivityShiftExRequestIntegrative activity = (ActivityShiftExRequestIntegrative) getActivity();
            final String message = getArguments().getString("message");

            return new AlertDialog.Builder(getActivity())
                    .setMessage(message)
                    .setNegativeButton(R.string.task_shiftexrequest_failure_dismiss, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    })
                    .create();
        }
    }

    /**
     * Unlike the other dialogs this one stays cancelable, so dismissing it in any way ends the
     * flow through onDismiss.
     */
    public static class ShiftExRequestSuccessDialogFragment extends DialogFragment {

        public static ShiftExRequestSuccessDialogFragment newInstance(String message) {
            final ShiftExRequestSuccessDialogFragment fragment = new ShiftExRequestSuccessDialogFragment();
            final Bundle args = new Bundle();

            args.putString("message", message);

            fragment.setArguments(args);

            return fragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final String message = getArguments().getString("message");

            return new AlertDialog.Builder(getActivity())
                    .setMessage(message)
                    .setNeutralButton(R.string.task_shiftexrequest_success_dismiss, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dismiss();
                        }
                    })
                    .create();
        }

        /**
         * Runs on every dismissal, whether by the button or by cancelling, and calls
         * onShiftExRequestSuccessDone, which calls the inherited onDone.
         */
        @Override
        public void onDismiss(DialogInterface dialog) {
            // The host activity is fetched here as well, since the dialog's own callbacks do not
            // hold a reference to it.
            final ActivityShiftExRequestIntegrative activity = (ActivityShiftExRequestIntegrative) getActivity();

            activity.onShiftExRequestSuccessDone();
        }
    }

    /**
     * Date picker that reports the picked date, or a clear request, back to the hosting activity
     * through DatePickerDialogExtended.OnDateSetListener.
     */
    public static class ShiftExRequestDatePickerFragment extends DialogFragment implements DatePickerDialogExtended.OnDateSetListener {

        /**
         * Stores only year, zero-based month and day as ints, so the dialog can be rebuilt from
         * its arguments.
         */
        public static ShiftExRequestDatePickerFragment newInstance(Calendar c) {
            final ShiftExRequestDatePickerFragment fragment = new ShiftExRequestDatePickerFragment();
            final Bundle args = new Bundle();

            args.putInt("year", c.get(Calendar.YEAR));
            args.putInt("month", c.get(Calendar.MONTH));
            args.putInt("day", c.get(Calendar.DAY_OF_MONTH));

            fragment.setArguments(args);
            fragment.setCancelable(false);

            return fragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Bundle args = getArguments();

            final int year = args.getInt("year");
            final int month = args.getInt("month");
            final int day = args.getInt("day");

            // This fragment is passed as the listener, so onDateSet and onDateClear below receive
            // the dialog's result.
            return new DatePickerDialogExtended(getActivity(), this, year, month, day);
        }

        @Override
        public void onDateSet(int year, int month, int day) {
            ((ActivityShiftExRequestIntegrative) getActivity()).onShiftExRequestDateSet(year, month, day);
        }

        @Override
        public void onDateClear() {
            ((ActivityShiftExRequestIntegrative) getActivity()).onShiftExRequestDateClear();
        }
    }

}
