/*
 * Host stand-in: the messaging app's folder editor, of which this project calls only
 * saveFilterToServer. Plain, written from this project's callers.
 */
package org.telegram.ui;

import android.util.LongSparseArray;

import java.util.ArrayList;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.MessagesStorage;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.BaseFragment;

public class FilterCreateActivity {

    /** Sends the folder to the server; once it is saved there, keeps it in the account and calls onFinish. */
    public static void saveFilterToServer(MessagesController.DialogFilter filter, int newFilterFlags, String newFilterName,
                                          ArrayList<TLRPC.MessageEntity> newFilterNameEntities, boolean newFilterNameNoAnimate,
                                          int newFilterColor, ArrayList<Long> newAlwaysShow, ArrayList<Long> newNeverShow,
                                          LongSparseArray<Integer> newPinned, boolean newFilter, boolean atBegin,
                                          boolean hasUserChanged, boolean resetUnreadCounter, boolean progress,
                                          BaseFragment fragment, Runnable onFinish) {
        int account = fragment.getCurrentAccount();
        // Only the flags, the name, the always and never lists, newFilter and atBegin are used.
        // Entities, color, pinned chats and the progress flag are ignored, whereas the real editor
        // also sends pinned chats and color.
        TLRPC.TL_messages_updateDialogFilter req = new TLRPC.TL_messages_updateDialogFilter();
        req.id = filter.id;
        TLRPC.TL_dialogFilter serverFilter = new TLRPC.TL_dialogFilter();
        serverFilter.id = filter.id;
        serverFilter.title = newFilterName;
        serverFilter.flags = newFilterFlags;
        serverFilter.include_peers.addAll(newAlwaysShow);
        serverFilter.exclude_peers.addAll(newNeverShow);
        req.filter = serverFilter;
        ConnectionsManager.getInstance(account).sendRequest(req, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
            if (error == null) {
                filter.flags = newFilterFlags;
                filter.name = newFilterName;
                if (newFilter) {
                    MessagesController.getInstance(account).addFilter(filter, atBegin);
                }
                MessagesStorage.getInstance(account).saveDialogFilter(filter, atBegin, true);
            }
            if (onFinish != null) {
                onFinish.run();
            }
        }));
    }
}
