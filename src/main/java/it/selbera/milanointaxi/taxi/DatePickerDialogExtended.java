/*
 * A date picker dialog with its own listener and three buttons. Set reports the picker's date,
 * clear reports that the date was removed, and dismiss closes the dialog with no callback. The
 * framework listener is passed as null, so results reach the caller only through the listener
 * given here.
 */
package it.selbera.milanointaxi.taxi;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.DatePicker;

public class DatePickerDialogExtended extends DatePickerDialog
{
    public interface OnDateSetListener {
        void onDateSet(int year, int month, int day);

        void onDateClear();
    }

    private int mYear;
    private int mMonth;
    private int mDay;

    private OnDateSetListener mListener;

    /**
     * month follows DatePicker's zero-based numbering, and the value is passed through unchanged
     * to onDateSet.
     */
    public DatePickerDialogExtended(Context context, OnDateSetListener listener, int year, int month, int day)
    {
        super(context, null, year, month, day);

        mListener = listener;
        mYear = year;
        mMonth = month;
        mDay = day;

        setButton(BUTTON_POSITIVE,  getContext().getString(R.string.picker_set),      new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Copies the picker's current values into the fields first, so the reported date
                // matches what the picker shows at the moment of the click.
                forceDateChanged();
                mListener.onDateSet(mYear, mMonth, mDay);
            }
        });

        setButton(BUTTON_NEUTRAL,   getContext().getString(R.string.picker_clear),      new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mListener.onDateClear();
            }
        });

        setButton(BUTTON_NEGATIVE,  getContext().getString(R.string.picker_dismiss),    new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        // Shows only the date fields, without the calendar view.
        setCalendarViewShown(false);
    }

    /**
     * Keeps the stored date in step with the picker; forceDateChanged also goes through this
     * method.
     */
    public void onDateChanged(DatePicker view, int year, int month, int day)
    {
        mYear = year;
        mMonth = month;
        mDay = day;
    }

    private void setCalendarViewShown(boolean mode)
    {
        getDatePicker().setCalendarViewShown(mode);
    }

    private void forceDateChanged()
    {
        onDateChanged(getDatePicker(), getDatePicker().getYear(), getDatePicker().getMonth(), getDatePicker().getDayOfMonth());
    }
}
