/*
 * Runs a registration screen that collects three text fields and a consent checkbox, checks them
 * on the device, asks for confirmation, and sends a RegisterRequest through TaskRegister while
 * progress is shown. The result reaches onRegisterDone, which marks a field or opens a dialog. A
 * success dialog hands the email back through onDone when it closes. Each step that waits for the
 * user is a static DialogFragment nested below that calls back into the host activity, so the flow
 * runs register, confirm, attempt, done, with a two-dialog chain that resends the request with
 * mForce set. The mTaskRegister field holds the last started task, which is cancelled before a new
 * one starts and on destroy.
 */
package it.selbera.milanointaxi.taxi;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import it.selbera.milanointaxi.taxi.api.RegisterRequest;
import it.selbera.milanointaxi.taxi.api.RegisterResponse;
import it.selbera.milanointaxi.taxi.api.RegisterResult;

import java.util.regex.Pattern;

public class ActivityRegister extends ActivityMilanoInTaxi
{
  /**
   * Requires exactly 16 characters in any letter case: six letters, two digits, a letter, two
   * digits, a letter, three digits, a letter. For example, six letters followed by "01A01A001A"
   * matches, while the same text with one digit fewer fails.
   */
  private static final Pattern mFiscalCodePattern = Pattern.compile("^[a-zA-Z]{6}\\d\\d[a-zA-Z]\\d\\d[a-zA-Z]\\d\\d\\d[a-zA-Z]$");
  /**
   * One to nine ASCII digits, with no sign or spaces, so that the PIN always fits an int.
   */
  private static final Pattern mPinPattern = Pattern.compile("^\\d{1,9}$");
  private static final Pattern mEmailPattern = Pattern.compile("^[a-zA-Z0-9._-]+@[a-zA-Z0-9._-]+\\.[a-zA-Z0-9]{2,}$");
  private EditText mFiscalCode;
  private EditText mPin;
  private EditText mEmail;
  private Button mRegister;
  private CheckBox mPrivacy;
  private Button mLogin;
  private Button mRecoverPassword;
  /**
   * Holds the task started by the latest onRegisterAttempt so that onRegisterCancel can stop it.
   * It stays null until the first attempt.
   */
  private TaskRegister mTaskRegister;
  private OnClickListener mRegisterOnClickListener = new OnClickListener() {
    @Override
    public void onClick(View v)
    {
      ActivityRegister.this.onRegister();
    }
  };
  /**
   * Sends the TaskRegister completion to onRegisterDone.
   */
  protected TaskRegister.TaskRegisterListener mTaskRegisterListener = new TaskRegister.TaskRegisterListener() {
    @Override
    public void onDone(RegisterResult result)
    {
      ActivityRegister.this.onRegisterDone(result);
    }
  };
  /**
   * Goes into every request. onRegisterConfirmed clears it and onSimUpdateConfirmConfirmed sets
   * it. A retry from the failure dialog resends whatever value the previous attempt used.
   */
  private boolean mForce;
  private OnClickListener mLoginOnClickListener = new OnClickListener() {
    @Override
    public void onClick(View v)
    {
      ActivityRegister.this.onLogin();
    }
  };
  private OnClickListener mRecoverPasswordOnClickListener = new OnClickListener() {
    @Override
    public void onClick(View v)
    {
      ActivityRegister.this.onRecoverPassword();
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // Keeps the display on while this window is visible.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    setContentView(R.layout.activity_register);
    setTitle(R.string.activity_title);

    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);

    mFiscalCode = (EditText) findViewById(R.id.activity_register_fiscalcode);
    mPin = (EditText) findViewById(R.id.activity_register_pin);
    mEmail = (EditText) findViewById(R.id.activity_register_email);
    mPrivacy = (CheckBox) findViewById(R.id.activity_register_privacy);
    mPrivacy.setChecked(false);
    mPrivacy.setOnCheckedChangeListener(new OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
      {
        // Only ticking the box removes the error that onRegisterValidate put on it. Unticking
        // changes nothing until the next validation.
        if(isChecked)
          mPrivacy.setError(null);
      }
    });
    mRegister = (Button) findViewById(R.id.activity_register_register);
    mRegister.setOnClickListener(mRegisterOnClickListener);
    mLogin = (Button) findViewById(R.id.activity_register_login);
    mLogin.setOnClickListener(mLoginOnClickListener);
    mRecoverPassword = (Button) findViewById(R.id.activity_register_recoverpassword);
    mRecoverPassword.setOnClickListener(mRecoverPasswordOnClickListener);

    // Prefills the email from the launching intent's "email" extra and moves the cursor to the
    // end. If the extra is absent, getStringExtra gives null and the field is left empty.
    mEmail.setText(getIntent().getStringExtra("email"));
    mEmail.setSelection(mEmail.getText().length());
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    getMenuInflater().inflate(R.menu.activity_register, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    // Both menu items use the same handlers as the matching buttons. Any other id goes to the
    // superclass.
    switch(item.getItemId())
    {
      case R.id.menu_login:
        onLogin();
        return true;
      case R.id.menu_recoverpassword:
        onRecoverPassword();
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  /**
   * Tests run in a fixed order: fiscal code empty, fiscal code format, PIN empty, PIN format,
   * email empty, email format, consent. Each test also requires message to still be null, so only
   * the first failure is kept. That one message is shown on its field and the method returns
   * false; otherwise onResetError runs and it returns true. For example, an empty fiscal code
   * together with a bad email reports only the empty fiscal code.
   */
  private boolean onRegisterValidate()
  {
    String message = null;
    TextView focus = null;

    if(message == null && mFiscalCode.getText().length() == 0)
    {
      message = getString(R.string.activity_register_fiscalcode_empty);
      focus = mFiscalCode;
    }
    if(message == null && mFiscalCode.getText().length() > 0 && !mFiscalCodePattern.matcher(mFiscalCode.getText()).matches())
    {
      message = getString(R.string.activity_register_fiscalcode_bad);
      focus = mFiscalCode;
    }
    if(message == null && mPin.getText().length() == 0)
    {
      message = getString(R.string.activity_register_pin_empty);
      focus = mPin;
    }
    // Passing this check is what lets onRegisterAttempt call Integer.parseInt without a
    // NumberFormatException. Leading zeros are accepted and dropped, so "0042" is sent as 42.
    if(message == null && mPin.getText().length() > 0 && !mPinPattern.matcher(mPin.getText()).matches())
    {
      message = getString(R.string.activity_register_pin_bad);
      focus = mPin;
    }
    if(message == null && mEmail.getText().length() == 0)
    {
      message = getString(R.string.activity_register_email_empty);
      focus = mEmail;
    }
    if(message == null && mEmail.getText().length() > 0 && !mEmailPattern.matcher(mEmail.getText()).matches())
    {
      message = getString(R.string.activity_register_email_bad);
      focus = mEmail;
    }
    if(message == null && !mPrivacy.isChecked())
    {
      message = getString(R.string.activity_register_privacy_notchecked);
      focus = mPrivacy;
    }

    if(message != null)
      ApplicationMilanoInTaxi.showFormFieldError(focus, null, getString(R.string.alert), message);
    else
      onResetError();

    return (message == null);
  }

  /**
   * Nothing is sent until validation passes and the user presses the confirmation dialog's
   * positive button.
   */
  private void onRegister()
  {
    if(onRegisterValidate())
      onRegisterConfirm();
  }

  private void onRegisterConfirm()
  {
    RegisterConfirmDialogFragment dialog = RegisterConfirmDialogFragment.newInstance(getString(R.string.activity_register_confirm_message));

    showDialogFragmentSafe(dialog, "register_confirm");
  }

  /**
   * A confirmed registration always starts with mForce false, so a true value left from an earlier
   * SIM-update round is not carried into it.
   */
  private void onRegisterConfirmed()
  {
    mForce = false;
    onRegisterAttempt();
  }

  private void onRegisterAttempt()
  {
    // The request is built from the fields' current text at send time. The parse depends on the
    // PIN having matched mPinPattern in onRegisterValidate.
    RegisterRequest request = new RegisterRequest(mFiscalCode.getText().toString(), Integer.parseInt(mPin.getText().toString()), mEmail.getText().toString(), mForce);

    // Any task still held is cancelled before mTaskRegister is replaced, so only one registration
    // task is tracked at a time. Progress starts before run so that the stopProgress call in
    // onRegisterDone has something to end.
    onRegisterCancel();
    startProgress();
    mTaskRegister = new TaskRegister(getActivity(), mTaskRegisterListener);
    mTaskRegister.run(request);
  }

  /**
   * Stops progress first, then chooses one outcome. Success shows the success dialog. Otherwise,
   * with a response present, Result.Code -2 marks the fiscal code field, -3 marks the email field,
   * -4 opens the bad-SIM dialog, and 1 starts the two-dialog chain that resends with mForce true.
   * Any other code, or a null response, opens the failure dialog with result.error.
   */
  public void onRegisterDone(RegisterResult result)
  {
    stopProgress();

    if(result.success)
      onRegisterSuccess(result.response);
    else if(result.response != null && result.response.Result.Code == -2)
      ApplicationMilanoInTaxi.showFormFieldError(mFiscalCode, null, getString(R.string.alert), getString(R.string.activity_register_bad_user));
    else if(result.response != null && result.response.Result.Code == -3)
      ApplicationMilanoInTaxi.showFormFieldError(mEmail, null, getString(R.string.alert), getString(R.string.activity_register_duplicate_user));
    else if(result.response != null && result.response.Result.Code == -4)
      onRegisterBadSim();
    else if(result.response != null && result.response.Result.Code == 1)
      onSimUpdateConfirm();
    else
      onRegisterFailure(result.error);
  }

  /**
   * First of two dialogs. Its positive button leads to onSimUpdateConfirmed, which only opens the
   * second dialog, so a single tap never resends the request.
   */
  private void onSimUpdateConfirm()
  {
    SimUpdateConfirmDialogFragment dialog = SimUpdateConfirmDialogFragment.newInstance(getString(R.string.activity_sim_update_confirm_message));

    showDialogFragmentSafe(dialog, "sim_update_confirm");
  }

  private void onSimUpdateConfirmed()
  {
    onSimUpdateConfirmConfirm();
  }

  /**
   * Second dialog of the chain. Only its positive button reaches onSimUpdateConfirmConfirmed.
   */
  private void onSimUpdateConfirmConfirm()
  {
    SimUpdateConfirmConfirmDialogFragment dialog = SimUpdateConfirmConfirmDialogFragment.newInstance(getString(R.string.activity_sim_update_confirm_confirm_message));

    showDialogFragmentSafe(dialog, "sim_update_confirm_confirm");
  }

  /**
   * Sets the flag before resending so that the new RegisterRequest carries true. The fields are
   * read again, as in any attempt.
   */
  private void onSimUpdateConfirmConfirmed()
  {
    mForce = true;
    onRegisterAttempt();
  }

  private void onRegisterFailure(String error)
  {
    // Places the task's error text into the localized template with String.format, using the
    // default locale.
    RegisterFailureDialogFragment dialog = RegisterFailureDialogFragment.newInstance(String.format(getString(R.string.task_register_failure_message), error));

    showDialogFragmentSafe(dialog, "register_failure");
  }

  private void onRegisterBadSim()
  {
    RegisterBadSimDialogFragment dialog = RegisterBadSimDialogFragment.newInstance(getString(R.string.task_register_bad_sim_message));

    showDialogFragmentSafe(dialog, "register_bad_sim");
  }

  /**
   * Any exception thrown by cancel is swallowed. The field keeps its reference afterwards, so a
   * later call calls cancel again on the same task.
   */
  private void onRegisterCancel()
  {
    if(mTaskRegister != null)
    {
      try
      {
        mTaskRegister.cancel(true);
      }
      catch(Exception e)
      {
      }
    }
  }

  /**
   * Success only opens a dialog. Control goes back to the caller when that dialog is dismissed,
   * through onRegisterSuccessDone.
   */
  private void onRegisterSuccess(RegisterResponse response)
  {
    RegisterSuccessDialogFragment dialog = RegisterSuccessDialogFragment.newInstance(getString(R.string.task_register_success_message));

    showDialogFragmentSafe(dialog, "register_success");
  }

  /**
   * Returns the registered email to the caller in the "email" extra, through the superclass's
   * onDone.
   */
  private void onRegisterSuccessDone()
  {
    Intent intent = new Intent();

    intent.putExtra("email", mEmail.getText().toString());
    onDone(intent);
  }

  /**
   * The login button and the login menu item both leave through the superclass's onBack.
   */
  private void onLogin()
  {
    onBack();
  }

  /**
   * Hands the typed email to the recovery screen. The request code lets onActivityResult recognise
   * the reply.
   */
  private void onRecoverPassword()
  {
    Intent intent = new Intent(this, ActivityRecoverPassword.class);
    
    intent.putExtra("email", mEmail.getText().toString());
    startActivityForResult(intent, ACTIVITY_RECOVERPASSWORD_CODE);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // Only an OK reply from recovery is handled here. Its email replaces the field and goes back
    // through onDone, the same exit used after a successful registration. Every other reply goes
    // to the superclass.
    if(requestCode == ACTIVITY_RECOVERPASSWORD_CODE && resultCode == RESULT_OK)
    {
      mEmail.setText(data.getStringExtra("email"));
      mEmail.setSelection(mEmail.getText().length());
      
      Intent intent = new Intent();
      
      intent.putExtra("email", mEmail.getText().toString());
      onDone(intent);
    }
    else
      super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  protected void onDestroy()
  {
    // Cancels any running task before the superclass tears the activity down.
    onRegisterCancel();
    super.onDestroy();
  }

  /**
   * The message goes in the arguments Bundle so that a recreated fragment can rebuild the dialog.
   * Being non-cancelable, it can only be closed with its buttons. Positive calls
   * onRegisterConfirmed; negative just closes with nothing sent. The cast in onCreateDialog
   * assumes the host is ActivityRegister.
   */
  public static class RegisterConfirmDialogFragment extends DialogFragment
  {
    public static RegisterConfirmDialogFragment newInstance(String message)
    {
      RegisterConfirmDialogFragment dialog = new RegisterConfirmDialogFragment();
      Bundle arguments = new Bundle();
      arguments.putString("message", message);
      dialog.setArguments(arguments);
      dialog.setCancelable(false);
      return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
      final ActivityRegister activity = (ActivityRegister) getActivity();
      String message = getArguments().getString("message");

      return new AlertDialog.Builder(getActivity()).setMessage(message).setPositiveButton(R.string.activity_register_confirm_confirm, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
          activity.onRegisterConfirmed();
        }
      }).setNegativeButton(R.string.activity_register_confirm_cancel, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
        }
      }).create();
    }
  }

  /**
   * Positive leads to onSimUpdateConfirmed, which opens the second dialog. Negative ends the chain
   * with nothing sent and mForce unchanged.
   */
  public static class SimUpdateConfirmDialogFragment extends DialogFragment
  {
    public static SimUpdateConfirmDialogFragment newInstance(String message)
    {
      SimUpdateConfirmDialogFragment dialog = new SimUpdateConfirmDialogFragment();
      Bundle arguments = new Bundle();
      arguments.putString("message", message);
      dialog.setArguments(arguments);
      dialog.setCancelable(false);
      return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
      final ActivityRegister activity = (ActivityRegister) getActivity();
      String message = getArguments().getString("message");

      return new AlertDialog.Builder(getActivity()).setMessage(message).setPositiveButton(R.string.activity_sim_update_confirm_confirm, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
          activity.onSimUpdateConfirmed();
        }
      }).setNegativeButton(R.string.activity_sim_update_confirm_cancel, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
        }
      }).create();
    }
  }

  /**
   * Last dialog of the SIM-update chain. Positive calls onSimUpdateConfirmConfirmed, which sets
   * mForce and resends.
   */
  public static class SimUpdateConfirmConfirmDialogFragment extends DialogFragment
  {
    public static SimUpdateConfirmConfirmDialogFragment newInstance(String message)
    {
      SimUpdateConfirmConfirmDialogFragment dialog = new SimUpdateConfirmConfirmDialogFragment();
      Bundle arguments = new Bundle();
      arguments.putString("message", message);
      dialog.setArguments(arguments);
      dialog.setCancelable(false);
      return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
      final ActivityRegister activity = (ActivityRegister) getActivity();
      String message = getArguments().getString("message");

      return new AlertDialog.Builder(getActivity()).setMessage(message).setPositiveButton(R.string.activity_sim_update_confirm_confirm_confirm, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
          activity.onSimUpdateConfirmConfirmed();
        }
      }).setNegativeButton(R.string.activity_sim_update_confirm_confirm_cancel, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
        }
      }).create();
    }
  }

  /**
   * Retry calls onRegisterAttempt directly, which skips validation and the confirmation dialog and
   * keeps the current mForce value. Cancel closes with nothing sent.
   */
  public static class RegisterFailureDialogFragment extends DialogFragment
  {
    public static RegisterFailureDialogFragment newInstance(String message)
    {
      RegisterFailureDialogFragment dialog = new RegisterFailureDialogFragment();
      Bundle arguments = new Bundle();
      arguments.putString("message", message);
      dialog.setArguments(arguments);
      dialog.setCancelable(false);
      return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
      final ActivityRegister activity = (ActivityRegister) getActivity();
      String message = getArguments().getString("message");

      return new AlertDialog.Builder(getActivity()).setMessage(message).setPositiveButton(R.string.task_register_failure_retry, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
          activity.onRegisterAttempt();
        }
      }).setNegativeButton(R.string.task_register_failure_cancel, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
        }
      }).create();
    }
  }

  /**
   * Has one button that only closes the dialog. It never calls back into the activity, so the user
   * has to register again from the form.
   */
  public static class RegisterBadSimDialogFragment extends DialogFragment
  {
    public static RegisterBadSimDialogFragment newInstance(String message)
    {
      RegisterBadSimDialogFragment dialog = new RegisterBadSimDialogFragment();
      Bundle arguments = new Bundle();
      arguments.putString("message", message);
      dialog.setArguments(arguments);
      dialog.setCancelable(false);
      return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
      String message = getArguments().getString("message");

      return new AlertDialog.Builder(getActivity()).setMessage(message).setPositiveButton(R.string.task_register_bad_sim_dismiss, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
        }
      }).create();
    }
  }

  /**
   * This is the only nested dialog left cancelable, so back or an outside tap can also close it.
   * Every way of closing it leads to onDismiss.
   */
  public static class RegisterSuccessDialogFragment extends DialogFragment
  {
    public static RegisterSuccessDialogFragment newInstance(String message)
    {
      RegisterSuccessDialogFragment dialog = new RegisterSuccessDialogFragment();
      Bundle arguments = new Bundle();
      arguments.putString("message", message);
      dialog.setArguments(arguments);
      return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
      String message = getArguments().getString("message");

      return new AlertDialog.Builder(getActivity()).setMessage(message).setNeutralButton(R.string.task_register_success_dismiss, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
          RegisterSuccessDialogFragment.this.dismiss();
        }
      }).create();
    }

    /**
     * Runs on every dismissal, including the one made by the neutral button's dismiss(), so
     * onRegisterSuccessDone is reached however the dialog closes.
     */
    @Override
    public void onDismiss(DialogInterface dialog)
    {
      ((ActivityRegister) getActivity()).onRegisterSuccessDone();
    }
  }
}
