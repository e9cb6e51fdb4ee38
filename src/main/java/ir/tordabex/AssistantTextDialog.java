/*
 * Shows a text in an AlertDialog whose scrollable, selectable, link-aware TextView can be copied
 * to the clipboard, then tries to move accessibility focus onto that text. showUpdatable returns a
 * Handle that lets callers swap the title or body, or add a footer, while the dialog is still
 * showing. Each Handle change re-renders body and footer together, passes the result to
 * bellaFen.setDescription and announces the new part. focusText retries on the UI thread because
 * the view may not be attached, or may not take focus, right after show.
 */
package ir.tordabex;

import android.app.Activity;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.ScrollView;
import android.widget.TextView;

import ir.bellaFen;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.Theme;

public abstract class AssistantTextDialog {
	static void show(Activity activity, CharSequence title, String text,
		Theme.ResourcesProvider resourcesProvider) {
		showUpdatable(activity, title, text, resourcesProvider);
	}

	public static Handle showUpdatable(Activity activity, CharSequence title,
		String text, Theme.ResourcesProvider resourcesProvider) {
		// No dialog is built and null is returned for a null activity or empty text; show discards
		// the handle.
		if (activity == null || TextUtils.isEmpty(text)) {
			return null;
		}

		TextView textView = new TextView(activity);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		textView.setTextColor(Theme.getColor(Theme.key_dialogTextBlack,
			resourcesProvider));
		textView.setLinksClickable(true);
		textView.setMovementMethod(new LinkMovementMethod());
		textView.setTextIsSelectable(true);
		textView.setText(text);
		textView.setPadding(AndroidUtilities.dp(24), AndroidUtilities.dp(8),
			AndroidUtilities.dp(24), AndroidUtilities.dp(8));
		textView.setFocusable(true);
		textView.setFocusableInTouchMode(true);

		bellaFen.setDescription(textView, text);

		ScrollView scrollView = new ScrollView(activity) {
			@Override
			public void onInitializeAccessibilityNodeInfo(
				AccessibilityNodeInfo info) {
				super.onInitializeAccessibilityNodeInfo(info);
				// Reports the plain ScrollView class name instead of the anonymous subclass's
				// generated name.
				info.setClassName(ScrollView.class.getName());
			}
		};
		scrollView.setVerticalScrollBarEnabled(true);
		scrollView.addView(textView, new ViewGroup.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		bellaFen.setImportantForAccessibility(false, scrollView);

		// An empty title falls back to R.string.AssistantExtractedText.
		AlertDialog dialog = new AlertDialog.Builder(activity, resourcesProvider)
			.setTitle(TextUtils.isEmpty(title) ?
				bellaFen.getString(R.string.AssistantExtractedText) : title)
			.setView(scrollView)
			.setPositiveButton(LocaleController.getString(R.string.Copy),
				(dialogInterface, which) -> {
					// Copies the view's current text, which includes any footer added later, and
					// announces only when the clipboard call returns true.
					if (AndroidUtilities.addToClipboard(textView.getText())) {
						bellaFen.makeAccessibilityAnnouncement(
							LocaleController.getString(R.string.TextCopied));
					}
				})
			.setNegativeButton(LocaleController.getString(R.string.Close), null)
			.create();

		dialog.show();
		focusText(textView, 0);
		return new Handle(dialog, textView, text);
	}

	/**
	 * Retries every 150 ms while the view is detached or not yet focused; attempts 0 to 9 run, so
	 * it gives up after about 1.35 s of retries.
	 */
	private static void focusText(TextView textView, int attempts) {
		if (textView == null || attempts >= 10) return;
		if (!textView.isAttachedToWindow()) {
			AndroidUtilities.runOnUIThread(() -> focusText(textView, attempts + 1),
				150);
			return;
		}
		textView.performAccessibilityAction(
			AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null);
		if (!textView.isAccessibilityFocused()) {
			AndroidUtilities.runOnUIThread(() -> focusText(textView, attempts + 1),
				150);
		}
	}

	/**
	 * Holds the current body and footer so either can change without losing the other; every
	 * update is ignored once the dialog is no longer showing.
	 */
	public static final class Handle {
		private final AlertDialog dialog;
		private final TextView textView;
		private String body;
		private String footer;

		private Handle(AlertDialog dialog, TextView textView, String body) {
			this.dialog = dialog;
			this.textView = textView;
			this.body = body;
		}

		public void setText(CharSequence title, String body) {
			// The title is only replaced when non-empty; the body still passes through
			// setText(body), which may reject it.
			if (dialog != null && dialog.isShowing() && !TextUtils.isEmpty(title)) {
				dialog.setTitle(title);
			}
			setText(body);
		}

		public void setText(String body) {
			if (TextUtils.isEmpty(body) || textView == null || dialog == null ||
				!dialog.isShowing()) {
				return;
			}
			this.body = body;
			// A new body drops any old footer, which belonged to the previous body.
			footer = null;
			render();
			bellaFen.makeAccessibilityAnnouncement(body);
			focusText(textView, 0);
		}

		public void setFooter(String footer) {
			if (textView == null || dialog == null || !dialog.isShowing()) {
				return;
			}
			// An empty footer clears it and re-renders, but nothing is announced.
			this.footer = TextUtils.isEmpty(footer) ? null : footer;
			render();
			if (this.footer != null) bellaFen.makeAccessibilityAnnouncement(this.footer);
		}

		private void render() {
			// For body "A" and footer "B" the shown text is "A\n\nB".
			String text = footer == null ? body : body + "\n\n" + footer;
			textView.setText(text);
			bellaFen.setDescription(textView, text);
		}

		public boolean isShowing() {
			return dialog != null && dialog.isShowing();
		}
	}
}
