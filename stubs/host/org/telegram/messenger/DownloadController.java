/*
 * Host stand-in: the messaging app's automatic media download rules. With the add-on's
 * "download small files" option on, files up to 1 MB download by themselves.
 */
package org.telegram.messenger;

import org.telegram.tgnet.TLRPC;

import ir.bellaFen;

public class DownloadController {

    public static final long SMALL_FILE_SIZE = 1024 * 1024;

    private static final DownloadController[] Instance = new DownloadController[UserConfig.MAX_ACCOUNT_COUNT];

    private final int currentAccount;
    private boolean autodownloadSmallFiles;

    public static DownloadController getInstance(int num) {
        synchronized (Instance) {
            if (Instance[num] == null) {
                Instance[num] = new DownloadController(num);
                Instance[num].checkAutodownloadSettings();
            }
            return Instance[num];
        }
    }

    private DownloadController(int account) {
        currentAccount = account;
    }

    /** Re-reads the automatic download rules. */
    public void checkAutodownloadSettings() {
        try {
            autodownloadSmallFiles = bellaFen.getOption(bellaFen.autodownloadSmallAttachments);
        } catch (Throwable e) {
            FileLog.e(e);
        }
    }

    /** Whether this message's media should download without being asked for. */
    public boolean canDownloadMedia(MessageObject messageObject) {
        if (!autodownloadSmallFiles || messageObject == null) {
            return false;
        }
        TLRPC.Document document = messageObject.getDocument();
        if (document != null) {
            return document.size <= SMALL_FILE_SIZE;
        }
        TLRPC.PhotoSize size = FileLoader.getClosestPhotoSizeWithSize(messageObject.photoThumbs, AndroidUtilities.getPhotoSize());
        return size != null && size.size <= SMALL_FILE_SIZE;
    }
}
