/*
 * A dialog fragment that shows the task progress layout in a translucent dialog style and cannot
 * be dismissed by the user.
 */
package it.selbera.milanointaxi.taxi;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

public class TaskDialogFragment extends DialogFragment {
    public static TaskDialogFragment newInstance() {
        TaskDialogFragment fragment = new TaskDialogFragment();
        fragment.setArguments(new Bundle());
        // Back presses and outside taps do not close it, so whoever shows it must dismiss it in
        // code.
        fragment.setCancelable(false);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
        // setStyle takes effect only when called before the dialog is created, which is why it
        // sits in onCreate.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.App_Dialog_Translucent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_task_progress, container, false);
    }
}
