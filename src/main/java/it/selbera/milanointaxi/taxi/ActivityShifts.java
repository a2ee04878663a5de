/*
 * Shows a driver's shifts from a parcelable extra, lets the user narrow the list with a search
 * text and, after a confirm dialog, sends a request to set the tapped shift. A tap goes through
 * onShift and the confirm dialog to onShiftSetAttempt, whose background task reports to
 * onShiftSetDone. A success starts a shifts request, whose response replaces mExtra and rebuilds
 * the adapter through onInit. The dialogs call back into the activity and read the shared mShift,
 * and mFilter is reapplied whenever the adapter is rebuilt.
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

public class ActivityShifts extends ActivityMilanoInTaxi
{
	private ListView mListView;
	/**
	 * Data shown on screen; a successful refresh replaces it, and it is saved across recreation.
	 */
	private ExtraActivityShifts mExtra;
	/**
	 * Shift last tapped; set before the confirm dialog opens and read by onShiftSetAttempt for
	 * both the first attempt and any retry.
	 */
	private Shift mShift;

	private final AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			// The position refers to the filtered list, so the item is read from the adapter
			// rather than from mExtra.Shifts.
			onShift(((ShiftArrayAdapter)parent.getAdapter()).getItem(position));
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// After a recreation the extra is the one saved, which a refresh may have replaced.
		mExtra = savedInstanceState == null ? getIntent().getParcelableExtra("extra") : savedInstanceState.getParcelable("extra");
		// Without an extra the activity finishes before setting its content view, so mListView
		// stays null and no other method can be used.
		if (mExtra == null)
			finish();
		else
		{
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			setContentView(R.layout.activity_shifts);

			setTitle(R.string.activity_title);

			TextView textView = (TextView)findViewById(R.id.activity_search_title);
			textView.setText(R.string.activity_shifts_title);

			Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
			setSupportActionBar(toolbar);
			toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);

			mListView = (ListView)findViewById(R.id.activity_search_list_listview);
			mListView.setOnItemClickListener(mOnItemClickListener);
			// Restored before the dialog fragments come back, since their buttons call
			// onShiftSetAttempt, which reads mShift.Id.
			if (savedInstanceState != null)
				mShift = savedInstanceState.getParcelable("shift");
			onInit();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// The confirm and retry dialogs outlive a recreation, and so must the shift they act on.
		outState.putParcelable("shift", mShift);
		outState.putParcelable("extra", mExtra);
	}

	/**
	 * Last search text, or null until the user types; onInit reapplies it to every new adapter, so
	 * a refresh keeps the list narrowed.
	 */
	private String mFilter = null;

	/**
	 * Android's Filter works out the matches on a worker thread and publishes them later, so the
	 * list changes after this method returns.
	 */
	private void onFilter(String filter)
	{
		mFilter = filter;
		((ShiftArrayAdapter)mListView.getAdapter()).getFilter().filter(filter);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.activity_shifts, menu);

		MenuItem item = menu.findItem(R.id.action_search);

		final SearchView search = (SearchView)MenuItemCompat.getActionView(item);
		// Stops the keyboard from taking the whole screen in landscape and shows a Done action
		// key.
		search.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_ACTION_DONE);

		search.setOnQueryTextListener(new SearchView.OnQueryTextListener()
		{
			@Override
			public boolean onQueryTextChange(String newText)
			{
				onFilter(newText);
				return true;
			}

			@Override
			public boolean onQueryTextSubmit(String query)
			{
				// Submitting only hides the keyboard by dropping focus, because filtering has
				// already run on each text change.
				search.clearFocus();
				return true;
			}
		});
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == R.id.action_refresh)
		{
			onRefresh();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void onInit()
	{
		TextView textView = (TextView)findViewById(R.id.activity_shifts_name);
		textView.setText(mExtra.ShiftName);
		textView = (TextView)findViewById(R.id.activity_shifts_description);
		textView.setText(mExtra.ShiftDescription);
		ShiftArrayAdapter adapter = new ShiftArrayAdapter(this, R.layout.activity_search_list, mExtra.Shifts);
		// Example: the user typed "nig" and then refreshed; the new adapter is filtered by "nig"
		// before it is attached, so the rows don't flash unfiltered.
		if (mFilter != null)
			adapter.getFilter().filter(mFilter);
		mListView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}

	private int getDriverId()
	{
		return mExtra.DriverId;
	}

	private void onRefresh()
	{
		onShiftsAttempt();
	}

	private TaskShifts mTaskShifts;

	private void onShiftsAttempt()
	{
		// The request is built before cancelling so that it reads the current mExtra's driver id.
		ShiftsRequest request = new ShiftsRequest(getDriverId());

		// A running shifts task is cancelled first, so repeated refreshes don't stack up tasks.
		onShiftsCancel();

		startProgress();

		mTaskShifts = new TaskShifts(this, mTaskShiftsListener);
		mTaskShifts.run(request);
	}

	protected TaskShifts.TaskShiftsListener mTaskShiftsListener = new TaskShifts.TaskShiftsListener()
	{
		@Override
		public void onDone(final ShiftsResult result)
		{
			onShiftsDone(result);
		}
	};

	private void onShiftsDone(ShiftsResult result)
	{
		// Progress is stopped in both outcomes, matching the startProgress in onShiftsAttempt.
		stopProgress();
		if (result.success)
			onShiftsSuccess(result.response);
		else
			onShiftsFailure(result.error);

	}

	private void onShiftsCancel()
	{
		if (mTaskShifts != null)
		{
			// Errors while cancelling are ignored, and the old reference stays until the next task
			// replaces it.
			try
			{
				mTaskShifts.cancel(true);
			}
			catch (Exception e)
			{
			}
		}
	}

	private void onShiftsFailure(String error)
	{
		// The task's error text is put into the failure message; the dialog's retry button calls
		// onShiftsAttempt again.
		showDialogFragmentSafe(ShiftsFailureDialogFragment.newInstance(String.format(getString(R.string.task_shifts_failure_message), error)), "shifts_failure");
	}

	private void onShiftsSuccess(ShiftsResponse response)
	{
		// The new extra is built from the response with the same driver id, so later requests
		// still go to the same driver.
		mExtra = new ExtraActivityShifts(response, getDriverId());
		onInit();
	}

	private void onShift(Shift shift)
	{
		mShift = shift;
		onShiftSet();
	}

	private void onShiftSet()
	{
		// The confirm text names the current shift from mExtra and the tapped one from mShift.
		showDialogFragmentSafe(ShiftSetConfirmDialogFragment.newInstance(String.format(getString(R.string.activity_shifts_shiftset_confirm_message), mExtra.ShiftName, mShift.Name)), "shiftset_confirm");
	}

	private TaskShiftSet mTaskShiftSet;

	private void onShiftSetAttempt()
	{
		// mShift must already be set, either by a tap or from saved state, or this line fails.
		ShiftSetRequest request = new ShiftSetRequest(getDriverId(), mShift.Id);

		onShiftSetCancel();

		startProgress();

		mTaskShiftSet = new TaskShiftSet(this, mTaskShiftSetListener);
		mTaskShiftSet.run(request);
	}

	protected TaskShiftSet.TaskShiftSetListener mTaskShiftSetListener = new TaskShiftSet.TaskShiftSetListener()
	{
		@Override
		public void onDone(final ShiftSetResult result)
		{
			onShiftSetDone(result);
		}
	};

	private void onShiftSetDone(ShiftSetResult result)
	{
		stopProgress();
		if (result.success)
			onShiftSetSuccess(result.response);
		else
			onShiftSetFailure(result.error);
	}

	private void onShiftSetCancel()
	{
		if (mTaskShiftSet != null)
		{
			try
			{
				mTaskShiftSet.cancel(true);
			}
			catch (Exception e)
			{
			}
		}
	}

	private void onShiftSetFailure(String error)
	{
		showDialogFragmentSafe(ShiftSetFailureDialogFragment.newInstance(String.format(getString(R.string.task_shiftset_failure_message), error)), "shiftset_failure");
	}

	private void onShiftSetSuccess(ShiftSetResponse response)
	{
		// The response content is not used; reloading the list shows the state after the change.
		onRefresh();
	}

	private void onDone(int resultCode)
	{
		Intent intent = new Intent();
		// Back and done both return the current shift name and forced flag from mExtra, which
		// after a refresh reflect the reloaded data; only the result code differs.
		intent.putExtra("extra", new ShiftData(mExtra.ShiftName, mExtra.ShiftForced));
		setResult(resultCode, intent);
		finish();
	}

	@Override
	protected void onBack()
	{
		onDone(Activity.RESULT_CANCELED);
	}

	@Override
	protected void onDone()
	{
		onDone(Activity.RESULT_OK);
	}

	/**
	 * mValues keeps every shift given to the constructor, while the ArrayAdapter's own list holds
	 * only the rows that pass the current filter.
	 */
	public static class ShiftArrayAdapter extends ArrayAdapter<Shift> implements Filterable
	{
		private final ArrayList<Shift> mValues;
		ColorStateList mNameDefaultColor = null;

		public ShiftArrayAdapter(Context context, int textViewResourceId, Shift[] values)
		{
			super(context, textViewResourceId);
			// A null array gives an empty list rather than an error.
			mValues = values == null ? new ArrayList<Shift>() : new ArrayList<>(Arrays.asList(values));
			// Notification is off during the bulk add, so the list is told of the change once
			// instead of once per shift.
			setNotifyOnChange(false);
			for (Shift value : mValues)
				add(value);
			setNotifyOnChange(true);
			notifyDataSetChanged();
		}

		@Override
		public int getPosition(Shift item)
		{
			// Linear search with equals over the rows now shown, so a shift hidden by the filter
			// gives INVALID_POSITION.
			for (int i = 0; i < getCount(); i++)
				if (getItem(i).equals(item)) return i;
			return AdapterView.INVALID_POSITION;
		}

		public String getString(int r)
		{
			return getContext().getString(r);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			Shift value = getItem(position);

			LayoutInflater inflater = LayoutInflater.from(getContext());
			// A recycled row is reused, and a new row is inflated only when there is none.
			if (convertView == null)
				convertView = inflater.inflate(R.layout.activity_shifts_list_item, parent, false);

			TextView name = (TextView)convertView.findViewById(R.id.activity_shifts_list_item_name);
			// The normal colour is taken from the first row, so a recycled row that was painted in
			// the accent colour can be set back.
			if (mNameDefaultColor == null)
				mNameDefaultColor = name.getTextColors();
			name.setText(value.Name);
			// Shifts marked Default are shown in the accent colour.
			if (value.Default)
				name.setTextColor(ContextCompat.getColor(getContext(), R.color.accent));
			else
				name.setTextColor(mNameDefaultColor);

			TextView description = (TextView)convertView.findViewById(R.id.activity_shifts_list_item_description);
			description.setText(value.Description);

			return convertView;
		}

		// One filter for all searches, so that a newer text cancels the pass of an older one.
		private Filter mFilter;

		@Override
		public Filter getFilter()
		{
			if (mFilter == null) mFilter = new Filter()
			{
				@Override
				protected FilterResults performFiltering(CharSequence constraint)
				{
					FilterResults results = new FilterResults();
					// An empty or null text gives back the full list itself rather than a copy.
					if ((constraint == null) || (constraint.length() == 0))
					{
						results.values = mValues;
						results.count = mValues.size();
					}
					else
					{
						ArrayList<Shift> filteredValues = new ArrayList<>();
						// The text is lowercased with the default locale and passed to
						// Shift.contains, which decides what counts as a match.
						String filterText = constraint.toString().toLowerCase(Locale.getDefault());
						for (Shift value : mValues)
							if (value.contains(filterText))
								filteredValues.add(value);
						results.values = filteredValues;
						results.count = filteredValues.size();
					}
					return results;
				}

				@Override
				protected void publishResults(CharSequence constraint, FilterResults results)
				{
					// The rows are replaced with notification off, then the list is told once, so
					// it never redraws half filled.
					setNotifyOnChange(false);
					clear();
					if (results != null)
						for (Shift value : (List<Shift>)results.values)
							add(value);
					setNotifyOnChange(true);
					notifyDataSetChanged();
				}
			};
			return mFilter;
		}
	}

	/**
	 * Error dialog for a failed list load; the message travels in the arguments, so it survives
	 * recreation.
	 */
	public static class ShiftsFailureDialogFragment extends DialogFragment
	{
		public static ShiftsFailureDialogFragment newInstance(String message)
		{
			ShiftsFailureDialogFragment f = new ShiftsFailureDialogFragment();
			Bundle args = new Bundle();
			args.putString("message", message);
			f.setArguments(args);
			// Not cancelable, so the dialog closes only through one of its buttons.
			f.setCancelable(false);
			return f;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState)
		{
			// The host is cast to ActivityShifts, so this fragment works only when shown by that
			// activity.
			final ActivityShifts activity = (ActivityShifts)getActivity();
			String message = getArguments().getString("message");
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(message);
			builder.setPositiveButton(R.string.task_shifts_failure_retry, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					activity.onShiftsAttempt();
				}
			});
			// Cancel does nothing more, and the list keeps the data it had.
			builder.setNegativeButton(R.string.task_shifts_failure_cancel, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
				}
			});
			return builder.create();
		}
	}

	public static class ShiftSetConfirmDialogFragment extends DialogFragment
	{
		public static ShiftSetConfirmDialogFragment newInstance(String message)
		{
			ShiftSetConfirmDialogFragment f = new ShiftSetConfirmDialogFragment();
			Bundle args = new Bundle();
			args.putString("message", message);
			f.setArguments(args);
			// The user must choose a button; touching outside or pressing back does not close the
			// dialog.
			f.setCancelable(false);
			return f;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState)
		{
			final ActivityShifts activity = (ActivityShifts)getActivity();
			String message = getArguments().getString("message");
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(message);
			builder.setPositiveButton(R.string.activity_shifts_shiftset_confirm_confirm, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// Confirming starts the set request for the shift held in mShift.
					activity.onShiftSetAttempt();
				}
			});
			builder.setNegativeButton(R.string.activity_shifts_shiftset_confirm_cancel, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
				}
			});
			return builder.create();
		}
	}

	public static class ShiftSetFailureDialogFragment extends DialogFragment
	{
		public static ShiftSetFailureDialogFragment newInstance(String message)
		{
			ShiftSetFailureDialogFragment f = new ShiftSetFailureDialogFragment();
			Bundle args = new Bundle();
			args.putString("message", message);
			f.setArguments(args);
			f.setCancelable(false);
			return f;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState)
		{
			final ActivityShifts activity = (ActivityShifts)getActivity();
			String message = getArguments().getString("message");
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(message);
			builder.setPositiveButton(R.string.task_shiftset_failure_retry, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// Retry sends the same shift again, because mShift has not changed since the
					// tap.
					activity.onShiftSetAttempt();
				}
			});
			builder.setNegativeButton(R.string.task_shiftset_failure_cancel, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
				}
			});
			return builder.create();
		}
	}
}
