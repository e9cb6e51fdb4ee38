/*
 * Receives a list of strings, or an error, over Binder. The Stub turns transaction 1 into
 * onStrings with a rebuilt string list and transaction 2 into onError. A subclass implements both
 * methods.
 */
package ir.bellafen.assistant.api;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

public interface IStringListCallback extends IInterface {
    void onStrings(List<String> ids);

    void onError(int code, String message);

    abstract class Stub extends Binder implements IStringListCallback {
        public Stub() {
            attachInterface(this, "ir.bellafen.assistant.api.IStringListCallback");
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Only codes in the user call range must start with the interface token;
            // INTERFACE_TRANSACTION is answered without the check.
            if (code >= 1 && code <= 0x00ffffff)
                data.enforceInterface("ir.bellafen.assistant.api.IStringListCallback");
            if (code == IBinder.INTERFACE_TRANSACTION) {
                reply.writeString("ir.bellafen.assistant.api.IStringListCallback");
                return true;
            } else
                switch (code) {
                    case 1: {
                        // createStringArrayList reads a count and then that many strings, and it
                        // yields null when the sender wrote -1, so onStrings may receive null.
                        onStrings(data.createStringArrayList());
                        break;
                    }
                    case 2: {
                        // The error arguments are an int code then a message, matching the other
                        // callbacks' onError layout.
                        onError(data.readInt(), data.readString());
                        break;
                    }
                    default:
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
