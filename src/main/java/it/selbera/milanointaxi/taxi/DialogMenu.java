/*
 * Shows a titled dialog that lists menu items and reports the tapped item to a listener. The
 * constructor inflates the dialog layout, fills in the title and description views, and attaches
 * an adapter. The adapter draws each row from the item's toString and greys out items whose
 * getEnabled is false. A tap on an enabled row hands that item to the listener and then closes the
 * dialog. A tap on a disabled row is ignored, and the dialog stays open.
 */
package it.selbera.milanointaxi.taxi;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

public class DialogMenu<T extends MenuItem> extends Dialog {

    private final OnDialogMenuSetListener<T> mSetListner;
    private final AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            @SuppressWarnings("unchecked")
            final T selected = (T) ((DialogMenuArrayAdapter) parent.getAdapter()).getItem(position);
            // Disabled items stay visible, but selecting one does nothing, so the listener only
            // ever receives enabled items.
            if (selected.getEnabled()) {
                // The listener runs before dismiss, so it is called while the dialog is still
                // showing.
                mSetListner.onSet(selected);
                DialogMenu.this.dismiss();
            }
        }

    };

    private final ListView mListView;

    public interface OnDialogMenuSetListener<T> {

        public void onSet(T value);

    }

    public class DialogMenuArrayAdapter extends ArrayAdapter<T> {

        public DialogMenuArrayAdapter(Context context, T[] objects) {
            super(context, R.layout.dialog_menu_item, R.id.dialog_menu_item_name, objects);
        }

        @Override
        public int getPosition(T item) {
            // Scans the rows in order with equals and returns the first matching index. If no row
            // matches, it returns -1.
            for (int i = 0; i < getCount(); i++) {
                if (getItem(i).equals(item)) {
                    return i;
                }
            }
            return -1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final T item = getItem(position);
            // A recycled row is reused when the list supplies one, and a new row is inflated only
            // when it does not.
            if (convertView == null) {
                final LayoutInflater inflater = LayoutInflater.from(getContext());
                convertView = inflater.inflate(R.layout.dialog_menu_item, parent, false);
            }
            final TextView text = (TextView) convertView
                    .findViewById(R.id.dialog_menu_item_name);
            text.setText(item.toString());
            // Both the text and the whole row are marked disabled for items with getEnabled false,
            // which matches the check in the click listener.
            text.setEnabled(item.getEnabled());
            convertView.setEnabled(item.getEnabled());
            return convertView;
        }

    }

    public DialogMenu(Context context, String title, String description, T[] values, OnDialogMenuSetListener<T> setListner) {
        super(context, R.style.App_Dialog);
        // The content view must be set before the findViewById calls below, or those lookups would
        // find no views.
        setContentView(R.layout.dialog_menu);
        mSetListner = setListner;

        setTitle(title);
        ((TextView) findViewById(R.id.dialog_title)).setText(title);
        ((TextView) findViewById(R.id.dialog_menu_description))
                .setText(description);

        mListView = (ListView) findViewById(R.id.dialog_menu_listview);
        mListView.setOnItemClickListener(mOnItemClickListener);
        // The title and description are already set, so the list is the last part to be wired up.
        mListView.setAdapter(new DialogMenuArrayAdapter(context, values));
    }

}
