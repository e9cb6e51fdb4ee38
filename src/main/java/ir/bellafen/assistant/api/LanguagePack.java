/*
 * Carries one language pack's code, byte size and installed/bundled flags across Android Parcel
 * boundaries. The parcel constructor rebuilds an instance by reading fields in exactly the order
 * writeToParcel writes them.
 */
package ir.bellafen.assistant.api;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Metadata summary of one installed/bundled language pack.
 */
public class LanguagePack implements Parcelable {

    public String code;

    public long sizeBytes;

    public boolean installed;

    public boolean bundled;

    /**
     * Read order must match writeToParcel (string, long, int, int); any nonzero int comes back as
     * true, and a reordered field would shift every value after it.
     */
    protected LanguagePack(Parcel in) {
        code      = in.readString();
        sizeBytes = in.readLong();
        installed = in.readInt() != 0;
        bundled   = in.readInt() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(code);
        dest.writeLong(sizeBytes);
        dest.writeInt(installed ? 1 : 0);
        dest.writeInt(bundled   ? 1 : 0);
    }

    @Override public int describeContents() { return 0; }

    @Override public String toString() {
        return "LanguagePack{" + code + ", " + sizeBytes + " bytes, installed=" + installed
            + ", bundled=" + bundled + "}";
    }

    /**
     * Android calls createFromParcel to rebuild each instance and newArray when it needs a typed
     * array.
     */
    public static final Creator<LanguagePack> CREATOR = new Creator<LanguagePack>() {
        @Override public LanguagePack createFromParcel(Parcel in) { return new LanguagePack(in); }
        @Override public LanguagePack[] newArray(int size) { return new LanguagePack[size]; }
    };
}
