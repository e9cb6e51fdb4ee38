/*
 * Host stand-in: fills account 0 from the seed JSON file named by the system property
 * "bellaFen.seed" (default stubs/device/seed.json, relative to the working directory), once.
 * Top-level keys: account, users, chats, encrypted_chats, dialogs (each with its messages),
 * filters. Peers are written "user:<id>", "chat:<id>" or "secret:<id>". Media files are named
 * relative to the seed file's folder. A missing seed leaves the account logged out.
 */
package org.telegram.messenger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.tgnet.TLRPC;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

final class SeedLoader {

    private final MessagesController controller;
    private final File baseDir;
    private final long selfId;
    private long lastFileId = 5000;

    private SeedLoader(MessagesController controller, File baseDir, long selfId) {
        this.controller = controller;
        this.baseDir = baseDir;
        this.selfId = selfId;
    }

    static void load(MessagesController controller) {
        File file = new File(System.getProperty("bellaFen.seed", "stubs/device/seed.json")).getAbsoluteFile();
        if (!file.exists()) {
            FileLog.e("seed file not found: " + file);
            return;
        }
        try {
            JSONObject root = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            JSONObject account = root.getJSONObject("account");
            new SeedLoader(controller, file.getParentFile(), account.getLong("user_id")).fill(root, account);
        } catch (Exception e) {
            FileLog.e(e);
        }
    }

    private void fill(JSONObject root, JSONObject account) throws Exception {
        JSONArray users = root.optJSONArray("users");
        for (int i = 0; users != null && i < users.length(); i++) {
            JSONObject u = users.getJSONObject(i);
            TLRPC.TL_user user = new TLRPC.TL_user();
            user.id = u.getLong("id");
            user.first_name = u.optString("first_name", "");
            user.last_name = u.optString("last_name", "");
            user.username = u.optString("username", null);
            user.phone = u.optString("phone", null);
            user.bot = u.optBoolean("bot");
            user.verified = u.optBoolean("verified");
            user.deleted = u.optBoolean("deleted");
            user.min = u.optBoolean("min");
            user.contact = u.optBoolean("contact");
            user.send_paid_messages_stars = u.optLong("paid_stars");
            user.self = user.id == selfId;
            controller.putUser(user);
        }
        TLRPC.User self = controller.getUser(selfId);
        if (self == null) {
            FileLog.e("seed: account user " + selfId + " is not among the users");
            return;
        }
        if (account.has("phone")) {
            self.phone = account.getString("phone");
        }

        JSONArray chats = root.optJSONArray("chats");
        for (int i = 0; chats != null && i < chats.length(); i++) {
            JSONObject c = chats.getJSONObject(i);
            String type = c.optString("type", "group");
            TLRPC.Chat chat = "group".equals(type) ? new TLRPC.TL_chat() : "forbidden".equals(type) ? new TLRPC.TL_channelForbidden() : new TLRPC.TL_channel();
            chat.id = c.getLong("id");
            chat.title = c.optString("title", "");
            chat.username = c.optString("username", null);
            chat.megagroup = "megagroup".equals(type);
            chat.verified = c.optBoolean("verified");
            chat.min = c.optBoolean("min");
            chat.left = c.optBoolean("left");
            chat.creator = c.optBoolean("creator");
            chat.forum = c.optBoolean("forum");
            chat.noforwards = c.optBoolean("noforwards");
            chat.participants_count = c.optInt("members");
            chat.send_paid_messages_stars = c.optLong("paid_stars");
            if (c.optBoolean("admin")) {
                chat.admin_rights = new TLRPC.ChatAdminRights();
                chat.admin_rights.post_messages = true;
            }
            if (c.optBoolean("banned_send") || c.optBoolean("banned_plain")) {
                chat.default_banned_rights = new TLRPC.ChatBannedRights();
                chat.default_banned_rights.send_messages = c.optBoolean("banned_send");
                chat.default_banned_rights.send_plain = c.optBoolean("banned_plain");
            }
            controller.putChat(chat);
        }

        JSONArray secrets = root.optJSONArray("encrypted_chats");
        for (int i = 0; secrets != null && i < secrets.length(); i++) {
            JSONObject e = secrets.getJSONObject(i);
            TLRPC.TL_encryptedChat chat = new TLRPC.TL_encryptedChat();
            chat.id = e.getInt("id");
            chat.user_id = e.getLong("user_id");
            controller.encryptedChats.put(chat.id, chat);
        }

        int now = (int) (System.currentTimeMillis() / 1000);
        JSONArray dialogs = root.optJSONArray("dialogs");
        for (int i = 0; dialogs != null && i < dialogs.length(); i++) {
            JSONObject d = dialogs.getJSONObject(i);
            TLRPC.TL_dialog dialog = new TLRPC.TL_dialog();
            dialog.id = peerToDialogId(d.getString("peer"));
            dialog.folder_id = d.optInt("folder_id");
            dialog.pinned = d.optBoolean("pinned");
            dialog.unread_mark = d.optBoolean("unread_mark");
            dialog.notify_settings.mute_until = d.optBoolean("muted") ? Integer.MAX_VALUE : 0;
            // Without dates, the dialogs keep the seed's order: each one 30 minutes older than the
            // one before, its messages 3 minutes apart.
            dialog.last_message_date = now - i * 1800;
            controller.putDialog(dialog);

            JSONArray list = d.optJSONArray("messages");
            int count = list == null ? 0 : list.length();
            ArrayList<MessageObject> messages = new ArrayList<>();
            for (int m = 0; m < count; m++) {
                TLRPC.Message message = message(list.getJSONObject(m), dialog.id, dialog.last_message_date - (count - 1 - m) * 180);
                messages.add(new MessageObject(controller.currentAccount, message, false));
            }
            // The last unread_count incoming messages are unread, unless a message says otherwise.
            int unreadLeft = d.optInt("unread_count");
            int unread = 0;
            int mentions = 0;
            for (int m = count - 1; m >= 0; m--) {
                TLRPC.Message message = messages.get(m).messageOwner;
                JSONObject json = list.getJSONObject(m);
                message.unread = json.has("unread") ? json.getBoolean("unread") : !message.out && unreadLeft-- > 0;
                if (!message.out && message.unread) {
                    unread++;
                    if (message.mentioned) {
                        mentions++;
                    }
                }
            }
            dialog.unread_count = Math.max(d.optInt("unread_count"), unread);
            dialog.unread_mentions_count = d.optInt("unread_mentions_count", mentions);
            controller.addMessages(dialog.id, messages, false);
        }
        controller.sortDialogs();

        ArrayList<MessagesController.DialogFilter> stored = MessagesStorage.getInstance(controller.currentAccount).loadDialogFilters();
        if (stored != null) {
            for (MessagesController.DialogFilter filter : stored) {
                controller.addFilter(filter, false);
            }
        } else {
            // The account's "All chats" folder (id 0) leads the list, as the server sends it.
            JSONArray filters = new JSONArray().put(new JSONObject().put("id", 0).put("name", "All chats"));
            JSONArray seeded = root.optJSONArray("filters");
            for (int i = 0; seeded != null && i < seeded.length(); i++) {
                filters.put(seeded.get(i));
            }
            for (int i = 0; i < filters.length(); i++) {
                MessagesController.DialogFilter filter = filter(filters.getJSONObject(i));
                controller.addFilter(filter, false);
                MessagesStorage.getInstance(controller.currentAccount).saveDialogFilter(filter, false, true);
            }
        }
        UserConfig.getInstance(controller.currentAccount).setCurrentUser(self);
    }

    private TLRPC.Message message(JSONObject m, long dialogId, int defaultDate) throws Exception {
        TLRPC.TL_message message = new TLRPC.TL_message();
        message.id = m.has("id") ? m.getInt("id") : controller.getNewMessageId();
        message.dialog_id = dialogId;
        message.date = m.optInt("date", defaultDate);
        message.out = m.optBoolean("out");
        message.message = m.optString("text", "");
        message.mentioned = m.optBoolean("mentioned");
        message.noforwards = m.optBoolean("noforwards");
        message.peer_id = peer(dialogId);
        if (message.out) {
            message.from_id = new TLRPC.TL_peerUser();
            message.from_id.user_id = selfId;
        } else if (m.has("from")) {
            message.from_id = new TLRPC.TL_peerUser();
            message.from_id.user_id = m.getLong("from");
        } else if (DialogObject.isEncryptedDialog(dialogId)) {
            TLRPC.EncryptedChat chat = controller.getEncryptedChat(DialogObject.getEncryptedChatId(dialogId));
            message.from_id = new TLRPC.TL_peerUser();
            message.from_id.user_id = chat == null ? 0 : chat.user_id;
        } else {
            message.from_id = message.peer_id;
        }
        if (m.has("reply_to")) {
            message.reply_to = new TLRPC.TL_messageReplyHeader();
            message.reply_to.reply_to_msg_id = m.getInt("reply_to");
        }
        JSONObject media = m.optJSONObject("media");
        if (media != null) {
            message.media = media(media, message.date);
            if (message.out && message.media != null) {
                // An outgoing message's media is on this device already: its own file.
                message.attachPath = serverPath(media);
            }
        }
        return message;
    }

    private TLRPC.Peer peer(long dialogId) {
        TLRPC.Peer peer;
        if (DialogObject.isChatDialog(dialogId)) {
            TLRPC.Chat chat = controller.getChat(-dialogId);
            peer = chat instanceof TLRPC.TL_chat ? new TLRPC.TL_peerChat() : new TLRPC.TL_peerChannel();
            if (peer instanceof TLRPC.TL_peerChat) {
                peer.chat_id = -dialogId;
            } else {
                peer.channel_id = -dialogId;
            }
        } else {
            peer = new TLRPC.TL_peerUser();
            peer.user_id = DialogObject.isEncryptedDialog(dialogId) ? 0 : dialogId;
        }
        return peer;
    }

    private TLRPC.MessageMedia media(JSONObject m, int date) throws Exception {
        String type = m.getString("type");
        TLRPC.MessageMedia media;
        switch (type) {
            case "contact":
                media = new TLRPC.TL_messageMediaContact();
                media.first_name = m.optString("first_name", "");
                media.last_name = m.optString("last_name", "");
                media.phone_number = m.optString("phone_number", "");
                break;
            case "location":
                media = new TLRPC.TL_messageMediaGeo();
                break;
            case "photo": {
                media = new TLRPC.TL_messageMediaPhoto();
                media.photo = new TLRPC.TL_photo();
                media.photo.id = ++lastFileId;
                media.photo.date = date;
                TLRPC.TL_photoSize size = new TLRPC.TL_photoSize();
                size.type = "x";
                size.server_path = serverPath(m);
                int[] wh = pngSize(size.server_path);
                size.w = m.optInt("w", wh[0]);
                size.h = m.optInt("h", wh[1]);
                size.size = (int) new File(size.server_path).length();
                size.location = new TLRPC.FileLocation();
                size.location.volume_id = media.photo.id;
                size.location.local_id = 1;
                media.photo.sizes.add(size);
                break;
            }
            default: {
                // document, voice, round, video, gif, music, sticker
                media = new TLRPC.TL_messageMediaDocument();
                TLRPC.TL_document document = new TLRPC.TL_document();
                document.id = ++lastFileId;
                document.date = date;
                document.server_path = serverPath(m);
                File file = new File(document.server_path);
                document.size = file.length();
                document.mime_type = m.optString("mime_type", mimeType(file.getName()));
                document.file_name = m.optString("file_name", "document".equals(type) || "music".equals(type) ? file.getName() : "");
                document.voice = "voice".equals(type);
                document.round_message = "round".equals(type);
                document.animated = "gif".equals(type);
                document.sticker = "sticker".equals(type);
                document.duration = m.optDouble("duration", duration(file));
                int[] wh = pngSize(document.server_path);
                document.w = m.optInt("w", wh[0]);
                document.h = m.optInt("h", wh[1]);
                media.document = document;
                break;
            }
        }
        media.ttl_seconds = m.optInt("ttl_seconds");
        return media;
    }

    private String serverPath(JSONObject media) {
        String name = media.optString("file", null);
        return name == null ? null : new File(baseDir, name).getAbsolutePath();
    }

    private static String mimeType(String name) {
        String lower = name.toLowerCase();
        if (lower.endsWith(".png")) return "image/png";
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) return "image/jpeg";
        if (lower.endsWith(".gif")) return "image/gif";
        if (lower.endsWith(".wav")) return "audio/wav";
        if (lower.endsWith(".ogg")) return "audio/ogg";
        if (lower.endsWith(".mp3")) return "audio/mpeg";
        if (lower.endsWith(".mp4")) return "video/mp4";
        if (lower.endsWith(".pdf")) return "application/pdf";
        if (lower.endsWith(".txt")) return "text/plain";
        return "application/octet-stream";
    }

    /** Width and height from a PNG header; 0, 0 for other files. */
    private static int[] pngSize(String path) {
        try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
            byte[] header = new byte[24];
            file.readFully(header);
            if (header[1] == 'P' && header[2] == 'N' && header[3] == 'G') {
                return new int[]{readInt(header, 16, false), readInt(header, 20, false)};
            }
        } catch (Exception ignored) {
        }
        return new int[]{0, 0};
    }

    /** Length in seconds of a WAV (from its header) or MP4 (from its movie header) file, else 0. */
    private static double duration(File file) {
        try {
            byte[] data = Files.readAllBytes(file.toPath());
            if (data.length > 44 && data[0] == 'R' && data[8] == 'W') {
                int byteRate = readInt(data, 28, true);
                for (int pos = 12; pos + 8 <= data.length; pos += 8 + readInt(data, pos + 4, true)) {
                    if (data[pos] == 'd' && data[pos + 1] == 'a' && data[pos + 2] == 't' && data[pos + 3] == 'a') {
                        return byteRate == 0 ? 0 : readInt(data, pos + 4, true) / (double) byteRate;
                    }
                }
            }
            for (int pos = 4; pos + 24 <= data.length; pos++) {
                if (data[pos] == 'm' && data[pos + 1] == 'v' && data[pos + 2] == 'h' && data[pos + 3] == 'd' && data[pos + 4] == 0) {
                    int timescale = readInt(data, pos + 16, false);
                    return timescale == 0 ? 0 : (readInt(data, pos + 20, false) & 0xffffffffL) / (double) timescale;
                }
            }
        } catch (Exception ignored) {
        }
        return 0;
    }

    private static int readInt(byte[] data, int pos, boolean littleEndian) {
        int value = 0;
        for (int i = 0; i < 4; i++) {
            int b = data[pos + (littleEndian ? 3 - i : i)] & 0xff;
            value = (value << 8) | b;
        }
        return value;
    }

    private MessagesController.DialogFilter filter(JSONObject f) throws Exception {
        MessagesController.DialogFilter filter = new MessagesController.DialogFilter();
        filter.id = f.getInt("id");
        filter.name = f.getString("name");
        filter.color = f.optInt("color");
        String[] names = {"contacts", "non_contacts", "groups", "channels", "bots", "exclude_muted", "exclude_read", "exclude_archived"};
        JSONArray flags = f.optJSONArray("flags");
        for (int i = 0; flags != null && i < flags.length(); i++) {
            for (int n = 0; n < names.length; n++) {
                if (names[n].equals(flags.getString(i))) {
                    filter.flags |= 1 << n;
                }
            }
        }
        readPeers(f.optJSONArray("include"), filter.alwaysShow);
        readPeers(f.optJSONArray("exclude"), filter.neverShow);
        ArrayList<Long> pinned = new ArrayList<>();
        readPeers(f.optJSONArray("pinned"), pinned);
        for (int i = 0; i < pinned.size(); i++) {
            filter.pinnedDialogs.put(pinned.get(i), i);
        }
        return filter;
    }

    private static void readPeers(JSONArray array, ArrayList<Long> into) throws Exception {
        for (int i = 0; array != null && i < array.length(); i++) {
            into.add(peerToDialogId(array.getString(i)));
        }
    }

    /** "user:<id>" -> id, "chat:<id>" -> -id, "secret:<id>" -> the secret chat's dialog id. */
    static long peerToDialogId(String peer) {
        int colon = peer.indexOf(':');
        long id = Long.parseLong(peer.substring(colon + 1).trim());
        switch (peer.substring(0, colon)) {
            case "chat":
                return -id;
            case "secret":
                return DialogObject.makeEncryptedDialogId(id);
            default:
                return id;
        }
    }
}
