/*
 * Lists the drivers in a taxi zone, filters them by typed text, and reloads them on request. An
 * ExtraActivityZone taken from the intent supplies the zone name, drivers and driver id, and
 * onInit turns mExtra into a new adapter each time it is called. Refresh runs a TaskZone with a
 * ZoneRequest; its listener sends the result to onZoneDone. From there a reply with a zone
 * replaces mExtra and redraws the list, a reply without one clears the list and shows a notice,
 * and an error opens a dialog with retry. The search text lives in mFilter so it survives rebuilds
 * of the adapter.
 */
package it.selbera.milanointaxi.taxi;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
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

import it.selbera.milanointaxi.taxi.api.ZoneDriver;
import it.selbera.milanointaxi.taxi.api.ZoneRequest;
import it.selbera.milanointaxi.taxi.api.ZoneResponse;
import it.selbera.milanointaxi.taxi.api.ZoneResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class ActivityZoneOld extends ActivityMilanoInTaxi {

    /**
     * Fragment tags passed to showDialogFragmentSafe for the failure and no-zone dialogs.
     */
    private static final String FRAGMENT_DIALOG_FAILURE = "zone_failure";
    private static final String FRAGMENT_DIALOG_NULLZONE = "zone_nullzone";

    private ExtraActivityZone mExtra;
    private ListView mListView;
    private final AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        }

    };
    private TaskZone mTaskZone;
    /**
     * Bridge from the background task: every finished TaskZone reports here, and the result is
     * routed to onZoneDone.
     */
    protected TaskZone.TaskZoneListener mTaskZoneListener = new TaskZone.TaskZoneListener() {
        @Override
        public void onDone(ZoneResult result) {
            onZoneDone(result);
        }
    };
    /**
     * Holds the current search text; it stays null until the first keystroke and is applied again
     * whenever onInit replaces the adapter.
     */
    private String mFilter = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Every later step depends on this object, including the driver id sent with each refresh.
        mExtra = getIntent().getParcelableExtra("extra");

        if (mExtra == null) {

            // The activity closes at once when it was started without the extra, and no views are
            // created.
            finish();

            return;

        }

        // The flag keeps the display awake while this activity's window is showing.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_search_list);

        // The zone title becomes the activity title.
        setTitle(R.string.activity_zone_title);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);

        mListView = (ListView) findViewById(R.id.activity_search_list_listview);

        mListView.setOnItemClickListener(mOnItemClickListener);

        // First display uses the drivers carried by the intent.
        onInit();

    }

    private void onFilter(String filter) {

        // Saving the text means a list rebuilt after a refresh gets the same filter.
        mFilter = filter;

        ((ZoneDriverArrayAdapter) mListView.getAdapter()).getFilter().filter(mFilter);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.activity_zone, menu);

        final SearchView search = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search));

        // No full-screen text editor in landscape; the keyboard's action key reads Done.
        search.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_ACTION_DONE);

        search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting does not filter again, because each change already has; it only drops
                // the keyboard.
                search.clearFocus();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Filters on every edit; an empty box gives back the full list.
                onFilter(newText);
                return true;
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Refresh is the only item handled here; everything else, including the back arrow, goes
        // to the superclass.
        switch (item.getItemId()) {
            case R.id.action_refresh:
                onRefresh();
                return true;
        }

        return super.onOptionsItemSelected(item);

    }

    private void onInit() {

        getSupportActionBar().setSubtitle(mExtra.ZoneName);

        // The adapter is rebuilt from mExtra each time, so the rows match the latest extra.
        final ZoneDriverArrayAdapter adapter = new ZoneDriverArrayAdapter(this, R.layout.activity_search_list, mExtra.ZoneDrivers, getDriverId());

        if (mFilter != null) {

            // The filter completes off the UI thread, so the list may show all drivers until the
            // filtered result arrives.
            adapter.getFilter().filter(mFilter);

        }

        mListView.setAdapter(adapter);

        adapter.notifyDataSetChanged();

    }

    /**
     * The id never changes while the activity lives, because a new extra is built from the reply
     * plus this same id.
     */
    private int getDriverId() {

        return mExtra.DriverId;

    }

    private void onRefresh() {

        onZoneAttempt();

    }

    /**
     * A null array gives an empty adapter and the subtitle is removed; mExtra is kept so refresh
     * still works.
     */
    private void onClear() {

        getSupportActionBar().setSubtitle(null);

        final ZoneDriverArrayAdapter adapter = new ZoneDriverArrayAdapter(this, R.layout.activity_search_list, null, getDriverId());

        mListView.setAdapter(adapter);

        adapter.notifyDataSetChanged();

    }

    /**
     * The request is created, any earlier task is cancelled, progress starts, and only then does
     * the new task run; mTaskZone ends up pointing at this request.
     */
    private void onZoneAttempt() {

        final ZoneRequest request = new ZoneRequest(getDriverId());

        onZoneCancel();

        startProgress();

        mTaskZone = new TaskZone(this, mTaskZoneListener);

        mTaskZone.run(request);

    }

    private void onZoneDone(ZoneResult result) {

        // Stopping progress first means the indicator goes away whatever the outcome.
        stopProgress();

        if (result.success) {

            onZoneSuccess(result.response);

        } else {

            onZoneFailure(result.error);

        }

    }

    /**
     * Nothing to cancel before the first refresh. A failing cancel is swallowed, so it never
     * blocks a new request.
     */
    private void onZoneCancel() {

        if (mTaskZone != null) {

            try {

                mTaskZone.cancel(true);

            } catch (Exception exception) {

            }

        }

    }

    private void onZoneFailure(String error) {

        // String.format fills the resource's placeholder with the error; with one %s and error
        // "timeout", the text "timeout" replaces it.
        showDialogFragmentSafe(ZoneFailureDialogFragment.newInstance(String.format(getString(R.string.task_zone_failure_message), error)), FRAGMENT_DIALOG_FAILURE);

    }

    private void onNullZone() {

        // The old list is emptied before the dialog shows.
        onClear();

        showDialogFragmentSafe(NullZoneDialogFragment.newInstance(), FRAGMENT_DIALOG_NULLZONE);

    }

    private void onZoneSuccess(ZoneResponse response) {

        // A reply that succeeded but carries no ZoneId means no zone, so the list is cleared
        // rather than rebuilt.
        if (response.ZoneId == null) {

            onNullZone();

        } else {

            mExtra = new ExtraActivityZone(response, getDriverId());

            onInit();

        }

    }

    /**
     * Adapter whose items are the rows currently visible, while mValues keeps every driver so that
     * each filter pass starts from the full set.
     */
    public static class ZoneDriverArrayAdapter extends ArrayAdapter<ZoneDriver> implements Filterable {

        private final ArrayList<ZoneDriver> mValues;
        ColorStateList mRankDefaultColor = null;
        ColorStateList mStateDefaultColor = null;
        private final int mDriverId;

        public ZoneDriverArrayAdapter(Context context, int layout, ZoneDriver[] zones, int driverId) {

            super(context, layout);

            // Copies the array so that filtering works on its own list; null becomes an empty
            // list.
            mValues = zones == null ? new ArrayList<ZoneDriver>() : new ArrayList<ZoneDriver>(Arrays.asList(zones));

            // With notification off during the loop, listeners hear about the change only once,
            // after every item is added.
            setNotifyOnChange(false);

            for (ZoneDriver item : mValues) {

                add(item);

            }

            setNotifyOnChange(true);

            notifyDataSetChanged();

            mDriverId = driverId;

        }

        /**
         * Compares with equals across visible rows only; filtered-out or missing drivers give -1.
         */
        @Override
        public int getPosition(ZoneDriver zone) {

            for (int i = 0; i < getCount(); i++) {

                if (getItem(i).equals(zone)) {

                    return i;

                }

            }

            return -1;

        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            final ZoneDriver zone = getItem(position);

            LayoutInflater inflater = LayoutInflater.from(getContext());

            // A reused row arrives with the previous driver's colors, which is why each color
            // below is set again every time.
            if (convertView == null) {

                convertView = inflater.inflate(R.layout.activity_zone_list_item, parent, false);

            }

            final TextView rank = (TextView) convertView.findViewById(R.id.activity_zone_list_item_rank);

            // The default text color is read from the first row bound and restored on rows that do
            // not need the accent.
            if (mRankDefaultColor == null) {

                mRankDefaultColor = rank.getTextColors();

            }

            rank.setText(Integer.toString(zone.Rank));

            // Highlights the rank when the row belongs to the driver who opened the screen.
            if (zone.Id == mDriverId) {

                rank.setTextColor(ContextCompat.getColor(getContext(), R.color.accent));

            } else {

                rank.setTextColor(mRankDefaultColor);

            }

            final TextView taxi = (TextView) convertView.findViewById(R.id.activity_zone_list_item_taxi);

            taxi.setText(zone.Taxi);

            final TextView state = (TextView) convertView.findViewById(R.id.activity_zone_list_item_state);

            if (mStateDefaultColor == null) {

                mStateDefaultColor = state.getTextColors();

            }

            state.setText(zone.StateDescription);

            // A vacant taxi's state text uses the accent color.
            if (zone.isVacant()) {

                state.setTextColor(ContextCompat.getColor(getContext(), R.color.accent));

            } else {

                state.setTextColor(mStateDefaultColor);

            }

            final TextView time = (TextView) convertView.findViewById(R.id.activity_zone_list_item_time);

            time.setText(ApplicationMilanoInTaxi.formatLongTime(zone.WaitTime));

            return convertView;

        }

        // One filter for all searches, so that a newer text cancels the pass of an older one.
        private Filter mFilter;

        @Override
        public Filter getFilter() {

            // Created lazily once and returned on every later call.
            if (mFilter == null) mFilter = new Filter() {

                @Override
                protected FilterResults performFiltering(CharSequence constraint) {

                    FilterResults results = new FilterResults();

                    if (constraint == null || constraint.length() == 0) {

                        // With no query, the full list itself is returned; publishResults adds its
                        // items back into the adapter.
                        results.values = mValues;

                        results.count = mValues.size();

                    } else {

                        ArrayList<ZoneDriver> zones = new ArrayList<ZoneDriver>();

                        // Matching uses the query lowercased in the default locale, for example
                        // "AB" becomes "ab".
                        String value = constraint.toString().toLowerCase(Locale.getDefault());

                        for (ZoneDriver item : mValues) {

                            if (item.contains(value)) {

                                zones.add(item);

                            }

                        }

                        results.values = zones;

                        results.count = zones.size();

                    }

                    return results;

                }

                @Override
                protected void publishResults(CharSequence contraint, FilterResults results) {

                    // The visible items are replaced in bulk with a single notification at the
                    // end; null results leave no rows.
                    setNotifyOnChange(false);

                    clear();

                    if (results != null) {

                        for (ZoneDriver item : (List<ZoneDriver>) results.values) {

                            add(item);

                        }

                    }

                    setNotifyOnChange(true);

                    notifyDataSetChanged();

                }
            };
            return mFilter;

        }

    }

    /**
     * Failure dialog that cannot be cancelled by back or outside taps, so the user picks retry,
     * which calls onZoneAttempt again, or cancel, which only closes the dialog.
     */
    public static class ZoneFailureDialogFragment extends DialogFragment {

        public static ZoneFailureDialogFragment newInstance(String message) {

            final ZoneFailureDialogFragment fragment = new ZoneFailureDialogFragment();
            final Bundle args = new Bundle();

            args.putString("message", message);

            fragment.setArguments(args);
            fragment.setCancelable(false);

            return fragment;

        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            // The cast needs the host to be an ActivityZoneOld, so that retry can call its private
            // onZoneAttempt.
            final ActivityZoneOld activity = (ActivityZoneOld) getActivity();
            final String message = getArguments().getString("message");

            return new AlertDialog.Builder(getActivity())
                    .setMessage(message)
                    .setPositiveButton(R.string.task_zone_failure_retry, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            activity.onZoneAttempt();

                        }
                    })
                    .setNegativeButton(R.string.task_zone_failure_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    })
                    .create();

        }

    }

    /**
     * Notice shown when the reply has no zone; the neutral button dismisses it.
     */
    public static class NullZoneDialogFragment extends DialogFragment {

        public static NullZoneDialogFragment newInstance() {

            return new NullZoneDialogFragment();

        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            return new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.task_zone_nullzone_message)
                    .setNeutralButton(R.string.task_zone_nullzone_dismiss, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            dismiss();

                        }
                    })
                    .create();

        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
        }

    }

}
