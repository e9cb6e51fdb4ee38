/*
 * Host stand-in: the messaging app's checks on a group or channel.
 */
package org.telegram.messenger;

import org.telegram.tgnet.TLRPC;

public class ChatObject {

    public static boolean isChannel(TLRPC.Chat chat) {
        return chat instanceof TLRPC.TL_channel || chat instanceof TLRPC.TL_channelForbidden;
    }

    public static boolean isNotInChat(TLRPC.Chat chat) {
        return chat == null || chat.left || chat.kicked || chat instanceof TLRPC.TL_channelForbidden;
    }

    /** A broadcast channel takes posts from its creator and admins only; groups from members not banned. */
    public static boolean canSendMessages(TLRPC.Chat chat) {
        if (chat == null) {
            return false;
        }
        if (isChannel(chat) && !chat.megagroup) {
            return chat.creator || chat.admin_rights != null && chat.admin_rights.post_messages;
        }
        return chat.creator || chat.default_banned_rights == null || !chat.default_banned_rights.send_messages;
    }

    public static boolean canSendPlain(TLRPC.Chat chat) {
        return canSendMessages(chat) && (chat.creator || chat.default_banned_rights == null || !chat.default_banned_rights.send_plain);
    }
}
