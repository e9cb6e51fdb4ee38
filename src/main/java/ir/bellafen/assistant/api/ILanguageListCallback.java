/*
 * Receives a list of language packs, or an error, over Binder. Transaction 1 is rebuilt into
 * LanguagePack objects and passed to onLanguages, and transaction 2 goes to onError. A subclass
 * implements both methods.
 */
package ir.bellafen.assistant.api;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

public interface ILanguageListCallback extends IInterface {
    void onLanguages(List<LanguagePack> languages);

    void onError(int code, String message);

    abstract class Stub extends Binder implements ILanguageListCallback {
        public Stub() {
            attachInterface(this, "ir.bellafen.assistant.api.ILanguageListCallback");
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // The token check applies only to the user call range, so INTERFACE_TRANSACTION can be
            // answered without one.
            if (code >= 1 && code <= 0x00ffffff)
                data.enforceInterface("ir.bellafen.assistant.api.ILanguageListCallback");
            if (code == IBinder.INTERFACE_TRANSACTION) {
                reply.writeString("ir.bellafen.assistant.api.ILanguageListCallback");
                return true;
            } else
                switch (code) {
                    case 1: {
                        // createTypedArrayList reads a count and then each element through
                        // LanguagePack.CREATOR. It yields null when the sender wrote -1 for a null
                        // list, so onLanguages can receive null as well as an empty list.
                        onLanguages(data.createTypedArrayList(LanguagePack.CREATOR));
                        break;
                    }
                    case 2: {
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
