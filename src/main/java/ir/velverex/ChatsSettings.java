/*
 * Builds the chat settings screen: a list of toggle and action rows that can be swapped for a
 * search results list while the action bar search field holds text. createView fills the items
 * array, the list adapter and the search adapter, and the search listener switches the
 * RecyclerListView between the two adapters. The "create default folders" row starts a chain of
 * callbacks. It first deletes every existing folder except the one with the lowest id, one server
 * request at a time. It then creates six preset folders in order. The creatingFolders flag and the
 * progress dialog are shared along that chain.
 */
package ir.velverex;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;

import ir.bellaFen;
import ir.velverex.Adapter.BellaFenListAdapter;
import ir.velverex.BellaFenListItems.BellaFenListItem;
import ir.velverex.BellaFenListItems.HeaderListItem;
import ir.velverex.BellaFenListItems.TextCheckListItem;
import ir.velverex.BellaFenListItems.TextSettingsListItem;
import ir.velverex.Search.BellaFenSearchAdapter;
import ir.velverex.Search.BellaFenSearchHelper;
import ir.velverex.Search.BellaFenSearchIndex;
import ir.velverex.Search.BellaFenSearchItem;
import ir.velverex.Search.BellaFenSearchTarget;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.ActionBarMenuItem;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.RecyclerListView;
import org.telegram.ui.FilterCreateActivity;

/**
 * Rows that open something (ids 0 and 1) receive this fragment as their click listener, and
 * onClick routes them by id. The search field, once expanded, shows a BellaFenSearchAdapter built
 * from the same settings index.
 */
public class ChatsSettings extends BaseFragment implements BellaFenListItem.OnClickListener, BellaFenSearchTarget {
    private RecyclerListView listView;
    private BellaFenListAdapter listAdapter;
    private BellaFenSearchAdapter searchAdapter;
    /**
     * Row to scroll to once the list is shown, set from outside before or after createView; it is
     * cleared after use so it is applied only once.
     */
    private BellaFenSearchItem initialFocusItem;
    private BellaFenListItem[] items;
    /**
     * Names for the preset folders, indexed by the constants below; position i becomes folder i's
     * name in createFolders.
     */
    String[] folderNames = {
            LocaleController.getString("UnreadChats", R.string.UnreadChats),
            LocaleController.getString("UnmutedUnreadChats", R.string.UnmutedUnreadChats),
            LocaleController.getString("Users", R.string.Users),
            LocaleController.getString("Groups", R.string.Groups),
            LocaleController.getString("Channels", R.string.Channels),
            LocaleController.getString("Bots", R.string.Bots),
    };
    /**
     * folderCount takes folderNames.length, which is 6, because field initializers run in order
     * and folderNames is already set; so createFolders walks indices 0 to 5, ending at bots.
     */
    private final int unread = 0,
            unmuted = 1,
            users = 2,
            groups = 3,
            channels = 4,
            folderCount = folderNames.length,
            bots = 5;
    private AlertDialog progressDialog;
    /**
     * True only while the remove-then-create chain runs; each async callback checks it and stops
     * the chain once it is false.
     */
    private boolean creatingFolders;
    private ActionBarMenuItem searchItem;

    @Override
    public void setInitialFocusItem(@Nullable BellaFenSearchItem item) {
        initialFocusItem = item;
    }

    @Override
    public boolean onBackPressed(boolean invoked) {
        // While search is open, back only closes the search field and returns false so the
        // fragment is not popped; the field is closed only when the press is actually invoked, not
        // merely queried.
        if (actionBar != null && actionBar.isSearchFieldVisible()) {
            if (invoked) actionBar.closeSearchField();
            return false;
        }
        return super.onBackPressed(invoked);
    }

    @Override
    public boolean onFragmentCreate() {
        super.onFragmentCreate();
        return true;
    }

    @Override
    public View createView(Context context) {
        actionBar.setBackButtonImage(R.drawable.ic_ab_back);
        actionBar.setTitle(bellaFen.getString(R.string.bellaFen_ChatsSettings));

        if (AndroidUtilities.isTablet())
            actionBar.setOccupyStatusBar(false);

        actionBar.setAllowOverlayTitle(true);
        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
            @Override
            public void onItemClick(int id) {
                // Id -1 is the back arrow: it closes the search field first if open, otherwise
                // leaves the screen.
                if (id == -1) {
                    if (actionBar.isSearchFieldVisible()) actionBar.closeSearchField();
                    else finishFragment();
                }
            }
        });
        searchItem = actionBar.createMenu()
                .addItem(0, R.drawable.outline_header_search, getResourceProvider())
                .setIsSearchField(true)
                .setActionBarMenuItemSearchListener(new ActionBarMenuItem.ActionBarMenuItemSearchListener() {
                    @Override
                    public void onSearchExpand() {
                        // Reloads the index on expand, so the results reflect current option
                        // values rather than those read when the view was created.
                        if (searchAdapter != null)
                            searchAdapter.updateItems(BellaFenSearchIndex.getChatsSettingsItems(context, ChatsSettings.this, null));
                    }

                    @Override
                    public void onSearchCollapse() {
                        // Clearing the query and reattaching the list adapter restores the normal
                        // settings list. A pending focus item is applied here as well, for the
                        // case where search was open when one was set.
                        if (searchAdapter != null)
                            searchAdapter.search(null);
                        if (listView != null)
                            listView.setAdapter(listAdapter);
                        if (listAdapter != null)
                            listAdapter.notifyDataSetChanged();
                        if (initialFocusItem != null) {
                            BellaFenSearchHelper.focusItem(listView, items, initialFocusItem);
                            initialFocusItem = null;
                        }
                    }

                    @Override
                    public void onTextChanged(EditText editText) {
                        String query = editText.getText().toString();
                        if (searchAdapter != null) searchAdapter.search(query);
                        // Non-empty text shows results. Empty text goes back to the settings list
                        // and refreshes it, since toggles changed from the results may have
                        // altered values.
                        if (!TextUtils.isEmpty(query)) {
                            if (listView != null && listView.getAdapter() != searchAdapter)
                                listView.setAdapter(searchAdapter);
                        } else {
                            if (listView != null && listView.getAdapter() != listAdapter)
                                listView.setAdapter(listAdapter);
                            if (listAdapter != null)
                                listAdapter.notifyDataSetChanged();
                        }
                    }
                });
        searchItem.setSearchFieldHint(LocaleController.getString(R.string.Search));
        bellaFen.setDescription(searchItem, LocaleController.getString(R.string.Search));

        searchAdapter = new BellaFenSearchAdapter(this, BellaFenSearchIndex.getChatsSettingsItems(context, this, null));
        items = new BellaFenListItem[]{
                //Filter Settings
                new HeaderListItem(LocaleController.getString(R.string.Filters)),
                new TextCheckListItem(bellaFen.tabs, LocaleController.getString(R.string.tabsSettingTitle), LocaleController.getString(R.string.tabsInfo)) {
                    @Override
                    public boolean toggleValue() {
                        parentLayout.rebuildFragments(0);
                        return super.toggleValue();
                    }
                },
                new TextCheckListItem(bellaFen.backToDefaultTab, LocaleController.getString(R.string.backToDefaultTab), LocaleController.getString(R.string.backToDefaultTabInfo)) {
                    @Override
                    public boolean toggleValue() {
                        parentLayout.rebuildFragments(0);
                        return super.toggleValue();
                    }
                },
                new TextCheckListItem(bellaFen.showTabsInShare, LocaleController.getString(R.string.showTabsInShare)),
                new TextSettingsListItem(1, LocaleController.getString(R.string.createDefaultFolders), this, false),
                new HeaderListItem(LocaleController.getString(R.string.bgHeaderChatList)),
                new TextCheckListItem(bellaFen.searchButton, LocaleController.getString(R.string.searchButton)),
                new TextCheckListItem(bellaFen.showAccountSwitch, LocaleController.getString(R.string.showAccountSwitch)),
                new TextCheckListItem(bellaFen.hideStories, LocaleController.getString(R.string.hideStories), LocaleController.getString(R.string.hideStoriesInfo)),
                new TextCheckListItem(bellaFen.fullMessage, LocaleController.getString(R.string.fullMessage), LocaleController.getString(R.string.fullMessageInfo)),
                new TextSettingsListItem(0, LocaleController.getString(R.string.ChatSetting), this, false),
                new HeaderListItem(LocaleController.getString(R.string.bgHeaderOpenChat)),
                new TextCheckListItem(bellaFen.showPreview, LocaleController.getString(R.string.showPreview), LocaleController.getString(R.string.showPreviewInfo)),
                new TextCheckListItem(bellaFen.showPreview2, LocaleController.getString(R.string.showPreview2), LocaleController.getString(R.string.showPreview2Info)),
                new TextCheckListItem(bellaFen.searchInActionBar, LocaleController.getString(R.string.searchInActionBar)),
                new TextCheckListItem(bellaFen.callTypeMenu, LocaleController.getString(R.string.callTypeMenu), LocaleController.getString(R.string.callTypeMenuInfo)),
                new TextCheckListItem(bellaFen.pullUp, LocaleController.getString(R.string.pullUp), null, false),
        };

        listAdapter = new BellaFenListAdapter(context, items);
        fragmentView = new FrameLayout(context);
        fragmentView.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundGray));
        FrameLayout frameLayout = (FrameLayout) fragmentView;

        BellaFenListAdapter.applyTelegramStyle(listView = new RecyclerListView(context));
        listView.setVerticalScrollBarEnabled(false);
        listView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        actionBar.setAdaptiveBackground(listView);
        frameLayout.addView(listView, LayoutHelper.createFrame(-1, -1, Gravity.TOP | Gravity.LEFT));
        listView.setAdapter(listAdapter);
        // Applies a focus item that was set before the view existed.
        if (initialFocusItem != null) {
            BellaFenSearchHelper.focusItem(listView, items, initialFocusItem);
            initialFocusItem = null;
        }

        // Only search results need handling here; rows in the normal list react through their own
        // item click handling.
        listView.setOnItemClickListener((view, position) -> {
            if (listView.getAdapter() == searchAdapter)
                searchAdapter.onItemClick(position);
        });

        frameLayout.addView(actionBar);
        return fragmentView;
    }

    /**
     * Deletes filters[i] on the server, then recurses to i+1; after the last index it moves on to
     * createFolders(0). An out-of-range index or a cleared flag ends the whole chain through
     * finishFolderCreation. A null entry is skipped without a request.
     */
    private void removeFolder(final ArrayList<MessagesController.DialogFilter> filters, final int i) {
        if (!creatingFolders || filters == null || i < 0 || i >= filters.size()) {
            finishFolderCreation();
            return;
        }

        final TLRPC.TL_messages_updateDialogFilter req = new TLRPC.TL_messages_updateDialogFilter();
        final MessagesController.DialogFilter filter = filters.get(i);
        if (filter == null) {
            if (i < filters.size() - 1)
                removeFolder(filters, i + 1);
            else
                createFolders(0);
            return;
        }

        ArrayList<MessagesController.DialogFilter> dialogFilters = getMessagesController().dialogFilters;
        String text = dialogFilters.size() + ": ";
        for (MessagesController.DialogFilter f : dialogFilters)
            text += f.name + "(" + f.id + "), ";
        Log.e("removeFolder: ", text + "\n\t\t" + i + ":" + filter.id + ":" + filter.name);
        req.id = filter.id;

        // The result is handled on the UI thread. A success removes the filter from the in-memory
        // controller and from local storage before the next step. Any error or empty response ends
        // the chain and hides the spinner.
        getConnectionsManager().sendRequest(req, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
            if (!creatingFolders) return;

            if (error == null && response != null) {
                getMessagesController().removeFilter(filter);
                getMessagesStorage().deleteDialogFilter(filter);
                // filters is the sorted copy made by createFolders(), so removing from
                // getMessagesController() does not shift these indices.
                if (i < filters.size() - 1)
                    removeFolder(filters, i + 1);
                else
                    createFolders(0);
            } else
                finishFolderCreation();
        }));
    }

    /**
     * Creates preset folder i, then the next one from the save callback, so requests never
     * overlap. After index folderCount-1 (5) it calls finishFolderCreation.
     */
    private void createFolders(int i) {
        if (!creatingFolders || i < 0 || i >= folderCount || i >= folderNames.length) {
            finishFolderCreation();
            return;
        }

        MessagesController.DialogFilter filter = new MessagesController.DialogFilter();
        filter.name = folderNames[i];
        // Starts from id i+1 and increases it until no existing filter uses it. For example, with
        // i=2 and ids 3 and 4 taken, the new folder gets id 5.
        filter.id = i + 1;
        while (getMessagesController().dialogFiltersById.get(filter.id) != null)
            filter.id++;
        // The unread and unmuted folders get every chat type flag; each other preset gets only its
        // own type. For example, i=3 (Groups) sets only DIALOG_FILTER_FLAG_GROUPS.
        if (i == unread || i == unmuted || i == users)
            filter.flags |= MessagesController.DIALOG_FILTER_FLAG_CONTACTS | MessagesController.DIALOG_FILTER_FLAG_NON_CONTACTS;
        if (i == unread || i == unmuted || i == groups)
            filter.flags |= MessagesController.DIALOG_FILTER_FLAG_GROUPS;
        if (i == unread || i == unmuted || i == channels)
            filter.flags |= MessagesController.DIALOG_FILTER_FLAG_CHANNELS;
        if (i == unread || i == unmuted || i == bots)
            filter.flags |= MessagesController.DIALOG_FILTER_FLAG_BOTS;
        // Both unread folders also exclude read chats, and only the unmuted one excludes muted
        // chats as well.
        if (i == unread || i == unmuted)
            filter.flags |= MessagesController.DIALOG_FILTER_FLAG_EXCLUDE_READ;
        if (i == unmuted)
            filter.flags |= MessagesController.DIALOG_FILTER_FLAG_EXCLUDE_MUTED;
        FilterCreateActivity.saveFilterToServer(filter, filter.flags, filter.name, filter.entities,
                filter.title_noanimate,
                filter.color, filter.alwaysShow, filter.neverShow, filter.pinnedDialogs,
                true, false, false, true, false, this, () -> {
                    getNotificationCenter().postNotificationName(NotificationCenter.dialogFiltersUpdated);
                    if (i < folderCount - 1)
                        createFolders(i + 1);
                    else
                        finishFolderCreation();
                });
    }

    /**
     * Entry point from the dialog. It returns early if a run is already active or there is no
     * activity to host the spinner.
     */
    private void createFolders() {
        if (creatingFolders) return;
        if (getParentActivity() == null) return;

        creatingFolders = true;
        progressDialog = new AlertDialog(getParentActivity(), AlertDialog.ALERT_TYPE_SPINNER);
        progressDialog.show();

        // A copy is used because removeFolder deletes from the controller's own list while walking
        // this one.
        ArrayList<MessagesController.DialogFilter> filters = (ArrayList<MessagesController.DialogFilter>) getMessagesController().dialogFilters.clone();
        filters.removeAll(Collections.singleton(null));
        // Sorting by ascending id and starting the removal at index 1 keeps the lowest-id filter.
        // For example, ids 7, 2 and 5 sort to 2, 5, 7; then 5 and 7 are deleted and 2 stays.
        Collections.sort(filters, new Comparator<MessagesController.DialogFilter>() {
            @Override
            public int compare(MessagesController.DialogFilter filter0, MessagesController.DialogFilter filter1) {
                return Integer.compare(filter0.id, filter1.id);
            }
        });

        if (filters.size() > 1)
            removeFolder(filters, 1);
        else
            createFolders(0);
    }

    /**
     * Ends any run, successful or not; dismiss errors are ignored so a dialog whose window is gone
     * cannot crash this path.
     */
    private void finishFolderCreation() {
        creatingFolders = false;
        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
            } catch (Exception ignored) {
            }
            progressDialog = null;
        }
    }

    @Override
    public void onFragmentDestroy() {
        // Hides the spinner when the screen is destroyed mid-run; dismiss errors are swallowed for
        // the same reason as above.
        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
            } catch (Exception ignored) {
            }
            progressDialog = null;
        }
        super.onFragmentDestroy();
    }

    public void showCreateDefaultFoldersDialog() {
        if (getContext() == null) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(LocaleController.getString("createDefaultFoldersAlert", R.string.createDefaultFoldersAlert));
        builder.setTitle(LocaleController.getString("createDefaultFolders", R.string.createDefaultFolders));
        builder.setNegativeButton(LocaleController.getString("Cancel", R.string.Cancel), null);
        // Folder changes only start after the positive button; Cancel has no listener and just
        // closes the dialog.
        builder.setPositiveButton(LocaleController.getString("OK", R.string.OK), (dialog, which) -> {
            dialog.dismiss();
            createFolders();
        });
        builder.create().show();
    }

    @Override
    public void onClick(@NonNull BellaFenListItem item) {
        if (item.getId() == 1)
            showCreateDefaultFoldersDialog();
        else if (item.getId() == 0)
            presentFragment(new CustomizeChatsSettings());
    }
}
