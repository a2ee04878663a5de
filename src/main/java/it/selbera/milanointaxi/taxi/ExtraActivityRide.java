/*
 * Bundles a driver's id, session id, two timeouts and one Ride as a Parcelable for passing between
 * components. The second constructor copies these values from LoginData. The accessors expose the
 * ride's full address and its coordinates as a map LatLng. The four ints are written first and the
 * ride last, and the private constructor reads them back in that order.
 */
package it.selbera.milanointaxi.taxi;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

import it.selbera.milanointaxi.taxi.api.Ride;

public class ExtraActivityRide implements Parcelable {

    public final int DriverId;

    public final int SessionId;

    public final int TaxiAcceptanceTimeout;

    public final int RideProgressTimeout;

    public final Ride Ride;

    public ExtraActivityRide(int driverId, int sessionId, int taxiAcceptanceTimeout, int rideProgressTimeout, Ride r) {
        DriverId = driverId;
        SessionId = sessionId;
        TaxiAcceptanceTimeout = taxiAcceptanceTimeout;
        RideProgressTimeout = rideProgressTimeout;
        Ride = r;
    }

    /**
     * The four ints are copied from l at construction, so later changes to l are not reflected
     * here.
     */
    public ExtraActivityRide(LoginData l, Ride ride) {
        this(l.DriverId, l.SessionId, l.TaxiAcceptanceTimeout, l.RideProgressTimeout, ride);
    }

    public String getFullAddress() {
        return Ride.getFullAddress();
    }

    /**
     * Builds a new LatLng from the ride's Latitude and Longitude on each call.
     */
    public LatLng getDestination() {
        return new LatLng(Ride.Latitude, Ride.Longitude);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(DriverId);
        dest.writeInt(SessionId);
        dest.writeInt(TaxiAcceptanceTimeout);
        dest.writeInt(RideProgressTimeout);
        // writeValue writes a type tag with the value, so null round-trips. It only works if Ride
        // is a type that Parcel.writeValue can write.
        dest.writeValue(Ride);
    }

    public static final Parcelable.Creator<ExtraActivityRide> CREATOR = new Parcelable.Creator<ExtraActivityRide>() {
        public ExtraActivityRide createFromParcel(Parcel in) {
            return new ExtraActivityRide(in);
        }

        public ExtraActivityRide[] newArray(int size) {
            return new ExtraActivityRide[size];
        }
    };

    private ExtraActivityRide(Parcel in) {
        DriverId = in.readInt();
        SessionId = in.readInt();
        TaxiAcceptanceTimeout = in.readInt();
        RideProgressTimeout = in.readInt();
        // The Ride class loader is passed so the value written by writeValue can be unmarshalled.
        // This read must stay last, matching writeToParcel.
        Ride = (Ride) in.readValue(Ride.class.getClassLoader());
    }

}
