/*
 * Host stand-in: the messaging app's dialog id scheme and dialog titles. User dialogs have the
 * user id (positive, below ENCRYPTED_BASE), group and channel dialogs the negated chat id, and
 * secret chats ENCRYPTED_BASE plus the encrypted chat id.
 */
package org.telegram.messenger;

import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;

public class DialogObject {

    public static final long ENCRYPTED_BASE = 1L << 62;

    public static boolean isUserDialog(long dialogId) {
        return dialogId > 0 && dialogId < ENCRYPTED_BASE;
    }

    public static boolean isChatDialog(long dialogId) {
        return dialogId < 0;
    }

    public static boolean isEncryptedDialog(long dialogId) {
        return dialogId >= ENCRYPTED_BASE;
    }

    public static long makeEncryptedDialogId(long chatId) {
        return ENCRYPTED_BASE + chatId;
    }

    public static int getEncryptedChatId(long dialogId) {
        return (int) (dialogId - ENCRYPTED_BASE);
    }

    public static String getDialogTitle(TLObject dialog) {
        if (dialog instanceof TLRPC.User) {
            return UserObject.getUserName((TLRPC.User) dialog);
        } else if (dialog instanceof TLRPC.Chat) {
            return ((TLRPC.Chat) dialog).title == null ? "" : ((TLRPC.Chat) dialog).title;
        }
        return "";
    }

    public static String getPublicUsername(TLObject dialog) {
        if (dialog instanceof TLRPC.User) {
            return ((TLRPC.User) dialog).username;
        } else if (dialog instanceof TLRPC.Chat) {
            return ((TLRPC.Chat) dialog).username;
        }
        return null;
    }
}
