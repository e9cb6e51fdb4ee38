/*
 * Host stand-in: the messaging app's image loader, here only its media folders. checkMediaPaths()
 * takes the root from bellaFen.applyDownloadPath (the add-on's download path setting) and hands
 * the per-kind folders to FileLoader.
 */
package org.telegram.messenger;

import android.content.Context;
import android.util.SparseArray;

import java.io.File;

import ir.bellaFen;

public class ImageLoader {

    private static volatile ImageLoader Instance;

    public static ImageLoader getInstance() {
        if (Instance == null) {
            synchronized (ImageLoader.class) {
                if (Instance == null) {
                    Instance = new ImageLoader();
                    Instance.checkMediaPaths();
                }
            }
        }
        return Instance;
    }

    public void checkMediaPaths() {
        File defaultRoot = getDefaultRoot();
        File root = defaultRoot;
        try {
            root = bellaFen.applyDownloadPath(defaultRoot);
        } catch (Throwable e) {
            FileLog.e(e);
        }
        // Only these four kinds are mapped, with no cache folder as the host's class has, so
        // FileLoader.getDirectory gives null for any other type.
        SparseArray<File> paths = new SparseArray<>();
        paths.put(FileLoader.MEDIA_DIR_IMAGE, folder(root, "Images"));
        paths.put(FileLoader.MEDIA_DIR_AUDIO, folder(root, "Audio"));
        paths.put(FileLoader.MEDIA_DIR_VIDEO, folder(root, "Video"));
        paths.put(FileLoader.MEDIA_DIR_DOCUMENT, folder(root, "Documents"));
        FileLoader.setMediaDirs(paths);
    }

    private static File getDefaultRoot() {
        Context context = ApplicationLoader.applicationContext;
        File base = context == null ? new File(System.getProperty("java.io.tmpdir")) : context.getExternalFilesDir(null);
        if (base == null) {
            base = context.getFilesDir();
        }
        return new File(base, "media");
    }

    private static File folder(File root, String name) {
        File dir = new File(root, name);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            FileLog.e("cannot create " + dir);
        }
        return dir;
    }
}
