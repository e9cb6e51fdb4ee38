/*
 * Connects the app to a separately installed assistant app over a bound service, and stores the AI
 * feature settings that are forwarded to it. Settings live in the "assistant" preferences: each
 * read first runs the one-time legacy migrations and a once-per-process pull of the assistant's
 * shared settings, and each write is pushed back to the assistant. Feature calls such as OCR,
 * transcription, image description, summaries and questions go through PluginConnection, which
 * binds on demand, queues requests until the service connects, and unbinds after 30 idle seconds.
 * Media and summary results are cached under AssistantResultCache keys, and concurrent requests
 * for one key share a single call through a RequestGroup. Results and errors are posted to the UI
 * thread.
 */
package ir.tordabex;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.text.TextUtils;

import ir.ResumableDownload;
import ir.bellaFen;
import ir.bellaFenUpdate;
import ir.bellafen.assistant.api.IDescriptionCallback;
import ir.bellafen.assistant.api.ILanguageCallback;
import ir.bellafen.assistant.api.ILanguageListCallback;
import ir.bellafen.assistant.api.IOcrCallback;
import ir.bellafen.assistant.api.IOcrService;
import ir.bellafen.assistant.api.IStringListCallback;
import ir.bellafen.assistant.api.LanguagePack;


import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.Utilities;

/**
 * Holds only static members and nested types; every piece of state is a static field, so all
 * callers in the process share the same settings view, connection and in-flight request groups.
 */
public abstract class AssistantBridge {
    /**
     * Each scope owns a preference key prefix, so "Model" resolves to "describeModel",
     * "voiceModel", "askModel", "textModel" or the shared "aiModel".
     */
    public enum AiScope {
        SHARED("ai"), // shared provider setup used when a feature has no dedicated override.
        DESCRIBE("describe"), // photo description/question system.
        VOICE("voice"), // AI summary of a voice note.
        ASK("ask"), // "Ask about image" follow-up Q&A.
        TEXT("text"); // AI summary of long text.

        /**
         * Prepended to setting names both by key() and directly by the migrations and the "Custom"
         * flag, so changing a prefix orphans already stored values.
         */
        final String prefix;

        AiScope(String prefix) {
            this.prefix = prefix;
        }

        /**
         * Example: with voiceCustom stored as "true", VOICE.key("Model") gives "voiceModel"; with
         * it false or missing it gives "aiModel". SHARED always gives "aiModel". The check reads a
         * preference on every call, so toggling a scope's own-provider flag switches it between
         * key sets immediately.
         */
        String key(String name) {
            return this != SHARED && usesOwnProvider(this) ? prefix + name : SHARED.prefix + name;
        }
    }

    /**
     * Names of keys written through writeString in this process. The pull skips them so a remote
     * copy cannot overwrite a newer local value, and pushMissingSettings resends them. It is
     * synchronized because binder callbacks and UI code both touch it.
     */
    private static final Set<String> localWrites = Collections.synchronizedSet(new HashSet<>());

    // The assistant is a separate app: it is bound through its OCR action and trusted only
    // when it is signed with this app's certificate.
    private static final String PKG_ASSISTANT = "ir.bellafen.assistant";
    private static final String ACTION_SERVICE = "ir.bellafen.assistant.OCR";

    /**
     * OCR and on-device transcription share this group; their keys start with different tags
     * ("ocr" and "voiceToText"), so they never merge with each other.
     */
    private static final AssistantResultCache.RequestGroup TEXT_REQUESTS = new AssistantResultCache.RequestGroup();
    /**
     * Cloud transcription and summaries share this group; both deliver through SummaryCallback and
     * use distinct key tags.
     */
    private static final AssistantResultCache.RequestGroup SUMMARY_REQUESTS = new AssistantResultCache.RequestGroup();
    /**
     * Waiters for image descriptions; the two-minute timeout in describeImage checks membership in
     * this group.
     */
    private static final AssistantResultCache.RequestGroup DESCRIPTION_REQUESTS = new AssistantResultCache.RequestGroup();

    /**
     * The single binding used by every feature call in the process.
     */
    private static final PluginConnection CONNECTION = new PluginConnection();
    /**
     * Guarded by the class lock in registerPackageReceiver; reset to false if registration throws
     * so a later call retries.
     */
    private static boolean receiverRegistered;

    // A preset endpoint with its chat models; speechModel is set only where the provider
    // has a separate speech-to-text model.
    public static final class Provider {
        /**
         * Written as the "Provider" setting; currentProvider matches it back to a preset by exact
         * equality.
         */
        public final String name;
        /**
         * Seeded into the scope's base URL by setProvider; empty for the preset that has no
         * endpoint.
         */
        public final String baseUrl;
        /**
         * Empty when the preset has no separate speech-to-text model; setProvider only copies a
         * non-empty value.
         */
        public final String speechModel;
        /**
         * The first entry becomes the model chosen by setProvider and the default model; an empty
         * array marks the free-form preset.
         */
        public final String[] models;

        /**
         * Varargs let each preset list its models inline; the array is stored as given.
         */
        Provider(String name, String baseUrl, String speechModel, String... models) {
            this.name = name;
            this.baseUrl = baseUrl;
            this.speechModel = speechModel;
            this.models = models;
        }

        /**
         * True for a preset with a speech model, and also for the preset with no models, since the
         * user supplies everything there. The first preset has an empty speech model and four
         * models, so it returns false.
         */
        public boolean supportsSpeech() {
            return !TextUtils.isEmpty(speechModel) || models.length == 0;
        }
    }

    // OpenRouter is the default (first) preset. "Custom" has no endpoint, so it leaves the
    // fields for the user to fill in.
    public static final Provider[] PROVIDERS = {
            new Provider("OpenRouter", "https://openrouter.ai/api/v1", "", "openrouter/free", "nvidia/nemotron-nano-12b-v2-vl:free", "google/gemma-4-31b-it:free", "google/gemma-4-26b-a4b-it:free"),
            new Provider("OpenAI", "https://api.openai.com/v1", "whisper-1", "gpt-4o-mini", "gpt-4o"),
            new Provider("Claude", "https://api.anthropic.com/v1/", "", "claude-sonnet-5", "claude-haiku-4-5", "claude-opus-5", "claude-opus-4-8"),
            new Provider("Gemini", "https://generativelanguage.googleapis.com/v1beta/openai/", "", "gemini-3.6-flash", "gemini-3.5-flash", "gemini-3.5-flash-lite", "gemini-2.5-flash", "gemini-2.5-pro"),
            new Provider("Custom", "", "")
    };

    // Language codes offered for image descriptions.
    public static final String[] DESCRIBE_LANGUAGES = {"fas", "eng", "ara", "deu", "ita", "kor", "nld", "por", "rus",
            "spa", "ukr", "uzb"};

    /**
     * Reads the "<prefix>Custom" flag, for example "voiceCustom", directly with the prefix rather
     * than through key(), which is what lets key() call this without recursion. SHARED and null
     * always answer false.
     */
    public static boolean usesOwnProvider(AiScope scope) {
        return scope != null && scope != AiScope.SHARED && readBoolean(scope.prefix + "Custom", false);
    }

    /**
     * Ignored for SHARED and null, so the shared scope can never be marked as using its own
     * provider.
     */
    public static void setUsesOwnProvider(AiScope scope, boolean enabled) {
        if (scope != null && scope != AiScope.SHARED) {
            writeBoolean(scope.prefix + "Custom", enabled);
        }
    }

    /**
     * Returns the first preset for every scope; the parameter does not affect the result.
     */
    public static Provider defaultProvider(AiScope scope) {
        return PROVIDERS[0];
    }

    /**
     * Empty string when the default preset lists no models.
     */
    public static String defaultModel(AiScope scope) {
        String[] models = defaultProvider(scope).models;
        return models.length > 0 ? models[0] : "";
    }

    /**
     * Relies on the free-form preset being the last array element; currentProvider falls back to
     * it.
     */
    public static Provider customProvider() {
        return PROVIDERS[PROVIDERS.length - 1];
    }

    // Reads by name first, then falls back to matching the saved base URL against the presets.
    public static Provider currentProvider(AiScope scope) {
        // The saved name wins when it matches a preset exactly; otherwise the base URL is tried.
        String name = readString(scope.key("Provider"), "");
        if (!TextUtils.isEmpty(name)) {
            for (Provider provider : PROVIDERS) {
                if (provider.name.equals(name)) {
                    return provider;
                }
            }
        }
        // Example: no saved name but a base URL equal to the second preset's endpoint yields that
        // preset. Presets with an empty endpoint are skipped so an empty URL never matches the
        // free-form preset by accident.
        String baseUrl = getBaseUrl(scope);
        for (Provider provider : PROVIDERS) {
            if (!TextUtils.isEmpty(provider.baseUrl) && provider.baseUrl.equals(baseUrl)) {
                return provider;
            }
        }
        return customProvider();
    }

    // A preset is a starting point, not a lock -- every field stays editable afterwards, so
    // this only seeds the endpoint and a default model for presets that have models.
    public static void setProvider(AiScope scope, Provider provider) {
        if (provider == null) {
            return;
        }
        // The name is stored even for the free-form preset, so currentProvider can later return it
        // by name.
        writeString(scope.key("Provider"), provider.name);
        // Only presets with models overwrite the URL and model, so choosing the free-form preset
        // keeps whatever the user typed.
        if (provider.models.length > 0) {
            setBaseUrl(scope, provider.baseUrl);
            setModel(scope, provider.models[0]);
        }
        // Only the voice scope carries a speech model; other scopes never change it from here.
        if (scope == AiScope.VOICE && !TextUtils.isEmpty(provider.speechModel)) {
            setSpeechModel(provider.speechModel);
        }
    }

    /**
     * Defaults to the first preset's endpoint when the resolved key was never written.
     */
    public static String getBaseUrl(AiScope scope) {
        return readString(scope.key("BaseUrl"), defaultProvider(scope).baseUrl);
    }

    /**
     * An empty value resets to the default endpoint instead of storing an empty URL; other values
     * are trimmed.
     */
    public static void setBaseUrl(AiScope scope, String baseUrl) {
        writeString(scope.key("BaseUrl"), TextUtils.isEmpty(baseUrl) ? defaultProvider(scope).baseUrl : baseUrl.trim());
    }

    /**
     * Empty means not configured; the is*Configured checks and fetchModels test for emptiness.
     */
    public static String getApiKey(AiScope scope) {
        return readString(scope.key("ApiKey"), "");
    }

    /**
     * Null becomes an empty string, which disables the feature through the configured checks.
     */
    public static void setApiKey(AiScope scope, String apiKey) {
        writeString(scope.key("ApiKey"), apiKey == null ? "" : apiKey.trim());
    }

    /**
     * Falls back to the first model of the default preset.
     */
    public static String getModel(AiScope scope) {
        return readString(scope.key("Model"), defaultModel(scope));
    }

    /**
     * An empty value resets to the default model; anything else is stored trimmed.
     */
    public static void setModel(AiScope scope, String model) {
        writeString(scope.key("Model"), TextUtils.isEmpty(model) ? defaultModel(scope) : model.trim());
    }

    /**
     * Goes through VOICE.key, so this is "voiceSpeechModel" when the voice scope uses its own
     * provider and "aiSpeechModel" otherwise, defaulting to "whisper-1".
     */
    public static String getSpeechModel() {
        return readString(AiScope.VOICE.key("SpeechModel"), "whisper-1");
    }

    /**
     * An empty value resets to "whisper-1" rather than clearing the setting.
     */
    public static void setSpeechModel(String model) {
        writeString(AiScope.VOICE.key("SpeechModel"), TextUtils.isEmpty(model) ? "whisper-1" : model.trim());
    }

    // One-shot migration of the legacy vlm* block and aiSpeechModel: every scope inherits
    // those values only where its own key was never written. Runs at most once (guarded by
    // aiConfigSplit).
    private static volatile boolean configSplitChecked;
    /**
     * Re-entrancy guard: set while the migrations run so a nested readString does not start them
     * again.
     */
    private static volatile boolean configMigrating;

    /**
     * Only ever called from readString, which has already returned when the application context is
     * null.
     */
    private static void migrateSplitConfig() {
        Context context = ApplicationLoader.applicationContext;
        if (context == null) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences("assistant", Context.MODE_PRIVATE);
        if (prefs.getBoolean("aiConfigSplit", false)) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        // Values are read once before the loop; null means the legacy key is absent and copyLegacy
        // skips it.
        String provider = prefs.getString("vlmProvider", null);
        String baseUrl = prefs.getString("vlmBaseUrl", null);
        String apiKey = prefs.getString("vlmApiKey", null);
        String model = prefs.getString("vlmModel", null);
        // Includes SHARED, so the "ai" keys are seeded as well as every per-feature prefix.
        for (AiScope scope : AiScope.values()) {
            copyLegacy(prefs, editor, provider, scope.prefix + "Provider");
            copyLegacy(prefs, editor, baseUrl, scope.prefix + "BaseUrl");
            copyLegacy(prefs, editor, apiKey, scope.prefix + "ApiKey");
            copyLegacy(prefs, editor, model, scope.prefix + "Model");
        }
        // The legacy speech model goes only to "voiceSpeechModel".
        copyLegacy(prefs, editor, prefs.getString("aiSpeechModel", null), AiScope.VOICE.prefix + "SpeechModel");
        // commit writes synchronously, so the guard flag is persisted together with the copied
        // keys before any later read.
        editor.putBoolean("aiConfigSplit", true).commit();
    }

    // Folds the historical describe/voice copies into the shared ai* keys where those are
    // still missing. Runs at most once (guarded by aiConfigShared).
    private static void migrateSharedConfig() {
        // Runs right after migrateSplitConfig in readString, so the per-feature copies it reads
        // already exist where legacy values did.
        Context context = ApplicationLoader.applicationContext;
        if (context == null) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences("assistant", Context.MODE_PRIVATE);
        if (prefs.getBoolean("aiConfigShared", false)) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        // The suffix list includes SpeechModel, so the shared speech model is filled too.
        for (String suffix : new String[]{"Provider", "BaseUrl", "ApiKey", "Model", "SpeechModel"}) {
            String sharedKey = "ai" + suffix;
            // An existing shared key is never overwritten, even if the feature copies differ.
            if (prefs.contains(sharedKey)) {
                continue;
            }
            // The describe copy is preferred; the voice copy is used only when the describe value
            // is missing or empty. Example: no "describeModel" and a stored "voiceModel" puts that
            // voice value into "aiModel".
            String value = prefs.getString("describe" + suffix, null);
            if (TextUtils.isEmpty(value)) {
                value = prefs.getString("voice" + suffix, null);
            }
            if (!TextUtils.isEmpty(value)) {
                editor.putString(sharedKey, value);
            }
        }
        // The flag is set even when nothing was copied, so this scan happens once per install.
        editor.putBoolean("aiConfigShared", true).commit();
    }

    /**
     * Copies only a non-empty legacy value into a key that does not exist yet, so values the user
     * already set per scope survive.
     */
    private static void copyLegacy(SharedPreferences prefs, SharedPreferences.Editor editor, String legacy, String key) {
        if (!TextUtils.isEmpty(legacy) && !prefs.contains(key)) {
            editor.putString(key, legacy);
        }
    }

    // The user's OCR language selection, codes joined with '+'.
    public static String getLanguages() {
        // Without a context there are no preferences to read, so empty means no selection.
        if (ApplicationLoader.applicationContext == null) {
            return "";
        }
        // readString already maps null to the fallback; the second check keeps the result non-null
        // regardless.
        String saved = readString("ocrLanguages", "");
        return saved == null ? "" : saved;
    }

    /**
     * Empty input is ignored, so this setter cannot clear the selection; cacheOcrLanguages is the
     * place that can shrink it.
     */
    public static void setLanguages(String joinedCodes) {
        if (ApplicationLoader.applicationContext == null || TextUtils.isEmpty(joinedCodes)) {
            return;
        }
        writeString("ocrLanguages", joinedCodes);
    }

    /**
     * Cleared by the package receiver so a reinstalled or replaced assistant is asked for its
     * languages again.
     */
    private static volatile boolean ocrLanguagesChecked;

    // True when the language list last mirrored from the assistant contains any OCR language.
    // The list is refreshed once per process (and again after the assistant changes).
    public static boolean hasOcrLanguage() {
        // Returns false without binding when the assistant is absent or unsigned.
        if (!isInstalled()) {
            return false;
        }
        Context context = ApplicationLoader.applicationContext;
        if (context == null) {
            return false;
        }
        // The refresh is asynchronous: the first call answers from the value stored earlier and
        // the new list only shows up on later calls.
        if (!ocrLanguagesChecked) {
            ocrLanguagesChecked = true;
            refreshOcrLanguages();
        }
        // Any non-empty mirrored string counts, since cacheOcrLanguages writes an empty string
        // when no usable language codes came back.
        String installed = context.getSharedPreferences("assistant", Context.MODE_PRIVATE)
                .getString("ocrInstalled", "");
        return !TextUtils.isEmpty(installed);
    }

    // Asks the assistant for its installed OCR languages; getInstalledLanguages mirrors the answer locally.
    public static void refreshOcrLanguages() {
        // The callback body is empty because getInstalledLanguages stores the list through
        // cacheOcrLanguages before calling it; errors leave the stored list unchanged.
        getInstalledLanguages(new LanguagesCallback() {
            @Override
            public void onLanguages(List<LanguagePack> languages) {
            }

            @Override
            public void onError(int code, String message) {
            }
        });
    }

    /**
     * Runs on the UI thread from getInstalledLanguages. A null list changes nothing, while an
     * empty list stores "" and also prunes the selection.
     */
    private static void cacheOcrLanguages(List<LanguagePack> languages) {
        Context context = ApplicationLoader.applicationContext;
        if (context == null || languages == null) {
            return;
        }
        StringBuilder out = new StringBuilder();
        for (LanguagePack pack : languages) {
            // Entries without a code are skipped so the joined string has no empty parts.
            if (pack == null || TextUtils.isEmpty(pack.code)) {
                continue;
            }
            if (out.length() > 0) {
                out.append('+');
            }
            out.append(pack.code);
        }
        SharedPreferences.Editor editor = context.getSharedPreferences("assistant", Context.MODE_PRIVATE)
                .edit()
                .putString("ocrInstalled", out.toString());
        // Also drops selected OCR languages that are no longer installed. Example: installed eng
        // and fas with the selection "fas+deu" stores "fas".
        String selected = getLanguages();
        if (!TextUtils.isEmpty(selected)) {
            StringBuilder kept = new StringBuilder();
            // The selection is split on '+', and each code is trimmed before being checked against
            // the installed packs.
            for (String code : selected.split("\\+")) {
                code = code.trim();
                if (!code.isEmpty() && contains(languages, code)) {
                    if (kept.length() > 0) {
                        kept.append('+');
                    }
                    kept.append(code);
                }
            }
            // Written only when something changed. The edit goes straight to the preferences
            // rather than through writeString, so this pruned selection is not pushed to the
            // assistant here.
            if (!kept.toString().equals(selected)) {
                editor.putString("ocrLanguages", kept.toString());
            }
        }
        // A single apply stores both the installed list and any pruned selection.
        editor.apply();
    }

    /**
     * Linear scan with exact, case-sensitive code matching; null entries are skipped.
     */
    private static boolean contains(List<LanguagePack> languages, String code) {
        for (LanguagePack language : languages) {
            if (language != null && code.equals(language.code)) {
                return true;
            }
        }
        return false;
    }

    // Language used for on-device transcription when no explicit one is given.
    public static String getVoiceLanguage() {
        // "fas" is used when there is no context or no stored value.
        if (ApplicationLoader.applicationContext == null) {
            return "fas";
        }
        String saved = readString("voiceLanguage", "fas");
        return TextUtils.isEmpty(saved) ? "fas" : saved;
    }

    /**
     * Returns the platform's display name for known codes and otherwise the code itself. Example:
     * "deu" maps to "de", and Locale gives the German language name in the device's current
     * language.
     */
    public static String displayLanguage(String code) {
        if (TextUtils.isEmpty(code)) {
            return "";
        }
        // Null means the three-letter code has no two-letter mapping, so the raw code is shown.
        String tag = iso639_1(code);
        if (tag != null) {
            String name = new Locale(tag).getDisplayLanguage();
            // Locale echoes the tag back when it has no name for it, so an echo is treated as a
            // miss.
            if (!TextUtils.isEmpty(name) && !name.equals(tag)) {
                return name;
            }
        }
        return code;
    }

    /**
     * Maps three-letter codes to two-letter Locale tags; the simplified and traditional Chinese
     * codes and "zho" all collapse to "zh". Unknown codes give null.
     */
    private static String iso639_1(String code) {
        switch (code) {
            case "ara": return "ar";
            case "aze": return "az";
            case "cat": return "ca";
            case "ces": return "cs";
            case "ckb": return "ku";
            case "deu": return "de";
            case "eng": return "en";
            case "fas": return "fa";
            case "fra": return "fr";
            case "hin": return "hi";
            case "ita": return "it";
            case "jpn": return "ja";
            case "kaz": return "kk";
            case "kor": return "ko";
            case "nld": return "nl";
            case "pol": return "pl";
            case "por": return "pt";
            case "pus": return "ps";
            case "rus": return "ru";
            case "spa": return "es";
            case "swe": return "sv";
            case "tgk": return "tg";
            case "tur": return "tr";
            case "ukr": return "uk";
            case "urd": return "ur";
            case "uzb": return "uz";
            case "vie": return "vi";
            case "zho":
            case "chi_sim":
            case "chi_tra":
                return "zh";
            default:
                return null;
        }
    }

    /**
     * Like setLanguages, empty input is ignored, so the stored voice language can only be
     * replaced, never cleared.
     */
    public static void setVoiceLanguage(String code) {
        if (ApplicationLoader.applicationContext == null || TextUtils.isEmpty(code)) {
            return;
        }
        writeString("voiceLanguage", code);
    }

    /**
     * Stored as the string "true" or "false" through writeBoolean, so it syncs with the assistant
     * like other settings.
     */
    public static boolean isDescribeWithVlmEnabled() {
        return readBoolean("describeEnabled", false);
    }

    public static void setDescribeWithVlmEnabled(boolean enabled) {
        writeBoolean("describeEnabled", enabled);
    }

    /**
     * Needs both the toggle and a non-empty API key for the resolved describe scope; describeImage
     * uses this to decide whether to send the provider endpoint.
     */
    public static boolean isDescribeConfigured() {
        return isDescribeWithVlmEnabled() && !TextUtils.isEmpty(getApiKey(AiScope.DESCRIBE));
    }

    public static boolean isSummarizeWithVlmEnabled() {
        return readBoolean("summarizeEnabled", false);
    }

    public static void setSummarizeWithVlmEnabled(boolean enabled) {
        writeBoolean("summarizeEnabled", enabled);
    }

    public static boolean isSummarizeTextEnabled() {
        return readBoolean("summarizeTextEnabled", false);
    }

    public static void setSummarizeTextEnabled(boolean enabled) {
        writeBoolean("summarizeTextEnabled", enabled);
    }

    /**
     * The key comes from the TEXT scope, which may be the shared key when that scope has no own
     * provider.
     */
    public static boolean isSummarizeTextConfigured() {
        return isSummarizeTextEnabled() && !TextUtils.isEmpty(getApiKey(AiScope.TEXT));
    }

    /**
     * Voice summaries depend on the summarize toggle plus the VOICE-scope API key.
     */
    public static boolean isSummaryConfigured() {
        return isSummarizeWithVlmEnabled() && !TextUtils.isEmpty(getApiKey(AiScope.VOICE));
    }

    public static boolean isAskMessagesEnabled() {
        return readBoolean("askMessagesEnabled", false);
    }

    public static void setAskMessagesEnabled(boolean enabled) {
        writeBoolean("askMessagesEnabled", enabled);
    }

    /**
     * Needs both the ask toggle and an API key resolved through the ASK scope.
     */
    public static boolean isAskMessagesConfigured() {
        return isAskMessagesEnabled() && !TextUtils.isEmpty(getApiKey(AiScope.ASK));
    }

    // Read from the preferences on every call, so settings synced from the assistant take
    // effect without a restart.
    private static String readString(String key, String fallback) {
        // Every getter goes through here, so the first settings read in a process triggers the
        // migrations and the remote pull.
        Context context = ApplicationLoader.applicationContext;
        if (context == null) {
            return fallback;
        }
        // configSplitChecked is set only after both migrations return, so an exception leaves it
        // false and the next read tries again.
        if (!configSplitChecked && !configMigrating) {
            configMigrating = true;
            try {
                migrateSplitConfig();
                migrateSharedConfig();
                configSplitChecked = true;
            } finally {
                configMigrating = false;
            }
        }
        // Starts at most one asynchronous pull per process; the value returned below is still the
        // local one.
        pullSharedSettings();
        SharedPreferences prefs = context.getSharedPreferences("assistant", Context.MODE_PRIVATE);
        String value;
        try {
            // getString throws ClassCastException when the key holds another type.
            value = prefs.getString(key, fallback);
        } catch (ClassCastException e) {
            // Keys stored as booleans are rewritten as strings.
            value = String.valueOf(prefs.getBoolean(key, false));
            // Example: a key holding boolean true is rewritten as the string "true", which
            // readBoolean then parses. writeString also pushes the converted value to the
            // assistant.
            writeString(key, value);
        }
        // Turns a stored null into the caller's fallback.
        return value == null ? fallback : value;
    }

    /**
     * apply is asynchronous, but later reads in this process already see the new value.
     */
    private static void writeString(String key, String value) {
        Context context = ApplicationLoader.applicationContext;
        if (context == null) {
            return;
        }
        context.getSharedPreferences("assistant", Context.MODE_PRIVATE)
                .edit()
                .putString(key, value)
                .apply();
        // Pushing after the local write keeps the local copy authoritative even when the assistant
        // is missing or refuses.
        pushSharedSetting(key, value);
    }

    // Keys that stay on this device and are never synced with the assistant.
    private static boolean isDeviceLocal(String key) {
        // Covers the mirrored OCR list and the two migration flags, which describe this device's
        // own state.
        return "ocrInstalled".equals(key)
                || "aiConfigSplit".equals(key)
                || "aiConfigShared".equals(key);
    }

    /**
     * Set before the request is sent, so an unavailable or failing assistant is not asked again in
     * this process.
     */
    private static volatile boolean sharedSettingsPulled;

    /**
     * Binds to the assistant if needed; the request runs on the thread that receives
     * onServiceConnected, or on the caller's thread when already bound.
     */
    private static void pullSharedSettings() {
        if (sharedSettingsPulled || !isInstalled()) {
            return;
        }
        // Setting the flag first stops concurrent reads from starting a second pull while the bind
        // is in progress.
        sharedSettingsPulled = true;
        withService(new Request() {
            @Override
            public void run(IOcrService ocr) {
                try {
                    // API 5 introduced shared settings; older assistants are left untouched.
                    if (ocr.getApiVersion() >= 5) {
                        applySharedSettings(ocr.getSharedSettings());
                        pushMissingSettings(ocr);
                    }
                } catch (Exception e) {
                    FileLog.e(e);
                }
                // Starts the 30-second idle timer whether or not the exchange succeeded.
                scheduleIdleUnbind();
            }

            @Override
            public void unavailable() {
            }
        });
    }

    /**
     * Copies remote values into local preferences without calling writeString, so applying a
     * pulled value does not push it back.
     */
    private static void applySharedSettings(Map<String, String> remote) {
        Context context = ApplicationLoader.applicationContext;
        if (context == null || remote == null || remote.isEmpty()) {
            return;
        }
        SharedPreferences.Editor editor = context.getSharedPreferences("assistant", Context.MODE_PRIVATE).edit();
        boolean changed = false;
        // Keys and values are checked as Strings because the map arrives over the binder and other
        // types are skipped.
        for (Object name : remote.keySet()) {
            Object value = remote.get(name);
            if (!(name instanceof String) || !(value instanceof String)) {
                continue;
            }
            String key = (String) name;
            // Device-local keys and keys written locally in this process keep their local values.
            if (isDeviceLocal(key) || localWrites.contains(key)) {
                continue;
            }
            editor.putString(key, (String) value);
            changed = true;
        }
        // An editor with no changes is not applied.
        if (changed) {
            editor.apply();
        }
    }

    /**
     * Runs after applySharedSettings, so local values have already been merged with remote ones.
     */
    private static void pushMissingSettings(IOcrService ocr) throws RemoteException {
        Context context = ApplicationLoader.applicationContext;
        if (context == null) {
            return;
        }
        // Fetched again rather than reusing the pulled map, so the comparison uses the assistant's
        // state at this moment.
        Map<String, String> remote = ocr.getSharedSettings();
        Map<String, String> local = new HashMap<>();
        for (Map.Entry<String, ?> entry : context.getSharedPreferences("assistant", Context.MODE_PRIVATE).getAll().entrySet()) {
            String key = entry.getKey();
            if (key == null || isDeviceLocal(key) || !(entry.getValue() instanceof String)) {
                continue;
            }
            // Sends keys the assistant lacks, plus every key written locally this process. A null
            // remote map means all local string keys are sent.
            if (localWrites.contains(key) || remote == null || !remote.containsKey(key)) {
                local.put(key, (String) entry.getValue());
            }
        }
        // Nothing is sent when both sides already agree on the key set.
        if (!local.isEmpty()) {
            ocr.putSharedSettings(local);
        }
    }

    // Assistants older than API 5 keep settings local only.
    private static void pushSharedSetting(String key, String value) {
        // Skipped when the assistant is absent or unsigned, so settings stay local until it is
        // installed; the pull then pushes what it lacks.
        if (key == null || isDeviceLocal(key) || !isInstalled()) {
            return;
        }
        // Recorded before sending, so a pull that finishes later does not overwrite this value.
        localWrites.add(key);
        final Map<String, String> update = new HashMap<>();
        update.put(key, value);
        withService(new Request() {
            @Override
            public void run(IOcrService ocr) {
                try {
                    // A single-key map is sent per write; with API below 5 the value stays local
                    // only.
                    if (ocr.getApiVersion() >= 5) {
                        ocr.putSharedSettings(update);
                    }
                } catch (Exception e) {
                    FileLog.e(e);
                }
                scheduleIdleUnbind();
            }

            @Override
            public void unavailable() {
            }
        });
    }

    /**
     * Only the exact string "true" counts as true; any other stored text reads as false.
     */
    private static boolean readBoolean(String key, boolean fallback) {
        return "true".equals(readString(key, fallback ? "true" : "false"));
    }

    /**
     * Booleans are stored as strings so they travel through the String-only shared settings map.
     */
    private static void writeBoolean(String key, boolean value) {
        writeString(key, value ? "true" : "false");
    }

    /**
     * Registers the package receiver first so the cached answer below is dropped when the
     * assistant changes.
     */
    public static boolean isInstalled() {
        registerPackageReceiver();
        return CONNECTION.isInstalled();
    }

    /**
     * Also requires the app's accessibility option to be on, in addition to a signed assistant.
     */
    public static boolean isAvailable() {
        return bellaFen.getOption(bellaFen.bellaFenAccessibility) && isInstalled();
    }

    // Only an assistant signed with this app's certificate is trusted.
    private static boolean signedPackage(String packageName) {
        // Without a context the assistant is treated as absent.
        Context context = ApplicationLoader.applicationContext;
        if (context == null) {
            return false;
        }
        try {
            PackageManager pm = context.getPackageManager();
            // Throws NameNotFoundException when the package is missing, which answers false before
            // the signature check.
            pm.getPackageInfo(packageName, 0);
            // Passes only when the two packages' signatures match.
            return pm.checkSignatures(context.getPackageName(), packageName) == PackageManager.SIGNATURE_MATCH;
        } catch (PackageManager.NameNotFoundException ignored) {
            return false;
        } catch (Exception e) {
            FileLog.e(e);
            return false;
        }
    }

    /**
     * Null when there is no context, the assistant fails the install check, or the package lookup
     * throws.
     */
    public static String getInstalledVersionName() {
        Context context = ApplicationLoader.applicationContext;
        if (context == null || !isInstalled()) {
            return null;
        }
        try {
            return context.getPackageManager().getPackageInfo(PKG_ASSISTANT, 0).versionName;
        } catch (Exception e) {
            return null;
        }
    }

    // Registered once, lazily, on first use. Installing, removing or upgrading the assistant
    // resets the cached install check and drops the binding.
    private static void registerPackageReceiver() {
        // The receiver is registered on the application context, so it lives as long as the
        // process.
        Context context = ApplicationLoader.applicationContext;
        if (context == null) {
            return;
        }
        // The flag is claimed under the class lock, so at most one caller registers the receiver.
        synchronized (AssistantBridge.class) {
            if (receiverRegistered) {
                return;
            }
            receiverRegistered = true;
        }
        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_PACKAGE_ADDED);
            filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
            filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
            filter.addDataScheme("package");
            context.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context ctx, Intent intent) {
                    Uri data = intent == null ? null : intent.getData();
                    // Package broadcasts carry "package:<name>"; the scheme-specific part is the
                    // package name, and other packages are ignored.
                    if (data == null || !PKG_ASSISTANT.equals(data.getSchemeSpecificPart())) {
                        return;
                    }
                    // Forces the next isInstalled to repeat the signature check and drops the old
                    // binding.
                    CONNECTION.invalidate();
                    // Re-read the installed language list from the changed assistant.
                    ocrLanguagesChecked = false;
                }
            }, filter);
        } catch (Exception e) {
            // Clearing the flag lets a later isInstalled call try registering again.
            FileLog.e(e);
            synchronized (AssistantBridge.class) {
                receiverRegistered = false;
            }
        }
    }

    /**
     * Every feature call goes through this single connection.
     */
    private static void withService(Request request) {
        CONNECTION.withService(request);
    }

    /**
     * Restarts the idle timer; each request calls it after its last result so the binding outlives
     * quick follow-up calls.
     */
    private static void scheduleIdleUnbind() {
        CONNECTION.scheduleIdleUnbind();
    }

    /**
     * run gets a connected service; unavailable is called when the assistant cannot be reached.
     * Implementations also call unavailable themselves when the assistant's API version is too
     * old.
     */
    private interface Request {
        void run(IOcrService service);

        void unavailable();
    }

    // One binding per process shared by every caller; it is released after a request
    // completes and the connection has been idle for a while.
    private static final class PluginConnection {
        /**
         * Guards service, binding, pendingRequests and installedCache; callbacks run outside it.
         */
        private final Object lock = new Object();
        /**
         * Requests waiting for the bind to finish; drained by onServiceConnected or failPending.
         */
        private final List<Request> pendingRequests = new ArrayList<>();
        /**
         * One Runnable instance, so cancelRunOnUIThread can remove exactly the scheduled unbind.
         */
        private final Runnable idleUnbind = this::unbind;
        /**
         * Non-null only while connected; cleared by disconnects, failures and unbind.
         */
        private IOcrService service;
        /**
         * True from the start of bindService until connect, failure or unbind, so a second request
         * does not start a second bind.
         */
        private boolean binding;
        /**
         * Null means unknown; the package receiver resets it through invalidate.
         */
        private Boolean installedCache;

        /**
         * Service callbacks arrive on the main thread, so queued requests run there too.
         */
        private final ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                IOcrService connected;
                List<Request> pending;
                synchronized (lock) {
                    // asInterface gives null for a null binder, in which case every queued request
                    // gets unavailable.
                    service = IOcrService.Stub.asInterface(binder);
                    connected = service;
                    binding = false;
                    // The queue is copied and cleared under the lock, then run outside it, so a
                    // request that calls withService again neither waits on the lock nor changes
                    // the list being iterated.
                    pending = new ArrayList<>(pendingRequests);
                    pendingRequests.clear();
                }
                for (Request request : pending) {
                    if (connected == null) {
                        request.unavailable();
                    } else {
                        request.run(connected);
                    }
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Only the service reference is cleared; binding stays as it was and the next
                // withService queues its request.
                synchronized (lock) {
                    service = null;
                }
            }

            @Override
            public void onBindingDied(ComponentName name) {
                // A dead binding fails everything queued and clears state so the next call can
                // bind again.
                failPending();
            }

            @Override
            public void onNullBinding(ComponentName name) {
                // The assistant answered the bind with no binder, so queued requests fail.
                failPending();
            }
        };

        /**
         * The signature check runs outside the lock because it asks the package manager; if two
         * threads race, both compute the same answer.
         */
        boolean isInstalled() {
            synchronized (lock) {
                if (installedCache != null) {
                    return installedCache;
                }
            }
            boolean installed = signedPackage(PKG_ASSISTANT);
            synchronized (lock) {
                installedCache = installed;
                return installed;
            }
        }

        /**
         * Called from the package receiver when the assistant is installed, replaced or removed.
         */
        void invalidate() {
            synchronized (lock) {
                installedCache = null;
            }
            unbind();
        }

        /**
         * The Request is answered exactly once through run or unavailable, unless unbind clears
         * the queue first.
         */
        void withService(Request request) {
            Context context = ApplicationLoader.applicationContext;
            if (context == null || !isInstalled()) {
                request.unavailable();
                return;
            }
            // Cancelling the idle unbind first keeps the binding from being dropped while this
            // request starts.
            AndroidUtilities.cancelRunOnUIThread(idleUnbind);
            IOcrService ready;
            boolean startBinding;
            // Under one lock acquisition the request is either run on the current binding or
            // queued, and only the first queued caller starts a bind.
            synchronized (lock) {
                ready = service;
                if (ready == null) {
                    pendingRequests.add(request);
                }
                // Example: three calls before connection give one bindService and three queued
                // requests, all run in onServiceConnected.
                startBinding = ready == null && !binding;
                if (startBinding) {
                    binding = true;
                }
            }
            // With a live binding the request runs synchronously on the caller's thread.
            if (ready != null) {
                request.run(ready);
                return;
            }
            // A bind is already in progress; the queued request waits for it.
            if (!startBinding) {
                return;
            }
            // An explicit package on the intent is needed to bind the assistant's service.
            Intent intent = new Intent(ACTION_SERVICE);
            intent.setPackage(PKG_ASSISTANT);
            boolean bound = false;
            try {
                // BIND_AUTO_CREATE starts the assistant's service if it is not running.
                bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
            } catch (Exception e) {
                FileLog.e(e);
            }
            if (!bound) {
                // Clean up any partial binding too, so the connection is not left half-open.
                try {
                    // Unbinding after a refused bind releases any registration bindService may
                    // have left; errors are ignored.
                    context.unbindService(connection);
                } catch (Exception ignored) {
                }
                // Answers every queued request with unavailable, including any queued by other
                // callers in the meantime.
                failPending();
            }
        }

        /**
         * Resets the connection state before calling back, so a callback that retries starts a
         * fresh bind.
         */
        void failPending() {
            List<Request> pending;
            synchronized (lock) {
                service = null;
                binding = false;
                pending = new ArrayList<>(pendingRequests);
                pendingRequests.clear();
            }
            // Callbacks run on the current thread, outside the lock.
            for (Request request : pending) {
                request.unavailable();
            }
        }

        // Called when an operation completes; unbinds after 30 seconds without a new request.
        void scheduleIdleUnbind() {
            // Cancelling before posting keeps at most one scheduled unbind, measured from the last
            // completion.
            AndroidUtilities.cancelRunOnUIThread(idleUnbind);
            AndroidUtilities.runOnUIThread(idleUnbind, 30000L);
        }

        /**
         * Reads the service under the lock but calls it outside; remote errors are ignored.
         */
        void cancel() {
            IOcrService current;
            synchronized (lock) {
                current = service;
            }
            if (current != null) {
                try {
                    current.cancel();
                } catch (Exception ignored) {
                }
            }
        }

        /**
         * Safe to call when nothing is bound; unbindService is called only when a service or bind
         * attempt existed.
         */
        void unbind() {
            Context context = ApplicationLoader.applicationContext;
            boolean wasBound;
            synchronized (lock) {
                // A pending bind counts as bound so the in-flight bindService registration is
                // released too.
                wasBound = service != null || binding;
                service = null;
                binding = false;
                // Queued requests are dropped here without being called back.
                pendingRequests.clear();
            }
            if (context != null && wasBound) {
                try {
                    context.unbindService(connection);
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Runs OCR on {@code image}. Results are cached, and concurrent requests for the same
     * image and languages share one call to the assistant.
     *
     * @param languages '+'-joined OCR language codes, or empty for the assistant's selection.
     */
    public static void extractText(File image, String languages, final TextCallback callback) {
        // Results, progress and errors reach the callback on the UI thread, except the
        // missing-file error, which is reported synchronously.
        if (callback == null) {
            return;
        }
        // Error code 2 covers a missing file, an absent file and a zero-length file.
        if (image == null || !image.exists() || image.length() == 0) {
            callback.onError(2, null);
            return;
        }
        // Null languages become empty so they produce the same cache key as an explicit empty
        // selection.
        String safeLanguages = languages == null ? "" : languages;
        // The language string is part of the key, so "fas" and "fas+eng" for the same image are
        // separate entries.
        String key = AssistantResultCache.mediaKey("ocr", image, safeLanguages);
        String cached = cachedText(key);
        if (cached != null) {
            AndroidUtilities.runOnUIThread(() -> callback.onResult(cached));
            return;
        }
        // A false result means this callback was added to a request already running for the same
        // key, so no second call is made.
        if (!TEXT_REQUESTS.join(key, callback)) {
            return;
        }
        withService(new Request() {
            @Override
            public void run(IOcrService assistant) {
                ParcelFileDescriptor fd = null;
                try {
                    // API 6 is required for OCR; older assistants get error code 9 through
                    // unavailable.
                    if (assistant.getApiVersion() < 6) {
                        unavailable();
                        return;
                    }
                    // The image is passed as a read-only descriptor rather than a path; it is
                    // closed in finally once the call has returned, and the receiving side gets
                    // its own copy through the binder.
                    fd = ParcelFileDescriptor.open(image, ParcelFileDescriptor.MODE_READ_ONLY);
                    assistant.extractText(fd, safeLanguages, new IOcrCallback.Stub() {
                        @Override
                        public void onProgress(int percent) {
                            // Progress goes to every waiter but leaves the group open.
                            AndroidUtilities.runOnUIThread(() -> deliverTextProgress(key, percent));
                        }

                        @Override
                        public void onResult(String text) {
                            AndroidUtilities.runOnUIThread(() -> {
                                // The idle timer restarts on the UI thread before delivery.
                                scheduleIdleUnbind();
                                deliverTextResult(key, text);
                            });
                        }

                        @Override
                        public void onError(int code, String message) {
                            AndroidUtilities.runOnUIThread(() -> {
                                scheduleIdleUnbind();
                                deliverTextError(key, code, message);
                            });
                        }
                    });
                } catch (Exception e) {
                    FileLog.e(e);
                    // A local failure, including a remote exception, ends the group with code 9
                    // and the exception message.
                    AndroidUtilities.runOnUIThread(() -> deliverTextError(key, 9, e.getMessage()));
                } finally {
                    if (fd != null) {
                        try {
                            fd.close();
                        } catch (IOException ignored) {
                        }
                    }
                }
            }

            @Override
            public void unavailable() {
                // Unavailable also ends the group, so every waiter for the key gets code 9.
                AndroidUtilities.runOnUIThread(() -> deliverTextError(key, 9, null));
            }
        });
    }

    /**
     * The key also includes the describe base URL, so switching providers does not reuse another
     * endpoint's description.
     */
    private static String descriptionCacheKey(File image, String language, String model) {
        // The current language and selected vision model are deliberate inputs: changing either must
        // run a new request instead of redisplaying another language's cached output.
        return AssistantResultCache.mediaKey("description",
                image, language, model, getBaseUrl(AiScope.DESCRIBE));
    }

    /**
     * Null image means nothing can be cached.
     */
    private static String cachedDescription(File image, String language, String model) {
        if (image == null) {
            return null;
        }
        return cachedText(descriptionCacheKey(image, language, model));
    }

    /**
     * Null means no entry; an entry's text is returned as stored.
     */
    private static String cachedText(String key) {
        AssistantResultCache.Entry entry = AssistantResultCache.get(key);
        return entry == null ? null : entry.text;
    }

    private static void cacheText(String key, String value) {
        AssistantResultCache.put(key, value);
    }

    /**
     * Sends progress to all current waiters without removing them from the group.
     */
    private static void deliverTextProgress(String key, int percent) {
        // The group stores untyped callbacks; the double cast is sound only because TEXT_REQUESTS
        // receives TextCallback instances only.
        for (TextCallback callback : (List<TextCallback>) (List<?>) TEXT_REQUESTS.callbacks(key)) {
            callback.onProgress(percent);
        }
    }

    /**
     * Caching before notifying means a waiter that asks again from its callback gets the cached
     * text.
     */
    private static void deliverTextResult(String key, String value) {
        cacheText(key, value);
        for (TextCallback callback : (List<TextCallback>) (List<?>) TEXT_REQUESTS.finish(key)) {
            callback.onResult(value);
        }
    }

    /**
     * Errors are not cached, so a later call for the same key tries again.
     */
    private static void deliverTextError(String key, int code, String message) {
        for (TextCallback callback : (List<TextCallback>) (List<?>) TEXT_REQUESTS.finish(key)) {
            callback.onError(code, message);
        }
    }

    /**
     * Safety verdicts are still delivered, only left out of the cache.
     */
    private static void deliverSummaryResult(String key, String value) {
        if (!looksLikeSafetyVerdict(value)) {
            cacheText(key, value);
        }
        for (SummaryCallback callback : (List<SummaryCallback>) (List<?>) SUMMARY_REQUESTS.finish(key)) {
            callback.onSummary(value);
        }
    }

    private static void deliverSummaryError(String key, int code, String message) {
        for (SummaryCallback callback : (List<SummaryCallback>) (List<?>) SUMMARY_REQUESTS.finish(key)) {
            callback.onError(code, message);
        }
    }

    /**
     * With finish true the labels end the request and remove all waiters; otherwise they are
     * interim and a description is expected afterwards.
     */
    private static void deliverDescriptionLabels(String key, String labels, boolean finish) {
        for (DescriptionCallback callback : (List<DescriptionCallback>) (List<?>) (finish ? DESCRIPTION_REQUESTS.finish(key) : DESCRIPTION_REQUESTS.callbacks(key))) {
            callback.onLabels(labels);
        }
    }

    /**
     * Same rule as summaries: a bare safety verdict is delivered but not cached.
     */
    private static void deliverDescriptionResult(String key, String value) {
        if (!looksLikeSafetyVerdict(value)) {
            cacheText(key, value);
        }
        for (DescriptionCallback callback : (List<DescriptionCallback>) (List<?>) DESCRIPTION_REQUESTS.finish(key)) {
            callback.onDescription(value);
        }
    }

    /**
     * Ends the group, so the timeout check in describeImage then finds no waiter and does nothing.
     */
    private static void deliverDescriptionError(String key, int code, String message) {
        for (DescriptionCallback callback : (List<DescriptionCallback>) (List<?>) DESCRIPTION_REQUESTS.finish(key)) {
            callback.onError(code, message);
        }
    }

    // True when a describeImage for this exact image would complete without the network.
    public static boolean isDescriptionCached(File image) {
        // A description without a configured provider is never reported as cached.
        if (!isDescribeConfigured() || image == null || !image.exists()) {
            return false;
        }
        return cachedDescription(image, describeLanguage(), getModel(AiScope.DESCRIBE)) != null;
    }

    /**
     * With no provider configured, the assistant's labels end the request; with one, labels may
     * come first and the description after.
     */
    public static void describeImage(File image, final DescriptionCallback callback) {
        if (callback == null) {
            return;
        }
        if (image == null || !image.exists() || image.length() == 0) {
            callback.onError(2, null);
            return;
        }
        // Decides whether the endpoint, key and model are sent and whether the cache is consulted.
        final boolean useVlm = isDescribeConfigured();
        String model = useVlm ? getModel(AiScope.DESCRIBE) : "";
        String language = describeLanguage();
        // The cache is read only in provider mode; without a provider the model is empty and a new
        // request is always started.
        String cached = useVlm ? cachedDescription(image, language, model) : null;
        if (cached != null) {
            AndroidUtilities.runOnUIThread(() -> callback.onDescription(cached));
            return;
        }
        // Built even in label-only mode, with an empty model, so concurrent label requests for the
        // same image still share one call.
        final String key = descriptionCacheKey(image, language, model);
        // A waiter added to a running request also gets that request's labels and final result.
        if (!DESCRIPTION_REQUESTS.join(key, callback)) {
            return;
        }
        // Fails the request after two minutes if its caller is still waiting for it.
        AndroidUtilities.runOnUIThread(() -> {
            // Error 6 fires only if this callback is still waiting after 120000 ms, that is two
            // minutes, and then ends the request for every waiter on the key.
            if (DESCRIPTION_REQUESTS.callbacks(key).contains(callback)) {
                deliverDescriptionError(key, 6, null);
            }
        }, 120000L);
        // The provider endpoint and key are only sent when remote description is configured.
        final String providerUrl = useVlm && cached == null ? getBaseUrl(AiScope.DESCRIBE) : "";
        // Both are empty unless remote description is configured, so the assistant gets no
        // credentials in label-only mode.
        final String providerKey = useVlm && cached == null ? getApiKey(AiScope.DESCRIBE) : "";
        withService(new Request() {
            @Override
            public void run(IOcrService assistant) {
                ParcelFileDescriptor fd = null;
                try {
                    // Image description needs assistant API 3.
                    if (assistant.getApiVersion() < 3) {
                        unavailable();
                        return;
                    }
                    fd = ParcelFileDescriptor.open(image, ParcelFileDescriptor.MODE_READ_ONLY);
                    assistant.describeImage(fd, language, providerUrl, providerKey, model, new IDescriptionCallback.Stub() {
                        @Override
                        public void onLabels(String labels) {
                            // useVlm decides whether labels finish the request.
                            AndroidUtilities.runOnUIThread(() -> deliverDescriptionLabels(key, labels, !useVlm));
                        }

                        @Override
                        public void onDescription(String description) {
                            AndroidUtilities.runOnUIThread(() -> {
                                scheduleIdleUnbind();
                                deliverDescriptionResult(key, description);
                            });
                        }

                        @Override
                        public void onError(int code, String message) {
                            AndroidUtilities.runOnUIThread(() -> {
                                scheduleIdleUnbind();
                                deliverDescriptionError(key, code, message);
                            });
                        }
                    });
                } catch (Exception e) {
                    FileLog.e(e);
                    // Exceptions end the description request with code 9.
                    AndroidUtilities.runOnUIThread(() -> deliverDescriptionError(key, 9, e.getMessage()));
                } finally {
                    if (fd != null) {
                        try {
                            fd.close();
                        } catch (IOException ignored) {
                        }
                    }
                }
            }

            @Override
            public void unavailable() {
                // Code 9 also reaches every waiter on this key.
                AndroidUtilities.runOnUIThread(() -> deliverDescriptionError(key, 9, null));
            }
        });
    }

    /**
     * Empty means unset; describeLanguage then uses the app language.
     */
    public static String getDescribeLanguage() {
        return readString("describeLanguage", "");
    }

    /**
     * Null becomes empty, which clears the choice; other values are trimmed.
     */
    public static void setDescribeLanguage(String isoCode) {
        writeString("describeLanguage", isoCode == null ? "" : isoCode.trim());
    }

    // Falls back to the app's own language (Persian or English) when none was chosen for this feature.
    public static String describeLanguage() {
        // Example: nothing stored and an app language starting with "fa" gives "fas"; any other
        // app language gives "eng".
        String configured = getDescribeLanguage();
        if (!TextUtils.isEmpty(configured)) {
            return configured;
        }
        return appLanguage();
    }

    /**
     * Only Persian and English are chosen here; "fas" is also the answer when the locale lookup
     * throws.
     */
    private static String appLanguage() {
        try {
            // Compared by prefix, so regional codes starting with "fa" count as Persian.
            String lang = LocaleController.getInstance().getCurrentLocaleInfo().getLangCode();
            if (lang != null && lang.startsWith("fa")) {
                return "fas";
            }
            return "eng";
        } catch (Exception ignored) {
        }
        return "fas";
    }

    /**
     * Transcribes a voice note with the assistant's downloaded voice model.
     */
    public static void transcribe(File audio, String explicitLanguage, final TextCallback callback) {
        // Uses the assistant's on-device voice models; results are cached and shared like OCR
        // results.
        if (callback == null) {
            return;
        }
        if (audio == null || !audio.exists() || audio.length() == 0) {
            callback.onError(2, null);
            return;
        }
        // The language is part of the cache key.
        String language = TextUtils.isEmpty(explicitLanguage) ? getVoiceLanguage() : explicitLanguage;
        // Example: the same note transcribed as "fas" and as "eng" gives two cache entries.
        String key = AssistantResultCache.mediaKey("voiceToText", audio, language);
        String cached = cachedText(key);
        if (cached != null) {
            AndroidUtilities.runOnUIThread(() -> callback.onResult(cached));
            return;
        }
        // Shares TEXT_REQUESTS with OCR; the key tag keeps the two kinds apart.
        if (!TEXT_REQUESTS.join(key, callback)) {
            return;
        }
        withService(new Request() {
            @Override
            public void run(IOcrService assistant) {
                ParcelFileDescriptor fd = null;
                try {
                    // On-device transcription needs API 2.
                    if (assistant.getApiVersion() < 2) {
                        unavailable();
                        return;
                    }
                    fd = ParcelFileDescriptor.open(audio, ParcelFileDescriptor.MODE_READ_ONLY);
                    assistant.transcribe(fd, language, new IOcrCallback.Stub() {
                        @Override
                        public void onProgress(int percent) {
                            AndroidUtilities.runOnUIThread(() -> deliverTextProgress(key, percent));
                        }

                        @Override
                        public void onResult(String transcript) {
                            AndroidUtilities.runOnUIThread(() -> {
                                scheduleIdleUnbind();
                                deliverTextResult(key, transcript);
                            });
                        }

                        @Override
                        public void onError(int code, String message) {
                            AndroidUtilities.runOnUIThread(() -> {
                                scheduleIdleUnbind();
                                deliverTextError(key, code, message);
                            });
                        }
                    });
                } catch (Exception e) {
                    FileLog.e(e);
                    AndroidUtilities.runOnUIThread(() -> deliverTextError(key, 9, e.getMessage()));
                } finally {
                    if (fd != null) {
                        try {
                            fd.close();
                        } catch (IOException ignored) {
                        }
                    }
                }
            }

            @Override
            public void unavailable() {
                AndroidUtilities.runOnUIThread(() -> deliverTextError(key, 9, null));
            }
        });
    }

    // Lists the provider's models through the assistant; an API key is required.
    public static void fetchModels(AiScope scope, final boolean imagesOnly, final ModelsCallback callback) {
        // No cache and no request grouping: every call asks the assistant again.
        if (callback == null) {
            return;
        }
        String baseUrl = getBaseUrl(scope);
        String apiKey = getApiKey(scope);
        // Missing key gives onError(null) at once, on the caller's thread, without binding.
        if (TextUtils.isEmpty(apiKey)) {
            callback.onError(null);
            return;
        }
        withService(new Request() {
            @Override
            public void run(IOcrService assistant) {
                try {
                    // Listing models needs API 4; older assistants report onError(null).
                    if (assistant.getApiVersion() < 4) {
                        unavailable();
                        return;
                    }
                    assistant.listModels(baseUrl, apiKey, imagesOnly, new IStringListCallback.Stub() {
                        @Override
                        public void onStrings(List<String> values) {
                            AndroidUtilities.runOnUIThread(() -> {
                                scheduleIdleUnbind();
                                // A null list from the assistant is turned into an empty list.
                                callback.onModels(values == null ? Collections.emptyList() : values);
                            });
                        }

                        @Override
                        public void onError(int code, String message) {
                            AndroidUtilities.runOnUIThread(() -> {
                                scheduleIdleUnbind();
                                callback.onError(message);
                            });
                        }
                    });
                } catch (Exception e) {
                    FileLog.e(e);
                    // Exceptions become the same null-message error as an absent assistant.
                    unavailable();
                }
            }

            @Override
            public void unavailable() {
                // The caller decides which localized text to show for this case.
                AndroidUtilities.runOnUIThread(() -> callback.onError(null));
            }
        });
    }

    /**
     * Releases the assistant-side conversation held for {@code image}. Fire-and-forget.
     */
    public static void endConversation(ImageRef image) {
        // Nothing is sent when there is no image reference; the conversation id is set in
        // ImageRef's constructor.
        if (image == null || image.conversationId == null) {
            return;
        }
        withService(new Request() {
            @Override
            public void run(IOcrService assistant) {
                try {
                    // Assistants below API 4 are skipped silently; there is no callback either
                    // way.
                    if (assistant.getApiVersion() >= 4) {
                        assistant.endConversation(image.conversationId);
                    }
                } catch (Exception e) {
                    FileLog.e(e);
                }
                scheduleIdleUnbind();
            }

            @Override
            public void unavailable() {
            }
        });
    }

    // A model occasionally returns a bare "(un)safe ..." verdict instead of content. Such results
    // are shown for the current request but never cached. Only known bare verdict shapes match,
    // so normal prose that mentions safety is still cacheable.
    public static boolean looksLikeSafetyVerdict(String value) {
        // Empty values are never verdicts, so they follow normal caching.
        if (TextUtils.isEmpty(value)) {
            return false;
        }
        // Case-insensitive: input is trimmed and lowercased with a fixed locale before matching.
        String normalized = value.trim().toLowerCase(Locale.US);
        // Anything over 120 characters counts as real content.
        if (normalized.length() > 120) {
            return false;
        }
        // Matches "safe" or "unsafe" with an optional list of category codes. Example: "Unsafe S1,
        // S10." becomes "unsafe s1, s10." and matches.
        if (normalized.matches("(?s)^(un)?safe\\s*(s\\d{1,2}(\\s*[,\\r\\n]\\s*s\\d{1,2})*)?\\.?$")) {
            return true;
        }
        // Matches one or more lines like "User Safety: safe" or "Response safety: unsafe", nothing
        // else.
        return normalized.matches("(?s)^(user|prompt|response|assistant)\\s*safety\\s*:\\s*(un)?safe"
                + "(\\s*[\\r\\n]+\\s*(user|prompt|response|assistant)\\s*safety\\s*:\\s*(un)?safe)*\\.?$");
    }

    /**
     * Same rule as isConfigured: a feature counts as available once it is enabled and has an API
     * key.
     */
    public static boolean isAskAvailable(AiScope scope) {
        return isConfigured(scope);
    }

    /**
     * VOICE, ASK and TEXT have their own checks; DESCRIBE and SHARED both use the describe check.
     */
    public static boolean isConfigured(AiScope scope) {
        return scope == AiScope.VOICE ? isSummaryConfigured()
                : scope == AiScope.ASK ? isAskMessagesConfigured()
                : scope == AiScope.TEXT ? isSummarizeTextConfigured()
                : isDescribeConfigured();
    }

    /**
     * One question about {@code sourceText} and, when given, the image of {@code image},
     * continuing that image's assistant-side conversation.
     */
    public static void ask(AiScope scope, ImageRef image, String sourceText, List previousTurns, String userMessage, final SummaryCallback callback) {
        // Not cached and not grouped: each call sends one question and gets one answer or error.
        if (callback == null) {
            return;
        }
        // Code 1 for an empty question, reported synchronously.
        if (TextUtils.isEmpty(userMessage)) {
            callback.onError(1, null);
            return;
        }
        // Code 13 means the scope is not enabled or has no API key.
        if (!isAskAvailable(scope)) {
            callback.onError(13, null);
            return;
        }
        // Voice and text answers use the summary language; describe, ask and shared scopes use the
        // describe language.
        String language = scope == AiScope.VOICE || scope == AiScope.TEXT ? summaryLanguage() : describeLanguage();
        String model = getModel(scope);
        String baseUrl = getBaseUrl(scope);
        String apiKey = getApiKey(scope);
        // Copied now, on the caller's thread, so later changes to the caller's list do not change
        // what is sent.
        final List turns = previousTurns == null ? Collections.emptyList() : new ArrayList<>(previousTurns);
        final File imageFile = image == null ? null : image.file;
        final String conversationId = image == null ? null : image.conversationId;
        withService(new Request() {
            @Override
            public void run(IOcrService assistant) {
                ParcelFileDescriptor fd = null;
                try {
                    if (assistant.getApiVersion() < 4) {
                        unavailable();
                        return;
                    }
                    // The image is optional; a missing file sends a null descriptor and only the
                    // text context.
                    if (imageFile != null && imageFile.exists()) {
                        fd = ParcelFileDescriptor.open(imageFile, ParcelFileDescriptor.MODE_READ_ONLY);
                    }
                    // answerCallback delivers the answer on the UI thread and restarts the idle
                    // timer.
                    assistant.askQuestion(conversationId, fd, sourceText, turns, userMessage, language, baseUrl, apiKey, model, answerCallback(callback));
                } catch (Exception e) {
                    FileLog.e(e);
                    // Local exceptions are reported as code 1 with the exception message.
                    AndroidUtilities.runOnUIThread(() -> callback.onError(1, e.getMessage()));
                } finally {
                    if (fd != null) {
                        try {
                            fd.close();
                        } catch (IOException ignored) {
                        }
                    }
                }
            }

            @Override
            public void unavailable() {
                AndroidUtilities.runOnUIThread(() -> callback.onError(9, null));
            }
        });
    }

    // One answer or one error per request.
    public interface SummaryCallback {
        /**
         * Receives the text on the UI thread when it comes through answerCallback.
         */
        void onSummary(String summary);

        void onError(int error, String message);
    }

    /**
     * Adapts SummaryCallback to the assistant's OCR callback, moving each answer or error to the
     * UI thread and restarting the idle timer.
     */
    private static IOcrCallback.Stub answerCallback(final SummaryCallback callback) {
        return new IOcrCallback.Stub() {
            @Override
            public void onResult(String text) {
                AndroidUtilities.runOnUIThread(() -> {
                    scheduleIdleUnbind();
                    callback.onSummary(text);
                });
            }

            @Override
            public void onError(int code, String message) {
                AndroidUtilities.runOnUIThread(() -> {
                    scheduleIdleUnbind();
                    callback.onError(code, message);
                });
            }

            // Answers arrive whole, so progress is ignored.
            @Override
            public void onProgress(int percent) {
            }
        };
    }

    /**
     * Sends a voice note to the configured cloud provider for transcription.
     */
    public static void transcribeWithAi(File audio, final SummaryCallback callback) {
        // Uses the voice scope's endpoint and key.
        transcribeWithAi(audio, AiScope.VOICE, callback);
    }

    /**
     * Sends the note to the scope's cloud provider; results are cached by audio, speech model and
     * endpoint.
     */
    public static void transcribeWithAi(File audio, AiScope scope, final SummaryCallback callback) {
        if (callback == null) {
            return;
        }
        if (audio == null || !audio.exists() || audio.length() == 0) {
            callback.onError(2, null);
            return;
        }
        // Code 13 when the scope has no key; the voice scope also needs voice summaries to be
        // enabled.
        if (TextUtils.isEmpty(getApiKey(scope)) || (scope == AiScope.VOICE && !isSummaryConfigured())) {
            callback.onError(13, null);
            return;
        }
        // The speech model setting is the same for every scope; only endpoint and key come from
        // the scope.
        String model = getSpeechModel();
        String baseUrl = getBaseUrl(scope);
        // The key holds the model and endpoint but not the API key, so changing only the key
        // reuses a cached transcript.
        String key = aiTranscriptCacheKey(audio, model, baseUrl);
        String cached = cachedText(key);
        if (cached != null) {
            AndroidUtilities.runOnUIThread(() -> callback.onSummary(cached));
            return;
        }
        // Concurrent requests for the same note and setup share one upload.
        if (!SUMMARY_REQUESTS.join(key, callback)) {
            return;
        }
        String apiKey = getApiKey(scope);
        // Example: "note.ogg" sends "ogg"; a name with no usable extension sends an empty string.
        final String extension = extensionOf(audio);
        withService(new Request() {
            @Override
            public void run(IOcrService assistant) {
                ParcelFileDescriptor fd = null;
                try {
                    if (assistant.getApiVersion() < 4) {
                        unavailable();
                        return;
                    }
                    fd = ParcelFileDescriptor.open(audio, ParcelFileDescriptor.MODE_READ_ONLY);
                    // The inner callback is wrapped by answerCallback, so deliverSummaryResult
                    // runs on the UI thread.
                    assistant.transcribeAudio(fd, extension, model, baseUrl, apiKey, answerCallback(new SummaryCallback() {
                        @Override
                        public void onSummary(String transcript) {
                            deliverSummaryResult(key, transcript);
                        }

                        @Override
                        public void onError(int code, String message) {
                            deliverSummaryError(key, code, message);
                        }
                    }));
                } catch (Exception e) {
                    FileLog.e(e);
                    AndroidUtilities.runOnUIThread(() -> deliverSummaryError(key, 1, e.getMessage()));
                } finally {
                    if (fd != null) {
                        try {
                            fd.close();
                        } catch (IOException ignored) {
                        }
                    }
                }
            }

            @Override
            public void unavailable() {
                AndroidUtilities.runOnUIThread(() -> deliverSummaryError(key, 9, null));
            }
        });
    }

    /**
     * Needs a dot that is neither first nor last. Examples: ".hidden" and "clip." both give "",
     * "a.b.mp3" gives "mp3".
     */
    private static String extensionOf(File file) {
        String name = file == null ? "" : file.getName();
        int dot = name.lastIndexOf('.');
        return dot > 0 && dot < name.length() - 1 ? name.substring(dot + 1) : "";
    }

    // Endpoint and model are both identity: a different provider's transcript for the same note
    // must never be handed back as "the" cached result.
    private static String aiTranscriptCacheKey(File audio, String model, String baseUrl) {
        // Same audio with another model or base URL gives a separate cache entry.
        return AssistantResultCache.mediaKey("aiVoice", audio, model, baseUrl);
    }

    public static String summaryLanguage() {
        // The chosen summary language, or the describe language when none is set.
        String configured = readString("summaryLanguage", "");
        if (!TextUtils.isEmpty(configured)) {
            return configured;
        }
        // Falls back to the stored describe language, not to describeLanguage, so the result can
        // still be empty when neither is set.
        return getDescribeLanguage();
    }

    /**
     * The raw stored value, with no fallback.
     */
    public static String getSummaryLanguage() {
        return readString("summaryLanguage", "");
    }

    /**
     * Null clears the choice; unlike setDescribeLanguage, the value is not trimmed.
     */
    public static void setSummaryLanguage(String isoCode) {
        writeString("summaryLanguage", isoCode == null ? "" : isoCode);
    }

    /**
     * Keyed by the text itself plus language, model and the scope's endpoint, so editing any of
     * them misses the cache.
     */
    private static String summaryCacheKey(String transcript, String language, String model, AiScope scope) {
        return AssistantResultCache.textKey("summary",
                transcript, language, model, getBaseUrl(scope));
    }

    /**
     * Checks the voice scope with the current summary language, matching the one-argument
     * summarize.
     */
    public static boolean isSummaryCached(String transcript) {
        return isSummaryCached(transcript, AiScope.VOICE);
    }

    /**
     * Looks up the key summarize would use with summaryLanguage, so a summary made with another
     * explicit language is not found here.
     */
    public static boolean isSummaryCached(String transcript, AiScope scope) {
        return isConfigured(scope) && !TextUtils.isEmpty(transcript)
                && cachedText(summaryCacheKey(transcript, summaryLanguage(), getModel(scope), scope)) != null;
    }

    /**
     * Uses the voice scope and the current summary language.
     */
    public static void summarize(String transcript, final SummaryCallback callback) {
        summarize(transcript, AiScope.VOICE, summaryLanguage(), callback);
    }

    /**
     * The language is passed as given and is part of the cache key.
     */
    public static void summarize(String transcript, final AiScope scope, String language, final SummaryCallback callback) {
        if (callback == null) {
            return;
        }
        if (TextUtils.isEmpty(transcript)) {
            // Code 11 for an empty transcript, reported synchronously.
            callback.onError(11, null);
            return;
        }
        // Code 13 when the scope is disabled or lacks a key.
        if (!isConfigured(scope)) {
            callback.onError(13, null);
            return;
        }
        String model = getModel(scope);
        // Computed before the cache check so the lookup and any later delivery use the same key.
        String key = summaryCacheKey(transcript, language, model, scope);
        String cached = cachedText(key);
        if (cached != null) {
            AndroidUtilities.runOnUIThread(() -> callback.onSummary(cached));
            return;
        }
        // Later callers with the same key wait for this request's result.
        if (!SUMMARY_REQUESTS.join(key, callback)) {
            return;
        }
        String baseUrl = getBaseUrl(scope);
        String apiKey = getApiKey(scope);
        withService(new Request() {
            @Override
            public void run(IOcrService assistant) {
                try {
                    if (assistant.getApiVersion() < 4) {
                        unavailable();
                        return;
                    }
                    // API 6 assistants take the source type; older ones only offer summarizeText.
                    String source = scope == AiScope.TEXT ? "text" : "speech";
                    // API 6 and later get the source type; API 4 and 5 use summarizeText without
                    // it.
                    if (assistant.getApiVersion() >= 6) {
                        assistant.summarizeContent(transcript, source, language, baseUrl, apiKey, model, answerCallback(new SummaryCallback() {
                            @Override
                            public void onSummary(String summary) {
                                deliverSummaryResult(key, summary);
                            }

                            @Override
                            public void onError(int code, String message) {
                                deliverSummaryError(key, code, message);
                            }
                        }));
                    } else {
                        // Older assistants get no source type, so text and speech are summarized
                        // alike.
                        assistant.summarizeText(transcript, language, baseUrl, apiKey, model, answerCallback(new SummaryCallback() {
                            @Override
                            public void onSummary(String summary) {
                                deliverSummaryResult(key, summary);
                            }

                            @Override
                            public void onError(int code, String message) {
                                deliverSummaryError(key, code, message);
                            }
                        }));
                    }
                } catch (Exception e) {
                    FileLog.e(e);
                    AndroidUtilities.runOnUIThread(() -> deliverSummaryError(key, 1, e.getMessage()));
                }
            }

            @Override
            public void unavailable() {
                AndroidUtilities.runOnUIThread(() -> deliverSummaryError(key, 9, null));
            }
        });
    }

    /**
     * For both OCR language packs and voice models; onError may come from the assistant or be code
     * 9 for an unreachable assistant.
     */
    public interface LanguagesCallback {
        void onLanguages(List<LanguagePack> languages);

        void onError(int code, String message);
    }

    // Voice models are managed separately from OCR languages and need assistant API 2.
    public static void getInstalledVoiceModels(final LanguagesCallback callback) {
        // Needs assistant API 2; lower versions report code 9.
        if (callback == null) {
            return;
        }
        withService(new Request() {
            @Override
            public void run(IOcrService assistant) {
                try {
                    if (assistant.getApiVersion() < 2) {
                        unavailable();
                        return;
                    }
                    // A synchronous remote call on the thread running the request; only the
                    // callback moves to the UI thread.
                    List<LanguagePack> languages = assistant.getInstalledVoiceModels();
                    scheduleIdleUnbind();
                    AndroidUtilities.runOnUIThread(() -> callback.onLanguages(languages == null ? Collections.emptyList() : languages));
                } catch (Exception e) {
                    FileLog.e(e);
                    unavailable();
                }
            }

            @Override
            public void unavailable() {
                AndroidUtilities.runOnUIThread(() -> callback.onError(9, null));
            }
        });
    }

    /**
     * Asynchronous on the assistant side; results come back through the list callback.
     */
    public static void getAvailableVoiceModels(final LanguagesCallback callback) {
        if (callback == null) {
            return;
        }
        withService(new Request() {
            @Override
            public void run(IOcrService assistant) {
                try {
                    if (assistant.getApiVersion() < 2) {
                        unavailable();
                        return;
                    }
                    assistant.requestAvailableVoiceModels(new ILanguageListCallback.Stub() {
                        @Override
                        public void onLanguages(List<LanguagePack> languages) {
                            AndroidUtilities.runOnUIThread(() -> {
                                scheduleIdleUnbind();
                                callback.onLanguages(languages == null ? Collections.emptyList() : languages);
                            });
                        }

                        @Override
                        public void onError(int code, String message) {
                            AndroidUtilities.runOnUIThread(() -> {
                                scheduleIdleUnbind();
                                callback.onError(code, message);
                            });
                        }
                    });
                } catch (Exception e) {
                    FileLog.e(e);
                    unavailable();
                }
            }

            @Override
            public void unavailable() {
                AndroidUtilities.runOnUIThread(() -> callback.onError(9, null));
            }
        });
    }

    /**
     * Progress updates do not restart the idle timer; done and error do.
     */
    public static void downloadVoiceModel(final String model, final LanguageCallback callback) {
        if (callback == null) {
            return;
        }
        withService(new Request() {
            @Override
            public void run(IOcrService assistant) {
                try {
                    if (assistant.getApiVersion() < 2) {
                        unavailable();
                        return;
                    }
                    assistant.downloadVoiceModel(model, new ILanguageCallback.Stub() {
                        @Override
                        public void onProgress(long downloadedBytes, long totalBytes) {
                            AndroidUtilities.runOnUIThread(() -> callback.onProgress(downloadedBytes, totalBytes));
                        }

                        @Override
                        public void onDone(String id) {
                            AndroidUtilities.runOnUIThread(() -> {
                                scheduleIdleUnbind();
                                callback.onDone(id);
                            });
                        }

                        @Override
                        public void onError(int code, String message) {
                            AndroidUtilities.runOnUIThread(() -> {
                                scheduleIdleUnbind();
                                callback.onError(code, message);
                            });
                        }
                    });
                } catch (Exception e) {
                    FileLog.e(e);
                    unavailable();
                }
            }

            @Override
            public void unavailable() {
                AndroidUtilities.runOnUIThread(() -> callback.onError(9, null));
            }
        });
    }

    /**
     * The callback may be null; otherwise it gets true only when the assistant reports a
     * successful delete.
     */
    public static void deleteVoiceModel(final String model, final Utilities.Callback callback) {
        withService(new Request() {
            @Override
            public void run(IOcrService assistant) {
                boolean ok = false;
                try {
                    // API below 2 leaves ok false without calling the assistant.
                    if (assistant.getApiVersion() >= 2) {
                        ok = assistant.deleteVoiceModel(model);
                    }
                } catch (RemoteException e) {
                    FileLog.e(e);
                }
                scheduleIdleUnbind();
                report(ok);
            }

            @Override
            public void unavailable() {
                report(false);
            }

            private void report(boolean ok) {
                if (callback != null) {
                    AndroidUtilities.runOnUIThread(() -> callback.run(ok));
                }
            }
        });
    }

    /**
     * Best-effort cancellation of the current operation. It only uses an already bound
     * service and never starts a new bind.
     */
    public static void cancel() {
        // Does nothing when no service is bound.
        CONNECTION.cancel();
    }

    /**
     * Lists the OCR languages installed in the assistant and mirrors them locally for
     * {@link #hasOcrLanguage()}.
     */
    public static void getInstalledLanguages(final LanguagesCallback callback) {
        // Unlike the voice model calls, there is no API version check here.
        if (callback == null) {
            return;
        }
        withService(new Request() {
            @Override
            public void run(IOcrService assistant) {
                try {
                    // A synchronous remote call; the result is moved to the UI thread before use.
                    List<LanguagePack> languages = assistant.getInstalledLanguages();
                    scheduleIdleUnbind();
                    AndroidUtilities.runOnUIThread(() -> {
                        List<LanguagePack> snapshot = languages == null ? Collections.emptyList() : languages;
                        // The mirror is written before the caller sees the list, so hasOcrLanguage
                        // agrees with what the callback reports.
                        cacheOcrLanguages(snapshot);
                        callback.onLanguages(snapshot);
                    });
                } catch (Exception e) {
                    FileLog.e(e);
                    unavailable();
                }
            }

            @Override
            public void unavailable() {
                AndroidUtilities.runOnUIThread(() -> callback.onError(9, null));
            }
        });
    }

    /**
     * Asks the assistant for downloadable OCR languages; null becomes an empty list.
     */
    public static void getAvailableLanguages(final LanguagesCallback callback) {
        if (callback == null) {
            return;
        }
        withService(new Request() {
            @Override
            public void run(IOcrService assistant) {
                try {
                    assistant.requestAvailableLanguages(new ILanguageListCallback.Stub() {
                        @Override
                        public void onLanguages(List<LanguagePack> languages) {
                            AndroidUtilities.runOnUIThread(() -> {
                                scheduleIdleUnbind();
                                callback.onLanguages(languages == null ? Collections.emptyList() : languages);
                            });
                        }

                        @Override
                        public void onError(int code, String message) {
                            AndroidUtilities.runOnUIThread(() -> {
                                scheduleIdleUnbind();
                                callback.onError(code, message);
                            });
                        }
                    });
                } catch (Exception e) {
                    FileLog.e(e);
                    unavailable();
                }
            }

            @Override
            public void unavailable() {
                AndroidUtilities.runOnUIThread(() -> callback.onError(9, null));
            }
        });
    }

    /**
     * Same progress and completion pattern as downloadVoiceModel, without an API version check.
     */
    public static void downloadLanguage(final String code, final LanguageCallback callback) {
        if (callback == null) {
            return;
        }
        withService(new Request() {
            @Override
            public void run(IOcrService assistant) {
                try {
                    assistant.downloadLanguage(code, new ILanguageCallback.Stub() {
                        @Override
                        public void onProgress(long downloadedBytes, long totalBytes) {
                            AndroidUtilities.runOnUIThread(() -> callback.onProgress(downloadedBytes, totalBytes));
                        }

                        @Override
                        public void onDone(String id) {
                            AndroidUtilities.runOnUIThread(() -> {
                                scheduleIdleUnbind();
                                callback.onDone(id);
                            });
                        }

                        @Override
                        public void onError(int errorCode, String message) {
                            AndroidUtilities.runOnUIThread(() -> {
                                scheduleIdleUnbind();
                                callback.onError(errorCode, message);
                            });
                        }
                    });
                } catch (Exception e) {
                    FileLog.e(e);
                    unavailable();
                }
            }

            @Override
            public void unavailable() {
                AndroidUtilities.runOnUIThread(() -> callback.onError(9, null));
            }
        });
    }

    /**
     * Reports false when the assistant is unreachable or the remote call throws RemoteException.
     */
    public static void deleteLanguage(final String code, final Utilities.Callback callback) {
        withService(new Request() {
            @Override
            public void run(IOcrService assistant) {
                boolean ok = false;
                try {
                    ok = assistant.deleteLanguage(code);
                } catch (RemoteException e) {
                    FileLog.e(e);
                }
                scheduleIdleUnbind();
                report(ok);
            }

            @Override
            public void unavailable() {
                report(false);
            }

            private void report(boolean ok) {
                if (callback != null) {
                    AndroidUtilities.runOnUIThread(() -> callback.run(ok));
                }
            }
        });
    }

    // Checks the update manifest of the assistant APK.
    public static void fetchManifest(final ManifestCallback callback) {
        // Callbacks are passed through without switching threads.
        if (callback == null) {
            return;
        }
        // The update check is delegated to bellaFenUpdate, and its answer is copied into this
        // class's Manifest.
        bellaFenUpdate.check("assistant", 6, new bellaFenUpdate.ManifestCallback() {
            @Override
            public void onManifest(bellaFenUpdate.Manifest manifest) {
                // Copying keeps callers independent of the update class's own Manifest type.
                Manifest result = new Manifest();
                result.versionCode = manifest.versionCode;
                result.versionName = manifest.versionName;
                result.apiVersion = manifest.apiVersion;
                result.url = manifest.url;
                result.size = manifest.size;
                result.sha256 = manifest.sha256;
                callback.onManifest(result);
            }

            @Override
            public void onError(String reason) {
                callback.onError(reason);
            }
        });
    }

    /**
     * The download happens in ResumableDownload, which receives the expected hash; callbacks are
     * forwarded as is.
     */
    public static void downloadApk(String url, String expectedSha256, final DownloadCallback callback) {
        if (callback == null) {
            return;
        }
        Context context = ApplicationLoader.applicationContext;
        if (context == null) {
            callback.onError(null);
            return;
        }
        // App-specific external storage is preferred; internal files are used when it is
        // unavailable.
        File downloadDir = context.getExternalFilesDir(null);
        if (downloadDir == null) {
            downloadDir = context.getFilesDir();
        }
        // A fixed file name, so each download targets the same file in that directory.
        ResumableDownload.start(downloadDir, "bellaFenAssistant.apk", url, expectedSha256, new ResumableDownload.Callback() {
            @Override
            public void onProgress(long downloaded, long total) {
                callback.onProgress(downloaded, total);
            }

            @Override
            public void onDone(File apkFile) {
                callback.onDone(apkFile);
            }

            @Override
            public void onError(String reason) {
                callback.onError(reason);
            }
        });
    }

    /**
     * False for a null or missing file, no activity, or an exception while opening it.
     */
    public static boolean installApk(File apk, Activity activity) {
        if (apk == null || !apk.exists() || activity == null) {
            return false;
        }
        try {
            // Opened with the package-archive MIME type so the system installer handles it.
            return AndroidUtilities.openForView(apk, "bellaFenAssistant.apk", "application/vnd.android.package-archive", activity, null, false);
        } catch (Exception e) {
            FileLog.e(e);
            return false;
        }
    }

    /**
     * Requests removal of the separate assistant APK.
     */
    public static boolean uninstall(Activity activity) {
        // False when there is nothing signed to remove or no activity to start from.
        if (activity == null || !isInstalled()) {
            return false;
        }
        Uri packageUri = Uri.parse("package:" + PKG_ASSISTANT);
        try {
            Intent intent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE, packageUri);
            // No result is requested back from the uninstall screen.
            intent.putExtra(Intent.EXTRA_RETURN_RESULT, false);
            activity.startActivity(intent);
            return true;
        } catch (Exception e) {
            FileLog.e(e);
        }
        // Fallbacks for devices without the uninstall action: the delete action, then the app details screen.
        try {
            activity.startActivity(new Intent(Intent.ACTION_DELETE, packageUri));
            return true;
        } catch (Exception e) {
            FileLog.e(e);
        }
        try {
            activity.startActivity(new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", packageUri));
            return true;
        } catch (Exception e) {
            FileLog.e(e);
            return false;
        }
    }

    /**
     * Update details of the assistant APK, copied from bellaFenUpdate.Manifest.
     */
    public static final class Manifest {
        /**
         * Copied from the update manifest.
         */
        public int versionCode;
        public String versionName;
        /**
         * The assistant API version the manifest reports.
         */
        public int apiVersion;
        public String url;
        public long size;
        /**
         * Passed unchanged to downloadApk as the expected hash.
         */
        public String sha256;
    }

    /**
     * Called with whatever bellaFenUpdate reports, on its thread.
     */
    public interface ManifestCallback {
        void onManifest(Manifest manifest);

        void onError(String reason);
    }

    /**
     * Forwards ResumableDownload's progress and result unchanged.
     */
    public interface DownloadCallback {
        void onProgress(long downloadedBytes, long totalBytes);

        void onDone(File apkFile);

        void onError(String reason);
    }

    /**
     * Progress may arrive several times before the single result or error; all are on the UI
     * thread once a request is made.
     */
    public interface TextCallback {
        void onResult(String text);

        void onProgress(int percent);

        void onError(int code, String message);
    }

    /**
     * In provider mode labels may come before the description; without a provider the labels end
     * the request.
     */
    public interface DescriptionCallback {
        void onDescription(String description);

        void onError(int code, String message);

        /**
         * May be the only answer when no remote provider is configured.
         */
        void onLabels(String labels);
    }

    /**
     * Models arrive as a list of names, never null.
     */
    public interface ModelsCallback {
        void onModels(List<String> models);

        // Null when no message is available, e.g. no API key or no assistant.
        void onError(String message);
    }

    /**
     * Used for both OCR language and voice model downloads; progress reports downloaded and total
     * bytes.
     */
    public interface LanguageCallback {
        void onProgress(long downloadedBytes, long totalBytes);

        void onDone(String code);

        void onError(int code, String message);
    }

    /**
     * Identifies one image's conversation with the assistant across follow-up questions; the id
     * combines this object's identity with the file's modification time.
     */
    public static final class ImageRef {
        /**
         * May be null; ask then sends no image, and the id uses 0 for the time.
         */
        final File file;
        /**
         * Stays the same for the object's lifetime, so follow-up questions on one ImageRef
         * continue one conversation.
         */
        final String conversationId;

        /**
         * A new ImageRef for the same file usually gets a different id, since the identity hash is
         * part of it.
         */
        public ImageRef(File file) {
            this.file = file;
            // Example: identity hash 255 and modification time 4096 give "ff1000"; a null file
            // gives "ff0".
            this.conversationId = Integer.toHexString(System.identityHashCode(this))
                    + Long.toHexString(file == null ? 0L : file.lastModified());
        }
    }
}
