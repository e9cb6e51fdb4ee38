/*
 * Host stand-in: the messaging app's AlertDialog (title, message, items, custom view, buttons, and
 * the progress and spinner types). Plain views in a Dialog, written from this project's callers.
 */
package org.telegram.ui.ActionBar;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.Components.LayoutHelper;

public class AlertDialog extends Dialog {

    public static final int ALERT_TYPE_MESSAGE = 0;
    public static final int ALERT_TYPE_LOADING = 2;
    public static final int ALERT_TYPE_SPINNER = 3;

    private final int progressViewStyle;
    private CharSequence title;
    private CharSequence message;
    private CharSequence[] items;
    private DialogInterface.OnClickListener onItemClickListener;
    private DialogInterface.OnClickListener onItemLongClickListener;
    private CharSequence longClickActionLabel;
    private boolean dismissOnItemClick = true;
    private View customView;
    private final CharSequence[] buttonTexts = new CharSequence[3];
    private final DialogInterface.OnClickListener[] buttonListeners = new DialogInterface.OnClickListener[3];
    private TextView titleView;
    private TextView messageView;
    private ProgressBar progressBar;
    private TextView percentView;
    private int progress;
    private boolean built;

    public AlertDialog(Context context, int progressStyle) {
        this(context, progressStyle, null);
    }

    /**
     * The resourcesProvider is ignored here; every color comes from Theme.getColor, where the host
     * dialog reads colors through the provider when one is given.
     */
    public AlertDialog(Context context, int progressStyle, Theme.ResourcesProvider resourcesProvider) {
        super(context);
        progressViewStyle = progressStyle;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context context = getContext();
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Theme.getColor(Theme.key_dialogBackground));
        root.setPadding(0, AndroidUtilities.dp(8), 0, AndroidUtilities.dp(8));

        titleView = textView(context, 20);
        titleView.setText(title);
        titleView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
        root.addView(titleView);

        if (progressViewStyle == ALERT_TYPE_SPINNER || progressViewStyle == ALERT_TYPE_LOADING) {
            progressBar = progressViewStyle == ALERT_TYPE_SPINNER ? new ProgressBar(context)
                    : new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
            progressBar.setMax(100);
            progressBar.setProgress(progress);
            root.addView(progressBar, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 24, 8, 24, 8));
        }
        messageView = textView(context, 16);
        messageView.setText(message);
        messageView.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);
        root.addView(messageView);
        if (progressViewStyle == ALERT_TYPE_LOADING) {
            percentView = textView(context, 14);
            percentView.setText(progress + "%");
            root.addView(percentView);
        }

        if (items != null) {
            for (int i = 0; i < items.length; i++) {
                final int which = i;
                TextView item = textView(context, 16);
                item.setText(items[i]);
                item.setBackground(Theme.getSelectorDrawable(false));
                item.setOnClickListener(v -> {
                    if (onItemClickListener != null) {
                        onItemClickListener.onClick(this, which);
                    }
                    if (dismissOnItemClick) {
                        dismiss();
                    }
                });
                if (onItemLongClickListener != null) {
                    item.setOnLongClickListener(v -> {
                        dismiss();
                        onItemLongClickListener.onClick(this, which);
                        return true;
                    });
                    item.setAccessibilityDelegate(new View.AccessibilityDelegate() {
                        @Override
                        public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                            super.onInitializeAccessibilityNodeInfo(host, info);
                            info.addAction(new AccessibilityNodeInfo.AccessibilityAction(AccessibilityNodeInfo.ACTION_LONG_CLICK, longClickActionLabel));
                        }
                    });
                }
                root.addView(item, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 48));
            }
        }
        if (customView != null) {
            if (customView.getParent() instanceof ViewGroup) {
                ((ViewGroup) customView.getParent()).removeView(customView);
            }
            root.addView(customView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
        }

        LinearLayout buttons = new LinearLayout(context);
        buttons.setGravity(Gravity.END);
        // Neutral, negative, positive from left to right.
        int[] order = {2, 1, 0};
        int[] which = {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL};
        for (int index : order) {
            if (buttonTexts[index] == null) {
                continue;
            }
            TextView button = textView(context, 15);
            button.setText(buttonTexts[index]);
            button.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlueText4));
            button.setOnClickListener(v -> {
                if (buttonListeners[index] != null) {
                    buttonListeners[index].onClick(this, which[index]);
                }
                dismiss();
            });
            buttons.addView(button);
        }
        root.addView(buttons, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));

        ScrollView scroll = new ScrollView(context);
        scroll.addView(root);
        setContentView(scroll);
        built = true;
    }

    private static TextView textView(Context context, int size) {
        TextView view = new TextView(context);
        view.setTextSize(size);
        view.setTextColor(Theme.getColor(Theme.key_dialogTextBlack));
        view.setGravity(Gravity.CENTER_VERTICAL);
        view.setPadding(AndroidUtilities.dp(24), AndroidUtilities.dp(8), AndroidUtilities.dp(24), AndroidUtilities.dp(8));
        return view;
    }

    @Override
    public void setTitle(CharSequence text) {
        title = text;
        if (built) {
            titleView.setText(text);
            titleView.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
        }
    }

    public void setMessage(CharSequence text) {
        message = text;
        if (built) {
            messageView.setText(text);
            messageView.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
        }
    }

    public void setProgress(int value) {
        progress = value;
        if (built && progressBar != null) {
            progressBar.setProgress(value);
        }
        if (built && percentView != null) {
            percentView.setText(value + "%");
        }
    }

    public void setCanCancel(boolean value) {
        setCancelable(value);
    }

    public static class Builder {

        private final AlertDialog alertDialog;

        public Builder(Context context) {
            this(context, null);
        }

        public Builder(Context context, Theme.ResourcesProvider resourcesProvider) {
            alertDialog = new AlertDialog(context, ALERT_TYPE_MESSAGE, resourcesProvider);
        }

        public Builder setTitle(CharSequence title) {
            alertDialog.title = title;
            return this;
        }

        public Builder setMessage(CharSequence message) {
            alertDialog.message = message;
            return this;
        }

        public Builder setItems(CharSequence[] items, DialogInterface.OnClickListener onClickListener) {
            return setItems(items, true, onClickListener);
        }

        /** With dismiss false the dialog stays open after an item is chosen. */
        public Builder setItems(CharSequence[] items, boolean dismiss, DialogInterface.OnClickListener onClickListener) {
            alertDialog.items = items;
            alertDialog.dismissOnItemClick = dismiss;
            alertDialog.onItemClickListener = onClickListener;
            return this;
        }

        /** A long press on an item calls onLongClickListener; the label names that action for screen readers. */
        public Builder setItems(CharSequence[] items, boolean dismiss, DialogInterface.OnClickListener onClickListener,
                                DialogInterface.OnClickListener onLongClickListener, CharSequence longClickLabel) {
            setItems(items, dismiss, onClickListener);
            alertDialog.onItemLongClickListener = onLongClickListener;
            alertDialog.longClickActionLabel = longClickLabel;
            return this;
        }

        public Builder setView(View view) {
            alertDialog.customView = view;
            return this;
        }

        public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            alertDialog.buttonTexts[0] = text;
            alertDialog.buttonListeners[0] = listener;
            return this;
        }

        public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
            alertDialog.buttonTexts[1] = text;
            alertDialog.buttonListeners[1] = listener;
            return this;
        }

        public Builder setNeutralButton(CharSequence text, DialogInterface.OnClickListener listener) {
            alertDialog.buttonTexts[2] = text;
            alertDialog.buttonListeners[2] = listener;
            return this;
        }

        public Builder setOnDismissListener(DialogInterface.OnDismissListener listener) {
            alertDialog.setOnDismissListener(listener);
            return this;
        }

        public Builder setOnCancelListener(DialogInterface.OnCancelListener listener) {
            alertDialog.setOnCancelListener(listener);
            return this;
        }

        public AlertDialog create() {
            return alertDialog;
        }

        public AlertDialog show() {
            alertDialog.show();
            return alertDialog;
        }
    }
}
