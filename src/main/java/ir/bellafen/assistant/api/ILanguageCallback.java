/*
 * Receives progress, completion and failure for a download over Binder. The Stub maps transaction
 * 1 to onProgress with two longs, 2 to onDone with a code string and 3 to onError. The handling
 * itself is left to a subclass.
 */
package ir.bellafen.assistant.api;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ILanguageCallback extends IInterface {
    void onProgress(long downloaded, long total);

    void onDone(String languageCode);

    void onError(int code, String message);

    abstract class Stub extends Binder implements ILanguageCallback {
        public Stub() {
            attachInterface(this, "ir.bellafen.assistant.api.ILanguageCallback");
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Only codes in the user call range carry an interface token to check; the descriptor
            // query below arrives without one.
            if (code >= 1 && code <= 0x00ffffff)
                data.enforceInterface("ir.bellafen.assistant.api.ILanguageCallback");
            if (code == IBinder.INTERFACE_TRANSACTION) {
                reply.writeString("ir.bellafen.assistant.api.ILanguageCallback");
                return true;
            } else
                switch (code) {
                    case 1: {
                        // Java evaluates arguments left to right, so the first long becomes
                        // downloaded and the second total; e.g. a Parcel holding 512 then 2048
                        // gives onProgress(512, 2048).
                        onProgress(data.readLong(), data.readLong());
                        break;
                    }
                    case 2: {
                        onDone(data.readString());
                        break;
                    }
                    case 3: {
                        onError(data.readInt(), data.readString());
                        break;
                    }
                    default:
                        // Any code not handled here falls through to Binder's default handling,
                        // which returns false for codes it does not recognise.
                        return super.onTransact(code, data, reply, flags);
                }
            return true;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
