/*
 * Host stand-in: the messaging app's settings screen. It lists the row through which the real
 * host opens this add-on's hub (id bellaFen.bellaFenSettingsId); plain, written from this
 * project's callers.
 */
package org.telegram.ui;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import ir.bellaFen;
import ir.velverex.BellaFenArea;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.IconBackgroundColors;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.UItem;
import org.telegram.ui.Components.UniversalAdapter;
import org.telegram.ui.Components.UniversalRecyclerView;

/**
 * Builds a list holding a single setting row; tapping the row whose id equals
 * bellaFen.bellaFenSettingsId pushes BellaFenArea, and the back item (-1) closes the screen.
 * Factory fills the UItem fields that SettingCell.set later reads, and the cell draws the icon
 * over a rounded square with a top-to-bottom gradient between the two background colours, beside
 * the item's text.
 */
public class SettingsActivity extends BaseFragment {

    /** A settings row: an icon on a coloured square and a title. */
    public static class SettingCell extends LinearLayout {

        public static class Factory {
            public static UItem of(int id, int backgroundTop, int backgroundBottom, int iconResId, CharSequence text) {
                UItem item = new UItem(UItem.VIEW_TYPE_SETTING);
                item.id = id;
                item.backgroundTop = backgroundTop;
                item.backgroundBottom = backgroundBottom;
                item.iconResId = iconResId;
                item.text = text;
                return item;
            }
        }

        private final ImageView imageView;
        private final TextView textView;

        public SettingCell(Context context) {
            super(context);
            setGravity(Gravity.CENTER_VERTICAL);
            setMinimumHeight(AndroidUtilities.dp(50));
            setPadding(AndroidUtilities.dp(16), 0, AndroidUtilities.dp(16), 0);
            setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite));
            imageView = new ImageView(context);
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            addView(imageView, LayoutHelper.createLinear(30, 30, Gravity.CENTER_VERTICAL));
            textView = new TextView(context);
            textView.setTextSize(16);
            textView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText));
            textView.setPadding(AndroidUtilities.dp(20), 0, 0, 0);
            addView(textView, LayoutHelper.createLinear(0, LayoutHelper.WRAP_CONTENT, 1f, Gravity.CENTER_VERTICAL));
        }

        public void set(UItem item) {
            GradientDrawable background = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{item.backgroundTop, item.backgroundBottom});
            background.setCornerRadius(AndroidUtilities.dp(8));
            imageView.setBackground(background);
            imageView.setImageResource(item.iconResId);
            textView.setText(item.text);
        }
    }

    @Override
    public View createView(Context context) {
        actionBar.setBackButtonImage(R.drawable.ic_ab_back);
        actionBar.setTitle(LocaleController.getString(R.string.Settings));
        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
            @Override
            public void onItemClick(int id) {
                if (id == -1) {
                    finishFragment();
                }
            }
        });
        FrameLayout frameLayout = new FrameLayout(context);
        frameLayout.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundGray));
        UniversalRecyclerView listView = new UniversalRecyclerView(this, this::fillItems, (item, view, position, x, y) -> {
            if (item.id == bellaFen.bellaFenSettingsId) {
                presentFragment(new BellaFenArea());
            }
        }, null);
        frameLayout.addView(listView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        fragmentView = frameLayout;
        return fragmentView;
    }

    private void fillItems(ArrayList<UItem> items, UniversalAdapter adapter) {
        items.add(SettingCell.Factory.of(bellaFen.bellaFenSettingsId, IconBackgroundColors.BLUE.top, IconBackgroundColors.BLUE.bottom, R.drawable.msg_settings, LocaleController.getString(R.string.bellaFenSettings)));
    }
}
