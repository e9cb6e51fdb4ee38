/*
 * Host stand-in: the messaging app's contact list (the seeded users marked as contacts) and its
 * name formatting.
 */
package org.telegram.messenger;

import org.telegram.tgnet.TLRPC;

import java.util.ArrayList;

public class ContactsController {

    private static final ContactsController[] Instance = new ContactsController[UserConfig.MAX_ACCOUNT_COUNT];

    private final int currentAccount;

    public static ContactsController getInstance(int num) {
        synchronized (Instance) {
            if (Instance[num] == null) {
                Instance[num] = new ContactsController(num);
            }
            return Instance[num];
        }
    }

    private ContactsController(int account) {
        currentAccount = account;
    }

    /** The contacts, sorted by name. */
    public ArrayList<TLRPC.TL_contact> getContacts() {
        // The list is rebuilt on each call from the users marked as contacts, each entry holding
        // only user_id; the host's class returns the list it has loaded.
        ArrayList<TLRPC.User> users = new ArrayList<>();
        for (TLRPC.User user : MessagesController.getInstance(currentAccount).users.values()) {
            if (user.contact && !user.self) {
                users.add(user);
            }
        }
        users.sort((a, b) -> UserObject.getUserName(a).compareToIgnoreCase(UserObject.getUserName(b)));
        ArrayList<TLRPC.TL_contact> contacts = new ArrayList<>();
        for (TLRPC.User user : users) {
            TLRPC.TL_contact contact = new TLRPC.TL_contact();
            contact.user_id = user.id;
            contacts.add(contact);
        }
        return contacts;
    }

    /** "First Last", either part may be null or empty; never null. */
    public static String formatName(String firstName, String lastName) {
        String first = firstName == null ? "" : firstName.trim();
        String last = lastName == null ? "" : lastName.trim();
        if (first.isEmpty() || last.isEmpty()) {
            return first + last;
        }
        return first + " " + last;
    }
}
