/*
 * Holds the inputs for a search-list screen as a Serializable bundle: a title, a description, the
 * values to show, an optional null entry, the preselected value, an initial search string and a
 * row layout id. The shorter constructor fills in the default search-list item layout. Values,
 * NullValue and Value are serialized with the object, so serialization fails unless their runtime
 * types are serializable.
 */
package it.selbera.milanointaxi.taxi;

import java.io.Serializable;

public class ExtraActivitySearchList<T> implements Serializable {

    private static final long serialVersionUID = 5618766860727310227L;

    public final String Title;

    public final String Description;

    public final T[] Values;

    public final T NullValue;

    public final T Value;

    public final String Search;

    public final int Layout;

    public ExtraActivitySearchList(String title, String description, T[] values, T nullValue, T value, String search) {
        this(title, description, values, nullValue, value, search, R.layout.activity_search_list_item);
    }

    public ExtraActivitySearchList(String title, String description, T[] values, T nullValue, T value, String search, int layout) {
        Title = title;
        Description = description;
        Values = values;
        NullValue = nullValue;
        Value = value;
        Search = search;
        Layout = layout;
    }

}
