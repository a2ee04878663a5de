/*
 * A zone with its id, name, length and two flags, with a name filter for lists. It travels between
 * Android components as a Parcelable. writeToParcel and the private Parcel constructor must handle
 * the same fields in the same order.
 */
package it.selbera.milanointaxi.taxi.api;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

public class NeighbouringZone implements Parcelable {
    public int Id;
    public String Name;
    public int Length;
    public boolean Neighbouring;
    public boolean Queue;

    public NeighbouringZone() {
    }

    /**
     * An empty or null filter matches every zone. Otherwise the name is lowered with the default
     * locale, but the filter is not. So "cen" matches "Centrale" and "Cen" does not, and a zone
     * with a null name matches only the empty filter.
     */
    public boolean contains(String filter) {
        if (filter == null || filter.length() == 0)
            return true;

        return Name != null && Name.toLowerCase(Locale.getDefault()).contains(filter);
    }

    /**
     * Android rebuilds parcelled zones through this static CREATOR, which hands each Parcel to the
     * private constructor.
     */
    public static final Parcelable.Creator<NeighbouringZone> CREATOR
            = new Parcelable.Creator<NeighbouringZone>() {
        public NeighbouringZone createFromParcel(Parcel in) {
            return new NeighbouringZone(in);
        }

        public NeighbouringZone[] newArray(int size) {
            return new NeighbouringZone[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(Id);
        dest.writeString(Name);
        dest.writeInt(Length);
        // Parcel has no boolean writer here, so each flag goes out as 1 or 0 and is read back as
        // true only for 1.
        dest.writeInt(Neighbouring ? 1 : 0);
        dest.writeInt(Queue ? 1 : 0);
    }

    /**
     * Reads the fields in exactly the order writeToParcel wrote them; any reordering on one side
     * shifts every later value.
     */
    private NeighbouringZone(Parcel in) {
        Id = in.readInt();
        Name = in.readString();
        Length = in.readInt();
        Neighbouring = in.readInt() == 1;
        Queue = in.readInt() == 1;
    }
}
