/*
 * Base activity for the app's screens: it maps the back key and the home arrow to onBack, finishes
 * with a result through onBack and onDone, and records whether the activity is between onResume
 * and onPause. It wraps showing and dismissing dialogs, so a call made after the activity has
 * saved its state, when FragmentManager throws IllegalStateException, is queued and replayed in
 * onPostResume. A single progress dialog is kept in mTaskDialog by startProgress and stopProgress.
 * A notification ringtone can be prepared once and played on demand.
 */
package it.selbera.milanointaxi.taxi;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import java.util.LinkedList;

public abstract class ActivityMilanoInTaxi extends AppCompatActivity {
    /**
     * Request codes; of these only ACTIVITY_GPS_REQUEST_CODE is routed by onActivityResult below.
     */
    public static final int REQUEST_PERMISSIONS_CODE = 1;
    public static final int ACTIVITY_GPS_REQUEST_CODE = 100;
    public static final int ACTIVITY_REGISTER_CODE = 1;
    public static final int ACTIVITY_LOGIN_CODE = 2;
    public static final int ACTIVITY_MODIFYPASSWORD_CODE = 3;
    public static final int ACTIVITY_RECOVERPASSWORD_CODE = 4;
    public static final int ACTIVITY_RIDE_CODE = 5;
    public static final int ACTIVITY_ZONE_CODE = 6;
    public static final int ACTIVITY_ZONES_CODE = 7;
    public static final int ACTIVITY_SHIFTS_CODE = 8;
    public static final int ACTIVITY_MESSAGES_CODE = 9;
    public static final int ACTIVITY_HELP_CODE = 10;
    public static final int ACTIVITY_WELCOME_CODE = 11;
    public static final int ACTIVITY_SHIFTEXREQUEST_ORDINARY_CODE = 12;
    public static final int ACTIVITY_SHIFTEXREQUEST_INTEGRATIVE_CODE = 13;
    public static final int ACTIVITY_PLATE_CODE = 14;
    public static final int ACTIVITY_VERIFICATION_CODE = 15;
    /**
     * True only between onResume and onPause.
     */
    private boolean mVisible = false;
    private Ringtone mNotificationRingTone = null;
    /**
     * Dialogs whose show or dismiss threw because the state was already saved; onPostResume
     * replays both lists and empties them.
     */
    private LinkedList<DialogFragmentToShowOnPostResume> mDialogFragmentToShowOnPostResumeList = new LinkedList<>();
    private LinkedList<DialogFragment> mDialogFragmentToDismissOnPostResumeList = new LinkedList<>();
    /**
     * The progress dialog now shown or queued, or null; while it is set, startProgress opens no
     * other.
     */
    protected TaskDialogFragment mTaskDialog;

    protected void onCreate(Bundle savedInstanceState) {
        Log.i("ActivityMilanoInTaxi.onCreate", String.format("Starting activity: %1$s", this.getClass().getName()));
        super.onCreate(savedInstanceState);
        mTaskDialog = null;
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_default, menu);
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBack();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed and sent to onBack, so a subclass changes back behaviour by
        // overriding onBack alone.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    protected void onActivityGpsRequestResult(int resultCode, Intent data) {
    }

    protected void onCancel(int resultCode, Intent data) {
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case ACTIVITY_GPS_REQUEST_CODE:
                onActivityGpsRequestResult(resultCode,data);
                break;
            default:
                super.onActivityResult(requestCode,resultCode,data);
                break;
        }
    }

    protected SettingsMilanoInTaxi getSettings() {
        return ApplicationMilanoInTaxi.getSettings();
    }

    protected void onBack() {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    protected void onDone() {
        setResult(Activity.RESULT_OK);
        finish();
    }

    protected void onDone(Intent data) {
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    protected void startProgress() {
        if (mTaskDialog == null) {
            // Assigned before show, so stopProgress can still find it and remove it if the show
            // was queued.
            showDialogFragmentSafe(mTaskDialog = TaskDialogFragment.newInstance(), "operation");
        }
    }

    protected void stopProgress() {
        if (mTaskDialog != null) {
            dismissDialogFragmentSafe(mTaskDialog);
            mTaskDialog = null;
        }
    }

    /**
     * Walks the view tree depth first and clears the error mark on every TextView, EditText
     * included.
     */
    private void onResetError(ViewGroup vg) {
        for (int i=0; i < vg.getChildCount();i++) {
            View v = vg.getChildAt(i);
            if (v instanceof ViewGroup) {
                onResetError((ViewGroup)v);
            } else if (v instanceof TextView) {
                ((TextView)v).setError(null);
            }
        }
    }

    protected void onResetError() {
        ViewGroup root = (ViewGroup)findViewById(android.R.id.content);
        // Expects a content view whose first child is a ViewGroup; since onPause calls this, each
        // subclass needs such a layout.
        onResetError((ViewGroup)root.getChildAt(0));
    }

    protected void onStart() {
        super.onStart();
    }

    protected void onResume() {
        Log.i("ActivityMilanoInTaxi.onResume", String.format("Resuming activity: %1$s", this.getClass().getName()));
        super.onResume();
        mVisible = true;
    }

    protected void onPause() {
        Log.i("ActivityMilanoInTaxi.onPause", String.format("Pausing activity: %1$s", this.getClass().getName()));
        super.onPause();
        mVisible = false;
        // Clears field errors whenever the activity leaves the foreground.
        onResetError();
    }

    protected void onStop() {
        super.onStop();
    }

    public boolean isVisible() {
        return mVisible;
    }

    protected void onInitNotificationRingtone() {
        // The ringtone comes from the URI in settings and may be null, in which case
        // onPlayNotification does nothing.
        mNotificationRingTone = RingtoneManager.getRingtone(getActivity().getApplicationContext(), ApplicationMilanoInTaxi.getSettings().getNotification());
        if (mNotificationRingTone != null) {
            // Before Lollipop the sound is routed by stream type; from Lollipop on, audio
            // attributes mark it as a notification.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                mNotificationRingTone.setStreamType(AudioManager.STREAM_NOTIFICATION);
            } else {
                mNotificationRingTone.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
            }
        }
    }

    protected void onPlayNotification() {
        if (mNotificationRingTone != null) {
            // Skips play while the tone is already sounding, so repeated calls do not restart it.
            if (!mNotificationRingTone.isPlaying()) {
                mNotificationRingTone.play();
            }
        }
    }

    private static class DialogFragmentToShowOnPostResume {
        public final DialogFragment Fragment;
        public final String Tag;
        public DialogFragmentToShowOnPostResume (DialogFragment fragment, String tag) {
            Fragment = fragment;
            Tag = tag;
        }
    }

    protected void showDialogFragmentSafe(DialogFragment fragment, String tag) {
        try {
            fragment.show(getSupportFragmentManager(),tag);
        } catch (IllegalStateException e) {
            // Kept with its tag, in order, and shown in onPostResume.
            mDialogFragmentToShowOnPostResumeList.add(new DialogFragmentToShowOnPostResume(fragment,tag));
        }
    }

    protected void dismissDialogFragmentSafe(DialogFragment fragment) {
        boolean fragmentRemovedInShowList = false;
        // A dialog still waiting to be shown is only dropped from the queue, so it never appears;
        // otherwise it is dismissed now or queued for dismissal.
        for (int i = 0; (i < mDialogFragmentToShowOnPostResumeList.size()) && !fragmentRemovedInShowList; i++) {
            if (mDialogFragmentToShowOnPostResumeList.get(i).Fragment == fragment) {
                mDialogFragmentToShowOnPostResumeList.remove(i);
                fragmentRemovedInShowList = true;
            }
        }
        if (!fragmentRemovedInShowList) {
            try {
                fragment.dismiss();
            } catch (IllegalStateException e) {
                mDialogFragmentToDismissOnPostResumeList.add(fragment);
            }
        }
    }

    protected void onPostResume() {
        super.onPostResume();
        // Pending dismissals run before pending shows, and both lists are cleared after the
        // replay.
        for (DialogFragment fragment : mDialogFragmentToDismissOnPostResumeList) {
            fragment.dismiss();
        }
        mDialogFragmentToDismissOnPostResumeList.clear();
        for (DialogFragmentToShowOnPostResume fragmentToShowOnPostResume : mDialogFragmentToShowOnPostResumeList) {
            fragmentToShowOnPostResume.Fragment.show(getSupportFragmentManager(), fragmentToShowOnPostResume.Tag);
        }
        mDialogFragmentToShowOnPostResumeList.clear();
    }

    protected void onDestroy() {
        // Closes any progress dialog still open, or drops it from the queue.
        stopProgress();
        super.onDestroy();
    }

    private void setHomeButtonEnabled(boolean b) {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
        }
    }

    /**
     * Returns this activity; onInitNotificationRingtone uses it to reach the application context.
     */
    protected FragmentActivity getActivity() {
        return this;
    }
}
