/*
 * Screen where a driver changes their password. A button press runs ordered field checks, then
 * builds a ModifyPasswordRequest from the driver id and the two passwords and runs it through
 * TaskModifyPassword. The task's listener hands the result to onModifyPasswordDone, which marks a
 * field with an error, opens a non-cancelable failure dialog whose retry button starts the same
 * attempt again, or opens a success dialog whose dismissal calls onDone. mTaskModifyPassword is
 * the one piece of shared state: each attempt cancels the previous task before replacing it, and
 * onDestroy cancels it too.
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

import it.selbera.milanointaxi.taxi.api.ModifyPasswordRequest;
import it.selbera.milanointaxi.taxi.api.ModifyPasswordResponse;
import it.selbera.milanointaxi.taxi.api.ModifyPasswordResult;

public class ActivityModifyPasswordOld extends ActivityMilanoInTaxi {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
  	    super.onCreate(savedInstanceState);
        // The intent must carry a "driverid" int; when it is absent, the default -1 finishes the
        // activity before any view is bound, so the form fields stay null and no request can be
        // sent.
        mDriverId = getIntent().getIntExtra("driverid", -1);
  	    if (mDriverId == -1) {
  	    	finish();
  	    } else {
  	        getWindow().addFlags(LayoutParams.FLAG_KEEP_SCREEN_ON);
  	        setContentView(R.layout.activity_modifypassword);
  	        setTitle(R.string.activity_modifypassword_title);
      	    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
      	    setSupportActionBar(toolbar);
      	    toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
      	    mOldPassword = (EditText) findViewById(R.id.activity_modifypassword_oldpassword);
      	    mNewPassword = (EditText) findViewById(R.id.activity_modifypassword_newpassword);
      	    mConfirmPassword = (EditText) findViewById(R.id.activity_modifypassword_confirmpassword);
      	    mModifyPassword = (Button) findViewById(R.id.activity_modifypassword_modifypassword);
      	    mModifyPassword.setOnClickListener(mModifyPasswordOnClickListener);
  	    }
  	}

    @Override
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    }
    
    private int mDriverId;
    private EditText mOldPassword;
    private EditText mNewPassword;
    private EditText mConfirmPassword;
    
    private Button mModifyPassword;
    private View.OnClickListener mModifyPasswordOnClickListener = new View.OnClickListener() {
    	@Override
    	public void onClick(View v) {
    		onModifyPassword();
    	}
    };

    /**
     * Checks run in a fixed order, and each is skipped once an earlier one has set formfielderror,
     * so only the first problem is reported. For example, with both the old and new password
     * empty, only the old-password message appears, on mOldPassword. Returns true only when every
     * check passed.
     */
    private boolean onModifyPasswordValidate() {
        String formfielderror = null;
        EditText formfield = null;
		if ((formfielderror == null) && (mOldPassword.getText().length() == 0)) {
			formfielderror = getString(R.string.activity_modifypassword_oldpassword_empty);
			formfield = mOldPassword;
		}
		if ((formfielderror == null) && (mNewPassword.getText().length() == 0)) {
			formfielderror = getString(R.string.activity_modifypassword_newpassword_empty);
			formfield = mNewPassword;
		}
		if ((formfielderror == null) && (mConfirmPassword.getText().length() == 0)) {
			formfielderror = getString(R.string.activity_modifypassword_confirmpassword_empty);
			formfield = mConfirmPassword;
		}
		// Compares the full text of both fields, so a confirmation that differs only by case is
		// still rejected.
		if ((formfielderror == null) && !mNewPassword.getText().toString().equals(mConfirmPassword.getText().toString())) {
			formfielderror = getString(R.string.activity_modifypassword_confirmpassword_bad);
			formfield = mConfirmPassword;
		}
		if (formfielderror != null) {
			ApplicationMilanoInTaxi.showFormFieldError(formfield,
	    				null,
	    				getString(R.string.alert),
	    				formfielderror);
		}
		return formfielderror == null;
    }

    private void onModifyPassword() {
    	if (onModifyPasswordValidate()) {
    		onModifyPasswordAttempt();
    	}
    }

    private TaskModifyPassword mTaskModifyPassword;
	
    protected TaskModifyPassword.TaskModifyPasswordListener mTaskModifyPasswordListener = new TaskModifyPassword.TaskModifyPasswordListener() {
		@Override
		public void onDone(ModifyPasswordResult result) {
			onModifyPasswordDone(result);
		}
	};
	
    /**
     * Reads the field values into the request before anything else, so a retry from the failure
     * dialog sends whatever the fields hold at that moment, not the values of the failed attempt.
     */
    private void onModifyPasswordAttempt() {
    	ModifyPasswordRequest request = new ModifyPasswordRequest(mDriverId, mOldPassword.getText().toString(), mNewPassword.getText().toString());
    	// Cancelling first means the task being replaced is asked to stop before
    	// mTaskModifyPassword points at the new one.
    	onModifyPasswordCancel();
    	startProgress();
    	mTaskModifyPassword = new TaskModifyPassword(getActivity(), mTaskModifyPasswordListener);
		mTaskModifyPassword.run(request);
    }

	/**
	 * Stops the progress started in onModifyPasswordAttempt, then routes the result. Success opens
	 * the success dialog. A response with code -2, -3 or -4 puts the bad-user message on the
	 * old-password field, and code -5 puts the bad-new-password message on the new-password field.
	 * Anything else, including a failure with no response, goes to the retry dialog with
	 * result.error.
	 */
	public void onModifyPasswordDone(ModifyPasswordResult result) {
		stopProgress();
    	if (result.success) {
    		onModifyPasswordSuccess(result.response);
    	} else if ((result.response != null) && (result.response.Result.Code == -2
                || result.response.Result.Code == -3
                || result.response.Result.Code == -4)) {
        	ApplicationMilanoInTaxi.showFormFieldError(mOldPassword,
                                                       null,
                                                       getString(R.string.alert),
			                                           getString(R.string.activity_modifypassword_bad_user));
        } else if ((result.response != null) && (result.response.Result.Code == -5)) {
    		ApplicationMilanoInTaxi.showFormFieldError(mNewPassword,
	                                                   null,
	                                                   getString(R.string.alert),
				                                       getString(R.string.activity_modifypassword_bad_newpassword));
    	} else {
    		onModifyPasswordFailure(result.error);
    	}
	}

    /**
     * The task_modifypassword_failure_message string is a format whose placeholder receives the
     * task's error text.
     */
    private void onModifyPasswordFailure(String message) {
		showDialogFragmentSafe(ModifyPasswordFailureDialogFragment.newInstance(String.format(getString(R.string.task_modifypassword_failure_message), message)), "modifypassword_failure");
	}
	
    /**
     * Built through newInstance, so the message lives in the arguments Bundle and is available
     * again when the fragment is recreated; setCancelable(false) leaves the two buttons as the
     * only ways to close it.
     */
    public static class ModifyPasswordFailureDialogFragment extends DialogFragment {
		
		public static ModifyPasswordFailureDialogFragment newInstance(String message) {
			ModifyPasswordFailureDialogFragment f = new ModifyPasswordFailureDialogFragment();
			Bundle args = new Bundle();
			args.putString("message", message);
			f.setArguments(args);
			f.setCancelable(false);
			return f;
		}
		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
    		final ActivityModifyPasswordOld activity = (ActivityModifyPasswordOld)getActivity();
			String message = getArguments().getString("message");
	    	return new AlertDialog.Builder(getActivity())
	            .setMessage(message)
	            .setPositiveButton(R.string.task_modifypassword_failure_retry, new DialogInterface.OnClickListener() {
	    			@Override
	    			public void onClick(DialogInterface dialog, int which) {
	    				// Retry calls back into the activity captured when the dialog was created,
	    				// running the full attempt again without repeating validation.
	    				activity.onModifyPasswordAttempt();
	    			}
	    		})
	            .setNegativeButton(R.string.task_modifypassword_failure_cancel, new DialogInterface.OnClickListener() {
	    			@Override
	    			public void onClick(DialogInterface dialog, int which) {
	    			}
	    		})
	            .create();
		}
	}

    /**
     * Does nothing when no task has been started; any exception from cancel is swallowed so that a
     * new attempt or onDestroy continues regardless.
     */
    private void onModifyPasswordCancel() {
		if(mTaskModifyPassword != null) {
			try {
				mTaskModifyPassword.cancel(true);
			} catch (Exception e) {
			}
		}
	}
	
    private void onModifyPasswordSuccess(ModifyPasswordResponse response) {
	    showDialogFragmentSafe(ModifyPasswordSuccessDialogFragment.newInstance(getString(R.string.task_modifypassword_success_message)), "modifypassword_success");
	}
	
    /**
     * Unlike the failure dialog, this one stays cancelable, so it can also be closed with the back
     * key.
     */
    public static class ModifyPasswordSuccessDialogFragment extends DialogFragment {
		
		public static ModifyPasswordSuccessDialogFragment newInstance(String message) {
			ModifyPasswordSuccessDialogFragment f = new ModifyPasswordSuccessDialogFragment();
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
	            .setNeutralButton(R.string.task_modifypassword_success_dismiss, new DialogInterface.OnClickListener() {
	    			@Override
	    			public void onClick(DialogInterface dialog, int which) {
	    				dismiss();
	    			}
	    		})
	            .create();
		}
		
		/**
		 * Dismissal, from the button or otherwise, is what ends the flow: it reaches onDone
		 * through onModifyPasswordSuccessDone.
		 */
		@Override
		public void onDismiss(DialogInterface dialog) {
	        ((ActivityModifyPasswordOld)getActivity()).onModifyPasswordSuccessDone();
		}
	}
    
    private void onModifyPasswordSuccessDone() {
        onDone();
	}
    
    @Override
    protected void onDestroy() {
    	// Cancels any running task before the activity is torn down.
    	onModifyPasswordCancel();
    	super.onDestroy();
    }
}
