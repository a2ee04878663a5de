/*
 * Drives a login round trip for activities that extend this abstract class. A LoginRequest is
 * stored and a TaskLogin is started with a listener that passes its LoginResult to onLoginDone,
 * which routes the outcome by success flag and server result code. Failures open non-cancelable
 * dialog fragments whose buttons call back into the hosting activity to retry, force, verify or
 * give up. Success first compares the server's latest version code and may show an update dialog
 * before a LoginData reaches the subclass. mLoginRequest and mLoginResponse are the state shared
 * across these steps, and onLoginAttempt() needs mLoginRequest set beforehand.
 */
package it.selbera.milanointaxi.taxi;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import it.selbera.milanointaxi.taxi.api.LoginRequest;
import it.selbera.milanointaxi.taxi.api.LoginResponse;
import it.selbera.milanointaxi.taxi.api.LoginResult;

public abstract class ActivityMilanoInTaxiLogin extends ActivityMilanoInTaxi
{
    /**
     * Last request sent. The no-argument onLoginAttempt() (the retry button) and onLoginForce
     * reuse it as is, so it must be set before either of them runs.
     */
    protected LoginRequest mLoginRequest;
    /**
     * Response kept from a successful or verification-required login. Most failure paths clear it
     * to null, and onUpdate and onApplicationUpdateDone read it, so they rely on an earlier
     * success.
     */
    protected LoginResponse mLoginResponse;

    /**
     * Running login task, if any. It is replaced on each attempt and cancelled before the next one
     * and in onDestroy.
     */
    protected TaskLogin mTaskLogin;
    /**
     * Passes each task's completion back into onLoginDone. It is created once per activity and
     * shared by every TaskLogin started here.
     */
    protected TaskLogin.TaskLoginListener mTaskLoginListener = new TaskLogin.TaskLoginListener()
    {
        @Override
        public void onDone(LoginResult result)
        {
            onLoginDone(result);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    /**
     * Builds a new request from the given values and starts it. For example, onLoginForce passes
     * the stored email and password with forced true and remember false.
     */
    protected void onLoginAttempt(String email, String password, boolean forced, boolean remember)
    {
        mLoginRequest = new LoginRequest(email, password, forced, remember);
        onLoginAttempt();
    }

    /**
     * Any earlier task is cancelled first so only the newest login reports back. Then progress
     * starts and a new task runs on mLoginRequest.
     */
    protected void onLoginAttempt()
    {
        onLoginCancel();
        startProgress();
        mTaskLogin = new TaskLogin(getActivity(), mTaskLoginListener);
        mTaskLogin.run(mLoginRequest);
    }

    /**
     * Progress is stopped here only on failure; on success onLoginSuccess stops it. Server codes
     * are checked before the servermessage flag, so a response with code -5 opens the not-on-call
     * dialog even when servermessage is true. A null response skips every code branch and falls to
     * the servermessage check or to the generic failure dialog, which formats result.error into
     * its message.
     */
    protected void onLoginDone(LoginResult result)
    {
        if (result.success == true)
        {
            onLoginSuccess(result);
        }
        else
        {
            stopProgress();
            // Codes -2, -3 and -4 share one branch. The subclass handles them through
            // onLoginBadUser, and this class shows no dialog for them.
            if(result.response != null && ((result.response.Result.Code == -2) || (result.response.Result.Code == -3) || (result.response.Result.Code == -4)) == true)
            {
                onLoginBadUser();
            }
            else if(result.response != null && (result.response.Result.Code == -5) == true)
            {
                onLoginNotOnCall();
            }
            else if(result.response != null && (result.response.Result.Code == -6) == true)
            { 
                onLoginBadSim();
            }
            else if(result.response != null && (result.response.Result.Code == -7) == true)
            { 
                onLoginVerificationRequired(result);
            }
            else if(result.response != null && (result.response.Result.Code == 1) == true)
            {
                // Code 1 is a non-success result that asks the user to confirm. Confirming repeats
                // the login with forced set to true.
                onLoginRequestConfirm();
            }
            else if (result.servermessage == true)
            {
                onLoginServerFailure(result.error);
            }
            else
            {
                onLoginFailure(result.error);
            }
        }
    }

    /**
     * Repeats the last email and password with forced true. Remember is always false here,
     * whatever the first request carried.
     */
    protected void onLoginForce()
    {
        mLoginResponse = null;
        onLoginAttempt(mLoginRequest.Email, mLoginRequest.Password, true, false);
    }

    protected void onLoginNotOnCall()
    {
        mLoginResponse = null;
        showDialogFragmentSafe(LoginFailureDialogFragment.newInstance(getString(R.string.task_login_failure_notoncall_message)),
                "login_failure");
    }

    /**
     * Unlike the other failure handlers, this one leaves mLoginResponse as it was.
     */
    protected void onLoginBadSim()
    {
        showDialogFragmentSafe(LoginBadSimDialogFragment.newInstance(getString(R.string.task_login_bad_sim_message)),
                "login_bad_sim");
    }

    /**
     * Keeps the response so the subclass can read it from mLoginResponse when the verify button
     * calls onVerificationRequired.
     */
    protected void onLoginVerificationRequired(LoginResult result)
    {
        mLoginResponse = result.response;
        showDialogFragmentSafe(LoginVerificationRequiredDialogFragment.newInstance(getString(R.string.task_login_verification_required_message)),
                "login_verification_required");
    }

    protected void onLoginFailure(String message)
    {
        mLoginResponse = null;
        showDialogFragmentSafe(LoginFailureDialogFragment.newInstance(String.format(getString(R.string.task_login_failure_message), message)),
                "login_failure");
    }

    protected void onLoginServerFailure(String message)
    {
        mLoginResponse = null;
        showDialogFragmentSafe(LoginServerFailureDialogFragment.newInstance(message), "login_failure");
    }

    protected void onLoginRequestConfirm()
    {
        mLoginResponse = null;
        showDialogFragmentSafe(LoginRequestConfirmDialogFragment.newInstance(), "login_requestconfirm");
    }

    /**
     * Errors from cancel are swallowed so a finished or failing task never blocks a new attempt or
     * teardown.
     */
    protected void onLoginCancel()
    {
        if (mTaskLogin != null)
        {
            try
            {
                mTaskLogin.cancel(true);
            }
            catch (Exception e)
            {
            }
        }
    }

    /**
     * Location adjustment is enabled only when LocationRemapping is non-null and true; a missing
     * value turns it off.
     */
    protected void onLoginSuccess(LoginResult result)
    {
        stopProgress();
        mLoginResponse = result.response;

        ApplicationMilanoInTaxi.setAdjustingLocationEnabled(mLoginResponse.LocationRemapping != null
                && mLoginResponse.LocationRemapping == true);

        // Controlla versione applicazione
        onUpdate();
    }

    /**
     * Update dialogs appear only when LatestVersionCode is present and strictly greater than the
     * installed code. With 42 from the server and 40 installed, a mandatory flag of true shows the
     * mandatory dialog, and null or false shows the optional one. With 40, or with a null code,
     * login goes straight to onApplicationUpdateDone.
     */
    protected void onUpdate()
    {
        if (mLoginResponse.LatestVersionCode != null
                && mLoginResponse.LatestVersionCode > ApplicationMilanoInTaxi.getVersionCode())
        {
            if (mLoginResponse.LatestVersionMandatory != null && mLoginResponse.LatestVersionMandatory == true)
                onMandatoryUpdate();
            else
                onOptionalUpdate();
        }
        else
        {
            onApplicationUpdateDone();
        }
    }

    protected void onMandatoryUpdate()
    {
        showDialogFragmentSafe(MandatoryUpdateDialogFragment.newInstance(getString(R.string.task_login_mandatory_update_message)),
                "login_mandatory_update");
    }

    protected void onOptionalUpdate()
    {
        showDialogFragmentSafe(OptionalUpdateDialogFragment.newInstance(getString(R.string.task_login_optional_update_message)),
                "login_optional_update");
    }

    /**
     * Opens the store page for this package through the market scheme. If no activity can handle
     * that intent, it falls back to the web store page. Login does not continue from here, so
     * onLoginSucceeded is not reached on this path.
     */
    protected void onApplicationUpdate()
    {
        String package_name = getPackageName();
        final String marketPrefix = "market://details?id=";
        try
        {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(marketPrefix + package_name)));
        }
        catch (ActivityNotFoundException e)
        {
            // Eseguito se Google Play Store non installato
            final String webPrefix = "http://play.google.com/store/apps/details?id=";
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(webPrefix + package_name)));
        }
    }

    /**
     * Final step of a successful login. It pairs the request with the response kept by
     * onLoginSuccess.
     */
    protected void onApplicationUpdateDone()
    {
        onLoginSucceeded(new LoginData(mLoginRequest, mLoginResponse));
    }

    @Override
    protected void onDestroy()
    {
        // Cancels any pending login task as the activity is torn down.
        onLoginCancel();
        super.onDestroy();
    }

    /**
     * Subclass hooks. onLoginSucceeded gets the final LoginData, onLoginFailed is reached whenever
     * the user gives up in a dialog, onLoginBadUser handles codes -2 to -4, and
     * onVerificationRequired follows the verify button.
     */
    protected abstract void onLoginSucceeded(LoginData data);

    protected abstract void onLoginFailed();

    protected abstract void onLoginBadUser();

    protected abstract void onVerificationRequired();

    /**
     * Retry resends mLoginRequest unchanged and cancel ends in onLoginFailed. The dialog is
     * non-cancelable, so the user must press one of the two buttons.
     */
    public static class LoginFailureDialogFragment extends DialogFragment
    {
        public static LoginFailureDialogFragment newInstance(String message)
        {
            LoginFailureDialogFragment fragment = new LoginFailureDialogFragment();
            Bundle args = new Bundle();
            args.putString("message", message);
            fragment.setArguments(args);
            fragment.setCancelable(false);
            return fragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            // Casting getActivity() means these fragments only work when hosted by a subclass of
            // this activity. The message travels in the arguments Bundle, which the fragment
            // manager restores with the fragment when it is recreated.
            final ActivityMilanoInTaxiLogin activity = (ActivityMilanoInTaxiLogin) getActivity();
            final String message = getArguments().getString("message");

            return new AlertDialog.Builder(getActivity())
                    .setMessage(message)
                    .setPositiveButton(R.string.task_login_failure_retry, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            activity.onLoginAttempt();
                        }
                    })
                    .setNegativeButton(R.string.task_login_failure_cancel, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            activity.onLoginFailed();
                        }
                    }).create();
        }
    }

    /**
     * Single-button dialog whose only way out is onLoginFailed.
     */
    public static class LoginBadSimDialogFragment extends DialogFragment
    {
        public static LoginBadSimDialogFragment newInstance(String message)
        {
            LoginBadSimDialogFragment fragment = new LoginBadSimDialogFragment();
            Bundle args = new Bundle();
            args.putString("message", message);
            fragment.setArguments(args);
            fragment.setCancelable(false);
            return fragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            final ActivityMilanoInTaxiLogin activity = (ActivityMilanoInTaxiLogin) getActivity();
            final String message = getArguments().getString("message");

            return new AlertDialog.Builder(getActivity())
                    .setMessage(message)
                    .setPositiveButton(R.string.task_login_bad_sim_dismiss, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            activity.onLoginFailed();
                        }
                    }).create();
        }
    }
    
    /**
     * Verify leads to the subclass's onVerificationRequired, and cancel leads to onLoginFailed.
     */
    public static class LoginVerificationRequiredDialogFragment extends DialogFragment
    {
        public static LoginVerificationRequiredDialogFragment newInstance(String message)
        {
            LoginVerificationRequiredDialogFragment fragment = new LoginVerificationRequiredDialogFragment();
            Bundle args = new Bundle();
            args.putString("message", message);
            fragment.setArguments(args);
            fragment.setCancelable(false);
            return fragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            final ActivityMilanoInTaxiLogin activity = (ActivityMilanoInTaxiLogin) getActivity();
            final String message = getArguments().getString("message");

            return new AlertDialog.Builder(getActivity())
                    .setMessage(message)
                    .setPositiveButton(R.string.task_login_verification_required_verify, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            activity.onVerificationRequired();
                        }
                    })
                    .setNegativeButton(R.string.task_login_verification_required_cancel, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            activity.onLoginFailed();
                        }
                    }).create();
        }
    }
    
    /**
     * Shows the server's own message unformatted, with one dismiss button that ends in
     * onLoginFailed.
     */
    public static class LoginServerFailureDialogFragment extends DialogFragment
    {
        public static LoginServerFailureDialogFragment newInstance(String message)
        {
            LoginServerFailureDialogFragment fragment = new LoginServerFailureDialogFragment();
            Bundle args = new Bundle();
            args.putString("message", message);
            fragment.setArguments(args);
            fragment.setCancelable(false);
            return fragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            final ActivityMilanoInTaxiLogin activity = (ActivityMilanoInTaxiLogin) getActivity();
            final String message = getArguments().getString("message");

            return new AlertDialog.Builder(getActivity())
                    .setMessage(message)
                    .setNegativeButton(R.string.task_login_failure_dismiss, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            activity.onLoginFailed();
                        }
                    }).create();
        }
    }

    /**
     * The message comes from a resource, so no arguments are needed. The positive button carries
     * the cancel label and calls onLoginFailed. The negative button carries the confirm label and
     * calls onLoginForce.
     */
    public static class LoginRequestConfirmDialogFragment extends DialogFragment
    {
        public static LoginRequestConfirmDialogFragment newInstance()
        {
            LoginRequestConfirmDialogFragment fragment = new LoginRequestConfirmDialogFragment();
            fragment.setCancelable(false);
            return fragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            final ActivityMilanoInTaxiLogin activity = (ActivityMilanoInTaxiLogin) getActivity();

            return new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.task_login_requestconfirm_message)
                    .setPositiveButton(R.string.task_login_requestconfirm_cancel, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            activity.onLoginFailed();
                        }
                    })
                    .setNegativeButton(R.string.task_login_requestconfirm_confirm, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            activity.onLoginForce();
                        }
                    }).create();
        }
    }

    /**
     * Update opens the store without finishing the login, and declining ends in onLoginFailed. So
     * the login cannot get past this dialog without an update.
     */
    public static class MandatoryUpdateDialogFragment extends DialogFragment
    {
        public static MandatoryUpdateDialogFragment newInstance(String message)
        {
            MandatoryUpdateDialogFragment fragment = new MandatoryUpdateDialogFragment();
            Bundle args = new Bundle();
            args.putString("message", message);
            fragment.setArguments(args);
            fragment.setCancelable(false);
            return fragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            final ActivityMilanoInTaxiLogin activity = (ActivityMilanoInTaxiLogin) getActivity();
            final String message = getArguments().getString("message");

            return new AlertDialog.Builder(getActivity())
                    .setMessage(message)
                    .setPositiveButton(R.string.task_login_mandatory_update_update, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            activity.onApplicationUpdate();
                        }
                    })
                    .setNegativeButton(R.string.task_login_mandatory_update_cancel, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            activity.onLoginFailed();
                        }
                    }).create();
        }
    }

    /**
     * Same layout as the mandatory dialog, but declining calls onApplicationUpdateDone, so the
     * login completes with the installed version.
     */
    public static class OptionalUpdateDialogFragment extends DialogFragment
    {
        public static OptionalUpdateDialogFragment newInstance(String message)
        {
            OptionalUpdateDialogFragment fragment = new OptionalUpdateDialogFragment();
            Bundle args = new Bundle();
            args.putString("message", message);
            fragment.setArguments(args);
            fragment.setCancelable(false);
            return fragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            final ActivityMilanoInTaxiLogin activity = (ActivityMilanoInTaxiLogin) getActivity();
            final String message = getArguments().getString("message");

            return new AlertDialog.Builder(getActivity())
                    .setMessage(message)
                    .setPositiveButton(R.string.task_login_optional_update_update, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            activity.onApplicationUpdate();
                        }
                    })
                    .setNegativeButton(R.string.task_login_optional_update_cancel, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            activity.onApplicationUpdateDone();
                        }
                    }).create();
        }
    }
}
