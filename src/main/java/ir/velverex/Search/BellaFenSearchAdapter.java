/*
 * Filters a list of search items against a query and shows the hits in a RecyclerListView as
 * SettingsSearchCell rows, best score first. search records the query, rebuilds the results and
 * notifies the list, and updateItems swaps the source list and reruns the last non-empty query. A
 * click either opens a navigation item's fragment, or records the item on the host fragment and
 * then either closes the host's search field or runs the item's action.
 */
package ir.velverex.Search;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import ir.bellaFen;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Cells.SettingsSearchCell;
import org.telegram.ui.Components.RecyclerListView;

public class BellaFenSearchAdapter extends RecyclerListView.SelectionAdapter {
    private final Context context;
    private final BaseFragment fragment;
    private final List<BellaFenSearchItem> allItems = new ArrayList<>();
    private final List<BellaFenSearchItem> searchResults = new ArrayList<>();
    /**
     * Holds the trimmed query from the last search call, which updateItems reuses; an empty value
     * means no results are shown.
     */
    private String lastQuery = "";

    /**
     * The entries are copied into allItems, so later changes to the caller's list are not seen
     * until updateItems is called.
     */
    public BellaFenSearchAdapter(BaseFragment fragment, List bellaFenSearchItems) {
        this.fragment = fragment;
        this.context = fragment != null ? fragment.getContext() : null;
        if (bellaFenSearchItems != null) {
            allItems.addAll(bellaFenSearchItems);
        }
    }

    public void updateItems(List items) {
        allItems.clear();
        if (items != null) {
            allItems.addAll(items);
        }
        if (lastQuery != null && !lastQuery.isEmpty()) {
            search(lastQuery);
        }
    }

    public void search(String query) {
        lastQuery = (query != null) ? query.trim() : "";
        // An empty or whitespace-only query leaves the results empty rather than listing every
        // item.
        searchResults.clear();
        if (!lastQuery.isEmpty()) {
            // Without a fragment, a fixed fallback color is used for highlighting.
            int highlightColor = fragment != null ? fragment.getThemedColor(Theme.key_windowBackgroundWhiteBlueText4) : 0xff2f6ea4;
            for (BellaFenSearchItem item : allItems) {
                if (item != null && item.matches(lastQuery, highlightColor)) {
                    searchResults.add(item);
                }
            }
            // Sorted by matchScore in descending order; Collections.sort is stable, so items with
            // equal scores keep their order from allItems.
            Collections.sort(searchResults, (item1, item2) -> Integer.compare(item2.matchScore, item1.matchScore));
        }
        notifyDataSetChanged();
    }

    /**
     * Returns null for positions outside the result list, so callers can skip them.
     */
    public BellaFenSearchItem getItem(int i) {
        if (i < 0 || i >= searchResults.size()) return null;
        return searchResults.get(i);
    }

    public void onItemClick(int position) {
        BellaFenSearchItem item = getItem(position);
        if (item == null || fragment == null) return;

        // Navigation items open their target fragment directly.
        if (item.isChildItem()) {
            item.performClick(fragment);
            return;
        }

        if (fragment instanceof BellaFenSearchTarget) {
            ((BellaFenSearchTarget) fragment).setInitialFocusItem(item);
        }
        // If the host's search field is open, this click only closes it and the item's action is
        // not run.
        if (fragment.getActionBar() != null && fragment.getActionBar().isSearchFieldVisible()) {
            fragment.getActionBar().closeSearchField();
            return;
        }

        if (item.clickAction != null) {
            item.clickAction.run(fragment);
        }
    }

    @Override
    public boolean isEnabled(RecyclerView.ViewHolder holder) {
        return true;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = new SettingsSearchCell(context != null ? context : parent.getContext());
        view.setLayoutParams(new RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.MATCH_PARENT,
                RecyclerView.LayoutParams.WRAP_CONTENT
        ));
        return new RecyclerListView.Holder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        BellaFenSearchItem item = getItem(position);
        if (item == null) return;

        SettingsSearchCell cell = (SettingsSearchCell) holder.itemView;
        CharSequence mainTitle = item.highlightedTitle != null ? item.highlightedTitle : item.title;
        // Every row except the last gets a divider; with three results, positions 0 and 1 have
        // one.
        boolean needDivider = position < searchResults.size() - 1;
        cell.setTextAndValueAndIcon(mainTitle, item.path, item.iconResId, needDivider);
        // Only check items that are not navigation items pass their checked state along with the
        // description.
        if (item.isChildItem() || !item.isCheck) {
            bellaFen.setDescription(cell, item.getAccessibilityDescription());
        } else {
            bellaFen.setDescription(cell, item.isChecked(), item.getAccessibilityDescription());
        }
    }

    @Override
    public int getItemCount() {
        return searchResults.size();
    }
}
