/*
 * Lets a driver change the password. The driver id comes from the launching intent, three text
 * fields are checked locally, and a TaskModifyPassword sends the old and new password and reports
 * back through a listener to onModifyPasswordDone. Server codes decide which field gets an inline
 * error; other failures open a retry dialog, and success opens a dialog whose dismissal calls
 * onDone. Only one task runs at a time, because each attempt cancels the previous one, and so does
 * onDestroy.
 */
package it.selbera.milanointaxi.taxi;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import it.selbera.milanointaxi.taxi.api.ModifyPasswordRequest;
import it.selbera.milanointaxi.taxi.api.ModifyPasswordResponse;
import it.selbera.milanointaxi.taxi.api.ModifyPasswordResult;

public class ActivityModifyPassword extends ActivityMilanoInTaxi
{

    /**
     * Driver id from the "driverid" extra. The value -1 means the extra was absent, and onCreate
     * then finishes at once.
     */
    private int mDriverId;

    private EditText mOldPassword;
    private EditText mNewPassword;
    private EditText mConfirmPassword;
    private Button mModifyPassword;

    private TaskModifyPassword mTaskModifyPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        /* [INIZIO PARAMETRI APPLICAZIONE] */
        mDriverId = getIntent().getIntExtra("driverid", -1);
        // Returning right after finish() skips the layout setup, so the view fields stay null in
        // an activity that is closing.
        if (mDriverId == -1)
        {
            finish();
            return;
        }
        /* [FINE PARAMETRI APPLICAZIONE] */

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_modifypassword);
        setTitle(R.string.activity_title);

        /* [INIZIO CONFIGURAZIONE BARRA MENU] */
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        /* [FINE CONFIGURAZIONE BARRA MENU] */

        mOldPassword = (EditText) findViewById(R.id.activity_modifypassword_oldpassword);
        mNewPassword = (EditText) findViewById(R.id.activity_modifypassword_newpassword);
        mConfirmPassword = (EditText) findViewById(R.id.activity_modifypassword_confirmpassword);

        mModifyPassword = (Button) findViewById(R.id.activity_modifypassword_modifypassword);
        mModifyPassword.setOnClickListener(mModifyPasswordOnClickListener);

    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
    }

    /**
     * Each check runs only while text is still null, so the first failure in the order old, new,
     * confirm, match wins and only that field is flagged. With old and new both empty, only the
     * old-password message shows. The match test compares the new and confirm strings exactly,
     * case included. Returns true when no check failed.
     */
    private boolean onModifyPasswordValidate()
    {
        String text = null;
        EditText field = null;

        if (text == null && mOldPassword.getText().length() == 0)
        {
            text = getString(R.string.activity_modifypassword_oldpassword_empty);
            field = mOldPassword;
        }

        if (text == null && mNewPassword.getText().length() == 0)
        {
            text = getString(R.string.activity_modifypassword_newpassword_empty);
            field = mNewPassword;
        }

        if (text == null && mConfirmPassword.getText().length() == 0)
        {
            text = getString(R.string.activity_modifypassword_confirmpassword_empty);
            field = mConfirmPassword;
        }

        if (text == null && mNewPassword.getText().toString().equals(mConfirmPassword.getText().toString()) == false)
        {
            text = getString(R.string.activity_modifypassword_confirmpassword_bad);
            field = mConfirmPassword;
        }

        if (text != null)
            ApplicationMilanoInTaxi.showFormFieldError(field, null, getString(R.string.alert), text);

        return text == null;
    }

    private View.OnClickListener mModifyPasswordOnClickListener = new View.OnClickListener()
    {

        @Override
        public void onClick(View view)
        {
            onModifyPassword();
        }
    };

    private void onModifyPassword()
    {
        if (onModifyPasswordValidate())
        {
            onModifyPasswordAttempt();
        }
    }

    /**
     * Builds the request from the current field contents. The retry button calls this method
     * directly, so validation is not run again on that path.
     */
    private void onModifyPasswordAttempt()
    {
        ModifyPasswordRequest request = new ModifyPasswordRequest(mDriverId, mOldPassword.getText().toString(),
                mNewPassword.getText().toString());

        // Cancels any earlier task so only the newest one reports back.
        onModifyPasswordCancel();
        startProgress();
        mTaskModifyPassword = new TaskModifyPassword(getActivity(), mTaskModifyPasswordListener);
        mTaskModifyPassword.run(request);

    }

    /**
     * Progress stops first on every outcome. Codes -2, -3 and -4 flag the old-password field and
     * -5 flags the new-password field. A null response or any other code opens the failure dialog,
     * with result.error formatted into its message.
     */
    public void onModifyPasswordDone(ModifyPasswordResult result)
    {
        stopProgress();
        if (result.success == true)
        {
            onModifyPasswordSuccess(result.response);
        }
        else
        {

            if (result.response != null
                    && ((result.response.Result.Code == -2) || (result.response.Result.Code == -3) || (result.response.Result.Code == -4)) == true)
            {
                String text = getString(R.string.activity_modifypassword_bad_user);
                ApplicationMilanoInTaxi.showFormFieldError(mOldPassword, null, getString(R.string.alert), text);
            }
            else if (result.response != null && (result.response.Result.Code == -5) == true)
            {
                String text = getString(R.string.activity_modifypassword_bad_newpassword);
                ApplicationMilanoInTaxi.showFormFieldError(mNewPassword, null, getString(R.string.alert), text);
            }
            else
            {
                onModifyPasswordFailure(result.error);
            }
        }
    }

    private void onModifyPasswordFailure(String message)
    {
        showDialogFragmentSafe(ModifyPasswordFailureDialogFragment.newInstance(String.format(getString(R.string.task_modifypassword_failure_message), message)),
                "modifypassword_failure");
    }

    /**
     * Forwards the task's result to onModifyPasswordDone.
     */
    protected TaskModifyPassword.TaskModifyPasswordListener mTaskModifyPasswordListener = new TaskModifyPassword.TaskModifyPasswordListener()
    {

        @Override
        public void onDone(ModifyPasswordResult result)
        {
            onModifyPasswordDone(result);
        }
    };

    /**
     * Errors from cancel are ignored so an old task cannot block a new attempt or teardown.
     */
    private void onModifyPasswordCancel()
    {
        if (mTaskModifyPassword != null)
        {
            try
            {
                mTaskModifyPassword.cancel(true);
            }
            catch (Exception e)
            {
            }
        }
    }

    /**
     * The response is not read; only the success message is shown.
     */
    private void onModifyPasswordSuccess(ModifyPasswordResponse response)
    {
        showDialogFragmentSafe(ModifyPasswordSuccessDialogFragment.newInstance(getString(R.string.task_modifypassword_success_message)),
                "modifypassword_success");
    }

    private void onModifyPasswordSuccessDone()
    {
        onDone();
    }

    /**
     * Non-cancelable. Retry resends the current fields through onModifyPasswordAttempt. Cancel
     * does nothing beyond closing the dialog, which leaves the form open for edits.
     */
    public static class ModifyPasswordFailureDialogFragment extends DialogFragment
    {
        public static ModifyPasswordFailureDialogFragment newInstance(String message)
        {
            ModifyPasswordFailureDialogFragment fragment = new ModifyPasswordFailureDialogFragment();
            Bundle args = new Bundle();
            args.putString("message", message);
            fragment.setArguments(args);
            fragment.setCancelable(false);
            return fragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            final ActivityModifyPassword activity = (ActivityModifyPassword) getActivity();
            final String message = getArguments().getString("message");

            return new AlertDialog.Builder(getActivity())
                    .setMessage(message)
                    .setPositiveButton(R.string.task_modifypassword_failure_retry, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            activity.onModifyPasswordAttempt();
                        }
                    })
                    .setNegativeButton(R.string.task_modifypassword_failure_cancel, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {

                        }
                    }).create();
        }
    }

    /**
     * Left cancelable, so back or an outside tap also dismisses it. Because onDismiss runs on
     * every dismissal and ends the flow through onModifyPasswordSuccessDone, the button only needs
     * to call dismiss().
     */
    public static class ModifyPasswordSuccessDialogFragment extends DialogFragment
    {
        public static ModifyPasswordSuccessDialogFragment newInstance(String message)
        {
            ModifyPasswordSuccessDialogFragment fragment = new ModifyPasswordSuccessDialogFragment();
            Bundle args = new Bundle();
            args.putString("message", message);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            final String message = getArguments().getString("message");

            return new AlertDialog.Builder(getActivity())
                    .setMessage(message)
                    .setNeutralButton(R.string.task_modifypassword_success_dismiss, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dismiss();
                        }
                    }).create();
        }

        /**
         * Casts the host to ActivityModifyPassword, so this fragment only works inside that
         * activity.
         */
        @Override
        public void onDismiss(DialogInterface dialog)
        {
            ((ActivityModifyPassword) getActivity()).onModifyPasswordSuccessDone();
        }
    }

    /**
     * Cancels a pending request as the activity goes away.
     */
    protected void onDestroy()
    {
        onModifyPasswordCancel();
        super.onDestroy();
    }
}
