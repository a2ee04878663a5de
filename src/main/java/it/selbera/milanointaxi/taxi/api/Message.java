/*
 * A message record that Android can hand between components as a Parcel. writeToParcel writes the
 * five fields in a fixed order, and CREATOR rebuilds a Message through the private Parcel
 * constructor, which reads them back in that same order. contains() checks whether a filter occurs
 * in the text or the sender.
 */
package it.selbera.milanointaxi.taxi.api;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;
import java.util.Locale;

/**
 * DriverId is boxed: it is null for a message that no driver wrote.
 */
public class Message implements Parcelable {

    public String Text;
    public boolean Read;
    public Integer DriverId;
    public Date DateTime;
    public String Sender;

    public Message() {
    }

    /**
     * A null or empty filter matches everything. Text and Sender are lowercased; the filter is
     * matched as given.
     */
    public boolean contains(String filter) {
        if (filter == null || filter.length() == 0)
            return true;
        // For example, the filter "duomo" matches the Text "Piazza Duomo", because the text
        // lowercases to "piazza duomo".
        if (Text != null && Text.toLowerCase(Locale.getDefault()).contains(filter))
            return true;
        if (Sender != null && Sender.toLowerCase(Locale.getDefault()).contains(filter))
            return true;
        return false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(Text);
        dest.writeInt(Read ? 1 : 0);
        dest.writeValue(DriverId);
        // DateTime must be set before parcelling. It is sent as epoch milliseconds.
        dest.writeLong(DateTime.getTime());
        dest.writeString(Sender);
    }

    public static final Parcelable.Creator<Message> CREATOR = new Parcelable.Creator<Message>() {

        @Override
        public Message createFromParcel(Parcel source) {
            return new Message(source);
        }

        @Override
        public Message[] newArray(int size) {
            return new Message[size];
        }
    };

    /**
     * The reads must follow writeToParcel's order exactly, or every field after a mismatch is
     * misread.
     */
    private Message(Parcel in) {
        Text = in.readString();
        Read = in.readInt() != 0;
        DriverId = (Integer) in.readValue(Integer.class.getClassLoader());
        DateTime = new Date(in.readLong());
        Sender = in.readString();
    }
}
