/*
 * Keeps a list of at most 50 distinct prompt strings, each at most 1000 characters. Each call
 * reads the whole array from preferences, seeds it once from newline-separated localized defaults,
 * and rewrites the full array on every change. As a result, positions returned by get() are the
 * indexes remove() expects.
 */
package ir;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;

/** User's saved prompts, stored as a JSON array in SharedPreferences. */
public abstract class bellaFenPrompts {

    private static final String PREFS = "bellaFenPrompts";
    private static final String KEY = "prompts";
    /**
     * Set after seeding, so defaults are written once, even if the user later empties the list.
     */
    private static final String KEY_SEEDED = "seeded";

    private static SharedPreferences prefs() {
        Context ctx = ApplicationLoader.applicationContext;
        // Null before the application context exists; callers then see an empty list, and nothing
        // is saved.
        return ctx == null ? null : ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static List<String> get() {
        List<String> out = new ArrayList<>();
        SharedPreferences p = prefs();
        if (p == null) return out;
        seed(p);
        try {
            // Stored text that fails to parse yields an empty list, and blank entries are dropped.
            JSONArray a = new JSONArray(p.getString(KEY, "[]"));
            for (int i = 0; i < a.length(); i++) {
                String v = a.optString(i, "");
                if (!TextUtils.isEmpty(v)) out.add(v);
            }
        } catch (Exception ignored) {
        }
        return out;
    }

    /** Add a trimmed non-empty prompt, de-duplicated. Returns true if added. */
    public static boolean add(String text) {
        if (text == null) text = "";
        text = text.trim();
        if (TextUtils.isEmpty(text)) return false;
        // The text is cut before the duplicate test, so a long text whose first 1000 characters
        // match a stored prompt counts as a duplicate.
        if (text.length() > 1000) text = text.substring(0, 1000);
        List<String> list = get();
        if (list.contains(text)) return false;
        // A full list rejects new prompts instead of evicting old ones.
        if (list.size() >= 50) return false;
        list.add(text);
        save(list);
        return true;
    }

    public static void remove(int index) {
        List<String> list = get();
        // Indexes outside the current list are ignored.
        if (index < 0 || index >= list.size()) return;
        list.remove(index);
        save(list);
    }

    private static void seed(SharedPreferences p) {
        if (p.getBoolean(KEY_SEEDED, false)) return;
        JSONArray a = new JSONArray();
        try {
            // If the defaults cannot be read, an empty array is still stored and marked as seeded.
            String[] defaults = LocaleController.getString(R.string.savedPromptsDefaults).split("\n");
            for (String line : defaults) {
                line = line.trim();
                if (!TextUtils.isEmpty(line)) a.put(line);
            }
        } catch (Exception ignored) {
        }
        p.edit().putString(KEY, a.toString()).putBoolean(KEY_SEEDED, true).apply();
    }

    private static void save(List<String> list) {
        SharedPreferences p = prefs();
        if (p == null) return;
        JSONArray a = new JSONArray();
        for (String s : list) a.put(s);
        p.edit().putString(KEY, a.toString()).apply();
    }
}
