/*
 * An empty, disabled row with type 5 and id 0; setView leaves the view untouched.
 */
package ir.velverex.BellaFenListItems;

import android.view.View;

public class SpacerListItem extends BellaFenListItem {

    public SpacerListItem() {
        super(5, 0, null, false);
        setEnable(false);
    }

    @Override
    public void setView(View view) {
    }
}
