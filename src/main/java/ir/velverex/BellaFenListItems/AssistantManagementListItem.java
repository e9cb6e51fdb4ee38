/*
 * Adapts one assistant entry for a settings list: it holds a title, version text, an uninstall
 * label and an uninstall callback, and hands all four to an AssistantManagementCell when bound.
 * Rows of this kind report type code 4 and no divider.
 */
package ir.velverex.BellaFenListItems;

import android.view.View;

import ir.ui.AssistantManagementCell;

public class AssistantManagementListItem extends BellaFenListItem {
    private final String title;
    private final String version;
    private final String uninstallLabel;
    private final Runnable uninstall;

    public AssistantManagementListItem(int id, String title,
                                       String version,
                                       String uninstallLabel,
                                       OnClickListener onClickListener,
                                       Runnable uninstall) {
        // The click listener goes to the base onClick, while the uninstall callback is only passed
        // on to the cell.
        super(4, id, onClickListener, false);
        this.title = title;
        this.version = version;
        this.uninstallLabel = uninstallLabel;
        this.uninstall = uninstall;
    }

    @Override
    public void setView(View view) {
        ((AssistantManagementCell) view).setData(title, version, uninstallLabel, uninstall);
    }

    @Override
    public String getTitle() {
        return title;
    }
}
