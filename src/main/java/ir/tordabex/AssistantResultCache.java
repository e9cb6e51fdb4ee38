/*
 * Caches assistant result text in a private SharedPreferences file under keys that are truncated
 * SHA-256 hex digests of length-prefixed parts: prompt plus file path, size and modification time
 * for media, or prompt plus text. Each entry is three preferences (text, ".createdAt",
 * ".expiresAt"), and a newline-joined "order" value lists keys oldest first for eviction. get and
 * put both run under one static lock, so their read-modify-write of the order list does not
 * interleave. get drops stale or partial entries, while put prunes expired ones, moves the key to
 * the end and trims to the cap. RequestGroup separately groups owners waiting on the same key.
 */
package ir.tordabex;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.FileLog;

public abstract class AssistantResultCache {
	private static final String PREFERENCES_NAME = "assistantDescribeCache";

	private static final String KEY_ORDER = "order";

	private static final String KEY_CREATED_AT_SUFFIX = ".createdAt";

	/**
	 * Seven days: 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms added to the write time.
	 */
	private static final long TTL_MS = 7L * 24L * 60L * 60L * 1000L;

	/**
	 * put silently skips text longer than this, so such results are never cached.
	 */
	private static final long MAX_CHARACTERS = 16_000L;

	private static final int MAX_ENTRIES = 100;

	private static final Object LOCK = new Object();

	/**
	 * Size and lastModified are part of the key, so a file rewritten at the same path yields a new
	 * key and misses old entries; returns null when the prompt is empty or the file is null.
	 */
	public static String mediaKey(String prompt, File file,
		String... extraParts) {
		if (TextUtils.isEmpty(prompt) || file == null) {
			return null;
		}

		StringBuilder builder = new StringBuilder();
		appendPart(builder, prompt);
		appendPart(builder, file.getAbsolutePath());
		appendPart(builder, String.valueOf(file.length()));
		appendPart(builder, String.valueOf(file.lastModified()));
		if (extraParts != null) {
			for (String extraPart : extraParts) {
				appendPart(builder, extraPart);
			}
		}
		return digest(builder.toString());
	}

	public static String textKey(String prompt, String text,
		String... extraParts) {
		if (TextUtils.isEmpty(prompt) || TextUtils.isEmpty(text)) {
			return null;
		}

		StringBuilder builder = new StringBuilder();
		appendPart(builder, prompt);
		appendPart(builder, text);
		if (extraParts != null) {
			for (String extraPart : extraParts) {
				appendPart(builder, extraPart);
			}
		}
		return digest(builder.toString());
	}

	/**
	 * Returns null for a missing context or key, an absent, partial or expired entry, or any
	 * exception; expiry is inclusive, so expiresAt equal to now counts as expired.
	 */
	public static Entry get(String key) {
		Context context = ApplicationLoader.applicationContext;
		if (context == null || TextUtils.isEmpty(key)) {
			return null;
		}

		synchronized (LOCK) {
			try {
				SharedPreferences preferences = context.getSharedPreferences(
					PREFERENCES_NAME, Context.MODE_PRIVATE);
				String text = preferences.getString(key, null);
				long createdAt = preferences.getLong(key + KEY_CREATED_AT_SUFFIX, 0L);
				long expiresAt = preferences.getLong(key + ".expiresAt", 0L);
				long now = System.currentTimeMillis();
				if (TextUtils.isEmpty(text) || createdAt <= 0L || expiresAt <= now) {
					// Cleans up leftover pieces of a bad entry, but writes nothing when all three
					// values are absent.
					if (text != null || createdAt != 0L || expiresAt != 0L) {
						removeLocked(preferences, key);
					}
					return null;
				}
				return new Entry(text, createdAt, expiresAt);
			} catch (Exception exception) {
				FileLog.e(exception);
				return null;
			}
		}
	}

	/**
	 * Entries and the updated order list go through one editor and one apply, so they change
	 * together.
	 */
	public static void put(String key, String text) {
		Context context = ApplicationLoader.applicationContext;
		if (context == null || TextUtils.isEmpty(key) || TextUtils.isEmpty(text) ||
			text.length() > MAX_CHARACTERS) {
			return;
		}

		synchronized (LOCK) {
			try {
				SharedPreferences preferences = context.getSharedPreferences(
					PREFERENCES_NAME, Context.MODE_PRIVATE);
				long now = System.currentTimeMillis();
				List<String> orderedKeys = readOrder(preferences);
				SharedPreferences.Editor editor = preferences.edit();
				// Expired keys are pruned first so they do not count toward the cap and push out
				// live entries.
				pruneExpiredLocked(preferences, editor, orderedKeys, now);
				// Removing then re-adding moves a re-stored key to the newest end of the order.
				orderedKeys.remove(key);
				orderedKeys.add(key);
				editor.putString(key, text)
					.putLong(key + KEY_CREATED_AT_SUFFIX, now)
					.putLong(key + ".expiresAt", now + TTL_MS);
				// Index 0 is the oldest; for example, with 100 stored keys and a new one added,
				// size 101 evicts exactly one.
				while (orderedKeys.size() > MAX_ENTRIES) {
					removeFromEditor(editor, orderedKeys.remove(0));
				}
				editor.putString(KEY_ORDER, TextUtils.join("\n", orderedKeys)).apply();
			} catch (Exception exception) {
				FileLog.e(exception);
			}
		}
	}

	private static void pruneExpiredLocked(SharedPreferences preferences,
		SharedPreferences.Editor editor, List<String> orderedKeys, long now) {
		// Walks backwards so remove(i) does not shift indices still to be visited.
		for (int i = orderedKeys.size() - 1; i >= 0; i--) {
			String key = orderedKeys.get(i);
			if (preferences.getLong(key + ".expiresAt", 0L) <= now) {
				orderedKeys.remove(i);
				removeFromEditor(editor, key);
			}
		}
	}

	private static void removeLocked(SharedPreferences preferences, String key) {
		List<String> orderedKeys = readOrder(preferences);
		orderedKeys.remove(key);
		SharedPreferences.Editor editor = preferences.edit();
		removeFromEditor(editor, key);
		editor.putString(KEY_ORDER, TextUtils.join("\n", orderedKeys)).apply();
	}

	private static void removeFromEditor(SharedPreferences.Editor editor,
		String key) {
		editor.remove(key)
			.remove(key + KEY_CREATED_AT_SUFFIX)
			.remove(key + ".expiresAt");
	}

	/**
	 * Skips blank and repeated lines, so a damaged order value still yields a list of unique keys.
	 */
	private static List<String> readOrder(SharedPreferences preferences) {
		List<String> keys = new ArrayList<>();
		String encoded = preferences.getString(KEY_ORDER, "");
		if (TextUtils.isEmpty(encoded)) {
			return keys;
		}
		for (String key : encoded.split("\n")) {
			if (!TextUtils.isEmpty(key) && !keys.contains(key)) {
				keys.add(key);
			}
		}
		return keys;
	}

	/**
	 * Length prefixes keep joins unambiguous: ("ab","c") gives "2:ab1:c" but ("a","bc") gives
	 * "1:a2:bc"; a null part becomes "0:".
	 */
	private static void appendPart(StringBuilder builder, String part) {
		if (part == null) {
			part = "";
		}
		builder.append(part.length()).append(':').append(part);
	}

	/**
	 * The 32-byte hash becomes 64 hex characters, cut to the first 32; a failure returns null,
	 * which get and put then ignore as an empty key.
	 */
	private static String digest(String input) {
		try {
			byte[] bytes = MessageDigest.getInstance("SHA-256").digest(
				input.getBytes(StandardCharsets.UTF_8));
			StringBuilder builder = new StringBuilder(bytes.length * 2);
			for (byte value : bytes) {
				builder.append(Character.forDigit((value >> 4) & 0xF, 16));
				builder.append(Character.forDigit(value & 0xF, 16));
			}
			return builder.substring(0, 32);
		} catch (Exception exception) {
			FileLog.e(exception);
			return null;
		}
	}

	public static final class Entry {
		public final String text;
		public final long createdAt;
		public final long expiresAt;

		private Entry(String text, long createdAt, long expiresAt) {
			this.text = text;
			this.createdAt = createdAt;
			this.expiresAt = expiresAt;
		}
	}

	/**
	 * join returns true only for the first owner of a key; later owners are appended until finish
	 * removes and returns the whole list, so the first caller can serve everyone.
	 */
	public static final class RequestGroup {
		private final Map<String, List<Object>> requests = new HashMap<>();

		public synchronized boolean join(String key, Object owner) {
			List<Object> owners = requests.get(key);
			if (owners != null) {
				owners.add(owner);
				return false;
			}
			owners = new ArrayList<>();
			owners.add(owner);
			requests.put(key, owners);
			return true;
		}

		public synchronized List<Object> finish(String key) {
			List<Object> owners = requests.remove(key);
			return owners == null ? new ArrayList<>() : owners;
		}

		/**
		 * Returns a copy, so callers can iterate while other threads join the same key.
		 */
		public synchronized List<Object> callbacks(String key) {
			List<Object> owners = requests.get(key);
			return owners == null ? new ArrayList<>() : new ArrayList<>(owners);
		}
	}
}
