/*
 * Host stand-in: the messaging app's data types (users, chats, dialogs, messages, media, folders).
 * Plain fields only, the ones this project's code and the host stand-ins read; filled from the
 * seed file by the host stand-in's MessagesController.
 */
package org.telegram.tgnet;

import java.util.ArrayList;

public class TLRPC {

    public static class TL_error extends TLObject {
        public int code;
        public String text;
    }

    public static class Bool extends TLObject {
    }

    public static class TL_boolTrue extends Bool {
    }

    public static class UserStatus extends TLObject {
    }

    public static class TL_userStatusOnline extends UserStatus {
    }

    public static class TL_userStatusOffline extends UserStatus {
    }

    public static class User extends TLObject {
        public long id;
        public String first_name;
        public String last_name;
        public String username;
        public String phone;
        public boolean self;
        public boolean bot;
        public boolean verified;
        public boolean deleted;
        public boolean min;
        public boolean contact;
        public long send_paid_messages_stars;
        public UserStatus status;
    }

    public static class TL_user extends User {
    }

    public static class ChatAdminRights extends TLObject {
        public boolean post_messages;
    }

    public static class ChatBannedRights extends TLObject {
        public boolean send_messages;
        public boolean send_plain;
    }

    public static class Chat extends TLObject {
        public long id;
        public String title;
        public String username;
        public boolean megagroup;
        public boolean gigagroup;
        public boolean verified;
        public boolean min;
        public boolean left;
        public boolean kicked;
        public boolean creator;
        public boolean forum;
        public boolean noforwards;
        public int participants_count;
        public long send_paid_messages_stars;
        public ChatAdminRights admin_rights;
        public ChatBannedRights default_banned_rights;
    }

    /** A basic group. */
    public static class TL_chat extends Chat {
    }

    /** A channel: a broadcast channel, or a megagroup when megagroup is set. */
    public static class TL_channel extends Chat {
    }

    public static class TL_channelForbidden extends Chat {
    }

    public static class EncryptedChat extends TLObject {
        public int id;
        public long user_id;
    }

    public static class TL_encryptedChat extends EncryptedChat {
    }

    public static class PeerNotifySettings extends TLObject {
        public int mute_until;
    }

    public static class Dialog extends TLObject {
        public long id;
        public int unread_count;
        public boolean unread_mark;
        public int unread_mentions_count;
        public int top_message;
        public int last_message_date;
        public int folder_id;
        public boolean pinned;
        public PeerNotifySettings notify_settings = new PeerNotifySettings();
    }

    public static class TL_dialog extends Dialog {
    }

    public static class Peer extends TLObject {
        public long user_id;
        public long chat_id;
        public long channel_id;
    }

    public static class TL_peerUser extends Peer {
    }

    public static class TL_peerChat extends Peer {
    }

    public static class TL_peerChannel extends Peer {
    }

    public static class MessageReplyHeader extends TLObject {
        public int reply_to_msg_id;
    }

    public static class TL_messageReplyHeader extends MessageReplyHeader {
    }

    public static class MessageFwdHeader extends TLObject {
        public Peer from_id;
        public int date;
    }

    public static class MessageEntity extends TLObject {
    }

    public static class Message extends TLObject {
        public int id;
        public Peer from_id;
        public Peer peer_id;
        public long dialog_id;
        public int date;
        public String message;
        public MessageMedia media;
        public boolean out;
        public boolean unread;
        public boolean mentioned;
        public boolean noforwards;
        public MessageReplyHeader reply_to;
        public MessageFwdHeader fwd_from;
        public ArrayList<MessageEntity> entities = new ArrayList<>();
        /** A local copy of the media (an outgoing message's own file), or null. */
        public String attachPath;
    }

    public static class TL_message extends Message {
    }

    public static class FileLocation extends TLObject {
        public long volume_id;
        public int local_id;
    }

    public static class PhotoSize extends TLObject {
        public String type;
        public int w;
        public int h;
        public int size;
        public FileLocation location;
        /** Stand-in: the file the server holds for this size (what a download fetches). */
        public String server_path;
    }

    public static class TL_photoSize extends PhotoSize {
    }

    public static class Photo extends TLObject {
        public long id;
        public int date;
        public ArrayList<PhotoSize> sizes = new ArrayList<>();
    }

    public static class TL_photo extends Photo {
    }

    /**
     * A file. The host keeps the kind in attribute objects; here they are plain fields: voice or
     * music for audio, round_message or animated for video, sticker for stickers.
     */
    public static class Document extends TLObject {
        public long id;
        public int date;
        public String mime_type;
        public long size;
        public String file_name;
        public double duration;
        public int w;
        public int h;
        public boolean voice;
        public boolean round_message;
        public boolean animated;
        public boolean sticker;
        /** Stand-in: the file the server holds for this document (what a download fetches). */
        public String server_path;
    }

    public static class TL_document extends Document {
    }

    public static class WebPage extends TLObject {
    }

    public static class MessageMedia extends TLObject {
        public Photo photo;
        public Document document;
        public String first_name;
        public String last_name;
        public String phone_number;
        public int ttl_seconds;
    }

    public static class TL_messageMediaPhoto extends MessageMedia {
    }

    public static class TL_messageMediaDocument extends MessageMedia {
    }

    public static class TL_messageMediaGeo extends MessageMedia {
    }

    public static class TL_messageMediaContact extends MessageMedia {
    }

    public static class TL_contact extends TLObject {
        public long user_id;
    }

    /** A chat folder as the server keeps it; the peers are dialog ids. */
    public static class DialogFilter extends TLObject {
        public int id;
        public String title;
        public int flags;
        public ArrayList<Long> include_peers = new ArrayList<>();
        public ArrayList<Long> exclude_peers = new ArrayList<>();
    }

    public static class TL_dialogFilter extends DialogFilter {
    }

    /** Saves a folder, or deletes it when filter is null. */
    public static class TL_messages_updateDialogFilter extends TLObject {
        public int flags;
        public int id;
        public DialogFilter filter;
    }

    public static class TL_contacts_resolveUsername extends TLObject {
        public String username;
    }

    public static class TL_contacts_resolvedPeer extends TLObject {
        public Peer peer;
        public ArrayList<User> users = new ArrayList<>();
        public ArrayList<Chat> chats = new ArrayList<>();
    }
}
