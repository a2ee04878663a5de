/*
 * Shows a driver's messages in a searchable list and lets the driver send a new one, starting from
 * an ExtraActivityMessages read from the launching intent. onInit builds a MessageArrayAdapter
 * from the current extra, and the search box narrows it through the adapter's filter, whose text
 * is kept in mFilter so that it survives a rebuild. A refresh runs TaskMessages and, on success,
 * replaces mExtra and calls onInit again. Sending validates the text, asks for confirmation, runs
 * TaskMessageNew, then clears the text and refreshes. Both tasks report back through listener
 * fields, and each failure opens a non-cancelable dialog whose positive button retries the same
 * attempt.
 */
package it.selbera.milanointaxi.taxi;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.DialogFragment;

import it.selbera.milanointaxi.taxi.api.Message;
import it.selbera.milanointaxi.taxi.api.MessageNewRequest;
import it.selbera.milanointaxi.taxi.api.MessageNewResponse;
import it.selbera.milanointaxi.taxi.api.MessageNewResult;
import it.selbera.milanointaxi.taxi.api.MessagesRequest;
import it.selbera.milanointaxi.taxi.api.MessagesResponse;
import it.selbera.milanointaxi.taxi.api.MessagesResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class ActivityMessagesOld extends ActivityMilanoInTaxi {
    /**
     * Holds the messages, driver id and notification intent on screen; it is replaced as a whole
     * after each successful refresh, so its fields are read through it each time.
     */
    private ExtraActivityMessages mExtra;
    private EditText mText;
    private Button mSend;
    private ListView mListView;
    /**
     * Kept so that a new request can cancel the one still running before starting.
     */
    private TaskMessages mTaskMessages;
    private TaskMessageNew mTaskMessageNew;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The activity cannot work without this extra, so it is checked before any view is set up,
        // and a missing one ends the activity at once.
        mExtra = getIntent().getParcelableExtra("extra");
        if (mExtra == null) {
            finish();
            return;
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_messages);
        setTitle(R.string.activity_messages_title);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        mText = (EditText)findViewById(R.id.activity_messages_add_text);
        mSend = (Button)findViewById(R.id.activity_messages_add_send);
        mSend.setOnClickListener(mSendOnClickListener);
        mListView = (ListView)findViewById(R.id.activity_search_list_listview);
        mListView.setOnItemClickListener(mOnItemClickListener);
        // Keeps the keyboard hidden when the activity opens, even though the screen has a text
        // field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        // Must follow the findViewById calls, since onInit sets the adapter on mListView.
        onInit();
    }

    private View.OnClickListener mSendOnClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            onSend();
        }
    };

    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // The list's adapter is set only in onInit, where it is always a MessageArrayAdapter.
            MessageArrayAdapter adapter = (MessageArrayAdapter)adapterView.getAdapter();
            // getItem reads the adapter's shown rows, so the position matches the filtered list on
            // screen.
            onMessage(adapter.getItem(position));
        }
    };

    /**
     * Last search text, or null before any search; onInit reapplies it to each new adapter so that
     * a refresh keeps the list narrowed.
     */
    private String mFilter = null;

    private void onFilter(String filter) {
        mFilter = filter;
        MessageArrayAdapter adapter = (MessageArrayAdapter)mListView.getAdapter();
        // Filtering runs asynchronously, so the list updates after this call returns.
        adapter.getFilter().filter(filter);
    }

    /**
     * Replaces the base class menu rather than adding to it, since super is not called.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_messages, menu);
        final SearchView search = (SearchView)MenuItemCompat.getActionView(menu.findItem(R.id.action_search));
        // Gives the keyboard a Done action and asks it not to take the full screen or show an
        // extract view.
        search.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_FULLSCREEN);
        search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            // Filters on every keystroke; an empty string brings back the full list.
            public boolean onQueryTextChange(String filter) {
                onFilter(filter);
                return true;
            }

            public boolean onQueryTextSubmit(String query) {
                // Submitting only drops focus from the search box, because the change callback has
                // already filtered the list.
                search.clearFocus();
                return true;
            }
        });
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_refresh) {
            onRefresh();
            return true;
        }
        // Anything else, including the home arrow, goes to the base class, which sends home to
        // onBack.
        return super.onOptionsItemSelected(item);
    }

    private void onInit() {
        setTitle(getString(R.string.activity_messages_title));
        // The adapter copies mExtra.Messages into its own lists, and a null array gives an empty
        // list.
        MessageArrayAdapter adapter = new MessageArrayAdapter(this, R.layout.activity_search_list, mExtra.Messages, mExtra.DriverId);
        if (mFilter != null) {
            // Applied before setAdapter so that the new list does not stay unfiltered; the
            // narrowed rows arrive asynchronously.
            adapter.getFilter().filter(mFilter);
        }
        mListView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    private int getDriverId() {
        return mExtra.DriverId;
    }

    private void onRefresh() {
        onMessagesAttempt();
    }

    private void onMessagesAttempt() {
        MessagesRequest messagesRequest = new MessagesRequest(getDriverId());
        // Cancels any earlier refresh before a new one starts.
        onMessagesCancel();
        // startProgress opens a progress dialog only if none is up, so repeated refreshes do not
        // stack dialogs.
        startProgress();
        mTaskMessages = new TaskMessages(this, mTaskMessagesListener);
        mTaskMessages.run(messagesRequest);
    }

    private void onMessagesDone(MessagesResult messagesResult) {
        // The progress dialog is closed before the result is handled, on success and on failure
        // alike.
        stopProgress();
        if (messagesResult.success) {
            onMessagesSuccess(messagesResult.response);
        } else {
            onMessagesFailure(messagesResult.error);
        }
    }

    private void onMessagesCancel() {
        if (mTaskMessages != null) {
            try {
                // Any exception from the task's cancel is ignored, so the new refresh still goes
                // ahead.
                mTaskMessages.cancel(true);
            } catch (Exception e) {
            }
        }
    }

    public static class MessagesFailureDialogFragment extends DialogFragment {
        public static MessagesFailureDialogFragment newInstance(String errorMessage) {
            MessagesFailureDialogFragment f = new MessagesFailureDialogFragment();
            Bundle args = new Bundle();
            args.putString("message", errorMessage);
            f.setArguments(args);
            // Not cancelable, so the dialog closes only through one of its two buttons.
            f.setCancelable(false);
            return f;
        }

        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Assumes the host is ActivityMessagesOld; the text travels in the arguments bundle,
            // which the fragment keeps when it is recreated.
            final ActivityMessagesOld activity = (ActivityMessagesOld)getActivity();
            String errorMessage = getArguments().getString("message");
            AlertDialog dialog = new AlertDialog.Builder(getActivity())
                    .setMessage(errorMessage)
                    .setPositiveButton(R.string.task_messages_failure_retry, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Retry runs the whole request again, including a new progress dialog.
                            activity.onMessagesAttempt();
                        }
                    })
                    .setNegativeButton(R.string.task_messages_failure_cancel, new DialogInterface.OnClickListener() {
                        // Cancel only closes the dialog, and the list keeps its previous contents.
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    })
                    .create();
            return dialog;
        }
    }

    private void onMessagesFailure(String errorMessage) {
        // The error text is put into a string resource with String.format; showDialogFragmentSafe
        // defers the dialog if the activity state is already saved.
        showDialogFragmentSafe(MessagesFailureDialogFragment.newInstance(String.format(getString(R.string.task_messages_failure_message), errorMessage)), "messages_failure");
    }

    private void onMessagesSuccess(MessagesResponse messagesResponse) {
        // Called with the current notification intent and two zeros, before mExtra is replaced.
        NotificationMilanoInTaxi.getInstance().onChangeMessages(mExtra.NotificationIntent, 0, 0);
        // Rebuilt from the response, keeping the same driver id and notification intent.
        mExtra = new ExtraActivityMessages(messagesResponse, getDriverId(), mExtra.NotificationIntent);
        onInit();
    }

    private boolean onSendValidate() {
        String errorMessage = null;
        EditText errorField = null;
        // Only an empty field fails, so text made only of spaces passes.
        if (mText.getText().length() == 0) {
            errorMessage = getString(R.string.activity_messages_add_text_empty);
            errorField = mText;
        }
        if (errorMessage != null) {
            ApplicationMilanoInTaxi.showFormFieldError(errorField, null, getString(R.string.alert), errorMessage);
        } else {
            // On success clears any error marks still set on the form's text views.
            onResetError();
        }
        return errorMessage == null;
    }

    private void onSend() {
        if (onSendValidate()) {
            // The send itself waits for the confirmation dialog.
            onMessageNew();
        }
    }

    public static class MessageNewConfirmDialogFragment extends DialogFragment {
        public static MessageNewConfirmDialogFragment newInstance(String message) {
            MessageNewConfirmDialogFragment f = new MessageNewConfirmDialogFragment();
            Bundle args = new Bundle();
            args.putString("message", message);
            f.setArguments(args);
            f.setCancelable(false);
            return f;
        }

        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final ActivityMessagesOld activity = (ActivityMessagesOld)getActivity();
            String message = getArguments().getString("message");
            AlertDialog dialog = new AlertDialog.Builder(getActivity())
                    .setMessage(message)
                    .setPositiveButton(R.string.activity_messages_messagenew_confirm_confirm, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Confirm starts the send, and the request reads mText at that moment.
                            activity.onMessageNewAttempt();
                        }
                    })
                    .setNegativeButton(R.string.activity_messages_messagenew_confirm_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    })
                    .create();
            return dialog;
        }
    }

    private void onMessageNew() {
        // The typed text is shown inside the confirmation message so that the driver sees what
        // will be sent.
        showDialogFragmentSafe(MessageNewConfirmDialogFragment.newInstance(String.format(getString(R.string.activity_messages_messagenew_confirm_message), mText.getText().toString())), "messagenew_confirm");
    }

    private void onMessageNewAttempt() {
        // Reads the field when the attempt starts, so a retry from the failure dialog sends
        // whatever the field holds then.
        MessageNewRequest messageNewRequest = new MessageNewRequest(getDriverId(), mText.getText().toString());
        // Cancels an earlier send still running before this one starts.
        onMessageNewCancel();
        startProgress();
        mTaskMessageNew = new TaskMessageNew(this, mTaskMessageNewListener);
        mTaskMessageNew.run(messageNewRequest);
    }

    private void onMessageNewDone(MessageNewResult messageNewResult) {
        stopProgress();
        if (messageNewResult.success) {
            onMessageNewSuccess(messageNewResult.response);
        } else {
            onMessageNewFailure(messageNewResult.error);
        }
    }

    private void onMessageNewCancel() {
        if (mTaskMessageNew != null) {
            try {
                // Any exception from the task's cancel is ignored, so the new send still starts.
                mTaskMessageNew.cancel(true);
            } catch (Exception e) {
            }
        }
    }

    public static class MessageNewFailureDialogFragment extends DialogFragment {
        public static MessageNewFailureDialogFragment newInstance(String errorMessage) {
            MessageNewFailureDialogFragment f = new MessageNewFailureDialogFragment();
            Bundle args = new Bundle();
            args.putString("message", errorMessage);
            f.setArguments(args);
            f.setCancelable(false);
            return f;
        }

        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final ActivityMessagesOld activity = (ActivityMessagesOld)getActivity();
            String errorMessage = getArguments().getString("message");
            AlertDialog dialog = new AlertDialog.Builder(getActivity())
                    .setMessage(errorMessage)
                    .setPositiveButton(R.string.task_messagenew_failure_retry, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Retry repeats the send with the field's current text.
                            activity.onMessageNewAttempt();
                        }
                    })
                    .setNegativeButton(R.string.task_messagenew_failure_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    })
                    .create();
            return dialog;
        }
    }

    private void onMessageNewFailure(String errorMessage) {
        showDialogFragmentSafe(MessageNewFailureDialogFragment.newInstance(String.format(getString(R.string.task_messagenew_failure_message), errorMessage)), "messagenew_failure");
    }

    private void onMessageNewSuccess(MessageNewResponse messageNewResponse) {
        // The field is cleared only after a successful result, so a failed send keeps the typed
        // text for a retry.
        mText.setText(null);
        // Reloads the list through the same path as the refresh menu item.
        onRefresh();
    }

    /**
     * Tasks call back through these fields, which are set when the instance is built, before
     * onCreate runs.
     */
    protected TaskMessages.TaskMessagesListener mTaskMessagesListener = new TaskMessages.TaskMessagesListener() {
        public void onDone(MessagesResult messagesResult) {
            onMessagesDone(messagesResult);
        }
    };

    protected TaskMessageNew.TaskMessageNewListener mTaskMessageNewListener = new TaskMessageNew.TaskMessageNewListener() {
        public void onDone(MessageNewResult messageNewResult) {
            onMessageNewDone(messageNewResult);
        }
    };

    private void onDone(int result) {
        Intent intent = new Intent();
        // Returns an empty Intent with the result code, where the base class passes none for
        // cancel and OK.
        setResult(result, intent);
        finish();
    }

    protected void onBack() {
        // The back key and the home arrow both end here, with RESULT_CANCELED.
        onDone(Activity.RESULT_CANCELED);
    }

    protected void onDone() {
        onDone(Activity.RESULT_OK);
    }

    private void onMessage(Message message) {
    }

    /**
     * Keeps two lists: mValues holds every message given to the constructor, while the
     * ArrayAdapter's own list holds the rows now shown, which the filter rebuilds from mValues.
     */
    public static class MessageArrayAdapter extends ArrayAdapter<Message> implements Filterable {
        private final ArrayList<Message> mValues;
        private final int mDriverId;
        ColorStateList mNameDefaultColor = null;

        public MessageArrayAdapter(Context context, int resource, Message[] values, int driverId) {
            // This constructor gives ArrayAdapter its own empty list, so clear() in publishResults
            // does not touch mValues.
            super(context, resource);
            mValues = values == null ? new ArrayList<Message>() : new ArrayList<Message>(Arrays.asList(values));
            mDriverId = driverId;
            // Turns off the notice for each add, so filling the list raises one
            // notifyDataSetChanged at the end.
            setNotifyOnChange(false);
            for (Message value : mValues) {
                add(value);
            }
            setNotifyOnChange(true);
            notifyDataSetChanged();
        }

        /**
         * Searches only the shown rows using equals, and returns -1 when the item is filtered out
         * or absent.
         */
        public int getPosition(Message item) {
            for (int i = 0; i < getCount(); i++) {
                Message otherItem = getItem(i);
                if (otherItem.equals(item)) {
                    return i;
                }
            }
            return -1;
        }

        public String getString(int resId) {
            return getContext().getString(resId);
        }

        @SuppressWarnings("deprecation")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Message item = getItem(position);
            LayoutInflater inflater = LayoutInflater.from(getContext());
            // Reuses the recycled row when the list passes one and inflates a new row only
            // otherwise.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.activity_messages_list_item, parent, false);
            }
            TextView name = (TextView)convertView.findViewById(R.id.activity_messages_list_item_text);
            // Captures the row text colours from the first row drawn, so that recolored rows can
            // be put back to the default.
            if (mNameDefaultColor == null) {
                mNameDefaultColor = name.getTextColors();
            }
            name.setText(item.Text);
            // Unread messages take the accent colour; read ones take the primary colour when their
            // DriverId equals this driver's id, and the default otherwise. For example, for driver
            // 7 a read message with DriverId 7 is primary, and one with a null DriverId is
            // default.
            if (!item.Read) {
                name.setTextColor(ContextCompat.getColor(getContext(),R.color.accent));
            } else {
                if ((item.DriverId != null) && (item.DriverId.equals(mDriverId))) {
                    name.setTextColor(ContextCompat.getColor(getContext(), R.color.primary));
                } else {
                    name.setTextColor(mNameDefaultColor);
                }
            }
            TextView datetime = (TextView)convertView.findViewById(R.id.activity_messages_list_item_datetime);
            datetime.setText(ApplicationMilanoInTaxi.formatDateTime(item.DateTime));
            TextView sender = (TextView)convertView.findViewById(R.id.activity_messages_list_item_sender);
            sender.setText(item.Sender);
            return convertView;
        }

        // One filter for all searches, so that a newer text cancels the pass of an older one.
        private Filter mFilter;

        public Filter getFilter() {
            if (mFilter == null) mFilter = new Filter() {
                // performFiltering runs on a worker thread and only reads mValues; publishResults
                // then runs on the UI thread.
                protected FilterResults performFiltering(CharSequence filter) {
                    FilterResults result = new FilterResults();
                    // A null or empty search returns mValues itself, so every message is shown
                    // again.
                    if ((filter == null) || (filter.length() == 0)) {
                        result.values = mValues;
                        result.count = mValues.size();
                    } else {
                        ArrayList<Message> values = new ArrayList<Message>();
                        // Lower-cases with the default locale and passes that to each message's
                        // contains; a search for "Taxi" tests contains("taxi").
                        String lowerCaseFilter = filter.toString().toLowerCase(Locale.getDefault());
                        for (Message value : mValues) {
                            if (value.contains(lowerCaseFilter)) {
                                values.add(value);
                            }
                        }
                        result.values = values;
                        result.count = values.size();
                    }
                    return result;
                }

                protected void publishResults(CharSequence constraint, FilterResults result) {
                    // Replaces the shown rows in one batch with a single change notice at the end;
                    // a null result leaves the list empty.
                    setNotifyOnChange(false);
                    clear();
                    if (result != null) {
                        for (Message value : (List<Message>)result.values) {
                            add(value);
                        }
                    }
                    setNotifyOnChange(true);
                    notifyDataSetChanged();
                }
            };
            return mFilter;
        }
    }
}
