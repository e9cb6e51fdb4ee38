/*
 * Shows a reorderable list of labelled switches. items and enable are indexed by real position.
 * orders maps each shown (recycler) position to a real position. Each cell reports toggles and
 * up/down requests back to this adapter. A toggle writes the enable entry and a move rotates
 * orders; both then run the save callback. The lists are the caller's own objects, so the caller
 * sees each change before that callback runs.
 */
package ir.velverex.Adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import ir.bellaFen;
import ir.ui.MovableCheckCell;

import java.util.ArrayList;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.Components.RecyclerListView;

public class BellaFenMovableListAdapter extends RecyclerListView.SelectionAdapter implements MovableCheckCell.OnItemChangedListener {

    private final String[] items;
    /**
     * A raw list read by real position. Only an element equal to Boolean.TRUE shows as checked,
     * and onChangeState writes Boolean values back.
     */
    private final ArrayList enable;
    /**
     * Shown position to real position; e.g. [2, 0, 1] shows items[2] in the first row, items[0] in
     * the second and items[1] in the third.
     */
    private final ArrayList<Integer> orders;
    private final Runnable saveChanges;
    private final Context context;
    private final GetViewAtPosition getViewAtPosition;

    /**
     * The lists are kept by reference, not copied. A null list becomes a fresh empty list that the
     * caller never sees.
     */
    public BellaFenMovableListAdapter(Context context, String[] items, ArrayList enable, ArrayList reorders, GetViewAtPosition getViewAtPosition, Runnable save) {
        this.context = context;
        this.items = (items == null) ? new String[0] : items;
        this.enable = (enable == null) ? new ArrayList<>() : enable;
        this.orders = (reorders == null) ? new ArrayList<>() : reorders;
        this.getViewAtPosition = getViewAtPosition;
        this.saveChanges = save;
    }

    public static void applyRoundedContainer(RecyclerListView list) {
        // The predicate accepts every row, so all rows fall in the drawn sections.
        list.setSections(
                view -> true,
                AndroidUtilities.dp(12),
                AndroidUtilities.dp(16),
                list::drawBackgroundRect,
                true
        );
    }

    private void save() {
        if (saveChanges != null) saveChanges.run();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every row uses the same cell, and the adapter is passed in so the cell's toggle and
        // up/down callbacks land here.
        MovableCheckCell cell = new MovableCheckCell(context, this);
        cell.setBackgroundColor(Color.TRANSPARENT);
        cell.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
        return new RecyclerListView.Holder(cell);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int recyclerPosition) {
        // Each guard returns without calling setData, so a recycled cell keeps the data it showed
        // before.
        if (recyclerPosition < 0 || recyclerPosition >= orders.size()) return;
        Integer realPositionInt = orders.get(recyclerPosition);
        if (realPositionInt == null) return;
        int realPosition = realPositionInt;
        if (realPosition < 0 || realPosition >= items.length) return;
        if (realPosition >= enable.size()) return;

        boolean isCheck = Boolean.TRUE.equals(enable.get(realPosition));
        ((MovableCheckCell) holder.itemView).setData(realPosition, recyclerPosition, recyclerPosition == getItemCount() - 1, items[realPosition], isCheck);
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public int getItemCount() {
        // The count is the smaller size; e.g. 5 labels with 3 order entries gives 3 rows.
        return (items == null) ? 0 : Math.min(items.length, orders == null ? 0 : orders.size());
    }

    @Override
    public void onChangeState(int realPosition, int recyclerPosition, boolean isChecked) {
        // Writes the enable entry by real position, so the value stays with its item after
        // reordering.
        if (realPosition < 0 || realPosition >= enable.size()) return;
        enable.set(realPosition, isChecked);
        save();
    }

    public void move(int recyclerFrom, int recyclerTo, boolean byA11y) {
        if (recyclerFrom < 0 || recyclerTo < 0) return;
        if (recyclerFrom >= orders.size() || recyclerTo >= orders.size()) return;
        if (recyclerFrom == recyclerTo) return;
        // Worked example: orders [a,b,c,d], moving 0 to 2 with step +1 gives [b,c,a,d]. Moving 2
        // to 0 with step -1 gives [c,a,b,d].
        int step = (recyclerFrom > recyclerTo) ? -1 : 1;
        Integer moving = orders.get(recyclerFrom);
        if (moving == null) return;
        // Shift the entries between the two positions by one, then drop the moved entry in place.
        for (int i = recyclerFrom; i != recyclerTo; i += step) {
            int nextIndex = i + step;
            orders.set(i, orders.get(nextIndex));
        }
        orders.set(recyclerTo, moving);
        notifyItemMoved(recyclerFrom, recyclerTo);
        // The two end rows are rebound so their cells get new recycler positions and last-row
        // flags. onUp and onDown move by one, so these are the only rows shifted.
        notifyItemChanged(recyclerFrom);
        notifyItemChanged(recyclerTo);
        // After 200 ms focus moves to the moved cell's button, with true meaning it moved up. Any
        // exception is dropped, such as the view not being laid out yet or not being a
        // MovableCheckCell.
        if (byA11y) AndroidUtilities.runOnUIThread(() -> {
            try {
                ((MovableCheckCell) getViewAtPosition.getViewAtPosition(recyclerTo)).requestFocusButton(recyclerFrom > recyclerTo);
            } catch (Exception ignored) {
            }
        }, 200);
        save();
        // Vibrates only after the change is saved, and only when the vibrate option is on.
        if (bellaFen.getOption(bellaFen.vibrateCheckBox)) bellaFen.vibrate(55);
    }

    @Override
    public void onUp(int realPosition, int recyclerPosition) {
        // The cell's recyclerPosition is the source and realPosition is unused. At position 0 the
        // target -1 is rejected by move, so nothing changes.
        move(recyclerPosition, recyclerPosition - 1, true);
    }

    @Override
    public void onDown(int realPosition, int recyclerPosition) {
        // From the last row the target equals orders.size(), which move rejects.
        move(recyclerPosition, recyclerPosition + 1, true);
    }

    /**
     * Supplied by the list owner so move can reach the live view at a position for the delayed
     * focus.
     */
    public interface GetViewAtPosition {
        View getViewAtPosition(int pos);
    }
}
