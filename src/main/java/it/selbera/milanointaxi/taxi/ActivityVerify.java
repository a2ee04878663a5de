/*
 * Checks a verification code typed by the user against the code the activity holds, then logs in
 * with the email and password it was started with. The expected code comes from the intent, from
 * saved state after recreation, or from the server when the user asks for a new one through
 * TaskVerificationCodeNew. A matching code calls onLoginAttempt in the login base class. Its
 * callbacks return LoginData to the caller on success, go back on a bad user, and do nothing on
 * failure. The login button and menu entry both leave through onBack.
 */
package it.selbera.milanointaxi.taxi;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import it.selbera.milanointaxi.taxi.api.VerificationCodeNewRequest;
import it.selbera.milanointaxi.taxi.api.VerificationCodeNewResponse;
import it.selbera.milanointaxi.taxi.api.VerificationCodeNewResult;

public class ActivityVerify extends ActivityMilanoInTaxiLogin {
	
	// Data
	private String mEmail;
	private String mPassword;
	private String mCode;
	/**
	 * True when the screen was opened as the main screen; in that case the toolbar gets no back
	 * arrow.
	 */
	private boolean mMain;
	
	// Views
	private EditText mVerificationCode;
	private Button mVerify;
	private Button mVerificationCodeNew;
	private Button mLogin;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_verify);
		
		setTitle(R.string.activity_title);
		
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		
		mEmail = getIntent().getStringExtra("email");
		mPassword = getIntent().getStringExtra("password");
		// Saved state wins over the intent, because a code fetched later replaces the one the
		// screen was started with.
		mCode = savedInstanceState == null ? getIntent().getStringExtra("code") : savedInstanceState.getString("code");

		mMain = getIntent().getBooleanExtra("main", false);
		// The empty branch means only the non-main case sets the navigation icon.
		if (mMain);
		else toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
		
		mVerificationCode = (EditText)findViewById(R.id.activity_verify_verificationcode);
		mVerify = (Button)findViewById(R.id.activity_verify_verify);
        mVerify.setOnClickListener(mVerifyOnClickListener);
        mVerificationCodeNew = (Button)findViewById(R.id.activity_verify_verificationcodenew);
        mVerificationCodeNew.setOnClickListener(mVerificationCodeNewOnClickListener);
		mLogin = (Button)findViewById(R.id.activity_verify_login);
		mLogin.setOnClickListener(mLoginOnClickListener);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
	  super.onSaveInstanceState(savedInstanceState);
	  savedInstanceState.putString("code", mCode);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_verify, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		default: return super.onOptionsItemSelected(item);
		case R.id.menu_verificationcodenew: onVerificationCodeNew(); return true;
		case R.id.menu_login: onLogin(); return true;
		}
	}
	
	// Buttons
    private View.OnClickListener mVerifyOnClickListener = new View.OnClickListener() {
        public void onClick(View v) { onVerify(); }
    };
    private View.OnClickListener mVerificationCodeNewOnClickListener = new View.OnClickListener() {
        public void onClick(View v) { onVerificationCodeNew(); }
    };
    private View.OnClickListener mLoginOnClickListener = new View.OnClickListener() {
        public void onClick(View v) { onLogin(); }
    };
	
    // Verify
    private boolean onVerifyValidate() {
		// Store values at the time of the login attempt.
		String verificationCode = mVerificationCode.getText().toString();
		
		// cancel, focusView and focusViewError carry the first failed check to the single error
		// display at the end.
		boolean cancel = false;
		EditText focusView = null;
		String focusViewError = null;
		
		// Check for an empty verification code.
		if (mVerificationCode.getText().length() == 0) {
			cancel = true;
			focusViewError = getString(R.string.activity_verify_verificationcode_empty);
			focusView = mVerificationCode;
		}
		
		// Reached only when the field is not empty. The match is exact and case-sensitive, so with
		// mCode "1234" the input " 1234" fails. A null mCode makes equals return false, so every
		// entry is rejected until a new code arrives.
		if (!cancel && mVerificationCode.getText().length() > 0 && !verificationCode.equals(mCode)) {
			cancel = true;
			focusViewError = getString(R.string.activity_verify_verificationcode_bad);
			focusView = mVerificationCode;
		}

		if (cancel) {
			ApplicationMilanoInTaxi.showFormFieldError(focusView, null, getString(R.string.alert), focusViewError);
		} else {
			// A valid entry clears any error shown earlier.
			onResetError();
		}
		
		return !cancel;
    }
	private void onVerify() {
		// The login is sent only after the local code check passes, and it reuses the email and
		// password from the intent.
		if (onVerifyValidate()) {
			// Attempt login
			onLoginAttempt(mEmail, mPassword, false, true);
		}
	}
    
    // Login
	@Override
	protected void onLoginBadUser() {
		// A bad user is sent back instead of getting an error on this screen.
		onBack();
	}
	@Override
	public void onLoginSucceeded(LoginData data) {
	    Intent intent = new Intent();
	    intent.putExtra("extra", data);
	    // LoginData goes back to the caller under "extra" through the base class onDone.
	    onDone(intent);
	}
	@Override
	public void onLoginFailed() {
		
	}

    @Override
	protected void onVerificationRequired() {
		// Not needed
	}
    private void onLogin() {
		onBack();
	}
    
    // Verification Code New
    private void onVerificationCodeNew() {
    	onVerificationCodeNewAttempt();
    }
	private void onVerificationCodeNewAttempt() {
    	// Create the request
        VerificationCodeNewRequest request = new VerificationCodeNewRequest(mEmail);
        // Cancel pending request
        onVerificationCodeNewCancel();
        // Start progress bar
        startProgress();
        // Start async task
        mTaskVerificationCodeNew = new TaskVerificationCodeNew(getActivity(), mTaskVerificationCodeNewListener);
        mTaskVerificationCodeNew.run(request);
    }
    protected TaskVerificationCodeNew.TaskVerificationCodeNewListener mTaskVerificationCodeNewListener = new TaskVerificationCodeNew.TaskVerificationCodeNewListener() {
		@Override public void onDone(VerificationCodeNewResult result) { onVerificationCodeNewDone(result); }
	};
	private TaskVerificationCodeNew mTaskVerificationCodeNew;
    public void onVerificationCodeNewDone(VerificationCodeNewResult result) {
    	// stopProgress pairs with the startProgress in onVerificationCodeNewAttempt and runs on
    	// both outcomes.
    	stopProgress();
        if (result.success) onVerificationCodeNewSuccess(result.response);
        else onVerificationCodeNewFailure(result.error);
    }
    private void onVerificationCodeNewFailure(String error) {
    	showDialogFragmentSafe(VerificationCodeNewFailureDialogFragment.newInstance(
				String.format(getString(R.string.task_verificationcodenew_failure_message), error)), "verificationcodenew_failure");
	}
    private void onVerificationCodeNewCancel() {
		if (mTaskVerificationCodeNew != null) try { mTaskVerificationCodeNew.cancel(true); } catch (Exception x) {}
	}
    private void onVerificationCodeNewSuccess(VerificationCodeNewResponse response) {
    	// The returned code becomes the value the next verify compares against, and
    	// onSaveInstanceState keeps it across recreation.
    	mCode = response.VerificationCode;
    	// Dialog
    	showDialogFragmentSafe(VerificationCodeNewSuccessDialogFragment.newInstance(getString(R.string.task_verificationcodenew_success_message)), "verificationcodenew_success");
    }
    private void onVerificationCodeNewSuccessDone() {
    	// Not needed
    }
	public static class VerificationCodeNewFailureDialogFragment extends DialogFragment {
		public static VerificationCodeNewFailureDialogFragment newInstance(String message) {
			VerificationCodeNewFailureDialogFragment f = new VerificationCodeNewFailureDialogFragment();
	        Bundle args = new Bundle();
	        args.putString("message", message);
	        f.setArguments(args);
	        f.setCancelable(false);
	        return f;
	    }
		@Override
	    public Dialog onCreateDialog(Bundle savedInstanceState) {
			final ActivityVerify activity = (ActivityVerify)getActivity();
			String message = getArguments().getString("message");
	        return new AlertDialog.Builder(getActivity())
	                .setMessage(message)
	                .setPositiveButton(R.string.task_verificationcodenew_failure_retry,
	                		new DialogInterface.OnClickListener() {
	                	@Override
	                    public void onClick(DialogInterface dialog, int whichButton) {
	                        // Retry repeats the request for the same email.
	                        activity.onVerificationCodeNewAttempt();
	                    }
	                })
	                .setNegativeButton(R.string.task_verificationcodenew_failure_cancel,
	                		new DialogInterface.OnClickListener() {
	                	@Override
	                    public void onClick(DialogInterface dialog, int whichButton) {
	                        
	                    }
	                })
	                .create();
	    }
	}
	/**
	 * Unlike the failure dialog, this one can be cancelled. onDismiss reports back to the activity
	 * whether the dialog closes by its button, by back or by an outside touch.
	 */
	public static class VerificationCodeNewSuccessDialogFragment extends DialogFragment {
		public static VerificationCodeNewSuccessDialogFragment newInstance(String message) {
			VerificationCodeNewSuccessDialogFragment f = new VerificationCodeNewSuccessDialogFragment();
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
	                .setNeutralButton(R.string.task_verificationcodenew_success_dismiss,
	                		new DialogInterface.OnClickListener() {
	                	@Override
	                    public void onClick(DialogInterface dialog, int whichButton) {
	                		dismiss();
	                    }
	                })
	                .create();
	    }
		@Override
		public void onDismiss(final DialogInterface dialog) {
		    super.onDismiss(dialog);
		    ((ActivityVerify)getActivity()).onVerificationCodeNewSuccessDone();
		}
	}
}
