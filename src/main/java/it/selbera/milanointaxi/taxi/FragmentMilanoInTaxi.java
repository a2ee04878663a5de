/*
 * Base fragment that creates an AlertDialog.Builder for its host activity in onCreate and forwards
 * dialog, ringtone and notification calls to that host. The forwarding methods cast the activity
 * to ActivityMilanoInTaxi, so subclasses must only be attached to that activity, or those calls
 * throw ClassCastException.
 */
package it.selbera.milanointaxi.taxi;

import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

public class FragmentMilanoInTaxi extends Fragment {

	// -------------------------------------------------------------------------
	protected AlertDialog.Builder alertDialogBuilder;

	// -------------------------------------------------------------------------
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		Log.i("FragmentMilanoInTaxi.onCreate",
				String.format("Starting activity: %1$s", getClass().getName()));

		// The builder is bound to the activity's context and stays null until onCreate has run.
		alertDialogBuilder = new AlertDialog.Builder(getActivity());
	}

	// -------------------------------------------------------------------------
	public View findViewById(int id) {
		// This works only after onCreateView has produced a view, because getView() returns null
		// before that and the call then throws NullPointerException.
		return getView().findViewById(id);
	}

	// -------------------------------------------------------------------------
	public FragmentManager getSupportFragmentManager() {
		// This requires the fragment to be attached, because getActivity() is null otherwise.
		return getActivity().getSupportFragmentManager();
	}

	// -------------------------------------------------------------------------
	protected void showDialogFragmentSafe(DialogFragment dialogFragment,
			String tag) {
		((ActivityMilanoInTaxi) getActivity()).showDialogFragmentSafe(
				dialogFragment, tag);
	}

	// -------------------------------------------------------------------------
	protected void dismissDialogFragmentSafe(DialogFragment dialogFragment) {
		((ActivityMilanoInTaxi) getActivity())
				.dismissDialogFragmentSafe(dialogFragment);
	}

	// -------------------------------------------------------------------------
	protected void onInitNotificationRingtone() {
		((ActivityMilanoInTaxi) getActivity()).onInitNotificationRingtone();
	}

	// -------------------------------------------------------------------------
	protected void onPlayNotification() {
		((ActivityMilanoInTaxi) getActivity()).onPlayNotification();
	}

}
