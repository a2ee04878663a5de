/*
 * Passes a zone's id, name and rank, its driver array and the current driver id between components
 * as a Parcelable. The constructor copies them from a ZoneResponse and shares its array. The
 * parcel is written as id, name, rank, the length-prefixed driver array and the driver id, and the
 * private constructor reads them back in that order.
 */
package it.selbera.milanointaxi.taxi;

import android.os.Parcel;
import android.os.Parcelable;

import it.selbera.milanointaxi.taxi.api.ZoneDriver;
import it.selbera.milanointaxi.taxi.api.ZoneResponse;

public class ExtraActivityZone implements Parcelable {

    public final Integer ZoneId;

    public final String ZoneName;

    public final Integer ZoneRank;

    public final ZoneDriver[] ZoneDrivers;

    public final int DriverId;

    public ExtraActivityZone(ZoneResponse z, int driverId) {
        ZoneId = z.ZoneId;
        ZoneName = z.ZoneName;
        ZoneRank = z.ZoneRank;
        ZoneDrivers = z.ZoneDriver;
        DriverId = driverId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeValue keeps a null ZoneId or ZoneRank.
        dest.writeValue(ZoneId);
        dest.writeString(ZoneName);
        dest.writeValue(ZoneRank);
        // The length comes first, with -1 for null. The drivers are written only when the array
        // has at least one element.
        dest.writeInt(ZoneDrivers == null ? -1 : ZoneDrivers.length);
        if (ZoneDrivers != null && ZoneDrivers.length > 0) {
            dest.writeTypedArray(ZoneDrivers, 0);
        }
        dest.writeInt(DriverId);
    }

    public static final Parcelable.Creator<ExtraActivityZone> CREATOR = new Parcelable.Creator<ExtraActivityZone>() {
        public ExtraActivityZone createFromParcel(Parcel in) {
            return new ExtraActivityZone(in);
        }

        public ExtraActivityZone[] newArray(int size) {
            return new ExtraActivityZone[size];
        }
    };

    private ExtraActivityZone(Parcel in) {
        // ZoneId and ZoneRank are read with readValue, which mirrors the writer and can return
        // null.
        this.ZoneId = (Integer) in.readValue(Integer.class.getClassLoader());
        this.ZoneName = in.readString();
        this.ZoneRank = (Integer) in.readValue(Integer.class.getClassLoader());
        final int zoneDriversLength = in.readInt();
        // For example, a length of 3 allocates three slots for readTypedArray to fill. A length of
        // 0 leaves an empty array with nothing more read.
        this.ZoneDrivers = zoneDriversLength == -1 ? null : new ZoneDriver[zoneDriversLength];
        if (zoneDriversLength > 0) {
            in.readTypedArray(ZoneDrivers, ZoneDriver.CREATOR);
        }
        // DriverId is read last. A new field must take the same position in both writeToParcel and
        // this constructor.
        DriverId = in.readInt();
    }

}
