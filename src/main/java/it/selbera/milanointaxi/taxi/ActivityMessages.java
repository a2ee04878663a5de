/*
 * Shows a driver's messages, lets the user narrow them with a toolbar search box, reload them from
 * the server and send a new message after a confirmation dialog. The messages come in through the
 * intent extra held in mExtra, and onInit builds a MessageArrayAdapter over them. A reload runs
 * TaskMessages, whose listener replaces mExtra and calls onInit again. Sending validates the text,
 * asks for confirmation, then runs TaskMessageNew, which on success clears the text and triggers a
 * reload. mFilter keeps the last search text so that each rebuilt adapter reapplies it.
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

/**
 * Holds the current messages, driver id and notification intent in mExtra, which is swapped for a
 * new instance after each successful reload.
 */
public class ActivityMessages extends ActivityMilanoInTaxi {
    
    /**
     * Task handles are kept so that a new attempt can cancel a run of the same task that is still
     * going.
     */
    private TaskMessages mTaskMessages;
    private TaskMessageNew mTaskMessageNew;
    private ListView mListView;
    private EditText mText;
    private Button mSend;
    private ExtraActivityMessages mExtra;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Without the "extra" parcelable the activity finishes at once, so no views are bound and
        // onInit never runs.
        mExtra = (ExtraActivityMessages)getIntent().getParcelableExtra("extra");
        
        if (mExtra == null) {
            
            finish();
            
        } else {
            
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            
            setContentView(R.layout.activity_messages);
            
            setTitle(R.string.activity_title);
            
            Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
            
            mText = (EditText)findViewById(R.id.activity_messages_add_text);
            
            mSend = (Button)findViewById(R.id.activity_messages_add_send);
            mSend.setOnClickListener(mSendOnClickListener);
            
            mListView = (ListView)findViewById(R.id.activity_search_list_listview);
            mListView.setOnItemClickListener(mOnItemClickListener);
            
            // The keyboard starts hidden even though the compose field is on screen; it opens only
            // when the user taps the field.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            
            onInit();
            
        }
    }
    
    /**
     * Null until the user types in the search box; onInit reads it to filter each new adapter the
     * same way as the old one.
     */
    private String mFilter = null;
    
    /**
     * Stores the text before filtering so that a later reload keeps it; the cast relies on onInit
     * having set a MessageArrayAdapter.
     */
    private void onFilter(String filter) {
        mFilter = filter;
        ((MessageArrayAdapter)mListView.getAdapter()).getFilter().filter(filter);
    }

    // region MENU
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_messages, menu);

        SearchView search = (SearchView)MenuItemCompat.getActionView(menu.findItem(R.id.action_search));
        // Done replaces the search key, and the two flags keep the keyboard from taking the whole
        // screen, so the list stays visible while typing.
        search.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String s) {
                // Filtering already happens on every text change, so submitting only drops focus
                // from the search view.
                search.clearFocus();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Each keystroke refilters; an empty string brings back all messages, because
                // performFiltering treats zero length as no filter.
                onFilter(s);
                return true;
            }

        });
        
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_refresh:
                onRefresh();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    
    // endregion MENU
    
    // region INIT
    
    private void onInit() {
        setTitle(R.string.activity_title);
        
        // A fresh adapter is built from mExtra.Messages on every call; a null array gives an empty
        // list.
        MessageArrayAdapter adapter = new MessageArrayAdapter(this, R.layout.activity_search_list, mExtra.Messages, mExtra.DriverId);
        
        // The filter is applied before the adapter is attached, so after a reload the list shows
        // only matches for the search text still in the box.
        if (mFilter != null)
            adapter.getFilter().filter(mFilter);
        
        mListView.setAdapter(adapter);
        
        adapter.notifyDataSetChanged();
    }
    
    // endregion INIT
    
    // region REFRESH
    
    private int getDriverId() {
        return mExtra.DriverId;
    }
    
    private void onRefresh() {
        onMessagesAttempt();
    }
    
    // endregion REFRESH
    
    // region MESSAGES
    
    private void onMessagesAttempt() {
        // The request takes the driver id from mExtra, which stays the same across reloads because
        // onMessagesSuccess passes it on.
        MessagesRequest request = new MessagesRequest(getDriverId());
        // Cancels a reload still in progress before starting this one; any exception thrown while
        // cancelling is ignored.
        onMessagesCancel();
        startProgress();
        mTaskMessages = new TaskMessages(this, mTaskMessagesListener);
        mTaskMessages.run(request);
    }
    
    protected TaskMessages.TaskMessagesListener mTaskMessagesListener = new TaskMessages.TaskMessagesListener() {
        
        @Override
        public void onDone(MessagesResult result) {
            onMessagesDone(result);
        }
        
    };
    
    private void onMessagesDone(MessagesResult result) {
        // Progress is stopped before branching, so it ends on both success and failure.
        stopProgress();
        if (result.success)
            onMessagesSuccess(result.response);
        else
            onMessagesFailure(result.error);
    }
    
    private void onMessagesCancel() {
        if (mTaskMessages != null)
            try { mTaskMessages.cancel(true); } catch (Exception e) { }
    }
    
    private void onMessagesFailure(String error) {
        // The server error text is inserted into the failure string, and the dialog offers a
        // retry.
        showDialogFragmentSafe(MessagesFailureDialogFragment.newInstance(String.format(getString(R.string.task_messages_failure_message), error)), "messages_failure");
    }

    private void onMessagesSuccess(MessagesResponse response) {
        // Resets the message counts on the notification to zero, because the user has now seen the
        // latest list.
        NotificationMilanoInTaxi.getInstance().onChangeMessages(mExtra.NotificationIntent, 0, 0);
        // Builds a new extra from the response but keeps the same driver id and notification
        // intent, then rebuilds the list with the current filter.
        mExtra = new ExtraActivityMessages(response, getDriverId(), mExtra.NotificationIntent);
        onInit();
    }
    
    /**
     * The message travels in the arguments bundle, so the dialog keeps it when it is recreated.
     * Because the dialog is not cancelable, the user must press retry or cancel.
     */
    public static class MessagesFailureDialogFragment extends DialogFragment {
        
        public static MessagesFailureDialogFragment newInstance(String message) {
            MessagesFailureDialogFragment frag = new MessagesFailureDialogFragment();
            Bundle args = new Bundle();
            args.putString("message", message);
            frag.setArguments(args);
            frag.setCancelable(false);
            return frag;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final ActivityMessages activity = (ActivityMessages)getActivity();
            String message = getArguments().getString("message");
            return new AlertDialog.Builder(getActivity()).setMessage(message).setPositiveButton(R.string.task_messages_failure_retry, new DialogInterface.OnClickListener() {
                // Retry calls back into the host activity, which starts a new reload with its own
                // progress and cancel handling.
                public void onClick(DialogInterface dialog, int whichButton) { activity.onMessagesAttempt(); }
            }).setNegativeButton(R.string.task_messages_failure_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) { }
            }).create();
        }
        
    }
    
    // endregion MESSAGES

    // region SEND
    
    private boolean onSendValidate() {
        // The only rule is that the text is not empty. With empty text, the alert is shown on
        // mText and false is returned. With any text, earlier errors are reset and true is
        // returned.
        EditText focus = null;
        
        String error = null;
        
        if (mText.getText().length() == 0)
        {
            error = getString(R.string.activity_messages_add_text_empty);
            focus = mText;
        }
        
        if (error != null)
            ApplicationMilanoInTaxi.showFormFieldError(focus, null, getString(R.string.alert), error);
        else
            onResetError();
        
        return error == null;
    }
    
    private void onSend() {
        if (onSendValidate()) onMessageNew();
    }
    
    // endregion SEND
    
    // region MESSAGENEW
    
    private void onMessageNew() {
        // The typed text is inserted into the confirmation string; nothing is sent unless the
        // positive button is pressed.
        showDialogFragmentSafe(MessageNewConfirmDialogFragment.newInstance(String.format(getString(R.string.activity_messages_messagenew_confirm_message), mText.getText().toString())), "messagenew_confirm");
    }
    
    public static class MessageNewConfirmDialogFragment extends DialogFragment {
        
        public static MessageNewConfirmDialogFragment newInstance(String message) {
            MessageNewConfirmDialogFragment frag = new MessageNewConfirmDialogFragment();
            Bundle args = new Bundle();
            args.putString("message", message);
            frag.setArguments(args);
            frag.setCancelable(false);
            return frag;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final ActivityMessages activity = (ActivityMessages)getActivity();
            String message = getArguments().getString("message");
            return new AlertDialog.Builder(getActivity()).setMessage(message).setPositiveButton(R.string.activity_messages_messagenew_confirm_confirm, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) { activity.onMessageNewAttempt(); }
            }).setNegativeButton(R.string.activity_messages_messagenew_confirm_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) { }
            }).create();
        }
        
    }
    
    private void onMessageNewAttempt() {
        // The text is read again when the user confirms, not taken from validation, so the request
        // carries whatever the field holds at that moment.
        MessageNewRequest request = new MessageNewRequest(getDriverId(), mText.getText().toString());
        // Cancels an unfinished send before starting another, for example after a quick retry.
        onMessageNewCancel();
        startProgress();
        mTaskMessageNew = new TaskMessageNew(this, mTaskMessageNewListener);
        mTaskMessageNew.run(request);
    }
    
    protected TaskMessageNew.TaskMessageNewListener mTaskMessageNewListener = new TaskMessageNew.TaskMessageNewListener() {
        
        @Override
        public void onDone(MessageNewResult result) {
            onMessageNewDone(result);
        }
        
    };
    
    private void onMessageNewDone(MessageNewResult result) {
        stopProgress();
        if (result.success)
            onMessageNewSuccess(result.response);
        else
            onMessageNewFailure(result.error);
    }
    
    private void onMessageNewCancel() {
        if (mTaskMessageNew != null)
            try { mTaskMessageNew.cancel(true); } catch (Exception e) { }
    }
    
    private void onMessageNewFailure(String error) {
        showDialogFragmentSafe(MessageNewFailureDialogFragment.newInstance(String.format(getString(R.string.task_messagenew_failure_message), error)), "messagenew_failure");
    }

    private void onMessageNewSuccess(MessageNewResponse response) {
        // Clears the field so the same text is not sent again, then reloads the list.
        mText.setText(null);
        onRefresh();
    }
    
    public static class MessageNewFailureDialogFragment extends DialogFragment {
        
        public static MessageNewFailureDialogFragment newInstance(String message) {
            MessageNewFailureDialogFragment frag = new MessageNewFailureDialogFragment();
            Bundle args = new Bundle();
            args.putString("message", message);
            frag.setArguments(args);
            frag.setCancelable(false);
            return frag;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final ActivityMessages activity = (ActivityMessages)getActivity();
            String message = getArguments().getString("message");
            return new AlertDialog.Builder(getActivity()).setMessage(message).setPositiveButton(R.string.task_messagenew_failure_retry, new DialogInterface.OnClickListener() {
                // Retry resends the current content of the text field, which is unchanged after a
                // failure.
                public void onClick(DialogInterface dialog, int whichButton) { activity.onMessageNewAttempt(); }
            }).setNegativeButton(R.string.task_messagenew_failure_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) { }
            }).create();
        }
        
    }
    
    // endregion MESSAGENEW
    
    // region DONE

    private void onDone(int resultCode) {
        // Sets an empty result intent before finishing. Back reports RESULT_CANCELED and onDone
        // reports RESULT_OK.
        setResult(resultCode, new Intent());
        finish();
    }
    
    @Override
    protected void onBack() {
        onDone(Activity.RESULT_CANCELED);
    }

    @Override
    protected void onDone() {
        onDone(Activity.RESULT_OK);
    }
    
    // endregion DONE

    // region LISTVIEW

    private final AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            onMessage(((MessageArrayAdapter)parent.getAdapter()).getItem(position));
        }
        
    };
    
    private void onMessage(Message item) {
    }
    
    private View.OnClickListener mSendOnClickListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View view) {
            onSend();
        }
        
    };
    
    /**
     * mValues keeps the full unfiltered list, while the ArrayAdapter's own storage holds only the
     * rows currently shown, which publishResults replaces.
     */
    public static class MessageArrayAdapter extends ArrayAdapter<Message> implements Filterable {
        private final ArrayList<Message> mValues;
        private final int mDriverId;
        /**
         * The theme text color, taken from the first row this adapter draws, is used to reset
         * recycled rows that were tinted for an earlier message.
         */
        ColorStateList mNameDefaultColor = null;
                
        public MessageArrayAdapter(Context context, int resource, Message[] values, int driverId) {
            super(context, resource);
            
            // Copies the array, so filtering never changes the caller's array.
            mValues = values == null ? new ArrayList<Message>() : new ArrayList<>(Arrays.asList(values));
            mDriverId = driverId;
            
            // Notifications are off during the bulk add, so the list is told about the change once
            // instead of once per message.
            setNotifyOnChange(false);
            
            for (Message value : mValues)
                add(value);
            
            setNotifyOnChange(true);
            
            notifyDataSetChanged();
        }
        
        @Override
        public int getPosition(Message item) {
            // Linear search with equals over the shown rows only; it returns -1 when the message
            // is filtered out or absent.
            for (int i = 0; i < getCount(); i++)
                if (getItem(i).equals(item))
                    return i;
            return -1;
        }

        public String getString(int resId) {
            return getContext().getString(resId);
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            
            Message message = getItem(position);
            
            LayoutInflater inflater = LayoutInflater.from(getContext());

            // Reuses the recycled row when one is given and inflates the item layout only when
            // none is.
            if (convertView == null)
                convertView = inflater.inflate(R.layout.activity_messages_list_item, parent, false);
            
            TextView text = ((TextView)convertView.findViewById(R.id.activity_messages_list_item_text));
            
            // The color is read before this method sets any color, so it holds the layout's own
            // color.
            if (mNameDefaultColor == null)
                mNameDefaultColor = text.getTextColors();
            
            text.setText(message.Text);
            
            // Color priority: unread messages are accent whoever sent them. Read messages whose
            // DriverId equals this driver's id are primary, and all others use the default. For
            // example, an unread message with the same DriverId is still accent. The null check
            // covers messages with no DriverId.
            if (!message.Read)
                text.setTextColor(ContextCompat.getColor(getContext(),R.color.accent));
            else if (message.DriverId != null && message.DriverId.equals(mDriverId))
                text.setTextColor(ContextCompat.getColor(getContext(),R.color.primary));
            else
                text.setTextColor(mNameDefaultColor);
            
            text = ((TextView)convertView.findViewById(R.id.activity_messages_list_item_datetime));
            // The date and the sender are set on every call, so a recycled row shows none of its
            // previous message.
            text.setText(ApplicationMilanoInTaxi.formatDateTime(message.DateTime));
            
            text = ((TextView)convertView.findViewById(R.id.activity_messages_list_item_sender));
            text.setText(message.Sender);
            
            return convertView;
        }

        // One filter for all searches, so that a newer text cancels the pass of an older one.
        private Filter mFilter;

        @Override
        public Filter getFilter() {
            // Created lazily and then reused for every search.
            if (mFilter == null) mFilter = new Filter() {
                
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults results = new FilterResults();
                    // Null or empty text returns mValues itself, so publishResults adds back every
                    // message.
                    if (constraint == null || constraint.length() == 0) {
                        results.values = mValues;
                        results.count = mValues.size();
                    } else {
                        ArrayList<Message> filteredValues = new ArrayList<>();
                        // The search text is lowercased with the default locale before it goes to
                        // Message.contains for each message.
                        String filterString = constraint.toString().toLowerCase(Locale.getDefault());
                        for (Message value : mValues)
                            if (value.contains(filterString))
                                filteredValues.add(value);
                        results.values = filteredValues;
                        results.count = filteredValues.size();
                    }
                    return results;
                }

                @SuppressWarnings("unchecked")
                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // Clears the shown rows and refills them with notifications paused, then sends
                    // one change notice. If the results are null, the list stays empty.
                    setNotifyOnChange(false);
                    clear();
                    if (results != null)
                        for (Message value : (List<Message>)results.values)
                            add(value);
                    setNotifyOnChange(true);
                    notifyDataSetChanged();
                }
                
                
            };
            return mFilter;
        }
        
    }
    
    // endregion LISTVIEW

}
