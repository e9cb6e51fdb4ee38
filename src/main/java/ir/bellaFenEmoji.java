/*
 * Replaces emoji in text with readable labels for an accessibility option. em.txt holds one emoji
 * per line, and the language file holds the label at the same index. The static block loads em and
 * groups its indices by first character. replaceBellaFenEmoji checks options, then looks the raw
 * text up in one of two LRU caches; when emojiLang changes it clears both caches and reloads the
 * labels. It runs scanReplace outside the lock and stores the result. The file also builds
 * language display names and has a ChatOpener that resolves a username, then opens or joins that
 * chat behind a spinner.
 */
package ir;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.telegram.messenger.AccountInstance;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.UserConfig;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ChatActivity;
import org.telegram.ui.DialogsActivity;

public abstract class bellaFenEmoji {
    /**
     * Index positions here are the values of emojiLang; localeOf and loadNames map an index
     * outside the array to 0, the first code.
     */
    public static final String[] LANGUAGE_CODES = {
            "fa","en","ar","de","es","it","ko","nl","pt","ru","uk","uz"
    };

    // volatile biar perubahan langsung keliatan antar thread.
    public static volatile int emojiLang = 0;

    // Bahasa yang label-nya sedang dipakai oleh cache.
    // Cache: rawText -> replacement
    private static int cachedLang = -1;

    // Dipakai saat ada perubahan language
    // biar data lama tidak campur dengan data baru dari em.txt & .txt
    private static final Object CACHE_LOCK = new Object();

    // Cache dibuat LRU manual:
    // - access-order biar emoji yang sering dipakai tetap aman
    private static final LinkedHashMap<String, String> ownEmojiCache =
            new LinkedHashMap<String, String>(1024, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
                    // Because the map is in access order, each get refreshes an entry, so putting
                    // the 513th entry drops the least recently used one. A capacity of 1024 at
                    // load 0.75 allows 768 entries, so the map never resizes below the 512 cap.
                    return size() > 512;
                }
            };

    /**
     * Cache for calls with replaceOwnEmojis false, keyed separately from the own-emoji cache and
     * capped at 64 entries.
     */
    private static final LinkedHashMap<String, String> otherEmojiCache =
            new LinkedHashMap<String, String>(128, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
                    return size() > 64;
                }
            };

    /**
     * Maps each first UTF-16 char to the em indices whose key starts with it, in ascending order;
     * built once in the static block and read in scanReplace without the lock.
     */
    private static HashMap<Character, int[]> firstCharIndex = null;

    // Satu baris em.txt = satu emoji;
    // baris dengan indeks yang sama di <bahasa>.txt = label-nya.
    public static ArrayList<String> em = null;
    /**
     * Labels for cachedLang, or null when the file is missing or shorter than em; replaced only
     * under CACHE_LOCK.
     */
    private static ArrayList<String> names = null;

    static {
        // em is read only when the emoji option is on or disableEmoji is off; otherwise it stays
        // an empty list, the index stays empty, and scanReplace returns text unchanged.
        if (
            bellaFen.getOption(bellaFen.emoji) ||
            !bellaFen.getOption(bellaFen.disableEmoji)
        ) {
            try (InputStream is = bellaFenEmoji.class.getResourceAsStream("/em.txt")) {
                em = readLines(is);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // A failed read leaves em null, so it is replaced with an empty list to keep later
        // em.size() calls from failing.
        if (em == null) {
            em = new ArrayList<>();
        }

        buildFirstCharIndex();
    }

    public static String languageName(int i) {
        Locale loc = localeOf(i);
        String name = loc.getDisplayName(LocaleController.getInstance().getCurrentLocale());
        // An empty display name falls back to the raw code; otherwise the first letter is
        // capitalised using the language's own locale.
        if (name.isEmpty()) {
            return LANGUAGE_CODES[i];
        }

        return name.substring(0, 1).toUpperCase(loc) + name.substring(1);
    }

    public static String languageNativeName(int i) {
        Locale loc = localeOf(i);
        String name = loc.getDisplayName(loc);
        if (name.isEmpty()) {
            // Unlike languageName, an empty native name yields an empty string instead of the
            // code.
            return "";
        }

        return name.substring(0, 1).toUpperCase(loc) + name.substring(1);
    }

    private static Locale localeOf(int i) {
        String code =
            LANGUAGE_CODES[(i < 0 || i >= LANGUAGE_CODES.length) ? 0 : i];
        // Portuguese is given the Brazil region, so its display names include the region.
        if ("pt".equals(code)) {
            return new Locale("pt", "BR");
        }

        return new Locale(code);
    }

    public static String replaceBellaFenEmoji(
        String rawText,
        boolean replaceOwnEmojis
    ) {
        // Guard di atas biar keluar lebih awal.
        if (
            !bellaFen.getOption(bellaFen.bellaFenAccessibility) ||
            (replaceOwnEmojis && bellaFen.getOption(bellaFen.disableEmoji)) ||
            rawText == null ||
            (
                !bellaFen.getOption(bellaFen.emoji) &&
                !replaceOwnEmojis
            )
        ) {
            // Text is returned unchanged when accessibility is off, when own-emoji mode meets
            // disableEmoji, when the text is null, or when neither the emoji option nor own-emoji
            // mode applies.
            return rawText;
        }

        String rawTextCopy;
        ArrayList<String> localLabels;

        // =========================
        // CACHE READ
        // =========================
        synchronized (CACHE_LOCK) {
            // The clear and the reload happen under one lock, so no reader pairs old cached
            // results with a new language's labels.
            if (cachedLang != emojiLang) {
                ownEmojiCache.clear();
                otherEmojiCache.clear();
                names = loadNames(emojiLang);
                cachedLang = emojiLang;
            }

            // Pilih cache berdasarkan mode.
            String cachedText = (replaceOwnEmojis ? ownEmojiCache : otherEmojiCache).get(rawText);
            if (cachedText != null) {
                return cachedText;
            }

            // The label list is snapshotted so the scan can run outside the lock on a list that
            // cannot change under it.
            rawTextCopy = rawText;
            localLabels = names;
        }

        // =========================
        // SLOW PATH
        // =========================
        String result;

        try {
            result = scanReplace(rawTextCopy, localLabels);
        } catch (Exception e) {
            // Any failure during the scan leaves the text as it was, and that text is still cached
            // below.
            result = rawTextCopy;
        }

        // =========================
        // CACHE STORE
        // =========================
        synchronized (CACHE_LOCK) {
            // Stores into the same cache the read above used for this mode, unless the language
            // changed during the scan.
            if (localLabels != names) {
                // The check compares references, and each reload makes a new list or null, so a
                // reload in between skips the store; the result is still returned.
                return result;
            }
            if (replaceOwnEmojis) {
                ownEmojiCache.put(rawTextCopy, result);
            } else {
                otherEmojiCache.put(rawTextCopy, result);
            }
        }

        return result;
    }

    // Overload dengan replaceOwnEmojis = false.
    public static String replaceBellaFenEmoji(String text) {
        return replaceBellaFenEmoji(text, false);
    }

    /**
     * A null result, from a missing resource or a file shorter than em, makes scanReplace return
     * the text unchanged.
     */
    private static ArrayList<String> loadNames(int lang) {
        String code =
            LANGUAGE_CODES[(lang < 0 || lang >= LANGUAGE_CODES.length) ? 0 : lang];
        try {
            try (InputStream is = bellaFenEmoji.class.getResourceAsStream("/" + code + ".txt")) {
                ArrayList<String> labels = readLines(is);

                // Fallback aman:
                // Jika dictionary bahasa lebih pendek dari urutan em.txt,
                // indeks yang sama bisa mengganti emoji yang salah.
                if (labels.size() < em.size()) {
                    return null;
                }
                return labels;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // buildFirstCharIndex menggolongkan emoji berdasarkan karakter pertama-nya,
    // biar scanner tinggal cek kandidat kecil.
    private static void buildFirstCharIndex() {
        HashMap<Character, ArrayList<Integer>> tmp = new HashMap<>();

        for (int i = 0; i < em.size(); i++) {
            String key = em.get(i);

            // Empty lines have no first character and can never match, so they are left out of the
            // index.
            if (key == null || key.isEmpty()) {
                continue;
            }

            char c = key.charAt(0);

            ArrayList<Integer> list = tmp.get(c);
            if (list == null) {
                list = new ArrayList<>();
                tmp.put(c, list);
            }

            list.add(i);
        }

        // Twice the entry count keeps the map under the default 0.75 load factor, so it never
        // resizes.
        HashMap<Character, int[]> out = new HashMap<>(tmp.size() * 2);

        for (Map.Entry<Character, ArrayList<Integer>> e : tmp.entrySet()) {
            ArrayList<Integer> list = e.getValue();
            int n = list.size();

            // Simpan dalam array primitif biar loop scan lebih ringan
            int[] arr = new int[n];
            for (int i = 0; i < n; i++) {
                arr[i] = list.get(i);
            }
            out.put(e.getKey(), arr);
        }

        firstCharIndex = out;
    }

    // =========================
    // SLOW PATH MURNI
    // =========================
    // Ini method inti emoji replacement:
    // - Cek tiap karakter teks
    // - Cocokkan dengan kandidat emoji dari em.txt
    // - Ganti emoji yang ditemukan dengan label dari dictionary bahasa
    // - StringBuilder baru dibuat setelah emoji pertama ketemu
    private static String scanReplace(String raw, ArrayList<String> labels) {
        // Read into a local once so the scan uses one consistent index.
        final HashMap<Character, int[]> idx = firstCharIndex;

        if (idx == null || idx.isEmpty() || labels == null || em == null) {
            return raw;
        }

        final int rawLen = raw.length();
        final int labelsSize = labels.size();

        // Lazily create the builder only after the first emoji is found.
        // This keeps the common no-emoji path allocation-free.
        StringBuilder sb = null;

        int i = 0;

        while (i < rawLen) {
            final char c = raw.charAt(i);
            final int[] candidates = idx.get(Character.valueOf(c));

            int matchedIndex = -1;
            int matchedLength = 0;

            if (candidates != null) {
                for (int ci = 0; ci < candidates.length; ci++) {
                    int ei = candidates[ci];

                    // Indices come from the same em list, so this only guards against a mismatched
                    // index.
                    if (ei < 0 || ei >= em.size()) continue;

                    String key = em.get(ei);

                    if (key == null || key.isEmpty()) continue;

                    int keyLen = key.length();

                    // The longest key wins, so a sequence is not cut at a shorter emoji it starts with.
                    if (keyLen <= matchedLength || i + keyLen > rawLen) continue;
                    // For example, with keys "a" at index 2 and "ab" at index 5 and text "xab", at
                    // i=1 "a" matches with length 1, then "ab" is longer and also matches, so
                    // index 5 wins and i jumps to 3. For keys of equal length, the lower index is
                    // kept.
                    if (!raw.startsWith(key, i)) continue;

                    matchedIndex = ei;
                    matchedLength = keyLen;
                }
            }

            // A match with no label at its index is treated as no match, and the char is copied
            // through.
            if (matchedIndex >= 0 && matchedIndex < labelsSize) {
                if (sb == null) {
                    // Built on the first replacement: the unchanged prefix raw[0, i) is copied in,
                    // and 16 extra chars leave room for labels.
                    sb = new StringBuilder(rawLen + 16);
                    sb.append(raw, 0, i);
                }

                String dictionaryLabel = labels.get(matchedIndex);

                // The label is padded with a space on each side so it stays apart from the
                // surrounding words; a null label falls back to the emoji itself.
                sb.append(' ');

                if (dictionaryLabel != null) {
                    sb.append(dictionaryLabel);
                } else {
                    sb.append(em.get(matchedIndex));
                }

                sb.append(' ');

                i += matchedLength;
            } else {
                // Before the first match nothing is appended, because the prefix is copied in once
                // the builder is created.
                if (sb != null) {
                    sb.append(c);
                }

                i++;
            }
        }

        // When nothing matched, the same String instance is returned without allocation.
        return sb == null ? raw : sb.toString();
    }

    private static ArrayList<String> readLines(InputStream stream) throws IOException {
        if (stream == null) {
            // A missing resource arrives as a null stream; throwing makes the callers' catch
            // blocks treat it like a failed read.
            throw new IOException("Missing bellaFen emoji dictionary");
        }

        InputStreamReader streamReader = new InputStreamReader(stream, "UTF-8");
        BufferedReader bufferedReader = new BufferedReader(streamReader);
        ArrayList<String> lines = new ArrayList<>();

        String line;
        while ((line = bufferedReader.readLine()) != null) {
            lines.add(line);
        }

        // Closing the reader also closes the stream, which the caller's try-with-resources then
        // closes again.
        bufferedReader.close();

        return lines;
    }

    public static void bellaFenProxy() {
        new ChatOpener("bellaFen_PROXY").open();
    }

    public static void bellaFenSupport() {
        new ChatOpener("bellaFen_SUPPORT").open();
    }

    public static void sendMessage() {
        new ChatOpener("bellaFenSupportBot").open();
    }

    public static void buyLicense() {
        new ChatOpener("bellaFenLicenseBot").open();
    }

    public static void transferLicense() {
        new ChatOpener("bellaFenTransferBot").open();
    }

    public static void joinChannel() {
        joinChannel(true);
    }

    public static void joinChannel(boolean openChat) {
        // Joins the channel; with openChat false the chat is not presented and no spinner is
        // created.
        new ChatOpener("bellaFen", true, openChat).open();
    }

    /**
     * Resolves one username, then opens or joins the matching user or chat. It keeps the account
     * that was selected at construction, so async callbacks act on that account.
     */
    private static class ChatOpener {
        private final String username;
        private final int account;
        private final boolean join;
        private final boolean open;
        private AlertDialog progressDialog = null;

        private ChatOpener(String username, boolean join, boolean open) {
            this.join = join;
            this.open = open;
            // A null username becomes empty, which makes open dismiss and return at once.
            this.username = username == null ? "" : username.trim();
            this.account = UserConfig.selectedAccount;

            BaseFragment lastFragment = getActiveDialogsActivity();
            // A spinner exists only when a live DialogsActivity is present and the chat will be
            // opened.
            if (lastFragment != null && open) {
                progressDialog = new AlertDialog(lastFragment.getContext(), AlertDialog.ALERT_TYPE_SPINNER);
            }
        }

        private ChatOpener(String username) {
            this(username, false, true);
        }

        /**
         * Returns the shared DialogsActivity only while its activity is alive; it is checked again
         * at each step because callbacks can arrive after the screen is gone.
         */
        private DialogsActivity getActiveDialogsActivity() {
            DialogsActivity dialogsActivity = DialogsActivity.dialogsActivity;
            if (dialogsActivity == null) {
                return null;
            }

            Activity activity = dialogsActivity.getParentActivity();
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                return null;
            }

            return dialogsActivity;
        }

        private void dismissProgress() {
            if (progressDialog != null) {
                AndroidUtilities.runOnUIThread(() -> {
                    Dialog dialog = progressDialog;
                    if (dialog != null && dialog.isShowing()) {
                        progressDialog.cancel();
                    }
                });
            }
        }

        private void openOrJoin(TLRPC.User user, TLRPC.Chat chat) {
            BaseFragment lastFragment = getActiveDialogsActivity();
            // With no live screen, or nothing resolved, only the spinner is dismissed.
            if (lastFragment == null || (user == null && chat == null)) {
                dismissProgress();
                return;
            }

            Bundle bundle = new Bundle();

            // When a chat is present its id is used; otherwise the user must be non-null, as
            // checked above.
            if (chat != null) {
                bundle.putLong("chat_id", chat.id);
            } else {
                bundle.putLong("user_id", user.id);
            }

            // Joining adds the current user to the chat before the chat is presented.
            if (chat != null && join) {
                TLRPC.User me = AccountInstance.getInstance(account).getUserConfig().getCurrentUser();
                if (me != null) {
                    AccountInstance.getInstance(account).getMessagesController().addUserToChat(
                            chat.id,
                            me,
                            0,
                            null,
                            lastFragment,
                            null
                    );
                }
            }

            if (open) {
                lastFragment.presentFragment(new ChatActivity(bundle), false);
            }

            dismissProgress();
        }

        private void open() {
            if (username.isEmpty()) {
                dismissProgress();
                return;
            }

            // Showing is posted to the UI thread and re-checked there; if show throws, the field
            // is nulled so later dismiss calls skip it.
            if (progressDialog != null && getActiveDialogsActivity() != null) {
                AndroidUtilities.runOnUIThread(() -> {
                    try {
                        if (getActiveDialogsActivity() != null) {
                            progressDialog.show();
                        }
                    } catch (RuntimeException e) {
                        progressDialog = null;
                    }
                });
            }

            TLObject cached =
                    AccountInstance.getInstance(account).getMessagesController().getUserOrChat(username);

            // Min objects are not used directly; they fall through to the resolver like an unknown
            // name.
            TLRPC.User user = cached instanceof TLRPC.User && !((TLRPC.User) cached).min
                    ? (TLRPC.User) cached
                    : null;

            TLRPC.Chat chat = cached instanceof TLRPC.Chat && !((TLRPC.Chat) cached).min
                    ? (TLRPC.Chat) cached
                    : null;

            if (user != null || chat != null) {
                openOrJoin(user, chat);
                return;
            }

            try {
                AccountInstance.getInstance(account).getMessagesController().getUserNameResolver().resolve(
                        username,
                        resolvedId -> {
                            // A null id means the name could not be resolved.
                            if (resolvedId == null) {
                                dismissProgress();
                                return;
                            }

                            // A negative id denotes a chat and is negated for the lookup, so -42
                            // looks up chat 42.
                            if (resolvedId < 0) {
                                openOrJoin(
                                        null,
                                        AccountInstance.getInstance(account).getMessagesController().getChat(-resolvedId)
                                );
                            } else {
                                openOrJoin(
                                        AccountInstance.getInstance(account).getMessagesController().getUser(resolvedId),
                                        null
                                );
                            }
                        }
                );
            } catch (RuntimeException e) {
                // If the resolver throws, the spinner is dismissed so it does not stay on screen.
                dismissProgress();
            }
        }
    }
}
