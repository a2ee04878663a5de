/*
 * An ArrayAdapter whose filter keeps the items whose toString contains every whitespace-separated
 * word of the query, in any order and ignoring case. The full item list is kept apart in mValues,
 * so each filtering pass starts from all items rather than from the subset currently shown.
 * Results replace the adapter contents in one batch.
 */
package it.selbera.milanointaxi.taxi;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class ContainsFilterArrayAdapter<T>  extends ArrayAdapter<T>
{
    private final Filter mFilter;
    private final List<T> mValues;

    /**
     * Items are added with notifications paused, and a single notifyDataSetChanged follows, rather
     * than one notification per add.
     */
    public ContainsFilterArrayAdapter(Context activity, int resource, int textViewResourceId, T[] values)
    {
        super(activity, resource, textViewResourceId);

        mValues = Arrays.asList(values);
        setNotifyOnChange(false);
        for (T obj : mValues) {
            this.add(obj);
        }
        setNotifyOnChange(true);
        this.notifyDataSetChanged();

        mFilter = new Filter() {

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();

                // A null or empty query restores the complete list.
                if (constraint == null || constraint.length() == 0) {
                    results.values = mValues;
                    results.count = mValues.size();
                } else {
                    ArrayList<T> filteredList = new ArrayList<>();

                    String searchString = constraint.toString().toLowerCase(Locale.getDefault());
                    // Example: the query "via ros" gives the tokens via and ros, so "Via Rossini"
                    // matches and "Via Verdi" does not.
                    String[] searchTokens = searchString.split("\\s+");
                    int searchTokensCount = searchTokens.length;

                    for(T val : mValues)
                    {
                        String valString = val.toString().toLowerCase(Locale.getDefault());

                        boolean add = true;
                        // The loop stops at the first token the item lacks.
                        for(int i = 0 ; add && (i < searchTokensCount) ; i++ )
                        {
                            add = valString.contains(searchTokens[i]);
                        }

                        if (add)
                        {
                            filteredList.add(val);
                        }
                    }

                    results.values = filteredList;
                    results.count = filteredList.size();
                }
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {

                setNotifyOnChange(false);
                clear();
                if (results != null)
                {
                    for (T obj : (List<T>) results.values)
                    {
                        add(obj);
                    }
                }
                setNotifyOnChange(true);
                notifyDataSetChanged();
            }
        };
    }

    @Override
    public Filter getFilter()
    {
        return mFilter;
    }
}
