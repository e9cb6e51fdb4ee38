/*
 * Builds a settings screen of ten switch rows with search in the action bar. The rows are shown by
 * BellaFenListAdapter. While the search text is non-empty, the same RecyclerListView is switched
 * to a BellaFenSearchAdapter, and clearing the text switches it back. A pending search target from
 * setInitialFocusItem is handed to BellaFenSearchHelper.focusItem once, either when the view is
 * built or when search collapses, and is then cleared. The search adapter, list adapter and items
 * are all created in createView, and the listeners check them for null before use.
 */
package ir.velverex;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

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

public class RichElementsSettings extends BaseFragment implements BellaFenSearchTarget {

    /**
     * Used once: cleared right after being passed to focusItem, so a later collapse of search does
     * not refocus it.
     */
    private BellaFenSearchItem initialFocusItem;
    /**
     * Built in createView and shared by listAdapter and the focus helper, so its order is the
     * order rows appear in.
     */
    private BellaFenListItem[] items;
    private RecyclerListView listView;
    private BellaFenListAdapter listAdapter;
    private BellaFenSearchAdapter searchAdapter;
    private ActionBarMenuItem searchItem;

    @Override
    public void setInitialFocusItem(BellaFenSearchItem item) {
        initialFocusItem = item;
    }

    @Override
    public boolean onBackPressed(boolean invoked) {
        // With search open, back closes the search field and keeps the fragment (returns false).
        // The field is closed only for invoked presses.
        if (actionBar != null && actionBar.isSearchFieldVisible()) {
            if (invoked) actionBar.closeSearchField();
            return false;
        }
        return super.onBackPressed(invoked);
    }

    @Override
    public View createView(Context context) {
        // createView sets up the action bar and search item first, then builds the rows and list,
        // and finally adds the action bar.
        actionBar.setBackButtonImage(R.drawable.ic_ab_back);
        actionBar.setTitle(LocaleController.getString(R.string.bgRichElements));
        if (AndroidUtilities.isTablet()) actionBar.setOccupyStatusBar(false);
        actionBar.setAllowOverlayTitle(true);
        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
            @Override
            public void onItemClick(int id) {
                // Handles id -1 like onBackPressed: an open search field is closed first, and the
                // fragment finishes only when no search is shown.
                if (id == -1) {
                    if (actionBar.isSearchFieldVisible()) actionBar.closeSearchField();
                    else finishFragment();
                }
            }
        });
        // Menu item id 0 is the search field, kept in searchItem for its hint and description.
        searchItem = actionBar.createMenu().addItem(0, R.drawable.outline_header_search, getResourceProvider())
                .setIsSearchField(true)
                .setActionBarMenuItemSearchListener(new ActionBarMenuItem.ActionBarMenuItemSearchListener() {
                    @Override
                    public void onSearchExpand() {
                        // Rebuilds the search entries from the index each time the field opens,
                        // replacing the list made in createView.
                        if (searchAdapter != null)searchAdapter.updateItems(BellaFenSearchIndex.getRichElementsItems(context, RichElementsSettings.this, null));
                    }

                    @Override
                    public void onSearchCollapse() {
                        // A null query clears the results. The plain list then comes back and
                        // every row is rebound.
                        if (searchAdapter != null) searchAdapter.search(null);
                        if (listView != null) listView.setAdapter(listAdapter);
                        if (listAdapter != null) listAdapter.notifyDataSetChanged();
                        // A pending target is applied only after the plain list is back, because
                        // focusItem works on items, not on search results.
                        if (initialFocusItem != null) {
                            BellaFenSearchHelper.focusItem(listView, items, initialFocusItem);
                            initialFocusItem = null;
                        }
                    }

                    @Override
                    public void onTextChanged(EditText editText) {
                        String query = editText.getText().toString();
                        if (searchAdapter != null) searchAdapter.search(query);
                        // A non-empty query shows results. The adapter is compared before
                        // setAdapter, so the same adapter isn't set again on each keystroke.
                        if (!TextUtils.isEmpty(query)) {
                            if (listView != null && listView.getAdapter() != searchAdapter) listView.setAdapter(searchAdapter);
                        } else {
                            // Empty text returns to the plain list and rebinds it, the same steps
                            // collapse takes apart from the focus.
                            if (listView != null && listView.getAdapter() != listAdapter) listView.setAdapter(listAdapter);
                            if (listAdapter != null) listAdapter.notifyDataSetChanged();
                        }
                    }
                });
        searchItem.setSearchFieldHint(LocaleController.getString(R.string.Search));
        bellaFen.setDescription(searchItem, LocaleController.getString(R.string.Search));
        // Created before the rows so the search listeners already have an adapter. Its entries are
        // built again on each expand.
        searchAdapter = new BellaFenSearchAdapter(this, BellaFenSearchIndex.getRichElementsItems(context, this, null));

        // Each row is a switch tied to a bellaFen key. Only the first has an info line. The last
        // passes extra null and false arguments.
        items = new BellaFenListItem[]{
                new TextCheckListItem(bellaFen.richSlideshow, LocaleController.getString(R.string.richSlideshow), LocaleController.getString(R.string.richSlideshowInfo)),
                new TextCheckListItem(bellaFen.richMedia, LocaleController.getString(R.string.richMedia)),
                new TextCheckListItem(bellaFen.richCollage, LocaleController.getString(R.string.richCollage)),
                new TextCheckListItem(bellaFen.richAudio, LocaleController.getString(R.string.richAudio)),
                new TextCheckListItem(bellaFen.richMap, LocaleController.getString(R.string.richMap)),
                new TextCheckListItem(bellaFen.richTable, LocaleController.getString(R.string.richTable)),
                new TextCheckListItem(bellaFen.richCode, LocaleController.getString(R.string.richCode)),
                new TextCheckListItem(bellaFen.richMath, LocaleController.getString(R.string.richMath)),
                new TextCheckListItem(bellaFen.richThinking, LocaleController.getString(R.string.richThinking)),
                new TextCheckListItem(bellaFen.richDetails, LocaleController.getString(R.string.richDetails), null, false),
        };

        listAdapter = new BellaFenListAdapter(context, items);

        // The list fills the FrameLayout. The action bar is added last at the end of createView,
        // so it is drawn above the list.
        fragmentView = new FrameLayout(context);
        fragmentView.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundGray));
        FrameLayout frameLayout = (FrameLayout) fragmentView;

        listView = new RecyclerListView(context);
        BellaFenListAdapter.applyTelegramStyle(listView);
        listView.setVerticalScrollBarEnabled(false);
        listView.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
        actionBar.setAdaptiveBackground(listView);
        frameLayout.addView(listView, LayoutHelper.createFrame(-1, -1, Gravity.LEFT | Gravity.TOP));
        listView.setAdapter(listAdapter);

        // Covers a target set before the view existed. A target set later is applied at the next
        // search collapse.
        if (initialFocusItem != null) {
            BellaFenSearchHelper.focusItem(listView, items, initialFocusItem);
            initialFocusItem = null;
        }

        // Clicks are only routed here while search results are shown; list items handle their own clicks.
        listView.setOnItemClickListener((view, position) -> {
            // position here indexes the search results, not items.
            if (listView.getAdapter() == searchAdapter) searchAdapter.onItemClick(position);
        });

        frameLayout.addView(actionBar);
        return fragmentView;
    }
}
