/*
 * Host stand-in: the messaging app's media downloads. A "download" copies the file the seeded
 * server holds (Document/PhotoSize.server_path) into the media folder of its kind on a background
 * queue; on the UI thread it then posts fileLoaded (name, file) or fileLoadFailed (name, reason)
 * and, on success, plays the add-on's download-finished sound.
 */
package org.telegram.messenger;

import android.util.SparseArray;

import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;

import ir.bellaFen;

public class FileLoader {

    public static final int MEDIA_DIR_IMAGE = 0;
    public static final int MEDIA_DIR_AUDIO = 1;
    public static final int MEDIA_DIR_VIDEO = 2;
    public static final int MEDIA_DIR_DOCUMENT = 3;

    private static final FileLoader[] Instance = new FileLoader[UserConfig.MAX_ACCOUNT_COUNT];
    private static final DispatchQueue fileLoaderQueue = new DispatchQueue("fileLoaderQueue");
    private static volatile SparseArray<File> mediaDirs;

    private final int currentAccount;
    private final HashSet<String> loadingFiles = new HashSet<>();

    public static FileLoader getInstance(int num) {
        synchronized (Instance) {
            if (Instance[num] == null) {
                Instance[num] = new FileLoader(num);
            }
            return Instance[num];
        }
    }

    private FileLoader(int account) {
        currentAccount = account;
    }

    public static void setMediaDirs(SparseArray<File> dirs) {
        mediaDirs = dirs;
    }

    public static File getDirectory(int type) {
        if (mediaDirs == null) {
            ImageLoader.getInstance();
        }
        return mediaDirs.get(type);
    }

    /** The document's own file name, or "" when it has none. */
    public static String getDocumentFileName(TLRPC.Document document) {
        return document == null || document.file_name == null ? "" : document.file_name;
    }

    /** The name a downloaded attachment is stored under; "" for anything that is not a file. */
    public static String getAttachFileName(TLObject attach) {
        if (attach instanceof TLRPC.Document) {
            TLRPC.Document document = (TLRPC.Document) attach;
            return document.id + extension(getDocumentFileName(document), document.server_path);
        } else if (attach instanceof TLRPC.PhotoSize) {
            TLRPC.PhotoSize size = (TLRPC.PhotoSize) attach;
            if (size.location == null) {
                return "";
            }
            return size.location.volume_id + "_" + size.location.local_id + extension(null, size.server_path);
        }
        return "";
    }

    private static String extension(String name, String fallback) {
        String source = name != null && name.lastIndexOf('.') > 0 ? name : fallback;
        int dot = source == null ? -1 : source.lastIndexOf('.');
        return dot > 0 && dot > source.lastIndexOf('/') ? source.substring(dot) : "";
    }

    public static String getMessageFileName(TLRPC.Message message) {
        TLObject attach = getMessageAttach(message);
        return attach == null ? "" : getAttachFileName(attach);
    }

    private static TLObject getMessageAttach(TLRPC.Message message) {
        if (message == null || message.media == null) {
            return null;
        }
        if (message.media instanceof TLRPC.TL_messageMediaDocument) {
            return message.media.document;
        } else if (message.media instanceof TLRPC.TL_messageMediaPhoto && message.media.photo != null) {
            return getClosestPhotoSizeWithSize(message.media.photo.sizes, AndroidUtilities.getPhotoSize());
        }
        return null;
    }

    /** The size whose longer side is nearest to side. */
    public static TLRPC.PhotoSize getClosestPhotoSizeWithSize(ArrayList<TLRPC.PhotoSize> sizes, int side) {
        if (sizes == null) {
            return null;
        }
        TLRPC.PhotoSize closest = null;
        int closestDiff = Integer.MAX_VALUE;
        for (TLRPC.PhotoSize size : sizes) {
            if (size == null) {
                continue;
            }
            int diff = Math.abs(Math.max(size.w, size.h) - side);
            if (diff < closestDiff) {
                closest = size;
                closestDiff = diff;
            }
        }
        return closest;
    }

    public File getPathToMessage(TLRPC.Message message) {
        TLObject attach = getMessageAttach(message);
        return attach == null ? null : getPathToAttach(attach);
    }

    public File getPathToAttach(TLObject attach) {
        String name = getAttachFileName(attach);
        if (name.isEmpty()) {
            return null;
        }
        int type = MEDIA_DIR_IMAGE;
        if (attach instanceof TLRPC.Document) {
            TLRPC.Document document = (TLRPC.Document) attach;
            String mime = document.mime_type == null ? "" : document.mime_type;
            if (mime.startsWith("audio/")) {
                type = MEDIA_DIR_AUDIO;
            } else if (mime.startsWith("video/")) {
                type = MEDIA_DIR_VIDEO;
            } else {
                type = MEDIA_DIR_DOCUMENT;
            }
        }
        return new File(getDirectory(type), name);
    }

    public void loadFile(TLRPC.Document document, Object parentObject, int priority, int cacheType) {
        if (document != null) {
            // parentObject, priority and cacheType are ignored here, and the file is copied from
            // server_path rather than fetched over the network as the host's class does.
            load(document, document.server_path);
        }
    }

    public void loadFile(ImageLocation imageLocation, Object parentObject, String ext, int priority, int cacheType) {
        if (imageLocation == null) {
            return;
        }
        // Only a photo size is loaded here, and ext, priority and cacheType are ignored, unlike in
        // the host's class.
        if (imageLocation.photoSize != null) {
            load(imageLocation.photoSize, imageLocation.photoSize.server_path);
        }
    }

    private void load(TLObject attach, String serverPath) {
        final String fileName = getAttachFileName(attach);
        final File target = getPathToAttach(attach);
        if (target == null || !loadingFiles.add(fileName)) {
            return;
        }
        final File source = serverPath == null ? null : new File(serverPath);
        // The transfer takes a little time, as a small download would.
        long delay = 150 + (source != null ? source.length() / 100 : 0);
        fileLoaderQueue.postRunnable(() -> {
            boolean ok = source != null && copy(source, target);
            AndroidUtilities.runOnUIThread(() -> {
                loadingFiles.remove(fileName);
                if (ok) {
                    NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.fileLoaded, fileName, target);
                    bellaFen.downloadCompletedSound();
                } else {
                    NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.fileLoadFailed, fileName, 0);
                }
            });
        }, delay);
    }

    private static boolean copy(File source, File target) {
        File temp = new File(target.getPath() + ".temp");
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(temp)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (Exception e) {
            FileLog.e(e);
            temp.delete();
            return false;
        }
        return temp.renameTo(target);
    }
}
