/*
 * Holds the email and password from a LoginRequest, together with the driver, session, shift and
 * timing settings from the matching LoginResponse, and passes them between components as a
 * Parcelable. The constructor copies the fields one by one. writeToParcel and the private Parcel
 * constructor must list the fields in exactly the same order and with matching types, because a
 * Parcel stores values by position with no names. Adding a field therefore means updating the
 * constructor, the writer and the reader together.
 */
package it.selbera.milanointaxi.taxi;

import android.os.Parcel;
import android.os.Parcelable;

import it.selbera.milanointaxi.taxi.api.LoginRequest;
import it.selbera.milanointaxi.taxi.api.LoginResponse;

public class LoginData implements Parcelable {

	// ------------------------------------------------------------------------
	public String Email;
	public String Password;
	public int DriverId;
	public int SessionId;
	public String DriverFirstName;
	public String DriverLastName;
	public String Taxi;
	public String ShiftName;
	/**
	 * This is a boxed Boolean, so it can be null. For that reason it goes through writeValue and
	 * readValue instead of a primitive call.
	 */
	public Boolean ShiftForced;
	public int TaxiAcceptanceTimeout;
	public int RideNewTimeout;
	public int RideProgressTimeout;
	public int TaxiLocationRefreshMinTime;
	public int TaxiLocationRefreshMaxTime;
	public int TaxiLocationRefreshMinDistance;
	public int DriverMapRefreshTimeout;
	public int DriverMapGestureTimeout;
	/**
	 * This is the only double in the record, so it is written and read with the double methods, at
	 * the end of the sequence.
	 */
	public double DriverMapCountMinZoom;

	// ------------------------------------------------------------------------
	public LoginData(LoginRequest request, LoginResponse response) {

		Email = request.Email;
		Password = request.Password;
		DriverId = response.DriverId;
		SessionId = response.SessionId;
		DriverFirstName = response.DriverFirstName;
		DriverLastName = response.DriverLastName;
		Taxi = response.Taxi;
		ShiftName = response.ShiftName;
		ShiftForced = response.ShiftForced;
		TaxiAcceptanceTimeout = response.TaxiAcceptanceTimeout;
		RideNewTimeout = response.RideNewTimeout;
		RideProgressTimeout = response.RideProgressTimeout;
		TaxiLocationRefreshMinTime = response.TaxiLocationRefreshMinTime;
		TaxiLocationRefreshMaxTime = response.TaxiLocationRefreshMaxTime;
		TaxiLocationRefreshMinDistance = response.TaxiLocationRefreshMinDistance;
		DriverMapRefreshTimeout = response.DriverMapRefreshTimeout;
		DriverMapGestureTimeout = response.DriverMapGestureTimeout;
		DriverMapCountMinZoom = response.DriverMapCountMinZoom;

	}

	// ------------------------------------------------------------------------
	@Override
	public int describeContents() {

		return 0;
	}

	// ------------------------------------------------------------------------
	@Override
	public void writeToParcel(Parcel out, int flags) {

		// This write order defines the parcel layout that the Parcel constructor reads back.
		out.writeString(Email);
		out.writeString(Password);
		out.writeInt(DriverId);
		out.writeInt(SessionId);
		out.writeString(DriverFirstName);
		out.writeString(DriverLastName);
		out.writeString(Taxi);
		out.writeString(ShiftName);
		// writeValue records the type along with the value, so a null ShiftForced comes back as
		// null.
		out.writeValue(ShiftForced);
		out.writeInt(TaxiAcceptanceTimeout);
		out.writeInt(RideNewTimeout);
		out.writeInt(RideProgressTimeout);
		out.writeInt(TaxiLocationRefreshMinTime);
		out.writeInt(TaxiLocationRefreshMaxTime);
		out.writeInt(TaxiLocationRefreshMinDistance);
		out.writeInt(DriverMapRefreshTimeout);
		out.writeInt(DriverMapGestureTimeout);
		out.writeDouble(DriverMapCountMinZoom);

	}

	// ------------------------------------------------------------------------
	public static final Parcelable.Creator<LoginData> CREATOR = new
			Parcelable.Creator<LoginData>() {

				// The platform calls this to rebuild a LoginData from the parcel produced by
				// writeToParcel.
				@Override
				public LoginData createFromParcel(Parcel source) {
					return new LoginData(source);
				}

				@Override
				public LoginData[] newArray(int size) {
					return new LoginData[size];
				}
			};

	// ------------------------------------------------------------------------
	private LoginData(Parcel source) {

		// These reads must match writeToParcel step for step. Reading even one field out of order
		// shifts every later value, for example putting a timeout into SessionId.
		Email = source.readString();
		Password = source.readString();
		DriverId = source.readInt();
		SessionId = source.readInt();
		DriverFirstName = source.readString();
		DriverLastName = source.readString();
		Taxi = source.readString();
		ShiftName = source.readString();
		// The Boolean class loader lets readValue rebuild the boxed value or null that writeValue
		// stored.
		ShiftForced = (Boolean) source.readValue(Boolean.class.getClassLoader());
		TaxiAcceptanceTimeout = source.readInt();
		RideNewTimeout = source.readInt();
		RideProgressTimeout = source.readInt();
		TaxiLocationRefreshMinTime = source.readInt();
		TaxiLocationRefreshMaxTime = source.readInt();
		TaxiLocationRefreshMinDistance = source.readInt();
		DriverMapRefreshTimeout = source.readInt();
		DriverMapGestureTimeout = source.readInt();
		DriverMapCountMinZoom = source.readDouble();
	}

}
