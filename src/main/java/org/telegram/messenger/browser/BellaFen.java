/*
 * Keeps a set of app settings in memory and mirrors each change into the private "bellaFen"
 * SharedPreferences file. getInstance creates the single anonymous subclass on first use, and init
 * fills its fields once from storage. Wrongly typed entries are deleted and replaced by defaults,
 * and out-of-range numbers fall back to built-in values. The three enable/order list pairs are
 * repaired into full-length form on load, save, backup and restore, and restore stages every value
 * before touching live state. init also builds a Volley request queue lazily, retrying at most
 * once per 30 seconds, and per-dialog marked message ids are kept in the same preference file.
 */
package org.telegram.messenger.browser;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.security.ProviderInstaller;

import ir.bellaFen;
import ir.bellaFenEmoji;
import ir.bellaFenLicense;

import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.DownloadController;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.Utilities;
import org.telegram.tgnet.TLRPC;

/**
 * Settings store behind the bellaFen API. It holds the option flags, the audio and seek values,
 * and three enable/order list pairs (message 19, chat 10, menu 33 entries). Everything is loaded
 * from the "bellaFen" SharedPreferences file and written back on each change.
 */
public abstract class BellaFen extends bellaFen {

    /**
     * Used both as the default string when an array key is absent and as the result when getEnable
     * or getOrder receive a null list.
     */
    private static final String defaultJsonArray = "[]";

    /**
     * Indexed by option id from 0 to COUNT - 1 and filled from the "option<i>" keys during init;
     * ids outside that range are rejected by the getters and setters below.
     */
    protected final boolean[] options = new boolean[COUNT];
    /**
     * Empty until a stored path is loaded; nativeSetDownloadPath turns null into "" so this field
     * is never null.
     */
    protected String downloadPath = "";

    /**
     * The initializer value is the default passed to readInt, and 48000 is also the fallback when
     * the stored rate fails isValidSampleRate.
     */
    protected int sampleRate = 48000;
    /**
     * Same role as sampleRate: it is the default for readFloat, and 1.8 replaces a stored speed
     * that is outside 0.5 to 4 or not finite.
     */
    protected float voiceSpeed = 1.8F;

    /**
     * Accepted range is 1 to 99; the default is 10.
     */
    protected int seekPercent = 10;
    /**
     * Accepted range is 1 to 7199; the default is 3.
     */
    protected int seekSecond = 3;

    /**
     * Entry i holds the enable flag for item i. After load or normalization the list has exactly
     * messageCount entries, and none of them is null.
     */
    protected ArrayList<Boolean> messageEnable = new ArrayList<>(messageCount);
    /**
     * After load or normalization this holds each index from 0 to messageCount - 1 exactly once,
     * so it is a permutation of the item indices.
     */
    protected ArrayList<Integer> messageOrders = new ArrayList<>(messageCount);
    /**
     * Same invariant as messageEnable, with chatCount entries.
     */
    protected ArrayList<Boolean> chatEnable = new ArrayList<>(chatCount);
    /**
     * Same invariant as messageOrders, with chatCount indices.
     */
    protected ArrayList<Integer> chatOrders = new ArrayList<>(chatCount);
    /**
     * Same invariant as messageEnable, with menuCount entries.
     */
    protected ArrayList<Boolean> menuEnable = new ArrayList<>(menuCount);
    /**
     * Same invariant as messageOrders, with menuCount indices.
     */
    protected ArrayList<Integer> menuOrders = new ArrayList<>(menuCount);
    /**
     * Assigned only inside the synchronized block of initQueueWithBackoff and read without a lock,
     * so volatile makes a freshly built queue visible to other threads. It stays null until
     * creation succeeds.
     */
    protected volatile RequestQueue queue = null;

    /**
     * Volatile so that the double-checked locking in getInstance publishes the fully constructed
     * object to threads that read it without the lock.
     */
    private static volatile BellaFen Instance = null;

    /**
     * Private, so the anonymous subclass built in getInstance is the only way an object of this
     * type comes into existence.
     */
    private BellaFen() {
    }

    /**
     * Implemented by the anonymous subclass. It returns the value that was requested, or false for
     * an id outside the options array.
     */
    protected abstract boolean setOption(final int id, boolean newValue);

    @Override
    public long nativeGetMarkedMessage(final int currentAccount, final long dialogId) {
        // With no application context there is nowhere to read from, so the method reports the
        // same value as an unset mark.
        final SharedPreferences preferences = getPreferences();
        if (preferences == null) {
            return Long.MAX_VALUE;
        }
        // The key is the prefix, then "markedMessage", then the dialog id. Account 2 and dialog
        // 12345 give "2markedMessage12345". When markInAllAccounts is on, the prefix is -1, which
        // gives "-1markedMessage12345", one mark shared by every account. Switching that option
        // changes which key is read, while marks stored under the other prefix stay in the file.
        return preferences.getLong(new StringBuilder().append(getOption(markInAllAccounts) ? -1 : currentAccount)
                .append("markedMessage").append(dialogId).toString(), Long.MAX_VALUE);
    }

    @Override
    public void nativeSetMarkedMessage(final int currentAccount, final long dialogId, final long messageId) {
        final SharedPreferences preferences = getPreferences();
        if (preferences != null) {
            // Uses the same key rule as nativeGetMarkedMessage, so a mark written with the option
            // in one state is read back only while the option is in that state. Nothing is stored
            // without a context.
            preferences.edit().putLong(new StringBuilder().append(getOption(markInAllAccounts) ? -1 : currentAccount)
                    .append("markedMessage").append(dialogId).toString(), messageId).apply();
        }
    }

    /**
     * These three overloads are native and have no Java body. The boolean overloads further down
     * turn a checked state into a string and delegate to them.
     */
    @Override
    public native void nativeSetDescription(View view, CharSequence description, CharSequence... descriptions);

    @Override
    public native void nativeSetDescription(AccessibilityEvent event, CharSequence description, CharSequence... descriptions);

    @Override
    public native void nativeSetDescription(AccessibilityNodeInfo node, CharSequence description, CharSequence... descriptions);

    public void joinChannel() {
        // The argument is true only when the license flag is set and accessibilityPlus is off. Any
        // other combination passes false.
        bellaFenEmoji.joinChannel(bellaFenLicense.blindLicense && !getOption(accessibilityPlus));
    }

    protected boolean getDefaultOption(final int id) {
        // Consulted only during init, for option keys that have never been stored. Every id listed
        // here starts enabled and any other id starts disabled. Once a value is stored, it wins
        // over this default.
        return id == autoDownloadPlayNextVoice || id == bellaFenAccessibility || id == tabs ||
                deviceSoundInVoiceRecorder == id || voiceFrontSpeaker == id || vibrateInVoiceRecorder == id || voiceLockVibrate == id ||
                loudSoundIn == id || loudSoundOut == id || accessibilityPlus == id || importedMessage == id || channelSign == id || commentsCount == id ||
                repliesCount == id || votesCount == id || viewsCount == id || emoji == id || reactionCount == id || briefing == id || pullUp == id || vibrateCheckBox == id || selectedCount == id ||
                alwaysShowSelectCategory == id || upDownButton == id || downloadedForMyMessage == id || messageGroup == id || messageType == id || replySenderAtFirst == id || CopyLink == id ||
                id == bellaFen.autoDownloadPlayNextMusic || id == bellaFen.nextPreviousBtn || id == bellaFen.nextPreviousBtnStory || id == bellaFen.saveDownloadedFilesWithOriginalName ||
                id == bellaFen.showGhostModeInMoreOptions || id == bellaFen.richSlideshow || id == bellaFen.richMedia || id == bellaFen.richCollage || id == bellaFen.richDetails ||
                id == bellaFen.richAudio || id == bellaFen.richMap || id == bellaFen.richTable || id == bellaFen.richCode || id == bellaFen.richMath || id == bellaFen.richThinking ||
                id == adminLabel || id == quietUnreadCount;
    }

    private bellaFen init() {
        // Without an application context nothing can be loaded or queued. The object is returned
        // with its field initializers, and because preferencesInitialized stays false, a later
        // call tries the load again.
        final Context context = ApplicationLoader.applicationContext;
        if (context == null) {
            return this;
        }

        // Double-checked on the volatile flag, so only the first successful caller pays for the
        // load. The lock is this same object, which nativeRestore also locks while it swaps
        // values, so a first load and a restore cannot interleave.
        if (!preferencesInitialized) {
            synchronized (this) {
                if (!preferencesInitialized) {
                    final SharedPreferences preferences = context.getSharedPreferences("bellaFen", Context.MODE_PRIVATE);
                    for (int i = 0; i < COUNT; i++) {
                        // readBoolean returns the stored flag or the per-id default. An entry
                        // stored with another type is logged, deleted and replaced by the default.
                        options[i] = readBoolean(preferences, "option" + i, getDefaultOption(i));
                    }
                    // Clamps the stored index into the valid range of LANGUAGE_CODES. With five
                    // codes, a stored 9 becomes 4 and a stored -3 becomes 0.
                    bellaFenEmoji.emojiLang = Math.max(0, Math.min(bellaFenEmoji.LANGUAGE_CODES.length - 1, readInt(preferences, "emojiLang", 0)));
                    downloadPath = preferences.getString("downloadPath", "");

                    // The current field values serve as defaults, so a missing key reads back as
                    // that value and then passes the range checks below.
                    final int savedSampleRate = readInt(preferences, "sampleRate", sampleRate);
                    final int savedSeekPercent = readInt(preferences, "seekPercent", seekPercent);
                    final int savedSeekSecond = readInt(preferences, "seekSecond", seekSecond);
                    final float savedVoiceSpeed = readFloat(preferences, "voiceSpeed", voiceSpeed);

                    // Out-of-range stored numbers are not written back; they are only replaced in
                    // memory, so the bad value stays in the file until a setter or restore
                    // overwrites it.
                    sampleRate = isValidSampleRate(savedSampleRate) ? savedSampleRate : 48000;
                    seekPercent = isValidSeekPercent(savedSeekPercent) ? savedSeekPercent : 10;
                    seekSecond = isValidSeekSecond(savedSeekSecond) ? savedSeekSecond : 3;
                    voiceSpeed = isValidVoiceSpeed(savedVoiceSpeed) ? savedVoiceSpeed : 1.8F;

                    // An array that is missing or malformed comes back empty, and initEnableOrders
                    // then fills the whole pair with defaults: all enabled, in order 0..n-1.
                    initMessage(readStoredArray(preferences, "messageEnable"), readStoredArray(preferences, "messageOrders"));
                    initChat(readStoredArray(preferences, "chatEnable"), readStoredArray(preferences, "chatOrders"));
                    initMenu(readStoredArray(preferences, "menuEnable"), readStoredArray(preferences, "menuOrders"));
                    // Set last, so a thread that sees true also sees every field written above,
                    // thanks to the volatile write.
                    preferencesInitialized = true;
                }
            }
        }

        // Runs on every init call, not only the first. It returns at once when a queue exists, so
        // getInstance can keep retrying queue creation after an earlier failure.
        initQueueWithBackoff(context);
        return this;
    }

    private boolean readBoolean(final SharedPreferences preferences, final String key, final boolean defaultValue) {
        try {
            // getBoolean throws ClassCastException when the key holds a value of another type.
            // That is the only case handled here, and it is handled by falling back to the
            // default.
            return preferences.getBoolean(key, defaultValue);
        } catch (ClassCastException e) {
            FileLog.e(e);
            // Removing the entry means the next read finds no key and gets the default quietly,
            // instead of failing again.
            repairPreference(preferences, key);
            return defaultValue;
        }
    }

    private int readInt(final SharedPreferences preferences, final String key, final int defaultValue) {
        try {
            // Same repair path as readBoolean, for entries that are not stored as an int.
            return preferences.getInt(key, defaultValue);
        } catch (ClassCastException e) {
            FileLog.e(e);
            repairPreference(preferences, key);
            return defaultValue;
        }
    }

    private float readFloat(final SharedPreferences preferences, final String key, final float defaultValue) {
        try {
            // Same repair path as readBoolean, for entries that are not stored as a float.
            return preferences.getFloat(key, defaultValue);
        } catch (ClassCastException e) {
            FileLog.e(e);
            repairPreference(preferences, key);
            return defaultValue;
        }
    }

    private void repairPreference(final SharedPreferences preferences, final String key) {
        try {
            // apply writes asynchronously. Any runtime failure is only logged, because the caller
            // already has a default to return.
            preferences.edit().remove(key).apply();
        } catch (RuntimeException e) {
            FileLog.e(e);
        }
    }

    private JSONArray readStoredArray(final SharedPreferences preferences, final String key) {
        try {
            // A missing key yields "[]", which parses to an empty array.
            return new JSONArray(preferences.getString(key, defaultJsonArray));
        } catch (Exception e) {
            // Any parse failure, including text that is not a JSON array, is logged and treated as
            // an empty array so that init can carry on.
            FileLog.e(e);
            return new JSONArray();
        }
    }

    private void initQueueWithBackoff(final Context context) {
        // Fast path without the lock once a queue exists. The check is repeated inside the lock.
        if (queue != null) {
            return;
        }

        // elapsedRealtime is monotonic, so changes to the wall clock cannot shorten or stretch the
        // backoff.
        final long now = SystemClock.elapsedRealtime();
        synchronized (this) {
            // A value of 0 means no attempt has been made yet. Otherwise a retry is allowed only
            // after 30000 ms: an attempt at 10000 blocks calls until 40000.
            if (queue != null || (lastQueueInitAttempt != 0 && now - lastQueueInitAttempt < 30000)) {
                return;
            }
            // Stamped before the attempt, so even a failing attempt starts the 30-second wait.
            lastQueueInitAttempt = now;

            try {
                // Only schedules the provider install. Queue creation below does not wait for it
                // to finish.
                installSecurityProviderInBackground(context);
                // If this throws, queue stays null and getRequestQueue returns null until a later
                // attempt succeeds.
                queue = Volley.newRequestQueue(context, null);
            } catch (RuntimeException e) {
                FileLog.e(e);
            }
        }
    }

    private void installSecurityProviderInBackground(final Context context) {
        // Reached from inside the synchronized block of initQueueWithBackoff, so only one caller
        // can see false and schedule the work.
        if (providerInstallScheduled) {
            return;
        }

        // Set before posting, so repeated init calls while the install is still pending do not
        // queue it twice.
        providerInstallScheduled = true;
        Utilities.globalQueue.postRunnable(() -> {
            try {
                ProviderInstaller.installIfNeeded(context);
            } catch (Exception e) {
                // Cleared on failure so that the next queue attempt schedules the install again.
                // After a success the flag stays set and the install is never repeated.
                providerInstallScheduled = false;
                FileLog.e(e);
            }
        });
    }

    /**
     * Volatile because init reads it outside the lock in its double-checked load.
     */
    private volatile boolean preferencesInitialized;
    private volatile boolean providerInstallScheduled;
    /**
     * Written and compared only inside synchronized(this) in initQueueWithBackoff, so it needs no
     * volatile.
     */
    private long lastQueueInitAttempt;

    private static boolean isValidSampleRate(final int sampleRate) {
        // Inclusive bounds: 8000 and 192000 are both accepted.
        return sampleRate >= 8000 && sampleRate <= 192000;
    }

    private static boolean isValidSeekPercent(final int seekPercent) {
        // Exclusive bounds: 1 through 99 pass, and 0 and 100 are rejected.
        return seekPercent > 0 && seekPercent < 100;
    }

    private static boolean isValidSeekSecond(final int seekSecond) {
        // Exclusive bounds: 1 through 7199 pass.
        return seekSecond > 0 && seekSecond < 7200;
    }

    private static boolean isValidVoiceSpeed(final float voiceSpeed) {
        // isFinite rejects NaN and both infinities before the range test. The range itself is
        // inclusive, so 0.5 and 4 are accepted.
        return Float.isFinite(voiceSpeed) && voiceSpeed >= 0.5f && voiceSpeed <= 4f;
    }

    /**
     * Keeps the target list object and only changes its contents. The getters hand out these live
     * lists, so references held elsewhere see the new values. target and source must be different
     * lists, or clear would empty the source before it is copied.
     */
    private static <T> void replaceContents(final ArrayList<T> target, final ArrayList<T> source) {
        target.clear();
        target.addAll(source);
    }

    /**
     * Repairs lists that callers may have edited through the getters, before they are saved or
     * backed up. Missing or null enable entries become true, and entries past length are dropped.
     * Valid orders are kept in their first occurrence, and any index not yet used is appended in
     * ascending order. With length 4 and orders [3, 3, 9, 1], the result is [3, 1, 0, 2].
     */
    private static void normalizeEnableOrders(final ArrayList<Boolean> enableList, final ArrayList<Integer> orderList, final int length) {
        final ArrayList<Boolean> normalizedEnable = new ArrayList<>(length);
        for (int i = 0; i < length; i++) normalizedEnable.add(i >= enableList.size() || enableList.get(i) == null || enableList.get(i));

        final ArrayList<Integer> normalizedOrders = new ArrayList<>(length);
        final boolean[] used = new boolean[length];
        for (int i = 0; i < orderList.size(); i++) {
            final Integer order = orderList.get(i);
            if (order != null && order >= 0 && order < length && !used[order]) {
                used[order] = true;
                normalizedOrders.add(order);
            }
        }
        for (int i = 0; i < length; i++) if (!used[i]) normalizedOrders.add(i);

        // Results are built in new lists first and then copied in, so the list identity stays the
        // same for callers holding references.
        replaceContents(enableList, normalizedEnable);
        replaceContents(orderList, normalizedOrders);
    }

    private static JSONArray getBackupArray(final JSONObject config, final String key, final ArrayList<?> fallback) throws JSONException {
        // With the key absent, the current list is serialized so that restore keeps it. The type
        // is guessed from the first element: a list whose first item is a Boolean goes through
        // getEnable, and anything else, including an empty list, goes through getOrder. An empty
        // list gives "[]" either way.
        if (!config.has(key)) return new JSONArray(Objects.nonNull(fallback) && !fallback.isEmpty() && fallback.get(0) instanceof Boolean ? getEnable((ArrayList<Boolean>) fallback) : getOrder((ArrayList<Integer>) fallback));
        final Object value = config.get(key);
        // A backup may hold the array inline, or as a string of JSON array text, which is how
        // SharedPreferences stores it. Any other type fails the whole restore.
        if (value instanceof JSONArray) return (JSONArray) value;
        if (value instanceof String) return new JSONArray((String) value);
        throw new JSONException("Invalid " + key + " array");
    }

    private static void restoreDomain(final JSONObject config,
                                      final String enableKey,
                                      final String ordersKey,
                                      final ArrayList<Boolean> currentEnable,
                                      final ArrayList<Integer> currentOrders,
                                      final ArrayList<Boolean> nextEnable,
                                      final ArrayList<Integer> nextOrders,
                                      final int length) throws JSONException {
        // Fills only the next lists passed in. The current lists are read for fallback values but
        // never changed here.
        initEnableOrders(getBackupArray(config, enableKey, currentEnable), getBackupArray(config, ordersKey, currentOrders), nextEnable, nextOrders, length);
    }

    private static SharedPreferences getPreferences() {
        final Context context = ApplicationLoader.applicationContext;
        // Callers treat null as "no storage": setters still update memory but skip the write.
        return context == null ? null : context.getSharedPreferences("bellaFen", Context.MODE_PRIVATE);
    }

    /**
     * Rebuilds one pair from JSON so that the enable list has exactly length entries and the order
     * list is a permutation of 0..length-1. Null arrays count as empty.
     */
    private static void initEnableOrders(final JSONArray enable,
                                         final JSONArray orders,
                                         final ArrayList<Boolean> enableList,
                                         final ArrayList<Integer> orderList,
                                         final int length) {
        enableList.clear();
        orderList.clear();

        for (int i = 0; i < length; i++) {
            // opt returns null past the end of the array, so a short enable array leaves its
            // missing tail at the default of enabled.
            final Object value = enable == null ? null : enable.opt(i);
            if (value instanceof Boolean) {
                enableList.add((Boolean) value);
            } else if (value instanceof Number) {
                enableList.add(((Number) value).intValue() != 0);
            } else if (value instanceof String) {
                final String stringValue = (String) value;
                // Only "true" or "false", in any letter case, is parsed. Any other string counts
                // as enabled, so ["no", "FALSE"] gives [true, false].
                enableList.add("true".equalsIgnoreCase(stringValue) || "false".equalsIgnoreCase(stringValue) ? Boolean.parseBoolean(stringValue) : Boolean.TRUE);
            } else {
                enableList.add(Boolean.TRUE);
            }
        }

        final boolean[] used = new boolean[length];
        for (int i = 0; orders != null && i < orders.length(); i++) {
            final Object value = orders.opt(i);
            final int order;
            if (value instanceof Number) {
                // intValue truncates, so 2.9 becomes index 2.
                order = ((Number) value).intValue();
            } else if (value instanceof String) {
                try {
                    order = Integer.parseInt((String) value);
                } catch (NumberFormatException e) {
                    continue;
                }
            } else {
                continue;
            }
            // Out-of-range and repeated indices are dropped, keeping the first occurrence. With
            // length 4, orders [2, "2", 7, "a", 0] keep 2 and then 0.
            if (order >= 0 && order < length && !used[order]) {
                used[order] = true;
                orderList.add(order);
            }
        }
        // Appends every unused index in ascending order. The example above finishes as [2, 0, 1,
        // 3].
        for (int i = 0; i < length; i++) if (!used[i]) orderList.add(i);
    }

    protected void initMessage(final JSONArray enable, final JSONArray order) {
        initEnableOrders(enable, order, messageEnable, messageOrders, messageCount);
    }

    /**
     * Produces a JSON array of booleans. Null entries are written as false because only
     * Boolean.TRUE passes: [true, null, false] gives "[true,false,false]".
     */
    protected static String getEnable(final ArrayList<Boolean> list) {
        final StringBuilder sbEnable = new StringBuilder("[");
        // The builder is created before this null check but discarded, and a null list gives the
        // shared "[]".
        if (Objects.isNull(list)) {
            return defaultJsonArray;
        }
        for (int i = 0; i < list.size(); i++) {
            if (i > 0) {
                sbEnable.append(",");
            }
            sbEnable.append(Boolean.TRUE.equals(list.get(i)));
        }
        return sbEnable.append("]").toString();
    }

    /**
     * Writes each entry with StringBuilder.append, so [2, 0, 1] becomes "[2,0,1]". Callers pass
     * lists that have already been normalized, so no entry is null.
     */
    protected static String getOrder(final ArrayList<Integer> list) {
        final StringBuilder sbOrder = new StringBuilder("[");
        if (Objects.isNull(list)) {
            return defaultJsonArray;
        }
        for (int i = 0; i < list.size(); i++) {
            if (i > 0) {
                sbOrder.append(",");
            }
            sbOrder.append(list.get(i));
        }
        return sbOrder.append("]").toString();
    }

    protected void initChat(final JSONArray enable, final JSONArray order) {
        initEnableOrders(enable, order, chatEnable, chatOrders, chatCount);
    }

    protected void initMenu(final JSONArray enable, final JSONArray order) {
        initEnableOrders(enable, order, menuEnable, menuOrders, menuCount);
    }

    /**
     * Double-checked locking on the class: the first caller builds the single anonymous subclass
     * and later callers reuse it. init runs on every call, but after the first successful load it
     * only does the queue backoff check.
     */
    private static bellaFen getInstance() {
        BellaFen local = Instance;
        if (local == null) {
            synchronized (BellaFen.class) {
                local = Instance;
                if (local == null) {
                    Instance = local = new BellaFen() {
                        // The accessibility option only counts as enabled while accessibilityPlus is enabled too.
                        @Override
                        public boolean nativeGetOption(int id) {
                            // Any id outside the options array reads as false.
                            return id >= 0 && id < options.length && (id != bellaFenAccessibility || (options[accessibilityPlus] && options[id])) && options[id];
                        }

                        @Override
                        protected boolean setOption(int id, boolean newValue) {
                            if (id < 0 || id >= options.length) {
                                return false;
                            }
                            // Storage is written and listeners are told only when the value really
                            // changes. Setting the same value again is a no-op that still returns
                            // it.
                            if (options[id] != newValue) {
                                options[id] = newValue;
                                final Context context = ApplicationLoader.applicationContext;

                                if (context != null) {
                                    context.getSharedPreferences("bellaFen", Context.MODE_PRIVATE)
                                            .edit().putBoolean("option" + id, newValue).apply();
                                }
                                // These three options feed into auto-download decisions. After
                                // they change, each activated account re-checks its auto-download
                                // settings on the UI thread.
                                if (id == autodownloadSmallAttachments || id == bellaFenAccessibility || id == accessibilityPlus) {
                                    AndroidUtilities.runOnUIThread(() -> {
                                        for (int a = 0; a < UserConfig.MAX_ACCOUNT_COUNT; a++) {
                                            if (UserConfig.getInstance(a).isClientActivated()) {
                                                DownloadController.getInstance(a).checkAutodownloadSettings();
                                            }
                                        }
                                    });
                                }
                            }

                            // Returns the requested value, not whether it changed, so the toggle
                            // below reports the option's new state.
                            return newValue;
                        }

                        @Override
                        public boolean nativeToggleOption(int id) {
                            // Short-circuits to false for an invalid id. Otherwise it returns the
                            // flipped value that setOption just stored.
                            return id >= 0 && id < options.length && setOption(id, !options[id]);

                        }

                        @Override
                        public String nativeGetDownloadPath() {
                            return downloadPath;
                        }

                        @Override
                        public void nativeSetDownloadPath(String path) {
                            // null is stored as "", so the getter never returns null.
                            downloadPath = path == null ? "" : path;
                            final SharedPreferences preferences = getPreferences();
                            if (preferences != null) {
                                preferences.edit().putString("downloadPath", downloadPath).apply();
                            }
                        }

                        @Override
                        public int nativeGetSampleRate() {
                            return sampleRate;
                        }

                        @Override
                        public int nativeGetSeekPercent() {
                            return seekPercent;
                        }

                        @Override
                        public int nativeGetSeekSecond() {
                            return seekSecond;
                        }

                        @Override
                        public float nativeGetVoiceSpeed() {
                            return voiceSpeed;
                        }

                        @Override
                        public ArrayList nativeGetChatEnable() {
                            // Returns the live list, not a copy. Edits made through it are
                            // persisted only when nativeSaveChatEnableAndOrders runs, and that
                            // call also normalizes them. The other list getters below work the
                            // same way with their own save methods.
                            return chatEnable;
                        }

                        @Override
                        public ArrayList nativeGetChatOrders() {
                            return chatOrders;
                        }

                        @Override
                        public ArrayList nativeGetMessageEnable() {
                            return messageEnable;
                        }

                        @Override
                        public ArrayList nativeGetMessageOrders() {
                            return messageOrders;
                        }

                        @Override
                        public ArrayList nativeGetMenuEnable() {
                            return menuEnable;
                        }

                        @Override
                        public ArrayList nativeGetMenuOrders() {
                            return menuOrders;
                        }

                        @Override
                        public int nativeSetSampleRate(int preferredSampleRate) {
                            // A rejected value leaves the setting alone and returns the current
                            // rate, so a caller can detect rejection by comparing the result with
                            // the request. The other three setters follow the same pattern.
                            if (!isValidSampleRate(preferredSampleRate)) {
                                return sampleRate;
                            }
                            sampleRate = preferredSampleRate;
                            final SharedPreferences preferences = getPreferences();
                            if (preferences != null) {
                                preferences.edit().putInt("sampleRate", preferredSampleRate).apply();
                            }
                            return sampleRate;
                        }

                        @Override
                        public int nativeSetSeekPercent(int preferredSeekPercent) {
                            if (!isValidSeekPercent(preferredSeekPercent)) {
                                return seekPercent;
                            }
                            seekPercent = preferredSeekPercent;
                            final SharedPreferences preferences = getPreferences();
                            if (preferences != null) {
                                preferences.edit().putInt("seekPercent", preferredSeekPercent).apply();
                            }
                            return seekPercent;
                        }

                        @Override
                        public int nativeSetSeekSecond(int preferredSeekSecond) {
                            if (!isValidSeekSecond(preferredSeekSecond)) {
                                return seekSecond;
                            }
                            seekSecond = preferredSeekSecond;
                            final SharedPreferences preferences = getPreferences();
                            if (preferences != null) {
                                preferences.edit().putInt("seekSecond", preferredSeekSecond).apply();
                            }
                            return seekSecond;
                        }

                        @Override
                        public float nativeSetVoiceSpeed(float preferredVoiceSpeed) {
                            if (!isValidVoiceSpeed(preferredVoiceSpeed)) {
                                return voiceSpeed;
                            }
                            voiceSpeed = preferredVoiceSpeed;
                            final SharedPreferences preferences = getPreferences();
                            if (preferences != null) {
                                preferences.edit().putFloat("voiceSpeed", preferredVoiceSpeed).apply();
                            }
                            return voiceSpeed;
                        }

                        @Override
                        public void nativeSaveChatEnableAndOrders() {
                            // Normalizes first, so the stored strings always hold chatCount flags
                            // and a full permutation, whatever the caller did to the live lists.
                            normalizeEnableOrders(chatEnable, chatOrders, chatCount);
                            final SharedPreferences preferences = getPreferences();
                            if (preferences != null) {
                                preferences.edit().putString("chatEnable", getEnable(chatEnable)).putString("chatOrders", getOrder(chatOrders)).apply();
                            }
                        }

                        @Override
                        public void nativeSaveMessageEnableAndOrders() {
                            normalizeEnableOrders(messageEnable, messageOrders, messageCount);
                            final SharedPreferences preferences = getPreferences();
                            if (preferences != null) {
                                preferences.edit().putString("messageEnable", getEnable(messageEnable)).putString("messageOrders", getOrder(messageOrders)).apply();
                            }
                        }

                        @Override
                        public void nativeSaveMenuEnableAndOrders() {
                            normalizeEnableOrders(menuEnable, menuOrders, menuCount);
                            final SharedPreferences preferences = getPreferences();
                            if (preferences != null) {
                                preferences.edit().putString("menuEnable", getEnable(menuEnable)).putString("menuOrders", getOrder(menuOrders)).apply();
                            }
                        }

                        @Override
                        public void nativeResetChatEnableAndOrders() {
                            // Empty arrays rebuild the defaults in memory: every entry enabled, in
                            // order 0..n-1. Storage keeps the previous arrays until the matching
                            // save method writes them.
                            initChat(new JSONArray(), new JSONArray());
                        }

                        @Override
                        public void nativeResetMessageEnableAndOrders() {
                            initMessage(new JSONArray(), new JSONArray());
                        }

                        @Override
                        public void nativeResetMenuEnableAndOrders() {
                            initMenu(new JSONArray(), new JSONArray());
                        }

                        @Override
                        public String nativeBackup() throws JSONException {
                            // All three pairs are normalized first, so the backup holds
                            // length-exact arrays that nativeRestore accepts without repair.
                            normalizeEnableOrders(chatEnable, chatOrders, chatCount);
                            normalizeEnableOrders(messageEnable, messageOrders, messageCount);
                            normalizeEnableOrders(menuEnable, menuOrders, menuCount);
                            final JSONObject jsonObject = new JSONObject();
                            // Every option is written under its "option<i>" key. nativeRestore
                            // reads the same keys, so a backup made with a given COUNT
                            // round-trips.
                            for (int i = 0; i < COUNT; i++) {
                                final String key = "option" + i;
                                jsonObject.put(key, options[i]);
                            }
                            jsonObject.put("emojiLang", bellaFenEmoji.emojiLang);
                            jsonObject.put("sampleRate", sampleRate);
                            jsonObject.put("seekPercent", seekPercent);
                            jsonObject.put("seekSecond", seekSecond);
                            jsonObject.put("voiceSpeed", voiceSpeed);
                            // The arrays are embedded as real JSON arrays; getBackupArray also
                            // accepts them as strings.
                            jsonObject.put("chatEnable", new JSONArray(getEnable(chatEnable)));
                            jsonObject.put("chatOrders", new JSONArray(getOrder(chatOrders)));
                            jsonObject.put("messageEnable", new JSONArray(getEnable(messageEnable)));
                            jsonObject.put("messageOrders", new JSONArray(getOrder(messageOrders)));
                            jsonObject.put("menuEnable", new JSONArray(getEnable(menuEnable)));
                            jsonObject.put("menuOrders", new JSONArray(getOrder(menuOrders)));
                            return jsonObject.toString();
                        }

                        // json is parsed as the backup JSON text itself. Every value is
                        // read and validated into copies first, so any bad value throws
                        // JSONException before memory or storage changes. Keys missing from the
                        // backup keep their current values.
                        @Override
                        public void nativeRestore(String json) throws JSONException {
                            // A blank or null backup fails at once. Unparseable text makes the
                            // JSONObject constructor throw, so in both cases nothing has changed
                            // yet.
                            if (json == null || json.trim().isEmpty()) {
                                throw new JSONException("Empty bellaFen backup");
                            }
                            final JSONObject jsonObject = new JSONObject(json);
                            final Context context = ApplicationLoader.applicationContext;
                            if (context == null) {
                                throw new JSONException("Application context is unavailable");
                            }

                            // The clone starts from the current flags, so option keys absent from
                            // the backup keep their present values.
                            final boolean[] nextOptions = options.clone();
                            for (int i = 0; i < COUNT; i++) {
                                final String key = "option" + i;
                                if (jsonObject.has(key)) nextOptions[i] = jsonObject.getBoolean(key);
                            }
                            final int nextEmojiLang = jsonObject.has("emojiLang") ? jsonObject.getInt("emojiLang") : bellaFenEmoji.emojiLang;
                            final int nextSampleRate = jsonObject.has("sampleRate") ? jsonObject.getInt("sampleRate") : sampleRate;
                            final int nextSeekPercent = jsonObject.has("seekPercent") ? jsonObject.getInt("seekPercent") : seekPercent;
                            final int nextSeekSecond = jsonObject.has("seekSecond") ? jsonObject.getInt("seekSecond") : seekSecond;
                            final float nextVoiceSpeed = jsonObject.has("voiceSpeed") ? (float) jsonObject.getDouble("voiceSpeed") : voiceSpeed;
                            // A single out-of-range value rejects the whole backup, rather than
                            // clamping it the way init does for stored values.
                            if (nextEmojiLang < 0 || nextEmojiLang >= bellaFenEmoji.LANGUAGE_CODES.length || !isValidSampleRate(nextSampleRate) || !isValidSeekPercent(nextSeekPercent) || !isValidSeekSecond(nextSeekSecond) || !isValidVoiceSpeed(nextVoiceSpeed)) {
                                throw new JSONException("Invalid scalar value in bellaFen backup");
                            }

                            final ArrayList<Boolean> nextMessageEnable = new ArrayList<>(messageCount);
                            final ArrayList<Integer> nextMessageOrders = new ArrayList<>(messageCount);
                            final ArrayList<Boolean> nextChatEnable = new ArrayList<>(chatCount);
                            final ArrayList<Integer> nextChatOrders = new ArrayList<>(chatCount);
                            final ArrayList<Boolean> nextMenuEnable = new ArrayList<>(menuCount);
                            final ArrayList<Integer> nextMenuOrders = new ArrayList<>(menuCount);
                            // Each pair is validated into its own next lists. A malformed array
                            // throws here, before any live state or storage has been touched.
                            restoreDomain(jsonObject, "messageEnable", "messageOrders", messageEnable, messageOrders, nextMessageEnable, nextMessageOrders, messageCount);
                            restoreDomain(jsonObject, "chatEnable", "chatOrders", chatEnable, chatOrders, nextChatEnable, nextChatOrders, chatCount);
                            restoreDomain(jsonObject, "menuEnable", "menuOrders", menuEnable, menuOrders, nextMenuEnable, nextMenuOrders, menuCount);

                            // The editor is obtained before the swap, so the in-memory swap below
                            // has no remaining steps that can throw JSONException.
                            final SharedPreferences.Editor editor = context.getSharedPreferences("bellaFen", Context.MODE_PRIVATE).edit();
                            // Locks the same monitor as the first load in init, so a concurrent
                            // first load cannot overwrite restored values halfway through.
                            synchronized (this) {
                                System.arraycopy(nextOptions, 0, options, 0, COUNT);
                                bellaFenEmoji.emojiLang = nextEmojiLang;
                                sampleRate = nextSampleRate;
                                seekPercent = nextSeekPercent;
                                seekSecond = nextSeekSecond;
                                voiceSpeed = nextVoiceSpeed;
                                replaceContents(messageEnable, nextMessageEnable);
                                replaceContents(messageOrders, nextMessageOrders);
                                replaceContents(chatEnable, nextChatEnable);
                                replaceContents(chatOrders, nextChatOrders);
                                replaceContents(menuEnable, nextMenuEnable);
                                replaceContents(menuOrders, nextMenuOrders);
                            }

                            // Every restored value is written, including ones that came from
                            // current state, so storage matches memory after apply. apply commits
                            // asynchronously.
                            for (int i = 0; i < COUNT; i++) editor.putBoolean("option" + i, nextOptions[i]);
                            editor.putInt("emojiLang", nextEmojiLang);
                            editor.putInt("sampleRate", nextSampleRate);
                            editor.putInt("seekPercent", nextSeekPercent);
                            editor.putInt("seekSecond", nextSeekSecond);
                            editor.putFloat("voiceSpeed", nextVoiceSpeed);
                            editor.putString("messageEnable", getEnable(nextMessageEnable));
                            editor.putString("messageOrders", getOrder(nextMessageOrders));
                            editor.putString("chatEnable", getEnable(nextChatEnable));
                            editor.putString("chatOrders", getOrder(nextChatOrders));
                            editor.putString("menuEnable", getEnable(nextMenuEnable));
                            editor.putString("menuOrders", getOrder(nextMenuOrders));
                            editor.apply();

                            // The restored options may include the auto-download-related flags, so
                            // every activated account re-checks its settings, as setOption does.
                            AndroidUtilities.runOnUIThread(() -> {
                                for (int a = 0; a < UserConfig.MAX_ACCOUNT_COUNT; a++) {
                                    if (UserConfig.getInstance(a).isClientActivated()) {
                                        DownloadController.getInstance(a).checkAutodownloadSettings();
                                    }
                                }
                            });
                            // Toast needs a thread with a Looper, so this method is expected to
                            // run on such a thread, normally the main thread.
                            Toast.makeText(context, "Backup Restored", Toast.LENGTH_SHORT).show();
                        }


                        @Override
                        public void nativeSetFocusable(boolean focusable, View... views) {
                            // A null array or null elements are skipped. The next three view
                            // helpers use the same guard.
                            if (views != null) {
                                for (View view : views) {
                                    if (view != null) {
                                        view.setFocusable(focusable);
                                    }
                                }
                            }
                        }

                        @Override
                        public void nativeSetClickable(boolean clickable, View... views) {
                            if (views != null) {
                                for (View view : views) {
                                    if (view != null) {
                                        view.setClickable(clickable);
                                    }
                                }
                            }
                        }

                        @Override
                        public void nativeSetDescription(View view, boolean isChecked, CharSequence... descriptions) {
                            // Turns the checked state into a localized string and delegates to the
                            // native overload with that string as the description.
                            nativeSetDescription(view, isChecked ? bellaFen.getString(R.string.bellaFen_Checked) : bellaFen.getString(R.string.bellaFen_NotChecked), descriptions);
                        }

                        @Override
                        public void nativeSetImportantForAccessibility(boolean important, View... views) {
                            if (views != null) {
                                // The same views also go through setFocusable with the same flag
                                // before their accessibility importance is set.
                                setFocusable(important, views);
                                for (View view : views) {
                                    if (view != null) {
                                        view.setImportantForAccessibility(important ? View.IMPORTANT_FOR_ACCESSIBILITY_YES : View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                                    }
                                }
                            }
                        }

                        @Override
                        public void nativeSetVisibility(boolean visible, View... views) {
                            if (views != null) {
                                for (View view : views) {
                                    if (view != null) {
                                        // Hidden views use GONE, not INVISIBLE, so they also give
                                        // up their layout space.
                                        view.setVisibility(visible ? View.VISIBLE : View.GONE);
                                    }
                                }
                            }
                        }

                        @Override
                        public void nativeSetDescription(AccessibilityNodeInfo node, boolean isChecked, CharSequence... descriptions) {
                            nativeSetDescription(node, isChecked ? bellaFen.getString(R.string.bellaFen_Checked) : bellaFen.getString(R.string.bellaFen_NotChecked), descriptions);

                        }

                        @Override
                        public boolean nativeIsVerified(final TLRPC.User user) {
                            // The server-side verified flag is checked first. After that, only an
                            // exact, case-sensitive match against a fixed set of usernames counts.
                            if (user == null) {
                                return false;
                            }
                            if (user.verified) {
                                return true;
                            }
                            if (user.username == null) {
                                return false;
                            }
                            switch (user.username) {
                                case "bellaFen_BOT":
                                case "bellaFenBot":
                                case "bellaFenAdmin":
                                case "bellaFenTransferBot":
                                case "bellaFenLicenseBot":
                                case "bellaFenSupportBot":
                                case "Example_Developer":
                                    return true;
                                default:
                                    return false;
                            }
                        }

                        @Override
                        public boolean nativeIsVerified(final TLRPC.Chat chat) {
                            // Same rule as the user overload: the verified flag first, then an
                            // exact, case-sensitive match against a fixed set of channel
                            // usernames.
                            if (chat == null) {
                                return false;
                            }
                            if (chat.verified) {
                                return true;
                            }
                            if (chat.username == null) {
                                return false;
                            }
                            switch (chat.username) {
                                case "bellaFen_SUPPORT":
                                case "bellaFen_EN":
                                case "bellaFen_ARCHIVE":
                                case "bellaFen":
                                case "bellaFen1":
                                case "bellaFen_BETA2":
                                case "bellaFen_HELP2":
                                case "bellaFen_PLUS2":
                                case "bellaFen_PROXY":
                                case "bellaFen_Assistant":
                                    return true;
                                default:
                                    return false;
                            }
                        }
                    }
                    ;
                }
            }
        }
        // Returns the result of init, which runs the load and queue steps for the instance and
        // returns it.
        return local.init();
    }

    public static RequestQueue getRequestQueue() {
        // Called for its side effects: creating the instance, loading settings and trying to build
        // the queue.
        getInstance();
        final BellaFen instance = Instance;
        if (instance == null) return null;
        // Can be null when there is no application context, when queue creation failed, or while a
        // retry is still blocked by the 30-second backoff.
        return instance.queue;
    }
}
