/*
 * Shows a driver's zones in a searchable list, starting from the zones passed in the launching
 * intent and reloading them from a network task on demand. onCreate reads the extra and calls
 * onInit, which builds a fresh NeighbouringZoneArrayAdapter from mExtra and reapplies any search
 * text kept in mFilter. Refresh and the order-by-name toggle both go through onZonesAttempt, which
 * cancels any running TaskZones before starting another. The task's listener routes the result to
 * onZonesDone: success replaces mExtra and rebuilds the list, and failure opens a retry dialog.
 * The search box filters the current adapter on each keystroke.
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

import it.selbera.milanointaxi.taxi.api.NeighbouringZone;
import it.selbera.milanointaxi.taxi.api.ZonesRequest;
import it.selbera.milanointaxi.taxi.api.ZonesResponse;
import it.selbera.milanointaxi.taxi.api.ZonesResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class ActivityZones extends ActivityMilanoInTaxi {

	/**
	 * Rows are display-only: clicks are accepted but trigger nothing.
	 */
	private final AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // nothing to do
		}
	};

	private ExtraActivityZones mExtra;

	private ListView mListView;

	/**
	 * Sent with each zones request; reset to false whenever the options menu is created, so it
	 * always matches the off icon set there.
	 */
	private boolean mOrderByName;

	/**
	 * The running or last zones task, kept so that a new attempt can cancel it first.
	 */
	private TaskZones mTaskZones;

	protected TaskZones.TaskZonesListener mTaskZonesListener = new TaskZones.TaskZonesListener() {
		@Override
		public void onDone(ZonesResult result) {
			onZonesDone(result);
		}
	};

	/**
	 * Last search text, kept so that onInit can reapply it to the adapter it builds after a
	 * reload; null means nothing has been typed yet.
	 */
	private String mFilter = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without this extra there is no driver id or zone list to show, so the activity closes at
		// once.
		mExtra = getIntent().getParcelableExtra("extra");
		if (mExtra == null) {
			finish();
		} else {

			// Keeps the screen awake while this activity's window is shown.
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

			setContentView(R.layout.activity_search_list);
			setTitle(R.string.activity_title);
            ((TextView) findViewById(R.id.activity_search_title)).setText(R.string.activity_zones_title);

            final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);

            mListView = (ListView) findViewById(R.id.activity_search_list_listview);
			mListView.setOnItemClickListener(mOnItemClickListener);

			// Fills the list from the zones in the intent; no request is made until refresh or the
			// order toggle is used.
			onInit();
		}
	}

	/**
	 * Called on every text change; the text is stored before filtering so a later reload keeps the
	 * same search.
	 */
	private void onFilter(String filter) {
		mFilter = filter;
		final NeighbouringZoneArrayAdapter adapter = (NeighbouringZoneArrayAdapter) mListView.getAdapter();
		adapter.getFilter().filter(filter);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_zones, menu);

		// subito dopo aver inizializzato e il menu
		final SearchView search = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search));
		// DONE action, and no extract or fullscreen editor, keeps the search field inline so the
		// filtered list stays visible while typing.
		search.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN);

		search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				// Filtering already follows each change, so submitting only takes focus away from
				// the field.
				search.clearFocus();
				return true;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				onFilter(newText);
				return true;
			}
		});


		final MenuItem orderByName = menu.findItem(R.id.action_orderbyname);
		mOrderByName = false;
		orderByName.setIcon(R.drawable.orderbyname_off);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		switch (id) {
		case R.id.action_refresh:
			onRefresh();
			return true;

		case R.id.action_orderbyname:
			// Flipping the order sends a fresh request carrying the new flag rather than sorting
			// the shown rows; the icon mirrors the state.
			mOrderByName = !mOrderByName;
			item.setIcon(mOrderByName ? R.drawable.orderbyname_on : R.drawable.orderbyname_off);
			onRefresh();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	private void onInit() {
		// A new adapter for every load; the resource id passed here goes unused by getView, which
		// inflates its own row layout.
		final NeighbouringZoneArrayAdapter adapter = new NeighbouringZoneArrayAdapter(this, R.layout.activity_search_list, mExtra.NeighbouringZones);
		if (mFilter != null) {
			// Filtering runs asynchronously, so the full list can show briefly before the filtered
			// rows are published.
			adapter.getFilter().filter(mFilter);
		}
		mListView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}

	private int getDriverId() {
		return mExtra.DriverId;
	}

	private void onRefresh() {
		onZonesAttempt();
	}

	private void onZonesAttempt() {
		// Built before cancelling, with the current order flag and the driver id from mExtra.
		final ZonesRequest request = new ZonesRequest(getDriverId(), mOrderByName);

		onZonesCancel();
		startProgress();
		mTaskZones = new TaskZones(this, mTaskZonesListener);
		mTaskZones.run(request);
	}

	private void onZonesDone(ZonesResult result) {
		// Progress stops whatever the outcome, before either branch runs.
		stopProgress();
		if (result.success)
			onZonesSuccess(result.response);
		else
			onZonesFailure(result.error);
	}

	/**
	 * Does nothing before the first attempt; any exception from cancelling is swallowed so that
	 * the new attempt still starts.
	 */
	private void onZonesCancel() {
		if (mTaskZones != null) {
			try {
				mTaskZones.cancel(true);
			} catch (Exception ignored) {
			}
		}
	}

	@SuppressWarnings("WeakerAccess")
    public static class ZonesFailureDialogFragment extends DialogFragment {
		/**
		 * The message travels in the arguments bundle so it is still there if the fragment is
		 * recreated; not cancelable, so the user has to pick retry or cancel.
		 */
		public static ZonesFailureDialogFragment newInstance(String message) {
			final ZonesFailureDialogFragment fragment = new ZonesFailureDialogFragment();
			final Bundle args = new Bundle();
			args.putString("message", message);
			fragment.setArguments(args);
			fragment.setCancelable(false);
			return fragment;
		}

		@Override
		public Dialog onCreateDialog(Bundle state) {
			// The host is cast to ActivityZones so that Retry can call its private onZonesAttempt,
			// which a nested class may reach.
			final ActivityZones activity = (ActivityZones) getActivity();
			final String message = getArguments().getString("message");
			return new AlertDialog.Builder(getActivity()).setMessage(message)
			        .setPositiveButton(R.string.task_zones_failure_retry, new DialogInterface.OnClickListener() {
				        @Override
				        public void onClick(DialogInterface dialog, int which) {
					        // Retry repeats the whole attempt, using the order flag as it stands
					        // now.
					        activity.onZonesAttempt();
				        }
			        }).setNegativeButton(R.string.task_zones_failure_cancel, new DialogInterface.OnClickListener() {
				        @Override
				        public void onClick(DialogInterface dialog, int which) {
					        // do nothing
				        }
			        }).create();
		}
	}

	private void onZonesFailure(String message) {
		// The error text is placed into the failure template, and the dialog is shown under the
		// tag zones_failure.
		showDialogFragmentSafe(ZonesFailureDialogFragment.newInstance(String.format(getString(R.string.task_zones_failure_message), message)), "zones_failure");
	}

	private void onZonesSuccess(ZonesResponse response) {
		// The new extra keeps the same driver id, so later requests go out for the same driver.
		mExtra = new ExtraActivityZones(response, getDriverId());
		onInit();
	}

    /**
     * Keeps the full set of zones in mValues and shows only the subset matching the search; the
     * ArrayAdapter's own list holds just what is shown.
     */
    public static class NeighbouringZoneArrayAdapter extends ArrayAdapter<NeighbouringZone> implements Filterable {

        /**
         * Text colour of the name view on the first getView call, used to undo the highlight on
         * recycled rows.
         */
        ColorStateList mNameDefaultColor = null;
        private final ArrayList<NeighbouringZone> mValues;

        @SuppressWarnings({"WeakerAccess", "unused"})
        public NeighbouringZoneArrayAdapter(Context context, int resource, NeighbouringZone[] values) {
            super(context, resource);

            // A null array gives an empty list; this copy is separate from the adapter's own list,
            // so clear() in publishResults never loses the full set.
            mValues = values == null ? new ArrayList<NeighbouringZone>() : new ArrayList<NeighbouringZone>(Arrays.asList(values));

            // Notifications are off while adding so the list refreshes once, at the end.
            setNotifyOnChange(false);
            for (NeighbouringZone value : mValues) {
                add(value);
            }
            setNotifyOnChange(true);
            notifyDataSetChanged();
        }

        @Override
        public int getPosition(NeighbouringZone value) {
            // Linear search by equals over the rows currently shown, that is after filtering;
            // returns -1 when absent.
            for (int i = 0; i < getCount(); i++) {
                if (getItem(i).equals(value)) {
                    return i;
                }
            }
            return -1;
        }

        public String getString(int id) {
            return getContext().getString(id);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final NeighbouringZone value = getItem(position);
            final LayoutInflater inflater = LayoutInflater.from(getContext());
            // Recycled rows are reused, and every field is set below so nothing from a previous
            // zone remains.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.activity_zones_list_item, parent, false);
            }

            final TextView name = (TextView) convertView.findViewById(R.id.activity_zones_list_item_name);

            if (mNameDefaultColor == null) {
                mNameDefaultColor = name.getTextColors();
            }

            name.setText(value.Name);
            // Queue takes precedence over Neighbouring: a zone with both flags gets the accent
            // colour.
            if (value.Queue) {
                name.setTextColor(ContextCompat.getColor(getContext(), R.color.accent));
            } else if (value.Neighbouring) {
                name.setTextColor(ContextCompat.getColor(getContext(), R.color.primary));
            } else {
                name.setTextColor(mNameDefaultColor);
            }

            final TextView length = (TextView) convertView.findViewById(R.id.activity_zones_list_item_length);
            // Length picks the text: 0 gives the empty string, 1 the singular one, otherwise the
            // template filled with the number, e.g. 4 formats the plural string with 4.
            length.setText(value.Length == 0 ? getString(R.string.activity_zones_list_item_length_empty) : value.Length == 1 ? getString(R.string.activity_zones_list_item_length_one) : String.format(getString(R.string.activity_zones_list_item_length), value.Length));

            return convertView;
        }

        // One filter for all searches, so that a newer text cancels the pass of an older one.
        private Filter mFilter;

        @Override
        public Filter getFilter() {
            if (mFilter == null) mFilter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    final FilterResults results = new FilterResults();

                    // Null or empty text shows every zone from mValues.
                    if (constraint == null || constraint.length() == 0) {
                        results.values = mValues;
                        results.count = mValues.size();
                    } else {

                        final ArrayList<NeighbouringZone> matches = new ArrayList<>();

                        // Lower-cased with the device locale, then passed to contains on each zone
                        // in order.
                        final String query = constraint.toString().toLowerCase(Locale.getDefault());
                        for (NeighbouringZone zone : mValues) {
                            if (zone.contains(query)) {
                                matches.add(zone);
                            }
                        }
                        results.values = matches;
                        results.count = matches.size();
                    }

                    return results;
                }

                @SuppressWarnings("unchecked")
                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // Rows are replaced in one batch with a single change notification; null
                    // results leave the list empty.
                    setNotifyOnChange(false);
                    clear();
                    if (results != null) {
                        for (NeighbouringZone item : (List<NeighbouringZone>) results.values) {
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
}
