/*
 * Host stand-in: the messaging app's ActionBarMenu (the row of icon buttons in the bar). Plain,
 * written from this project's callers.
 */
package org.telegram.ui.ActionBar;

import android.content.Context;
import android.widget.LinearLayout;

import org.telegram.messenger.AndroidUtilities;

public class ActionBarMenu extends LinearLayout {

    final ActionBar parentActionBar;

    public ActionBarMenu(Context context, ActionBar actionBar) {
        super(context);
        parentActionBar = actionBar;
    }

    public ActionBarMenuItem addItem(int id, int icon) {
        return addItemWithWidth(id, icon, AndroidUtilities.dp(48));
    }

    /**
     * The resourcesProvider is dropped, so the item gets no themed colors from it as it would in
     * the host menu.
     */
    public ActionBarMenuItem addItem(int id, int icon, Theme.ResourcesProvider resourcesProvider) {
        return addItem(id, icon);
    }

    public ActionBarMenuItem addItemWithWidth(int id, int icon, int width) {
        ActionBarMenuItem item = new ActionBarMenuItem(getContext(), this, id, icon);
        addView(item, new LayoutParams(width, LayoutParams.MATCH_PARENT));
        return item;
    }

    void onItemClick(ActionBarMenuItem item) {
        if (item.isSearchField()) {
            item.toggleSearch(true);
        } else if (parentActionBar.getActionBarMenuOnItemClick() != null) {
            parentActionBar.getActionBarMenuOnItemClick().onItemClick((Integer) item.getTag());
        }
    }
}
