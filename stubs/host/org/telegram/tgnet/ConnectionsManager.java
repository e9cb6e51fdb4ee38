/*
 * Host stand-in: the messaging app's connection to its servers. No network: each request is
 * answered by a small local "server" computed from the request and the account's seeded data,
 * on a background queue, and the answer is handed to the callback on the UI thread.
 */
package org.telegram.tgnet;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.DispatchQueue;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.UserConfig;

import java.util.concurrent.atomic.AtomicInteger;

public class ConnectionsManager {

    private static final ConnectionsManager[] Instance = new ConnectionsManager[UserConfig.MAX_ACCOUNT_COUNT];
    private static final DispatchQueue networkQueue = new DispatchQueue("networkQueue");
    private static final AtomicInteger lastRequestToken = new AtomicInteger(1);

    private final int currentAccount;

    public static ConnectionsManager getInstance(int num) {
        synchronized (Instance) {
            if (Instance[num] == null) {
                Instance[num] = new ConnectionsManager(num);
            }
            return Instance[num];
        }
    }

    private ConnectionsManager(int account) {
        currentAccount = account;
    }

    public int sendRequest(TLObject object, RequestDelegate completionBlock) {
        int token = lastRequestToken.getAndIncrement();
        networkQueue.postRunnable(() -> {
            TLRPC.TL_error[] error = new TLRPC.TL_error[1];
            TLObject response = answer(object, error);
            if (completionBlock != null) {
                // The answer reaches the callback on the UI thread here, while the host's network
                // layer calls it on its own network thread; callers that post their work to the UI
                // thread still behave the same.
                AndroidUtilities.runOnUIThread(() -> completionBlock.run(response, error[0]));
            }
        });
        return token;
    }

    /** This stand-in has no push connection to turn on or off. */
    public void setPushConnectionEnabled(boolean value) {
    }

    private TLObject answer(TLObject request, TLRPC.TL_error[] error) {
        if (request instanceof TLRPC.TL_messages_updateDialogFilter) {
            TLRPC.TL_messages_updateDialogFilter req = (TLRPC.TL_messages_updateDialogFilter) request;
            if (req.id <= 0 || req.filter != null && (req.filter.title == null || req.filter.title.trim().isEmpty())) {
                error[0] = error(400, "FILTER_ID_INVALID");
                return null;
            }
            return new TLRPC.TL_boolTrue();
        } else if (request instanceof TLRPC.TL_contacts_resolveUsername) {
            String username = ((TLRPC.TL_contacts_resolveUsername) request).username;
            TLObject found = username == null ? null : MessagesController.getInstance(currentAccount).findByUsername(username);
            if (found == null) {
                error[0] = error(400, "USERNAME_NOT_OCCUPIED");
                return null;
            }
            TLRPC.TL_contacts_resolvedPeer res = new TLRPC.TL_contacts_resolvedPeer();
            if (found instanceof TLRPC.User) {
                res.peer = new TLRPC.TL_peerUser();
                res.peer.user_id = ((TLRPC.User) found).id;
                res.users.add((TLRPC.User) found);
            } else {
                res.peer = new TLRPC.TL_peerChannel();
                res.peer.channel_id = ((TLRPC.Chat) found).id;
                res.chats.add((TLRPC.Chat) found);
            }
            return res;
        }
        // Any request type other than these two gets a 400 METHOD_UNSUPPORTED error here, where
        // the real servers answer many more kinds of request.
        error[0] = error(400, "METHOD_UNSUPPORTED");
        return null;
    }

    private static TLRPC.TL_error error(int code, String text) {
        TLRPC.TL_error error = new TLRPC.TL_error();
        error.code = code;
        error.text = text;
        return error;
    }
}
