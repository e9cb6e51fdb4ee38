/*
 * Host stand-in: the messaging app's wrapper around one message, with its type computed from the
 * media it carries. Types: 0 text (also links and empty media), 1 photo, 2 voice note, 3 video,
 * 4 location, 5 round video, 8 GIF, 9 other document, 12 contact, 13 sticker, 14 music.
 */
package org.telegram.messenger;

import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;

import java.io.File;
import java.util.ArrayList;

/**
 * Wraps one message for the host code, with its type picked from its media in the constructor.
 * Unlike the app's own class, it builds no text layout, so generateLayout is ignored, and
 * messageText is only the raw message text.
 */
public class MessageObject {

    public static final int TYPE_TEXT = 0;
    public static final int TYPE_PHOTO = 1;
    public static final int TYPE_VOICE = 2;
    public static final int TYPE_VIDEO = 3;
    public static final int TYPE_GEO = 4;
    public static final int TYPE_ROUND_VIDEO = 5;
    public static final int TYPE_GIF = 8;
    public static final int TYPE_FILE = 9;
    public static final int TYPE_CONTACT = 12;
    public static final int TYPE_STICKER = 13;
    public static final int TYPE_MUSIC = 14;

    public int currentAccount;
    public TLRPC.Message messageOwner;
    public CharSequence messageText;
    public int type;
    public ArrayList<TLRPC.PhotoSize> photoThumbs;
    public TLObject photoThumbsObject;
    public boolean putInDownloadsStore;

    public MessageObject(int accountNum, TLRPC.Message message, boolean generateLayout) {
        currentAccount = accountNum;
        messageOwner = message;
        messageText = message.message == null ? "" : message.message;
        TLRPC.MessageMedia media = message.media;
        TLRPC.Document document = getDocument();
        if (media instanceof TLRPC.TL_messageMediaPhoto && media.photo != null) {
            type = TYPE_PHOTO;
            photoThumbs = new ArrayList<>(media.photo.sizes);
            photoThumbsObject = media.photo;
        } else if (media instanceof TLRPC.TL_messageMediaGeo) {
            type = TYPE_GEO;
        } else if (media instanceof TLRPC.TL_messageMediaContact) {
            type = TYPE_CONTACT;
        } else if (document != null) {
            if (document.sticker) {
                // Every sticker, animated or not, gets type 13 here, while the app gives animated
                // stickers their own type, 15.
                type = TYPE_STICKER;
            } else if (isGif()) {
                type = TYPE_GIF;
            } else if (isRoundVideo()) {
                type = TYPE_ROUND_VIDEO;
            } else if (isVideo()) {
                type = TYPE_VIDEO;
            } else if (isVoice()) {
                type = TYPE_VOICE;
            } else if (isMusic()) {
                type = TYPE_MUSIC;
            } else {
                type = TYPE_FILE;
            }
        } else {
            type = TYPE_TEXT;
        }
    }

    public int getId() {
        return messageOwner.id;
    }

    public long getDialogId() {
        return messageOwner.dialog_id;
    }

    /** The sender as a dialog id: a user id, or the negated chat id for posts sent as a chat. */
    public long getFromChatId() {
        TLRPC.Peer from = messageOwner.from_id;
        if (from == null) {
            return 0;
        } else if (from.user_id != 0) {
            return from.user_id;
        } else if (from.channel_id != 0) {
            return -from.channel_id;
        }
        return -from.chat_id;
    }

    public boolean isOut() {
        return messageOwner.out;
    }

    public boolean isUnread() {
        return messageOwner.unread;
    }

    public TLRPC.Document getDocument() {
        if (messageOwner.media instanceof TLRPC.TL_messageMediaDocument) {
            return messageOwner.media.document;
        }
        return null;
    }

    public String getDocumentName() {
        return FileLoader.getDocumentFileName(getDocument());
    }

    public boolean isPhoto() {
        return messageOwner.media instanceof TLRPC.TL_messageMediaPhoto && messageOwner.media.photo != null;
    }

    public boolean isSticker() {
        TLRPC.Document document = getDocument();
        return document != null && document.sticker;
    }

    /** A sticker that is not a still image. */
    public boolean isAnimatedSticker() {
        TLRPC.Document document = getDocument();
        // Here any sticker not typed image/webp counts as animated, whereas the app looks for the
        // application/x-tgsticker type.
        return isSticker() && !"image/webp".equals(document.mime_type);
    }

    public boolean isGif() {
        TLRPC.Document document = getDocument();
        return document != null && !document.sticker && ("image/gif".equals(document.mime_type) || document.animated && isVideoMime(document));
    }

    public boolean isRoundVideo() {
        TLRPC.Document document = getDocument();
        return document != null && document.round_message;
    }

    public boolean isVideo() {
        TLRPC.Document document = getDocument();
        return document != null && isVideoMime(document) && !document.round_message && !document.animated;
    }

    public boolean isVoice() {
        TLRPC.Document document = getDocument();
        return document != null && document.voice;
    }

    public boolean isMusic() {
        TLRPC.Document document = getDocument();
        return document != null && !document.voice && document.mime_type != null && document.mime_type.startsWith("audio/");
    }

    /** A plain file: a document that is none of the kinds above. */
    public boolean isDocument() {
        return getDocument() != null && !isSticker() && !isGif() && !isRoundVideo() && !isVideo() && !isVoice() && !isMusic();
    }

    private static boolean isVideoMime(TLRPC.Document document) {
        return document.mime_type != null && document.mime_type.startsWith("video/");
    }

    /** The length in seconds of audio or video, 0 otherwise. */
    public double getDuration() {
        TLRPC.Document document = getDocument();
        return document == null ? 0 : document.duration;
    }

    /** Whether the media is on this device: the message's own file, or a finished download. */
    public boolean mediaExists() {
        if (messageOwner.attachPath != null && !messageOwner.attachPath.isEmpty() && new File(messageOwner.attachPath).exists()) {
            return true;
        }
        File file = FileLoader.getInstance(currentAccount).getPathToMessage(messageOwner);
        return file != null && file.exists();
    }

    /** Self-destructing media, kept encrypted in the cache. */
    public boolean shouldEncryptPhotoOrVideo() {
        return messageOwner.media != null && messageOwner.media.ttl_seconds != 0;
    }

    public boolean canForwardMessage() {
        return !DialogObject.isEncryptedDialog(getDialogId()) && !messageOwner.noforwards && !shouldEncryptPhotoOrVideo();
    }
}
