/*
 * Host stand-in: the messaging app's SettingsSearchCell (a search result: title, its path of
 * screens and an icon). Plain views, written from this project's callers.
 */
package org.telegram.ui.Cells;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.UItem;

/**
 * Built from platform views only, and the divider flag of setTextAndValueAndIcon is ignored, where
 * the host draws a separating line below the row.
 */
public class SettingsSearchCell extends LinearLayout {

    public static class Factory {
        public static UItem of(CharSequence title, Object object) {
            UItem item = new UItem(UItem.VIEW_TYPE_SEARCH_RESULT);
            item.text = title;
            item.object = object;
            return item;
        }
    }

    private final ImageView imageView;
    private final TextView textView;
    private final TextView valueTextView;

    public SettingsSearchCell(Context context) {
        super(context);
        setGravity(Gravity.CENTER_VERTICAL);
        setPadding(AndroidUtilities.dp(16), AndroidUtilities.dp(8), AndroidUtilities.dp(16), AndroidUtilities.dp(8));
        imageView = new ImageView(context);
        addView(imageView, LayoutHelper.createLinear(36, 36, Gravity.CENTER_VERTICAL));
        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(VERTICAL);
        texts.setPadding(AndroidUtilities.dp(16), 0, 0, 0);
        textView = new TextView(context);
        textView.setTextSize(16);
        textView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText));
        texts.addView(textView);
        valueTextView = new TextView(context);
        valueTextView.setTextSize(13);
        valueTextView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteHintText));
        texts.addView(valueTextView);
        addView(texts, LayoutHelper.createLinear(0, LayoutHelper.WRAP_CONTENT, 1f, Gravity.CENTER_VERTICAL));
    }

    public void setTextAndValueAndIcon(CharSequence text, String[] path, int icon, boolean divider) {
        textView.setText(text);
        valueTextView.setText(path == null ? null : TextUtils.join(" > ", path));
        valueTextView.setVisibility(path == null || path.length == 0 ? GONE : VISIBLE);
        if (icon != 0) {
            imageView.setImageResource(icon);
        } else {
            imageView.setImageDrawable(null);
        }
    }
}
