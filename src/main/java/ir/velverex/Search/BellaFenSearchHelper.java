/*
 * Finds the row of a settings list that a search hit refers to and moves accessibility focus onto
 * it. focusItem picks an index by id or by title and hands it to focusPosition, which scrolls
 * there and then polls on the UI thread until the row's view is attached.
 */
package ir.velverex.Search;

import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import androidx.recyclerview.widget.RecyclerView;

import ir.velverex.BellaFenListItems.BellaFenListItem;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.Components.RecyclerListView;

public abstract class BellaFenSearchHelper {

    public static void focusItem(RecyclerListView listView, BellaFenListItem[] items, BellaFenSearchItem target) {
        if (listView == null || items == null || target == null) return;

        // Matching runs in three passes and the first index found wins: positive option id, then
        // exact title, then negative id. An id of 0 is never matched by id, so rows built with id
        // 0 can only be found through a non-null title.
        int targetIndex = -1;

        // 1. Try matching by positive option ID
        if (target.optionId > 0) {
            for (int i = 0; i < items.length; i++) {
                if (items[i] != null && items[i].getId() == target.optionId) {
                    targetIndex = i;
                    break;
                }
            }
        }

        // 2. Try matching by exact Title
        if (targetIndex == -1 && target.title != null && !target.title.isEmpty()) {
            for (int i = 0; i < items.length; i++) {
                if (items[i] != null && target.title.equals(items[i].getTitle())) {
                    targetIndex = i;
                    break;
                }
            }
        }

        // 3. Try matching by negative ID
        if (targetIndex == -1 && target.optionId < 0) {
            for (int i = 0; i < items.length; i++) {
                if (items[i] != null && items[i].getId() == target.optionId) {
                    targetIndex = i;
                    break;
                }
            }
        }

        if (targetIndex >= 0) {
            focusPosition(listView, targetIndex);
        }
    }

    public static void focusPosition(RecyclerListView listView, int position) {
        if (listView == null || position < 0) return;

        // The view may not exist yet after scrolling, so the first check waits 120 ms and each
        // miss retries after 80 ms, up to 15 retries (120 + 15 × 80 = 1320 ms in total); after
        // that the focus request is dropped.
        listView.scrollToPosition(position);
        AndroidUtilities.runOnUIThread(new Runnable() {
            int attempts = 0;

            @Override
            public void run() {
                if (listView == null) return;
                RecyclerView.ViewHolder holder = listView.findViewHolderForAdapterPosition(position);
                if (holder != null && holder.itemView != null && holder.itemView.isAttachedToWindow()) {
                    holder.itemView.performAccessibilityAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null);
                    holder.itemView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                } else if (attempts++ < 15) {
                    AndroidUtilities.runOnUIThread(this, 80);
                }
            }
        }, 120);
    }
}
