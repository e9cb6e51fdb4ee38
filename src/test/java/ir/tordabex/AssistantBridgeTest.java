/*
 * Tests AssistantBridge against an installed assistant service, driving each request through the
 * bridge and settling the device with Device.idle() before reading the Reply callbacks. Each test
 * first calls newProcess(), because the bridge keeps static flags and a static connection that
 * would otherwise carry over from earlier tests in the same sandbox. counted() puts a Binder in
 * front of the service so tests can count transactions and prove whether a request reached the
 * assistant or was answered from the cache or a joined call. The tests cover version and signature
 * checks, migration and syncing of settings, result caching and expiry, and joining and cancelling
 * requests.
 */
package ir.tordabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Binder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.SystemClock;

import ir.bellafen.assistant.api.IOcrService;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.assistant.AssistantService;
import stubs.device.Device;

/** The rules AssistantBridge's jobs rest on, through the bridge to the assistant app stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AssistantBridgeTest {

    /**
     * The media files and APKs are read by path relative to the working directory. Results for
     * PHOTO name a 160×120 image and results for DIAGRAM name a 200×100 one, which lets a test
     * tell which file was read.
     */
    static final File PHOTO = new File("stubs/device/media/photo.png");
    static final File DIAGRAM = new File("stubs/device/media/diagram.png");
    static final File SERVER_APK = new File("stubs/server/files/bellaFenAssistant-1.2.0-12-api6.apk");

    /** What one request answered. */
    static final class Reply implements AssistantBridge.TextCallback, AssistantBridge.SummaryCallback,
            AssistantBridge.DescriptionCallback, AssistantBridge.ModelsCallback {
        String text;
        String labels;
        List<String> models;
        int progress;
        /**
         * Stays -1 unless onError(int, String) runs, so a test can tell a coded failure from a
         * success.
         */
        int code = -1;
        boolean failed;

        @Override public void onResult(String text) { this.text = text; }
        @Override public void onSummary(String summary) { text = summary; }
        @Override public void onDescription(String description) { text = description; }
        @Override public void onLabels(String labels) { this.labels = labels; }
        @Override public void onModels(List<String> models) { this.models = models; }
        @Override public void onProgress(int percent) { progress = percent; }
        @Override public void onError(int code, String message) { this.code = code; }
        /**
         * The message-only error sets failed and leaves code at -1; fetchModels reports its
         * failure this way in apiVersionAndSignatureGateTheAssistant.
         */
        @Override public void onError(String message) { failed = true; }
    }

    /**
     * The app as a new process starts it: AssistantBridge's statics outlive the per-test
     * application in the shared sandbox (its package receiver was registered with an earlier one).
     */
    static void newProcess() throws Exception {
        // The four "already done" flags are cleared so the next call repeats the receiver
        // registration, the OCR language check, the settings pull and the config split as a new
        // process would.
        for (String name : new String[]{"receiverRegistered", "ocrLanguagesChecked", "sharedSettingsPulled", "configSplitChecked"}) {
            Field field = AssistantBridge.class.getDeclaredField(name);
            field.setAccessible(true);
            field.setBoolean(null, false);
        }
        // localWrites is cleared with the flags so no pending local change from an earlier test
        // survives into the next one.
        Field writes = AssistantBridge.class.getDeclaredField("localWrites");
        writes.setAccessible(true);
        ((Set<?>) writes.get(null)).clear();
        // The connection is reached through its own type's invalidate method, so the next request
        // has to bind again rather than reuse a binder from the previous test's application.
        Field connection = AssistantBridge.class.getDeclaredField("CONNECTION");
        connection.setAccessible(true);
        Method invalidate = connection.getType().getDeclaredMethod("invalidate");
        invalidate.setAccessible(true);
        invalidate.invoke(connection.get(null));
    }

    /** An assistant APK stand-in of that version. */
    static File apk(String versionName, int versionCode, int api) throws Exception {
        // The file name is keyed by versionCode alone, so two calls with the same code overwrite
        // one file. Its content is a text line carrying versionName, versionCode and api.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "assistant-" + versionCode + ".apk");
        Files.write(file.toPath(), ("bellaFen assistant " + versionName + " (" + versionCode + ") api " + api).getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** Puts a counter of each transaction code in front of the installed assistant's service. */
    static int[] counted(AssistantService service) {
        // Thirty-two counters are kept because each transaction code is folded to 0..31 by code &
        // 31.
        int[] calls = new int[32];
        Binder counter = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                calls[code & 31]++;
                // Every transaction still reaches the real service and returns its answer, so
                // counting does not change what the bridge receives.
                return service.transact(code, data, reply, flags);
            }
        };
        // Binding the assistant's action in its package now hands out the counter in place of the
        // service, so every transaction the bridge makes passes through it.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(AssistantService.ACTION).setPackage(AssistantService.PACKAGE), new ComponentName(AssistantService.PACKAGE, "Counted"), counter);
        return calls;
    }

    /**
     * Runs one extraction to completion: Device.idle() lets the binding, the call and the callback
     * finish before the Reply is returned.
     */
    static Reply extract(File image, String languages) {
        Reply reply = new Reply();
        AssistantBridge.extractText(image, languages, reply);
        Device.idle();
        return reply;
    }

    @Test
    public void apiVersionAndSignatureGateTheAssistant() throws Exception {
        newProcess();
        // Version 1.0.0 with code 10 and api 3 makes extraction fail with code 9. Description
        // still returns labels and fetchModels still fails, so neither of them works the way
        // extraction does.
        Device.installAssistant(apk("1.0.0", 10, 3));
        assertEquals(9, extract(PHOTO, "eng").code);
        Reply described = new Reply();
        AssistantBridge.describeImage(PHOTO, described);
        AssistantBridge.setApiKey(AssistantBridge.AiScope.SHARED, "key");
        Reply models = new Reply();
        AssistantBridge.fetchModels(AssistantBridge.AiScope.SHARED, false, models);
        Device.idle();
        assertEquals("landscape, red, white", described.labels);
        assertTrue(models.failed);

        // Installing SERVER_APK and idling lets the bridge see the new package; the same
        // extraction then succeeds.
        Device.installAssistant(SERVER_APK);
        Device.idle();
        assertEquals("eng text, 8% of a 160×120 image, white on red", extract(PHOTO, "eng").text);

        Application app = RuntimeEnvironment.getApplication();
        // Giving the installed package a different signature and sending PACKAGE_REPLACED makes
        // the bridge check the package again. After that isInstalled() is false and extraction
        // returns code 9 again.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(AssistantService.PACKAGE).signatures = new Signature[]{new Signature("0badc0de")};
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.fromParts("package", AssistantService.PACKAGE, null)));
        Device.idle();
        assertFalse(AssistantBridge.isInstalled());
        assertEquals(9, extract(PHOTO, "deu").code);
    }

    @Test
    public void legacySettingsAreSplitAndSyncedWithTheAssistant() throws Exception {
        newProcess();
        Context context = RuntimeEnvironment.getApplication();
        // Seeds the older single-file settings, with vlm* keys for the shared provider and
        // separate keys for speech and describe, before the assistant is installed.
        context.getSharedPreferences("assistant", Context.MODE_PRIVATE).edit().putString("vlmProvider", "OpenAI")
                .putString("vlmBaseUrl", "https://api.openai.com/v1").putString("vlmApiKey", "legacy-key").putString("vlmModel", "gpt-4o")
                .putString("aiSpeechModel", "whisper-2").putString("describeApiKey", "own-key").commit();
        IOcrService assistant = IOcrService.Stub.asInterface(Device.installAssistant(SERVER_APK));
        // summaryLanguage exists only on the assistant side, so reading "deu" back later proves
        // the bridge pulled shared settings from it.
        assistant.putSharedSettings(Collections.singletonMap("summaryLanguage", "deu"));

        // The migrated key is read before any idle, so the split of the older settings has to
        // happen when it is first read, not on a later step.
        assertEquals("legacy-key", AssistantBridge.getApiKey(AssistantBridge.AiScope.SHARED));
        Device.idle();
        assertEquals("whisper-2", AssistantBridge.getSpeechModel());
        AssistantBridge.setUsesOwnProvider(AssistantBridge.AiScope.DESCRIBE, true);
        AssistantBridge.setUsesOwnProvider(AssistantBridge.AiScope.VOICE, true);
        // With DESCRIBE on its own provider the key comes from describeApiKey, while the model
        // falls back to the shared gpt-4o because no own describe model was stored.
        assertEquals("own-key", AssistantBridge.getApiKey(AssistantBridge.AiScope.DESCRIBE));
        assertEquals("gpt-4o", AssistantBridge.getModel(AssistantBridge.AiScope.DESCRIBE));
        assertEquals("whisper-2", AssistantBridge.getSpeechModel());
        assertEquals("deu", AssistantBridge.getSummaryLanguage());

        // Setting the TEXT model writes the remote aiModel key, which getSharedSettings then shows
        // as gpt-4o-mini.
        AssistantBridge.setModel(AssistantBridge.AiScope.TEXT, "gpt-4o-mini");
        Device.idle();
        Map<?, ?> remote = assistant.getSharedSettings();
        assertEquals("legacy-key", remote.get("aiApiKey"));
        assertEquals("own-key", remote.get("describeApiKey"));
        assertEquals("gpt-4o-mini", remote.get("aiModel"));
        assertEquals("true", remote.get("voiceCustom"));
        // aiConfigSplit stays local and is never pushed to the assistant.
        assertFalse(remote.containsKey("aiConfigSplit"));
        // After 30 idle seconds the bridge holds no bound service connection, so the binding is
        // dropped within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void resultsAreCachedByImageAndLanguagesUntilTheyExpire() throws Exception {
        newProcess();
        int[] calls = counted(Device.installAssistant(SERVER_APK));
        // The first extraction makes the only call and the second is answered from the cache, so
        // the count stays 1.
        String text = extract(PHOTO, "eng").text;
        assertEquals(text, extract(PHOTO, "eng").text);
        assertEquals(1, calls[4]);
        // Failures are not cached: two failing eng+fas requests each make a call, taking the count
        // from 1 to 3.
        assertEquals(4, extract(PHOTO, "eng+fas").code);
        assertEquals(4, extract(PHOTO, "eng+fas").code);
        assertEquals(3, calls[4]);

        // A byte copy of PHOTO at a new path costs a call, and rewriting that path with DIAGRAM
        // costs another and returns the new size. So 3 + 1 + 1 = 5, and a changed file at an
        // unchanged path is never served the old text.
        File copy = new File(RuntimeEnvironment.getApplication().getCacheDir(), "image.png");
        Files.copy(PHOTO.toPath(), copy.toPath());
        assertEquals(text, extract(copy, "eng").text);
        Files.copy(DIAGRAM.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
        assertTrue(extract(copy, "eng").text.contains("200×100"));
        assertEquals(5, calls[4]);

        SharedPreferences cache = RuntimeEnvironment.getApplication().getSharedPreferences("assistantDescribeCache", Context.MODE_PRIVATE);
        SharedPreferences.Editor expired = cache.edit();
        // Only the ".expiresAt" entries are moved into the past. The next PHOTO request then calls
        // the service again (5 to 6) even though its text is still stored.
        for (String key : cache.getAll().keySet()) {
            if (key.endsWith(".expiresAt")) expired.putLong(key, System.currentTimeMillis() - 1);
        }
        expired.commit();
        assertEquals(text, extract(PHOTO, "eng").text);
        assertEquals(6, calls[4]);

        // 101 puts (key0 to key100) evict key0 and keep key1, so the cache holds at most 100
        // entries and drops the oldest first.
        for (int i = 0; i <= 100; i++) {
            AssistantResultCache.put("key" + i, "text " + i);
        }
        assertNull(AssistantResultCache.get("key0"));
        assertNotNull(AssistantResultCache.get("key1"));
        // A text of 16,001 characters is not stored at all; get returns null for it rather than a
        // cut-down text.
        AssistantResultCache.put("long", new String(new char[16_001]).replace('\0', 'x'));
        assertNull(AssistantResultCache.get("long"));
    }

    @Test
    public void sameRequestsJoinOneCallAndEndTogether() throws Exception {
        newProcess();
        int[] calls = counted(Device.installAssistant(SERVER_APK));
        Reply first = new Reply();
        Reply second = new Reply();
        // Two identical requests issued before idling join one call. The single transaction (count
        // 1) answers both callbacks, and progress reaches the joined second one too.
        AssistantBridge.extractText(PHOTO, "eng", first);
        AssistantBridge.extractText(PHOTO, "eng", second);
        Device.idle();
        assertEquals(1, calls[4]);
        assertNotNull(first.text);
        assertEquals(first.text, second.text);
        assertEquals(75, second.progress);

        // The joined deu pair fails together in one call (1 to 2), and a third deu request calls
        // again (2 to 3) because the failure was not cached.
        AssistantBridge.extractText(PHOTO, "deu", first);
        AssistantBridge.extractText(PHOTO, "deu", second);
        Device.idle();
        assertEquals(4, first.code);
        assertEquals(4, second.code);
        assertEquals(4, extract(PHOTO, "deu").code);
        assertEquals(3, calls[4]);

        Reply third = new Reply();
        Reply fourth = new Reply();
        AssistantBridge.extractText(DIAGRAM, "eng", third);
        AssistantBridge.extractText(DIAGRAM, "eng", fourth);
        // cancel() ends both joined DIAGRAM requests with code 5. The following DIAGRAM request
        // still gets text, so the cancellation was not stored as a result; the count ends at 5.
        AssistantBridge.cancel();
        Device.idle();
        assertEquals(5, third.code);
        assertEquals(5, fourth.code);
        assertNotNull(extract(DIAGRAM, "eng").text);
        assertEquals(5, calls[4]);

        // Description only goes to the service once an API key is set and VLM description is
        // enabled.
        AssistantBridge.setApiKey(AssistantBridge.AiScope.SHARED, "key");
        AssistantBridge.setDescribeWithVlmEnabled(true);
        Reply cancelled = new Reply();
        long asked = SystemClock.uptimeMillis();
        AssistantBridge.describeImage(PHOTO, cancelled);
        AssistantBridge.cancel();
        Device.idle();
        assertEquals(5, cancelled.code);
        // Moves the main looper to 119,950 ms after the cancelled request, 50 ms short of two
        // minutes. The retry made at that point must still get a description.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(asked + 119_950 - SystemClock.uptimeMillis()));
        Reply retried = new Reply();
        AssistantBridge.describeImage(PHOTO, retried);
        Device.idle();
        assertNotNull(retried.text);
    }
}
