/*
 * Receives the results of an image description request over Binder. A remote sender issues
 * transactions 1 to 3, and the Stub reads each one's arguments from the Parcel and hands them to
 * onLabels, onDescription or onError. A subclass supplies those three methods, and the Stub itself
 * only decodes and dispatches.
 */
package ir.bellafen.assistant.api;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IDescriptionCallback extends IInterface {
    void onLabels(String labelsCsv);

    void onDescription(String text);

    void onError(int code, String message);

    abstract class Stub extends Binder implements IDescriptionCallback {
        public Stub() {
            // Registers this object under the descriptor, so queryLocalInterface in the same
            // process returns it directly instead of a proxy.
            attachInterface(this, "ir.bellafen.assistant.api.IDescriptionCallback");
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Codes 1 to 0x00ffffff are the user call range, so only those get the token check;
            // INTERFACE_TRANSACTION lies outside it and is answered below without one.
            if (code >= 1 && code <= 0x00ffffff)
                data.enforceInterface("ir.bellafen.assistant.api.IDescriptionCallback");
            if (code == IBinder.INTERFACE_TRANSACTION) {
                reply.writeString("ir.bellafen.assistant.api.IDescriptionCallback");
                return true;
            } else
                switch (code) {
                    case 1: {
                        onLabels(data.readString());
                        break;
                    }
                    case 2: {
                        onDescription(data.readString());
                        break;
                    }
                    case 3: {
                        // The error arguments are an int code followed by a message string, and
                        // the sender must write them in that order.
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
