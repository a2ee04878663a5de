/*
 * Screen where a driver picks a shift, a paired second shift and a date, then submits a
 * shift-change request. onCreate reads a parcelable extra holding the shifts, their pairings, the
 * driver id and an email. init links each shift to the shifts it may be paired with, and the first
 * spinner's choice refills the second spinner. The date field opens a picker, and the button runs
 * validation, then a confirmation dialog, then TaskShiftExRequest. The task's result picks a
 * success, retry or message dialog. Each nested dialog fragment calls back by casting
 * getActivity(), so it must be shown from this activity.
 */
package it.selbera.milanointaxi.taxi;

import android.annotation.SuppressLint;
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
import it.selbera.milanointaxi.taxi.api.ShiftExSatSunShiftEx;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class ActivityShiftExRequestOrdinary extends ActivityMilanoInTaxi
{
	/**
	 * Reset to false before each confirmed attempt; nothing else in this class reads or writes it.
	 */
	private boolean mForce;
    
    /**
     * Input from the launching intent; every later step reads shifts, pairs, DriverId or Email
     * from it.
     */
    private ExtraActivityShiftExRequest mExtra;

    /**
     * Lookup from shift Id to shift, filled in init and used there to resolve both ids of each
     * pair.
     */
    private HashMap<Integer,ShiftEx> mShiftExIdMap;

    /**
     * Current choice of the first spinner; null means nothing is selected, and validation then
     * rejects the request.
     */
    private ShiftEx mSelectedShiftEx;
	/**
	 * Current choice of the second spinner; it is the same object as mSelectedShiftEx when the
	 * first entry of the second list is picked, and onShiftExRequestConfirm tests exactly that by
	 * reference.
	 */
	private ShiftEx mSelectedSatSunShiftEx;
	private Spinner mShiftEx;
    private Spinner mSatSunShiftEx;
	/**
	 * Chosen date at local midnight, or null when cleared; it is the only selection this class
	 * saves across recreation.
	 */
	private Date mSelectedShiftExRequestDate;
	private EditText mShiftExRequestDate;
	private Button mShiftExRequest;
	
	/**
	 * Last task started, kept so a new attempt and onDestroy can cancel it; it is not set back to
	 * null afterwards.
	 */
	private TaskShiftExRequest mTaskShiftExRequest;
	
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);        
        
        // Without the extra there is nothing to show, so the activity finishes before any view or
        // field is set up.
        mExtra = (ExtraActivityShiftExRequest)getIntent().getParcelableExtra("extra");

        if (mExtra == null)
            finish();
        else
        {
	        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

	        setContentView(R.layout.activity_shiftexrequest_ordinary);
	        setTitle(R.string.activity_title);
	        
	        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
	        setSupportActionBar(toolbar);
	        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
	        
	        mShiftEx = (Spinner)findViewById(R.id.activity_shiftexrequest_shiftex);
	        mShiftEx.setOnItemSelectedListener(mShiftExOnItemSelectedListener);
            mSatSunShiftEx = (Spinner)findViewById(R.id.activity_shiftexrequest_satsunshiftex);
            mSatSunShiftEx.setOnItemSelectedListener(mSatSunShiftExOnItemSelectedListener);
	        mShiftExRequestDate = (EditText)findViewById(R.id.activity_shiftexrequest_shiftexrequestdate);
	        mShiftExRequestDate.setOnTouchListener(mShiftExRequestDateOnTouchListener);
	        mShiftExRequest = (Button)findViewById(R.id.activity_shiftexrequest_shiftexrequest);
	        mShiftExRequest.setOnClickListener(mShiftExRequestOnClickListener);
	        // Restores only the Date value saved by onSaveInstanceState under the same key.
	        if (savedInstanceState != null)
	            mSelectedShiftExRequestDate = (Date)savedInstanceState.getSerializable("shiftexrequestdate");

            // Must run before onShiftExInit: when the first spinner reports its selection, the
            // listener reads the SatSunShiftEx lists that init builds.
            init();

            onShiftExInit();
        }
    }

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putSerializable("shiftexrequestdate", mSelectedShiftExRequestDate);
	}

    /**
     * Each ShiftEx's SatSunShiftEx list starts with the ShiftEx itself, followed by the pairs from
     * ShiftExSatSunShiftExs in their order. These lists are rebuilt on the objects held by the
     * extra. Both ids of every pair must be in ShiftExs: a missing ShiftExId throws here, and a
     * missing SatSunShiftExId adds a null entry. A pair listed twice shows up twice.
     */
    private void init()
    {
        mShiftExIdMap = new HashMap<>(mExtra.ShiftExs.length);
        for (ShiftEx shiftEx : mExtra.ShiftExs)
        {
            // A duplicate Id makes the later shift win in the map, while both stay in the spinner
            // array.
            mShiftExIdMap.put(shiftEx.Id,shiftEx);
            // Rimetto la ShiftEx come SatSunShiftEx.
            shiftEx.SatSunShiftEx = new ArrayList<>();
            // Putting the shift first makes it the default of the second spinner, so by default
            // the request covers that single shift.
            shiftEx.SatSunShiftEx.add(shiftEx);
        }
        for (ShiftExSatSunShiftEx shiftExSatSunShiftEx : mExtra.ShiftExSatSunShiftExs)
        {
            ShiftEx shiftEx = mShiftExIdMap.get(shiftExSatSunShiftEx.ShiftExId);
            ShiftEx satSunShiftEx = mShiftExIdMap.get(shiftExSatSunShiftEx.SatSunShiftExId);
            shiftEx.SatSunShiftEx.add(satSunShiftEx);
        }
    }

    private void onShiftExInit()
    {
		// ArrayAdapter shows each ShiftEx through its toString().
		ArrayAdapter<ShiftEx> shiftExAdapter = new ArrayAdapter<ShiftEx>(this, R.layout.spinner_item, mExtra.ShiftExs);
		shiftExAdapter.setDropDownViewResource(R.layout.spinner_list_item);
		mShiftEx.setAdapter(shiftExAdapter);
	}

    private void onSatSunShiftExInit(ShiftEx shiftEx)
    {
        // With no first choice, the second spinner gets no adapter and so offers nothing.
        if (shiftEx == null)
            mSatSunShiftEx.setAdapter(null);
        else
        {
            // The list is copied into an array sized to match, and that array backs the second
            // spinner's adapter.
            ShiftEx[] satSunShiftExs = new ShiftEx[shiftEx.SatSunShiftEx.size()];
            satSunShiftExs = shiftEx.SatSunShiftEx.toArray(satSunShiftExs);
            ArrayAdapter<ShiftEx> satSunShiftExAdapter = new ArrayAdapter<ShiftEx>(this, R.layout.spinner_item, satSunShiftExs);
            satSunShiftExAdapter.setDropDownViewResource(R.layout.spinner_list_item);
            mSatSunShiftEx.setAdapter(satSunShiftExAdapter);
        }
    }

    private final AdapterView.OnItemSelectedListener mShiftExOnItemSelectedListener = new AdapterView.OnItemSelectedListener()
    {
        public void onItemSelected(AdapterView<?> parent, View v, int position, long id)
        {
            // Each change here rebuilds the second adapter, so the second choice starts again from
            // the new list's first entry.
            mSelectedShiftEx = (ShiftEx)parent.getItemAtPosition(position);
            onSatSunShiftExInit(mSelectedShiftEx);
        }

        public void onNothingSelected(AdapterView<?> parent)
        {
            mSelectedShiftEx = null;
            onSatSunShiftExInit(mSelectedShiftEx);
        }
    };

    private final AdapterView.OnItemSelectedListener mSatSunShiftExOnItemSelectedListener = new AdapterView.OnItemSelectedListener()
    {
        public void onItemSelected(AdapterView<?> parent, View v, int position, long id)
        {
            mSelectedSatSunShiftEx = (ShiftEx)parent.getItemAtPosition(position);
        }

        public void onNothingSelected(AdapterView<?> parent)
        {
            mSelectedSatSunShiftEx = null;
        }
    };

	/**
	 * Gives the picker its starting day when no date is chosen yet; only the year, month and day
	 * of the result are passed on by newInstance.
	 */
	private Date getDefaultShiftExRequestDate()
	{
		Calendar today = Calendar.getInstance();
        today.clear(Calendar.HOUR);
        today.clear(Calendar.HOUR_OF_DAY);
        today.clear(Calendar.MINUTE);
        today.clear(Calendar.SECOND);
        today.clear(Calendar.MILLISECOND);
        return today.getTime();
	}

	private final View.OnTouchListener mShiftExRequestDateOnTouchListener = new View.OnTouchListener()
	{ 
		@SuppressLint("ClickableViewAccessibility")
		@Override
		public boolean onTouch(View v, MotionEvent e)
		{
			// Acting only on ACTION_UP opens one picker per tap; returning false leaves the event
			// to the EditText's own handling.
			if (e.getAction() == MotionEvent.ACTION_UP)
			{
		        final Calendar c = Calendar.getInstance();
		        // A date already chosen reopens the picker on that day; otherwise the picker
		        // starts on today.
		        c.setTime(mSelectedShiftExRequestDate != null ? mSelectedShiftExRequestDate : getDefaultShiftExRequestDate());
		        showDialogFragmentSafe(ShiftExRequestDatePickerFragment.newInstance(c), "shiftexrequest_shiftexrequestdate");
			}
			return false;
		}
	};

	/**
	 * Date picker whose starting day travels in its arguments as year, month (0-based, as in
	 * Calendar) and day. It is not cancelable, so the user must either set or clear the date, and
	 * both choices are passed back to the activity.
	 */
	public static class ShiftExRequestDatePickerFragment extends DialogFragment implements DatePickerDialogExtended.OnDateSetListener
	{
		public static ShiftExRequestDatePickerFragment newInstance(Calendar c)
		{
			ShiftExRequestDatePickerFragment shiftExRequestDatePickerFragment = new ShiftExRequestDatePickerFragment();
		    Bundle b = new Bundle();
		    b.putInt("year", c.get(Calendar.YEAR));
            b.putInt("month", c.get(Calendar.MONTH));
            b.putInt("day", c.get(Calendar.DAY_OF_MONTH));
            shiftExRequestDatePickerFragment.setArguments(b);
            shiftExRequestDatePickerFragment.setCancelable(false);
		    return shiftExRequestDatePickerFragment;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState)
		{
			Bundle b = getArguments();
			int year = b.getInt("year");
            int month = b.getInt("month");
            int day = b.getInt("day");
            // This fragment is the listener, so the dialog's set and clear actions reach onDateSet
            // and onDateClear.
            return new DatePickerDialogExtended(getActivity(), this, year, month, day);
		}

		@Override
		public void onDateSet(int year, int month, int day)
		{
			((ActivityShiftExRequestOrdinary)getActivity()).onShiftExRequestDateSet(year, month, day);
		}

		@Override
		public void onDateClear()
		{
			((ActivityShiftExRequestOrdinary)getActivity()).onShiftExRequestDateClear();
		}
	}

	/**
	 * A null Date clears the field. Any other Date is split into year, month and day and sent
	 * through the int overload, so its time of day is dropped.
	 */
	public void onShiftExRequestDateSet(Date date)
	{
		if (date == null)
			onShiftExRequestDateClear();
		else
		{
		    Calendar c = Calendar.getInstance();
		    c.setTime(date);
		    onShiftExRequestDateSet(c.get(Calendar.YEAR),c.get(Calendar.MONTH),c.get(Calendar.DAY_OF_MONTH));
		}
	}

    public void onShiftExRequestDateSet(int year, int month, int day)
    {
        // Uses the device's default time zone; the Italian locale does not change the fields set
        // here.
        Calendar c = Calendar.getInstance(Locale.ITALY);
        c.set(year, month, day, 0, 0, 0);
        // set() leaves MILLISECOND as it was from getInstance(), so without this step two picks of
        // the same day could give different Date values.
        c.clear(Calendar.MILLISECOND);
        mSelectedShiftExRequestDate = c.getTime();
        // The field shows the formatted date while mSelectedShiftExRequestDate keeps the value
        // that is sent.
        mShiftExRequestDate.setText(ApplicationMilanoInTaxi.formatDate(c.getTime()));
        ApplicationMilanoInTaxi.resetFormFieldError(mShiftExRequestDate,null);
    }

    public void onShiftExRequestDateClear()
    {
        // Clearing the value makes validation report the empty date on the next submit.
        mSelectedShiftExRequestDate = null;
        mShiftExRequestDate.setText(null);
        ApplicationMilanoInTaxi.resetFormFieldError(mShiftExRequestDate,null);
    }

	/**
	 * Checks run in order: first shift, second shift, date. Only the first missing item is
	 * reported, and only the date error is tied to a field; the other two are shown with a null
	 * field. Returns true when all three are set.
	 */
	private boolean onShiftExRequestValidate()
	{
        EditText etError = null;
        String error = null;
        
        if (mSelectedShiftEx == null)
            error = getString(R.string.activity_shiftexrequest_shiftex_empty);

        if (error == null && mSelectedSatSunShiftEx == null)
            error = getString(R.string.activity_shiftexrequest_satsunshiftex_empty);

		if (error == null && mSelectedShiftExRequestDate == null)
		{
            etError = mShiftExRequestDate;
			error = getString(R.string.activity_shiftexrequest_shiftexrequestdate_empty);
		}

        if (error != null)
            ApplicationMilanoInTaxi.showFormFieldError(etError,null,getString(R.string.alert),error);
        else
			onResetError();

		return error == null;
	}
	
	private View.OnClickListener mShiftExRequestOnClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			onShiftExRequest();
		}
	};
	
	private void onShiftExRequest()
	{
		// Nothing is sent at this step; a request goes out only after the confirm dialog's
		// positive button.
		if (onShiftExRequestValidate())
			onShiftExRequestConfirm();
	}
	
	private void onShiftExRequestConfirm()
	{
        // Same object means a single shift: shift A paired with itself reads as "A", while A
        // paired with B reads as "A/B".
        String shiftExName = mSelectedShiftEx == mSelectedSatSunShiftEx ? mSelectedShiftEx.Name : mSelectedShiftEx.Name+"/"+mSelectedSatSunShiftEx.Name;
		showDialogFragmentSafe(ShiftExRequestConfirmDialogFragment.newInstance(String.format(getString(R.string.activity_shiftexrequest_confirm_message),shiftExName,ApplicationMilanoInTaxi.formatDate(mSelectedShiftExRequestDate))), "shiftexrequest_confirm");
	}
	
	/**
	 * Yes/no dialog that cannot be dismissed by back or an outside tap. The positive button starts
	 * the request, and the negative button only closes the dialog.
	 */
	public static class ShiftExRequestConfirmDialogFragment extends DialogFragment
	{
		public static ShiftExRequestConfirmDialogFragment newInstance(String message)
		{
			ShiftExRequestConfirmDialogFragment shiftExRequestConfirmDialogFragment = new ShiftExRequestConfirmDialogFragment();
		    Bundle args = new Bundle();
		    args.putString("message", message);
		    shiftExRequestConfirmDialogFragment.setArguments(args);
		    shiftExRequestConfirmDialogFragment.setCancelable(false);
		    return shiftExRequestConfirmDialogFragment;
		}
		
		public Dialog onCreateDialog(Bundle savedInstanceState)
		{
			final ActivityShiftExRequestOrdinary act = (ActivityShiftExRequestOrdinary)getActivity();
			String message = getArguments().getString("message");
		    return new AlertDialog.Builder(getActivity())
		    		.setMessage(message)		    		
		            .setPositiveButton(R.string.activity_shiftexrequest_confirm_confirm, new DialogInterface.OnClickListener()
		            {
		                public void onClick(DialogInterface dialog, int which)
		                {
		                	act.onShiftExRequestConfirmed();
		                }
		            })
		            .setNegativeButton(R.string.activity_shiftexrequest_confirm_cancel, new DialogInterface.OnClickListener()
		            {
		                public void onClick(DialogInterface dialog, int which)
		                {
		                }
		            })
		            .create();
		}	
	}
	
    private void onShiftExRequestConfirmed()
    {
    	// The confirm path always starts with mForce false.
    	mForce = false;
    	onShiftExRequestAttempt();
    }
    
    private void onShiftExRequestAttempt()
    {
        // The request is built from the selections as they stand now, so a retry from the failure
        // dialog sends the current values again.
        ShiftExRequestRequest shiftExRequestRequest = new ShiftExRequestRequest(mExtra.DriverId,mSelectedShiftEx.Id,mSelectedSatSunShiftEx.Id,mSelectedShiftExRequestDate,null);
        // Cancelling any earlier task first leaves at most one request in flight from this
        // activity.
        onShiftExRequestCancel();
        startProgress();
        mTaskShiftExRequest = new TaskShiftExRequest(getActivity(), mTaskShiftExRequestListener);
        mTaskShiftExRequest.run(shiftExRequestRequest);
    }

    protected TaskShiftExRequest.TaskShiftExRequestListener mTaskShiftExRequestListener = new TaskShiftExRequest.TaskShiftExRequestListener()
    {
        @Override
        public void onDone(ShiftExRequestResult result)
        {
            onShiftExRequestDone(result);
        }
    };

    public void onShiftExRequestDone(ShiftExRequestResult result)
    {
        // Progress stops before any branch, so it also stops on every failure.
        stopProgress();
        if (result.success)
            onShiftExRequestSuccess(result.response);
        else
        {
            // Code -14 carries ShiftExStartDateMin in the response, and the user sees it as an
            // error on the date field instead of a failure dialog; response can be null when the
            // call failed.
            if (result.response != null && result.response.Result.Code == -14)
            {
                ApplicationMilanoInTaxi.showFormFieldError(mShiftExRequestDate,null,getString(R.string.alert),String.format(getString(R.string.activity_shiftexrequest_shiftexrequestdate_bad),ApplicationMilanoInTaxi.formatDate(result.response.ShiftExStartDateMin)));
            }
            else
            {
                // servermessage selects the dialog with only a dismiss button and the server's
                // text; otherwise the error goes into a local message that offers a retry.
                if (result.servermessage)
                    onShiftExRequestServerFailure(result.error);
                else
                    onShiftExRequestFailure(result.error);
            }
        }
    }

    private void onShiftExRequestFailure(String error)
    {
        // The error text fills the failure message template; the dialog's retry reruns
        // onShiftExRequestAttempt with the current selections.
        showDialogFragmentSafe(ShiftExRequestFailureDialogFragment.newInstance(String.format(getString(R.string.task_shiftexrequest_failure_message),error)), "shiftexrequest_failure");
    }

    private void onShiftExRequestServerFailure(String error)
    {
        // The server's message is shown as it came, with no template.
        showDialogFragmentSafe(ShiftExRequestServerFailureDialogFragment.newInstance(error),"shiftexrequest_failure");
    }

    /**
     * Non-cancelable dialog: retry calls onShiftExRequestAttempt again, and cancel only closes it.
     */
    public static class ShiftExRequestFailureDialogFragment extends DialogFragment
    {
        public static ShiftExRequestFailureDialogFragment newInstance(String message)
        {
            ShiftExRequestFailureDialogFragment shiftExRequestFailureDialogFragment = new ShiftExRequestFailureDialogFragment();
            Bundle args = new Bundle();
            args.putString("message", message);
            shiftExRequestFailureDialogFragment.setArguments(args);
            shiftExRequestFailureDialogFragment.setCancelable(false);
            return shiftExRequestFailureDialogFragment;
        }

        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            final ActivityShiftExRequestOrdinary act = (ActivityShiftExRequestOrdinary)getActivity();
            String message = getArguments().getString("message");
            return new AlertDialog.Builder(getActivity())
                    .setMessage(message)
                    .setPositiveButton(R.string.task_shiftexrequest_failure_retry, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            act.onShiftExRequestAttempt();
                        }
                    })
                    .setNegativeButton(R.string.task_shiftexrequest_failure_cancel, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                        }
                    })
                    .create();
        }
    }

    /**
     * Non-cancelable dialog that shows a message with a single dismiss button and no retry.
     */
    public static class ShiftExRequestServerFailureDialogFragment extends DialogFragment
    {
        public static ShiftExRequestServerFailureDialogFragment newInstance(String message)
        {
            ShiftExRequestServerFailureDialogFragment shiftExRequestServerFailureDialogFragment = new ShiftExRequestServerFailureDialogFragment();
            Bundle args = new Bundle();
            args.putString("message", message);
            shiftExRequestServerFailureDialogFragment.setArguments(args);
            shiftExRequestServerFailureDialogFragment.setCancelable(false);
            return shiftExRequestServerFailureDialogFragment;
        }

        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            final String message = getArguments().getString("message");
            return new AlertDialog.Builder(getActivity())
                    .setMessage(message)
                    .setNegativeButton(R.string.task_shiftexrequest_failure_dismiss, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                        }
                    })
                    .create();
        }
    }
    
    private void onShiftExRequestCancel()
    {
        // Any exception from cancel is swallowed, so cleanup never stops onDestroy or a new
        // attempt.
        if (mTaskShiftExRequest != null)
            try { mTaskShiftExRequest.cancel(true); }
            catch (Exception e) { }
    }
    
    private void onShiftExRequestSuccess(ShiftExRequestResponse response)
    {
	    // The message names the email from the extra; the response is not read here.
	    showDialogFragmentSafe(ShiftExRequestSuccessDialogFragment.newInstance(String.format(getString(R.string.task_shiftexrequest_success_message),mExtra.Email)), "shiftexrequest_success");
    }

    /**
     * Unlike the other dialogs this one stays cancelable, and any way of closing it reaches
     * onDismiss and so onDone.
     */
    public static class ShiftExRequestSuccessDialogFragment extends DialogFragment
    {
        public static ShiftExRequestSuccessDialogFragment newInstance(String message)
        {
            ShiftExRequestSuccessDialogFragment shiftExRequestSuccessDialogFragment = new ShiftExRequestSuccessDialogFragment();
            Bundle b = new Bundle();
            b.putString("message", message);
            shiftExRequestSuccessDialogFragment.setArguments(b);
            return shiftExRequestSuccessDialogFragment;
        }

        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            String message = getArguments().getString("message");
            return new AlertDialog.Builder(getActivity())
                    .setMessage(message)
                    .setNeutralButton(R.string.task_shiftexrequest_success_dismiss, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Dismissing here fires onDismiss, which carries the flow on to
                            // onShiftExRequestSuccessDone.
                            ShiftExRequestSuccessDialogFragment.this.dismiss();
                        }
                    })
                    .create();
        }

        @Override
        public void onDismiss(DialogInterface dialog)
        {
            ((ActivityShiftExRequestOrdinary)getActivity()).onShiftExRequestSuccessDone();
        }
    }

    private void onShiftExRequestSuccessDone()
    {
        onDone();
    }
    
	@Override
	protected void onDestroy()
	{
		// Cancels a request still running before the activity is torn down.
		onShiftExRequestCancel();		
		super.onDestroy();
	}
}
