/*
 * Screen where a driver enters a vehicle plate. After a format check, a PlateRequest built from
 * the driver id in the ExtraActivityPlate extra and the typed plate is run through TaskPlate. The
 * listener passes the result to onPlateDone, which does one of three things: it marks the plate
 * field for known error codes, shows a server message as-is or a generic message with retry, or on
 * success shows the plate, city, license and shift details in a dialog. mTaskPlate is cancelled
 * before each new attempt and when the activity is destroyed.
 */
package it.selbera.milanointaxi.taxi;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import it.selbera.milanointaxi.taxi.api.PlateRequest;
import it.selbera.milanointaxi.taxi.api.PlateResponse;
import it.selbera.milanointaxi.taxi.api.PlateResult;

import java.util.regex.Pattern;

public class ActivityPlate extends ActivityMilanoInTaxi {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
  	    super.onCreate(savedInstanceState);
        // Without a parcelable "extra", the activity finishes before binding views; mExtra
        // supplies the DriverId for every request.
        mExtra = (ExtraActivityPlate) getIntent().getParcelableExtra("extra");
  	    if (mExtra == null) {
  	    	finish();
  	    } else {
  	        getWindow().addFlags(LayoutParams.FLAG_KEEP_SCREEN_ON);
  	        setContentView(R.layout.activity_plate);
  	        setTitle(R.string.activity_title);
      	    Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
      	    setSupportActionBar(toolbar);
      	    toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
      	    mPlatePlate = (EditText)findViewById(R.id.activity_plate_plateplate);
      	    mPlate = (Button)findViewById(R.id.activity_plate_plate);
      	    mPlate.setOnClickListener(mPlateOnClickListener);
  	    }
  	}
	
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    }

    private ExtraActivityPlate mExtra;
    private EditText mPlatePlate;
    
    private Button mPlate;
    private View.OnClickListener mPlateOnClickListener = new View.OnClickListener() {
    	@Override
    	public void onClick(View v) {
    		onPlate();
    	}
    };
    
    /**
     * Accepts exactly two letters, three digits and two letters of either case, with nothing
     * around them: "AB123CD" and "ab123cd" pass, while "AB12CD" or "AB 123 CD" fail.
     */
    private static final Pattern mPlatePlatePattern = Pattern.compile("^[a-zA-Z]{2}\\d{3}[a-zA-Z]{2}$");

    /**
     * The empty check runs first and guards the pattern check, so an empty field gets the empty
     * message rather than the bad-format one. When both pass, onResetError is called before the
     * attempt starts; on failure, only the first error is shown on mPlatePlate.
     */
    private boolean onPlateValidate() {
        String formfielderror = null;
        EditText formfield = null;
		if ((formfielderror == null) && (mPlatePlate.getText().length() == 0)) {
			formfielderror = getString(R.string.activity_plate_plateplate_empty);
			formfield = mPlatePlate;
		}
		if ((formfielderror == null) && (mPlatePlate.getText().length() > 0) && !mPlatePlatePattern.matcher(mPlatePlate.getText()).matches()) {
			formfielderror = getString(R.string.activity_plate_plateplate_bad);
			formfield = mPlatePlate;
		}
		if (formfielderror != null) {
	    	ApplicationMilanoInTaxi.showFormFieldError(formfield,
	    				null,
	    				getString(R.string.alert),
	    				formfielderror);
		} else {
            onResetError();
		}
		return formfielderror == null;
    }

    private void onPlate() {
    	if (onPlateValidate()) {
    		onPlateAttempt();
    	}
    }
    
    private TaskPlate mTaskPlate;
	
    protected TaskPlate.TaskPlateListener mTaskPlateListener = new TaskPlate.TaskPlateListener() {
		@Override
		public void onDone(PlateResult result) {
			onPlateDone(result);
		}
	};
	
    private void onPlateAttempt() {
    	// The request copies the plate text now, so a retry from the failure dialog sends the
    	// field's current content.
    	PlateRequest request = new PlateRequest(mExtra.DriverId, mPlatePlate.getText().toString());
    	// Cancels the previous task before mTaskPlate is replaced.
    	onPlateCancel();
    	startProgress();
    	mTaskPlate = new TaskPlate(getActivity(), mTaskPlateListener);
		mTaskPlate.run(request);
    }

	/**
	 * Branch order matters: success comes first, then response codes -3, -4 and -5, each putting
	 * its own message on the plate field, then result.servermessage, and only then the generic
	 * failure. A result with no response skips every code check and lands in one of the last two
	 * branches.
	 */
	public void onPlateDone(PlateResult result) {
		stopProgress();
    	if (result.success) {
    		onPlateSuccess(result.response);
        } else if ((result.response != null) && (result.response.Result.Code == -3)) {
            ApplicationMilanoInTaxi.showFormFieldError(mPlatePlate,
                                                       null,
                                                       getString(R.string.alert),
                                                       getString(R.string.activity_plate_bad_plate));
        } else if ((result.response != null) && (result.response.Result.Code == -4)) {
            ApplicationMilanoInTaxi.showFormFieldError(mPlatePlate,
                                                       null,
                                                       getString(R.string.alert),
                                                       getString(R.string.activity_plate_inactive_license));
        } else if ((result.response != null) && (result.response.Result.Code == -5)) {
            ApplicationMilanoInTaxi.showFormFieldError(mPlatePlate,
                                                       null,
                                                       getString(R.string.alert),
                                                       getString(R.string.activity_plate_inactive_driver));
    	} else if (result.servermessage) {
            // Server-provided text is shown unchanged in a dialog with only a dismiss button, so
            // no retry is offered.
            onPlateServerFailure(result.error);
        } else {
    		onPlateFailure(result.error);
    	}
	}
	
    /**
     * Wraps the error in the task_plate_failure_message format and offers retry, unlike
     * onPlateServerFailure.
     */
    private void onPlateFailure(String message) {
		showDialogFragmentSafe(PlateFailureDialogFragment.newInstance(String.format(getString(R.string.task_plate_failure_message), message)), "plate_failure");
	}

    private void onPlateServerFailure(String message) {
        // Uses the same "plate_failure" tag as onPlateFailure, so the two dialogs share one tag.
        showDialogFragmentSafe(PlateServerFailureDialogFragment.newInstance(message), "plate_failure");
    }
	
    /**
     * Non-cancelable, so it closes only through its buttons. Retry reruns onPlateAttempt on the
     * activity captured at creation; the cancel button's empty listener just lets the dialog
     * close.
     */
    public static class PlateFailureDialogFragment extends DialogFragment {
		
		public static PlateFailureDialogFragment newInstance(String message) {
			PlateFailureDialogFragment f = new PlateFailureDialogFragment();
			Bundle args = new Bundle();
			args.putString("message", message);
			f.setArguments(args);
			f.setCancelable(false);
			return f;
		}
		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
    		final ActivityPlate activity = (ActivityPlate)getActivity();
			String message = getArguments().getString("message");
	    	return new AlertDialog.Builder(getActivity())
	            .setMessage(message)
	            .setPositiveButton(R.string.task_plate_failure_retry, new DialogInterface.OnClickListener() {
	    			@Override
	    			public void onClick(DialogInterface dialog, int which) {
	    				activity.onPlateAttempt();
	    			}
	    		})
	            .setNegativeButton(R.string.task_plate_failure_cancel, new DialogInterface.OnClickListener() {
	    			@Override
	    			public void onClick(DialogInterface dialog, int which) {
	    			}
	    		})
	            .create();
		}
	}

    /**
     * Also non-cancelable, but its only button just closes it, so the user must correct or
     * resubmit the plate themselves.
     */
    public static class PlateServerFailureDialogFragment extends DialogFragment {

        public static PlateServerFailureDialogFragment newInstance(String message) {
            PlateServerFailureDialogFragment f = new PlateServerFailureDialogFragment();
            Bundle args = new Bundle();
            args.putString("message", message);
            f.setArguments(args);
            f.setCancelable(false);
            return f;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final ActivityPlate activity = (ActivityPlate)getActivity();
            String message = getArguments().getString("message");
            return new AlertDialog.Builder(getActivity())
                    .setMessage(message)
                    .setNegativeButton(R.string.task_plate_failure_dismiss, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .create();
        }
    }

    private void onPlateCancel() {
		if(mTaskPlate != null) {
			try {
				mTaskPlate.cancel(true);
			} catch (Exception e) {
			}
		}
	}
	
    private void onPlateSuccess(PlateResponse response) {
	    // Picks the format by SatSunShiftEx. When it is null, the plain message gets four values
	    // (plate, city, license, shift); otherwise the satsun message gets those four plus
	    // SatSunShiftEx as a fifth.
	    showDialogFragmentSafe(PlateSuccessDialogFragment.newInstance(response.SatSunShiftEx == null ? String.format(getString(R.string.task_plate_success_message), response.Plate, response.City, response.License, response.ShiftEx) : String.format(getString(R.string.task_plate_success_message_satsun), response.Plate, response.City, response.License, response.ShiftEx, response.SatSunShiftEx)), "plate_success");
	}
	
    /**
     * Cancelable, and its button simply dismisses; onDismiss then forwards to onPlateSuccessDone
     * whichever way it closed.
     */
    public static class PlateSuccessDialogFragment extends DialogFragment {
		
		public static PlateSuccessDialogFragment newInstance(String message) {
			PlateSuccessDialogFragment f = new PlateSuccessDialogFragment();
			Bundle args = new Bundle();
			args.putString("message", message);
			f.setArguments(args);
			return f;
		}
		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			String message = getArguments().getString("message");
			return new AlertDialog.Builder(getActivity())
	            .setMessage(message)
	            .setNeutralButton(R.string.task_plate_success_dismiss, new DialogInterface.OnClickListener() {
	    			@Override
	    			public void onClick(DialogInterface dialog, int which) {
	    				dismiss();
	    			}
	    		})
	            .create();
		}
		
		@Override
		public void onDismiss(DialogInterface dialog) {
			super.onDismiss(dialog);
	        ((ActivityPlate)getActivity()).onPlateSuccessDone();
		}
	}
    
    private void onPlateSuccessDone() {}
    
    @Override
    protected void onDestroy() {
    	// Cancels any running task before the activity is torn down.
    	onPlateCancel();
    	super.onDestroy();
    }
}
