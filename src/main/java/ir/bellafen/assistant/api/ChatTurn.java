/*
 * Holds one conversation turn, a flag for whether the user spoke it plus its text, and flattens it
 * into a Parcel so a list of turns can cross a Binder call.
 */
package ir.bellafen.assistant.api;

import android.os.Parcel;
import android.os.Parcelable;

public class ChatTurn implements Parcelable {
    public boolean fromUser;
    public String text;

    public ChatTurn(boolean fromUser, String text) {
        this.fromUser = fromUser;
        this.text = text;
    }

    protected ChatTurn(Parcel in) {
        fromUser = in.readInt() != 0;
        text = in.readString();
    }

    public static final Creator<ChatTurn> CREATOR = new Creator<ChatTurn>() {
        @Override
        public ChatTurn createFromParcel(Parcel in) {
            return new ChatTurn(in);
        }

        @Override
        public ChatTurn[] newArray(int size) {
            return new ChatTurn[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The flag goes out as an int before the text, and the Parcel constructor reads them back
        // in that same order, so the two must always change together.
        dest.writeInt(fromUser ? 1 : 0);
        dest.writeString(text);
    }
}
