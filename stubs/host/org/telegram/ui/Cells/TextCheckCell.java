/*
 * Host stand-in: the messaging app's TextCheckCell (a row with a title, an optional description and a switch). Plain views, written from this project's callers.
 * Like the host's cells, it reads out its state through the add-on's bellaFen.setDescription.
 */
package org.telegram.ui.Cells;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import ir.bellaFen;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;

/**
 * Uses the platform Switch, and the divider and multiline flags are ignored, where the host uses
 * them for a divider line and for how the description wraps.
 */
public class TextCheckCell extends LinearLayout {

    private final TextView textView;
    private final TextView valueTextView;
    private final Switch checkBox;

    public TextCheckCell(Context context) {
        super(context);
        setGravity(Gravity.CENTER_VERTICAL);
        setMinimumHeight(AndroidUtilities.dp(50));
        setPadding(AndroidUtilities.dp(21), 0, AndroidUtilities.dp(21), 0);
        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(VERTICAL);
        textView = new TextView(context);
        textView.setTextSize(16);
        textView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText));
        texts.addView(textView);
        valueTextView = new TextView(context);
        valueTextView.setTextSize(13);
        valueTextView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteHintText));
        valueTextView.setVisibility(GONE);
        texts.addView(valueTextView);
        addView(texts, LayoutHelper.createLinear(0, LayoutHelper.WRAP_CONTENT, 1f, Gravity.CENTER_VERTICAL));
        checkBox = new Switch(context);
        checkBox.setClickable(false);
        checkBox.setFocusable(false);
        addView(checkBox, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER_VERTICAL));
    }

    public void setTextAndCheck(CharSequence text, boolean checked, boolean divider) {
        textView.setText(text);
        valueTextView.setText(null);
        valueTextView.setVisibility(GONE);
        setChecked(checked);
    }

    public void setTextAndValueAndCheck(CharSequence text, CharSequence value, boolean checked, boolean multiline, boolean divider) {
        textView.setText(text);
        valueTextView.setText(value);
        valueTextView.setVisibility(TextUtils.isEmpty(value) ? GONE : VISIBLE);
        setChecked(checked);
    }

    /**
     * The switch changes at once here, where the host animates this change.
     */
    public void setChecked(boolean checked) {
        checkBox.setChecked(checked);
        bellaFen.setDescription(this, checked, textView.getText(), valueTextView.getText());
    }

    public boolean isChecked() {
        return checkBox.isChecked();
    }

    public CharSequence getText() {
        return textView.getText();
    }
}
