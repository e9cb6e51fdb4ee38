/*
 * Host stand-in: the messaging app's checks and names for a user.
 */
package org.telegram.messenger;

import org.telegram.PhoneFormat.PhoneFormat;
import org.telegram.tgnet.TLRPC;

public class UserObject {

    /** The service notifications account of this stand-in (seed it with this id). */
    public static final long SERVICE_USER_ID = 42000;
    /** The account that relays replies to channel comments (seed it with this id). */
    public static final long REPLY_USER_ID = 42001;

    public static boolean isDeleted(TLRPC.User user) {
        return user == null || user.deleted;
    }

    public static boolean isUserSelf(TLRPC.User user) {
        return user != null && user.self;
    }

    public static boolean isReplyUser(TLRPC.User user) {
        return user != null && user.id == REPLY_USER_ID;
    }

    public static boolean isService(long userId) {
        return userId == SERVICE_USER_ID;
    }

    public static String getUserName(TLRPC.User user) {
        if (user == null || isDeleted(user)) {
            return "Deleted Account";
        }
        String name = ContactsController.formatName(user.first_name, user.last_name);
        if (name.isEmpty() && user.phone != null && !user.phone.isEmpty()) {
            return PhoneFormat.getInstance().format("+" + user.phone);
        }
        return name;
    }
}
