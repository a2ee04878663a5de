/*
 * Shows a driver's shifts in a searchable list, lets the driver pick one, and returns the shift
 * group name and forced flag to the caller. The data arrives as a parcelable extra, and onInit
 * binds it to the title, subtitle and list; TaskShifts can reload it from the server. Tapping a
 * row stores the shift in mShift, asks for confirmation, then sends it with TaskShiftSet, and a
 * successful set starts a reload. Each network step calls startProgress before running its task
 * and stopProgress in its done handler, and reports failures through retry dialogs that cannot be
 * cancelled. The search text is kept in mFilter so onInit can apply it again after the list is
 * rebuilt.
 */
package it.selbera.milanointaxi.taxi;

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

import it.selbera.milanointaxi.taxi.api.Shift;
import it.selbera.milanointaxi.taxi.api.ShiftSetRequest;
import it.selbera.milanointaxi.taxi.api.ShiftSetResponse;
import it.selbera.milanointaxi.taxi.api.ShiftSetResult;
import it.selbera.milanointaxi.taxi.api.ShiftsRequest;
import it.selbera.milanointaxi.taxi.api.ShiftsResponse;
import it.selbera.milanointaxi.taxi.api.ShiftsResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class ActivityShiftsOld extends ActivityMilanoInTaxi {
	
	// Data
	private ExtraActivityShifts mExtra;
    /**
     * Shift the user last tapped. It is saved across recreation so the confirm and retry dialogs,
     * which call back into the activity, still send the same shift id.
     */
    private Shift mShift;
	
    // Views
    private ListView mListView;
    
    private final AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(final AdapterView<?> adapterView, final View view, final int i, final long l) {
            ShiftArrayAdapter adapter = (ShiftArrayAdapter)adapterView.getAdapter();
            // The click position indexes the adapter's current, possibly filtered, items, so
            // getItem returns the row that was actually shown.
            onShift(adapter.getItem(i));
        }
    };
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// A recreated activity prefers the saved copy, because a refresh replaces mExtra with
		// server data that the launching intent does not hold.
		mExtra = savedInstanceState == null ? getIntent().getParcelableExtra("extra") : savedInstanceState.getParcelable("extra");
		// With no extra there is nothing to show, so the activity closes before any view is built.
		if (mExtra == null) { finish(); return; }
			
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_search_list);
		
		setTitle(R.string.activity_shifts_title);
		
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
		
        mListView = (ListView)findViewById(R.id.activity_search_list_listview);
        mListView.setOnItemClickListener(mOnItemClickListener);
        if (savedInstanceState != null) mShift = savedInstanceState.getParcelable("shift");
        
		// onInit reads mListView, so it must run after the list view is found and wired.
		onInit();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("shift", mShift);
		outState.putParcelable("extra", mExtra);
	}
	
	/**
	 * Last search text, or null before any search; onInit applies it again when a refresh builds a
	 * new adapter.
	 */
	private String mFilter = null;
	private void onFilter(String filter) {
		mFilter = filter;
		ShiftArrayAdapter adapter = (ShiftArrayAdapter)mListView.getAdapter();
		// The adapter filters asynchronously, and the list only changes when publishResults runs.
		adapter.getFilter().filter(filter);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_shifts, menu);
		
		final SearchView search = (SearchView)MenuItemCompat.getActionView(menu.findItem(R.id.action_search));
		// DONE as the keyboard action, with no fullscreen extract UI, keeps the list visible while
		// typing.
		search.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				// The list is already filtered on every keystroke, so submitting only drops focus
				// from the search field.
				search.clearFocus();
				return true;
			}
			@Override
			public boolean onQueryTextChange(String filter) {
				onFilter(filter);
				return true;
			}
		});
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_refresh: onRefresh(); return true;
		default: return super.onOptionsItemSelected(item);
		}
	}
	
	private void onInit() {
		// Falls back to the generic title when the extra has no shift name.
		setTitle(mExtra.ShiftName == null ? getString(R.string.activity_shifts_title) : mExtra.ShiftName);
		
		String subTitle = mExtra.ShiftDescription == null ? null : mExtra.ShiftDescription;
		getSupportActionBar().setSubtitle(subTitle);
		
		// Create the adapter to convert the array to views
		ShiftArrayAdapter adapter = new ShiftArrayAdapter(ActivityShiftsOld.this, R.layout.activity_search_list, mExtra.Shifts);
        // The pending filter starts before the adapter is attached; once published, its results
        // replace the full list.
        if (mFilter != null) adapter.getFilter().filter(mFilter);
		// Attach the adapter to a ListView
        mListView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
	}
	
	private int getDriverId() {
	    return mExtra.DriverId;
	}
    // Refresh
    private void onRefresh() {
    	onShiftsAttempt();
    }

	// Shifts
	private TaskShifts mTaskShifts;
	protected TaskShifts.TaskShiftsListener mTaskShiftsListener = new TaskShifts.TaskShiftsListener() {
		public void onDone(ShiftsResult result) {
			onShiftsDone(result);
		}
	};
	private void onShiftsAttempt() {
		// The request takes the current driver id. Any earlier fetch is cancelled before progress
		// starts and the new task runs.
		ShiftsRequest request = new ShiftsRequest(getDriverId());
		onShiftsCancel();
		startProgress();
		mTaskShifts = new TaskShifts(this, mTaskShiftsListener);
		mTaskShifts.run(request);
	}
	private void onShiftsDone(ShiftsResult result) {
		stopProgress();
		// stopProgress runs first so the indicator ends on both the success and the failure path.
		if (result.success) onShiftsSuccess(result.response);
		else onShiftsFailure(result.error);
	}
	private void onShiftsCancel() {
		// Exceptions from cancelling are swallowed, so an old task cannot stop a new attempt from
		// starting.
		if (mTaskShifts != null) try { mTaskShifts.cancel(true); } catch (Exception x) {}
	}
	private void onShiftsFailure(String error) {
		showDialogFragmentSafe(ShiftsFailureDialogFragment.newInstance(
				String.format(getString(R.string.task_shifts_failure_message), error)), "shifts_failure");
	}
	private void onShiftsSuccess(ShiftsResponse response) {
		// The response replaces the whole extra but keeps the same driver id; onInit then rebinds
		// the title, subtitle and list.
		mExtra = new ExtraActivityShifts(response, getDriverId());
		onInit();
	}
	/**
	 * The message travels in the arguments bundle, so the dialog is rebuilt after recreation. It
	 * cannot be cancelled, so the user must pick retry or cancel.
	 */
	public static class ShiftsFailureDialogFragment extends DialogFragment {
		public static ShiftsFailureDialogFragment newInstance(String message) {
			ShiftsFailureDialogFragment f = new ShiftsFailureDialogFragment();
	        Bundle args = new Bundle();
	        args.putString("message", message);
	        f.setArguments(args);
	        f.setCancelable(false);
	        return f;
	    }
		@Override
	    public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Retry calls back into the host activity, so this fragment only works when shown from
			// ActivityShiftsOld.
			final ActivityShiftsOld activity = (ActivityShiftsOld)getActivity();
			String message = getArguments().getString("message");
	        return new AlertDialog.Builder(getActivity())
	                .setMessage(message)
	                .setPositiveButton(R.string.task_shifts_failure_retry,
	                		new DialogInterface.OnClickListener() {
	                	@Override
	                    public void onClick(DialogInterface dialog, int whichButton) {
	                        activity.onShiftsAttempt();
	                    }
	                })
	                .setNegativeButton(R.string.task_shifts_failure_cancel,
	                		new DialogInterface.OnClickListener() {
	                	@Override
	                    public void onClick(DialogInterface dialog, int whichButton) {
	                        
	                    }
	                })
	                .create();
	    }
	}
	
	// Set
	private void onShift(Shift shift) {
        mShift = shift;
        onShiftSet();
    }
    private void onShiftSet() {
    	// The confirm message is built from the shift group name in the extra and the chosen
    	// shift's name.
    	showDialogFragmentSafe(ShiftSetConfirmDialogFragment.newInstance(
    			String.format(getString(R.string.activity_shifts_shiftset_confirm_message), mExtra.ShiftName, mShift.Name)), "shiftset_confirm");
    }
    /**
     * mShift must already be set, by onShift or from saved state, because its Id goes into the
     * request.
     */
    private void onShiftSetAttempt() {
    	// Create the request
        ShiftSetRequest request = new ShiftSetRequest(getDriverId(), mShift.Id);
        // Cancel pending request
        onShiftSetCancel();
        // Start progress bar
        startProgress();
        // Start async task
        mTaskShiftSet = new TaskShiftSet(this, mTaskShiftSetListener);
        mTaskShiftSet.run(request);
    }
    protected TaskShiftSet.TaskShiftSetListener mTaskShiftSetListener = new TaskShiftSet.TaskShiftSetListener() {
		@Override public void onDone(ShiftSetResult result) { onShiftSetDone(result); }
	};
    private TaskShiftSet mTaskShiftSet;
    private void onShiftSetDone(ShiftSetResult result) {
    	stopProgress();
        if (result.success) onShiftSetSuccess(result.response);
        else onShiftSetFailure(result.error);
    }
    private void onShiftSetFailure(String error) {
		showDialogFragmentSafe(ShiftSetFailureDialogFragment.newInstance(
				String.format(getString(R.string.task_shiftset_failure_message), error)), "shiftset_failure");
	}
    private void onShiftSetCancel() {
		// Exceptions from cancelling are ignored, just as for the shifts fetch.
		if (mTaskShiftSet != null) try { mTaskShiftSet.cancel(true); } catch (Exception x) {}
	}
    private void onShiftSetSuccess(ShiftSetResponse response) {
    	// After the server accepts the change, the list is fetched again so it reflects the
    	// server's state.
    	onRefresh();
    }
    public static class ShiftSetFailureDialogFragment extends DialogFragment {
		public static ShiftSetFailureDialogFragment newInstance(String message) {
			ShiftSetFailureDialogFragment f = new ShiftSetFailureDialogFragment();
	        Bundle args = new Bundle();
	        args.putString("message", message);
	        f.setArguments(args);
	        f.setCancelable(false);
	        return f;
	    }
		@Override
	    public Dialog onCreateDialog(Bundle savedInstanceState) {
			final ActivityShiftsOld activity = (ActivityShiftsOld)getActivity();
			String message = getArguments().getString("message");
	        return new AlertDialog.Builder(getActivity())
	                .setMessage(message)
	                .setPositiveButton(R.string.task_shiftset_failure_retry,
	                		new DialogInterface.OnClickListener() {
	                	@Override
	                    public void onClick(DialogInterface dialog, int whichButton) {
	                        activity.onShiftSetAttempt();
	                    }
	                })
	                .setNegativeButton(R.string.task_shiftset_failure_cancel,
	                		new DialogInterface.OnClickListener() {
	                	@Override
	                    public void onClick(DialogInterface dialog, int whichButton) {
	                        
	                    }
	                })
	                .create();
	    }
	}
    /**
     * The positive button sends mShift through onShiftSetAttempt; the negative button only closes
     * the dialog.
     */
    public static class ShiftSetConfirmDialogFragment extends DialogFragment {
		public static ShiftSetConfirmDialogFragment newInstance(String message) {
			ShiftSetConfirmDialogFragment f = new ShiftSetConfirmDialogFragment();
	        Bundle args = new Bundle();
	        args.putString("message", message);
	        f.setArguments(args);
	        f.setCancelable(false);
	        return f;
	    }
		@Override
	    public Dialog onCreateDialog(Bundle savedInstanceState) {
			final ActivityShiftsOld activity = (ActivityShiftsOld)getActivity();
			String message = getArguments().getString("message");
	        return new AlertDialog.Builder(getActivity())
	                .setMessage(message)
	                .setPositiveButton(R.string.activity_shifts_shiftset_confirm_confirm,
	                		new DialogInterface.OnClickListener() {
	                	@Override
	                    public void onClick(DialogInterface dialog, int whichButton) {
	                        activity.onShiftSetAttempt();
	                    }
	                })
	                .setNegativeButton(R.string.activity_shifts_shiftset_confirm_cancel,
	                		new DialogInterface.OnClickListener() {
	                	@Override
	                    public void onClick(DialogInterface dialog, int whichButton) {
	                        
	                    }
	                })
	                .create();
	    }
	}

	private void onDone(int resultCode) {
	    Intent result = new Intent();
	    // The caller receives the shift name and forced flag whether the result is OK or
	    // cancelled.
	    result.putExtra("extra", new ShiftData(mExtra.ShiftName, mExtra.ShiftForced));
	    setResult(resultCode, result);
		finish();
	}
	@Override
	protected void onBack() {
	    onDone(RESULT_CANCELED);
	}
	@Override
	protected void onDone() {
	    onDone(RESULT_OK);
	}
	
	/**
	 * Keeps the full list in mValues and shows a filtered copy in the ArrayAdapter's own storage.
	 * The two must stay separate because publishResults clears the adapter before refilling it.
	 */
	public static class ShiftArrayAdapter extends ArrayAdapter<Shift> implements Filterable {
		
		// Data
	    private final ArrayList<Shift> mValues;
	    
	    // UI
	    ColorStateList mNameDefaultColor = null;
	    
		public ShiftArrayAdapter(Context context, int textViewResourceId, Shift[] objects) {
			super(context, textViewResourceId);
			// A null array gives an empty list. The copy means later changes to the caller's array
			// do not reach the adapter.
			mValues = objects == null ? new ArrayList<Shift>() : new ArrayList<>(Arrays.asList(objects));
	        // Notifications are off during the bulk add, so one notifyDataSetChanged follows
	        // instead of one per item.
	        setNotifyOnChange(false);
	        for (Shift object : mValues) { add(object); }
	        setNotifyOnChange(true);
	        notifyDataSetChanged();
		}
		
		// Position
	    @Override
	    public int getPosition(Shift item) {
	        // Linear search with Shift.equals over the visible items only, so it returns -1 for a
	        // shift hidden by the current filter.
	        int itemCount = getCount();
	        for (int i = 0; i < itemCount; i++) {
	        	Shift otherItem = getItem(i);
	        	if (otherItem.equals(item)) return i;
	        }
	        return -1;
	    }
	    
	    // Text
	 	public String getString(int resId) {
	 		return getContext().getString(resId);
	 	}
		
	    // View
	    @Override
		public View getView(int position, View convertView, ViewGroup parent) {
	        
	    	// Item
	    	Shift item = getItem(position);
			
			// View
			LayoutInflater layoutInflater = LayoutInflater.from(getContext());
			View listItem = convertView;
			// Only a null convertView inflates a new row; recycled rows are reused.
			if (listItem == null) listItem = layoutInflater.inflate(R.layout.activity_shifts_list_item, parent, false);
			
			// Name
			TextView name = (TextView)listItem.findViewById(R.id.activity_shifts_list_item_name);
			// The colour is taken from the first row before any setTextColor call, so it holds the
			// layout's colour and can restore recycled rows that were accented.
			if (mNameDefaultColor == null) mNameDefaultColor = name.getTextColors();
			name.setText(item.Name);
			// Rows for default shifts are drawn in the accent colour.
			if (item.Default) name.setTextColor(ContextCompat.getColor(getContext(), R.color.accent));
			else name.setTextColor(mNameDefaultColor);
			
			// Description
			TextView description = (TextView)listItem.findViewById(R.id.activity_shifts_list_item_description);
			description.setText(item.Description);
			
			return listItem;
	    }
	    
		// One filter for all searches, so that a newer text cancels the pass of an older one.
		private Filter mFilter;

	    @Override
		public Filter getFilter() {
		    if (mFilter == null) mFilter = new Filter() {
		        @Override
		        protected FilterResults performFiltering(CharSequence constraint) {
		            FilterResults oReturn = new FilterResults();
		            
		            // Null or empty text returns mValues itself, so clearing the search shows
		            // every shift again.
		            if (constraint == null || constraint.length() == 0) {
		                oReturn.values = mValues;
		                oReturn.count = mValues.size();
		            } else {
		                List<Shift> filtered = new ArrayList<>();
		                
		                // The text is lower-cased with the default locale before matching, so
		                // typing "Night" passes "night" to Shift.contains.
		                constraint = constraint.toString().toLowerCase(Locale.getDefault());
		                
		                for (Shift item : mValues) {
		                	if (item.contains(constraint.toString())) filtered.add(item);
		                }

		                oReturn.values = filtered;
		                oReturn.count = filtered.size();
		            }
		            
		            return oReturn;
		        }
		        
		        @Override
		        protected void publishResults(CharSequence sequence, FilterResults filterResults) {
		        	
		        	// This runs on the UI thread. Items are added with notifications off, and a
		        	// null result leaves the list empty.
		        	setNotifyOnChange(false);
		        	clear();
		        	if (filterResults != null) {
		        		for (Shift item : ((List<Shift>)filterResults.values)) add(item);
		        	}
		        	setNotifyOnChange(true);
		        	notifyDataSetChanged();
		        }
		    };
		    return mFilter;
		}
	}
	
}
