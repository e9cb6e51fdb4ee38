/*
 * Host stand-in: the messaging app's UniversalAdapter. It asks its owner to fill the rows and
 * makes the cell for each UItem type. Plain, written from this project's callers.
 */
package org.telegram.ui.Components;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import org.telegram.ui.Cells.HeaderCell;
import org.telegram.ui.Cells.SettingsSearchCell;
import org.telegram.ui.Cells.ShadowSectionCell;
import org.telegram.ui.SettingsActivity;

public class UniversalAdapter extends RecyclerListView.SelectionAdapter {

    public interface FillItems {
        void fill(ArrayList<UItem> items, UniversalAdapter adapter);
    }

    private final FillItems fillItems;
    private final ArrayList<UItem> items = new ArrayList<>();

    public UniversalAdapter(FillItems fillItems) {
        this.fillItems = fillItems;
        update(false);
    }

    /** Rows here draw no section backgrounds, so the choice changes nothing. */
    public void setApplyBackground(boolean value) {
    }

    /**
     * The animated flag is ignored here: every update refills all rows and calls
     * notifyDataSetChanged. The real adapter can animate just the rows that changed.
     */
    public void update(boolean animated) {
        items.clear();
        if (fillItems != null) {
            fillItems.fill(items, this);
        }
        notifyDataSetChanged();
    }

    public UItem getItem(int position) {
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).viewType;
    }

    @Override
    public boolean isEnabled(RecyclerView.ViewHolder holder) {
        UItem item = getItem(holder.getAdapterPosition());
        return item != null && (item.viewType == UItem.VIEW_TYPE_SETTING || item.viewType == UItem.VIEW_TYPE_SEARCH_RESULT);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        switch (viewType) {
            case UItem.VIEW_TYPE_HEADER:
                view = new HeaderCell(parent.getContext());
                break;
            case UItem.VIEW_TYPE_SHADOW:
                view = new ShadowSectionCell(parent.getContext());
                break;
            case UItem.VIEW_TYPE_SETTING:
                view = new SettingsActivity.SettingCell(parent.getContext());
                break;
            case UItem.VIEW_TYPE_SEARCH_RESULT:
                view = new SettingsSearchCell(parent.getContext());
                break;
            default:
                view = new View(parent.getContext());
                break;
        }
        view.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
        return new RecyclerListView.Holder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        UItem item = items.get(position);
        View view = holder.itemView;
        switch (item.viewType) {
            case UItem.VIEW_TYPE_HEADER:
                ((HeaderCell) view).setText(item.text);
                break;
            case UItem.VIEW_TYPE_SETTING:
                ((SettingsActivity.SettingCell) view).set(item);
                break;
            case UItem.VIEW_TYPE_SEARCH_RESULT:
                ((SettingsSearchCell) view).setTextAndValueAndIcon(item.text, null, 0, false);
                break;
            case UItem.VIEW_TYPE_SPACE:
                view.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, item.intValue));
                break;
        }
    }
}
