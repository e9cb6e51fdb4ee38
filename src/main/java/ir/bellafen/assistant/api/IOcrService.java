/*
 * Marshals calls to a remote Binder service covering image text, audio, language and voice packs,
 * image description, summaries, questions, model lists and shared settings. A caller passes the
 * service's IBinder to Stub.asInterface, which returns the in-process object when there is one and
 * otherwise wraps the binder in Proxy. Each Proxy method writes the interface token and its
 * arguments in a fixed order, sends a numbered transaction and rethrows any exception the service
 * put into the reply. Long jobs report back through a callback object sent as a binder, and
 * _Parcel supplies the null-marker encoding used for descriptors and chat history.
 */
package ir.bellafen.assistant.api;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.os.RemoteException;

import java.util.List;

public interface IOcrService extends IInterface {
    int getApiVersion() throws RemoteException;

    void extractText(ParcelFileDescriptor imageFd, String languages, IOcrCallback cb) throws RemoteException;

    void cancel() throws RemoteException;

    List<LanguagePack> getInstalledLanguages() throws RemoteException;

    void requestAvailableLanguages(ILanguageListCallback cb) throws RemoteException;

    void downloadLanguage(String code, ILanguageCallback cb) throws RemoteException;

    boolean deleteLanguage(String code) throws RemoteException;

    void transcribe(ParcelFileDescriptor audioFd, String language, IOcrCallback cb) throws RemoteException;

    List<LanguagePack> getInstalledVoiceModels() throws RemoteException;

    void requestAvailableVoiceModels(ILanguageListCallback cb) throws RemoteException;

    void downloadVoiceModel(String name, ILanguageCallback cb) throws RemoteException;

    boolean deleteVoiceModel(String name) throws RemoteException;

    /**
     * Results arrive through cb, so the method returns as soon as the service has accepted the
     * request and written its reply.
     */
    void describeImage(ParcelFileDescriptor imageFd, String language, String baseUrl, String apiKey,
                       String model, IDescriptionCallback cb) throws RemoteException;

    void transcribeAudio(ParcelFileDescriptor audioFd, String extension,
                         String model, String baseUrl, String apiKey, IOcrCallback cb) throws RemoteException;

    void summarizeText(String sourceText, String language, String baseUrl,
                       String apiKey, String model, IOcrCallback cb) throws RemoteException;

    /**
     * Each call carries the full context: session id, optional image, source text and earlier
     * turns travel with every question.
     */
    void askQuestion(String sessionId, ParcelFileDescriptor imageFd, String sourceText,
                     List<ChatTurn> history, String question, String language,
                     String baseUrl, String apiKey, String model, IOcrCallback cb) throws RemoteException;

    void endConversation(String sessionId) throws RemoteException;
    void listModels(String baseUrl, String apiKey,
                    boolean imagesOnly, IStringListCallback cb) throws RemoteException;
    /**
     * The map is raw, so keys and values must be types that Parcel's generic value encoding can
     * write and read back.
     */
    java.util.Map getSharedSettings() throws RemoteException;
    void putSharedSettings(java.util.Map values) throws RemoteException;
    void summarizeContent(String sourceText, String sourceType, String language, String baseUrl,
                          String apiKey, String model, IOcrCallback cb) throws RemoteException;

    /**
     * Static helpers that give nullable Parcelables and lists a leading int marker, so the
     * receiver can tell absent values from present ones.
     */
    abstract class _Parcel {
        /**
         * Writes 1 and then the object's own fields, or only 0 for null; e.g. a null imageFd adds
         * a single int 0 to the Parcel.
         */
        private static void writeTypedObject(Parcel dest, Parcelable p, int flags) {
            if (p != null) {
                dest.writeInt(1);
                // With flags 0, which every caller here passes, ParcelFileDescriptor leaves the
                // caller's descriptor open after writing it.
                p.writeToParcel(dest, flags);
            } else {
                dest.writeInt(0);
            }
        }

        /**
         * Writes -1 for a null list, or else the size followed by each element in the
         * writeTypedObject format, so every element carries its own 1 or 0 marker.
         */
        private static void writeTypedList(Parcel dest, List<? extends Parcelable> list, int flags) {
            if (list == null) {
                dest.writeInt(-1);
                return;
            }
            int size = list.size();
            dest.writeInt(size);
            for (Parcelable item : list) {
                writeTypedObject(dest, item, flags);
            }
        }
    }

    abstract class Stub extends Binder implements IOcrService {
        /**
         * Returns null for a null binder, the same-process object when one was registered under
         * the descriptor, and otherwise a new Proxy around the binder.
         */
        public static IOcrService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface i = binder.queryLocalInterface("ir.bellafen.assistant.api.IOcrService");
            // queryLocalInterface returns null for a binder from another process, so a remote
            // service always falls through to the Proxy.
            if (i != null && i instanceof IOcrService) {
                return (IOcrService) i;
            }
            return new Proxy(binder);
        }

        /**
         * Each method uses a fixed transaction code: 1 for getApiVersion and 4 through 23 for the
         * rest, in declaration order. Changing a code or the order of written arguments breaks
         * agreement with the service.
         */
        private static class Proxy implements IOcrService {
            /**
             * The binder every transaction goes through; asBinder returns it, so the proxy can be
             * passed on as the service's binder.
             */
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public int getApiVersion() throws RemoteException {
                // Both Parcels come from a shared pool and are recycled in finally, so they go
                // back even when transact or readException throws.
                Parcel data = Parcel.obtain(), reply = Parcel.obtain();
                try {
                    // The token goes first so the service can check that the call is meant for
                    // this descriptor before it reads any argument.
                    data.writeInterfaceToken("ir.bellafen.assistant.api.IOcrService");
                    // Flags 0 make the call synchronous, so the calling thread waits until the
                    // service has written the reply.
                    mRemote.transact(1, data, reply, 0);
                    // readException rethrows any exception the service wrote into the reply
                    // header, so the int below is read only after a successful call.
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void extractText(ParcelFileDescriptor imageFd, String languages, IOcrCallback cb) throws RemoteException {
                Parcel data = Parcel.obtain(), reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("ir.bellafen.assistant.api.IOcrService");
                    // Argument order for transaction 4 is the descriptor with its marker, then the
                    // languages string, then the callback, and the service must read them in that
                    // order.
                    _Parcel.writeTypedObject(data, imageFd, 0);
                    data.writeString(languages);
                    // writeStrongInterface writes the callback's binder, or null for a null
                    // callback, so the service can call back into this process after the method
                    // returns.
                    data.writeStrongInterface(cb);
                    mRemote.transact(4, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void cancel() throws RemoteException {
                Parcel data = Parcel.obtain(), reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("ir.bellafen.assistant.api.IOcrService");
                    mRemote.transact(5, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public List<LanguagePack> getInstalledLanguages() throws RemoteException {
                Parcel data = Parcel.obtain(), reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("ir.bellafen.assistant.api.IOcrService");
                    mRemote.transact(6, data, reply, 0);
                    reply.readException();
                    // Yields null if the service wrote -1, so callers must handle a null list as
                    // well as an empty one.
                    return reply.createTypedArrayList(LanguagePack.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void requestAvailableLanguages(ILanguageListCallback cb) throws RemoteException {
                Parcel data = Parcel.obtain(), reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("ir.bellafen.assistant.api.IOcrService");
                    data.writeStrongInterface(cb);
                    mRemote.transact(7, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void downloadLanguage(String code, ILanguageCallback cb) throws RemoteException {
                Parcel data = Parcel.obtain(), reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("ir.bellafen.assistant.api.IOcrService");
                    data.writeString(code);
                    data.writeStrongInterface(cb);
                    mRemote.transact(8, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean deleteLanguage(String code) throws RemoteException {
                Parcel data = Parcel.obtain(), reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("ir.bellafen.assistant.api.IOcrService");
                    data.writeString(code);
                    mRemote.transact(9, data, reply, 0);
                    reply.readException();
                    // The boolean comes back as an int, and any non-zero value reads as true; e.g.
                    // 1 gives true and 0 gives false.
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void transcribe(ParcelFileDescriptor audioFd, String language, IOcrCallback cb) throws RemoteException {
                Parcel data = Parcel.obtain(), reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("ir.bellafen.assistant.api.IOcrService");
                    // The audio descriptor uses the same 1 or 0 marker as the image descriptor in
                    // extractText.
                    _Parcel.writeTypedObject(data, audioFd, 0);
                    data.writeString(language);
                    data.writeStrongInterface(cb);
                    mRemote.transact(10, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public List<LanguagePack> getInstalledVoiceModels() throws RemoteException {
                Parcel data = Parcel.obtain(), reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("ir.bellafen.assistant.api.IOcrService");
                    mRemote.transact(11, data, reply, 0);
                    reply.readException();
                    // Voice models reuse the LanguagePack shape and the same rule that -1 yields
                    // null as installed languages.
                    return reply.createTypedArrayList(LanguagePack.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void requestAvailableVoiceModels(ILanguageListCallback cb) throws RemoteException {
                Parcel data = Parcel.obtain(), reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("ir.bellafen.assistant.api.IOcrService");
                    data.writeStrongInterface(cb);
                    // The list arrives later through cb's onLanguages or onError, not in this
                    // reply.
                    mRemote.transact(12, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void downloadVoiceModel(String name, ILanguageCallback cb) throws RemoteException {
                Parcel data = Parcel.obtain(), reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("ir.bellafen.assistant.api.IOcrService");
                    data.writeString(name);
                    // Download progress and completion come back through the same
                    // ILanguageCallback type used by downloadLanguage.
                    data.writeStrongInterface(cb);
                    mRemote.transact(13, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean deleteVoiceModel(String name) throws RemoteException {
                Parcel data = Parcel.obtain(), reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("ir.bellafen.assistant.api.IOcrService");
                    data.writeString(name);
                    mRemote.transact(14, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void describeImage(ParcelFileDescriptor imageFd,
                                      String language, String baseUrl,
                                      String apiKey, String model,
                                      IDescriptionCallback cb) throws RemoteException {
                Parcel data = Parcel.obtain(), reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("ir.bellafen.assistant.api.IOcrService");
                    _Parcel.writeTypedObject(data, imageFd, 0);
                    data.writeString(language);
                    // Base URL, key and model are sent with every call instead of being held by
                    // the proxy, so each request can name a different endpoint.
                    data.writeString(baseUrl);
                    data.writeString(apiKey);
                    data.writeString(model);
                    // The callback is an IDescriptionCallback, whose Stub dispatches labels, the
                    // description text and errors separately.
                    data.writeStrongInterface(cb);
                    mRemote.transact(15, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void transcribeAudio(ParcelFileDescriptor audioFd,
                                        String extension, String model,
                                        String baseUrl, String apiKey,
                                        IOcrCallback cb) throws RemoteException {
                Parcel data = Parcel.obtain(), reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("ir.bellafen.assistant.api.IOcrService");
                    _Parcel.writeTypedObject(data, audioFd, 0);
                    // The order here is extension, model, base URL, key, while describeImage and
                    // summarizeText send the model last, so each transaction must be read in its
                    // own order.
                    data.writeString(extension);
                    data.writeString(model);
                    data.writeString(baseUrl);
                    data.writeString(apiKey);
                    data.writeStrongInterface(cb);
                    mRemote.transact(16, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void summarizeText(String sourceText, String language, String baseUrl,
                                      String apiKey, String model,
                                      IOcrCallback cb) throws RemoteException {
                Parcel data = Parcel.obtain(), reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("ir.bellafen.assistant.api.IOcrService");
                    // Only plain strings travel here, with no descriptor and therefore no marker
                    // ints before the callback.
                    data.writeString(sourceText);
                    data.writeString(language);
                    data.writeString(baseUrl);
                    data.writeString(apiKey);
                    data.writeString(model);
                    data.writeStrongInterface(cb);
                    mRemote.transact(17, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void askQuestion(String sessionId,
                                   ParcelFileDescriptor imageFd,
                                   String sourceText, List<ChatTurn> history,
                                   String question, String language,
                                   String baseUrl, String apiKey, String model, IOcrCallback cb) throws RemoteException {
                Parcel data = Parcel.obtain(), reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("ir.bellafen.assistant.api.IOcrService");
                    // The session id comes first, ahead of the optional image, so the service can
                    // tell which conversation the turn belongs to.
                    data.writeString(sessionId);
                    // The image is optional; a null descriptor writes just the 0 marker.
                    _Parcel.writeTypedObject(data, imageFd, 0);
                    data.writeString(sourceText);
                    // History uses the list encoding, e.g. one user turn writes count 1, marker 1,
                    // then ChatTurn's flag 1 and its text; a null history writes only -1.
                    _Parcel.writeTypedList(data, history, 0);
                    data.writeString(question);
                    data.writeString(language);
                    data.writeString(baseUrl);
                    data.writeString(apiKey);
                    data.writeString(model);
                    data.writeStrongInterface(cb);
                    mRemote.transact(18, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void endConversation(String sessionId) throws RemoteException {
                Parcel data = Parcel.obtain(), reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("ir.bellafen.assistant.api.IOcrService");
                    // The conversation is named by the session id string alone, the same value
                    // askQuestion sends first.
                    data.writeString(sessionId);
                    mRemote.transact(19, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void listModels(String baseUrl, String apiKey,
                                   boolean imagesOnly,
                                   IStringListCallback cb) throws RemoteException {
                Parcel data = Parcel.obtain(), reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("ir.bellafen.assistant.api.IOcrService");
                    data.writeString(baseUrl);
                    data.writeString(apiKey);
                    // The boolean travels as an int, 1 for true and 0 for false, the same way
                    // ChatTurn encodes its flag.
                    data.writeInt(imagesOnly ? 1 : 0);
                    // Model ids come back through IStringListCallback's onStrings, or an error
                    // through its onError.
                    data.writeStrongInterface(cb);
                    mRemote.transact(20, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            @SuppressWarnings({"unchecked", "rawtypes"})
            public java.util.Map getSharedSettings() throws RemoteException {
                Parcel data = Parcel.obtain(), reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("ir.bellafen.assistant.api.IOcrService");
                    mRemote.transact(21, data, reply, 0);
                    reply.readException();
                    // Values of non-platform types are loaded with this proxy's class loader.
                    // readHashMap yields null if the service wrote -1 for a null map.
                    return reply.readHashMap(getClass().getClassLoader());
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            @SuppressWarnings({"unchecked", "rawtypes"})
            public void putSharedSettings(java.util.Map values) throws RemoteException {
                Parcel data = Parcel.obtain(), reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("ir.bellafen.assistant.api.IOcrService");
                    // writeMap writes -1 for a null map and throws a RuntimeException if a key or
                    // value is of a type Parcel cannot marshal.
                    data.writeMap(values);
                    mRemote.transact(22, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void summarizeContent(String sourceText, String sourceType, String language,
                                         String baseUrl, String apiKey, String model,
                                         IOcrCallback cb) throws RemoteException {
                Parcel data = Parcel.obtain(), reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("ir.bellafen.assistant.api.IOcrService");
                    data.writeString(sourceText);
                    // sourceType sits between the text and the language, which is the one ordering
                    // difference from summarizeText.
                    data.writeString(sourceType);
                    data.writeString(language);
                    data.writeString(baseUrl);
                    data.writeString(apiKey);
                    data.writeString(model);
                    data.writeStrongInterface(cb);
                    mRemote.transact(23, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
