/*
 * Persists assistant conversations as one JSON file per Record, named after the record id, in an
 * assistantChats folder under the app's files directory. save encodes a record, writes it to a
 * temporary file and renames that into place. read parses a file back and skips malformed entries.
 * list prunes files last modified more than seven days ago, reads the rest, drops records without
 * messages and sorts by latest update first. findByMedia and findByText search that list for an
 * earlier conversation about the same file or text.
 */
package ir.tordabex;

import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.FileLog;

public abstract class AssistantConversationStore {

    /**
     * Seven days in milliseconds: 7 × 24 × 60 × 60 × 1000 = 604,800,000.
     */
    private static final long MAX_AGE = 7L * 24L * 60L * 60L * 1000L;
    /**
     * 512 KiB, i.e. 524,288 bytes; larger encoded records are not written and larger files are not
     * read.
     */
    private static final int MAX_FILE_SIZE = 512 * 1024;

    public static final class Entry {
        public final boolean fromUser;
        public final String text;
        public final boolean context;

        public Entry(boolean fromUser, String text, boolean context) {
            this.fromUser = fromUser;
            this.text = text;
            this.context = context;
        }
    }

    public static final class Record {
        public String id;
        public String title;
        public boolean voice;
        public String mediaPath;
        public String sourceText;
        public String mediaLabel;
        public String pendingQuestion;
        public final List<Entry> messages = new ArrayList<>();
        public long createdAt;
        public long updatedAt;

        public Record(String id, boolean voice) {
            this.id = id;
            this.voice = voice;
            createdAt = updatedAt = System.currentTimeMillis();
        }

        /**
         * Returns the first non-user entry with text, i.e. the first reply or stored failure, or
         * an empty string if there is none.
         */
        public String preview() {
            for (Entry entry : messages)
                if (!entry.fromUser && !TextUtils.isEmpty(entry.text))
                    return entry.text;
            return "";
        }
    }

    private static File directory() {
        if (ApplicationLoader.applicationContext == null) return null;
        File directory = new File(ApplicationLoader.applicationContext.getFilesDir(), "assistantChats");
        // Null when there is no application context or the folder cannot be created; callers then
        // skip all file work.
        if (!directory.exists() && !directory.mkdirs()) return null;
        return directory;
    }

    public static List<Record> list() {
        prune();
        File directory = directory();
        File[] files = directory == null ? null : directory.listFiles();
        List<Record> records = new ArrayList<>();
        if (files == null) return records;
        for (File file : files) {
            Record record = read(file);
            if (record != null && !record.messages.isEmpty()) records.add(record);
        }
        // Sorted by descending updatedAt, so each find method returns the most recently updated
        // match.
        Collections.sort(records, (left, right) -> Long.compare(right.updatedAt, left.updatedAt));
        return records;
    }

    public static Record findByMedia(String mediaPath, boolean voice) {
        if (TextUtils.isEmpty(mediaPath)) return null;
        // Pruning goes by file modification time, but this lookup also requires creation within
        // seven days, so a conversation started earlier and updated recently is not reused.
        long cutoff = System.currentTimeMillis() - MAX_AGE;
        // A question about a message (its record carries the message's kind as mediaLabel) is
        // not a description or summary of its file.
        for (Record record : list())
            if (record.createdAt >= cutoff && record.voice == voice && mediaPath.equals(record.mediaPath) && TextUtils.isEmpty(record.mediaLabel) && !record.messages.isEmpty())
                return record;
        return null;
    }

    public static Record findByText(String text) {
        if (TextUtils.isEmpty(text)) return null;
        for (Record record : list())
            if (TextUtils.isEmpty(record.mediaPath) && !record.voice && text.equals(record.sourceText) && !record.messages.isEmpty())
                return record;
        return null;
    }

    public static void save(Record record) {
        File file = record == null ? null : fileFor(record.id);
        // Nothing is written for an invalid id or a record without messages, so a conversation
        // reaches disk only after its first entry.
        if (file == null || record.messages.isEmpty()) return;
        record.updatedAt = System.currentTimeMillis();
        try {
            JSONArray messages = new JSONArray();
            for (Entry entry : record.messages)
                messages.put(new JSONObject().put("fromUser", entry.fromUser).put("context", entry.context).put("text", entry.text));
            // Null strings are written as empty ones, so after a reload those fields read back as
            // empty strings rather than null.
            byte[] data = new JSONObject()
                    .put("id", record.id)
                    .put("voice", record.voice)
                    .put("title", record.title == null ? "" : record.title)
                    .put("mediaPath", record.mediaPath == null ? "" : record.mediaPath)
                    .put("sourceText", record.sourceText == null ? "" : record.sourceText)
                    .put("mediaLabel", record.mediaLabel == null ? "" : record.mediaLabel)
                    .put("pendingQuestion", record.pendingQuestion == null ? "" : record.pendingQuestion)
                    .put("createdAt", record.createdAt)
                    .put("updatedAt", record.updatedAt)
                    .put("messages", messages)
                    .toString().getBytes(StandardCharsets.UTF_8);
            // An oversized record is not written, and any earlier file stays as it was.
            if (data.length > MAX_FILE_SIZE) return;
            // Writing to a .tmp sibling first keeps a partial write out of reads, since read
            // accepts only names ending in .json.
            File temporary = new File(file.getParentFile(), file.getName() + ".tmp");
            try (OutputStream output = new FileOutputStream(temporary)) {
                output.write(data);
            }
            // If the old file cannot be deleted, the temporary file is removed and the old file is
            // kept.
            if (file.exists() && !file.delete()) {
                temporary.delete();
                return;
            }
            if (!temporary.renameTo(file)) {
                temporary.delete();
            }
        } catch (Exception e) {
            FileLog.e(e);
        }
    }

    public static void delete(String id) {
        File file = fileFor(id);
        if (file != null && file.exists()) file.delete();
    }

    public static void prune() {
        File directory = directory();
        File[] files = directory == null ? null : directory.listFiles();
        if (files == null) return;
        long cutoff = System.currentTimeMillis() - MAX_AGE;
        for (File file : files)
            if (file.lastModified() < cutoff)
                file.delete();
    }

    private static File fileFor(String id) {
        File directory = directory();
        // Conversation ids become file names; keep the accepted shape narrow enough to prevent path escape.
        if (directory == null || TextUtils.isEmpty(id) || !id.matches("[A-Za-z0-9_-]{1,64}")) return null;
        return new File(directory, id + ".json");
    }

    private static Record read(File file) {
        // Rejects non-.json names and oversized files before reading anything.
        if (file == null || !file.getName().endsWith(".json") || file.length() > MAX_FILE_SIZE) return null;
        try {
            byte[] data = new byte[(int) file.length()];
            try (RandomAccessFile input = new RandomAccessFile(file, "r")) {
                input.readFully(data);
            }
            JSONObject object = new JSONObject(new String(data, StandardCharsets.UTF_8));
            Record record = new Record(object.optString("id"), object.optBoolean("voice"));
            // A file without an id yields null and is left out of list.
            if (TextUtils.isEmpty(record.id)) return null;
            record.title = object.optString("title");
            record.mediaPath = object.optString("mediaPath");
            record.sourceText = object.optString("sourceText");
            record.mediaLabel = object.optString("mediaLabel");
            record.pendingQuestion = object.optString("pendingQuestion");
            // Missing timestamps fall back to the file's modification time, replacing the
            // constructor's current time.
            record.createdAt = object.optLong("createdAt", file.lastModified());
            record.updatedAt = object.optLong("updatedAt", file.lastModified());
            JSONArray messages = object.optJSONArray("messages");
            for (int index = 0; messages != null && index < messages.length(); index++) {
                JSONObject item = messages.optJSONObject(index);
                // Non-object items and entries with empty text are skipped; the rest keep their
                // order.
                if (item == null || TextUtils.isEmpty(item.optString("text"))) continue;
                record.messages.add(new Entry(item.optBoolean("fromUser"), item.optString("text"), item.optBoolean("context")));
            }
            return record;
        } catch (Exception e) {
            FileLog.e(e);
            return null;
        }
    }
}
