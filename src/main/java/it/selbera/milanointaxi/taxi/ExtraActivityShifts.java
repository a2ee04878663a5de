/*
 * Passes the current shift's id, name, description and forced flag, the list of shifts and the
 * driver id between components as a Parcelable. The boxed Integer and Boolean fields go through
 * writeValue so that null survives the round trip, and the strings go through writeString. The
 * array uses a length prefix with -1 for null. The private constructor reads everything back in
 * the same order.
 */
package it.selbera.milanointaxi.taxi;

import android.os.Parcel;
import android.os.Parcelable;

import it.selbera.milanointaxi.taxi.api.Shift;
import it.selbera.milanointaxi.taxi.api.ShiftsResponse;

public class ExtraActivityShifts implements Parcelable {

    public final Integer ShiftId;

    public final String ShiftName;

    public final String ShiftDescription;

    public final Boolean ShiftForced;

    public final Shift[] Shifts;

    public final int DriverId;

    public ExtraActivityShifts(ShiftsResponse s, int driverId) {
        ShiftId = s.ShiftId;
        ShiftName = s.ShiftName;
        ShiftDescription = s.ShiftDescription;
        ShiftForced = s.ShiftForced;
        Shifts = s.Shift;
        DriverId = driverId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeValue records a type tag, so a null ShiftId comes back as null rather than 0.
        dest.writeValue(ShiftId);
        dest.writeString(ShiftName);
        dest.writeString(ShiftDescription);
        // ShiftForced is written with writeValue for the same reason: a null flag must stay null,
        // not turn into false.
        dest.writeValue(ShiftForced);
        dest.writeInt(Shifts == null ? -1 : Shifts.length);
        if (Shifts != null && Shifts.length > 0) {
            dest.writeTypedArray(Shifts, 0);
        }
        dest.writeInt(DriverId);
    }

    public static final Parcelable.Creator<ExtraActivityShifts> CREATOR = new Parcelable.Creator<ExtraActivityShifts>() {
        public ExtraActivityShifts createFromParcel(Parcel in) {
            return new ExtraActivityShifts(in);
        }

        public ExtraActivityShifts[] newArray(int size) {
            return new ExtraActivityShifts[size];
        }
    };

    private ExtraActivityShifts(Parcel in) {
        // Casts each value that was read back. A null written value yields null, which is why
        // these fields are Integer and Boolean rather than primitives.
        this.ShiftId = (Integer) in.readValue(Integer.class.getClassLoader());
        this.ShiftName = in.readString();
        this.ShiftDescription = in.readString();
        this.ShiftForced = (Boolean) in.readValue(Boolean.class.getClassLoader());
        final int shiftsLength = in.readInt();
        // Sized from the prefix before readTypedArray fills it. A length of 0 gives an empty array
        // and -1 gives null.
        this.Shifts = shiftsLength == -1 ? null : new Shift[shiftsLength];
        if (shiftsLength > 0) {
            in.readTypedArray(Shifts, Shift.CREATOR);
        }
        DriverId = in.readInt();
    }

}
