/*
 * Host stand-in: the messaging app's per-account identity (who is logged in). Filled from the
 * seed file's "account" by MessagesController; an account the seed does not name stays logged out.
 */
package org.telegram.messenger;

import org.telegram.tgnet.TLRPC;

public class UserConfig {

    public static final int MAX_ACCOUNT_COUNT = 4;
    public static int selectedAccount;

    private static final UserConfig[] Instance = new UserConfig[MAX_ACCOUNT_COUNT];

    public final int currentAccount;
    private TLRPC.User currentUser;

    public static UserConfig getInstance(int num) {
        synchronized (Instance) {
            if (Instance[num] == null) {
                Instance[num] = new UserConfig(num);
            }
            return Instance[num];
        }
    }

    /** The first logged-in account, or account 0 when none is. */
    public static UserConfig getFirstInstance() {
        for (int a = 0; a < MAX_ACCOUNT_COUNT; a++) {
            if (getInstance(a).isClientActivated()) {
                return getInstance(a);
            }
        }
        return getInstance(0);
    }

    public static boolean isValidAccount(int num) {
        return num >= 0 && num < MAX_ACCOUNT_COUNT && getInstance(num).isClientActivated();
    }

    private UserConfig(int account) {
        currentAccount = account;
    }

    public boolean isClientActivated() {
        return getCurrentUser() != null;
    }

    public long getClientUserId() {
        TLRPC.User user = getCurrentUser();
        return user != null ? user.id : 0;
    }

    public String getClientPhone() {
        TLRPC.User user = getCurrentUser();
        return user != null && user.phone != null ? user.phone : "";
    }

    public TLRPC.User getCurrentUser() {
        MessagesController.getInstance(currentAccount);
        synchronized (this) {
            return currentUser;
        }
    }

    public void setCurrentUser(TLRPC.User user) {
        synchronized (this) {
            currentUser = user;
        }
    }
}
