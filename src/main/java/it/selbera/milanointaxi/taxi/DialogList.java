/*
 * A dialog showing a title, a description and a list of items. Tapping an item passes it to the
 * listener and, unless setAutoDismiss(false) was called, closes the dialog. Some constructors
 * build a DialogListArrayAdapter from an array, optionally with an extra item placed first; every
 * constructor ends in the one that takes an adapter. A preselected item must be in the adapter, or
 * construction throws.
 */
package it.selbera.milanointaxi.taxi;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

public class DialogList<T> extends Dialog
{
    private final ListView mListView;
    private final OnDialogListSetListener<T> mSetListner;

    private boolean mAutoDismiss;

    public interface OnDialogListSetListener<T>{
        void onSet(T value);
    }

    /**
     * Reads the tapped item from the adapter rather than from the original array, so the extra
     * item and any adapter passed in are handled the same way.
     */
    private final AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        T value = (T)((ArrayAdapter)parent.getAdapter()).getItem(position);

        parent.setSelection(position);
        mSetListner.onSet(value);
        if (mAutoDismiss)
        {
            dismiss();
        }
        }
    };

    /**
     * Uses the default row layout and no extra item.
     */
    public DialogList(Context context, String title, String description, T selectedItem, T[] items, OnDialogListSetListener<T> setListner)
    {
       this(context, title, description, selectedItem, items, setListner, null, R.layout.dialog_list_item);
    }

    public DialogList(Context context, String title, String description, T selectedItem, T[] items, OnDialogListSetListener<T> setListner, T extraItem)
    {
        this(context, title, description, selectedItem, items, setListner, extraItem, R.layout.dialog_list_item);
    }

    public DialogList(Context context, String title, String description, T selectedItem, T[] items, OnDialogListSetListener<T> setListner, T extraItem, int resource)
    {
        this(context, title, description, selectedItem, BuildAdapter(context, items, extraItem, resource), setListner);
    }

    public DialogList(Context context, String title, String description, T selectedItem, ArrayAdapter<T> adapter, OnDialogListSetListener<T> setListner)
    {
        super(context, R.style.App_Dialog);
        setContentView(R.layout.dialog_list);
        mAutoDismiss = true;

        mSetListner = setListner;

        mListView = (ListView)findViewById(R.id.dialog_list_listview);

        setTitle(title);

        ((TextView)findViewById(R.id.dialog_title)).setText(title);
        ((TextView)findViewById(R.id.dialog_list_description)).setText(description);

        mListView.setOnItemClickListener(mOnItemClickListener);
        mListView.setAdapter(adapter);

        // Throws IllegalArgumentException when selectedItem is not found in the adapter by equals.
        if(selectedItem != null)
        {
            int position = adapter.getPosition(selectedItem);

            if (position == -1)
                throw new IllegalArgumentException();

            mListView.setSelection(position);
        }
    }

    /**
     * With an extra item, the array is copied into a new list and the extra item is inserted at
     * index 0; for example, items [A, B] with extra X give [X, A, B].
     */
    private static <T> ArrayAdapter<T> BuildAdapter(Context context, T[] items, T extraItem, int resource)
    {
        ArrayAdapter<T> adapter;

        if (extraItem == null)
        {
            adapter = new DialogListArrayAdapter<>(context, resource, items);
        }
        else
        {
            ArrayList<T> extendedItems = new ArrayList<T>(Arrays.asList(items));
            extendedItems.add(0, extraItem);
            adapter = new DialogListArrayAdapter<>(context, resource, extendedItems);
        }

        return adapter;
    }

    /**
     * Read at tap time, so a change applies from the next tap; the listener runs either way.
     */
    public void setAutoDismiss(boolean value)
    {
        mAutoDismiss = value;
    }


    /**
     * Binds each item's text to the dialog_list_item_name view inside the given row layout.
     */
    public static class DialogListArrayAdapter<T> extends ArrayAdapter<T>
    {
        public DialogListArrayAdapter(Context context, int resource, T[] items)
        {
            super(context, resource, R.id.dialog_list_item_name, items);
        }

        public DialogListArrayAdapter(Context context, int resource, ArrayList<T> items)
        {
            super(context, resource, R.id.dialog_list_item_name, items);
        }

        /**
         * Linear search comparing each stored item with equals; returns -1 when the item is
         * absent.
         */
        public int getPosition(T item)
        {
            for(int position = 0 ;  position < getCount() ; position++)
            {
                if(getItem(position).equals(item))
                    return position;
            }

            return -1;
        }
    }
}
