/*
 * Writes settings payloads to shared storage as timestamped ".bellaFenSetting" files, finds such
 * files again, and feeds a chosen one to bellaFen.restore. saveBackup tries MediaStore on Android
 * 10 and later, then falls back to plain directories. findBackups merges a MediaStore query with
 * scans of several folders into BackupItem records, deduplicated by name plus size and sorted
 * newest first. A BackupItem opens either its content Uri or its File. The two Intent builders
 * produce system document pickers for opening or creating a file.
 */
package ir;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.LocaleController;

/**
 * Saves, locates and restores settings backups named "<timestamp>.bellaFenSetting".
 */
public abstract class bellaFenBackup {

    /**
     * Locale.US keeps the digits ASCII whatever the device locale. A time of 14:05:09 yields
     * "_140509" before the extension. Names have one-second resolution, so two saves in the same
     * second get the same name.
     */
    public static String generateBackupFileName() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
        return sdf.format(new Date()) + ".bellaFenSetting";
    }

    /**
     * The folder name is suffixed with bellaFen.getVersionType(), so each distinct value gets its
     * own folder.
     */
    public static String getBackupFolderName() {
        return "bellaFen" + bellaFen.getVersionType();
    }

    /**
     * Returns where the payload ended up: a MediaStore content Uri on Android 10 and later when an
     * insert succeeds, otherwise a file Uri. A null context or blank payload throws
     * IllegalArgumentException before anything is written.
     */
    public static Uri saveBackup(Context context, String payload) throws IOException {
        if (context == null) {
            throw new IllegalArgumentException("Context cannot be null");
        }
        if (payload == null || payload.trim().isEmpty()) {
            throw new IllegalArgumentException("Backup content is empty");
        }

        String fileName = generateBackupFileName();
        String folderName = getBackupFolderName();
        byte[] data = payload.getBytes(StandardCharsets.UTF_8);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "application/octet-stream");
            String path = Environment.DIRECTORY_DOCUMENTS + File.separator + folderName;
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, path);
            // IS_PENDING set to 1 keeps the entry hidden from other apps while it is being
            // written. It is cleared once the write finishes.
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);

            Uri uri = null;
            try {
                uri = context.getContentResolver().insert(MediaStore.Files.getContentUri("external"), values);
            } catch (Exception e) {
                FileLog.e(e);
            }

            // Fallback when the Documents insert threw or returned null: retry in the Downloads
            // collection with a Downloads relative path.
            if (uri == null) {
                try {
                    path = Environment.DIRECTORY_DOWNLOADS + File.separator + folderName;
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, path);
                    uri = context.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                } catch (Exception e) {
                    FileLog.e(e);
                }
            }

            if (uri != null) {
                try (OutputStream os = context.getContentResolver().openOutputStream(uri)) {
                    if (os == null) throw new IOException("Cannot open output stream for " + uri);
                    os.write(data);
                    os.flush();
                } catch (Exception writeEx) {
                    try {
                        context.getContentResolver().delete(uri, null, null);
                    } catch (Exception ignored) {
                    }
                    throw writeEx;
                }
                // Clearing values first means only IS_PENDING is updated, which makes the finished
                // file visible.
                values.clear();
                values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                context.getContentResolver().update(uri, values, null, null);
                return uri;
            }
        }

        // Reached below Android 10, or when both MediaStore inserts gave no Uri. Tries Documents,
        // then Downloads, then the app's first external media directory, creating the folder each
        // time if needed.
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), folderName);
        if (!dir.exists()) dir.mkdirs();
        if (!dir.exists() || !dir.canWrite()) {
            dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), folderName);
            if (!dir.exists()) dir.mkdirs();
        }
        if (!dir.exists() || !dir.canWrite()) {
            File[] externalDirs = context.getExternalMediaDirs();
            if (externalDirs != null && externalDirs.length > 0 && externalDirs[0] != null) {
                dir = new File(externalDirs[0], folderName);
                if (!dir.exists()) dir.mkdirs();
            }
        }
        File file = new File(dir, fileName);
        // If none of the folders could be created or written, this open fails and the IOException
        // reaches the caller.
        try (FileOutputStream fos = new FileOutputStream(file)) {
            fos.write(data);
            fos.flush();
        }
        return Uri.fromFile(file);
    }

    /**
     * Writes to a Uri the caller already holds, such as one from a create-document picker. No name
     * or folder is chosen here.
     */
    public static void saveBackupToUri(Context context, Uri targetUri, String payload) throws IOException {
        if (context == null || targetUri == null) {
            throw new IllegalArgumentException("Context and targetUri cannot be null");
        }
        byte[] data = payload.getBytes(StandardCharsets.UTF_8);
        try (OutputStream os = context.getContentResolver().openOutputStream(targetUri)) {
            if (os == null) {
                throw new IOException("Cannot open output stream for " + targetUri);
            }
            os.write(data);
            os.flush();
        }
    }

    /**
     * Exactly one of uri or file is set: uri for MediaStore results, file for directory scans.
     * path is either "MediaStore" or the absolute path, and lastModified is in milliseconds.
     */
    public static class BackupItem {
        public final String name;
        public final String path;
        public final long lastModified;
        public final long size;
        public final Uri uri;
        public final File file;

        public BackupItem(String name, String path, long lastModified, long size, Uri uri, File file) {
            this.name = name;
            this.path = path;
            this.lastModified = lastModified;
            this.size = size;
            this.uri = uri;
            this.file = file;
        }

        /**
         * Prefers the Uri when both could apply. The caller must close the returned stream.
         */
        public InputStream openInputStream(Context context) throws IOException {
            if (uri != null) {
                return context.getContentResolver().openInputStream(uri);
            }
            if (file != null) {
                return new FileInputStream(file);
            }
            throw new IOException("No valid file or Uri for backup item");
        }

        /**
         * Returns an empty string for an unknown time. formatDateAudio takes seconds, hence the
         * division, and if it throws, a fixed US pattern is used instead.
         */
        public String getFormattedDate() {
            if (lastModified <= 0) return "";
            try {
                return LocaleController.formatDateAudio(lastModified / 1000, true);
            } catch (Exception e) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
                return sdf.format(new Date(lastModified));
            }
        }
    }

    /**
     * Never throws, and returns an empty list for a null context. MediaStore rows are added first,
     * so when a directory scan finds the same name and size, the MediaStore entry is the one kept.
     */
    public static ArrayList findBackups(Context context) {
        ArrayList<BackupItem> backups = new ArrayList<>();
        HashSet<String> seen = new HashSet<>();
        if (context == null) return backups;

        try {
            Uri collection = MediaStore.Files.getContentUri("external");
            String[] projection = {
                MediaStore.MediaColumns._ID,
                MediaStore.MediaColumns.DISPLAY_NAME,
                MediaStore.MediaColumns.DATE_MODIFIED,
                MediaStore.MediaColumns.SIZE
            };
            String selection = MediaStore.MediaColumns.DISPLAY_NAME + " LIKE ?";
            // The loop below re-checks the suffix in lower case and skips rows with a null name.
            String[] selectionArgs = new String[]{"%.bellaFenSetting"};
            String sortOrder = MediaStore.MediaColumns.DATE_MODIFIED + " DESC";
            try (Cursor cursor = context.getContentResolver().query(
                collection, projection, selection, selectionArgs, sortOrder)) {
                if (cursor != null) {
                    int idCol = cursor.getColumnIndex(MediaStore.MediaColumns._ID);
                    int nameCol = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
                    int dateCol = cursor.getColumnIndex(MediaStore.MediaColumns.DATE_MODIFIED);
                    int sizeCol = cursor.getColumnIndex(MediaStore.MediaColumns.SIZE);
                    while (cursor.moveToNext()) {
                        long id = cursor.getLong(idCol);
                        String name = cursor.getString(nameCol);
                        // DATE_MODIFIED is in seconds. It is converted to milliseconds to match
                        // File.lastModified in scanDirectory, so both sources sort on one scale.
                        long lastModified = cursor.getLong(dateCol) * 1000;
                        long size = cursor.getLong(sizeCol);
                        Uri uri = ContentUris.withAppendedId(collection, id);
                        // Example: a 512-byte "a.bellaFenSetting" gets the key
                        // "a.bellaFenSetting_512". A file with the same name but a different size
                        // is kept as a separate entry.
                        String key = name + "_" + size;
                        if (name != null && name.toLowerCase(Locale.US).endsWith(".bellafensetting") && !seen.contains(key)) {
                            seen.add(key);
                            backups.add(new BackupItem(name, "MediaStore", lastModified, size, uri, null));
                        }
                    }
                }
            }
        } catch (Exception e) {
            FileLog.e(e);
        }

        // Candidate folders are the three named subfolders plus the parent itself under Documents,
        // Downloads and each app media directory, and the three subfolders alone under the storage
        // root. Folders that do not exist are skipped by scanDirectory.
        ArrayList<File> dirs = new ArrayList<>();
        File docs = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
        if (docs != null && docs.exists()) {
            dirs.add(new File(docs, "bellaFen"));
            dirs.add(new File(docs, "bellaFen-plus"));
            dirs.add(new File(docs, "bellaFen-beta"));
            dirs.add(docs);
        }
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        if (downloads != null && downloads.exists()) {
            dirs.add(new File(downloads, "bellaFen"));
            dirs.add(new File(downloads, "bellaFen-plus"));
            dirs.add(new File(downloads, "bellaFen-beta"));
            dirs.add(downloads);
        }
        File root = Environment.getExternalStorageDirectory();
        if (root != null && root.exists()) {
            dirs.add(new File(root, "bellaFen"));
            dirs.add(new File(root, "bellaFen-plus"));
            dirs.add(new File(root, "bellaFen-beta"));
        }
        try {
            File[] externalDirs = context.getExternalMediaDirs();
            if (externalDirs != null) {
                for (File d : externalDirs) {
                    if (d != null && d.exists()) {
                        dirs.add(new File(d, "bellaFen"));
                        dirs.add(new File(d, "bellaFen-plus"));
                        dirs.add(new File(d, "bellaFen-beta"));
                        dirs.add(d);
                    }
                }
            }
        } catch (Exception ignored) {}

        for (File dir : dirs) {
            scanDirectory(dir, backups, seen);
        }

        // Sorts newest first across both sources, replacing the MediaStore order.
        Collections.sort(backups, (a, b) -> Long.compare(b.lastModified, a.lastModified));
        return backups;
    }

    /**
     * Adds regular, readable files whose suffix matches in any case and whose name-plus-size key
     * is new, recording each key in seen. A missing or unlistable directory adds nothing.
     */
    private static void scanDirectory(File dir, List<BackupItem> backups, HashSet<String> seen) {
        if (dir == null || !dir.exists() || !dir.isDirectory()) return;
        File[] files = null;
        try {
            files = dir.listFiles((d, name) -> name != null && name.toLowerCase(Locale.US).endsWith(".bellafensetting"));
        } catch (Exception ignored) {}
        if (files == null) return;
        for (File f : files) {
            if (f == null || !f.isFile() || !f.canRead()) continue;
            String key = f.getName() + "_" + f.length();
            if (seen.contains(key)) continue;
            seen.add(key);
            backups.add(new BackupItem(f.getName(), f.getAbsolutePath(), f.lastModified(), f.length(), null, f));
        }
    }

    /**
     * Reads the whole stream into memory as UTF-8 and hands it to bellaFen.restore. The caller
     * keeps ownership of the stream, and it is not closed here.
     */
    public static void restoreFromStream(InputStream inputStream) throws IOException, JSONException {
        if (inputStream == null) {
            throw new IllegalArgumentException("InputStream cannot be null");
        }
        try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int bytesRead;
            // The whole backup is buffered in memory before decoding, so the restore sees the
            // complete text at once.
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                bos.write(buffer, 0, bytesRead);
            }
            String jsonString = new String(bos.toByteArray(), StandardCharsets.UTF_8.name());
            bellaFen.restore(jsonString);
        }
    }

    /**
     * Opens the Uri, restores from it, and closes the stream even when restore throws. A null
     * stream from the resolver becomes an IOException.
     */
    public static void restoreFromUri(Context context, Uri uri) throws IOException, JSONException {
        if (context == null || uri == null) {
            throw new IllegalArgumentException("Context and Uri cannot be null");
        }
        try (InputStream inputStream = context.getContentResolver().openInputStream(uri)) {
            if (inputStream == null) {
                throw new IOException("Cannot open input stream for " + uri);
            }
            restoreFromStream(inputStream);
        }
    }

    public static Intent createOpenDocumentIntent() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{
            "application/octet-stream",
            "application/json",
            "text/plain",
            "*/*"
        });
        return intent;
    }

    /**
     * A null suggestion falls back to a fresh timestamped name. The MIME type is the same one
     * saveBackup uses.
     */
    public static Intent createCreateDocumentIntent(String suggestedName) {
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("application/octet-stream");
        intent.putExtra(Intent.EXTRA_TITLE, suggestedName != null ? suggestedName : generateBackupFileName());
        return intent;
    }

}
