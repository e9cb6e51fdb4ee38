/*
 * Host stand-in: the messaging app's LanguageCell (a language's name, its native name and a selection mark). Plain views, written from this project's callers.
 */
package org.telegram.ui.Cells;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;

/**
 * Built from a platform TextView and RadioButton, and the animated flag of setLanguageSelected is
 * ignored, so the mark switches at once where the host animates it.
 */
public class LanguageCell extends LinearLayout {

    private final TextView textView;
    private final TextView textView2;
    private final RadioButton radioButton;

    public LanguageCell(Context context) {
        super(context);
        setGravity(Gravity.CENTER_VERTICAL);
        setPadding(AndroidUtilities.dp(21), AndroidUtilities.dp(6), AndroidUtilities.dp(21), AndroidUtilities.dp(6));
        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(VERTICAL);
        textView = new TextView(context);
        textView.setTextSize(16);
        textView.setTextColor(Theme.getColor(Theme.key_dialogTextBlack));
        texts.addView(textView);
        textView2 = new TextView(context);
        textView2.setTextSize(13);
        textView2.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteHintText));
        texts.addView(textView2);
        addView(texts, LayoutHelper.createLinear(0, LayoutHelper.WRAP_CONTENT, 1f, Gravity.CENTER_VERTICAL));
        radioButton = new RadioButton(context);
        radioButton.setClickable(false);
        radioButton.setFocusable(false);
        addView(radioButton, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER_VERTICAL));
    }

    public void setValue(CharSequence name, CharSequence nameEnglish) {
        textView.setText(name);
        textView2.setText(nameEnglish);
    }

    public void setLanguageSelected(boolean value, boolean animated) {
        radioButton.setChecked(value);
    }
}
