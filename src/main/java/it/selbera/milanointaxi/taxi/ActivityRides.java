/*
 * Shows a driver's rides in a searchable list. It starts with the rides passed in the launching
 * intent and replaces them with a fresh server response on each successful refresh. onCreate reads
 * the extra, builds the views and calls onInit, which wraps the current rides in a new
 * RideArrayAdapter and reapplies the last search text. The refresh item cancels any running
 * TaskRides, starts progress and runs a new request. Its listener stops progress, then either
 * rebuilds the extra and the list from the response or shows a failure dialog whose retry button
 * calls onRidesAttempt again.
 */
package it.selbera.milanointaxi.taxi;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.DialogFragment;

import it.selbera.milanointaxi.taxi.api.DriverRide;
import it.selbera.milanointaxi.taxi.api.RidesRequest;
import it.selbera.milanointaxi.taxi.api.RidesResponse;
import it.selbera.milanointaxi.taxi.api.RidesResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class ActivityRides extends ActivityMilanoInTaxi {

    /**
     * Holds both the rides shown and the driver id; it is replaced as a whole on each successful
     * refresh.
     */
    private ExtraActivityRides mExtra;
    // gui
    private ListView mListView;
    // task rides
    private TaskRides mTaskRides;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mExtra = getIntent().getParcelableExtra("extra");
        // Without the extra the activity finishes and returns before any view is set, so later
        // code can read mExtra without a null check.
        if (mExtra == null) {
            finish();
            return;
        }
        // Keeps the screen on for as long as this window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_search_list);
        setTitle(R.string.activity_title);
        TextView title = findViewById(R.id.activity_search_title);
        title.setText(R.string.activity_rides_title);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        mListView = findViewById(R.id.activity_search_list_listview);
        mListView.setOnItemClickListener(mOnItemClickListener);
        // data
        onInit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_refresh) {
            onRefresh();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Last search text, null until the user types; onInit reads it so a list rebuilt after refresh
     * stays filtered.
     */
    private String mFilter = null;

    private void onFilter(String text) {
        mFilter = text;
        // Assumes onInit has already set a RideArrayAdapter, which onCreate guarantees before any
        // menu exists.
        RideArrayAdapter adapter = (RideArrayAdapter)mListView.getAdapter();
        // The filter runs in the background and publishes its results to the list later, not
        // before this call returns.
        adapter.getFilter().filter(text);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_rides, menu);
        // search
        MenuItem searchViewMenuItem = menu.findItem(R.id.action_search);
        // The cast holds only if the search item's action view in the menu resource is this
        // SearchView class.
        final SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchViewMenuItem);
        searchView.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_ACTION_DONE);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String query) {
                // Every keystroke refilters; an empty query restores the whole list.
                onFilter(query);
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submit only hides the keyboard, because filtering already happened on each text
                // change.
                searchView.clearFocus();
                return true;
            }
        });
        return true;
    }


    private void onInit() {
        setTitle(R.string.activity_title);
       //  rides
        RideArrayAdapter adapter = new RideArrayAdapter(this, R.layout.activity_search_list, mExtra.Ride);
        if(mFilter != null){
            adapter.getFilter().filter(mFilter);
        }
        mListView.setAdapter(adapter);
        adapter.notifyDataSetChanged();

    }

    private final AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        }
    };


    /**
     * The id survives a refresh because onRidesSuccess passes it into the new extra.
     */
    private int getDriverId(){ return mExtra.DriverId; }

    private void onRefresh() {
        onRidesAttempt();
    }

    private void onRidesAttempt() {
        // data
        RidesRequest request = new RidesRequest(getDriverId());
        // task
        onRidesCancel();
        startProgress();
        mTaskRides = new TaskRides(this, mTaskRidesListener);
        mTaskRides.run(request);
    }


    /**
     * Every task started by onRidesAttempt reports to this single listener.
     */
    protected TaskRides.TaskRidesListener mTaskRidesListener = new TaskRides.TaskRidesListener() {

        @Override
        public void onDone(RidesResult result) {
            onRidesDone(result);
        }
    };

    private void onRidesDone(RidesResult result) {
        // Progress stops before either branch, so a failure dialog never appears over a running
        // indicator.
        stopProgress();
        if (result.success) {
            onRidesSuccess(result.response);
        } else {
            onRidesFailure(result.error);
        }
    }

    private void onRidesCancel() {
        if (mTaskRides != null) {
            try {
                // Any exception from cancelling is ignored, and the new task is started
                // regardless.
                mTaskRides.cancel(true);
            } catch (Exception ignored) {
            }
        }
    }

    private void onRidesFailure(String error) {
        // The server error text is inserted into the localized message with String.format.
        RidesFailureDialogFragment dialog = RidesFailureDialogFragment.newInstance(String.format(getString(R.string.task_rides_failure_message), error));
        showDialogFragmentSafe(dialog, "rides_failure");
    }

    private void onRidesSuccess(RidesResponse response) {
        // Rebuilds the extra from the response while keeping the same driver id, so the next
        // refresh asks for the same driver.
        mExtra = new ExtraActivityRides(response, getDriverId());
        onInit();
    }

    public static class RidesFailureDialogFragment extends DialogFragment {

        public static RidesFailureDialogFragment newInstance(String message) {
            RidesFailureDialogFragment instance = new RidesFailureDialogFragment();
            Bundle args = new Bundle();
            args.putString("message", message);
            instance.setArguments(args);
            // Not cancelable, so the user must pick either retry or cancel to close it.
            instance.setCancelable(false);
            return instance;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The hosting activity is captured when the dialog is created; retry calls
            // onRidesAttempt on it.
            final ActivityRides activity = (ActivityRides) getActivity();
            Bundle args = getArguments();
            String message = args.getString("message");
            return new AlertDialog.Builder(getActivity())

                    .setMessage(message)
                    .setPositiveButton(R.string.task_rides_failure_retry, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            activity.onRidesAttempt();
                        }
                    })
                    .setNegativeButton(R.string.task_rides_failure_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // nothing
                        }
                    })
                    .create();
        }
    }

    /*
     * Adapter
     */

    public static class RideArrayAdapter extends ArrayAdapter<DriverRide> implements Filterable {

        /**
         * Full unfiltered list, the source for every filter pass; the adapter's own items are only
         * what is currently shown.
         */
        private final ArrayList<DriverRide> mValues;

        public RideArrayAdapter(Context context, int resource, DriverRide[] objects) {
            super(context, resource);
            // values
            mValues = (objects == null) ? new ArrayList<>() : new ArrayList<>(Arrays.asList(objects));
            // load
            setNotifyOnChange(false);
            for (DriverRide object : mValues) {
                add(object);
            }
            setNotifyOnChange(true);
            notifyDataSetChanged();
        }

        @Override
        public int getPosition(DriverRide item) {
            // A linear scan with equals over the items currently shown, so a ride hidden by the
            // filter returns -1.
            int position = -1;
            for (int i = 0; i < getCount(); i++) {
                if (getItem(i).equals(item)) {
                    position = i;
                    break;
                }
            }
            return position;
        }

        public String getString(int resourceId) {
            return getContext().getString(resourceId);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // data
            DriverRide value = getItem(position);
            // new view
            LayoutInflater inflater = LayoutInflater.from(getContext());
            // A recycled row is reused as is; every field is set below, so no stale text from an
            // earlier ride remains.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.activity_rides_list_item, parent, false);
            }
            // address
            TextView address = (TextView) convertView.findViewById(R.id.activity_rides_list_item_address);
            address.setText(value.getAddress());
            // state
            TextView state = (TextView) convertView.findViewById(R.id.activity_rides_list_item_state);
            state.setText(value.getState());
            // date
            TextView date = (TextView) convertView.findViewById(R.id.activity_rides_list_item_date);
            // The same RequestDateTime fills two views, formatted once as a date and once as a
            // time.
            date.setText(ApplicationMilanoInTaxi.formatDate(value.RequestDateTime));
            // time
            TextView time = (TextView) convertView.findViewById(R.id.activity_rides_list_item_time);
            time.setText(ApplicationMilanoInTaxi.formatTime(value.RequestDateTime));

            return convertView;
        }

        // One filter for all searches, so that a newer text cancels the pass of an older one.
        private Filter mFilter;

        @Override
        public Filter getFilter() {
            // Created lazily once per adapter and then reused for all searches.
            if (mFilter == null) mFilter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults results = new FilterResults();
                    // A null or empty constraint returns the full mValues, for example clearing
                    // the search box shows every ride again.
                    if (constraint != null && constraint.length() != 0) {
                        ArrayList<DriverRide> values = new ArrayList<>();

                        // The text is lowercased in the default locale before being passed to
                        // DriverRide.contains, so typing "Via" and "via" matches the same rides.
                        String value = constraint.toString().toLowerCase(Locale.getDefault());
                        for (DriverRide ride : mValues) {
                            if (ride.contains(value)) {
                                values.add(ride);
                            }
                        }
                        results.values = values;
                        results.count = values.size();
                    } else {
                        // This is mValues itself, not a copy; it survives clear() in
                        // publishResults because the adapter holds its own separate item list.
                        results.values = mValues;
                        results.count = mValues.size();
                    }
                    return results;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // load
                    setNotifyOnChange(false);
                    // The shown items are cleared and refilled, with notifications off until the
                    // refill ends.
                    clear();
                    if (results != null) {
                        // The unchecked cast holds because performFiltering always puts an
                        // ArrayList of DriverRide in values.
                        for (DriverRide value : (List<DriverRide>) results.values) {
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
