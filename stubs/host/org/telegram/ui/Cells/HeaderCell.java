/*
 * Host stand-in: the messaging app's HeaderCell (a section title). Plain views, written from this project's callers.
 */
package org.telegram.ui.Cells;

import android.content.Context;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.ActionBar.Theme;

public class HeaderCell extends TextView {

    public HeaderCell(Context context) {
        super(context);
        setTextSize(15);
        setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlueHeader));
        setPadding(AndroidUtilities.dp(21), AndroidUtilities.dp(15), AndroidUtilities.dp(21), AndroidUtilities.dp(8));
    }
}
