/*
 * Shows one assistant chat as a scrolling list of message bubbles, with an input bar for follow-up
 * questions and, when a media file is on record, an extra first row for a photo or a voice clip.
 * The messages list is the only source the adapter reads, and each text is also handed to
 * AssistantChat.remember so the chat keeps its own copy. A question goes from send through ask to
 * chat.send, and the chat's listener then calls setPending, showResolved or showFailed, which
 * rewrite the latest pending placeholder in place and move accessibility focus to it. The listener
 * is attached in onFragmentCreate only when the accessibility option is on, and it is detached and
 * the chat closed in onFragmentDestroy.
 */
package ir.tordabex;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;

import ir.bellaFen;
import ir.bellaFenPrompts;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.messenger.Utilities;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.EditTextBoldCursor;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.RecyclerListView;
import org.telegram.ui.LaunchActivity;
import org.telegram.ui.PhotoViewer;

public class AssistantConversation extends BaseFragment {
    /**
     * Pattern passed to bellaFen.vibrate through arrived, which runs when an assistant message is
     * added or a placeholder is replaced with its final text.
     */
    private static final long[] ARRIVAL_VIBRATION = {0, 70, 90, 70};

    private final AssistantChat chat;
    /**
     * Rows in display order; the adapter shows them one position later when a media row exists, so
     * every index must go through listPosition or messageIndex.
     */
    private final List<Message> messages = new ArrayList<>();
    private String shownTitle;
    /**
     * Index into messages of the row that focusRow should focus; -1 means none, and it is set
     * whenever an assistant row is added, resolved or failed.
     */
    private int focusIndex = -1;
    /**
     * Set once mediaFile has looked up the record, so the file check runs a single time per
     * fragment and its result stays cached in media.
     */
    private boolean mediaResolved;
    private File media;
    private androidx.recyclerview.widget.RecyclerView.Adapter adapter;

    /**
     * Package-private so the listener can clear it; while true, send does nothing and the input,
     * send button and prompts button are disabled or hidden.
     */
    boolean waitingForAnswer;
    /**
     * Built when the fragment is constructed, but only attached to the chat in onFragmentCreate.
     */
    private final AssistantChat.Listener chatListener = new AssistantConversationListener(this);
    private android.view.View inputBar;
    private EditTextBoldCursor input;
    private android.widget.ImageView promptsButton;

    private AssistantConversation(AssistantChat chat, String title) {
        this.chat = chat;
        this.shownTitle = title;
    }

    /**
     * Rebuilds a saved conversation: every stored entry becomes a finished row, then one trailing
     * row shows either a running request or a failed one that can be retried. Returns null for a
     * null record or when presentation is refused.
     */
    public static AssistantConversation restore(Activity parent, AssistantConversationStore.Record record, Theme.ResourcesProvider resourcesProvider) {
        if (record == null) {
            return null;
        }
        AssistantChat chat = AssistantChat.restore(record, resourcesProvider);
        AssistantConversation conversation = new AssistantConversation(chat, record.title);
        // The restored chat's own record is preferred, so its entries and pendingQuestion are
        // used; the given record only fills in when the chat has none.
        AssistantConversationStore.Record saved = chat.getRecord() != null ? chat.getRecord() : record;
        for (AssistantConversationStore.Entry entry : saved.messages) {
            conversation.messages.add(new Message(entry.fromUser, entry.text, false));
        }
        // A request still in flight gets a pending placeholder and blocks input until the listener
        // answers or fails.
        if (chat.isPending()) {
            conversation.messages.add(new Message(false, bellaFen.getString(R.string.AssistantAsking), true));
            conversation.waitingForAnswer = true;
        } else if (!TextUtils.isEmpty(saved.pendingQuestion)) {
            Message broken = new Message(false, bellaFen.getString(R.string.AssistantAskFailed), false);
            broken.retryPendingText = bellaFen.getString(R.string.AssistantAsking);
            // Copied into a local so the lambda captures the string rather than the record.
            String question = saved.pendingQuestion;
            broken.retry = () -> conversation.ask(question);
            conversation.messages.add(broken);
        }
        return present(parent, conversation);
    }

    /**
     * Opens a new conversation for an existing chat; returns null when there is no activity or the
     * fragment could not be shown.
     */
    public static AssistantConversation open(Activity parent, AssistantChat chat, String title) {
        if (parent == null) {
            return null;
        }
        return present(parent, new AssistantConversation(chat, title));
    }

    /**
     * Pushes the fragment and returns it only when presentFragment reports success. A visible
     * PhotoViewer is closed first, and any exception from that step is swallowed so presentation
     * still goes ahead.
     */
    private static AssistantConversation present(Activity parent, AssistantConversation conversation) {
        try {
            if (PhotoViewer.hasInstance() && PhotoViewer.getInstance().isVisible()) {
                PhotoViewer.getInstance().closePhoto(false, false);
            }
        } catch (Exception ignored) {
        }
        if (parent instanceof LaunchActivity) {
            return ((LaunchActivity) parent).presentFragment(conversation, false, true) ? conversation : null;
        }
        // Activities other than LaunchActivity present through the topmost fragment, and fail if
        // there is none.
        BaseFragment last = LaunchActivity.getLastFragment();
        return last != null && last.presentFragment(conversation) ? conversation : null;
    }

    /**
     * Adds a user row and records it with remote false.
     */
    public void addSourceMessage(String text) {
        add(new Message(true, text, false));
        if (chat != null) {
            chat.remember(true, text, false);
        }
    }

    /**
     * Adds a finished assistant row; the remote flag is only passed on to the chat.
     */
    public void addAssistantMessage(String text, boolean remote) {
        add(new Message(false, text, false));
        if (chat != null) {
            chat.remember(false, text, remote);
        }
    }

    /**
     * Rewrites the latest pending row with new progress text, or adds one if none exists.
     * Rewriting only announces the text; it does not vibrate or move focus.
     */
    public void setPending(String text) {
        if (TextUtils.isEmpty(text)) {
            return;
        }
        int index = pendingIndex();
        if (index >= 0) {
            messages.get(index).text = text;
            notifyChanged(index);
            announce(text);
        } else {
            add(new Message(false, text, true));
        }
    }

    /**
     * Shows the failure like showFailed and also records the failure text in the chat as a
     * non-remote assistant entry.
     */
    public void failPending(String text, String pendingText, Runnable retry) {
        if (TextUtils.isEmpty(text)) {
            return;
        }
        showFailed(text, pendingText, retry);
        if (chat != null) {
            chat.remember(false, text, false);
        }
    }

    /**
     * Turns the latest placeholder into a failed message, or appends one if there is no
     * placeholder, then attaches retry and its pending text. For example, with [user question,
     * pending "asking"] the second row gets the error text, pending false and the retry, and focus
     * moves to it.
     */
    final void showFailed(String text, String pendingText, Runnable retry) {
        if (TextUtils.isEmpty(text)) {
            return;
        }
        int index = pendingIndex();
        if (index < 0) {
            add(new Message(false, text, false));
            // Text was checked non-empty above, so add always appends and the new row is the last
            // one.
            index = messages.size() - 1;
        } else {
            Message message = messages.get(index);
            message.text = text;
            message.pending = false;
            notifyChanged(index);
            focusIndex = index;
            arrived(text);
        }
        // Both branches leave index on the failed row; a null retry means the options dialog
        // offers no Retry item.
        Message message = messages.get(index);
        message.retry = retry;
        message.retryPendingText = pendingText;
    }

    /**
     * Turns a failed message back into a pending placeholder and runs its retry. Because the row
     * is pending again, the next showResolved or showFailed finds it through pendingIndex and
     * rewrites this same row instead of adding a new one.
     */
    private void retry(Message message) {
        if (message == null || message.retry == null) {
            return;
        }
        Runnable retry = message.retry;
        // Cleared before running so a second tap cannot start the request twice; showFailed sets a
        // fresh retry if it fails again.
        message.retry = null;
        message.pending = true;
        message.text = TextUtils.isEmpty(message.retryPendingText) ? bellaFen.getString(R.string.AssistantAsking) : message.retryPendingText;
        // Message does not override equals, so this finds the row by identity.
        int index = messages.indexOf(message);
        if (index >= 0) {
            notifyChanged(index);
        }
        announce(message.text);
        retry.run();
    }

    /**
     * Shows the answer, then records it in the chat with the remote flag; empty text is ignored
     * and nothing is recorded.
     */
    public void resolvePending(String text, boolean remote) {
        if (TextUtils.isEmpty(text)) {
            return;
        }
        boolean pending = pendingIndex() >= 0;
        showResolved(text);
        if (chat == null) {
            return;
        }
        if (!pending && !messages.isEmpty()) {
            chat.remember(false, text, remote);
        } else {
            chat.remember(false, text, remote);
        }
    }

    /**
     * Replaces the latest placeholder with the final answer and focuses it, or appends a finished
     * row when none is pending.
     */
    final void showResolved(String text) {
        if (TextUtils.isEmpty(text)) {
            return;
        }
        int index = pendingIndex();
        if (index < 0) {
            add(new Message(false, text, false));
            return;
        }
        Message message = messages.get(index);
        message.text = text;
        message.pending = false;
        notifyChanged(index);
        focusIndex = index;
        arrived(text);
    }

    /**
     * Empty titles are ignored. shownTitle is kept so createView uses it when the action bar did
     * not exist yet.
     */
    public void setScreenTitle(String title) {
        if (TextUtils.isEmpty(title)) {
            return;
        }
        shownTitle = title;
        if (actionBar != null) {
            actionBar.setTitle(title);
        }
        if (chat != null) {
            chat.setTitle(title);
        }
    }

    public boolean isOpen() {
        return !isFinished && !isFinishing();
    }

    private boolean hasMedia() {
        return mediaFile() != null;
    }

    /**
     * Resolves the record's media path once; the result is null when there is no chat, no record,
     * an empty path, a missing file or a zero-length file.
     */
    private File mediaFile() {
        if (!mediaResolved) {
            mediaResolved = true;
            AssistantConversationStore.Record record = chat == null ? null : chat.getRecord();
            if (record != null && !TextUtils.isEmpty(record.mediaPath)) {
                File file = new File(record.mediaPath);
                media = file.exists() && file.length() > 0 ? file : null;
            }
        }
        return media;
    }

    private boolean isVoiceConversation() {
        AssistantConversationStore.Record record = chat == null ? null : chat.getRecord();
        return record != null && record.voice;
    }

    /**
     * Maps an adapter position to a messages index. With media, position 0 is the media row, so
     * position 3 is index 2 and position 0 gives -1.
     */
    private int messageIndex(int position) {
        return hasMedia() ? position - 1 : position;
    }

    /**
     * Inverse of messageIndex: with media, index 2 is shown at position 3.
     */
    private int listPosition(int index) {
        return hasMedia() ? index + 1 : index;
    }

    /**
     * Searches from the end so the most recent placeholder is the one rewritten.
     */
    private int pendingIndex() {
        for (int i = messages.size() - 1; i >= 0; i--) {
            if (messages.get(i).pending) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Appends a row and tells the adapter, then scrolls to it. Empty text is dropped without
     * effect. Assistant rows take focus; a pending one is only announced, a final one goes through
     * arrived to vibrate, announce and focus.
     */
    private void add(Message message) {
        if (TextUtils.isEmpty(message.text)) {
            return;
        }
        messages.add(message);
        int index = messages.size() - 1;
        if (adapter != null) {
            adapter.notifyItemInserted(listPosition(index));
        }
        scrollToEnd();
        if (!message.fromUser) {
            focusIndex = index;
            if (message.pending) {
                announce(message.text);
            } else {
                arrived(message.text);
            }
        }
    }

    /**
     * Rebinds one row and scrolls to the end; does nothing to the adapter before createView has
     * built it.
     */
    private void notifyChanged(int index) {
        if (adapter != null) {
            adapter.notifyItemChanged(listPosition(index));
        }
        scrollToEnd();
    }

    private RecyclerListView listView;

    /**
     * Scrolls to the last message row, counting the media row offset.
     */
    private void scrollToEnd() {
        if (listView == null || messages.isEmpty()) {
            return;
        }
        listView.scrollToPosition(listPosition(messages.size() - 1));
    }

    /**
     * Builds the action bar with back and delete, the message list and the input bar, then applies
     * input state and scrolls to and focuses the latest assistant row.
     */
    @Override
    public View createView(Context context) {
        actionBar.setBackButtonImage(R.drawable.ic_ab_back);
        actionBar.setTitle(TextUtils.isEmpty(shownTitle) ? bellaFen.getString(R.string.bellaFenAssistant) : shownTitle);
        actionBar.setAllowOverlayTitle(true);
        if (AndroidUtilities.isTablet()) {
            actionBar.setOccupyStatusBar(false);
        }
        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
            @Override
            public void onItemClick(int id) {
                // Item 1 is the delete menu item added below; -1 closes the fragment.
                if (id == -1) {
                    finishFragment();
                } else if (id == 1) {
                    confirmDelete();
                }
            }
        });
        bellaFen.setDescription(actionBar.createMenu().addItem(1, R.drawable.msg_delete), LocaleController.getString(R.string.Delete));

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setBackgroundColor(getThemedColor(Theme.key_windowBackgroundWhite));

        listView = new RecyclerListView(context, getResourceProvider());
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        // Stacks rows from the bottom, so a short conversation sits just above the input bar.
        layoutManager.setStackFromEnd(true);
        listView.setLayoutManager(layoutManager);
        listView.setVerticalScrollBarEnabled(true);
        listView.setPadding(0, AndroidUtilities.dp(8), 0, AndroidUtilities.dp(8));
        listView.setClipToPadding(false);
        // View type 0 is the media row, present only at position 0 when a media file exists; every
        // other position is a message row, so the count is messages plus one in that case.
        adapter = new RecyclerListView.SelectionAdapter() {
            @Override
            public int getItemViewType(int position) {
                return hasMedia() && position == 0 ? 0 : 1;
            }

            @Override
            public androidx.recyclerview.widget.RecyclerView.ViewHolder onCreateViewHolder(android.view.ViewGroup parent, int viewType) {
                View view = viewType == 0 ? new MediaCell(parent.getContext()) : new MessageCell(parent.getContext());
                return new RecyclerListView.Holder(view);
            }

            @Override
            public void onBindViewHolder(androidx.recyclerview.widget.RecyclerView.ViewHolder holder, int position) {
                View view = holder.itemView;
                if (view instanceof MediaCell) {
                    ((MediaCell) view).bind();
                } else {
                    ((MessageCell) view).setMessage(messages.get(messageIndex(position)));
                }
            }

            @Override
            public int getItemCount() {
                return messages.size() + (hasMedia() ? 1 : 0);
            }

            @Override
            public boolean isEnabled(androidx.recyclerview.widget.RecyclerView.ViewHolder holder) {
                return true;
            }
        };
        listView.setAdapter(adapter);
        // Tapping the media row plays the clip or opens the photo; tapping a message opens its
        // options. The bounds check drops any position that does not map to a message.
        listView.setOnItemClickListener((view, position) -> {
            if (view instanceof MediaCell) {
                ((MediaCell) view).activate();
                return;
            }
            int index = messageIndex(position);
            if (index >= 0 && index < messages.size()) {
                showMessageOptions(messages.get(index));
            }
        });
        // Zero height with weight 1 lets the list take all space left above the input bar.
        content.addView(listView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 0, 1f));
        content.addView(createInputBar(context), LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));

        FrameLayout root = new FrameLayout(context);
        root.addView(content, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        // The action bar is added last so it draws above the content.
        root.addView(actionBar);
        fragmentView = root;
        // Runs after createInputBar, since updateInputBar returns early while inputBar is null.
        updateInputBar();
        scrollToEnd();
        focusRow(0);
        return fragmentView;
    }

    /**
     * Offers Retry only for a message with a retry action, then Copy and Copy all. Retry shifts
     * the other choices by one: with Retry, choice 1 gives offset 0, Copy, and choice 2 gives
     * offset 1, Copy all; without it choice 0 is Copy.
     */
    private void showMessageOptions(Message message) {
        if (getParentActivity() == null || message == null) {
            return;
        }
        boolean canRetry = message.retry != null;
        List<CharSequence> items = new ArrayList<>();
        if (canRetry) {
            items.add(bellaFen.getString(R.string.AssistantRetry));
        }
        items.add(LocaleController.getString(R.string.Copy));
        items.add(bellaFen.getString(R.string.AssistantCopyAll));
        new AlertDialog.Builder(getParentActivity(), getResourceProvider())
                .setTitle(bellaFen.getString(R.string.AssistantSpeakerAssistant))
                .setItems(items.toArray(new CharSequence[0]), (dialog, choice) -> {
                    int offset = canRetry ? choice - 1 : choice;
                    if (canRetry && choice == 0) {
                        retry(message);
                    } else if (offset == 0) {
                        copy(message.text);
                    } else if (offset == 1) {
                        copy(wholeConversation());
                    }
                })
                .setNegativeButton(LocaleController.getString(R.string.Cancel), null)
                .show();
    }

    /**
     * Announces the copy only when the text is non-empty and the clipboard call reports success.
     */
    private void copy(String text) {
        if (!TextUtils.isEmpty(text) && AndroidUtilities.addToClipboard(text)) {
            bellaFen.makeAccessibilityAnnouncement(LocaleController.getString(R.string.TextCopied));
        }
    }

    /**
     * Joins finished, non-empty rows as speaker label, colon and text, separated by a blank line;
     * pending placeholders are left out.
     */
    private String wholeConversation() {
        StringBuilder all = new StringBuilder();
        for (Message message : messages) {
            if (message.pending || TextUtils.isEmpty(message.text)) {
                continue;
            }
            if (all.length() > 0) {
                all.append("\n\n");
            }
            all.append(bellaFen.getString(message.fromUser ? R.string.AssistantSpeakerYou : R.string.AssistantSpeakerAssistant));
            all.append(": ").append(message.text);
        }
        return all.toString();
    }

    private android.widget.ImageView sendButton;

    /**
     * Builds the row with a multi-line input of up to four lines, the saved-prompts button and the
     * send button; the views are kept in fields for updateInputBar.
     */
    private View createInputBar(Context context) {
        LinearLayout bar = new LinearLayout(context);
        bar.setOrientation(LinearLayout.HORIZONTAL);
        bar.setGravity(android.view.Gravity.CENTER_VERTICAL);
        bar.setBackgroundColor(getThemedColor(Theme.key_windowBackgroundWhite));
        bar.setPadding(AndroidUtilities.dp(12), AndroidUtilities.dp(6), AndroidUtilities.dp(6), AndroidUtilities.dp(6));

        input = new org.telegram.ui.Components.EditTextBoldCursor(context);
        input.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        input.setTextColor(getThemedColor(Theme.key_windowBackgroundWhiteBlackText));
        input.setHintTextColor(getThemedColor(Theme.key_windowBackgroundWhiteHintText));
        input.setHint(bellaFen.getString(R.string.AssistantAskHint));
        input.setBackground(null);
        input.setSingleLine(false);
        input.setMaxLines(4);
        // Every text change re-evaluates the prompts button, which hides while the input holds
        // non-blank text.
        input.addTextChangedListener(new android.text.TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(android.text.Editable s) {
                updatePromptsButton();
            }
        });
        bar.addView(input, LayoutHelper.createLinear(0, LayoutHelper.WRAP_CONTENT, 1f, Gravity.CENTER_VERTICAL));

        promptsButton = new android.widget.ImageView(context);
        promptsButton.setScaleType(android.widget.ImageView.ScaleType.CENTER);
        promptsButton.setImageResource(R.drawable.msg_text_outlined);
        promptsButton.setColorFilter(getThemedColor(Theme.key_chat_messagePanelIcons));
        promptsButton.setBackground(Theme.createSelectorDrawable(getThemedColor(Theme.key_listSelector), 1));
        bellaFen.setDescription(promptsButton, bellaFen.getString(R.string.savedPrompts));
        promptsButton.setOnClickListener(v -> showPromptsMenu());
        bar.addView(promptsButton, LayoutHelper.createLinear(48, 48, Gravity.CENTER_VERTICAL));

        sendButton = new android.widget.ImageView(context);
        sendButton.setScaleType(android.widget.ImageView.ScaleType.CENTER);
        sendButton.setImageResource(R.drawable.ic_send);
        sendButton.setColorFilter(getThemedColor(Theme.key_chat_messagePanelSend));
        sendButton.setBackground(Theme.createSelectorDrawable(getThemedColor(Theme.key_listSelector), 1));
        bellaFen.setDescription(sendButton, bellaFen.getString(R.string.AssistantAskSend));
        sendButton.setOnClickListener(v -> send());
        bar.addView(sendButton, LayoutHelper.createLinear(48, 48, Gravity.CENTER_VERTICAL));

        inputBar = bar;
        return bar;
    }

    /**
     * Hides the whole bar when the chat is unavailable and disables typing and sending while
     * waiting. A pending chat forces waitingForAnswer on, but only the listener turns it back off.
     */
    final void updateInputBar() {
        if (inputBar == null) {
            return;
        }
        if (chat != null && chat.isPending()) {
            waitingForAnswer = true;
        }
        boolean available = chat != null && chat.isAvailable();
        inputBar.setVisibility(available ? android.view.View.VISIBLE : android.view.View.GONE);
        if (input != null) {
            input.setEnabled(available && !waitingForAnswer);
        }
        if (sendButton != null) {
            sendButton.setEnabled(available && !waitingForAnswer);
            sendButton.setAlpha(available && !waitingForAnswer ? 1f : 0.5f);
        }
        updatePromptsButton();
    }

    /**
     * Shows the prompts button only when the input is blank after trimming, no answer is awaited
     * and the chat is available.
     */
    private void updatePromptsButton() {
        if (promptsButton == null) {
            return;
        }
        boolean typing = input != null && input.getText() != null && !TextUtils.isEmpty(input.getText().toString().trim());
        boolean visible = !typing && !waitingForAnswer && chat != null && chat.isAvailable();
        promptsButton.setVisibility(visible ? android.view.View.VISIBLE : android.view.View.GONE);
    }

    /**
     * Lists saved prompts followed by an add item. With two prompts, choices 0 and 1 fill the
     * input and choice 2 opens the add dialog; the long-press handler, labelled Delete, acts only
     * on prompt rows, so the add item cannot be deleted.
     */
    private void showPromptsMenu() {
        if (getParentActivity() == null) {
            return;
        }
        List<String> prompts = bellaFenPrompts.get();
        CharSequence[] items = new CharSequence[prompts.size() + 1];
        for (int i = 0; i < prompts.size(); i++) {
            items[i] = prompts.get(i);
        }
        items[prompts.size()] = bellaFen.getString(R.string.savedPromptsAdd);
        new AlertDialog.Builder(getParentActivity(), getResourceProvider())
                .setTitle(bellaFen.getString(R.string.savedPromptsLongPress))
                .setItems(items, true, (dialog, choice) -> {
                    if (choice >= 0 && choice < prompts.size()) {
                        usePrompt(prompts.get(choice));
                    } else if (choice == prompts.size()) {
                        showAddPromptDialog();
                    }
                }, (dialog, choice) -> {
                    if (choice >= 0 && choice < prompts.size()) {
                        confirmDeletePrompt(choice, prompts.get(choice));
                    }
                }, bellaFen.getString(R.string.Delete))
                .setNegativeButton(bellaFen.getString(R.string.Cancel), null)
                .show();
    }

    /**
     * Deletes by the index captured when the menu was built, after the user confirms in a dialog
     * that shows the prompt text.
     */
    private void confirmDeletePrompt(int index, String prompt) {
        if (getParentActivity() == null) {
            return;
        }
        new AlertDialog.Builder(getParentActivity(), getResourceProvider())
                .setTitle(bellaFen.getString(R.string.savedPromptsDelete))
                .setMessage(prompt)
                .setPositiveButton(bellaFen.getString(R.string.Delete), (dialog, which) -> bellaFenPrompts.remove(index))
                .setNegativeButton(bellaFen.getString(R.string.Cancel), null)
                .show();
    }

    /**
     * Puts the prompt into the input with the caret at its end and opens the keyboard; it does not
     * send.
     */
    private void usePrompt(String prompt) {
        if (TextUtils.isEmpty(prompt) || input == null) {
            return;
        }
        input.setText(prompt);
        input.requestFocus();
        try {
            input.setSelection(input.length());
        } catch (Exception ignored) {
        }
        AndroidUtilities.showKeyboard(input);
        updatePromptsButton();
    }

    /**
     * Prefills the dialog with the current input text; Save passes the text to bellaFenPrompts.add
     * and announces only when that returns true.
     */
    private void showAddPromptDialog() {
        if (getParentActivity() == null) {
            return;
        }
        org.telegram.ui.Components.EditTextBoldCursor field = new org.telegram.ui.Components.EditTextBoldCursor(getParentActivity());
        field.setTextSize(android.util.TypedValue.COMPLEX_UNIT_DIP, 16);
        field.setTextColor(getThemedColor(Theme.key_dialogTextBlack));
        field.setHintTextColor(getThemedColor(Theme.key_dialogTextHint));
        field.setBackground(null);
        field.setPadding(AndroidUtilities.dp(24), AndroidUtilities.dp(8), AndroidUtilities.dp(24), AndroidUtilities.dp(8));
        field.setHint(bellaFen.getString(R.string.savedPromptsHint));
        bellaFen.setDescription(field, bellaFen.getString(R.string.savedPromptsHint));
        if (input != null && input.getText() != null) {
            field.setText(input.getText().toString());
        }
        new AlertDialog.Builder(getParentActivity(), getResourceProvider())
                .setTitle(bellaFen.getString(R.string.savedPromptsAdd))
                .setView(field)
                .setPositiveButton(bellaFen.getString(R.string.Save), (dialog, which) -> {
                    if (bellaFenPrompts.add(field.getText().toString())) {
                        bellaFen.makeAccessibilityAnnouncement(bellaFen.getString(R.string.savedPromptsSaved));
                    }
                })
                .setNegativeButton(bellaFen.getString(R.string.Cancel), null)
                .create()
                .show();
        // Asks for focus after the dialog is shown so the field is ready for typing.
        field.requestFocus();
    }

    /**
     * Sends the trimmed input. Blank input, an awaited answer or a missing chat or input view
     * makes this do nothing. The user row is added and recorded as remote before asking.
     */
    private void send() {
        if (waitingForAnswer || chat == null || input == null) {
            return;
        }
        String text = input.getText() == null ? "" : input.getText().toString().trim();
        if (TextUtils.isEmpty(text)) {
            return;
        }
        input.setText("");
        AndroidUtilities.hideKeyboard(input);
        add(new Message(true, text, false));
        chat.remember(true, text, true);
        ask(text);
    }

    /**
     * Sets waitingForAnswer and refreshes the bar before chat.send, so input is locked even if the
     * chat reports back at once. Also used by restore's retry and the listener's retry.
     */
    final void ask(String question) {
        waitingForAnswer = true;
        updateInputBar();
        chat.send(question);
    }

    /**
     * Returns the latest user message text, or null when the user has said nothing.
     */
    final String lastQuestion() {
        for (int i = messages.size() - 1; i >= 0; i--) {
            if (messages.get(i).fromUser) {
                return messages.get(i).text;
            }
        }
        return null;
    }

    /**
     * Stops and releases any playing clip, then detaches the listener before closing the chat.
     */
    @Override
    public void onFragmentDestroy() {
        stopPlayback();
        if (chat != null) {
            chat.detach(chatListener);
        }
        if (chat != null) {
            chat.close();
        }
        super.onFragmentDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Asks the activity to resize its window for the keyboard while this fragment is shown.
        AndroidUtilities.requestAdjustResize(getParentActivity(), classGuid);
    }

    /**
     * The returned flag is the accessibility option, so creation depends on that setting. A
     * fragment that is not created is never destroyed, so it closes its chat here instead.
     */
    @Override
    public boolean onFragmentCreate() {
        super.onFragmentCreate();
        boolean created = bellaFen.getOption(bellaFen.bellaFenAccessibility);
        if (chat != null && created) {
            chat.attach(chatListener);
        } else if (chat != null) {
            chat.close();
        }
        return created;
    }

    /**
     * Exists only while a clip plays; playing mirrors that and drives the Play or Pause wording in
     * the media row.
     */
    private android.media.MediaPlayer player;
    private boolean playing;

    /**
     * Toggles voice playback of the media file: a second call stops it. MediaPlayer is prepared
     * synchronously, and on completion it is released and the row is rebound so its label reads
     * Play again. Any setup failure is logged and cleaned up.
     */
    private void togglePlayback() {
        File source = mediaFile();
        if (source == null) {
            return;
        }
        if (playing) {
            stopPlayback();
            return;
        }
        try {
            player = new android.media.MediaPlayer();
            player.setDataSource(source.getAbsolutePath());
            player.setOnCompletionListener(mp -> {
                stopPlayback();
                refreshMediaRow();
            });
            player.prepare();
            player.start();
            playing = true;
        } catch (Exception e) {
            FileLog.e(e);
            stopPlayback();
        }
    }

    /**
     * Can be called with no player; exceptions from stop and release are ignored so player is
     * always cleared.
     */
    private void stopPlayback() {
        playing = false;
        if (player != null) {
            try {
                player.stop();
            } catch (Exception ignored) {
            }
            try {
                player.release();
            } catch (Exception ignored) {
            }
            player = null;
        }
    }

    /**
     * Rebinds position 0, which is the media row whenever a media file exists.
     */
    private void refreshMediaRow() {
        if (adapter != null && hasMedia()) {
            adapter.notifyItemChanged(0);
        }
    }

    /**
     * Opens the media file as a single entry in PhotoViewer in select mode with an empty provider;
     * any failure is only logged.
     */
    private void openPhoto() {
        File file = mediaFile();
        if (file == null || getParentActivity() == null) {
            return;
        }
        try {
            org.telegram.messenger.MediaController.PhotoEntry entry = new org.telegram.messenger.MediaController.PhotoEntry(0, 0, 0, file.getAbsolutePath(), 0, false, 0, 0, 0L);
            ArrayList<Object> photos = new ArrayList<>();
            photos.add(entry);
            PhotoViewer.getInstance().setParentActivity(this);
            PhotoViewer.getInstance().openPhotoForSelect(photos, 0, -1, false, new PhotoViewer.EmptyPhotoViewerProvider(), null);
        } catch (Exception e) {
            FileLog.e(e);
        }
    }

    /**
     * Needs a stored record to delete. On confirmation it marks the chat deleted, removes the
     * record by id and closes the fragment.
     */
    private void confirmDelete() {
        if (getParentActivity() == null || chat == null || chat.getRecord() == null) {
            return;
        }
        new AlertDialog.Builder(getParentActivity(), getResourceProvider())
                .setTitle(bellaFen.getString(R.string.AssistantConversations))
                .setMessage(bellaFen.getString(R.string.AssistantDeleteConversation))
                .setPositiveButton(LocaleController.getString(R.string.Delete), (dialog, which) -> {
                    chat.markDeleted();
                    AssistantConversationStore.delete(chat.getRecord().id);
                    finishFragment();
                })
                .setNegativeButton(LocaleController.getString(R.string.Cancel), null)
                .show();
    }

    /**
     * Feedback for a final assistant message: vibrate, announce the text, then move accessibility
     * focus to focusIndex.
     */
    private void arrived(String text) {
        bellaFen.vibrate(ARRIVAL_VIBRATION);
        announce(text);
        focusRow(0);
    }

    private void announce(String text) {
        if (!TextUtils.isEmpty(text)) {
            bellaFen.makeAccessibilityAnnouncement(text);
        }
    }

    /**
     * Moves accessibility focus to the row at focusIndex. The row may not be bound or attached
     * yet, or focus may not stick, so this retries every 150 ms up to 10 times, about 1.5 seconds
     * in all. In a message row, focus goes to the text view, which is the accessible element.
     */
    private void focusRow(int attempts) {
        if (listView == null || focusIndex < 0 || attempts >= 10) {
            return;
        }
        // The holder is null while the row is off screen or not yet laid out after a notify call.
        androidx.recyclerview.widget.RecyclerView.ViewHolder holder = listView.findViewHolderForAdapterPosition(listPosition(focusIndex));
        View view = holder == null ? null : holder.itemView;
        if (view instanceof MessageCell) {
            view = ((MessageCell) view).textView;
        }
        if (view == null || !view.isAttachedToWindow()) {
            AndroidUtilities.runOnUIThread(() -> focusRow(attempts + 1), 150);
            return;
        }
        view.performAccessibilityAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null);
        if (!view.isAccessibilityFocused()) {
            AndroidUtilities.runOnUIThread(() -> focusRow(attempts + 1), 150);
        }
    }

    /**
     * A pending message is a placeholder replaced in place. A non-null retry marks a failed
     * message that can be retried, and retryPendingText is the text shown while it is retried.
     */
    private static final class Message {
        final boolean fromUser;
        String text;
        boolean pending;
        Runnable retry;
        String retryPendingText;

        Message(boolean fromUser, String text, boolean pending) {
            this.fromUser = fromUser;
            this.text = text;
            this.pending = pending;
        }
    }

    /**
     * One bubble per message: user rows are aligned right and assistant rows left, in their own
     * bubble colors. The cell is recycled, so setMessage must reset everything that varies.
     */
    private class MessageCell extends FrameLayout {
        private final TextView textView;
        private Message message;

        MessageCell(Context context) {
            super(context);
            setLayoutParams(new androidx.recyclerview.widget.RecyclerView.LayoutParams(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
            // The text view offers screen readers the same two actions as touch: click opens
            // message options and long click copies, both only once a message is bound.
            textView = new TextView(context) {
                @Override
                public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
                    super.onInitializeAccessibilityNodeInfo(info);
                    if (message == null) {
                        return;
                    }
                    info.setClickable(true);
                    info.setLongClickable(true);
                    info.addAction(new AccessibilityNodeInfo.AccessibilityAction(AccessibilityNodeInfo.ACTION_CLICK, bellaFen.getString(R.string.AssistantMessageOptions)));
                    info.addAction(new AccessibilityNodeInfo.AccessibilityAction(AccessibilityNodeInfo.ACTION_LONG_CLICK, LocaleController.getString(R.string.Copy)));
                }

                @Override
                public boolean performAccessibilityAction(int action, android.os.Bundle arguments) {
                    if (message != null && action == AccessibilityNodeInfo.ACTION_LONG_CLICK) {
                        copy(message.text);
                        return true;
                    }
                    if (message != null && action == AccessibilityNodeInfo.ACTION_CLICK) {
                        showMessageOptions(message);
                        return true;
                    }
                    return super.performAccessibilityAction(action, arguments);
                }
            };
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            textView.setPadding(AndroidUtilities.dp(12), AndroidUtilities.dp(8), AndroidUtilities.dp(12), AndroidUtilities.dp(8));
            textView.setTextIsSelectable(true);
            textView.setFocusable(true);
            textView.setFocusableInTouchMode(true);
            textView.setOnClickListener(v -> showMessageOptions(message));
            textView.setOnLongClickListener(v -> {
                copy(message == null ? null : message.text);
                return true;
            });
            // The bubble is the accessible element and the container is not, so focusRow and
            // screen readers land on the text.
            bellaFen.setImportantForAccessibility(true, textView);
            bellaFen.setImportantForAccessibility(false, this);
            addView(textView, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT, 12, 4, 12, 4));
        }

        /**
         * Binds a message. Max width is 80% of the screen width but at least 200 dp; on a 1080 px
         * wide screen that is 864 px. The description puts the speaker label before the text.
         */
        void setMessage(Message value) {
            message = value;
            boolean mine = value.fromUser;
            textView.setText(value.text);
            textView.setTextColor(getThemedColor(mine ? Theme.key_chat_messageTextOut : Theme.key_chat_messageTextIn));
            textView.setBackground(Theme.createRoundRectDrawable(AndroidUtilities.dp(12), getThemedColor(mine ? Theme.key_chat_outBubble : Theme.key_chat_inBubble)));
            textView.setMaxWidth(Math.max(AndroidUtilities.dp(200), (int) (AndroidUtilities.displaySize.x * 0.8f)));
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) textView.getLayoutParams();
            params.gravity = Gravity.TOP | (mine ? Gravity.RIGHT : Gravity.LEFT);
            textView.setLayoutParams(params);
            bellaFen.setDescription(textView, speaker(mine) + ", " + value.text);
        }

        private String speaker(boolean fromUser) {
            return bellaFen.getString(fromUser ? R.string.AssistantSpeakerYou : R.string.AssistantSpeakerAssistant);
        }
    }

    /**
     * The media row shows the user's attachment on the right, either a thumbnail for a photo or a
     * text label for a voice clip. The whole cell is the accessible element, and its children are
     * hidden from accessibility.
     */
    private class MediaCell extends FrameLayout {
        private final ImageView thumbnail;
        private final TextView label;

        MediaCell(Context context) {
            super(context);
            setLayoutParams(new androidx.recyclerview.widget.RecyclerView.LayoutParams(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
            thumbnail = new ImageView(context);
            thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
            thumbnail.setBackground(Theme.createRoundRectDrawable(AndroidUtilities.dp(12), getThemedColor(Theme.key_chat_outBubble)));
            addView(thumbnail, LayoutHelper.createFrame(160, 160, Gravity.TOP | Gravity.RIGHT, 12, 8, 12, 8));

            label = new TextView(context);
            label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            label.setTextColor(getThemedColor(Theme.key_chat_messageTextOut));
            label.setPadding(AndroidUtilities.dp(12), AndroidUtilities.dp(12), AndroidUtilities.dp(12), AndroidUtilities.dp(12));
            label.setBackground(Theme.createRoundRectDrawable(AndroidUtilities.dp(12), getThemedColor(Theme.key_chat_outBubble)));
            addView(label, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT, 12, 8, 12, 8));
            bellaFen.setImportantForAccessibility(false, thumbnail);
            bellaFen.setImportantForAccessibility(false, label);
            bellaFen.setImportantForAccessibility(true, this);
        }

        /**
         * Picks thumbnail or label by the record's voice flag and sets the cell's description to
         * the speaker label plus the clip name and action, or the photo word.
         */
        void bind() {
            boolean voice = isVoiceConversation();
            label.setVisibility(voice ? VISIBLE : GONE);
            thumbnail.setVisibility(voice ? GONE : VISIBLE);
            String speaker = bellaFen.getString(R.string.AssistantSpeakerYou) + ", ";
            if (voice) {
                label.setText(voiceLabel());
                bellaFen.setDescription(this, speaker + voiceLabel());
            } else {
                loadThumbnail();
                bellaFen.setDescription(this, speaker + LocaleController.getString(R.string.AttachPhoto));
            }
        }

        /**
         * Uses the record's mediaLabel, or the audio attachment word when it is empty, followed by
         * Pause while playing and Play otherwise.
         */
        private String voiceLabel() {
            String name = chat == null || chat.getRecord() == null ? null : chat.getRecord().mediaLabel;
            if (TextUtils.isEmpty(name)) {
                name = LocaleController.getString(R.string.AttachAudio);
            }
            return playing
                    ? name + ", " + LocaleController.getString(R.string.AccActionPause)
                    : name + ", " + LocaleController.getString(R.string.AccActionPlay);
        }

        /**
         * Decodes the photo on the global queue. The first pass reads only the dimensions; the
         * sample size then doubles until the longer side fits within twice 160 dp. At 3x density
         * the limit is 960 px, so a 4000 px side goes 4000, 2000, 1000, 500 and ends at 8.
         */
        private void loadThumbnail() {
            File file = mediaFile();
            if (file == null) {
                return;
            }
            Utilities.globalQueue.postRunnable(() -> {
                Bitmap bitmap = null;
                try {
                    android.graphics.BitmapFactory.Options probe = new android.graphics.BitmapFactory.Options();
                    probe.inJustDecodeBounds = true;
                    android.graphics.BitmapFactory.decodeFile(file.getAbsolutePath(), probe);
                    android.graphics.BitmapFactory.Options options = new android.graphics.BitmapFactory.Options();
                    options.inSampleSize = 1;
                    int limit = AndroidUtilities.dp(160);
                    while (Math.max(probe.outWidth, probe.outHeight) / options.inSampleSize > limit * 2) {
                        options.inSampleSize *= 2;
                    }
                    bitmap = android.graphics.BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                } catch (Throwable e) {
                    FileLog.e(e);
                }
                final Bitmap result = bitmap;
                // The bitmap is set on the UI thread, and only if the cell is still attached.
                AndroidUtilities.runOnUIThread(() -> {
                    if (result != null && isAttachedToWindow()) {
                        thumbnail.setImageBitmap(result);
                    }
                });
            });
        }

        /**
         * A voice row toggles playback and rebinds at once so the label and description switch
         * between Play and Pause; a photo row opens the viewer.
         */
        void activate() {
            if (isVoiceConversation()) {
                togglePlayback();
                bind();
            } else {
                openPhoto();
            }
        }
    }
}
