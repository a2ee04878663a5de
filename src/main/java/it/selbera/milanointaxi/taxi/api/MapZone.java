/*
 * One map zone with its position and its queue, ride-duration, driver-wait and hourly-rate
 * statistics, filterable by name and passable between Android components as a Parcelable. Id, name
 * and coordinates are primitives or a string, while every statistic is boxed and may be null, so
 * the parcel code uses writeValue and readValue for them. writeToParcel and the private Parcel
 * constructor must keep the same field order with matching types.
 */
package it.selbera.milanointaxi.taxi.api;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

public class MapZone implements Parcelable {
    public int Id;
    public String Name;
    public double Latitude;
    public double Longitude;
    public Integer LastQueueLength;
    public Double AvgQueueLength;
    public Integer MinQueueLength;
    public Integer MaxQueueLength;
    public Integer LastRideDuration;
    public Integer AvgRideDuration;
    public Integer MinRideDuration;
    public Integer MaxRideDuration;
    public Integer LastDriverWaitTime;
    public Integer AvgDriverWaitTime;
    public Integer MinDriverWaitTime;
    public Integer MaxDriverWaitTime;
    public Integer AvgTaxiQueueExitPerHour;
    public Double AvgRidesPerHour;

    /**
     * A null or empty filter matches every zone. Otherwise the name is lowercased with the default
     * locale and searched for the filter as given, so the filter must already be lower case to
     * match. A null name never matches.
     */
    public boolean contains(String filter) {
        if (filter == null || filter.length() == 0) {
            return true;
        }

        String value = Name;
        return value != null && value.toLowerCase(Locale.getDefault()).contains(filter);
    }

    public MapZone() {

    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(Id);
        dest.writeString(Name);
        dest.writeDouble(Latitude);
        dest.writeDouble(Longitude);
        // writeValue tags each value with its type, so a null statistic is written as null and
        // read back as null rather than as zero.
        dest.writeValue(LastQueueLength);
        dest.writeValue(AvgQueueLength);
        dest.writeValue(MinQueueLength);
        dest.writeValue(MaxQueueLength);
        dest.writeValue(LastRideDuration);
        dest.writeValue(AvgRideDuration);
        dest.writeValue(MinRideDuration);
        dest.writeValue(MaxRideDuration);
        dest.writeValue(LastDriverWaitTime);
        dest.writeValue(AvgDriverWaitTime);
        dest.writeValue(MinDriverWaitTime);
        dest.writeValue(MaxDriverWaitTime);
        dest.writeValue(AvgTaxiQueueExitPerHour);
        dest.writeValue(AvgRidesPerHour);
    }

    public static final Parcelable.Creator<MapZone> CREATOR = new Parcelable.Creator<MapZone>() {
        public MapZone createFromParcel(Parcel in) {
            return new MapZone(in);
        }

        public MapZone[] newArray(int size) {
            return new MapZone[size];
        }
    };

    private MapZone(Parcel in) {
        Id = in.readInt();
        Name = in.readString();
        Latitude = in.readDouble();
        Longitude = in.readDouble();
        // Each cast must match the type written at the same position: AvgQueueLength and
        // AvgRidesPerHour are Double and the rest are Integer. Reordering either side shifts every
        // later field.
        LastQueueLength = (Integer) in.readValue(Integer.class.getClassLoader());
        AvgQueueLength = (Double) in.readValue(Double.class.getClassLoader());
        MinQueueLength = (Integer) in.readValue(Integer.class.getClassLoader());
        MaxQueueLength = (Integer) in.readValue(Integer.class.getClassLoader());
        LastRideDuration = (Integer) in.readValue(Integer.class.getClassLoader());
        AvgRideDuration = (Integer) in.readValue(Integer.class.getClassLoader());
        MinRideDuration = (Integer) in.readValue(Integer.class.getClassLoader());
        MaxRideDuration = (Integer) in.readValue(Integer.class.getClassLoader());
        LastDriverWaitTime = (Integer) in.readValue(Integer.class.getClassLoader());
        AvgDriverWaitTime = (Integer) in.readValue(Integer.class.getClassLoader());
        MinDriverWaitTime = (Integer) in.readValue(Integer.class.getClassLoader());
        MaxDriverWaitTime = (Integer) in.readValue(Integer.class.getClassLoader());
        AvgTaxiQueueExitPerHour = (Integer) in.readValue(Integer.class.getClassLoader());
        AvgRidesPerHour = (Double) in.readValue(Double.class.getClassLoader());
    }
}
