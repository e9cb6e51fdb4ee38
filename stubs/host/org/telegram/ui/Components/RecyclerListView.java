/*
 * Host stand-in: the messaging app's RecyclerListView (a RecyclerView with item click and long
 * click listeners). Plain, written from this project's callers.
 */
package org.telegram.ui.Components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.function.Predicate;

import org.telegram.ui.ActionBar.Theme;

public class RecyclerListView extends RecyclerView {

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public interface OnItemLongClickListener {
        boolean onItemClick(View view, int position);
    }

    public interface SectionBackgroundDrawer {
        void draw(Canvas canvas, int left, int top, int right, int bottom);
    }

    public static class Holder extends RecyclerView.ViewHolder {
        public Holder(View itemView) {
            super(itemView);
        }
    }

    public static abstract class SelectionAdapter extends RecyclerView.Adapter {
        public boolean isEnabled(RecyclerView.ViewHolder holder) {
            return true;
        }
    }

    private OnItemClickListener onItemClickListener;
    private OnItemLongClickListener onItemLongClickListener;
    private final Paint backgroundPaint = new Paint();

    public RecyclerListView(Context context) {
        this(context, null);
    }

    public RecyclerListView(Context context, Theme.ResourcesProvider resourcesProvider) {
        super(context);
        // Rows without a click handler of their own report clicks to the list's listeners, as
        // the real list does from its touch handling.
        addOnChildAttachStateChangeListener(new OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                ViewHolder holder = getChildViewHolder(view);
                boolean enabled = !(getAdapter() instanceof SelectionAdapter) || ((SelectionAdapter) getAdapter()).isEnabled(holder);
                if (enabled && !view.hasOnClickListeners()) {
                    view.setOnClickListener(v -> {
                        int position = getChildAdapterPosition(v);
                        if (onItemClickListener != null && position != NO_POSITION) {
                            onItemClickListener.onItemClick(v, position);
                        }
                    });
                }
                // Click and long-click handlers are set on each row only when it attaches, and
                // rows with their own click listener or disabled by the adapter are skipped. So a
                // long-click listener set while rows are already on screen reaches only rows
                // attached later. The real list reads its listeners from its own touch handling.
                if (enabled && onItemLongClickListener != null && !view.isLongClickable()) {
                    view.setOnLongClickListener(v -> {
                        int position = getChildAdapterPosition(v);
                        return position != NO_POSITION && onItemLongClickListener.onItemClick(v, position);
                    });
                }
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
            }
        });
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        onItemLongClickListener = listener;
    }

    /** The real list draws rounded section backgrounds; here sections keep the rows' own background. */
    public void setSections() {
    }

    public void setSections(Predicate<View> isSectionView, int padding, int radius, SectionBackgroundDrawer drawer, boolean animated) {
    }

    public void drawBackgroundRect(Canvas canvas, int left, int top, int right, int bottom) {
        backgroundPaint.setColor(Theme.getColor(Theme.key_windowBackgroundWhite));
        canvas.drawRect(left, top, right, bottom, backgroundPaint);
    }
}
