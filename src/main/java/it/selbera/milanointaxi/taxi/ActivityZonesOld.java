/*
 * Shows a driver's zones in a searchable list, with a subtitle giving the queue rank and zone name
 * when a zone is known. It starts from the zones in the launching intent; onInit rebuilds both the
 * subtitle and a fresh NeighbouringZoneArrayAdapter from mExtra, reapplying any search text held
 * in mFilter. Refresh and the order-by-name toggle run onZonesAttempt, which cancels any previous
 * TaskZones and starts a new one whose listener calls onZonesDone. Success replaces mExtra and
 * calls onInit again; failure opens a retry dialog.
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

public class ActivityZonesOld extends ActivityMilanoInTaxi {

	/**
	 * Rows only display data: a click is accepted and does nothing.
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
	 * Sent with each request; set back to false every time the options menu is created, matching
	 * the off icon.
	 */
	private boolean mOrderByName;

	/**
	 * Kept so that the next attempt can cancel it before starting another.
	 */
	private TaskZones mTaskZones;

	protected TaskZones.TaskZonesListener mTaskZonesListener = new TaskZones.TaskZonesListener() {
		@Override
		public void onDone(ZonesResult result) {
			onZonesDone(result);
		}
	};

	/**
	 * Last search text, reapplied by onInit to each new adapter; null until something is typed.
	 */
	private String mFilter = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// No extra means no driver id and no zones, so the activity finishes straight away.
		mExtra = getIntent().getParcelableExtra("extra");
		if (mExtra == null) {
			finish();
		} else {

			// The screen stays on while this window is visible.
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

			setContentView(R.layout.activity_search_list);
			setTitle(R.string.activity_zones_title);

            final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);

            mListView = (ListView) findViewById(R.id.activity_search_list_listview);
			mListView.setOnItemClickListener(mOnItemClickListener);

			// The first list comes from the intent; requests start only from refresh or the order
			// toggle.
			onInit();
		}
	}

	/**
	 * Runs on every keystroke and stores the text first, so a later reload can filter again with
	 * it.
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
		// DONE action with no extract or fullscreen editor keeps the list in view under the
		// keyboard.
		search.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN);

		search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				// Rows are already filtered as the text changes, so submitting only takes focus
				// from the field.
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
			// Toggling fetches the list again with the new flag instead of sorting locally; the
			// icon shows the new state.
			mOrderByName = !mOrderByName;
			item.setIcon(mOrderByName ? R.drawable.orderbyname_on : R.drawable.orderbyname_off);
			onRefresh();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	private void onInit() {
		final String subtitle;
		// No zone name clears the subtitle; otherwise the template receives rank then name, in
		// that order.
		if (mExtra.ZoneName == null) {
			subtitle = null;
		} else {
			subtitle = String.format(getString(R.string.activity_zones_queue), mExtra.ZoneRank, mExtra.ZoneName);
		}

		// setSupportActionBar ran in onCreate before the first call here, so the action bar is the
		// toolbar.
		getSupportActionBar().setSubtitle(subtitle);

		// A fresh adapter for every load; the resource id given here is not used by getView, which
		// inflates the row layout itself.
		final NeighbouringZoneArrayAdapter adapter = new NeighbouringZoneArrayAdapter(this, R.layout.activity_search_list, mExtra.NeighbouringZones);
		if (mFilter != null) {
			// The filter works asynchronously, so the unfiltered list may appear for a moment
			// first.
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
		// Created before the cancel, with the current order flag and the driver id of mExtra.
		final ZonesRequest request = new ZonesRequest(getDriverId(), mOrderByName);

		onZonesCancel();
		startProgress();
		mTaskZones = new TaskZones(this, mTaskZonesListener);
		mTaskZones.run(request);
	}

	private void onZonesDone(ZonesResult result) {
		// Progress is stopped in every case, before choosing success or failure.
		stopProgress();
		if (result.success)
			onZonesSuccess(result.response);
		else
			onZonesFailure(result.error);
	}

	/**
	 * No-op before the first attempt; exceptions from cancelling are ignored so a new task can
	 * still start.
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
		 * The message is kept in the arguments so it survives recreation; the dialog cannot be
		 * dismissed without pressing a button.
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
			// Cast to ActivityZonesOld so Retry can reach its private onZonesAttempt.
			final ActivityZonesOld activity = (ActivityZonesOld) getActivity();
			final String message = getArguments().getString("message");
			return new AlertDialog.Builder(getActivity()).setMessage(message)
			        .setPositiveButton(R.string.task_zones_failure_retry, new DialogInterface.OnClickListener() {
				        @Override
				        public void onClick(DialogInterface dialog, int which) {
					        // Retrying runs the full attempt again with the current order flag.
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
		// Fills the failure template with the error text and shows it tagged zones_failure.
		showDialogFragmentSafe(ZonesFailureDialogFragment.newInstance(String.format(getString(R.string.task_zones_failure_message), message)), "zones_failure");
	}

	private void onZonesSuccess(ZonesResponse response) {
		// The driver id is carried over from the old extra, so refreshes keep asking for the same
		// driver.
		mExtra = new ExtraActivityZones(response, getDriverId());
		onInit();
	}

    /**
     * mValues holds every zone; the adapter's own list holds only the rows matching the current
     * search.
     */
    public static class NeighbouringZoneArrayAdapter extends ArrayAdapter<NeighbouringZone> implements Filterable {

        /**
         * Name colour read on the first getView call, restored on rows that are neither queue nor
         * neighbouring.
         */
        ColorStateList mNameDefaultColor = null;
        private final ArrayList<NeighbouringZone> mValues;

        @SuppressWarnings({"WeakerAccess", "unused"})
        public NeighbouringZoneArrayAdapter(Context context, int resource, NeighbouringZone[] values) {
            super(context, resource);

            // Null gives an empty list; being a separate copy, it is untouched when publishResults
            // clears the shown rows.
            mValues = values == null ? new ArrayList<NeighbouringZone>() : new ArrayList<NeighbouringZone>(Arrays.asList(values));

            // Adding with notifications off makes the list refresh a single time at the end.
            setNotifyOnChange(false);
            for (NeighbouringZone value : mValues) {
                add(value);
            }
            setNotifyOnChange(true);
            notifyDataSetChanged();
        }

        @Override
        public int getPosition(NeighbouringZone value) {
            // Searches the shown rows, not mValues, comparing with equals; -1 if not found.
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
            // A recycled row keeps its old contents until the name, colour and length are all set
            // below.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.activity_zones_list_item, parent, false);
            }

            final TextView name = (TextView) convertView.findViewById(R.id.activity_zones_list_item_name);

            if (mNameDefaultColor == null) {
                mNameDefaultColor = name.getTextColors();
            }

            name.setText(value.Name);
            // Queue is checked first, so a zone flagged both ways shows in the accent colour.
            if (value.Queue) {
                name.setTextColor(ContextCompat.getColor(getContext(), R.color.accent));
            } else if (value.Neighbouring) {
                name.setTextColor(ContextCompat.getColor(getContext(), R.color.primary));
            } else {
                name.setTextColor(mNameDefaultColor);
            }

            final TextView length = (TextView) convertView.findViewById(R.id.activity_zones_list_item_length);
            // 0 shows the empty text, 1 the singular text, any other count the template formatted
            // with it, e.g. 7 yields the plural string with 7.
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

                    // Null or empty text restores every zone.
                    if (constraint == null || constraint.length() == 0) {
                        results.values = mValues;
                        results.count = mValues.size();
                    } else {

                        final ArrayList<NeighbouringZone> matches = new ArrayList<>();

                        // The query is lower-cased once with the device locale, then each zone's
                        // contains is asked about it.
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
                    // All rows are swapped in one batch with one notification; null results leave
                    // the list empty.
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
