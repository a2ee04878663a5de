/*
 * One driver in a zone's list, with taxi, rank, state and wait time, made Parcelable so it can
 * travel in Android Parcels. writeToParcel and the private Parcel constructor must handle the
 * fields in the same order, the date crossing as a nullable Long.
 */
package it.selbera.milanointaxi.taxi.api;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;
import java.util.Locale;

public class ZoneDriver implements Parcelable {

	public int Id;
	public String Taxi;
	public int Rank;
	public int State;
	public String StateDescription;
	public Date EntryDateTime;
	public int WaitTime;

	public ZoneDriver(){}

	/**
	 * State 0 is the only value treated as vacant.
	 */
	public boolean isVacant(){
		return State==0;
	}

	/**
	 * A null or empty filter matches every driver; otherwise Taxi is lowercased in the default
	 * locale and searched for the filter exactly as given, so only a lowercase filter can match
	 * letters.
	 */
	public boolean contains(String filter){
		if(filter==null || filter.length()==0){
			return true;
		}
		if(Taxi!=null && Taxi.toLowerCase(Locale.getDefault()).contains(filter)){
			return true;
		}
		return false;
	}


	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(Id);
		dest.writeString(Taxi);
		dest.writeInt(Rank);
		dest.writeInt(State);
		dest.writeString(StateDescription);
		// The date travels as epoch milliseconds, or null when it is missing.
		dest.writeValue(EntryDateTime == null ? null : EntryDateTime.getTime());
		dest.writeInt(WaitTime);
	}

	public static final Parcelable.Creator<ZoneDriver> CREATOR = new Creator<ZoneDriver>() {
		@Override
		public ZoneDriver createFromParcel(Parcel source) {
			return new ZoneDriver(source);
		}

		@Override
		public ZoneDriver[] newArray(int size) {
			return new ZoneDriver[size];
		}
	};

	private ZoneDriver(Parcel in){

		Id = in.readInt();
		Taxi = in.readString();
		Rank = in.readInt();
		State = in.readInt();
		StateDescription = in.readString();

		Long entryTime = (Long) in.readValue(Long.class.getClassLoader());
		EntryDateTime = entryTime == null ? null : new Date(entryTime);

		WaitTime = in.readInt();
	}
}
