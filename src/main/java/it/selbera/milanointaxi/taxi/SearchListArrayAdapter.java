/*
 * Keeps the full item list apart from the rows on screen and narrows the rows by a
 * case-insensitive substring match on each item's toString. An optional null value is pinned as
 * the first row after construction and after every filter pass, so filtering never removes it. The
 * constructor and publishResults both refill the adapter with change notifications off, then send
 * one notification at the end.
 */
package it.selbera.milanointaxi.taxi;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class SearchListArrayAdapter<T> extends ArrayAdapter<T> implements Filterable {
    private final T mNullValue;
    /**
     * The unfiltered items; filtering only reads this list, while the adapter's own list holds the
     * rows on screen.
     */
    private final ArrayList<T> mValues;

    public SearchListArrayAdapter(Context context, int textViewResourceId, T[] objects, T nullValue) {
        // No objects are passed here because they are added below, after the null value.
        super(context, textViewResourceId, R.id.activity_search_list_item_name);

        mValues = objects == null ? new ArrayList<T>() : new ArrayList<>(Arrays.asList(objects));
        mNullValue = nullValue;

        // Notifications stay off while adding, so the list is not redrawn once per item; a single
        // notifyDataSetChanged follows.
        setNotifyOnChange(false);
        if (mNullValue != null)
            add(mNullValue);
        for (T obj : mValues)
            add(obj);
        setNotifyOnChange(true);
        notifyDataSetChanged();
    }

    /**
     * Searches the rows on screen, not mValues, so the index matches the list position (the null
     * value, when set, is at 0); returns -1 when no row is equal.
     */
    public int getPosition(T value) {
        for(int i = 0; i < getCount(); i++)
            if (getItem(i).equals(value))
                return i;
        return -1;
    }

    // One filter for all searches, so that a newer text cancels the pass of an older one.
    private Filter mFilter;

    public Filter getFilter() {
        if (mFilter == null) mFilter = new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                if (constraint == null || constraint.length() == 0) {
                    results.values = mValues;
                    results.count = mValues.size();
                }
                else {
                    ArrayList<T> elements = new ArrayList<>();
                    // Both sides are lowered with the default locale, so "du" matches "Duomo" and
                    // "Piazza del Duomo".
                    String filter = constraint.toString().toLowerCase(Locale.getDefault());
                    for(T item : mValues)
                        if (item.toString().toLowerCase(Locale.getDefault()).contains(filter))
                            elements.add(item);
                    results.values = elements;
                    results.count = elements.size();
                }
                return results;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                setNotifyOnChange(false);
                clear();
                if (mNullValue != null)
                    add(mNullValue);
                // With null results only the null value row, if any, remains.
                if (results != null)
                    for(T obj: (List<T>)results.values)
                        add(obj);
                setNotifyOnChange(true);
                notifyDataSetChanged();
            }
        };
        return mFilter;
    }
}
