/*
 * Host stand-in: the messaging app's UniversalRecyclerView (a list whose rows come from a fill
 * callback, with item click and long click callbacks). Plain, written from this project's callers.
 */
package org.telegram.ui.Components;

import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;

import org.telegram.ui.ActionBar.BaseFragment;

public class UniversalRecyclerView extends RecyclerListView {

    public interface OnClick {
        void onClick(UItem item, View view, int position, float x, float y);
    }

    public interface OnLongClick {
        boolean onLongClick(UItem item, View view, int position, float x, float y);
    }

    public final UniversalAdapter adapter;

    public UniversalRecyclerView(BaseFragment fragment, UniversalAdapter.FillItems fillItems, OnClick onClick, OnLongClick onLongClick) {
        super(fragment.getContext());
        setLayoutManager(new LinearLayoutManager(fragment.getContext()));
        adapter = new UniversalAdapter(fillItems);
        setAdapter(adapter);
        if (onClick != null) {
            setOnItemClickListener((view, position) -> {
                UItem item = adapter.getItem(position);
                if (item != null) {
                    // The touch coordinates are always 0, 0 in this stub; the real list passes the
                    // point where the row was touched.
                    onClick.onClick(item, view, position, 0, 0);
                }
            });
        }
        if (onLongClick != null) {
            setOnItemLongClickListener((view, position) -> {
                UItem item = adapter.getItem(position);
                return item != null && onLongClick.onLongClick(item, view, position, 0, 0);
            });
        }
    }
}
