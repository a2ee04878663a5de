/*
 * Carries a shift-exchange type, two shift-exchange arrays, a driver id and an email between
 * components as a Parcelable. The constructor takes the type and both arrays from the response,
 * sharing the arrays. The parcel order is: type, first array with its length prefix, second array
 * with its length prefix, driver id, email. The private constructor reads back in that exact
 * order, because parcel fields have no names.
 */
package it.selbera.milanointaxi.taxi;

import android.os.Parcel;
import android.os.Parcelable;

import it.selbera.milanointaxi.taxi.api.ShiftEx;
import it.selbera.milanointaxi.taxi.api.ShiftExSatSunShiftEx;
import it.selbera.milanointaxi.taxi.api.ShiftExsResponse;

public class ExtraActivityShiftExRequest implements Parcelable {

    public final String ShiftExType;

    public final ShiftEx[] ShiftExs;

    public final ShiftExSatSunShiftEx[] ShiftExSatSunShiftExs;

    public final int DriverId;

    public final String Email;

    public ExtraActivityShiftExRequest(ShiftExsResponse s, int driverId, String email) {
        ShiftExType = s.ShiftExType;
        ShiftExs = s.ShiftEx;
        ShiftExSatSunShiftExs = s.ShiftExSatSunShiftEx;
        DriverId = driverId;
        Email = email;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(ShiftExType);
        // Each array is preceded by its length, with -1 for null, so the reader knows how many
        // elements to read before moving on to the next field.
        dest.writeInt(ShiftExs == null ? -1 : ShiftExs.length);
        if (ShiftExs != null && ShiftExs.length > 0) {
            dest.writeTypedArray(ShiftExs, 0);
        }
        dest.writeInt(ShiftExSatSunShiftExs == null ? -1 : ShiftExSatSunShiftExs.length);
        if (ShiftExSatSunShiftExs != null && ShiftExSatSunShiftExs.length > 0) {
            dest.writeTypedArray(ShiftExSatSunShiftExs, 0);
        }
        dest.writeInt(DriverId);
        dest.writeString(Email);
    }

    public static final Parcelable.Creator<ExtraActivityShiftExRequest> CREATOR = new Parcelable.Creator<ExtraActivityShiftExRequest>() {
        public ExtraActivityShiftExRequest createFromParcel(Parcel in) {
            return new ExtraActivityShiftExRequest(in);
        }

        public ExtraActivityShiftExRequest[] newArray(int size) {
            return new ExtraActivityShiftExRequest[size];
        }
    };

    private ExtraActivityShiftExRequest(Parcel in) {
        ShiftExType = in.readString();
        final int shiftExsLength = in.readInt();
        // For example, a length of 2 allocates two slots that readTypedArray fills. A length of 0
        // leaves an empty array and reads nothing, so the next readInt lands on the second array's
        // length.
        ShiftExs = shiftExsLength == -1 ? null : new ShiftEx[shiftExsLength];
        if (shiftExsLength > 0) {
            in.readTypedArray(ShiftExs, ShiftEx.CREATOR);
        }
        final int shiftExSatSunShiftExsLength = in.readInt();
        // The same length-prefix rule applies to the weekend array, which is read right after the
        // first array.
        ShiftExSatSunShiftExs = shiftExSatSunShiftExsLength == -1 ? null : new ShiftExSatSunShiftEx[shiftExSatSunShiftExsLength];
        if (shiftExSatSunShiftExsLength > 0) {
            in.readTypedArray(ShiftExSatSunShiftExs, ShiftExSatSunShiftEx.CREATOR);
        }
        DriverId = in.readInt();
        // Email is read last, matching writeToParcel.
        Email = in.readString();
    }

}
