/*
 * Describes one ride in a driver's list and can travel between Android components as a Parcelable.
 * getState turns the numeric State into one of two outcome strings, and contains supports
 * filtering the list by address text. writeToParcel and the private Parcel constructor must write
 * and read the fields in the same order and with the same types.
 */
package it.selbera.milanointaxi.taxi.api;

import android.os.Parcel;
import android.os.Parcelable;

import it.selbera.milanointaxi.taxi.ApplicationMilanoInTaxi;
import it.selbera.milanointaxi.taxi.R;
import it.selbera.milanointaxi.taxi.RideState;

import java.util.Date;
import java.util.Locale;

public class DriverRide implements Parcelable {
    public int Id;
    public int State;
    public String StateDescription;
    public Date RequestDateTime;
    public int StreetNumberId;
    public String Address;
    public String StreetNumber;
    public double Latitude;
    public double Longitude;

    private static String getString(int id) {
        return ApplicationMilanoInTaxi.getContext().getString(id);
    }

    public String getAddress() {
        return Address;
    }

    /**
     * ClienteNonTrovato maps to driver_ride_ko, while ClienteABordo and ArrivataADestinazione map
     * to driver_ride_ok. Any other state returns null, so callers must handle a missing label.
     */
    public String getState() {
        if (State == RideState.ClienteNonTrovato.Id) {
            return getString(R.string.driver_ride_ko);
        } else if (State == RideState.ClienteABordo.Id || State == RideState.ArrivataADestinazione.Id) {
            return getString(R.string.driver_ride_ok);
        } else {
            return null;
        }
    }

    /**
     * A null or empty filter matches everything. Only the address is lowercased, using the default
     * locale, so the filter must already be lower case to match. A null address never matches.
     */
    public boolean contains(String filter) {
        if (filter == null || filter.length() == 0) {
            return true;
        }

        String value = getAddress();
        return value != null && value.toLowerCase(Locale.getDefault()).contains(filter);
    }

    public DriverRide() {

    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(Id);
        dest.writeInt(State);
        dest.writeString(StateDescription);
        // The date travels as epoch milliseconds and is rebuilt with new Date(long) on the reading
        // side.
        dest.writeLong(RequestDateTime.getTime());
        dest.writeInt(StreetNumberId);
        dest.writeString(Address);
        dest.writeString(StreetNumber);
        dest.writeDouble(Latitude);
        dest.writeDouble(Longitude);
    }

    public static final Parcelable.Creator<DriverRide> CREATOR = new Parcelable.Creator<DriverRide>() {
        public DriverRide createFromParcel(Parcel in) {
            return new DriverRide(in);
        }

        public DriverRide[] newArray(int size) {
            return new DriverRide[size];
        }
    };

    private DriverRide(Parcel in) {
        Id = in.readInt();
        State = in.readInt();
        StateDescription = in.readString();
        RequestDateTime = new Date(in.readLong());
        StreetNumberId = in.readInt();
        Address = in.readString();
        StreetNumber = in.readString();
        Latitude = in.readDouble();
        Longitude = in.readDouble();
    }
}
