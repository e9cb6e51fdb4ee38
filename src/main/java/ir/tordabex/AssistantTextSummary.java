/*
 * Summarizes a long message's text through AssistantBridge and shows the result in an
 * AssistantConversation screen. summarize checks isEnabled, trims the message text, and reopens a
 * saved conversation for the same text if one can be restored. Otherwise it opens a new screen,
 * adds the source text, shows a loading placeholder unless a summary is already cached, and calls
 * run. run's callback either resolves the placeholder with the summary or fails it with a retry
 * action that calls run again with the same screen, chat and text.
 */
package ir.tordabex;

import android.app.Activity;
import android.text.TextUtils;

import ir.bellaFen;

import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.R;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.Theme;

public abstract class AssistantTextSummary {
	public static boolean isEnabled() {
		return bellaFen.getOption(bellaFen.bellaFenAccessibility) &&
			AssistantBridge.isAvailable() && AssistantBridge.isSummarizeTextConfigured();
	}

	/**
	 * A null message or missing text gives "", so only trimmed text of 200 or more characters
	 * qualifies.
	 */
	public static boolean supports(MessageObject messageObject) {
		return text(messageObject).length() >= 200;
	}

	private static String text(MessageObject messageObject) {
		TLRPC.Message messageOwner = messageObject == null ? null : messageObject.messageOwner;
		return messageOwner == null || TextUtils.isEmpty(messageOwner.message) ? "" :
			messageOwner.message.trim();
	}

	public static void summarize(Activity activity, MessageObject messageObject,
		Theme.ResourcesProvider resourcesProvider) {
		if (activity == null || !isEnabled()) return;
		String text = text(messageObject);
		if (TextUtils.isEmpty(text)) return;
		AssistantConversationStore.Record saved = AssistantConversationStore.findByText(text);
		// Falls through to a new conversation when no record exists or restore returns null.
		if (saved != null && AssistantConversation.restore(activity, saved, resourcesProvider) != null) return;

		AssistantChat chat = AssistantChat.forText(text, resourcesProvider);
		AssistantConversation conversation = AssistantConversation.open(activity,
			chat, bellaFen.getString(R.string.AssistantSummarizeText));
		if (conversation == null) {
			announce(activity, bellaFen.getString(R.string.AssistantError));
			return;
		}
		conversation.addSourceMessage(text);
		// The loading placeholder is skipped when isSummaryCached reports a stored summary for
		// this text and scope.
		if (!AssistantBridge.isSummaryCached(text, AssistantBridge.AiScope.TEXT)) {
			conversation.setPending(bellaFen.getString(R.string.AssistantSummaryLoading));
		}

		run(activity, conversation, chat, text);
	}

	private static void run(Activity activity, AssistantConversation screen,
		AssistantChat chat, String text) {
		AssistantBridge.summarize(text, AssistantBridge.AiScope.TEXT,
			AssistantBridge.summaryLanguage(), new AssistantBridge.SummaryCallback() {
				@Override
				public void onSummary(String summary) {
					// Results arriving after the screen closed, or empty summaries, are dropped.
					if (!screen.isOpen() || TextUtils.isEmpty(summary)) return;
					// A reply that looksLikeSafetyVerdict matches is not recorded in the chat; the
					// placeholder shows R.string.AssistantModelNotAssistant with false instead.
					if (AssistantBridge.looksLikeSafetyVerdict(summary)) {
						screen.resolvePending(bellaFen.getString(
							R.string.AssistantModelNotAssistant), false);
						return;
					}
					// The answer is recorded before resolving, and the title is refreshed to name
					// the model.
					chat.recordAnswer(summary);
					screen.setScreenTitle(title());
					screen.resolvePending(summary, true);
				}

				@Override
				public void onError(int code, String error) {
					if (!screen.isOpen()) return;
					screen.failPending(failure(code, error),
						bellaFen.getString(R.string.AssistantSummaryLoading),
						() -> run(activity, screen, chat, text));
				}
			});
	}

	private static String title() {
		String model = AssistantBridge.getModel(AssistantBridge.AiScope.TEXT);
		// Uses the model name when there is one, otherwise the generic summary title.
		return TextUtils.isEmpty(model) ? bellaFen.getString(R.string.AssistantTextSummary) :
			LocaleController.formatString(R.string.AssistantAiTextSummary, model);
	}

	private static String failure(int code, String error) {
		// 13: summarization is not configured
		if (code == 13) {
			return bellaFen.getString(R.string.AssistantSummaryNotConfigured);
		}
		String base = bellaFen.getString(R.string.AssistantSummaryFailed);
		if (!TextUtils.isEmpty(error)) return base + " " + error;
		// With no error text a trailing colon is dropped: "Failed:" becomes "Failed", while error
		// "timeout" gives "Failed: timeout".
		return base.endsWith(":") ? base.substring(0, base.length() - 1) : base;
	}

	private static void announce(Activity activity, String text) {
		if (TextUtils.isEmpty(text)) return;
		bellaFen.makeAccessibilityAnnouncement(text);
	}
}
