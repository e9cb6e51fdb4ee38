/*
 * System stand-in: the media provider behind MediaStore (authority "media"), as far as
 * bellaFenBackup uses it. insert adds a row for the file RELATIVE_PATH/DISPLAY_NAME under the
 * external storage folder (any collection: Files, Downloads), update sets IS_PENDING, delete
 * removes the row and its file, and query answers the rows whose DISPLAY_NAME is LIKE the one
 * selection argument (case-insensitive), pending rows left out as on a device. Row ids are shared
 * by every collection. The row's streams are handed to the content resolver directly (Robolectric
 * cannot close a ParcelFileDescriptor without java.io opened to it).
 */
package stubs.device;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import org.robolectric.shadows.ShadowContentResolver;

public class MediaProvider extends ContentProvider {

    // Row id N is files.get(N - 1); a deleted row leaves null.
    private final List<File> files = new ArrayList<>();
    private final Set<Long> pending = new HashSet<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        String name = values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME);
        String path = values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH);
        File dir = new File(Environment.getExternalStorageDirectory(), path == null ? Environment.DIRECTORY_DOWNLOADS : path);
        File file = new File(dir, name);
        try {
            if (!dir.isDirectory() && !dir.mkdirs() || !file.createNewFile()) return null;
        } catch (IOException e) {
            return null;
        }
        files.add(file);
        long id = files.size();
        Integer isPending = values.getAsInteger(MediaStore.MediaColumns.IS_PENDING);
        if (isPending != null && isPending == 1) pending.add(id);
        for (Uri row : new Uri[]{ContentUris.withAppendedId(uri, id), ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"), id)}) {
            streams(getContext(), row, file);
        }
        return ContentUris.withAppendedId(uri, id);
    }

    /** Lets the content resolver open the file behind uri for reading and writing. */
    static void streams(Context context, Uri uri, File file) {
        ShadowContentResolver resolver = shadowOf(context.getContentResolver());
        resolver.registerInputStreamSupplier(uri, () -> {
            try {
                return new FileInputStream(file);
            } catch (FileNotFoundException e) {
                return null;
            }
        });
        resolver.registerOutputStreamSupplier(uri, () -> {
            try {
                return new FileOutputStream(file);
            } catch (FileNotFoundException e) {
                return null;
            }
        });
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (file(uri) == null) return 0;
        Integer isPending = values.getAsInteger(MediaStore.MediaColumns.IS_PENDING);
        if (isPending != null && isPending == 1) pending.add(ContentUris.parseId(uri));
        if (isPending != null && isPending == 0) pending.remove(ContentUris.parseId(uri));
        return 1;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        File file = file(uri);
        if (file == null) return 0;
        file.delete();
        files.set((int) ContentUris.parseId(uri) - 1, null);
        return 1;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Pattern like = selectionArgs == null || selectionArgs.length == 0 ? null
                : Pattern.compile(("\\Q" + selectionArgs[0] + "\\E").replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q"), Pattern.CASE_INSENSITIVE);
        List<Long> ids = new ArrayList<>();
        for (long id = 1; id <= files.size(); id++) {
            File file = files.get((int) id - 1);
            if (file != null && file.isFile() && !pending.contains(id) && (like == null || like.matcher(file.getName()).matches())) ids.add(id);
        }
        if (sortOrder != null && sortOrder.toUpperCase(Locale.US).endsWith("DESC")) {
            ids.sort((a, b) -> Long.compare(files.get((int) (b - 1)).lastModified(), files.get((int) (a - 1)).lastModified()));
        }
        MatrixCursor cursor = new MatrixCursor(projection);
        for (long id : ids) {
            File file = files.get((int) id - 1);
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                switch (projection[i]) {
                    case MediaStore.MediaColumns._ID: row[i] = id; break;
                    case MediaStore.MediaColumns.DISPLAY_NAME: row[i] = file.getName(); break;
                    case MediaStore.MediaColumns.DATE_MODIFIED: row[i] = file.lastModified() / 1000; break;
                    case MediaStore.MediaColumns.SIZE: row[i] = file.length(); break;
                    default: row[i] = null;
                }
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    private File file(Uri uri) {
        long id;
        try {
            id = ContentUris.parseId(uri);
        } catch (RuntimeException e) {
            return null;
        }
        return id >= 1 && id <= files.size() ? files.get((int) id - 1) : null;
    }
}
