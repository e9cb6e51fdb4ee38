/*
 * Builds the menu settings screen on the same pattern as GeneralSettings. One array of rows is
 * shown through BellaFenListAdapter, and an action-bar search swaps in a BellaFenSearchAdapter fed
 * by BellaFenSearchIndex.getMenuSettingsItems while a query is typed. createView sets the action
 * bar, search adapter, rows, list adapter and view in that order, and the search callbacks and
 * click listener use those fields afterwards. A pending search target is focused once, when the
 * list is first attached or when search collapses. The last row opens CustomizeMenuSettings
 * through onClick.
 */
package ir.velverex;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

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

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.ActionBarMenuItem;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.RecyclerListView;

public class MenuSettings extends BaseFragment implements BellaFenListItem.OnClickListener, BellaFenSearchTarget {
    /**
     * Shows either listAdapter or searchAdapter. It is null until createView runs, so the search
     * callbacks check it first.
     */
    private RecyclerListView listView;
    private BellaFenListAdapter listAdapter;
    private BellaFenSearchAdapter searchAdapter;
    private ActionBarMenuItem searchItem;
    /**
     * BellaFenSearchHelper.focusItem finds search targets in this array, so a row that search can
     * point to must be present here.
     */
    private BellaFenListItem[] items;
    /**
     * Used at most once: cleared right after the focus jump is made.
     */
    private BellaFenSearchItem initialFocusItem;

    @Override
    public void setInitialFocusItem(BellaFenSearchItem item) {
        // Called before the fragment is shown, the jump happens as the list is first attached.
        // Called later, it waits for the next search collapse.
        initialFocusItem = item;
    }

    @Override
    public boolean onBackPressed(boolean finishing) {
        // Back closes an open search field instead of leaving, and false keeps the screen. The
        // field is closed only when finishing is true.
        if (actionBar != null && actionBar.isSearchFieldVisible()) {
            if (finishing) {
                actionBar.closeSearchField();
            }
            return false;
        }
        return super.onBackPressed(finishing);
    }

    @Override
    public boolean onFragmentCreate() {
        super.onFragmentCreate();
        return true;
    }

    @Override
    public View createView(final Context context) {
        actionBar.setBackButtonImage(R.drawable.ic_ab_back);
        actionBar.setTitle(bellaFen.getString(R.string.bellaFen_MenuSettings));
        if (AndroidUtilities.isTablet()) {
            actionBar.setOccupyStatusBar(false);
        }
        actionBar.setAllowOverlayTitle(true);

        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
            @Override
            public void onItemClick(int id) {
                // Id -1 is the back arrow. It closes search if open and otherwise finishes the
                // fragment.
                if (id == -1) {
                    if (actionBar.isSearchFieldVisible()) {
                        actionBar.closeSearchField();
                    } else {
                        finishFragment();
                    }
                }
            }
        });

        searchItem = actionBar.createMenu().addItem(0, R.drawable.outline_header_search, getResourceProvider()).setIsSearchField(true).setActionBarMenuItemSearchListener(
                new ActionBarMenuItem.ActionBarMenuItemSearchListener() {
                    @Override
                    public void onSearchExpand() {
                        // The index is fetched again on every opening instead of reusing the list
                        // passed to the constructor.
                        if (searchAdapter != null) {
                            searchAdapter.updateItems(BellaFenSearchIndex.getMenuSettingsItems(context, MenuSettings.this, null));
                        }
                    }

                    @Override
                    public void onSearchCollapse() {
                        // Clears the query, restores the main adapter and rebinds it, then applies
                        // any focus target that was set while search was open.
                        if (searchAdapter != null) {
                            searchAdapter.search(null);
                        }
                        if (listView != null) {
                            listView.setAdapter(listAdapter);
                        }
                        if (listAdapter != null) {
                            listAdapter.notifyDataSetChanged();
                        }
                        if (initialFocusItem != null) {
                            BellaFenSearchHelper.focusItem(listView, items, initialFocusItem);
                            initialFocusItem = null;
                        }
                    }

                    @Override
                    public void onTextChanged(EditText editText) {
                        // A non-empty query shows the search results and an empty one restores the
                        // main rows. The adapter is replaced only when it differs, so the list is
                        // not reset on every keystroke.
                        String query = editText.getText().toString();
                        if (searchAdapter != null) {
                            searchAdapter.search(query);
                        }
                        if (!TextUtils.isEmpty(query)) {
                            if (listView != null && listView.getAdapter() != searchAdapter) {
                                listView.setAdapter(searchAdapter);
                            }
                        } else {
                            if (listView != null && listView.getAdapter() != listAdapter) {
                                listView.setAdapter(listAdapter);
                            }
                            if (listAdapter != null) {
                                listAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                });
        searchItem.setSearchFieldHint(LocaleController.getString(R.string.Search));
        bellaFen.setDescription(searchItem, LocaleController.getString(R.string.Search));

        // The initial search index, the same source that onSearchExpand refreshes.
        searchAdapter = new BellaFenSearchAdapter(this, BellaFenSearchIndex.getMenuSettingsItems(context, this, null));

        // Array order is display order. The final row has id 0 and this fragment as its listener,
        // which is how a tap on it reaches onClick below.
        items = new BellaFenListItem[]{
                new HeaderListItem(LocaleController.getString(R.string.bgHeaderNavigation)),
                new TextCheckListItem(bellaFen.disableBottomBar, LocaleController.getString(R.string.disableBottomBar), LocaleController.getString(R.string.disableBottomBarInfo)),
                new TextCheckListItem(bellaFen.mergeBottomBarMenuIntoMore, LocaleController.getString(R.string.mergeBottomBarMenuIntoMore), LocaleController.getString(R.string.mergeBottomBarMenuIntoMoreInfo)),
                new TextCheckListItem(bellaFen.showGhostModeInMoreOptions, LocaleController.getString(R.string.showGhostModeInMoreOptions), LocaleController.getString(R.string.showGhostModeInMoreOptionsInfo)),
                new TextCheckListItem(bellaFen.proxySettings, LocaleController.getString(R.string.proxySettingsSettingTitle), LocaleController.getString(R.string.proxySettingsInfo)),
                new TextCheckListItem(bellaFen.proxyButton, LocaleController.getString(R.string.proxyButton), LocaleController.getString(R.string.proxyButtonInfo), false),
                new HeaderListItem(LocaleController.getString(R.string.bgHeaderMessageMenu)),
                new TextCheckListItem(bellaFen.enableMenuRow, LocaleController.getString(R.string.enableMenuRow), LocaleController.getString(R.string.enableMenuRowInfo)),
                new TextCheckListItem(bellaFen.enableMenuRow2, LocaleController.getString(R.string.enableMenuRow2), LocaleController.getString(R.string.enableMenuRow2Info)),
                new TextCheckListItem(bellaFen.reaction, LocaleController.getString(R.string.ShowReactionsAsMenu), LocaleController.getString(R.string.reactionMenuInfo)),
                new TextCheckListItem(bellaFen.HiddenNameSavedMessage, LocaleController.getString(R.string.HiddenNameSavedMessage), LocaleController.getString(R.string.hiddenNameSavedMessageInfo)),
                new TextCheckListItem(bellaFen.CopyLink, LocaleController.getString(R.string.copyLinkSettingTitle), LocaleController.getString(R.string.copyLinkSettingInfo)),
                new TextSettingsListItem(0, LocaleController.getString(R.string.MenuSetting), this, false),
        };

        // Built over the same items array that focusItem is given below.
        listAdapter = new BellaFenListAdapter(context, items);

        fragmentView = new FrameLayout(context);
        fragmentView.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundGray));
        FrameLayout frameLayout = (FrameLayout) fragmentView;
        // listView is assigned inline and styled before its layout manager and adapter are set.
        BellaFenListAdapter.applyTelegramStyle(listView = new RecyclerListView(context));
        listView.setVerticalScrollBarEnabled(false);
        listView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        actionBar.setAdaptiveBackground(listView);
        frameLayout.addView(listView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT, Gravity.TOP | Gravity.LEFT));
        // The main adapter is attached before the focus jump, since the target is located among
        // its rows.
        listView.setAdapter(listAdapter);
        if (initialFocusItem != null) {
            BellaFenSearchHelper.focusItem(listView, items, initialFocusItem);
            initialFocusItem = null;
        }
        // Only taps on search results are routed through this listener.
        listView.setOnItemClickListener((view, position) -> {
            if (listView.getAdapter() == searchAdapter) {
                searchAdapter.onItemClick(position);
            }
        });

        // The action bar is added after the list, so it is drawn above it.
        frameLayout.addView(actionBar);

        return fragmentView;

    }

    /**
     * Id 0 is the Menu Setting row, and it pushes CustomizeMenuSettings on top of this screen. Any
     * other id is ignored.
     */
    @Override
    public void onClick(final BellaFenListItem item) {
        int id = item.getId();
        switch (id) {
            case 0: { // Menu Settings
                presentFragment(new CustomizeMenuSettings());
                break;
            }
        }
    }
}
