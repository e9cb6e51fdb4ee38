/*
 * A switch row of type 3 whose state lives in a bellaFen option keyed by the row id: binding reads
 * the option, and a click toggles it and pushes the new value to the last bound TextCheckCell.
 */
package ir.velverex.BellaFenListItems;

import android.view.View;

import ir.bellaFen;

import org.telegram.ui.Cells.TextCheckCell;

public class TextCheckListItem extends BellaFenListItem {
    private final String title;
    private final String description;
    private TextCheckCell textCheckCell;

    public TextCheckListItem(int id, String title) {
        this(id, title, null, true);
    }

    public TextCheckListItem(int id, String title, String description) {
        this(id, title, description, true);
    }

    public TextCheckListItem(int id, String title, String description, boolean divider) {
        super(3, id, null, divider);
        this.title = title;
        this.description = description;
        // The listener is built here rather than passed in; it toggles this row's option and
        // updates the cell saved by setView, and it skips the visual update if the row was never
        // bound.
        onClickListener = item -> {
            boolean value = toggleValue();
            TextCheckCell checkCell = ((TextCheckListItem) item).textCheckCell;
            if (checkCell != null) checkCell.setChecked(value);
        };
    }

    public boolean getValue() {
        return bellaFen.getOption(id);
    }

    public boolean toggleValue() {
        return bellaFen.toggleOption(id);
    }

    @Override
    public void setView(View view) {
        TextCheckCell checkCell = (TextCheckCell) view;
        // Saved so that a later click can refresh the switch without rebinding the row.
        textCheckCell = checkCell;
        if (description == null)
            checkCell.setTextAndCheck(title, getValue(), divider);
        else
            checkCell.setTextAndValueAndCheck(title, description, getValue(), false, divider);
    }

    @Override
    public String getTitle() {
        return title;
    }
}
