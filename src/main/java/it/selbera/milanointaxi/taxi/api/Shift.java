/*
 * A shift record with an id, a name, a description and a default flag, which a text filter can
 * match and which Android can pass between components as a Parcel. The Parcel writer and the
 * private Parcel constructor must keep the same field order: int, string, string, int.
 */
package it.selbera.milanointaxi.taxi.api;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

public class Shift implements Parcelable {

    public int Id;
    public String Name;
    public String Description;
    /**
     * Parcel has no boolean writer here, so this travels as the int 1 or 0.
     */
    public boolean Default;

    public Shift() {
    }

    /**
     * A null or empty filter matches everything. Name and Description are lowercased; the filter
     * is matched as given.
     */
    public boolean contains(String filter) {
        if (filter == null || filter.length() == 0)
            return true;
        // Only the fields are lowercased, so with Name "Turno A" the filter "turno" matches but
        // "Turno" does not.
        if (Name != null && Name.toLowerCase(Locale.getDefault()).contains(filter))
            return true;
        if (Description != null && Description.toLowerCase(Locale.getDefault()).contains(filter))
            return true;
        return false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here must match the reads in the Parcel constructor; moving one field shifts
        // every field after it.
        dest.writeInt(Id);
        dest.writeString(Name);
        dest.writeString(Description);
        dest.writeInt(Default ? 1 : 0);
    }

    public static final Parcelable.Creator<Shift> CREATOR = new Parcelable.Creator<Shift>() {

        @Override
        public Shift createFromParcel(Parcel source) {
            return new Shift(source);
        }

        @Override
        public Shift[] newArray(int size) {
            return new Shift[size];
        }
    };

    /**
     * Reads the fields in exactly the order writeToParcel wrote them.
     */
    private Shift(Parcel source) {
        Id = source.readInt();
        Name = source.readString();
        Description = source.readString();
        Default = source.readInt() != 0;
    }
}
