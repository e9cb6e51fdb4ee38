package ir.tordabex;

import android.app.Activity;
import android.text.TextUtils;

import ir.bellaFen;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.Theme;

/**
 * An accessible progress dialog: a determinate progress bar, mirrored by
 * spoken announcements of the percentage every 10% - far less often than the
 * bar ticks. Instances are UI-thread confined, as is every dialog API they drive.
 */
public final class AssistantProgress {

	// The percentage is spoken once per step of this size.
	private static final int SPEECH_STEP = 10;

	private final AlertDialog dialog;
	private final String label;
	/**
	 * It starts at -1 so the first update is always spoken, even at 0%.
	 */
	private int lastSpokenStep = -1;

	private AssistantProgress(AlertDialog dialog, String label) {
		this.dialog = dialog;
		this.label = label;
	}

	/**
	 * @param message what is being waited for
	 * @param cancel  invoked when the user cancels; the dialog is cancelable
	 *                exactly when a callback is supplied
	 */
	public static AssistantProgress show(Activity activity, Theme.ResourcesProvider resourcesProvider, String title, String message, Runnable cancel) {
		AlertDialog dialog = null;
		try {
			dialog = new AlertDialog(activity, AlertDialog.ALERT_TYPE_LOADING, resourcesProvider);
			if (!TextUtils.isEmpty(title)) {
				dialog.setTitle(title);
			}
			dialog.setMessage(TextUtils.isEmpty(message) ? " " : message);
			dialog.setCanCancel(cancel != null);
			if (cancel != null) {
				dialog.setOnCancelListener(d -> cancel.run());
			}
			dialog.setProgress(0);
			dialog.show();
		} catch (Exception ignored) {
		}
		// Announce the wait at once, because the bar alone gives no cue at all
		// until the first percentage step lands.
		if (!TextUtils.isEmpty(title)) {
			bellaFen.makeAccessibilityAnnouncement(title);
		}
		// The object is returned even when the dialog could not be created, so setProgress and
		// dismiss stay callable. The message, not the title, prefixes spoken percentages.
		return new AssistantProgress(dialog, message);
	}

	/** Does nothing while the total is unknown (0 or below). */
	public void setProgress(long current, long total) {
		if (total <= 0) {
			return;
		}
		// For example, 3,500 of 10,000 gives 35. A value of current above total is clamped to
		// 100.
		final int percent = (int) Math.max(0, Math.min(100, current * 100 / total));
		// This is posted to the UI thread, so callers may report from worker threads, and
		// lastSpokenStep is only touched there.
		AndroidUtilities.runOnUIThread(() -> {
			if (dialog != null) {
				try {
					dialog.setProgress(percent);
				} catch (Exception ignored) {
				}
			}
			// For example, 35% and 39% are both step 3, so only the first is spoken; 40% speaks
			// again, and 100% is step 10.
			int step = percent / SPEECH_STEP;
			if (step == lastSpokenStep) {
				return;
			}
			lastSpokenStep = step;
			bellaFen.makeAccessibilityAnnouncement(TextUtils.isEmpty(label) ? percent + "%" : label + ", " + percent + "%");
		});
	}

	public void dismiss() {
		if (dialog != null) {
			try {
				dialog.dismiss();
			} catch (Exception ignored) {
			}
		}
	}
}
