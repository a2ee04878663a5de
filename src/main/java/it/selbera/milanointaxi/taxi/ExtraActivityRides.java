/*
 * Packs a driver's ride array and driver id into a Parcelable for an Intent. The array is stored
 * as a length prefix followed by its typed contents, with -1 standing for null, and the driver id
 * comes last. The private constructor reads the same sequence back.
 */
package it.selbera.milanointaxi.taxi;

import android.os.Parcel;
import android.os.Parcelable;

import it.selbera.milanointaxi.taxi.api.DriverRide;
import it.selbera.milanointaxi.taxi.api.RidesResponse;

public class ExtraActivityRides implements Parcelable {

    public final DriverRide[] Ride;

    public final int DriverId;

    public ExtraActivityRides(RidesResponse r, int driverId) {
        Ride = r.Ride;
        DriverId = driverId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // For example, a null array writes only -1, an empty array writes only 0, and three rides
        // write 3 followed by the three entries.
        dest.writeInt(Ride == null ? -1 : Ride.length);
        if (Ride != null && Ride.length > 0) {
            dest.writeTypedArray(Ride, 0);
        }
        dest.writeInt(DriverId);
    }

    public static final Parcelable.Creator<ExtraActivityRides> CREATOR = new Parcelable.Creator<ExtraActivityRides>() {
        public ExtraActivityRides createFromParcel(Parcel in) {
            return new ExtraActivityRides(in);
        }

        public ExtraActivityRides[] newArray(int size) {
            return new ExtraActivityRides[size];
        }
    };

    private ExtraActivityRides(Parcel in) {
        final int ridesLength = in.readInt();
        // The array is sized to the written length before readTypedArray fills it, because
        // readTypedArray expects an array whose length matches the count in the parcel.
        Ride = ridesLength == -1 ? null : new DriverRide[ridesLength];
        if (ridesLength > 0) {
            in.readTypedArray(Ride, DriverRide.CREATOR);
        }
        DriverId = in.readInt();
    }

}
