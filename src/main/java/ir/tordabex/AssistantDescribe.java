package ir.tordabex;

import android.app.Activity;
import android.text.TextUtils;
import android.widget.Toast;

import ir.bellaFen;

import java.io.File;

import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.Theme;

/**
 * Orchestrates image descriptions: the detected labels are shown first as
 * "detected" text, then the AI description follows in the same conversation.
 */
public abstract class AssistantDescribe {

	public static boolean isEnabled() {
		return bellaFen.getOption(bellaFen.bellaFenAccessibility) && AssistantBridge.isAvailable();
	}

	public static boolean supports(MessageObject message) {
		return AssistantOcr.supports(message);
	}

	public static void describe(Activity activity, int currentAccount, MessageObject message, Theme.ResourcesProvider resourcesProvider) {
		if (activity == null || message == null || !isEnabled()) {
			return;
		}
		// Resolution and any download are handled by AssistantOcr.ensureFile, so describing starts
		// only once a non-empty file is on disk.
		AssistantOcr.ensureFile(activity, currentAccount, message, resourcesProvider, file -> describe(activity, file, resourcesProvider));
	}

	/**
	 * File-based variant. Reopens the earlier conversation about the same image
	 * when one exists, otherwise starts a new description.
	 */
	public static void describe(Activity activity, File file, Theme.ResourcesProvider resourcesProvider) {
		if (activity == null || file == null || !isEnabled()) {
			return;
		}
		// Already described: bring the user back into that chat rather than
		// spend another model call on an identical description.
		AssistantConversationStore.Record existing = AssistantConversationStore.findByMedia(file.getAbsolutePath(), false);
		// If the record exists but restore returns null, a fresh description is started instead.
		if (existing != null && AssistantConversation.restore(activity, existing, resourcesProvider) != null) {
			return;
		}
		describe(activity, file, resourcesProvider, null, null);
	}

	/**
	 * The conversation and historyChat are non-null only on a Retry from onError, so the retry
	 * reuses that thread and its chat history.
	 */
	private static void describe(Activity activity, File file, Theme.ResourcesProvider resourcesProvider, AssistantConversation conversation, AssistantChat historyChat) {
		bellaFen.makeAccessibilityAnnouncement(bellaFen.getString(R.string.AssistantDescribing));
		final AssistantChat chat = historyChat != null ? historyChat
			: AssistantChat.forImage(file, resourcesProvider);
		// These are one-element arrays so the anonymous callback can replace them. Each holds the
		// single surface (conversation or dialog) that later callbacks update.
		final AssistantConversation[] live = {conversation};
		final AssistantTextDialog.Handle[] dialog = {null};
		// This is computed once, before the request. The loading marker appears only when a cloud
		// description is still to come; a cached one arrives without a wait.
		final boolean cloudPending = AssistantBridge.isDescribeConfigured()
			&& !AssistantBridge.isDescriptionCached(file);
		AssistantBridge.describeImage(file, new AssistantBridge.DescriptionCallback() {
			@Override
			public void onLabels(String labels) {
				// If labels are empty, nothing is shown here; onDescription then opens its own
				// surface.
				if (activity.isFinishing() || activity.isDestroyed() || TextUtils.isEmpty(labels)) {
					return;
				}
				String detected = LocaleController.formatString(R.string.AssistantDetected, labels);
				if (live[0] != null && live[0].isOpen()) {
					// A retry in an open conversation only waits for the description again.
					if (cloudPending) {
						live[0].setPending(bellaFen.getString(R.string.AssistantDescribeLoading));
					}
					return;
				}
				// A fallback dialog is used when no conversation can be opened.
				live[0] = AssistantConversation.open(activity, chat, labelTitle());
				if (live[0] != null) {
					// The description follows the labels as a second exchange,
					// so both stay textually available in the same chat.
					live[0].addAssistantMessage(detected, false);
					if (cloudPending) {
						live[0].setPending(bellaFen.getString(R.string.AssistantDescribeLoading));
					}
				} else {
					dialog[0] = AssistantTextDialog.showUpdatable(activity, labelTitle(), detected, resourcesProvider);
					if (cloudPending && dialog[0] != null) {
						dialog[0].setFooter(bellaFen.getString(R.string.AssistantDescribeLoading));
					}
				}
			}

			@Override
			public void onDescription(String description) {
				if (activity.isFinishing() || activity.isDestroyed() || TextUtils.isEmpty(description)) {
					return;
				}
				// The model replied with a safety verdict instead of a
				// description. It must reach neither the history nor the
				// screen as if it were one, so the exchange is failed.
				if (AssistantBridge.looksLikeSafetyVerdict(description)) {
					String reason = bellaFen.getString(R.string.AssistantModelNotAssistant);
					// The verdict goes to whichever surface is showing, or is spoken when none is.
					if (live[0] != null && live[0].isOpen()) {
						live[0].resolvePending(reason, false);
					} else if (dialog[0] != null && dialog[0].isShowing()) {
						dialog[0].setFooter(reason);
					} else {
						announce(activity, reason);
					}
					return;
				}
				// Only a real description is recorded in the chat.
				chat.recordAnswer(description);
				if (live[0] != null && live[0].isOpen()) {
					// The description answers the pending exchange in the same
					// thread, now under the description heading.
					live[0].setScreenTitle(descriptionTitle());
					live[0].resolvePending(description, true);
				} else if (dialog[0] != null && dialog[0].isShowing()) {
					dialog[0].setText(descriptionTitle(), description);
				} else {
					live[0] = AssistantConversation.open(activity, chat, descriptionTitle());
					if (live[0] != null) {
						live[0].addAssistantMessage(description, true);
					} else {
						dialog[0] = AssistantTextDialog.showUpdatable(activity, descriptionTitle(), description, resourcesProvider);
					}
				}
			}

			@Override
			public void onError(int code, String details) {
				if (activity.isFinishing() || activity.isDestroyed()) {
					return;
				}
				String reason = reason(code, details);
				if (live[0] != null && live[0].isOpen()) {
					// A local copy is taken so Retry targets this conversation even if live[0] is
					// replaced later.
					AssistantConversation conversation = live[0];
					// The error lands as the answer in the open thread; Retry
					// re-runs the whole exchange instead of spawning a new one.
					conversation.failPending(reason, bellaFen.getString(R.string.AssistantDescribeLoading),
						() -> describe(activity, file, resourcesProvider, conversation, chat));
				} else if (dialog[0] != null && dialog[0].isShowing()) {
					dialog[0].setFooter(reason);
				} else {
					// Nothing meaningful to keep on screen - say why.
					if (code == 12) {
						announce(activity, bellaFen.getString(R.string.AssistantNoDescription));
					} else {
						announce(activity, reason);
					}
				}
			}
		});
	}

	private static String labelTitle() {
		return bellaFen.getString(R.string.AssistantImageDescription);
	}

	private static String descriptionTitle() {
		// When a model is configured, its name goes into the heading.
		String model = AssistantBridge.getModel(AssistantBridge.AiScope.DESCRIBE);
		return TextUtils.isEmpty(model) ? bellaFen.getString(R.string.AssistantImageDescription)
			: LocaleController.formatString(R.string.AssistantAiImageDescription, model);
	}

	private static String reason(int code, String details) {
		// 13: describing is not configured
		if (code == 13) {
			return bellaFen.getString(R.string.AssistantDescribeNotConfigured);
		}
		String base = bellaFen.getString(R.string.AssistantDescribeFailed);
		// With a base of "Description failed:", empty details give "Description failed" and
		// details "timeout" give "Description failed: timeout".
		return TextUtils.isEmpty(details) ? (base.endsWith(":") ? base.substring(0, base.length() - 1) : base) : base + " " + details;
	}

	private static void announce(Activity activity, String text) {
		if (TextUtils.isEmpty(text)) {
			return;
		}
		bellaFen.makeAccessibilityAnnouncement(text);
		// The announcement has already been made, so a Toast failure is ignored.
		try {
			Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
		} catch (Exception ignored) {
		}
	}
}
