/*
 * Receives progress, a text result or an error for a long-running job over Binder. The Stub turns
 * transaction 1 into onProgress with an int, 2 into onResult with a string and 3 into onError. The
 * same callback type serves every job that returns plain text.
 */
package ir.bellafen.assistant.api;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IOcrCallback extends IInterface {
    void onProgress(int percent);

    void onResult(String resultText);

    void onError(int code, String message);

    abstract class Stub extends Binder implements IOcrCallback {
        public Stub() {
            attachInterface(this, "ir.bellafen.assistant.api.IOcrCallback");
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Codes 1 to 0x00ffffff must start with this interface's token, and enforceInterface
            // throws a SecurityException when the token does not match.
            if (code >= 1 && code <= 0x00ffffff)
                data.enforceInterface("ir.bellafen.assistant.api.IOcrCallback");
            if (code == IBinder.INTERFACE_TRANSACTION) {
                reply.writeString("ir.bellafen.assistant.api.IOcrCallback");
                return true;
            } else
                switch (code) {
                    case 1: {
                        // The percent is a single int, passed on exactly as sent; nothing here
                        // limits it to 0 to 100.
                        onProgress(data.readInt());
                        break;
                    }
                    case 2: {
                        onResult(data.readString());
                        break;
                    }
                    case 3: {
                        onError(data.readInt(), data.readString());
                        break;
                    }
                    default:
                        // Unrecognised codes go to Binder's own handling rather than being treated
                        // as successful.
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
