/*
 * Host stand-in: the messaging app's chat screen. It lists the chat's messages (each row carries
 * bellaFen.getAccessibilityMessageText, its emoji replaced by their labels, as its description;
 * voice notes have a player with play/pause and the add-on's speed picker), has the message field
 * with send, scrolls to the marked message, and gives the hooks that this add-on's operations
 * call. A long press on a message opens its menu: a few of the host's own options (reply, copy,
 * copy link, forward, delete) and this add-on's mark and assistant options, passed through the
 * add-on's CustomizeMenuSettings.orderMenu. Plain, written from this project's callers.
 */
package org.telegram.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.concurrent.FutureTask;

import ir.bellaFen;
import ir.bellaFenEmoji;
import ir.tordabex.AssistantAsk;
import ir.tordabex.AssistantDescribe;
import ir.tordabex.AssistantOcr;
import ir.tordabex.AssistantTextSummary;
import ir.tordabex.AssistantVoice;
import ir.velverex.CustomizeMenuSettings;
import ir.velverex.MediaSettings;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ChatObject;
import org.telegram.messenger.DialogObject;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MediaController;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.MessagesStorage;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.messenger.SendMessagesHelper;
import org.telegram.messenger.Utilities;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.ActionBarMenuItem;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.RecyclerListView;

public class ChatActivity extends BaseFragment implements NotificationCenter.NotificationCenterDelegate {

    // Message menu options of this add-on; distinct from the host's own option numbers (0-31, 100, 102).
    public static final int OPTION_Reaction = 200;
    public static final int OPTION_CommentsCount = 201;
    public static final int OPTION_OpenMessage = 202;
    public static final int OPTION_ForwardNoQuote = 203;
    public static final int OPTION_multiForward = 204;
    public static final int OPTION_SaveToSavedMessages = 205;
    public static final int OPTION_ForwardHere = 206;
    public static final int OPTION_MarkMessage = 207;
    public static final int OPTION_Show = 208;
    public static final int OPTION_ForwardedName = 209;
    public static final int OPTION_inReply = 210;
    public static final int OPTION_playInReplay = 211;
    public static final int OPTION_BotButtons = 212;
    public static final int OPTION_PollButtons = 213;
    public static final int OPTION_ViaBot = 214;
    public static final int OPTION_AccDescrQuizExplanation = 215;
    public static final int OPTION_subInstantView = 216;
    public static final int OPTION_Links = 217;
    public static final int OPTION_Download = 218;
    public static final int OPTION_Open = 219;
    public static final int OPTION_inline_video_play = 220;
    public static final int OPTION_seek = 221;
    public static final int OPTION_Select = 222;
    public static final int OPTION_TranscribeVoice = 223;
    public static final int OPTION_ExtractImageText = 224;
    public static final int OPTION_AssistantVoiceText = 225;
    public static final int OPTION_AssistantDescribeImage = 226;
    public static final int OPTION_AssistantSummarizeVoice = 227;
    public static final int OPTION_AssistantAskMessage = 228;
    public static final int OPTION_AssistantSummarizeText = 229;

    private long dialogId;
    private final ArrayList<MessageObject> messages = new ArrayList<>();
    private final ArrayList<MessageObject> shown = new ArrayList<>();
    private final LinkedHashSet<Integer> selected = new LinkedHashSet<>();
    private String searchQuery = "";
    private RecyclerListView listView;
    private EditText messageField;
    private TextView replyView;
    private MessageObject replyingTo;
    private ActionBarMenuItem searchItem;

    public ChatActivity(Bundle args) {
        super(args);
    }

    @Override
    public boolean onFragmentCreate() {
        if (arguments.containsKey("user_id")) {
            dialogId = arguments.getLong("user_id");
        } else if (arguments.containsKey("chat_id")) {
            dialogId = -arguments.getLong("chat_id");
        } else if (arguments.containsKey("enc_id")) {
            dialogId = DialogObject.makeEncryptedDialogId(arguments.getInt("enc_id"));
        } else {
            return false;
        }
        messages.addAll(getMessagesController().getDialogMessages(dialogId));
        getNotificationCenter().addObserver(this, NotificationCenter.didReceiveNewMessages);
        getNotificationCenter().addObserver(this, NotificationCenter.messagePlayingDidStart);
        getNotificationCenter().addObserver(this, NotificationCenter.messagePlayingPlayStateChanged);
        getNotificationCenter().addObserver(this, NotificationCenter.messagePlayingDidReset);
        return super.onFragmentCreate();
    }

    @Override
    public void onFragmentDestroy() {
        super.onFragmentDestroy();
        getNotificationCenter().removeObserver(this, NotificationCenter.didReceiveNewMessages);
        getNotificationCenter().removeObserver(this, NotificationCenter.messagePlayingDidStart);
        getNotificationCenter().removeObserver(this, NotificationCenter.messagePlayingPlayStateChanged);
        getNotificationCenter().removeObserver(this, NotificationCenter.messagePlayingDidReset);
    }

    public long getDialogId() {
        return dialogId;
    }

    private String title() {
        TLObject peer;
        if (DialogObject.isUserDialog(dialogId)) {
            if (dialogId == getUserConfig().getClientUserId()) {
                return LocaleController.getString(R.string.SavedMessages);
            }
            peer = getMessagesController().getUser(dialogId);
        } else if (DialogObject.isChatDialog(dialogId)) {
            peer = getMessagesController().getChat(-dialogId);
        } else {
            TLRPC.EncryptedChat encryptedChat = getMessagesController().getEncryptedChat(DialogObject.getEncryptedChatId(dialogId));
            peer = encryptedChat == null ? null : getMessagesController().getUser(encryptedChat.user_id);
        }
        return DialogObject.getDialogTitle(peer);
    }

    @Override
    public View createView(Context context) {
        actionBar.setBackButtonImage(R.drawable.ic_ab_back);
        actionBar.setTitle(title());
        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
            @Override
            public void onItemClick(int id) {
                if (id == -1) {
                    finishFragment();
                }
            }
        });
        searchItem = actionBar.createMenu().addItem(0, R.drawable.outline_header_search).setIsSearchField(true)
                .setActionBarMenuItemSearchListener(new ActionBarMenuItem.ActionBarMenuItemSearchListener() {
                    @Override
                    public void onSearchCollapse() {
                        searchQuery = "";
                        update();
                    }

                    @Override
                    public void onTextChanged(EditText editText) {
                        searchQuery = editText.getText().toString();
                        update();
                    }
                });
        searchItem.setContentDescription(LocaleController.getString(R.string.Search));

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundGray));
        listView = new RecyclerListView(context);
        listView.setLayoutManager(new LinearLayoutManager(context));
        listView.setAdapter(new RecyclerListView.SelectionAdapter() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                TextView view = new TextView(parent.getContext());
                view.setTextSize(16);
                view.setPadding(AndroidUtilities.dp(12), AndroidUtilities.dp(8), AndroidUtilities.dp(12), AndroidUtilities.dp(8));
                RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT);
                params.setMargins(AndroidUtilities.dp(8), AndroidUtilities.dp(4), AndroidUtilities.dp(8), AndroidUtilities.dp(4));
                view.setLayoutParams(params);
                if (viewType == 1) {
                    // A voice note: the message, then its player (play/pause, speed).
                    LinearLayout row = new LinearLayout(parent.getContext());
                    row.setOrientation(LinearLayout.VERTICAL);
                    row.setLayoutParams(params);
                    row.addView(view, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
                    LinearLayout player = new LinearLayout(parent.getContext());
                    for (int i = 0; i < 2; i++) {
                        TextView button = new TextView(parent.getContext());
                        button.setTextSize(16);
                        button.setPadding(AndroidUtilities.dp(12), AndroidUtilities.dp(8), AndroidUtilities.dp(12), AndroidUtilities.dp(8));
                        player.addView(button);
                    }
                    row.addView(player);
                    return new RecyclerListView.Holder(row);
                }
                return new RecyclerListView.Holder(view);
            }

            @Override
            public int getItemViewType(int position) {
                return shown.get(position).isVoice() ? 1 : 0;
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                if (holder.itemView instanceof TextView) {
                    bind((TextView) holder.itemView, shown.get(position));
                } else {
                    bind((TextView) ((ViewGroup) holder.itemView).getChildAt(0), shown.get(position));
                    bindPlayer((ViewGroup) ((ViewGroup) holder.itemView).getChildAt(1), shown.get(position));
                }
            }

            @Override
            public int getItemCount() {
                return shown.size();
            }
        });
        listView.setOnItemLongClickListener((view, position) -> {
            createMenu(shown.get(position));
            return true;
        });
        layout.addView(listView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 0, 1f));

        replyView = new TextView(context);
        replyView.setPadding(AndroidUtilities.dp(12), AndroidUtilities.dp(4), AndroidUtilities.dp(12), AndroidUtilities.dp(4));
        replyView.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite));
        replyView.setVisibility(View.GONE);
        replyView.setOnClickListener(v -> setReply(null));
        layout.addView(replyView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));

        LinearLayout bottom = new LinearLayout(context);
        bottom.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite));
        messageField = new EditText(context);
        messageField.setHint("Message");
        bottom.addView(messageField, LayoutHelper.createLinear(0, LayoutHelper.WRAP_CONTENT, 1f, Gravity.CENTER_VERTICAL));
        ImageView send = new ImageView(context);
        send.setImageResource(R.drawable.ic_send);
        send.setScaleType(ImageView.ScaleType.CENTER);
        send.setContentDescription("Send");
        send.setOnClickListener(v -> sendMessage());
        bottom.addView(send, LayoutHelper.createLinear(48, 48, Gravity.CENTER_VERTICAL));
        layout.addView(bottom, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
        fragmentView = layout;

        if (arguments.containsKey("start_text")) {
            messageField.setText(arguments.getString("start_text"));
            messageField.requestFocus();
        }
        update();
        long marked = bellaFen.getMarkedMessage(currentAccount, dialogId);
        int scrollTo = arguments.getInt("message_id", marked != Long.MAX_VALUE ? (int) marked : 0);
        if (scrollTo != 0) {
            scrollToMessageId(scrollTo, 0, true, 0, true, 0);
        } else if (!shown.isEmpty()) {
            listView.scrollToPosition(shown.size() - 1);
        }
        return fragmentView;
    }

    private void bind(TextView view, MessageObject message) {
        CharSequence content = getMessageContent(message, 0, true);
        view.setText(TextUtils.isEmpty(content) ? bellaFen.getAccessibilityMessageText(message) : content);
        view.setContentDescription(bellaFenEmoji.replaceBellaFenEmoji(bellaFen.getAccessibilityMessageText(message), message.isOut()));
        view.setBackground(Theme.createRoundRectDrawable(AndroidUtilities.dp(12), Theme.getColor(message.isOut() ? Theme.key_chat_outBubble : Theme.key_chat_inBubble)));
        view.setTextColor(Theme.getColor(message.isOut() ? Theme.key_chat_messageTextOut : Theme.key_chat_messageTextIn));
        view.setSelected(selected.contains(message.getId()));
    }

    private void bindPlayer(ViewGroup player, MessageObject message) {
        MediaController controller = MediaController.getInstance();
        TextView play = (TextView) player.getChildAt(0);
        play.setText(controller.isPlayingMessage(message) ? "Pause" : "Play");
        play.setOnClickListener(v -> {
            if (controller.isPlayingMessage(message)) {
                controller.pauseMessage(message);
            } else {
                controller.playMessage(message);
            }
        });
        TextView speed = (TextView) player.getChildAt(1);
        speed.setText(String.format(Locale.ROOT, "Speed %.1fx", controller.getPlaybackSpeed(false)));
        speed.setOnClickListener(v -> MediaSettings.changeVoiceSpeed(this, voiceSpeed -> {
            controller.setPlaybackSpeed(false, voiceSpeed);
            update();
        }));
    }

    /**
     * Search here only filters the loaded messages by a case-insensitive substring of their text,
     * while the app's chat search asks the server and steps through the results one at a time.
     */
    private void update() {
        shown.clear();
        for (MessageObject message : messages) {
            if (searchQuery.isEmpty() || String.valueOf(message.messageText).toLowerCase(Locale.ROOT).contains(searchQuery.toLowerCase(Locale.ROOT))) {
                shown.add(message);
            }
        }
        if (listView != null) {
            listView.getAdapter().notifyDataSetChanged();
        }
    }

    private void sendMessage() {
        String text = messageField.getText().toString().trim();
        if (text.isEmpty()) {
            return;
        }
        SendMessagesHelper.SendMessageParams params = SendMessagesHelper.SendMessageParams.of(text, dialogId);
        params.replyToMsg = replyingTo;
        SendMessagesHelper.getInstance(currentAccount).sendMessage(params);
        messageField.setText("");
        setReply(null);
    }

    private void setReply(MessageObject message) {
        replyingTo = message;
        replyView.setText(message == null ? "" : LocaleController.getString(R.string.Reply) + ": " + bellaFen.getAccessibilityMessageText(message));
        replyView.setVisibility(message == null ? View.GONE : View.VISIBLE);
        if (message != null) {
            messageField.requestFocus();
        }
    }

    // ---- the message menu

    private static void addOption(ArrayList<Integer> options, ArrayList<CharSequence> items, ArrayList<Integer> icons, int option, int label, int icon) {
        options.add(option);
        items.add(LocaleController.getString(label));
        icons.add(icon);
    }

    /** The options that apply to the message, in the host's order, then as the add-on's menu settings order them. */
    private void createMenu(MessageObject message) {
        if (getParentActivity() == null) {
            return;
        }
        TLRPC.Chat chat = DialogObject.isChatDialog(dialogId) ? getMessagesController().getChat(-dialogId) : null;
        ArrayList<Integer> options = new ArrayList<>();
        ArrayList<CharSequence> items = new ArrayList<>();
        ArrayList<Integer> icons = new ArrayList<>();
        if (chat == null || ChatObject.canSendMessages(chat)) {
            addOption(options, items, icons, 8, R.string.Reply, R.drawable.ic_againinline);
        }
        if (!TextUtils.isEmpty(message.messageOwner.message)) {
            addOption(options, items, icons, 3, R.string.Copy, R.drawable.msg_text_outlined);
        }
        if (ChatObject.isChannel(chat)) {
            addOption(options, items, icons, 22, R.string.CopyLink, R.drawable.msg_text_outlined);
        }
        if (message.canForwardMessage()) {
            addOption(options, items, icons, 2, R.string.Forward, R.drawable.ic_send);
        }
        addOption(options, items, icons, OPTION_MarkMessage, R.string.MarkMessage, R.drawable.msg_markunread);
        if (AssistantOcr.isEnabled() && AssistantOcr.supports(message)) {
            addOption(options, items, icons, OPTION_ExtractImageText, R.string.AssistantExtractText, R.drawable.msg_text_outlined);
        }
        if (AssistantDescribe.isEnabled() && AssistantDescribe.supports(message)) {
            addOption(options, items, icons, OPTION_AssistantDescribeImage, R.string.AssistantDescribeImage, R.drawable.msg_media);
        }
        if (AssistantVoice.isEnabled() && AssistantVoice.supports(message)) {
            addOption(options, items, icons, OPTION_AssistantVoiceText, R.string.AssistantVoiceToText, R.drawable.msg_text_outlined);
        }
        if (AssistantVoice.isSummaryEnabled() && AssistantVoice.supports(message)) {
            addOption(options, items, icons, OPTION_AssistantSummarizeVoice, R.string.AssistantSummarizeVoice, R.drawable.msg_text_outlined);
        }
        if (AssistantTextSummary.isEnabled() && AssistantTextSummary.supports(message)) {
            addOption(options, items, icons, OPTION_AssistantSummarizeText, R.string.AssistantSummarizeText, R.drawable.msg_text_outlined);
        }
        if (AssistantAsk.isEnabled() && AssistantAsk.supports(message)) {
            addOption(options, items, icons, OPTION_AssistantAskMessage, R.string.AssistantAskMessage, R.drawable.settings_ask);
        }
        addOption(options, items, icons, 1, R.string.Delete, R.drawable.msg_delete);
        CustomizeMenuSettings.orderMenu(options, items, icons);
        if (options.isEmpty()) {
            return;
        }
        showDialog(new AlertDialog.Builder(getParentActivity(), getResourceProvider())
                .setItems(items.toArray(new CharSequence[0]), (dialog, which) -> processSelectedOption(options.get(which), message))
                .create());
    }

    private void processSelectedOption(int option, MessageObject message) {
        Activity activity = getParentActivity();
        switch (option) {
            case 8:
                setReply(message);
                break;
            case 3:
                AndroidUtilities.addToClipboard(message.messageOwner.message);
                break;
            case 22: {
                TLRPC.Chat chat = getMessagesController().getChat(-dialogId);
                AndroidUtilities.addToClipboard(TextUtils.isEmpty(chat.username)
                        ? "tg://privatepost?channel=" + chat.id + "&post=" + message.getId()
                        : "tg://resolve?domain=" + chat.username + "&post=" + message.getId());
                break;
            }
            case 2: {
                Bundle args = new Bundle();
                args.putBoolean("onlySelect", true);
                args.putInt("dialogsType", 3);
                DialogsActivity picker = new DialogsActivity(args);
                picker.setDelegate((fragment, dids, text, param, notify, scheduleDate, scheduleExtra, topicsFragment) -> {
                    ArrayList<MessageObject> list = new ArrayList<>();
                    list.add(message);
                    for (MessagesStorage.TopicKey key : dids) {
                        SendMessagesHelper.getInstance(currentAccount).forwardMessages(list, key.dialogId, false);
                    }
                    fragment.finishFragment();
                    return true;
                });
                presentFragment(picker);
                break;
            }
            // Delete only drops the message from this screen's list, with no confirmation and no
            // request to delete it, unlike the app, which asks first and deletes it through its
            // messages controller.
            case 1:
                messages.remove(message);
                selected.remove(message.getId());
                update();
                break;
            case OPTION_MarkMessage:
                bellaFen.setMarkedMessage(currentAccount, dialogId, message.getId());
                break;
            case OPTION_ExtractImageText:
                AssistantOcr.extract(activity, currentAccount, message, getResourceProvider());
                break;
            case OPTION_AssistantDescribeImage:
                AssistantDescribe.describe(activity, currentAccount, message, getResourceProvider());
                break;
            case OPTION_AssistantVoiceText:
                AssistantVoice.transcribe(activity, currentAccount, message, getResourceProvider());
                break;
            case OPTION_AssistantSummarizeVoice:
                AssistantVoice.summarize(activity, currentAccount, message, getResourceProvider());
                break;
            case OPTION_AssistantSummarizeText:
                AssistantTextSummary.summarize(activity, message, getResourceProvider());
                break;
            case OPTION_AssistantAskMessage:
                AssistantAsk.ask(activity, currentAccount, message, getResourceProvider());
                break;
        }
    }

    @Override
    public void didReceivedNotification(int id, int account, Object... args) {
        if (id == NotificationCenter.didReceiveNewMessages && (Long) args[0] == dialogId) {
            @SuppressWarnings("unchecked")
            ArrayList<MessageObject> arrived = (ArrayList<MessageObject>) args[1];
            messages.addAll(arrived);
            update();
            if (listView != null && !shown.isEmpty()) {
                listView.scrollToPosition(shown.size() - 1);
            }
        } else if (id == NotificationCenter.messagePlayingDidStart || id == NotificationCenter.messagePlayingPlayStateChanged || id == NotificationCenter.messagePlayingDidReset) {
            update();
        }
    }

    /** The message's own text (its caption for media), with the sender's name first in groups when asked. */
    public static CharSequence getMessageContent(MessageObject message, int previousUid, boolean name) {
        CharSequence text = message.messageText == null ? "" : message.messageText;
        if (name && !message.isOut() && DialogObject.isChatDialog(message.getDialogId()) && text.length() > 0) {
            TLRPC.User user = org.telegram.messenger.MessagesController.getInstance(message.currentAccount).getUser(message.getFromChatId());
            if (user != null) {
                text = bellaFen.userGetName(user) + ": " + text;
            }
        }
        return text;
    }

    // ---- hooks for this add-on's assistant operations; each runs on the UI thread

    private static <T> T onUiThread(java.util.concurrent.Callable<T> callable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            try {
                return callable.call();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        FutureTask<T> task = new FutureTask<>(callable);
        AndroidUtilities.runOnUIThread(task);
        try {
            return task.get();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private MessageObject find(int messageId) {
        for (MessageObject message : messages) {
            if (message.getId() == messageId) {
                return message;
            }
        }
        return null;
    }

    /** A copy, since callers sort it. */
    public ArrayList<MessageObject> getAssistantLoadedMessages() {
        return onUiThread(() -> new ArrayList<>(messages));
    }

    public boolean isAssistantMessageSelected(int messageId) {
        return onUiThread(() -> selected.contains(messageId));
    }

    public boolean isAssistantMessageSelectable(int messageId) {
        return onUiThread(() -> find(messageId) != null);
    }

    public void selectAssistantMessage(int messageId, Utilities.Callback<Boolean> callback) {
        AndroidUtilities.runOnUIThread(() -> {
            boolean ok = find(messageId) != null && fragmentView != null;
            if (ok) {
                selected.add(messageId);
                update();
            }
            callback.run(ok);
        });
    }

    public boolean deselectAssistantMessage(int messageId) {
        return onUiThread(() -> {
            boolean removed = selected.remove(messageId);
            update();
            return removed;
        });
    }

    public void clearSelectionMode() {
        onUiThread(() -> {
            selected.clear();
            update();
            return null;
        });
    }

    public boolean isPeerNoForwards() {
        return onUiThread(() -> {
            TLRPC.Chat chat = DialogObject.isChatDialog(dialogId) ? getMessagesController().getChat(-dialogId) : null;
            return chat != null && chat.noforwards;
        });
    }

    /** -1 nothing selected, -2 a selected message cannot be forwarded, -3 the destination refused, else the count. */
    public int forwardAssistantSelection(long toDialogId, boolean withoutQuote) {
        return onUiThread(() -> {
            if (selected.isEmpty()) {
                return -1;
            }
            ArrayList<MessageObject> list = new ArrayList<>();
            for (int id : selected) {
                MessageObject message = find(id);
                if (message == null || message.messageOwner.noforwards || !message.canForwardMessage()) {
                    return -2;
                }
                list.add(message);
            }
            // Forwarded in chat order, whatever the order they were selected in.
            list.sort((a, b) -> Integer.compare(a.getId(), b.getId()));
            int count = SendMessagesHelper.getInstance(currentAccount).forwardMessages(list, toDialogId, withoutQuote);
            if (count <= 0) {
                return -3;
            }
            selected.clear();
            update();
            return count;
        });
    }

    /**
     * Always null in this stub, while the app returns the thread's root message when the chat is
     * opened as a thread or comments view.
     */
    public MessageObject getThreadMessage() {
        return null;
    }

    /**
     * Only scrolls to a message already in the shown list and ignores the other arguments, while
     * the app also loads the message when it is not loaded and highlights it.
     */
    public void scrollToMessageId(int id, int fromMessageId, boolean select, int loadIndex, boolean forceScroll, int forcePinnedMessageId) {
        AndroidUtilities.runOnUIThread(() -> {
            for (int i = 0; i < shown.size(); i++) {
                if (shown.get(i).getId() == id && listView != null) {
                    listView.scrollToPosition(i);
                    return;
                }
            }
        });
    }

    public void openSearchWithText(String text) {
        AndroidUtilities.runOnUIThread(() -> {
            if (searchItem != null) {
                searchItem.performClick();
                searchItem.getSearchField().setText(text);
            }
        });
    }
}
