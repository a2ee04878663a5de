/*
 * Returns the chosen value together with the search text in use when it was chosen, as a
 * Serializable pair. The constructor does not reject null for either field.
 */
package it.selbera.milanointaxi.taxi;

import java.io.Serializable;

public class ExtraActivitySearchListResult<T> implements Serializable {

    private static final long serialVersionUID = 3414685656196189485L;

    public final T Value;

    public final String Search;

    public ExtraActivitySearchListResult(T value, String search) {
        Value = value;
        Search = search;
    }

}
