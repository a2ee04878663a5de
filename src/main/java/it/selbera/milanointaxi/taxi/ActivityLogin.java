/*
 * Shows a login form, checks the email and password locally, and passes valid input to the
 * inherited onLoginAttempt. The outcome comes back through the overridden hooks onLoginBadUser,
 * onVerificationRequired and onLoginSucceeded. On success the LoginData is wrapped in a fresh
 * Intent and handed to onDone. The register and recover-password screens can be opened from both
 * the buttons and the options menu. Each is started for a result with the typed email, and an OK
 * result writes the returned email back into the field. A verification screen reports back the
 * same way, and its LoginData goes down the same success path.
 */
package it.selbera.milanointaxi.taxi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;

import java.util.regex.Pattern;

/**
 * Depends on inherited request codes, mLoginResponse, onLoginAttempt, onResetError and onDone. The
 * view fields below stay null until onCreate has run.
 */
public class ActivityLogin extends ActivityMilanoInTaxiLogin
{
    // *********************************************************************************************
    //                                                                                   Constants
    // *********************************************************************************************

    private static final Pattern mEmailPattern = Pattern.compile("^[a-zA-Z0-9._-]+@[a-zA-Z0-9._-]+\\.[a-zA-Z0-9]{2,}$");

    // *********************************************************************************************
    //                                                                               Member Objects
    // *********************************************************************************************

    private EditText mEmail;
    /**
     * Both fields are read fresh each time they are used, so the values sent to the login attempt,
     * the verify screen and the other screens are whatever is typed at that moment.
     */
    private EditText mPassword;
    private Button mLogin;
    private Button mRegister;
    private Button mRecoverPassword;

    // *********************************************************************************************
    //                                                                              Activity Events
    // *********************************************************************************************

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Keeps the display from sleeping while this window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The layout must be set before the findViewById calls below, or they would return null.
        setContentView(R.layout.activity_login);
        setTitle(R.string.activity_title);

        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // A missing "main" extra reads as false, so the back icon is shown unless the caller
        // explicitly passes main=true.
        if (!getIntent().getBooleanExtra("main", false))
            toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);

        // Associate elements
        mEmail = (EditText)findViewById(R.id.activity_login_email);
        mPassword = (EditText)findViewById(R.id.activity_login_password);

        mLogin = (Button)findViewById(R.id.activity_login_login);
        // The listener fields are initialized when the instance is constructed, which is before
        // onCreate, so they are non-null when attached here.
        mLogin.setOnClickListener(mLoginOnClickListener);

        mRegister = (Button)findViewById(R.id.activity_login_register);
        mRegister.setOnClickListener(mRegisterOnClickListener);

        mRecoverPassword = (Button)findViewById(R.id.activity_login_recoverpassword);
        mRecoverPassword.setOnClickListener(mRecoverPasswordOnClickListener);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present
        getMenuInflater().inflate(R.menu.activity_login, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle action bar item clicks here. The action bar will automatically handle clicks on
        // the Home/Up button, so long as you specify a parent activity in AndroidManifest.xml.
        switch (item.getItemId())
        {
            // These menu entries run the same actions as the Register and Recover buttons.
            // Returning true marks the item handled, and any other id falls through to the
            // superclass.
            case R.id.menu_register:
                  onRegister();
                  return true;
            case R.id.menu_recoverpassword:
                  onRecoverPassword();
                  return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The checks run in a fixed order, and only the first failure is reported. For example, with
     * both fields empty the user sees only the empty-email message, focused on the email field.
     */
    private boolean onLoginValidate()
    {
        String error = null;
        EditText focus = null;

        // Validate fields
        if (mEmail.getText().length() == 0)
        {
            error = getString(R.string.activity_login_email_empty);
            focus = mEmail;
        }

        // matches() tests the whole text against the pattern, so leading or trailing spaces make
        // an otherwise valid address fail.
        if ((error == null) && (mEmail.getText().length() > 0) && (!mEmailPattern.matcher(mEmail.getText()).matches()))
        {
            error = getString(R.string.activity_login_email_bad);
            focus = mEmail;
        }

        if ((error == null) && (mPassword.getText().length() == 0))
        {
            error = getString(R.string.activity_login_password_empty);
            focus = mPassword;
        }

        // Check error
        if (error != null)
             ApplicationMilanoInTaxi.showFormFieldError(focus, null, getString(R.string.alert), error);
        else onResetError();
        // Reports an error through showFormFieldError, anchored on the failing field. If nothing
        // failed, it calls the inherited onResetError and returns true.
        return (error == null);
    }

    private void onLogin()
    {
        if (onLoginValidate() == false)
            return;
        // The text is passed untrimmed, exactly as typed. The two false flags are passed through
        // unchanged.
        onLoginAttempt(mEmail.getText().toString(), mPassword.getText().toString(), false, false);
    }

    // *********************************************************************************************
    //                                                                         onLoginSucceeded/etc
    // *********************************************************************************************

    @Override
    protected void onLoginBadUser()
    {
        // The unknown-user error is attached to the email field, since that is the value the user
        // needs to change.
        ApplicationMilanoInTaxi.showFormFieldError(mEmail, null, getString(R.string.alert), getString(R.string.activity_login_bad_user));
    }

    // *********************************************************************************************
    //                                                                                  onRegister
    // *********************************************************************************************

    private void onRegister()
    {
        Intent intent = new Intent(this, ActivityRegister.class);
        // Pre-fills the next screen with the typed email. An empty field sends an empty string,
        // not null.
        intent.putExtra("email", mEmail.getText().toString());
        startActivityForResult(intent, ACTIVITY_REGISTER_CODE);
    }

    private void onRecoverPassword()
    {
        Intent intent = new Intent(this, ActivityRecoverPassword.class);
        intent.putExtra("email", mEmail.getText().toString());
        startActivityForResult(intent, ACTIVITY_RECOVERPASSWORD_CODE);
    }

    // *********************************************************************************************
    //                                                                            onActivityResult
    // *********************************************************************************************

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // Only RESULT_OK results for the known request codes are handled here. A cancelled
        // register or recover result falls through to the superclass.
        if ((requestCode == ACTIVITY_REGISTER_CODE) && (resultCode == Activity.RESULT_OK))
        {
             mEmail.setText(intent.getStringExtra("email"));
             // Setting the selection to the text length puts the cursor after the last character.
             mEmail.setSelection(mEmail.getText().length());
        }
        else if ((requestCode == ACTIVITY_RECOVERPASSWORD_CODE) && (resultCode == Activity.RESULT_OK))
        {
            mEmail.setText(intent.getStringExtra("email"));
            mEmail.setSelection(mEmail.getText().length());
        }
        else if ((requestCode == ACTIVITY_RECOVERPASSWORD_CODE) && (resultCode == Activity.RESULT_OK))
        {
            mEmail.setText(intent.getStringExtra("email"));
            mEmail.setSelection(mEmail.getText().length());
        }
        else if ((requestCode == ACTIVITY_VERIFICATION_CODE) && (resultCode == Activity.RESULT_OK))
        {
             // The verification screen returns LoginData under "extra". It is fed into
             // onLoginSucceeded just as a direct login success would be.
             onLoginSucceeded((LoginData)intent.getParcelableExtra("extra"));
        }
        else
             super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onLoginSucceeded(LoginData extra)
    {
          // This Intent has no target. It only carries the LoginData under "extra" to onDone.
          Intent intent = new Intent();
          intent.putExtra("extra", extra);
          onDone(intent);
    }

    @Override
    public void onLoginFailed()
    {
    }

    // *********************************************************************************************
    //                                                                      onVerificationRequired
    // *********************************************************************************************

    @Override
    protected void onVerificationRequired()
    {
        // Forwards the typed email and password, plus mLoginResponse.VerificationCode. Because
        // mLoginResponse is dereferenced here, it must be non-null when this hook runs.
        Intent intent = new Intent(this, ActivityVerify.class);
        intent.putExtra("email", mEmail.getText().toString());
        intent.putExtra("password", mPassword.getText().toString());
        intent.putExtra("code", mLoginResponse.VerificationCode);
        intent.putExtra("main", false);
        // The outcome arrives in onActivityResult under ACTIVITY_VERIFICATION_CODE.
        startActivityForResult(intent, ACTIVITY_VERIFICATION_CODE);
    }

    // *********************************************************************************************
    //                                                                         mLoginOnClickListener
    // *********************************************************************************************

    private View.OnClickListener mLoginOnClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
          // Validation runs first, and no login attempt is made if it fails.
          onLogin();
        }
    };

    // *********************************************************************************************
    //                                                                      mRegisterOnClickListener
    // *********************************************************************************************

    private View.OnClickListener mRegisterOnClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
          onRegister();
        }
    };

    // *********************************************************************************************
    // mRecoverPasswordOnClickListener
    // *********************************************************************************************

    private View.OnClickListener mRecoverPasswordOnClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            onRecoverPassword();
        }
    };
}
