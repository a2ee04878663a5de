/*
 * Shows a time picker dialog in 24-hour mode with three buttons: Set reports the last time the
 * picker showed, Clear asks the listener to clear the time, and Dismiss just closes. onTimeChanged
 * keeps mHours and mMinutes current so the Set button can report them.
 */
package it.selbera.milanointaxi.taxi;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.TimePicker;

public class TimePickerDialogExtended extends TimePickerDialog {

    public interface OnTimeSetListener{

        void onTimeSet(final int hour, final int minute);
        void onTimeClear();
    }

    private int mHours;
    private int mMinutes;
    private OnTimeSetListener mListener;

    public TimePickerDialogExtended(final Context context, final OnTimeSetListener listener, final int hours, final int minutes) {

        // The base listener is null because selection is reported only through the custom buttons;
        // the last argument selects the 24-hour view.
        super(context, null, hours, minutes, true);

        // Set Listener
        mListener  = listener;

        // Set default values
        mHours = hours;
        mMinutes = minutes;

        // Setup buttons
        this.setButton(BUTTON_POSITIVE, getContext().getString(R.string.picker_set), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                // Reports the stored values: opened at 9:30 and scrolled to 14:05, this calls
                // onTimeSet(14, 5); if the picker is never touched, it reports 9, 30.
                TimePickerDialogExtended.this.mListener.onTimeSet(mHours, mMinutes);
            }
        });

        this.setButton(BUTTON_NEUTRAL, getContext().getString(R.string.picker_clear), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                TimePickerDialogExtended.this.mListener.onTimeClear();
            }
        });

        this.setButton(BUTTON_NEGATIVE, getContext().getString(R.string.picker_dismiss), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                // do nothing
            }
        });
    }

    public void onTimeChanged(final TimePicker picker, final int hours, final int minutes) {
        // Remember the picked time for the positive button
        mHours = hours;
        mMinutes = minutes;
    }
}
