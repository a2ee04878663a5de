/*
 * Shift option that can be filtered by text and passed between Android components as a Parcelable.
 * Filtering matches the query against the lowercased Name and Description. Parcelling keeps only
 * Id, Name and Description, so SatSunShiftEx is always null after a round trip.
 */
package it.selbera.milanointaxi.taxi.api;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Locale;

public class ShiftEx implements Parcelable {

    public int Id;
    public String Name;
    public String Description;
    public ArrayList<ShiftEx> SatSunShiftEx;

    public ShiftEx() {
    }

    @Override
    public String toString() {
        return Name + " " + Description;
    }

    /**
     * A null or empty query matches everything. Otherwise only the fields are lowercased and the
     * query is used as given, so it must already be lowercase: "mat" can match a Name of
     * "Mattina", while "Mat" cannot.
     */
    public boolean contains(String query) {
        if (query == null || query.length() == 0)
            return true;
        if (Name != null && Name.toLowerCase(Locale.getDefault()).contains(query))
            return true;
        if (Description != null && Description.toLowerCase(Locale.getDefault()).contains(query))
            return true;
        return false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order Id, Name, Description must match the read order in the private Parcel
        // constructor, or the fields come back shifted.
        dest.writeInt(Id);
        dest.writeString(Name);
        dest.writeString(Description);
    }

    public static final Parcelable.Creator<ShiftEx> CREATOR = new Parcelable.Creator<ShiftEx>() {

        @Override
        public ShiftEx createFromParcel(Parcel source) {
            return new ShiftEx(source);
        }

        @Override
        public ShiftEx[] newArray(int size) {
            return new ShiftEx[size];
        }
    };

    private ShiftEx(Parcel source) {
        Id = source.readInt();
        Name = source.readString();
        Description = source.readString();
        // SatSunShiftEx is never written to the parcel, so it is reset here.
        SatSunShiftEx = null;
    }
}
