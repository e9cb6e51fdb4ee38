/*
 * Host stand-in: the messaging app's ActionBar (back button, title, menu, search field). Plain,
 * written from this project's callers.
 */
package org.telegram.ui.ActionBar;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.Components.LayoutHelper;

public class ActionBar extends FrameLayout {

    public static class ActionBarMenuOnItemClick {
        public void onItemClick(int id) {
        }
    }

    public ImageView backButtonImageView;
    private final TextView titleTextView;
    private final LinearLayout row;
    private ActionBarMenu menu;
    private ActionBarMenuOnItemClick actionBarMenuOnItemClick;
    ActionBarMenuItem searchFieldItem;

    public ActionBar(Context context) {
        super(context);
        setBackgroundColor(Theme.getColor(Theme.key_actionBarDefault));
        row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        addView(row, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        titleTextView = new TextView(context);
        titleTextView.setTextColor(Theme.getColor(Theme.key_actionBarDefaultTitle));
        titleTextView.setTextSize(20);
        titleTextView.setSingleLine(true);
        titleTextView.setEllipsize(TextUtils.TruncateAt.END);
        titleTextView.setPadding(AndroidUtilities.dp(16), 0, AndroidUtilities.dp(8), 0);
        row.addView(titleTextView, LayoutHelper.createLinear(0, LayoutHelper.WRAP_CONTENT, 1f, Gravity.CENTER_VERTICAL));
    }

    /**
     * A fixed 56 dp here; the host bar picks its height by device and orientation.
     */
    public static int getCurrentActionBarHeight() {
        return AndroidUtilities.dp(56);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(getCurrentActionBarHeight(), MeasureSpec.EXACTLY));
    }

    public void setBackButtonImage(int resource) {
        if (backButtonImageView == null) {
            backButtonImageView = new ImageView(getContext());
            backButtonImageView.setScaleType(ImageView.ScaleType.CENTER);
            backButtonImageView.setOnClickListener(v -> {
                if (isSearchFieldVisible()) {
                    closeSearchField();
                } else if (actionBarMenuOnItemClick != null) {
                    actionBarMenuOnItemClick.onItemClick(-1);
                }
            });
            row.addView(backButtonImageView, 0, LayoutHelper.createLinear(54, 54, Gravity.CENTER_VERTICAL));
        }
        backButtonImageView.setImageResource(resource);
    }

    public void setTitle(CharSequence value) {
        titleTextView.setText(value);
    }

    public CharSequence getTitle() {
        return titleTextView.getText();
    }

    /**
     * Ignored: this bar never reserves room for the status bar, where the host bar adds the status
     * bar's height when this is set.
     */
    public void setOccupyStatusBar(boolean value) {
    }

    /**
     * Ignored here; the host bar uses this to let the title overlay other content.
     */
    public void setAllowOverlayTitle(boolean value) {
    }

    /** The real bar follows the list's scroll; here it keeps its plain background. */
    public void setAdaptiveBackground(View listView) {
    }

    public void setActionBarMenuOnItemClick(ActionBarMenuOnItemClick listener) {
        actionBarMenuOnItemClick = listener;
    }

    ActionBarMenuOnItemClick getActionBarMenuOnItemClick() {
        return actionBarMenuOnItemClick;
    }

    public ActionBarMenu createMenu() {
        if (menu == null) {
            menu = new ActionBarMenu(getContext(), this);
            row.addView(menu, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.MATCH_PARENT));
        }
        return menu;
    }

    void showSearchField(View field, boolean show) {
        titleTextView.setVisibility(show ? GONE : VISIBLE);
        if (show && field.getParent() == null) {
            row.addView(field, row.indexOfChild(titleTextView) + 1, LayoutHelper.createLinear(0, LayoutHelper.WRAP_CONTENT, 1f, Gravity.CENTER_VERTICAL));
        } else if (!show && field.getParent() != null) {
            row.removeView(field);
        }
        if (menu != null) {
            for (int i = 0; i < menu.getChildCount(); i++) {
                View child = menu.getChildAt(i);
                child.setVisibility(show && child != searchFieldItem ? GONE : VISIBLE);
            }
        }
    }

    public boolean isSearchFieldVisible() {
        return searchFieldItem != null && searchFieldItem.isSearchFieldVisible2();
    }

    public void closeSearchField() {
        if (searchFieldItem != null) {
            searchFieldItem.toggleSearch(false);
        }
    }
}
