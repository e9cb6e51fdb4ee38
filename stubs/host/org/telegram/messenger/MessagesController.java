/*
 * Host stand-in: the messaging app's in-memory account data (users, chats, secret chats, dialogs
 * with their messages, chat folders) for one account. Account 0 is filled once from the seed file
 * (SeedLoader); other accounts stay empty and logged out.
 */
package org.telegram.messenger;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.LongSparseArray;
import android.util.SparseArray;

import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

import ir.bellaFen;

/**
 * Holds one account's users, chats, secret chats, dialogs with their messages, and chat folders in
 * memory, and fills account 0 from SeedLoader on the first getInstance. Unlike the app's own
 * controller, its calls only change this local state and post notifications. Username resolving is
 * the only path that sends a request through ConnectionsManager.
 */
public class MessagesController {

    public static final int DIALOG_FILTER_FLAG_CONTACTS = 1;
    public static final int DIALOG_FILTER_FLAG_NON_CONTACTS = 2;
    public static final int DIALOG_FILTER_FLAG_GROUPS = 4;
    public static final int DIALOG_FILTER_FLAG_CHANNELS = 8;
    public static final int DIALOG_FILTER_FLAG_BOTS = 16;
    public static final int DIALOG_FILTER_FLAG_EXCLUDE_MUTED = 32;
    public static final int DIALOG_FILTER_FLAG_EXCLUDE_READ = 64;

    /** A chat folder: which kinds of chats it shows, plus chats always or never shown. */
    public static class DialogFilter {
        public int id;
        public String name;
        public int flags;
        public int order;
        public int color;
        public boolean title_noanimate;
        public ArrayList<TLRPC.MessageEntity> entities = new ArrayList<>();
        public ArrayList<Long> alwaysShow = new ArrayList<>();
        public ArrayList<Long> neverShow = new ArrayList<>();
        public LongSparseArray<Integer> pinnedDialogs = new LongSparseArray<>();
    }

    /** Finds a user or chat by public username, asking the server when it is not known yet. */
    public class UserNameResolver {
        public void resolve(String username, Utilities.Callback<Long> callback) {
            TLObject cached = getUserOrChat(username);
            if (cached instanceof TLRPC.User && !((TLRPC.User) cached).min) {
                callback.run(((TLRPC.User) cached).id);
                return;
            } else if (cached instanceof TLRPC.Chat && !((TLRPC.Chat) cached).min) {
                callback.run(-((TLRPC.Chat) cached).id);
                return;
            }
            TLRPC.TL_contacts_resolveUsername req = new TLRPC.TL_contacts_resolveUsername();
            req.username = username;
            ConnectionsManager.getInstance(currentAccount).sendRequest(req, (response, error) -> {
                if (!(response instanceof TLRPC.TL_contacts_resolvedPeer)) {
                    callback.run(null);
                    return;
                }
                TLRPC.TL_contacts_resolvedPeer res = (TLRPC.TL_contacts_resolvedPeer) response;
                for (TLRPC.User user : res.users) {
                    user.min = false;
                    putUser(user);
                }
                for (TLRPC.Chat chat : res.chats) {
                    chat.min = false;
                    putChat(chat);
                }
                callback.run(res.peer.user_id != 0 ? res.peer.user_id : -(res.peer.channel_id != 0 ? res.peer.channel_id : res.peer.chat_id));
            });
        }
    }

    private static final MessagesController[] Instance = new MessagesController[UserConfig.MAX_ACCOUNT_COUNT];

    public final int currentAccount;
    public final ConcurrentHashMap<Long, TLRPC.User> users = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<Long, TLRPC.Chat> chats = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<Integer, TLRPC.EncryptedChat> encryptedChats = new ConcurrentHashMap<>();
    public final ArrayList<TLRPC.Dialog> allDialogs = new ArrayList<>();
    public final LongSparseArray<TLRPC.Dialog> dialogs_dict = new LongSparseArray<>();
    /** The last message of each dialog. */
    public final LongSparseArray<MessageObject> dialogMessage = new LongSparseArray<>();
    public ArrayList<DialogFilter> dialogFilters = new ArrayList<>();
    public SparseArray<DialogFilter> dialogFiltersById = new SparseArray<>();

    private final LongSparseArray<ArrayList<MessageObject>> dialogMessages = new LongSparseArray<>();
    private final UserNameResolver userNameResolver = new UserNameResolver();
    private int lastMessageId;

    public static MessagesController getInstance(int num) {
        synchronized (Instance) {
            if (Instance[num] == null) {
                Instance[num] = new MessagesController(num);
                if (num == 0) {
                    // Seed data is loaded only here, inside the lock and only for account 0,
                    // whereas the app fills its controller from cache and server.
                    SeedLoader.load(Instance[num]);
                }
            }
            return Instance[num];
        }
    }

    private MessagesController(int account) {
        currentAccount = account;
    }

    public static SharedPreferences getNotificationsSettings(int account) {
        return ApplicationLoader.applicationContext.getSharedPreferences("Notifications" + account, Context.MODE_PRIVATE);
    }

    public static SharedPreferences getGlobalNotificationsSettings() {
        return ApplicationLoader.applicationContext.getSharedPreferences("Notifications", Context.MODE_PRIVATE);
    }

    public TLRPC.User getUser(Long id) {
        return id == null ? null : users.get(id);
    }

    public TLRPC.Chat getChat(Long id) {
        return id == null ? null : chats.get(id);
    }

    public TLRPC.EncryptedChat getEncryptedChat(Integer id) {
        return id == null ? null : encryptedChats.get(id);
    }

    public void putUser(TLRPC.User user) {
        users.put(user.id, user);
    }

    public void putChat(TLRPC.Chat chat) {
        chats.put(chat.id, chat);
    }

    /** A known user or chat with this public username (min objects included), or null. */
    public TLObject getUserOrChat(String username) {
        if (username == null || username.isEmpty()) {
            return null;
        }
        for (TLRPC.User user : users.values()) {
            if (username.equalsIgnoreCase(user.username)) {
                return user;
            }
        }
        for (TLRPC.Chat chat : chats.values()) {
            if (username.equalsIgnoreCase(chat.username)) {
                return chat;
            }
        }
        return null;
    }

    /** The server side of username resolving (used by the ConnectionsManager stand-in). */
    public TLObject findByUsername(String username) {
        return getUserOrChat(username);
    }

    public UserNameResolver getUserNameResolver() {
        return userNameResolver;
    }

    /** Every dialog of every folder, pinned first, then newest first. */
    public ArrayList<TLRPC.Dialog> getAllDialogs() {
        return allDialogs;
    }

    /** The dialogs of one folder (0 main list, 1 archive), in list order. */
    public ArrayList<TLRPC.Dialog> getDialogs(int folderId) {
        ArrayList<TLRPC.Dialog> result = new ArrayList<>();
        for (TLRPC.Dialog dialog : allDialogs) {
            if (dialog.folder_id == folderId) {
                result.add(dialog);
            }
        }
        return result;
    }

    /** The messages of a dialog, oldest first (a copy). */
    public ArrayList<MessageObject> getDialogMessages(long dialogId) {
        ArrayList<MessageObject> messages = dialogMessages.get(dialogId);
        return messages == null ? new ArrayList<>() : new ArrayList<>(messages);
    }

    public boolean isDialogMuted(long dialogId, long topicId) {
        TLRPC.Dialog dialog = dialogs_dict.get(dialogId);
        // Muting is read only from the dialog's notify_settings here, while the app checks the
        // per-dialog notification preferences; topicId is ignored.
        return dialog != null && dialog.notify_settings != null && dialog.notify_settings.mute_until > System.currentTimeMillis() / 1000;
    }

    public long getSendPaidMessagesStars(long dialogId) {
        if (DialogObject.isUserDialog(dialogId)) {
            TLRPC.User user = getUser(dialogId);
            return user == null ? 0 : user.send_paid_messages_stars;
        } else if (DialogObject.isChatDialog(dialogId)) {
            TLRPC.Chat chat = getChat(-dialogId);
            return chat == null ? 0 : chat.send_paid_messages_stars;
        }
        return 0;
    }

    public boolean isForum(long dialogId) {
        TLRPC.Chat chat = DialogObject.isChatDialog(dialogId) ? getChat(-dialogId) : null;
        return chat != null && chat.forum;
    }

    /** Channel direct-message forums do not exist in this stand-in. */
    public boolean isMonoForumWithManageRights(long dialogId) {
        return false;
    }

    public void markAllTopicsAsRead(long dialogId) {
        TLRPC.Dialog dialog = dialogs_dict.get(dialogId);
        if (dialog != null) {
            markDialogAsRead(dialogId, dialog.top_message, dialog.top_message, dialog.last_message_date, false, 0, 0, true, 0);
        }
    }

    public void markMentionsAsRead(long dialogId, long topicId) {
        TLRPC.Dialog dialog = dialogs_dict.get(dialogId);
        if (dialog == null) {
            return;
        }
        dialog.unread_mentions_count = 0;
        NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.dialogsNeedReload);
    }

    /** Marks incoming messages up to maxPositiveId (or maxDate) read and recounts the dialog's unread. */
    public void markDialogAsRead(long dialogId, int maxPositiveId, int maxNegativeId, int maxDate, boolean popup, int threadId, int countDiff, boolean readNow, int scheduledCount) {
        // Reading is local here: no read request goes to the server as in the app, and popup,
        // threadId, countDiff, readNow and scheduledCount are ignored.
        TLRPC.Dialog dialog = dialogs_dict.get(dialogId);
        if (dialog == null) {
            return;
        }
        int unread = 0;
        int mentions = 0;
        for (MessageObject message : getDialogMessages(dialogId)) {
            TLRPC.Message owner = message.messageOwner;
            if (!owner.out && owner.unread && (owner.id <= maxPositiveId || owner.date <= maxDate)) {
                owner.unread = false;
            }
            if (!owner.out && owner.unread) {
                unread++;
                if (owner.mentioned) {
                    mentions++;
                }
            }
        }
        dialog.unread_count = unread;
        dialog.unread_mentions_count = Math.min(dialog.unread_mentions_count, mentions);
        dialog.unread_mark = false;
        NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.messagesRead, dialogId, maxPositiveId);
        NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.dialogsNeedReload);
    }

    /** Dialogs are held in memory already; this reports them as loaded. */
    public void loadDialogs(int folderId, int offset, int count, boolean fromCache) {
        // All four arguments are ignored; the reload notice is only posted from the stage queue,
        // where the app would page dialogs in from cache or server.
        Utilities.stageQueue.postRunnable(() -> NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.dialogsNeedReload));
    }

    /**
     * The periodic status update: the own user goes online, unless the add-on's ghost mode is on,
     * in which case no online status is sent and the user shows as offline.
     */
    public void updateTimerProc() {
        TLRPC.User self = UserConfig.getInstance(currentAccount).getCurrentUser();
        if (self == null) {
            return;
        }
        boolean ghost = false;
        try {
            ghost = bellaFen.getOption(bellaFen.ghostMode);
        } catch (Throwable e) {
            FileLog.e(e);
        }
        // Only the local user object changes; no status request is made, unlike the app.
        self.status = ghost ? new TLRPC.TL_userStatusOffline() : new TLRPC.TL_userStatusOnline();
        NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.updateInterfaces, 0);
    }

    /** Adds a user to a group or channel; for the own user this joins it and shows its dialog. */
    public void addUserToChat(long chatId, TLRPC.User user, int forwardCount, String botHash, Object fragment, Runnable onFinishRunnable) {
        // Membership changes are local only: forwardCount, botHash and fragment are ignored, and
        // no invite or join request is sent as the app would.
        TLRPC.Chat chat = getChat(chatId);
        if (chat == null || user == null) {
            return;
        }
        if (UserObject.isUserSelf(user)) {
            if (chat.left) {
                chat.left = false;
                chat.participants_count++;
            }
            if (dialogs_dict.get(-chatId) == null) {
                TLRPC.TL_dialog dialog = new TLRPC.TL_dialog();
                dialog.id = -chatId;
                dialog.last_message_date = (int) (System.currentTimeMillis() / 1000);
                putDialog(dialog);
            }
            sortDialogs();
        } else {
            chat.participants_count++;
        }
        NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.updateInterfaces, 0);
        NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.dialogsNeedReload);
        if (onFinishRunnable != null) {
            AndroidUtilities.runOnUIThread(onFinishRunnable);
        }
    }

    public void addFilter(DialogFilter filter, boolean atBegin) {
        DialogFilter old = dialogFiltersById.get(filter.id);
        if (old != null) {
            dialogFilters.remove(old);
        }
        if (atBegin) {
            dialogFilters.add(0, filter);
        } else {
            dialogFilters.add(filter);
        }
        for (int i = 0; i < dialogFilters.size(); i++) {
            dialogFilters.get(i).order = i;
        }
        dialogFiltersById.put(filter.id, filter);
    }

    public void removeFilter(DialogFilter filter) {
        dialogFilters.remove(filter);
        dialogFiltersById.remove(filter.id);
        NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.dialogFiltersUpdated);
    }

    void putDialog(TLRPC.Dialog dialog) {
        if (dialogs_dict.get(dialog.id) == null) {
            allDialogs.add(dialog);
        }
        dialogs_dict.put(dialog.id, dialog);
    }

    /** Pinned dialogs first, then by last message date, newest first. */
    void sortDialogs() {
        allDialogs.sort((a, b) -> a.pinned != b.pinned ? (a.pinned ? -1 : 1) : Integer.compare(b.last_message_date, a.last_message_date));
    }

    int getNewMessageId() {
        return ++lastMessageId;
    }

    /** Appends messages to a dialog (creating it when missing) and updates its last message. */
    void addMessages(long dialogId, ArrayList<MessageObject> messages, boolean notify) {
        if (messages.isEmpty()) {
            return;
        }
        ArrayList<MessageObject> list = dialogMessages.get(dialogId);
        if (list == null) {
            dialogMessages.put(dialogId, list = new ArrayList<>());
        }
        list.addAll(messages);
        for (MessageObject message : messages) {
            lastMessageId = Math.max(lastMessageId, message.getId());
        }
        MessageObject last = messages.get(messages.size() - 1);
        TLRPC.Dialog dialog = dialogs_dict.get(dialogId);
        if (dialog == null) {
            dialog = new TLRPC.TL_dialog();
            dialog.id = dialogId;
            putDialog(dialog);
        }
        dialog.top_message = last.getId();
        dialog.last_message_date = last.messageOwner.date;
        dialogMessage.put(dialogId, last);
        if (notify) {
            sortDialogs();
            NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.didReceiveNewMessages, dialogId, messages, false);
            NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.dialogsNeedReload);
        }
    }
}
