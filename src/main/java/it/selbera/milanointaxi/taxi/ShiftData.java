/*
 * Carries a shift name and a forced flag between Android components through a Parcel, writing and
 * reading the two fields in the same order.
 */
package it.selbera.milanointaxi.taxi;

import android.os.Parcel;
import android.os.Parcelable;

public class ShiftData implements Parcelable {
    public String ShiftName;
    public Boolean ShiftForced;

    public ShiftData(String shiftName, Boolean shiftForced) {
        ShiftName = shiftName;
        ShiftForced = shiftForced;
    }

    // Parcelling part
    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeString(ShiftName);
        // writeValue is used instead of a primitive write so a null Boolean survives the round
        // trip.
        out.writeValue(ShiftForced);
    }

    public static final Parcelable.Creator<ShiftData> CREATOR
            = new Parcelable.Creator<ShiftData>() {
        public ShiftData createFromParcel(Parcel in) {
            return new ShiftData(in);
        }

        public ShiftData[] newArray(int size) {
            return new ShiftData[size];
        }
    };

    /**
     * Must read in exactly the order writeToParcel wrote: name first, then flag.
     */
    private ShiftData(Parcel in) {
        ShiftName = in.readString();
        ShiftForced = (Boolean)in.readValue(Boolean.class.getClassLoader());
    }
}
