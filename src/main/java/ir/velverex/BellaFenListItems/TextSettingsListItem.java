/*
 * A text row of type 1 that shows a title, optionally with a value, in a TextSettingsCell;
 * setValue changes the value and redraws the last bound cell right away.
 */
package ir.velverex.BellaFenListItems;

import android.view.View;

import org.telegram.ui.Cells.TextSettingsCell;

public class TextSettingsListItem extends BellaFenListItem {
    private String title;
    private String value;
    private TextSettingsCell view;

    public TextSettingsListItem(int id, String title, OnClickListener onClickListener) {
        this(id, title, onClickListener, true);
    }

    public TextSettingsListItem(int id, String title, OnClickListener onClickListener, boolean divider) {
        this(id, title, null, onClickListener, divider);
    }

    public TextSettingsListItem(int id, String title, String value, OnClickListener onClickListener) {
        this(id, title, value, onClickListener, true);
    }

    public TextSettingsListItem(int id, String title, String value, OnClickListener onClickListener, boolean divider) {
        super(1, id, onClickListener, divider);
        this.title = title;
        this.value = value;
    }

    @Override
    public void setView(View v) {
        // Kept so that setValue can update the visible cell.
        view = (TextSettingsCell) v;
        // A null value renders the title alone.
        if (value != null)
            view.setTextAndValue(title, value, true, divider);
        else
            view.setText(title, divider);
    }

    /**
     * Before the first bind there is no cell, so only the field changes and the next setView shows
     * it; after a bind the cell always gets the text-and-value form, even when the new value is
     * null, unlike setView.
     */
    public void setValue(String value) {
        this.value = value;
        if (view != null)
            view.setTextAndValue(title, value, true, divider);
    }

    @Override
    public String getTitle() {
        return title;
    }
}
