/*
 * A ride as the driver sees it: id, state, street address and position, and a client confirmation
 * timeout. It is Parcelable so it can pass between Android components. writeToParcel and the
 * private Parcel constructor must keep one field order.
 */
package it.selbera.milanointaxi.taxi.api;

import android.os.Parcel;
import android.os.Parcelable;

public class Ride implements Parcelable {
    public int Id;
    public int State;
    public String StateDescription;
    public int StreetNumberId;
    public String Address;
    public String StreetNumber;
    public double Latitude;
    public double Longitude;
    public int ClientConfirmationTimeout;

    public Ride() {
    }

    /**
     * Returns Address alone when StreetNumber is null. Otherwise it joins the two with a space, so
     * "Via Roma" and "12" give "Via Roma 12". A null Address with a number gives "null 12".
     */
    public String getFullAddress() {
        if (StreetNumber == null)
            return Address;

        return Address + ' ' + StreetNumber;
    }

    public static final Parcelable.Creator<Ride> CREATOR
            = new Parcelable.Creator<Ride>() {
        public Ride createFromParcel(Parcel in) {
            return new Ride(in);
        }

        public Ride[] newArray(int size) {
            return new Ride[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Field order here must match the private constructor exactly. A new field has to be added on
     * both sides at the same position.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(Id);
        dest.writeInt(State);
        dest.writeString(StateDescription);
        dest.writeInt(StreetNumberId);
        dest.writeString(Address);
        dest.writeString(StreetNumber);
        dest.writeDouble(Latitude);
        dest.writeDouble(Longitude);
        dest.writeInt(ClientConfirmationTimeout);
    }

    private Ride(Parcel in) {
        Id = in.readInt();
        State = in.readInt();
        StateDescription = in.readString();
        StreetNumberId = in.readInt();
        Address = in.readString();
        StreetNumber = in.readString();
        Latitude = in.readDouble();
        Longitude = in.readDouble();
        ClientConfirmationTimeout = in.readInt();
    }
}
