/*
 * Host stand-in: the messaging app's EditTextBoldCursor (a text field with a hint shown as its
 * header). Plain EditText, written from this project's callers.
 */
package org.telegram.ui.Components;

import android.content.Context;
import android.widget.EditText;

public class EditTextBoldCursor extends EditText {

    public EditTextBoldCursor(Context context) {
        super(context);
    }

    public void setHintText(CharSequence text) {
        setHint(text);
    }

    public void setTransformHintToHeader(boolean value) {
    }

    public void setHeaderHintColor(int color) {
    }

    public void setLineColors(int color, int active, int error) {
        setHintTextColor(color);
    }
}
