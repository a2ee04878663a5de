/*
 * Collects an email, checks that it is non-empty and matches mEmailPattern, then sends a
 * RecoverPasswordRequest through TaskRecoverPassword while the progress dialog shows. The result
 * comes back through mTaskRecoverPasswordListener to onRecoverPasswordDone. That opens either a
 * failure dialog, whose retry resends the request, or a success dialog, whose dismissal returns
 * the email through onDone. mTaskRecoverPassword is the one task; each attempt and onDestroy
 * cancel it first.
 */
package it.selbera.milanointaxi.taxi;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import it.selbera.milanointaxi.taxi.api.RecoverPasswordRequest;
import it.selbera.milanointaxi.taxi.api.RecoverPasswordResponse;
import it.selbera.milanointaxi.taxi.api.RecoverPasswordResult;

import java.util.regex.Pattern;

/**
 * Password recovery screen. The caller passes the typed email in the "email" extra; after a
 * successful request the email is handed back under "email".
 */
public class ActivityRecoverPassword extends ActivityMilanoInTaxi
{

    private static final Pattern mEmailPattern = Pattern.compile("^[a-zA-Z0-9._-]+@[a-zA-Z0-9._-]+\\.[a-zA-Z0-9]{2,}$");

    private EditText mEmail;
    private Button mRecoverPassword;

    private TaskRecoverPassword mTaskRecoverPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_recoverpassword);
        setTitle(R.string.activity_title);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);

        mEmail = (EditText) findViewById(R.id.activity_recoverpassword_email);

        mRecoverPassword = (Button) findViewById(R.id.activity_recoverpassword_recoverpassword);
        mRecoverPassword.setOnClickListener(mRecoverPasswordOnClickListener);

        // Prefills the email the caller typed and puts the cursor at its end.
        mEmail.setText(getIntent().getStringExtra("email"));
        mEmail.setSelection(mEmail.getText().length());
    }

    /**
     * Stops at the first failed check so only one message shows: emptiness first, then the
     * pattern. For example, "" gets the empty message and "name@host" the bad one. Returns true
     * when both checks pass.
     */
    private boolean onRecoverPasswordValidate()
    {
        String text = null;

        if (text == null && mEmail.getText().length() == 0)
            text = getString(R.string.activity_recoverpassword_email_empty);

        if (text == null && !mEmailPattern.matcher(mEmail.getText()).matches())
            text = getString(R.string.activity_recoverpassword_email_bad);

        if (text != null)
            ApplicationMilanoInTaxi.showFormFieldError(mEmail, null, getString(R.string.alert), text);

        return text == null;
    }

    private View.OnClickListener mRecoverPasswordOnClickListener = new View.OnClickListener()
    {

        @Override
        public void onClick(View view)
        {
            onRecoverPassword();
        }
    };

    private void onRecoverPassword()
    {
        if (onRecoverPasswordValidate())
        {
            onRecoverPasswordAttempt();
        }
    }

    private void onRecoverPasswordAttempt()
    {
        RecoverPasswordRequest request = new RecoverPasswordRequest(mEmail.getText().toString());

        // An earlier request is cancelled before the new one. The failure dialog's retry enters
        // here directly, so the request uses whatever the field holds at that moment.
        onRecoverPasswordCancel();
        startProgress();
        mTaskRecoverPassword = new TaskRecoverPassword(getActivity(), mTaskRecoverPasswordListener);
        mTaskRecoverPassword.run(request);
    }

    public void onRecoverPasswordDone(RecoverPasswordResult result)
    {
        // The progress dialog closes before either result dialog opens.
        stopProgress();
        if (result.success == true)
        {
            onRecoverPasswordSuccess(result.response);
        }
        else
        {
            onRecoverPasswordFailure(result.error);
        }
    }

    private void onRecoverPasswordFailure(String message)
    {
        // The failure text is formatted with the task's error as its one argument.
        showDialogFragmentSafe(RecoverPasswordFailureDialogFragment.newInstance(String.format(getString(R.string.task_recoverpassword_failure_message), message)),
                "recoverpassword_failure");
    }

    protected TaskRecoverPassword.TaskRecoverPasswordListener mTaskRecoverPasswordListener = new TaskRecoverPassword.TaskRecoverPasswordListener()
    {

        @Override
        public void onDone(RecoverPasswordResult result)
        {
            onRecoverPasswordDone(result);
        }
    };

    private void onRecoverPasswordCancel()
    {
        if (mTaskRecoverPassword != null)
        {
            try
            {
                // Any exception from cancelling is ignored, so a new attempt or onDestroy goes on.
                mTaskRecoverPassword.cancel(true);
            }
            catch (Exception e)
            {
            }
        }
    }

    private void onRecoverPasswordSuccess(RecoverPasswordResponse response)
    {
        showDialogFragmentSafe(RecoverPasswordSuccessDialogFragment.newInstance(getString(R.string.task_recoverpassword_success_message)),
                "recoverpassword_success");
    }

    private void onRecoverPasswordSuccessDone()
    {
        Intent intent = new Intent();
        // The field is read when the success dialog closes.
        intent.putExtra("email", mEmail.getText().toString());
        onDone(intent);
    }

    public static class RecoverPasswordFailureDialogFragment extends DialogFragment
    {
        public static RecoverPasswordFailureDialogFragment newInstance(String message)
        {
            RecoverPasswordFailureDialogFragment fragment = new RecoverPasswordFailureDialogFragment();
            Bundle args = new Bundle();
            args.putString("message", message);
            fragment.setArguments(args);
            // Only its retry and cancel buttons close it.
            fragment.setCancelable(false);
            return fragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            final ActivityRecoverPassword activity = (ActivityRecoverPassword) getActivity();
            final String message = getArguments().getString("message");

            return new AlertDialog.Builder(getActivity())
                    .setMessage(message)
                    .setPositiveButton(R.string.task_recoverpassword_failure_retry, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            activity.onRecoverPasswordAttempt();
                        }
                    })
                    .setNegativeButton(R.string.task_recoverpassword_failure_cancel, new DialogInterface.OnClickListener()
                    {
                        // Cancel just closes the dialog and leaves the screen open for editing.
                        public void onClick(DialogInterface dialog, int which)
                        {

                        }
                    }).create();
        }
    }

    /**
     * Every way this dialog closes runs onDismiss, so the email always goes back to the caller.
     */
    public static class RecoverPasswordSuccessDialogFragment extends DialogFragment
    {
        public static RecoverPasswordSuccessDialogFragment newInstance(String message)
        {
            RecoverPasswordSuccessDialogFragment fragment = new RecoverPasswordSuccessDialogFragment();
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
                    .setNeutralButton(R.string.task_recoverpassword_success_dismiss, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Dismissing here runs onDismiss, which hands the email back.
                            dismiss();
                        }
                    }).create();
        }

        @Override
        public void onDismiss(DialogInterface dialog)
        {
            ((ActivityRecoverPassword) getActivity()).onRecoverPasswordSuccessDone();
        }
    }

    protected void onDestroy()
    {
        // A request still running is cancelled before the screen goes.
        onRecoverPasswordCancel();
        super.onDestroy();
    }
}
