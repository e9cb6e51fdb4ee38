/*
 * Host stand-in: the messaging app's chat list. It lists bellaFen.getDialogs(all dialogs of the
 * folder) with the category menu of this add-on, opens a chat on tap, serves as a chat picker
 * (onlySelect with a delegate), opens the host's settings and, the first time the main list
 * shows, runs this add-on's silent licence reload. Plain, written from this project's callers.
 */
package org.telegram.ui;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Locale;

import ir.bellaFen;
import ir.bellaFenLicense;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.DialogObject;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.MessagesStorage;
import org.telegram.messenger.R;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.ActionBarMenu;
import org.telegram.ui.ActionBar.ActionBarMenuItem;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.RecyclerListView;

public class DialogsActivity extends BaseFragment {

    public interface DialogsActivityDelegate {
        boolean didSelectDialogs(DialogsActivity fragment, ArrayList<MessagesStorage.TopicKey> dids, CharSequence message, boolean param, boolean notify, int scheduleDate, int scheduleExtra, Object topicsFragment);
    }

    public static DialogsActivity dialogsActivity;

    private static final int menu_settings = 1;
    private static final int menu_categories = 2;

    private boolean onlySelect;
    private int folderId;
    private DialogsActivityDelegate delegate;
    private String searchString = "";
    private String initialSearchString;
    private final ArrayList<TLRPC.Dialog> shown = new ArrayList<>();
    private RecyclerListView listView;
    private ActionBarMenuItem searchItem;
    private boolean licenseReloaded;

    public DialogsActivity(Bundle args) {
        super(args);
    }

    @Override
    public boolean onFragmentCreate() {
        if (arguments != null) {
            onlySelect = arguments.getBoolean("onlySelect", false);
            folderId = arguments.getInt("folderId", 0);
        }
        if (isMainDialogList()) {
            dialogsActivity = this;
        }
        return super.onFragmentCreate();
    }

    @Override
    public void onFragmentDestroy() {
        super.onFragmentDestroy();
        if (dialogsActivity == this) {
            dialogsActivity = null;
        }
    }

    public boolean isMainDialogList() {
        return !onlySelect && folderId == 0;
    }

    public void setDelegate(DialogsActivityDelegate delegate) {
        this.delegate = delegate;
    }

    public void setInitialSearchString(String query) {
        initialSearchString = query;
    }

    public void search(String query, boolean animated) {
        if (searchItem != null) {
            searchItem.performClick();
            searchItem.getSearchField().setText(query);
        }
    }

    @Override
    public View createView(Context context) {
        if (onlySelect) {
            actionBar.setBackButtonImage(R.drawable.ic_ab_back);
            actionBar.setTitle("Select chat");
        } else if (folderId == 1) {
            actionBar.setBackButtonImage(R.drawable.ic_ab_back);
            actionBar.setTitle(LocaleController.getString(R.string.ArchivedChats));
        } else {
            actionBar.setTitle(LocaleController.getString(R.string.AppName));
        }
        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
            @Override
            public void onItemClick(int id) {
                if (id == -1) {
                    finishFragment();
                } else if (id == menu_settings) {
                    presentFragment(new SettingsActivity());
                } else if (id == menu_categories) {
                    showCategories();
                }
            }
        });
        ActionBarMenu menu = actionBar.createMenu();
        searchItem = menu.addItem(0, R.drawable.outline_header_search).setIsSearchField(true)
                .setActionBarMenuItemSearchListener(new ActionBarMenuItem.ActionBarMenuItemSearchListener() {
                    @Override
                    public void onSearchCollapse() {
                        searchString = "";
                        update();
                    }

                    @Override
                    public void onTextChanged(EditText editText) {
                        searchString = editText.getText().toString();
                        update();
                    }
                });
        searchItem.setContentDescription(LocaleController.getString(R.string.Search));
        if (isMainDialogList()) {
            menu.addItem(menu_categories, R.drawable.ic_arrow_drop_down).setContentDescription("Categories");
            menu.addItem(menu_settings, R.drawable.msg_settings).setContentDescription(LocaleController.getString(R.string.Settings));
        }

        FrameLayout frameLayout = new FrameLayout(context);
        frameLayout.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite));
        listView = new RecyclerListView(context);
        listView.setLayoutManager(new LinearLayoutManager(context));
        listView.setAdapter(new RecyclerListView.SelectionAdapter() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // Each chat row is a plain TextView with the title, unread count and last message
                // text. The real chat list draws full chat cells.
                TextView view = new TextView(parent.getContext());
                view.setTextSize(16);
                view.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText));
                view.setPadding(AndroidUtilities.dp(16), AndroidUtilities.dp(12), AndroidUtilities.dp(16), AndroidUtilities.dp(12));
                view.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
                return new RecyclerListView.Holder(view);
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                bind((TextView) holder.itemView, shown.get(position));
            }

            @Override
            public int getItemCount() {
                return shown.size();
            }
        });
        listView.setOnItemClickListener((view, position) -> onDialogClick(shown.get(position)));
        frameLayout.addView(listView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        fragmentView = frameLayout;
        update();
        if (initialSearchString != null) {
            String query = initialSearchString;
            initialSearchString = null;
            AndroidUtilities.runOnUIThread(() -> search(query, false));
        }
        return fragmentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        update();
        // The host's once-per-start licence reload, when the main chat list first shows.
        if (isMainDialogList() && !licenseReloaded) {
            licenseReloaded = true;
            bellaFenLicense.checkLicense(getParentActivity(), true);
        }
    }

    private TLObject peer(long dialogId) {
        if (DialogObject.isUserDialog(dialogId)) {
            return getMessagesController().getUser(dialogId);
        } else if (DialogObject.isChatDialog(dialogId)) {
            return getMessagesController().getChat(-dialogId);
        }
        TLRPC.EncryptedChat encryptedChat = getMessagesController().getEncryptedChat(DialogObject.getEncryptedChatId(dialogId));
        return encryptedChat == null ? null : getMessagesController().getUser(encryptedChat.user_id);
    }

    private String title(long dialogId) {
        if (dialogId == getUserConfig().getClientUserId()) {
            return LocaleController.getString(R.string.SavedMessages);
        }
        return DialogObject.getDialogTitle(peer(dialogId));
    }

    private void bind(TextView view, TLRPC.Dialog dialog) {
        TLObject peer = peer(dialog.id);
        StringBuilder text = new StringBuilder(title(dialog.id));
        if (dialog.unread_count > 0) {
            text.append(" (").append(dialog.unread_count).append(')');
        }
        MessageObject last = getMessagesController().dialogMessage.get(dialog.id);
        if (last != null && !TextUtils.isEmpty(last.messageText)) {
            text.append("\n").append(last.messageText);
        }
        view.setText(text);
        boolean verified = peer instanceof TLRPC.User ? bellaFen.isVerified((TLRPC.User) peer)
                : peer instanceof TLRPC.Chat && bellaFen.isVerified((TLRPC.Chat) peer);
        StringBuilder description = new StringBuilder(title(dialog.id));
        if (verified) {
            description.append(", verified");
        }
        if (getMessagesController().isDialogMuted(dialog.id, 0)) {
            description.append(", muted");
        }
        if (dialog.unread_count > 0) {
            description.append(", ").append(dialog.unread_count).append(" unread");
        }
        view.setContentDescription(description);
    }

    private void update() {
        if (listView == null) {
            return;
        }
        shown.clear();
        ArrayList<TLRPC.Dialog> all = folderId == 0 && !onlySelect ? getMessagesController().getDialogs(0) : getMessagesController().getDialogs(folderId);
        for (TLRPC.Dialog dialog : bellaFen.getDialogs(all)) {
            // Search here only matches the typed text against chat titles, lower-cased with
            // Locale.ROOT. The real list also searches messages and global results.
            if (searchString.isEmpty() || title(dialog.id).toLowerCase(Locale.ROOT).contains(searchString.toLowerCase(Locale.ROOT))) {
                shown.add(dialog);
            }
        }
        listView.getAdapter().notifyDataSetChanged();
    }

    private void showCategories() {
        bellaFen.Categories[] values = bellaFen.Categories.values();
        CharSequence[] names = new CharSequence[values.length];
        for (int i = 0; i < values.length; i++) {
            names[i] = (values[i] == bellaFen.categories ? "* " : "") + values[i].name();
        }
        new AlertDialog.Builder(getParentActivity()).setItems(names, (dialog, which) -> {
            bellaFen.setCategories(which);
            update();
        }).show();
    }

    private void onDialogClick(TLRPC.Dialog dialog) {
        if (onlySelect) {
            if (delegate != null) {
                ArrayList<MessagesStorage.TopicKey> keys = new ArrayList<>();
                keys.add(MessagesStorage.TopicKey.of(dialog.id, 0));
                // A pick always reports one chat with topic 0 and fixed arguments: no message,
                // notify on and no schedule. The real picker can also hand over several chats.
                delegate.didSelectDialogs(this, keys, null, false, true, 0, 0, null);
            }
            return;
        }
        Bundle args = new Bundle();
        if (DialogObject.isUserDialog(dialog.id)) {
            args.putLong("user_id", dialog.id);
        } else if (DialogObject.isChatDialog(dialog.id)) {
            args.putLong("chat_id", -dialog.id);
        } else {
            args.putInt("enc_id", DialogObject.getEncryptedChatId(dialog.id));
        }
        presentFragment(new ChatActivity(args));
    }
}
