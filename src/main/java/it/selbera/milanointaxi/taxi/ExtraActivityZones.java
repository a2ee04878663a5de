/*
 * Carries a zone, its rank, its neighbouring zones and a driver id between Android components as a
 * Parcelable. The public constructor copies the fields from a ZonesResponse. writeToParcel and the
 * private Parcel constructor must write and read the same fields in the same order, and CREATOR is
 * how the platform rebuilds an instance. The neighbour array is stored behind a length prefix, so
 * a null array and an empty array both come back as they were sent.
 */
package it.selbera.milanointaxi.taxi;

import android.os.Parcel;
import android.os.Parcelable;

import it.selbera.milanointaxi.taxi.api.NeighbouringZone;
import it.selbera.milanointaxi.taxi.api.ZonesResponse;

public class ExtraActivityZones implements Parcelable {

    public final Integer ZoneId;
    public final String ZoneName;
    public final Integer ZoneRank;
    public final NeighbouringZone[] NeighbouringZones;
    public final int DriverId;

    // ------------------------------------------------------------------------
    public ExtraActivityZones(ZonesResponse response, int driverId) {

        ZoneId = response.ZoneId;
        ZoneName = response.ZoneName;
        ZoneRank = response.ZoneRank;
        NeighbouringZones = response.NeighbouringZone;
        DriverId = driverId;
    }

    // ------------------------------------------------------------------------
    // Parcelable implementation
    // ------------------------------------------------------------------------

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        // writeValue is used for the Integer fields because they may be null, and readValue
        // restores a null as null.
        dest.writeValue(ZoneId);
        dest.writeString(ZoneName);
        dest.writeValue(ZoneRank);
        // The length -1 stands for a null array. For -1 or 0 no array payload follows, so the
        // reader must apply the same test before reading.
        int length = NeighbouringZones == null ? -1 : NeighbouringZones.length;
        dest.writeInt(length);
        if (length > 0)
            dest.writeTypedArray(NeighbouringZones, 0);
        dest.writeInt(DriverId);

    }

    private ExtraActivityZones(Parcel in) {

        ZoneId = (Integer) in.readValue(Integer.class.getClassLoader());
        ZoneName = in.readString();
        ZoneRank = (Integer) in.readValue(Integer.class.getClassLoader());
        int length = in.readInt();
        // This mirrors the write side: -1 gives null, and 0 gives an empty array with nothing more
        // to read. For example, three neighbours write 3 and then the typed array, which is read
        // back into a new array of size 3.
        NeighbouringZones = length == -1 ? null : new NeighbouringZone[length];
        if (length > 0)
            in.readTypedArray(NeighbouringZones, NeighbouringZone.CREATOR);
        DriverId = in.readInt();

    }

    public static final Parcelable.Creator<ExtraActivityZones> CREATOR = new Parcelable.Creator<ExtraActivityZones>() {

        @Override
        public ExtraActivityZones createFromParcel(Parcel in) {
            return new ExtraActivityZones(in);
        }

        @Override
        public ExtraActivityZones[] newArray(int size) {
            return new ExtraActivityZones[size];
        }

    };
}
