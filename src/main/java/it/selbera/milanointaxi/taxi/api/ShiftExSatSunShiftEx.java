/*
 * Parcelable pair linking a ShiftExId to an optional SatSunShiftExId. The nullable Integer is
 * written and read with writeValue and readValue, so null survives the trip, and the Parcel
 * constructor reads the fields in the same order they are written.
 */
package it.selbera.milanointaxi.taxi.api;

import android.os.Parcel;
import android.os.Parcelable;

public class ShiftExSatSunShiftEx implements Parcelable {

    public int ShiftExId;
    public Integer SatSunShiftExId;

    public ShiftExSatSunShiftEx() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(ShiftExId);
        // writeInt would fail on a null Integer, so writeValue is used, which also records the
        // value's type.
        dest.writeValue(SatSunShiftExId);
    }

    public static final Parcelable.Creator<ShiftExSatSunShiftEx> CREATOR = new Parcelable.Creator<ShiftExSatSunShiftEx>() {

        @Override
        public ShiftExSatSunShiftEx createFromParcel(Parcel source) {
            return new ShiftExSatSunShiftEx(source);
        }

        @Override
        public ShiftExSatSunShiftEx[] newArray(int size) {
            return new ShiftExSatSunShiftEx[size];
        }
    };

    private ShiftExSatSunShiftEx(Parcel source) {
        // Must be read first, matching the writeInt that comes first in writeToParcel.
        ShiftExId = source.readInt();
        // writeValue keeps a null SatSunShiftExId.
        SatSunShiftExId = (Integer) source.readValue(Integer.class.getClassLoader());
    }
}
