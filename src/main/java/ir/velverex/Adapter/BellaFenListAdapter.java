/*
 * Shows a fixed array of list items in a RecyclerListView. Each item reports a view type, which
 * picks the cell class made in onCreateViewHolder, and then fills that cell through setView.
 * Clicks return through this adapter. It reads the position stored in the view's tag and calls
 * that item's onClick. isEnabled asks the same item whether its row can be selected.
 */
package ir.velverex.Adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import ir.bellaFen;
import ir.velverex.BellaFenListItems.BellaFenListItem;
import ir.ui.AssistantManagementCell;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.Cells.HeaderCell;
import org.telegram.ui.Cells.ShadowSectionCell;
import org.telegram.ui.Cells.TextCheckCell;
import org.telegram.ui.Cells.TextDetailSettingsCell;
import org.telegram.ui.Cells.TextSettingsCell;
import org.telegram.ui.Components.RecyclerListView;

public class BellaFenListAdapter extends RecyclerListView.SelectionAdapter implements View.OnClickListener {

    private final Context context;
    /**
     * Never null after construction; a null argument becomes an empty array. The caller's array is
     * stored as is, so its elements are the ones the list shows.
     */
    private final BellaFenListItem[] items;

    public BellaFenListAdapter(Context context, BellaFenListItem[] items) {
        this.context = context;
        this.items = items == null ? new BellaFenListItem[0] : items;
    }

    public static void applyTelegramStyle(RecyclerListView list) {
        // The predicate counts every row except HeaderCell and ShadowSectionCell views, so headers
        // and shadow dividers are left out of the drawn sections.
        list.setSections(
                view -> !(view instanceof HeaderCell) && !(view instanceof ShadowSectionCell),
                AndroidUtilities.dp(12),
                AndroidUtilities.dp(16),
                list::drawBackgroundRect,
                false
        );
    }

    @Override
    public boolean isEnabled(RecyclerView.ViewHolder holder) {
        // A null holder maps to NO_POSITION (-1), which fails the bounds check below. A null item
        // also gives false, so such rows never take selection.
        int position = (holder == null) ? RecyclerView.NO_POSITION : holder.getAdapterPosition();
        if (position >= 0 && position < items.length) {
            BellaFenListItem item = items[position];
            return item != null && item.isEnable();
        }
        return false;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = null;
        // The view type comes from the item's getType: 0 header, 1 text, 2 text with detail, 3
        // switch, 4 assistant cell, 5 shadow divider with size 12.
        switch (viewType){
            case 0:
                view = new HeaderCell(context);
                break;
            case 1:
                view = new TextSettingsCell(context);
                view.setOnClickListener(this);
                break;
            case 2:
                view = new TextDetailSettingsCell(context);
                view.setOnClickListener(this);
                break;
            case 3:
                view = new TextCheckCell(context);
                view.setOnClickListener(this);
                break;
            case 4:
                view = new AssistantManagementCell(context);
                view.setOnClickListener(this);
                break;
            case 5:
                view = new ShadowSectionCell(context, 12);
                break;
        }

        if (view != null) {
            view.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
        } else {
            // Unknown view type: an empty, zero-height placeholder hidden from accessibility.
            view = new View(context);
            view.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, 0));
            bellaFen.setImportantForAccessibility(false, view);
        }
        return new RecyclerListView.Holder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The bind-time position stored here is what onClick reads back to find the item, so it
        // must be set on every bind.
        holder.itemView.setTag(position);
        // This sets the listener on every bound row, header and shadow rows included. onClick
        // still ignores rows whose item is null.
        holder.itemView.setOnClickListener(this);
        // The item fills the cell, so the item's type must match the cell class onCreateViewHolder
        // made for it.
        items[position].setView(holder.itemView);
    }

    @Override
    public int getItemViewType(int position) {
        // An unknown type value falls through to the zero-height placeholder in
        // onCreateViewHolder.
        return items[position].getType();
    }

    @Override
    public int getItemCount() {
        return items.length;
    }

    @Override
    public void onClick(View view) {
        // A view without an Integer tag, or a tag outside the array, is ignored.
        Object tag = (view == null) ? null : view.getTag();
        if (tag instanceof Integer) {
            int pos = (Integer) tag;
            if (pos >= 0 && pos < items.length) {
                BellaFenListItem item = items[pos];
                if (item != null) item.onClick();
            }
        }
    }
}
