/*
 * Builds the main message settings screen: headed groups of on/off rows, plus three rows that open
 * further settings screens, with action bar search over the same options. createView builds items,
 * listAdapter and searchAdapter, and the search listener swaps the two adapters on listView as the
 * query becomes non-empty or empty. The three navigation rows carry ids 0, 1 and 2 and report taps
 * to this fragment's onClick, which presents the matching sub-screen. Toggling the bottom search
 * navigation option also asks the parent layout to rebuild its fragments, and a search item given
 * to setInitialFocusItem is scrolled to once.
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

/**
 * Acts both as the click listener for the navigation rows and as a search target, so the search
 * index can direct focus to a row here.
 */
public class MessagesSettings extends BaseFragment implements BellaFenListItem.OnClickListener, BellaFenSearchTarget {
    private BellaFenListAdapter listAdapter;
    private BellaFenSearchAdapter searchAdapter;
    /**
     * Search target waiting to be focused; it is set to null as soon as focusItem consumes it, so
     * a second createView or collapse does not scroll again.
     */
    private BellaFenSearchItem initialFocusItem;
    /**
     * Display-order rows shared by listAdapter and focusItem; adding or moving a row changes the
     * positions both of them use.
     */
    private BellaFenListItem[] items;

    private RecyclerListView listView;
    private ActionBarMenuItem searchItem;

    /**
     * Stores the target only; the actual scroll waits until listView exists with listAdapter
     * attached.
     */
    @Override
    public void setInitialFocusItem(BellaFenSearchItem item) {
        initialFocusItem = item;
    }

    @Override
    public boolean onBackPressed(boolean finish) {
        // With search open, back closes the field (when finish is true) and returns false, so the
        // fragment itself stays on screen.
        if (actionBar != null && actionBar.isSearchFieldVisible()) {
            if (finish) {
                actionBar.closeSearchField();
            }
            return false;
        }
        return super.onBackPressed(finish);
    }

    /**
     * Returns true after the base setup, so the fragment always reports a successful creation.
     */
    @Override
    public boolean onFragmentCreate() {
        super.onFragmentCreate();
        return true;
    }

    @Override
    public View createView(Context context) {
        actionBar.setBackButtonImage(R.drawable.ic_ab_back);
        actionBar.setTitle(LocaleController.getString(R.string.bellaFen_MessagesSettings));
        if (AndroidUtilities.isTablet()) {
            actionBar.setOccupyStatusBar(false);
        }
        actionBar.setAllowOverlayTitle(true);
        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
            @Override
            public void onItemClick(int id) {
                // Id -1 is the back arrow set above: it closes an open search first and leaves the
                // screen only on the next press.
                if (id == -1) {
                    if (actionBar.isSearchFieldVisible()) {
                        actionBar.closeSearchField();
                    } else {
                        finishFragment();
                    }
                }
            }
        });
        // Item 0 is made a search field; its listener is what moves listView between listAdapter
        // and searchAdapter.
        searchItem = actionBar.createMenu().addItem(0, R.drawable.outline_header_search, getResourceProvider()).setIsSearchField(true).setActionBarMenuItemSearchListener(new ActionBarMenuItem.ActionBarMenuItemSearchListener() {
            @Override
            public void onSearchExpand() {
                if (searchAdapter != null) {
                    // Regenerates the searchable entries on every expand, with the same arguments
                    // as the initial searchAdapter below.
                    searchAdapter.updateItems(BellaFenSearchIndex.getMessagesSettingsItems(context, MessagesSettings.this, null, true));
                }
            }

            @Override
            public void onSearchCollapse() {
                if (searchAdapter != null) {
                    // Clears the query so the search adapter holds no stale results once the plain
                    // list returns.
                    searchAdapter.search(null);
                }
                if (listView != null) {
                    listView.setAdapter(listAdapter);
                }
                if (listAdapter != null) {
                    // Rebinds all rows, because their toggles were not on screen while search
                    // results were shown.
                    listAdapter.notifyDataSetChanged();
                }
                // Handles a focus request set after createView had already run, once the normal
                // list is attached again.
                if (initialFocusItem != null) {
                    BellaFenSearchHelper.focusItem(listView, items, initialFocusItem);
                    initialFocusItem = null;
                }
            }

            @Override
            public void onTextChanged(EditText editText) {
                String text = editText.getText().toString();
                if (searchAdapter != null) {
                    searchAdapter.search(text);
                }
                // Typing anything switches to results; deleting everything goes back to the full
                // list and refreshes it. The adapter is only reassigned when it differs, since
                // resetting it on each key would reset the list.
                if (!TextUtils.isEmpty(text)) {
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
        bellaFen.setDescription(searchItem, LocaleController.getString(R.string.Search), new CharSequence[0]);
        // Created after the listener, which is why the listener guards every use of searchAdapter
        // against null.
        searchAdapter = new BellaFenSearchAdapter(this, BellaFenSearchIndex.getMessagesSettingsItems(context, this, null, true));

        // Header rows only label the groups that follow them; each check row ties a bellaFen value
        // to a label and, where given, an explanation line.
        items = new BellaFenListItem[]{
                new HeaderListItem(LocaleController.getString("General", R.string.General)),
                new TextCheckListItem(bellaFen.dontFocusMessage, LocaleController.getString(R.string.dontFocusMessage), LocaleController.getString(R.string.dontFocusMessageInfo)),
                new TextCheckListItem(bellaFen.loudSoundIn, LocaleController.getString(R.string.loudSoundIn)),
                new TextCheckListItem(bellaFen.loudSoundOut, LocaleController.getString(R.string.loudSoundOut)),
                new TextCheckListItem(bellaFen.toastTyping, LocaleController.getString(R.string.toastTyping), LocaleController.getString(R.string.toastTypingInfo)),
                new TextCheckListItem(bellaFen.briefing, LocaleController.getString(R.string.briefing), LocaleController.getString(R.string.briefingInfo)),
                new TextCheckListItem(bellaFen.defaultDelete, LocaleController.getString(R.string.defaultDelete), LocaleController.getString(R.string.defaultDeleteInfo)),
                new TextCheckListItem(bellaFen.markInAllAccounts, LocaleController.getString(R.string.markInAllAccounts), LocaleController.getString(R.string.markInAllAccountsInfo)),
                new TextCheckListItem(bellaFen.quietUnreadCount, LocaleController.getString(R.string.quietUnreadCount), LocaleController.getString(R.string.quietUnreadCountInfo)),
                new TextCheckListItem(bellaFen.searchNavigationAtBottom, LocaleController.getString(R.string.searchNavigationAtBottom), LocaleController.getString(R.string.searchNavigationAtBottomInfo), false) {
                    // Runs the normal toggle first, then rebuilds the parent layout's fragments so
                    // screens already in the stack are recreated with the new value; the toggle
                    // result is still returned unchanged.
                    @Override
                    public boolean toggleValue() {
                        boolean value = super.toggleValue();
                        // parentLayout is null when the fragment is not attached to a layout, in
                        // which case only the value changes.
                        if (parentLayout != null) {
                            parentLayout.rebuildFragments(0);
                        }
                        return value;
                    }
                },
                new HeaderListItem(LocaleController.getString(R.string.bgHeaderMessageInfo)),
                new TextCheckListItem(bellaFen.messageType, LocaleController.getString(R.string.messageType), LocaleController.getString(R.string.messageTypeInfo)),
                new TextCheckListItem(bellaFen.messageGroup, LocaleController.getString(R.string.messageGroupSettingTitle), LocaleController.getString(R.string.messageGroupInfo)),
                new TextCheckListItem(bellaFen.channelSign, LocaleController.getString(R.string.channelSign), LocaleController.getString(R.string.channelSignInfo)),
                new TextCheckListItem(bellaFen.importedMessage, LocaleController.getString(R.string.importedMessageSettingTitle), LocaleController.getString(R.string.importedMessageInfo)),
                new TextCheckListItem(bellaFen.adminLabel, LocaleController.getString(R.string.adminLabel), LocaleController.getString(R.string.adminLabelInfo)),
                new TextCheckListItem(bellaFen.downloadedForMyMessage, LocaleController.getString(R.string.downloadedForMyMessage), LocaleController.getString(R.string.downloadedForMyMessageInfo)),
                new TextCheckListItem(bellaFen.replySenderAtFirst, LocaleController.getString(R.string.replySenderAtFirst)),
                new TextCheckListItem(bellaFen.justTime, LocaleController.getString(R.string.justTime)),
                new TextCheckListItem(bellaFen.commentsCount, LocaleController.getString(R.string.commentsCount)),
                new TextCheckListItem(bellaFen.repliesCount, LocaleController.getString(R.string.repliesCount)),
                new TextCheckListItem(bellaFen.votesCount, LocaleController.getString(R.string.votesCount)),
                new TextCheckListItem(bellaFen.reactionCount, LocaleController.getString(R.string.reactionCount)),

                new TextSettingsListItem(0, LocaleController.getString(R.string.MessageSetting), this, false),
                new HeaderListItem(LocaleController.getString(R.string.Elements)),
                new TextSettingsListItem(1, LocaleController.getString(R.string.bgMessageElements), this),
                new TextSettingsListItem(2, LocaleController.getString(R.string.bgRichElements), this, false)
        };
        // The adapter takes the same items array that focusItem later receives, keeping their
        // positions in step.
        listAdapter = new BellaFenListAdapter(context, items);

        fragmentView = new FrameLayout(context);
        fragmentView.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundGray));

        FrameLayout frameLayout = (FrameLayout) fragmentView;

        listView = new RecyclerListView(context);
        BellaFenListAdapter.applyTelegramStyle(listView);
        listView.setVerticalScrollBarEnabled(false);
        listView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        actionBar.setAdaptiveBackground(listView);
        frameLayout.addView(listView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT, Gravity.TOP | Gravity.LEFT));
        listView.setAdapter(listAdapter);
        // Scrolls to the pending target right after the adapter is attached, so a search result
        // opening this screen lands on its row.
        if (initialFocusItem != null) {
            BellaFenSearchHelper.focusItem(listView, items, initialFocusItem);
            initialFocusItem = null;
        }
        // Only search results are routed here; rows of the normal list reach onClick through the
        // listener passed when they were built.
        listView.setOnItemClickListener((view, position) -> {
            if (listView.getAdapter() == searchAdapter) {
                searchAdapter.onItemClick(position);
            }
        });
        // Added last so the action bar draws over the list, as FrameLayout paints later children
        // on top.
        frameLayout.addView(actionBar);
        return fragmentView;
    }

    /**
     * Dispatches on the ids given to the TextSettingsListItem rows: 0 opens
     * CustomizeMessagesSettings, 1 opens MessageElementsSettings and 2 opens RichElementsSettings;
     * any other id, such as a check row's, does nothing.
     */
    @Override
    public void onClick(BellaFenListItem item) {
        if (item.getId() == 0) {
            presentFragment(new CustomizeMessagesSettings());
        } else if (item.getId() == 1) {
            presentFragment(new MessageElementsSettings());
        } else if (item.getId() == 2) {
            presentFragment(new RichElementsSettings());
        }
    }
}
