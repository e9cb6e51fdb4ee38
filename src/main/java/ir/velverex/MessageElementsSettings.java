/*
 * Builds a settings screen of on/off rows for message elements and lets the user filter them
 * through the action bar's search field. createView fills the items array, wraps it in listAdapter
 * and attaches that adapter to a vertical RecyclerListView. A separate searchAdapter, fed from
 * BellaFenSearchIndex, is swapped onto the same list while the search text is non-empty, and
 * swapped back when the text is cleared or search closes. A search item passed to
 * setInitialFocusItem is scrolled to once and then dropped, and both the back key and the back
 * arrow close an open search field before leaving the screen.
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
import ir.velverex.BellaFenListItems.TextCheckListItem;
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

public class MessageElementsSettings extends BaseFragment implements BellaFenSearchTarget {

    private BellaFenListAdapter listAdapter;
    private BellaFenSearchAdapter searchAdapter;
    /**
     * Pending search target to scroll to; it is cleared right after BellaFenSearchHelper.focusItem
     * uses it, so each request is honoured only once.
     */
    private BellaFenSearchItem initialFocusItem;
    /**
     * Rows in on-screen order; the same array goes to listAdapter and to focusItem, so both see
     * identical positions.
     */
    private BellaFenListItem[] items;

    private RecyclerListView listView;
    private ActionBarMenuItem searchItem;

    /**
     * Only stores the item; the scroll happens later, in createView or when search collapses,
     * whichever runs first while the item is still pending.
     */
    @Override
    public void setInitialFocusItem(BellaFenSearchItem item) {
        initialFocusItem = item;
    }

    @Override
    public boolean onBackPressed(boolean finish) {
        // While search is open, back is consumed: returning false keeps the fragment, and the
        // field is closed only when finish is true, so a non-finishing check leaves search as it
        // is.
        if (actionBar != null && actionBar.isSearchFieldVisible()) {
            if (finish) {
                actionBar.closeSearchField();
            }
            return false;
        }
        return super.onBackPressed(finish);
    }

    @Override
    public View createView(Context context) {
        actionBar.setBackButtonImage(R.drawable.ic_ab_back);
        actionBar.setTitle(LocaleController.getString(R.string.bgMessageElements));
        if (AndroidUtilities.isTablet()) {
            actionBar.setOccupyStatusBar(false);
        }
        actionBar.setAllowOverlayTitle(true);
        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
            @Override
            public void onItemClick(int id) {
                // Id -1 comes from the back arrow set above; with search open, the first press
                // only closes the field and a second press leaves the screen.
                if (id == -1) {
                    if (actionBar.isSearchFieldVisible()) {
                        actionBar.closeSearchField();
                    } else {
                        finishFragment();
                    }
                }
            }
        });
        // Menu item 0 becomes the search field, and its listener decides which adapter listView
        // shows.
        searchItem = actionBar.createMenu().addItem(0, R.drawable.outline_header_search, getResourceProvider()).setIsSearchField(true).setActionBarMenuItemSearchListener(new ActionBarMenuItem.ActionBarMenuItemSearchListener() {
            @Override
            public void onSearchExpand() {
                if (searchAdapter != null) {
                    // Rebuilds the searchable entries each time search opens instead of reusing
                    // the list built in createView.
                    searchAdapter.updateItems(BellaFenSearchIndex.getMessageElementsItems(context, MessageElementsSettings.this, null));
                }
            }

            @Override
            public void onSearchCollapse() {
                if (searchAdapter != null) {
                    // Clearing the query empties the search results before the plain list is put
                    // back.
                    searchAdapter.search(null);
                }
                if (listView != null) {
                    listView.setAdapter(listAdapter);
                }
                if (listAdapter != null) {
                    // Rebinds every row so the toggles show current values after the search
                    // adapter was attached in their place.
                    listAdapter.notifyDataSetChanged();
                }
                // A focus request that arrived after createView already ran is applied here, once
                // the normal list is back.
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
                // Non-empty text shows results; empty text, including a fully deleted query,
                // returns to the normal list. The adapter is only replaced when it differs,
                // because setting it again on each keystroke would reset the list.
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
        // Assigned only after the listener above is installed, which is why the listener methods
        // check searchAdapter for null.
        searchAdapter = new BellaFenSearchAdapter(this, BellaFenSearchIndex.getMessageElementsItems(context, this, null));

        // Each row pairs a bellaFen setting value with its label; the order here is the display
        // order.
        items = new BellaFenListItem[]{
                new TextCheckListItem(bellaFen.subLinks, LocaleController.getString(R.string.subLinks)),
                new TextCheckListItem(bellaFen.subBotButtons, LocaleController.getString(R.string.subBotButtons)),
                new TextCheckListItem(bellaFen.subPollHints, LocaleController.getString(R.string.subPollHints)),
                new TextCheckListItem(bellaFen.subPollButtons, LocaleController.getString(R.string.subPollButtons)),
                new TextCheckListItem(bellaFen.subInstantView, LocaleController.getString(R.string.subInstantView)),
                new TextCheckListItem(bellaFen.subShareButton, LocaleController.getString(R.string.subShareButton)),
                new TextCheckListItem(bellaFen.subReply, LocaleController.getString(R.string.subReply)),
                new TextCheckListItem(bellaFen.subComment, LocaleController.getString("Comment", R.string.Comment)),
                new TextCheckListItem(bellaFen.subProfile, LocaleController.getString(R.string.subProfile)),
                new TextCheckListItem(bellaFen.subForward, LocaleController.getString(R.string.subForward)),
                new TextCheckListItem(bellaFen.subTranscribeButton, LocaleController.getString(R.string.subTranscribeButton), null, false),
        };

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
        // Focus runs after setAdapter, since focusItem needs listView already showing the rows of
        // items.
        if (initialFocusItem != null) {
            BellaFenSearchHelper.focusItem(listView, items, initialFocusItem);
            initialFocusItem = null;
        }
        // Only clicks on search results are handled here; while listAdapter is attached this
        // listener does nothing.
        listView.setOnItemClickListener((view, position) -> {
            if (listView.getAdapter() == searchAdapter) {
                searchAdapter.onItemClick(position);
            }
        });
        // Added after the list so it is drawn on top, because FrameLayout draws later children
        // above earlier ones.
        frameLayout.addView(actionBar);
        return fragmentView;
    }

}
