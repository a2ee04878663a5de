/*
 * Shows a titled dialog with a search box above a filterable list, and reports the tapped entry to
 * a listener. Every change in the search box passes the whole current text to the adapter's
 * filter, which narrows the visible rows. The main constructor can put a nullItem at the top of
 * the list, asks for the soft keyboard, and scrolls to a preselected entry. The two shorter
 * constructors delegate to it with the default row layout. Tapping any row hands that row's item
 * to the listener and closes the dialog.
 */
package it.selbera.milanointaxi.taxi;

import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

public class DialogSearchList<T> extends Dialog {

    private final OnDialogSearchListSetListener<T> mSetListner;

    private final TextWatcher mSearchTextWatcher = new TextWatcher() {

        @Override
        public void afterTextChanged(Editable s) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        // Filters on each text change using the full current text rather than only the changed
        // part. An empty text brings back every row.
        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            ((DialogSearchListArrayAdapter) mListView.getAdapter()).getFilter()
                    .filter(s);
        }

    };

    private final AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // getItem reads from the currently filtered rows. So position refers to what the user
            // sees after searching, not to an index in the original values.
            @SuppressWarnings("unchecked")
            final T selected = (T) ((DialogSearchListArrayAdapter) parent.getAdapter())
                    .getItem(position);
            // The row is selected before the listener runs and the dialog closes.
            parent.setSelection(position);
            mSetListner.onSet(selected);
            DialogSearchList.this.dismiss();
        }

    };

    private final ListView mListView;
    private final EditText mSearch;

    public interface OnDialogSearchListSetListener<T> {

        public void onSet(T value);

    }

    public class DialogSearchListArrayAdapter extends ArrayAdapter<T> implements
            Filterable {

        public DialogSearchListArrayAdapter(Context context, int layout, T[] objects) {
            // The layout passed in must contain a view with id dialog_list_item_name, because the
            // adapter writes each item's text into that view.
            super(context, layout, R.id.dialog_list_item_name, objects);
        }

        /**
         * This list-based constructor is used when a nullItem has to be added in front of the
         * values.
         */
        public DialogSearchListArrayAdapter(Context context, int layout, ArrayList<T> items) {
            super(context, layout, R.id.dialog_list_item_name, items);
        }

        @Override
        public int getPosition(T item) {
            // Compares with equals across the rows the adapter currently holds and returns the
            // first match, or -1. In the constructor no filter has run yet, so this covers every
            // row.
            for (int i = 0; i < getCount(); i++) {
                if (getItem(i).equals(item)) {
                    return i;
                }
            }
            return -1;
        }

    }

    public DialogSearchList(Context context, String title, String description,
                            T selected, T[] values, OnDialogSearchListSetListener<T> setListner) {
        // Uses the defaults: no null entry and the standard list-item layout.
        this(context, title, description, selected, values, setListner, null, R.layout.dialog_list_item);
    }

    public DialogSearchList(Context context, String title, String description,
            T selected, T[] values, OnDialogSearchListSetListener<T> setListner, T nullItem) {
        // Same as above, but nullItem appears as the first row.
        this(context, title, description, selected, values, setListner, nullItem, R.layout.dialog_list_item);
    }

    @SuppressWarnings("unchecked")
    public DialogSearchList(Context context, String title, String description,
            T selected, T[] values, OnDialogSearchListSetListener<T> setListner, T nullItem, int layout) {
        super(context, R.style.App_Dialog);
        setContentView(R.layout.dialog_search_list);
        mSetListner = setListner;

        mListView = (ListView) findViewById(R.id.dialog_list_listview);
        mSearch = (EditText) findViewById(R.id.dialog_list_search);

        setTitle(title);
        ((TextView) findViewById(R.id.dialog_title)).setText(title);
        ((TextView) findViewById(R.id.dialog_list_description))
                .setText(description);

        mListView.setOnItemClickListener(mOnItemClickListener);
        final DialogSearchListArrayAdapter adapter;
        // With no nullItem, the values array goes straight to the adapter. Otherwise the array is
        // copied into a new list, so the caller's array stays unchanged. For example, values [A,
        // B] with nullItem N give the rows [N, A, B].
        if (nullItem == null) {
            adapter = new DialogSearchListArrayAdapter(context, layout, values);
        } else {
            final ArrayList<T> newValues = new ArrayList<T>(Arrays.asList(values));
            newValues.add(0, nullItem);
            adapter = new DialogSearchListArrayAdapter(context, layout, newValues);
        }
        mListView.setAdapter(adapter);
        mSearch.addTextChangedListener(mSearchTextWatcher);

        // Asks for the soft keyboard to be shown when the dialog appears, so the user can start
        // typing a search right away.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        // A null selected skips preselection. A selected value that matches no row throws
        // IllegalArgumentException from the constructor. When a nullItem is present, it can be
        // preselected like any other row.
        if (selected != null) {
            int index = adapter.getPosition(selected);
            if (index == -1) {
                throw new IllegalArgumentException();
            }
            mListView.setSelection(index);
        }
    }

}
