/*
 * Base for rows of a settings list: each row carries a type code, an id, a divider flag, an
 * optional click listener and an enabled flag, and subclasses bind themselves to a view in
 * setView.
 */
package ir.velverex.BellaFenListItems;

import android.view.View;

public abstract class BellaFenListItem {
    private final int type;
    protected final int id;
    protected final boolean divider;
    protected OnClickListener onClickListener;
    private boolean enable;

    public BellaFenListItem(int type, int id, OnClickListener onClickListener, boolean divider) {
        this.type = type;
        this.id = id;
        this.onClickListener = onClickListener;
        this.divider = divider;
        // Rows start enabled; the header and spacer rows switch this off in their constructors.
        enable = true;
    }

    public int getType() {
        return type;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public boolean isEnable() {
        return enable;
    }

    public void onClick() {
        if (onClickListener != null) {
            onClickListener.onClick(this);
        }
    }

    public int getId() {
        return id;
    }

    /**
     * Rows without a title return null, so the title pass in BellaFenSearchHelper never matches
     * them.
     */
    public String getTitle() {
        return null;
    }

    public abstract void setView(View view);

    public interface OnClickListener {
        void onClick(BellaFenListItem item);
    }
}
