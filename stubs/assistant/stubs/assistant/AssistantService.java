/*
 * Assistant app stand-in: the separate OCR, speech and language-model app (package
 * ir.bellafen.assistant) that ir.tordabex.AssistantBridge binds through the action
 * ir.bellafen.assistant.OCR. It is the Binder its service returns: it answers every transaction of
 * IOcrService, reading the arguments in the order IOcrService.Stub.Proxy writes them for
 * AssistantBridge's calls, and answers through the callback binders it is given.
 *
 * Every answer is computed from its input: OCR and descriptions from the image's size and colours,
 * transcripts from the audio's length, summaries from the first sentences of the text, answers
 * from the question and the source's length, model lists from the endpoint. It calls no provider:
 * an endpoint that is not an http(s) address is refused (code 6). OCR language packs and voice
 * models are a small catalogue installed as files in the app's folder ("eng" OCR ships with the
 * app); a download writes the file in steps, reporting progress, and delete removes it.
 * Work runs in steps on the main looper, as the app's worker would, after the caller's
 * transaction (and its closing of the file descriptor) has returned; cancel stops every job at its
 * next step with code 5. Shared settings are kept in the folder too.
 */
package stubs.assistant;

import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import ir.bellafen.assistant.api.ChatTurn;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

/**
 * onTransact checks the interface token, reads each call's arguments in order, and either answers
 * at once in the reply (API level, installed lists, delete result, settings) or hands the work to
 * a method that posts it to the main-looper handler and answers later through one-way calls on the
 * caller's callback binder. Long jobs note the generation counter when requested and run through
 * steps, which reposts itself STEP_MS apart and takes the cancelled branch once cancel has raised
 * the counter. Catalogue codes map to files under ocr and voice via pack; downloads grow a .part
 * file, then rename it.
 */
public class AssistantService extends Binder {

    public static final String PACKAGE = "ir.bellafen.assistant";
    public static final String ACTION = "ir.bellafen.assistant.OCR";

    private static final String SERVICE = "ir.bellafen.assistant.api.IOcrService";
    private static final String OCR_CALLBACK = "ir.bellafen.assistant.api.IOcrCallback";
    private static final String DESCRIPTION_CALLBACK = "ir.bellafen.assistant.api.IDescriptionCallback";
    private static final String LANGUAGE_CALLBACK = "ir.bellafen.assistant.api.ILanguageCallback";
    private static final String LIST_CALLBACK = "ir.bellafen.assistant.api.ILanguageListCallback";
    private static final String STRINGS_CALLBACK = "ir.bellafen.assistant.api.IStringListCallback";

    private static final long STEP_MS = 50;

    /** The catalogue: code and size in bytes. */
    private static final Map<String, Integer> OCR_PACKS = new LinkedHashMap<>();
    private static final Map<String, Integer> VOICE_MODELS = new LinkedHashMap<>();
    static {
        OCR_PACKS.put("eng", 40_960);
        OCR_PACKS.put("fas", 63_488);
        OCR_PACKS.put("ara", 56_320);
        OCR_PACKS.put("deu", 38_912);
        VOICE_MODELS.put("fas", 122_880);
        VOICE_MODELS.put("eng", 98_304);
    }
    private static final String BUNDLED = "eng";

    private final File folder;
    private final int apiVersion;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, Integer> conversations = new HashMap<>();
    private int generation;

    /** folder: the app's data folder; apiVersion: the API level of the installed APK. */
    public AssistantService(File folder, int apiVersion) {
        this.folder = folder;
        this.apiVersion = apiVersion;
        File bundled = pack(false, BUNDLED);
        if (!bundled.exists()) {
            try {
                write(bundled, OCR_PACKS.get(BUNDLED), OCR_PACKS.get(BUNDLED));
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code == INTERFACE_TRANSACTION) {
            reply.writeString(SERVICE);
            return true;
        }
        data.enforceInterface(SERVICE);
        switch (code) {
            case 1: // getApiVersion
                reply.writeNoException();
                reply.writeInt(apiVersion);
                return true;
            case 4: // extractText(image, languages, cb)
                extractText(readFd(data), data.readString(), data.readStrongBinder());
                break;
            case 5: // cancel
                generation++;
                break;
            case 6: // getInstalledLanguages
            case 11: // getInstalledVoiceModels
                reply.writeNoException();
                writePacks(reply, code == 11, true);
                return true;
            case 7: // requestAvailableLanguages(cb)
            case 12: { // requestAvailableVoiceModels(cb)
                IBinder cb = data.readStrongBinder();
                boolean voice = code == 12;
                handler.post(() -> call(cb, LIST_CALLBACK, 1, p -> writePacks(p, voice, false)));
                break;
            }
            case 8: // downloadLanguage(code, cb)
            case 13: // downloadVoiceModel(name, cb)
                download(code == 13, data.readString(), data.readStrongBinder());
                break;
            case 9: // deleteLanguage(code)
            case 14: { // deleteVoiceModel(name)
                String name = data.readString();
                boolean voice = code == 14;
                boolean known = (voice ? VOICE_MODELS : OCR_PACKS).containsKey(name) && (voice || !BUNDLED.equals(name));
                boolean deleted = known && pack(voice, name).delete();
                reply.writeNoException();
                reply.writeInt(deleted ? 1 : 0);
                return true;
            }
            case 10: // transcribe(audio, language, cb)
                transcribe(readFd(data), data.readString(), data.readStrongBinder());
                break;
            case 15: { // describeImage(image, language, endpoint, key, model, cb)
                ParcelFileDescriptor fd = readFd(data);
                String language = data.readString();
                String endpoint = data.readString();
                data.readString();
                describeImage(fd, language, endpoint, data.readString(), data.readStrongBinder());
                break;
            }
            case 16: { // transcribeAudio(audio, extension, model, endpoint, key, cb)
                ParcelFileDescriptor fd = readFd(data);
                String extension = data.readString();
                String model = data.readString();
                String endpoint = data.readString();
                data.readString();
                transcribeAudio(fd, extension, model, endpoint, data.readStrongBinder());
                break;
            }
            case 17: { // summarizeText(text, language, endpoint, key, model, cb)
                String text = data.readString();
                String language = data.readString();
                String endpoint = data.readString();
                data.readString();
                summarize(text, "text", language, endpoint, data.readString(), data.readStrongBinder());
                break;
            }
            case 23: { // summarizeContent(text, source, language, endpoint, key, model, cb)
                String text = data.readString();
                String source = data.readString();
                String language = data.readString();
                String endpoint = data.readString();
                data.readString();
                summarize(text, source, language, endpoint, data.readString(), data.readStrongBinder());
                break;
            }
            case 18: { // askQuestion(session, image, source, history, question, language, endpoint, key, model, cb)
                String session = data.readString();
                ParcelFileDescriptor fd = readFd(data);
                String source = data.readString();
                List<ChatTurn> history = data.createTypedArrayList(ChatTurn.CREATOR);
                String question = data.readString();
                String language = data.readString();
                String endpoint = data.readString();
                data.readString();
                ask(session, fd, source, history, question, language, endpoint, data.readString(), data.readStrongBinder());
                break;
            }
            case 19: // endConversation(session)
                conversations.remove(data.readString());
                break;
            case 20: { // listModels(endpoint, key, imagesOnly, cb)
                String endpoint = data.readString();
                data.readString();
                boolean imagesOnly = data.readInt() != 0;
                IBinder cb = data.readStrongBinder();
                handler.post(() -> {
                    String host = host(endpoint);
                    if (host == null) {
                        call(cb, STRINGS_CALLBACK, 2, p -> error(p, 6, "not a provider address: " + endpoint));
                        return;
                    }
                    List<String> models = new ArrayList<>();
                    for (String kind : imagesOnly ? new String[]{"vision"} : new String[]{"chat", "vision", "speech"}) {
                        models.add(host + "/" + kind);
                    }
                    call(cb, STRINGS_CALLBACK, 1, p -> p.writeStringList(models));
                });
                break;
            }
            case 21: // getSharedSettings
                reply.writeNoException();
                reply.writeMap(settings());
                return true;
            case 22: { // putSharedSettings(values)
                Map<?, ?> values = data.readHashMap(getClass().getClassLoader());
                Map<String, String> settings = settings();
                for (Map.Entry<?, ?> entry : values.entrySet()) {
                    settings.put(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
                }
                saveSettings(settings);
                break;
            }
            default:
                return super.onTransact(code, data, reply, flags);
        }
        reply.writeNoException();
        return true;
    }

    // ---- OCR and images

    private void extractText(ParcelFileDescriptor fd, String languages, IBinder cb) {
        int started = generation;
        handler.post(() -> {
            byte[] bytes = read(fd);
            String codes = languages;
            if (codes == null || codes.isEmpty()) {
                // The app's own selection, as far as it is installed, else every installed pack.
                List<String> chosen = new ArrayList<>(installed(false));
                List<String> selected = List.of(settings().getOrDefault("ocrLanguages", "").split("\\+"));
                if (chosen.stream().anyMatch(selected::contains)) {
                    chosen.retainAll(selected);
                }
                codes = String.join("+", chosen);
            }
            for (String code : codes.split("\\+")) {
                if (!pack(false, code).exists()) {
                    call(cb, OCR_CALLBACK, 3, p -> error(p, 4, code.isEmpty() ? "no language installed" : code + " is not installed"));
                    return;
                }
            }
            Media.Image image = bytes == null ? null : Media.image(bytes);
            if (image == null || image.ink < 0.01f) {
                call(cb, OCR_CALLBACK, 3, p -> error(p, 3, image == null ? "not an image" : "no marks on the image"));
                return;
            }
            String used = codes;
            steps(started, 4, percent -> call(cb, OCR_CALLBACK, 1, p -> p.writeInt(percent * 25)),
                    () -> call(cb, OCR_CALLBACK, 2, p -> p.writeString(String.format(Locale.US, "%s text, %d%% of a %d×%d image, %s on %s",
                            used, Math.round(image.ink * 100), image.width, image.height, Media.colourName(image.second), Media.colourName(image.main)))),
                    () -> call(cb, OCR_CALLBACK, 3, p -> error(p, 5, "cancelled")));
        });
    }

    private void describeImage(ParcelFileDescriptor fd, String language, String endpoint, String model, IBinder cb) {
        int started = generation;
        handler.post(() -> {
            byte[] bytes = read(fd);
            Media.Image image = bytes == null ? null : Media.image(bytes);
            if (image == null) {
                call(cb, DESCRIPTION_CALLBACK, 3, p -> error(p, 12, "not an image"));
                return;
            }
            String labels = image.shape() + ", " + Media.colourName(image.main) + (image.second < 0 ? "" : ", " + Media.colourName(image.second));
            call(cb, DESCRIPTION_CALLBACK, 1, p -> p.writeString(labels));
            if (endpoint == null || endpoint.isEmpty()) {
                return;
            }
            if (host(endpoint) == null) {
                call(cb, DESCRIPTION_CALLBACK, 3, p -> error(p, 6, "not a provider address: " + endpoint));
                return;
            }
            steps(started, 2, step -> { },
                    () -> call(cb, DESCRIPTION_CALLBACK, 2, p -> p.writeString(String.format(Locale.US, "(%s, %s) A %s image of %d×%d pixels, mostly %s (%s)%s.",
                            language, model, image.shape(), image.width, image.height, Media.colourName(image.main), Media.hex(image.main),
                            image.second < 0 ? "" : " with " + Media.colourName(image.second)))),
                    () -> call(cb, DESCRIPTION_CALLBACK, 3, p -> error(p, 5, "cancelled")));
        });
    }

    // ---- speech

    private void transcribe(ParcelFileDescriptor fd, String language, IBinder cb) {
        int started = generation;
        handler.post(() -> {
            byte[] bytes = read(fd);
            if (!pack(true, language).exists()) {
                call(cb, OCR_CALLBACK, 3, p -> error(p, 10, "no voice model for " + language));
                return;
            }
            answerAudio(started, bytes, cb, "(" + language + ")");
        });
    }

    private void transcribeAudio(ParcelFileDescriptor fd, String extension, String model, String endpoint, IBinder cb) {
        int started = generation;
        handler.post(() -> {
            byte[] bytes = read(fd);
            if (host(endpoint) == null) {
                call(cb, OCR_CALLBACK, 3, p -> error(p, 6, "not a provider address: " + endpoint));
                return;
            }
            answerAudio(started, bytes, cb, "(" + model + ", " + extension + ")");
        });
    }

    private void answerAudio(int started, byte[] bytes, IBinder cb, String tag) {
        Media.Audio audio = bytes == null ? null : Media.audio(bytes);
        if (audio == null || audio.seconds <= 0 || audio.peak < 0.02) {
            call(cb, OCR_CALLBACK, 3, p -> error(p, 11, "no speech"));
            return;
        }
        steps(started, 4, percent -> call(cb, OCR_CALLBACK, 1, p -> p.writeInt(percent * 25)),
                () -> call(cb, OCR_CALLBACK, 2, p -> p.writeString(String.format(Locale.US, "%s %.1f seconds of speech", tag, audio.seconds))),
                () -> call(cb, OCR_CALLBACK, 3, p -> error(p, 5, "cancelled")));
    }

    // ---- language model

    private void summarize(String text, String source, String language, String endpoint, String model, IBinder cb) {
        int started = generation;
        handler.post(() -> {
            if (host(endpoint) == null) {
                call(cb, OCR_CALLBACK, 3, p -> error(p, 6, "not a provider address: " + endpoint));
                return;
            }
            String[] sentences = text == null ? new String[0] : text.trim().split("(?<=[.!?؟])\\s+");
            String first = sentences.length > 2 ? sentences[0] + " " + sentences[1] : text.trim();
            steps(started, 2, step -> { },
                    () -> call(cb, OCR_CALLBACK, 2, p -> p.writeString(String.format(Locale.US, "(%s, %s, %s) %s [%d of %d sentences]",
                            source, language, model, first, Math.min(2, sentences.length), sentences.length))),
                    () -> call(cb, OCR_CALLBACK, 3, p -> error(p, 5, "cancelled")));
        });
    }

    private void ask(String session, ParcelFileDescriptor fd, String source, List<ChatTurn> history, String question,
                     String language, String endpoint, String model, IBinder cb) {
        int started = generation;
        handler.post(() -> {
            byte[] bytes = fd == null ? null : read(fd);
            if (host(endpoint) == null) {
                call(cb, OCR_CALLBACK, 3, p -> error(p, 6, "not a provider address: " + endpoint));
                return;
            }
            int turn = session == null ? 1 : conversations.merge(session, 1, Integer::sum);
            Media.Image image = bytes == null ? null : Media.image(bytes);
            String answer = String.format(Locale.US, "(%s, %s) You asked \"%s\" about %d characters of text%s; question %d, %d earlier turns.",
                    language, model, question, source == null ? 0 : source.length(),
                    image == null ? "" : " and a " + image.width + "×" + image.height + " image, mostly " + Media.colourName(image.main),
                    turn, history == null ? 0 : history.size());
            steps(started, 2, step -> { }, () -> call(cb, OCR_CALLBACK, 2, p -> p.writeString(answer)),
                    () -> call(cb, OCR_CALLBACK, 3, p -> error(p, 5, "cancelled")));
        });
    }

    // ---- catalogue

    private File pack(boolean voice, String code) {
        return new File(folder, (voice ? "voice/" : "ocr/") + code + (voice ? ".model" : ".pack"));
    }

    private List<String> installed(boolean voice) {
        List<String> codes = new ArrayList<>();
        for (String code : (voice ? VOICE_MODELS : OCR_PACKS).keySet()) {
            if (pack(voice, code).exists()) {
                codes.add(code);
            }
        }
        return codes;
    }

    /** The catalogue as a typed list of LanguagePack: count, then marker, code, size, installed, bundled. */
    private void writePacks(Parcel out, boolean voice, boolean installedOnly) {
        Map<String, Integer> catalogue = voice ? VOICE_MODELS : OCR_PACKS;
        List<String> codes = installedOnly ? installed(voice) : new ArrayList<>(catalogue.keySet());
        out.writeInt(codes.size());
        for (String code : codes) {
            out.writeInt(1);
            out.writeString(code);
            out.writeLong(catalogue.get(code));
            out.writeInt(pack(voice, code).exists() ? 1 : 0);
            out.writeInt(!voice && BUNDLED.equals(code) ? 1 : 0);
        }
    }

    private void download(boolean voice, String code, IBinder cb) {
        Integer size = (voice ? VOICE_MODELS : OCR_PACKS).get(code);
        File target = pack(voice, code);
        if (size == null) {
            handler.post(() -> call(cb, LANGUAGE_CALLBACK, 3, p -> error(p, voice ? 10 : 4, code + " is not in the catalogue")));
            return;
        }
        File part = new File(target.getPath() + ".part");
        steps(generation, 10, step -> {
            try {
                write(part, size * step / 10, size);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            call(cb, LANGUAGE_CALLBACK, 1, p -> {
                p.writeLong(part.length());
                p.writeLong(size);
            });
        }, () -> {
            try {
                write(part, size, size);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            part.renameTo(target);
            call(cb, LANGUAGE_CALLBACK, 2, p -> p.writeString(code));
        }, () -> {
            part.delete();
            call(cb, LANGUAGE_CALLBACK, 3, p -> error(p, 5, "cancelled"));
        });
    }

    /** Grows file to length bytes of its content, a pattern of the total size. */
    private static void write(File file, int length, int total) throws IOException {
        file.getParentFile().mkdirs();
        long have = file.length();
        try (FileOutputStream out = new FileOutputStream(file, true)) {
            for (long i = have; i < length; i++) {
                out.write((int) (i * 31 + total));
            }
        }
    }

    // ---- shared settings

    private Map<String, String> settings() {
        Properties properties = new Properties();
        File file = new File(folder, "settings.properties");
        if (file.exists()) {
            try (FileReader in = new FileReader(file)) {
                properties.load(in);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        Map<String, String> map = new HashMap<>();
        for (String name : properties.stringPropertyNames()) {
            map.put(name, properties.getProperty(name));
        }
        return map;
    }

    private void saveSettings(Map<String, String> settings) {
        Properties properties = new Properties();
        properties.putAll(settings);
        folder.mkdirs();
        try (FileWriter out = new FileWriter(new File(folder, "settings.properties"))) {
            properties.store(out, null);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    // ---- plumbing

    /** Runs count steps STEP_MS apart on the main looper; a cancel since started (the request) ends the job at its next step. */
    private void steps(int started, int count, IntConsumer step, Runnable done, Runnable cancelled) {
        Runnable[] next = new Runnable[1];
        int[] at = {0};
        next[0] = () -> {
            if (started != generation) {
                cancelled.run();
            } else if (++at[0] < count) {
                step.accept(at[0]);
                handler.postDelayed(next[0], STEP_MS);
            } else {
                done.run();
            }
        };
        handler.postDelayed(next[0], STEP_MS);
    }

    /** The host of an http(s) endpoint, without a leading "api."; null for anything else. */
    private static String host(String endpoint) {
        try {
            URI uri = new URI(endpoint == null ? "" : endpoint.trim());
            if (uri.getHost() == null || !("http".equals(uri.getScheme()) || "https".equals(uri.getScheme()))) {
                return null;
            }
            return uri.getHost().startsWith("api.") ? uri.getHost().substring(4) : uri.getHost();
        } catch (Exception e) {
            return null;
        }
    }

    private static ParcelFileDescriptor readFd(Parcel data) {
        return data.readInt() != 0 ? ParcelFileDescriptor.CREATOR.createFromParcel(data) : null;
    }

    /** The whole file behind the descriptor, which is then closed; null without one. */
    private static byte[] read(ParcelFileDescriptor fd) {
        if (fd == null) {
            return null;
        }
        try (InputStream in = new FileInputStream(fd.getFileDescriptor())) {
            return in.readAllBytes();
        } catch (IOException e) {
            return null;
        } finally {
            try {
                fd.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static void error(Parcel p, int code, String message) {
        p.writeInt(code);
        p.writeString(message);
    }

    /** One-way call into a callback binder of the given interface. */
    private static void call(IBinder cb, String descriptor, int code, Consumer<Parcel> arguments) {
        if (cb == null) {
            return;
        }
        Parcel data = Parcel.obtain();
        try {
            data.writeInterfaceToken(descriptor);
            arguments.accept(data);
            cb.transact(code, data, null, FLAG_ONEWAY);
        } catch (RemoteException e) {
            throw new RuntimeException(e);
        } finally {
            data.recycle();
        }
    }
}
