/*
 * Wraps a single driver id as a Parcelable so it can travel as an Intent extra. The parcel holds
 * just that one int.
 */
package it.selbera.milanointaxi.taxi;

import android.os.Parcel;
import android.os.Parcelable;

public class ExtraActivityPlate implements Parcelable {

    public final int DriverId;

    public ExtraActivityPlate(int driverId) {
        DriverId = driverId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(DriverId);
    }

    public static final Parcelable.Creator<ExtraActivityPlate> CREATOR = new Parcelable.Creator<ExtraActivityPlate>() {
        public ExtraActivityPlate createFromParcel(Parcel in) {
            return new ExtraActivityPlate(in);
        }

        public ExtraActivityPlate[] newArray(int size) {
            return new ExtraActivityPlate[size];
        }
    };

    /**
     * Reads the int written by writeToParcel. Any field added later must be written and read in
     * the same position.
     */
    private ExtraActivityPlate(Parcel in) {
        DriverId = in.readInt();
    }

}
