/*
 * Carries a message array, a driver id and an Intent between Android components as a Parcelable.
 * The parcel holds no field names. writeToParcel writes the array length, the array contents, the
 * driver id and then the intent, and the private constructor must read them back in that same
 * order.
 */
package it.selbera.milanointaxi.taxi;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import it.selbera.milanointaxi.taxi.api.Message;
import it.selbera.milanointaxi.taxi.api.MessagesResponse;

public class ExtraActivityMessages implements Parcelable {

    public final Message[] Messages;

    public final int DriverId;

    public final Intent NotificationIntent;

    /**
     * The message array from the response is shared by reference, not copied.
     */
    public ExtraActivityMessages(MessagesResponse r, int driverId, Intent i) {
        Messages = r.Message;
        DriverId = driverId;
        NotificationIntent = i;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A length of -1 marks a null array and 0 marks an empty one, so the reader can rebuild
        // null and empty arrays as different values. The contents are written only when there is
        // at least one message.
        dest.writeInt(Messages == null ? -1 : Messages.length);
        if (Messages != null && Messages.length > 0) {
            dest.writeTypedArray(Messages, 0);
        }
        dest.writeInt(DriverId);
        dest.writeValue(NotificationIntent);
    }

    public static final Parcelable.Creator<ExtraActivityMessages> CREATOR = new Parcelable.Creator<ExtraActivityMessages>() {
        public ExtraActivityMessages createFromParcel(Parcel in) {
            return new ExtraActivityMessages(in);
        }

        public ExtraActivityMessages[] newArray(int size) {
            return new ExtraActivityMessages[size];
        }
    };

    private ExtraActivityMessages(Parcel in) {
        final int messagesLength = in.readInt();
        // Mirrors the writer: -1 gives null, 0 gives an empty array with nothing more read, and a
        // positive length is filled from the parcel.
        Messages = messagesLength == -1 ? null : new Message[messagesLength];
        if (messagesLength > 0) {
            in.readTypedArray(Messages, Message.CREATOR);
        }
        DriverId = in.readInt();
        // The Intent class loader is used to unmarshal the value written by writeValue. A null
        // intent comes back as null.
        NotificationIntent = (Intent) in.readValue(Intent.class
                .getClassLoader());
    }

}
