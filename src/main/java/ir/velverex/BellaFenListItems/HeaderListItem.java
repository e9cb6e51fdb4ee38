/*
 * A disabled, divider-flagged row with type 0 and id 0 that shows its title in a HeaderCell.
 */
package ir.velverex.BellaFenListItems;

import android.view.View;

import org.telegram.ui.Cells.HeaderCell;

public class HeaderListItem extends BellaFenListItem {
    private final String title;

    public HeaderListItem(String title) {
        super(0, 0, null, true);
        this.title = title;
        setEnable(false);
    }

    @Override
    public void setView(View view) {
        ((HeaderCell) view).setText(title);
    }

    @Override
    public String getTitle() {
        return title;
    }
}
