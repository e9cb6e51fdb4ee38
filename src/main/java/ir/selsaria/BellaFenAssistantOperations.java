/*
 * Exposes chat, message, selection and media-playback operations to an assistant, each returning a
 * JSON string or failing with a FunctionFailure that carries a numeric type. Chats are named by
 * endpoint values: encodeEndpoint packs the account and dialog id and appends an HMAC-SHA256 tag
 * keyed by a per-install secret kept in shared preferences, and decodeEndpoint rejects any value
 * whose tag or fields fail to check. Message-level operations read only the messages already
 * loaded in the chat that is currently on screen, which requireActiveChat enforces. Synchronous
 * operations return or throw, while asynchronous ones report through a Completion, posting UI work
 * to the main thread and waiting briefly for the dialog list when it is empty.
 */
package ir.selsaria;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Patterns;

import ir.bellaFen;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Locale;
import java.util.regex.Matcher;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.ChatObject;
import org.telegram.messenger.DialogObject;
import org.telegram.messenger.FileLoader;
import org.telegram.messenger.MediaController;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.SendMessagesHelper;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.UserObject;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ChatActivity;
import org.telegram.ui.LaunchActivity;

/**
 * Holds only static members and nested types, so callers use it without creating an instance.
 */
abstract class BellaFenAssistantOperations {
	/**
	 * Cached HMAC key, null until endpointSecret() first runs; every sign call shares it, and
	 * replacing it makes every endpoint value issued earlier fail its signature check.
	 */
	private static byte[] endpointSecret;

	static void searchChats(String query, int limit, Completion completion) {
		try {
			// The length check runs before any account lookup, so an overlong query fails even
			// when no account is active; a null query is allowed and later matches every chat.
			if (query != null && query.length() > 200) {
				throw failure(1, "query must contain at most 200 characters");
			}
			int account = currentAccount();
			// The builder runs immediately if dialogs are already loaded, otherwise after
			// DialogLoad finishes, so the result may arrive on another thread or after a delay.
			withDialogsLoaded(account, () -> buildChatSearchResult(account, query, limit), completion);
		} catch (FunctionFailure e) {
			completion.onFailure(e);
		} catch (Exception e) {
			// Any other exception, including a checked crypto or JSON error, becomes a type-4
			// failure carrying the exception text, or the default text when that message is null.
			completion.onFailure(failure(4, e.getMessage()));
		}
	}

	/**
	 * Walks the loaded dialogs in their list order and stops once max matches are collected, so
	 * results reflect list order rather than relevance.
	 */
	private static String buildChatSearchResult(int account, String query, int limit) throws InvalidKeyException, NoSuchAlgorithmException, JSONException {
		// The limit is forced into 1..25, e.g. 0 becomes 1 and 100 becomes 25.
		int max = clamp(limit, 1, 25);
		// The needle and each compared field are trimmed and lower-cased the same way, so "  Alice
		// " matches a title "alice smith".
		String needle = normalize(query);
		MessagesController controller = MessagesController.getInstance(account);
		JSONArray chats = new JSONArray();
		ArrayList<TLRPC.Dialog> dialogs = controller.getAllDialogs();
		for (int i = 0; i < dialogs.size() && chats.length() < max; i++) {
			long dialogId = dialogs.get(i).id;
			// Skips dialogs that are neither user nor chat dialogs, the same filter decodeEndpoint
			// applies, so every emitted endpoint can later be decoded.
			if (!isSupportedDialog(dialogId)) {
				continue;
			}
			TLObject object = resolvePeer(account, dialogId);
			// A dialog whose user or chat object is not in the controller's cache is dropped
			// rather than emitted without a title.
			if (object == null) {
				continue;
			}
			String title = DialogObject.getDialogTitle(object);
			String username = DialogObject.getPublicUsername(object);
			// An empty needle accepts every chat; otherwise either the title or the public
			// username has to contain it, and a missing username normalizes to "" and matches
			// nothing.
			if (!needle.isEmpty()
					&& !normalize(title).contains(needle)
					&& !normalize(username).contains(needle)) {
				continue;
			}
			chats.put(chatJson(account, dialogs.get(i), object));
		}
		return new JSONObject().put("chats", chats).toString();
	}

	static void listUnreadChats(int limit, Completion completion) {
		try {
			int account = currentAccount();
			withDialogsLoaded(account, () -> buildUnreadChatsResult(account, limit), completion);
		} catch (FunctionFailure e) {
			completion.onFailure(e);
		} catch (Exception e) {
			completion.onFailure(failure(4, e.getMessage()));
		}
	}

	/**
	 * Same walk as buildChatSearchResult, but it keeps a dialog only when it counts as unread.
	 */
	private static String buildUnreadChatsResult(int account, int limit) throws InvalidKeyException, NoSuchAlgorithmException, JSONException {
		int max = clamp(limit, 1, 25);
		MessagesController controller = MessagesController.getInstance(account);
		JSONArray chats = new JSONArray();
		ArrayList<TLRPC.Dialog> dialogs = controller.getAllDialogs();
		for (int i = 0; i < dialogs.size() && chats.length() < max; i++) {
			TLRPC.Dialog dialog = dialogs.get(i);
			// A dialog counts as unread when its unread count is positive or it carries the manual
			// unread mark; operator precedence makes this read as "unsupported, or (no count and
			// no mark)".
			if (!isSupportedDialog(dialog.id) || dialog.unread_count <= 0 && !dialog.unread_mark) {
				continue;
			}
			TLObject object = resolvePeer(account, dialog.id);
			if (object != null) {
				chats.put(chatJson(account, dialog, object));
			}
		}
		return new JSONObject().put("chats", chats).toString();
	}

	/**
	 * Builds the per-chat JSON shared by the search, unread and current-chat results;
	 * endpointValue is the handle callers pass back to every other operation.
	 */
	private static JSONObject chatJson(int account, TLRPC.Dialog dialog, TLObject object) throws InvalidKeyException, NoSuchAlgorithmException, JSONException {
		String username = DialogObject.getPublicUsername(object);
		JSONObject chat = new JSONObject();
		chat.put("endpointValue", encodeEndpoint(account, dialog.id));
		chat.put("displayName", DialogObject.getDialogTitle(object));
		chat.put("type", peerType(object));
		// The username key is left out entirely, rather than set to an empty string, when the chat
		// has no public username.
		if (!TextUtils.isEmpty(username)) {
			chat.put("username", username);
		}
		// canSend folds in the paid-message check, so a chat that charges for messages reports
		// false here even when membership would allow sending.
		chat.put("canSend", canSend(account, dialog.id, object));
		chat.put("unreadCount", dialog.unread_count);
		chat.put("unreadMarked", dialog.unread_mark);
		chat.put("unreadMentions", dialog.unread_mentions_count);
		chat.put("muted", MessagesController.getInstance(account).isDialogMuted(dialog.id, 0));
		return chat;
	}

	/**
	 * Completes synchronously on the calling thread when the dialog list is non-empty; otherwise
	 * it starts a one-shot load and completes later from a notification or the timeout.
	 */
	static void withDialogsLoaded(int account, DialogResultBuilder builder, Completion completion) throws FunctionFailure, InvalidKeyException, NoSuchAlgorithmException, JSONException {
		if (!MessagesController.getInstance(account).getAllDialogs().isEmpty()) {
			// Builder exceptions are not caught here and propagate to the caller's catch blocks,
			// which turn them into failures.
			completion.onSuccess(builder.build());
			return;
		}
		new DialogLoad(account, builder, completion).start();
	}

	interface DialogResultBuilder {
		String build() throws FunctionFailure, InvalidKeyException, NoSuchAlgorithmException, JSONException;
	}

	/**
	 * Waits for the first dialogsNeedReload for its account that leaves a non-empty dialog list,
	 * or for a 3000 ms timeout, and then runs the builder exactly once.
	 */
	private static final class DialogLoad implements NotificationCenter.NotificationCenterDelegate {
		private final int account;
		private final DialogResultBuilder builder;
		private final Completion completion;
		/**
		 * Kept as a field so the same Runnable instance can be both posted and cancelled.
		 */
		private final Runnable timeout = this::finish;
		/**
		 * Guards against a second finish when the notification and the timeout both fire.
		 */
		private boolean finished;

		DialogLoad(int account, DialogResultBuilder builder, Completion completion) {
			this.account = account;
			this.builder = builder;
			this.completion = completion;
		}

		/**
		 * The observer is registered before loadDialogs is requested so that a reload notification
		 * raised by that request is not missed.
		 */
		void start() {
			NotificationCenter.getInstance(account).addObserver(this, NotificationCenter.dialogsNeedReload);
			// Requests up to 100 dialogs from the start of the list.
			MessagesController.getInstance(account).loadDialogs(0, 0, 100, true);
			// On timeout finish still runs the builder, which then works on whatever is loaded,
			// possibly an empty list that yields an empty result instead of a failure.
			AndroidUtilities.runOnUIThread(timeout, 3000);
		}

		@Override
		public void didReceivedNotification(int id, int account, Object... args) {
			// Notifications for other accounts, or reloads that still leave the list empty, are
			// ignored so the wait continues until data arrives or the timeout fires.
			if (id == NotificationCenter.dialogsNeedReload && account == this.account
					&& !MessagesController.getInstance(account).getAllDialogs().isEmpty()) {
				finish();
			}
		}

		private void finish() {
			if (finished) {
				return;
			}
			finished = true;
			// Cancelling the timeout and removing the observer before building means neither path
			// can re-enter after this point.
			AndroidUtilities.cancelRunOnUIThread(timeout);
			NotificationCenter.getInstance(account).removeObserver(this, NotificationCenter.dialogsNeedReload);
			try {
				completion.onSuccess(builder.build());
			} catch (FunctionFailure e) {
				completion.onFailure(e);
			} catch (Exception e) {
				completion.onFailure(failure(4, e.getMessage()));
			}
		}
	}

	/**
	 * Describes whichever supported chat is on screen, regardless of the current account setting,
	 * using that chat's own account.
	 */
	static String getCurrentChat() throws FunctionFailure, InvalidKeyException, NoSuchAlgorithmException, JSONException {
		ChatActivity chat = requireAnyActiveChat();
		int account = chat.getCurrentAccount();
		long dialogId = chat.getDialogId();
		TLObject object = resolvePeer(account, dialogId);
		if (object == null) {
			throw failure(1, "Open chat is no longer available");
		}
		// Looks up the dialog entry to get unread state; an open chat that is missing from the
		// dialog list, such as one reached by a link, still produces a result.
		TLRPC.Dialog dialog = MessagesController.getInstance(account).dialogs_dict.get(dialogId);
		// Without a dialog entry only the endpoint, name, type and send permission are reported;
		// unread, mention and mute fields are omitted.
		JSONObject result = dialog != null
				? chatJson(account, dialog, object)
				: new JSONObject()
						.put("endpointValue", encodeEndpoint(account, dialogId))
						.put("displayName", DialogObject.getDialogTitle(object))
						.put("type", peerType(object))
						.put("canSend", canSend(account, dialogId, object));
		return new JSONObject().put("chat", result).toString();
	}

	/**
	 * The endpoint is checked against the current account before the UI is touched, because
	 * navigation below happens in that account's UI.
	 */
	static void openChat(String endpointValue, int messageId, Completion completion) {
		try {
			Endpoint endpoint = decodeEndpoint(endpointValue);
			if (endpoint.account != currentAccount()) {
				throw failure(3, "Switch to the endpoint's BellaFen account first");
			}
			if (resolvePeer(endpoint.account, endpoint.dialogId) == null) {
				throw failure(1, "Chat is no longer available; call searchChats again");
			}
			// Everything after validation runs on the UI thread; the completion is called from
			// there, exactly once per path.
			AndroidUtilities.runOnUIThread(() -> {
				try {
					BaseFragment fragment = LaunchActivity.getLastFragmentIncludeMainTabs();
					// If the requested chat is already on screen, the only action is an optional
					// scroll to the message, and no new screen is created.
					if (fragment instanceof ChatActivity && fragment.getParentActivity() != null
							&& ((ChatActivity) fragment).getCurrentAccount() == endpoint.account
							&& ((ChatActivity) fragment).getDialogId() == endpoint.dialogId) {
						// A messageId of 0 means "just open the chat" and skips scrolling.
						if (messageId != 0) {
							((ChatActivity) fragment).scrollToMessageId(messageId, 0, true, 0, false, 0);
						}
					} else if (fragment != null && fragment.getParentActivity() != null) {
						// When another screen is showing, a ChatActivity is pushed on top of it;
						// user dialogs pass the id as is, while chat dialogs pass the negated id,
						// matching how resolvePeer looks chats up.
						Bundle args = new Bundle();
						if (DialogObject.isUserDialog(endpoint.dialogId)) {
							args.putLong("user_id", endpoint.dialogId);
						} else {
							args.putLong("chat_id", -endpoint.dialogId);
						}
						if (messageId != 0) {
							args.putInt("message_id", messageId);
						}
						// If presentFragment refuses, the failure is reported and the return skips
						// the success callback.
						if (!fragment.presentFragment(new ChatActivity(args))) {
							completion.onFailure(failure(3, "BellaFen could not open the requested chat"));
							return;
						}
					} else {
						// With no attached fragment, the app is launched through an Intent that
						// carries the same account, peer and message extras.
						Intent intent = new Intent(ApplicationLoader.applicationContext, LaunchActivity.class);
						// Appending System.nanoTime() gives each launch its own action string, so
						// no two of these intents carry the same action.
						intent.setAction("com.tmessages.openchat.assistant." + System.nanoTime());
						intent.putExtra("currentAccount", endpoint.account);
						if (DialogObject.isUserDialog(endpoint.dialogId)) {
							intent.putExtra("userId", endpoint.dialogId);
						} else {
							intent.putExtra("chatId", -endpoint.dialogId);
						}
						if (messageId != 0) {
							intent.putExtra("message_id", messageId);
						}
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
						ApplicationLoader.applicationContext.startActivity(intent);
					}
					// Success only means navigation was started; the reported messageId is the one
					// requested, 0 included.
					completion.onSuccess(new JSONObject()
							.put("status", "opened")
							.put("endpointValue", endpointValue)
							.put("messageId", messageId)
							.toString());
				} catch (Exception e) {
					completion.onFailure(failure(4, e.getMessage()));
				}
			});
		} catch (FunctionFailure e) {
			completion.onFailure(e);
		}
	}

	/**
	 * Two stages: once dialogs are loaded the builder picks the next unread chat's endpoint, and
	 * that string is then fed straight into openChat with no message id.
	 */
	static void openNextUnreadChat(Completion completion) {
		try {
			int account = currentAccount();
			// The inner Completion turns the builder's endpoint string into an openChat call, so
			// the caller's completion receives openChat's result, not the endpoint.
			withDialogsLoaded(account, () -> findNextUnreadChatEndpoint(account), new Completion() {
				@Override
				public void onSuccess(String result) {
					openChat(result, 0, completion);
				}

				@Override
				public void onFailure(FunctionFailure error) {
					completion.onFailure(error);
				}
			});
		} catch (FunctionFailure e) {
			completion.onFailure(e);
		} catch (Exception e) {
			completion.onFailure(failure(4, e.getMessage()));
		}
	}

	/**
	 * Returns the first unread supported dialog in list order other than the chat currently on
	 * screen in this account.
	 */
	private static String findNextUnreadChatEndpoint(int account) throws FunctionFailure, InvalidKeyException, NoSuchAlgorithmException {
		BaseFragment fragment = LaunchActivity.getLastFragmentIncludeMainTabs();
		long currentDialogId = 0;
		// The open chat is only excluded when it belongs to the same account; otherwise
		// currentDialogId stays 0, which matches no dialog.
		if (fragment instanceof ChatActivity && ((ChatActivity) fragment).getCurrentAccount() == account) {
			currentDialogId = ((ChatActivity) fragment).getDialogId();
		}
		MessagesController controller = MessagesController.getInstance(account);
		ArrayList<TLRPC.Dialog> dialogs = controller.getAllDialogs();
		for (int i = 0; i < dialogs.size(); i++) {
			TLRPC.Dialog dialog = dialogs.get(i);
			if (dialog.id == currentDialogId || !isSupportedDialog(dialog.id)
					|| dialog.unread_count <= 0 && !dialog.unread_mark) {
				continue;
			}
			// Dialogs whose peer is not cached are skipped, and the scan moves on to the next
			// unread one.
			if (resolvePeer(account, dialog.id) != null) {
				return encodeEndpoint(account, dialog.id);
			}
		}
		// Reached when every unread dialog is either the open chat, unsupported, or uncached.
		throw failure(1, "No other unread BellaFen chat is available");
	}

	/**
	 * Filters the loaded messages of the open chat, newest first, by text preview or sender name,
	 * up to max results clamped to 1..50.
	 */
	static String listMessages(String endpointValue, String query, int limit) throws FunctionFailure, JSONException {
		if (query != null && query.length() > 200) {
			throw failure(1, "query must contain at most 200 characters");
		}
		Endpoint endpoint = decodeEndpoint(endpointValue);
		// Fails unless the endpoint's exact chat and account are the ones on screen, so messages
		// never come from a chat the user cannot see.
		ChatActivity chat = requireActiveChat(endpoint);
		int max = clamp(limit, 1, 50);
		String needle = normalize(query);
		ArrayList<MessageObject> messages = sortedLoadedMessages(chat);
		JSONArray array = new JSONArray();
		for (int i = 0; i < messages.size() && array.length() < max; i++) {
			MessageObject message = messages.get(i);
			String preview = messagePreview(message);
			// An empty needle accepts every message; otherwise the 500-character preview or the
			// sender's display name has to contain it.
			if (needle.isEmpty()
					|| normalize(preview).contains(needle)
					|| normalize(senderName(endpoint.account, message)).contains(needle)) {
				array.put(messageSummary(endpoint, chat, message));
			}
		}
		JSONObject result = new JSONObject();
		result.put("endpointValue", endpointValue);
		result.put("messages", array);
		result.put("scope", "currently loaded messages in the visibly open chat");
		return result.toString();
	}

	/**
	 * Collects incoming messages still flagged unread, newest first, up to max clamped to 1..50;
	 * outgoing messages are excluded even if unread.
	 */
	static String listUnreadMessages(String endpointValue, int limit) throws FunctionFailure, JSONException {
		Endpoint endpoint = decodeEndpoint(endpointValue);
		ChatActivity chat = requireActiveChat(endpoint);
		int max = clamp(limit, 1, 50);
		JSONArray array = new JSONArray();
		ArrayList<MessageObject> messages = sortedLoadedMessages(chat);
		for (int i = 0; i < messages.size() && array.length() < max; i++) {
			MessageObject message = messages.get(i);
			if (!message.isOut() && message.isUnread()) {
				array.put(messageSummary(endpoint, chat, message));
			}
		}
		return new JSONObject()
				.put("endpointValue", endpointValue)
				.put("messages", array)
				.put("scope", "unread incoming messages currently loaded in the visibly open chat")
				.toString();
	}

	/**
	 * Delegates with mentionsOnly false, which scans from the oldest loaded message.
	 */
	static void openOldestUnreadMessage(String endpointValue, Completion completion) {
		openLoadedMessage(endpointValue, false, completion);
	}

	/**
	 * Delegates with mentionsOnly true, which scans from the newest loaded message.
	 */
	static void openLatestUnreadMention(String endpointValue, Completion completion) {
		openLoadedMessage(endpointValue, true, completion);
	}

	/**
	 * The loaded list is sorted newest first, so the scan direction decides which unread message
	 * is found.
	 */
	private static void openLoadedMessage(String endpointValue, boolean mentionsOnly, Completion completion) {
		try {
			ChatActivity chat = requireActiveChat(decodeEndpoint(endpointValue));
			ArrayList<MessageObject> messages = sortedLoadedMessages(chat);
			MessageObject target = null;
			// For mentions the index runs 0, 1, 2… and picks the newest unread mention; otherwise
			// it runs from size-1 down to 0 and picks the oldest unread incoming message. With
			// three messages newest-first [C, B, A] and B and A unread, the plain scan picks A.
			for (int index = mentionsOnly ? 0 : messages.size() - 1;
					mentionsOnly ? index < messages.size() : index >= 0;
					index += mentionsOnly ? 1 : -1) {
				MessageObject message = messages.get(index);
				if (!message.isOut() && message.isUnread()
						&& (!mentionsOnly || message.messageOwner.mentioned)) {
					target = message;
					break;
				}
			}
			if (target == null) {
				throw failure(1,
						mentionsOnly ? "No unread mention is loaded in the visibly open chat"
								: "No unread incoming message is loaded in the visibly open chat");
			}
			// Copied into an effectively final local so the lambda can capture it, since target
			// was reassigned in the loop.
			MessageObject selectedTarget = target;
			AndroidUtilities.runOnUIThread(() -> {
				// The scroll is posted to the UI thread, and success is reported right after it is
				// issued, not after the scroll finishes.
				chat.scrollToMessageId(selectedTarget.getId(), 0, true, 0, true, 0);
				try {
					completion.onSuccess(new JSONObject()
							.put("status", "opened")
							.put("endpointValue", endpointValue)
							.put("messageId", selectedTarget.getId())
							.toString());
				} catch (Exception e) {
					completion.onFailure(failure(4, e.getMessage()));
				}
			});
		} catch (FunctionFailure e) {
			completion.onFailure(e);
		}
	}

	/**
	 * Returns up to 10 loaded messages on each side of the anchor message, in chronological order,
	 * together with the anchor itself.
	 */
	static String getMessageContext(String endpointValue, int messageId, int beforeCount, int afterCount) throws FunctionFailure, JSONException {
		Endpoint endpoint = decodeEndpoint(endpointValue);
		ChatActivity chat = requireActiveChat(endpoint);
		int before = clamp(beforeCount, 0, 10);
		int after = clamp(afterCount, 0, 10);
		ArrayList<MessageObject> messages = sortedLoadedMessages(chat);
		// Re-sorts oldest first by date, then by id, so "before" means earlier in time; ties in
		// date are broken by message id.
		messages.sort(Comparator.comparingInt((MessageObject m) -> m.messageOwner.date)
				.thenComparingInt(MessageObject::getId));
		int anchor = -1;
		for (int i = 0; i < messages.size(); i++) {
			if (messages.get(i).getId() == messageId) {
				anchor = i;
				break;
			}
		}
		// The anchor must be in the loaded set; the method does not fetch older history.
		if (anchor < 0) {
			throw failure(1,
					"Message is not loaded in the visibly open chat");
		}
		JSONArray previous = new JSONArray();
		JSONArray following = new JSONArray();
		// With anchor at index 5 and before 3 this takes indices 2, 3 and 4; near the start
		// Math.max stops at 0, so fewer than before may come back.
		for (int i = Math.max(0, anchor - before); i < anchor; i++) {
			previous.put(messageSummary(endpoint, chat, messages.get(i)));
		}
		// With anchor 5 and after 2 this takes indices 6 and 7, stopping early at the end of the
		// list.
		for (int i = anchor + 1; i < messages.size() && i <= anchor + after; i++) {
			following.put(messageSummary(endpoint, chat, messages.get(i)));
		}
		return new JSONObject()
				.put("endpointValue", endpointValue)
				.put("before", previous)
				.put("message", messageSummary(endpoint, chat, messages.get(anchor)))
				.put("after", following)
				.put("scope", "neighboring messages currently loaded in the visibly open chat")
				.toString();
	}

	/**
	 * Extracts web URLs from the text of loaded messages, newest first, up to max clamped to 1..50
	 * across all messages combined.
	 */
	static String listLinks(String endpointValue, int limit) throws FunctionFailure, JSONException {
		Endpoint endpoint = decodeEndpoint(endpointValue);
		ChatActivity chat = requireActiveChat(endpoint);
		int max = clamp(limit, 1, 50);
		JSONArray links = new JSONArray();
		HashSet<String> seen = new HashSet<>();
		ArrayList<MessageObject> messages = sortedLoadedMessages(chat);
		for (int messageIndex = 0; messageIndex < messages.size()
				&& links.length() < max; messageIndex++) {
			MessageObject message = messages.get(messageIndex);
			String text = message.messageText == null ? "" : message.messageText.toString();
			Matcher matcher = Patterns.WEB_URL.matcher(text);
			// The limit is checked inside the inner loop too, so a message with many links cannot
			// push the total past max.
			while (matcher.find() && links.length() < max) {
				String url = matcher.group();
				// The key pairs message id and URL, so the same URL in two messages is listed
				// twice, while repeats within one message are listed once.
				if (!seen.add(message.getId() + "\n" + url)) {
					continue;
				}
				links.put(new JSONObject()
						.put("messageId", message.getId())
						.put("sender", senderName(endpoint.account, message))
						.put("url", url)
						.put("messagePreview", messagePreview(message)));
			}
		}
		return new JSONObject()
				.put("endpointValue", endpointValue)
				.put("links", links)
				.put("scope", "web links in currently loaded messages in the visibly open chat")
				.toString();
	}

	/**
	 * Copies one loaded message's text to the clipboard after checking content protection, and
	 * reports the copied length.
	 */
	static String copyMessageText(String endpointValue, int messageId) throws FunctionFailure, JSONException {
		ChatActivity chat = requireActiveChat(decodeEndpoint(endpointValue));
		MessageObject message = requireLoadedMessage(chat, messageId);
		// Throws before any text is read when the message or chat forbids forwarding.
		ensureCopyAllowed(chat, message);
		String text = messageCopyText(message);
		// Messages whose content and accessibility text are both empty after trimming are rejected
		// rather than copying an empty string.
		if (TextUtils.isEmpty(text)) {
			throw failure(1, "Message has no copyable text");
		}
		if (!AndroidUtilities.addToClipboard(text)) {
			throw failure(4, "BellaFen could not copy message text");
		}
		return new JSONObject()
				.put("status", "copied")
				.put("endpointValue", endpointValue)
				.put("messageId", messageId)
				.put("characterCount", text.length())
				.toString();
	}

	/**
	 * Concatenates the text of every selected loaded message in chronological order as "sender:
	 * text" blocks separated by a blank line.
	 */
	static String copySelectedMessagesText(String endpointValue) throws FunctionFailure, JSONException {
		Endpoint endpoint = decodeEndpoint(endpointValue);
		ChatActivity chat = requireActiveChat(endpoint);
		ArrayList<MessageObject> messages = sortedLoadedMessages(chat);
		// Re-sorted oldest first so the clipboard reads in conversation order;
		// sortedLoadedMessages alone would give newest first.
		messages.sort(Comparator.comparingInt((MessageObject message) -> message.messageOwner.date)
				.thenComparingInt(MessageObject::getId));
		StringBuilder builder = new StringBuilder();
		int copied = 0;
		for (int index = 0; index < messages.size(); index++) {
			MessageObject message = messages.get(index);
			if (!chat.isAssistantMessageSelected(message.getId())) {
				continue;
			}
			// A single protected message among the selection aborts the whole copy with a failure,
			// so nothing reaches the clipboard.
			ensureCopyAllowed(chat, message);
			String text = messageCopyText(message);
			// Selected messages without copyable text are skipped silently and do not count toward
			// copiedCount.
			if (TextUtils.isEmpty(text)) {
				continue;
			}
			// The separator goes only between entries, e.g. two messages become "Ann: hi\n\nBob:
			// ok".
			if (builder.length() > 0) {
				builder.append("\n\n");
			}
			builder.append(senderName(endpoint.account, message))
					.append(": ")
					.append(text);
			copied++;
		}
		// Nothing is copied when no selected message yields text, including when nothing is
		// selected.
		if (copied == 0) {
			throw failure(1,
					"No selected messages have copyable text");
		}
		if (!AndroidUtilities.addToClipboard(builder)) {
			throw failure(4,
					"BellaFen could not copy selected message text");
		}
		// characterCount is the full clipboard length, including sender prefixes and separators.
		return new JSONObject()
				.put("status", "copied")
				.put("endpointValue", endpointValue)
				.put("copiedCount", copied)
				.put("characterCount", builder.length())
				.toString();
	}

	/**
	 * Lists the selected messages among those loaded in the open chat, newest first, capped at 100
	 * entries.
	 */
	static String listSelectedMessages(String endpointValue) throws FunctionFailure, JSONException {
		Endpoint endpoint = decodeEndpoint(endpointValue);
		ChatActivity chat = requireActiveChat(endpoint);
		JSONArray messages = new JSONArray();
		ArrayList<MessageObject> loadedMessages = sortedLoadedMessages(chat);
		for (int index = 0; index < loadedMessages.size() && messages.length() < 100; index++) {
			MessageObject message = loadedMessages.get(index);
			if (chat.isAssistantMessageSelected(message.getId())) {
				messages.put(messageSummary(endpoint, chat, message));
			}
		}
		return new JSONObject()
				.put("endpointValue", endpointValue)
				.put("selectedCount", messages.length())
				.put("messages", messages)
				.put("scope", "visible selection in the currently open chat")
				.toString();
	}

	/**
	 * Returns loaded messages carrying the mentioned flag, read or unread, newest first, up to max
	 * clamped to 1..50.
	 */
	static String listMentionedMessages(String endpointValue, int limit) throws FunctionFailure, JSONException {
		Endpoint endpoint = decodeEndpoint(endpointValue);
		ChatActivity chat = requireActiveChat(endpoint);
		int max = clamp(limit, 1, 50);
		JSONArray messages = new JSONArray();
		ArrayList<MessageObject> loadedMessages = sortedLoadedMessages(chat);
		for (int index = 0; index < loadedMessages.size() && messages.length() < max; index++) {
			MessageObject message = loadedMessages.get(index);
			if (message.messageOwner.mentioned) {
				messages.put(messageSummary(endpoint, chat, message));
			}
		}
		return new JSONObject()
				.put("endpointValue", endpointValue)
				.put("messages", messages)
				.put("scope", "mentions among currently loaded messages in the visibly open chat")
				.toString();
	}

	/**
	 * Lists loaded messages whose mediaType is anything other than "none", with download state and
	 * playability added to the usual summary.
	 */
	static String listMediaMessages(String endpointValue, int limit) throws FunctionFailure, JSONException {
		Endpoint endpoint = decodeEndpoint(endpointValue);
		ChatActivity chat = requireActiveChat(endpoint);
		int max = clamp(limit, 1, 50);
		JSONArray media = new JSONArray();
		ArrayList<MessageObject> loadedMessages = sortedLoadedMessages(chat);
		for (int index = 0; index < loadedMessages.size() && media.length() < max; index++) {
			MessageObject message = loadedMessages.get(index);
			String type = mediaType(message);
			if ("none".equals(type)) {
				continue;
			}
			JSONObject object = messageSummary(endpoint, chat, message);
			object.put("mediaType", type);
			object.put("mediaDownloaded", message.mediaExists());
			// Playable matches exactly the kinds playMessageMedia accepts: voice notes, music and
			// round videos.
			object.put("playable", message.isVoice() || message.isMusic() || message.isRoundVideo());
			// durationSeconds is omitted when the duration is zero or unknown.
			if (message.getDuration() > 0) {
				object.put("durationSeconds", message.getDuration());
			}
			media.put(object);
		}
		return new JSONObject()
				.put("endpointValue", endpointValue)
				.put("messages", media)
				.put("scope", "media among currently loaded messages in the visibly open chat")
				.toString();
	}

	/**
	 * Sends a plain text message to any supported chat of a valid account; the chat does not have
	 * to be open.
	 */
	static String sendMessage(String endpointValue, String messageBody) throws FunctionFailure, JSONException {
		Endpoint endpoint = decodeEndpoint(endpointValue);
		String body = messageBody == null ? "" : messageBody;
		// Blank or whitespace-only text is rejected, but the text is sent with its original
		// surrounding whitespace; the 4096 limit counts UTF-16 chars of the untrimmed text.
		if (body.trim().isEmpty() || body.length() > 4096) {
			throw failure(1, "messageBody must contain 1 to 4096 characters");
		}
		// Fails when the peer is not cached or the chat requires paid messages, before canSend
		// checks membership and rights.
		TLObject object = requireSendablePeer(endpoint);
		if (!canSend(endpoint.account, endpoint.dialogId, object)) {
			throw failure(3, "BellaFen cannot send text to this chat");
		}
		SendMessagesHelper.getInstance(endpoint.account).sendMessage(
				SendMessagesHelper.SendMessageParams.of(body, endpoint.dialogId));
		// "queued" only reports that the message was handed to the send helper; delivery happens
		// asynchronously.
		return new JSONObject().put("status", "queued").put("endpointValue", endpointValue).toString();
	}

	/**
	 * Returns the full details of one loaded message in the open chat plus its current selection
	 * state.
	 */
	static String getMessageDetails(String endpointValue, int messageId) throws FunctionFailure, InvalidKeyException, NoSuchAlgorithmException, JSONException {
		Endpoint endpoint = decodeEndpoint(endpointValue);
		ChatActivity chat = requireActiveChat(endpoint);
		JSONObject result = messageDetails(endpoint, requireLoadedMessage(chat, messageId));
		result.put("selected", chat.isAssistantMessageSelected(messageId));
		return result.toString();
	}

	/**
	 * Sends text as a reply to a loaded message; unlike sendMessage it also requires the target
	 * chat to be on screen.
	 */
	static String replyToMessage(String endpointValue, int replyToMessageId, String messageBody) throws FunctionFailure, JSONException {
		Endpoint endpoint = decodeEndpoint(endpointValue);
		String body = messageBody == null ? "" : messageBody;
		// Text and permission checks run before the open-chat check, so a bad body is reported
		// even when the chat is not open.
		if (body.trim().isEmpty() || body.length() > 4096) {
			throw failure(1, "messageBody must contain 1 to 4096 characters");
		}
		TLObject object = requireSendablePeer(endpoint);
		if (!canSend(endpoint.account, endpoint.dialogId, object)) {
			throw failure(3, "BellaFen cannot send text to this chat");
		}
		ChatActivity currentChat = requireActiveChat(endpoint);
		MessageObject replyTarget = requireLoadedMessage(currentChat, replyToMessageId);
		// The current thread message is passed along, so a reply made inside a topic or comment
		// thread stays in that thread.
		SendMessagesHelper.getInstance(endpoint.account).sendMessage(SendMessagesHelper.SendMessageParams.of(
				body, endpoint.dialogId, replyTarget, currentChat.getThreadMessage(), null, false, null, null,
				null, true, 0, 0, null, false));
		return new JSONObject()
				.put("status", "queued")
				.put("endpointValue", endpointValue)
				.put("replyToMessageId", replyToMessageId)
				.toString();
	}

	/**
	 * Marks a dialog read up to its top message; the dialog must be in the loaded dialog list,
	 * though it need not be open.
	 */
	static String markChatRead(String endpointValue) throws FunctionFailure, JSONException {
		Endpoint endpoint = decodeEndpoint(endpointValue);
		MessagesController controller = MessagesController.getInstance(endpoint.account);
		TLRPC.Dialog dialog = controller.dialogs_dict.get(endpoint.dialogId);
		if (dialog == null) {
			throw failure(1, "Chat is not loaded; call searchChats again");
		}
		// Forums, and mono-forums the user can manage, also get every topic marked read, since
		// topic unread state is separate from the dialog's.
		if (controller.isForum(endpoint.dialogId) || controller.isMonoForumWithManageRights(endpoint.dialogId)) {
			controller.markAllTopicsAsRead(endpoint.dialogId);
		}
		// Mentions are cleared before the read mark so the mention counter does not stay set after
		// the dialog is read.
		controller.markMentionsAsRead(endpoint.dialogId, 0);
		controller.markDialogAsRead(endpoint.dialogId, dialog.top_message, dialog.top_message,
				dialog.last_message_date, false, 0, 0, true, 0);
		return new JSONObject().put("status", "marked_read").put("endpointValue", endpointValue).toString();
	}

	/**
	 * Starts downloading a loaded message's document-backed media into the downloads list, or
	 * reports that it is already present.
	 */
	static String downloadMessageMedia(String endpointValue, int messageId) throws FunctionFailure, JSONException {
		Endpoint endpoint = decodeEndpoint(endpointValue);
		MessageObject message = requireLoadedMessage(requireActiveChat(endpoint), messageId);
		TLRPC.Document document = message.getDocument();
		// Only messages with a document qualify, so a plain photo without a document is rejected
		// here even though mediaType calls it "photo".
		if (document == null) {
			throw failure(1,
					"Message must contain a voice note, audio, video, or document");
		}
		// An existing local file short-circuits with already_downloaded, so no new load is
		// started.
		if (message.mediaExists()) {
			return new JSONObject()
					.put("status", "already_downloaded")
					.put("endpointValue", endpointValue)
					.put("messageId", messageId)
					.toString();
		}
		// Set before loadFile so the download is recorded in the downloads store.
		message.putInDownloadsStore = true;
		// The last argument depends on whether the message asks for encrypted photo or video
		// storage.
		FileLoader.getInstance(endpoint.account).loadFile(document, message, 1,
				message.shouldEncryptPhotoOrVideo() ? 2 : 0);
		return new JSONObject()
				.put("status", "downloading")
				.put("endpointValue", endpointValue)
				.put("messageId", messageId)
				.toString();
	}

	/**
	 * Validates the message off the UI thread, then starts playback on the UI thread and reports
	 * the result there.
	 */
	static void playMessageMedia(String endpointValue, int messageId, Completion completion) {
		try {
			MessageObject message = requireLoadedMessage(requireActiveChat(decodeEndpoint(endpointValue)), messageId);
			if (!message.isVoice() && !message.isMusic() && !message.isRoundVideo()) {
				throw failure(1,
						"Message must contain a voice note, audio track, or round video");
			}
			AndroidUtilities.runOnUIThread(() -> {
				// A false return from playMessage is reported as a type-4 failure with no success
				// callback.
				if (!MediaController.getInstance().playMessage(message)) {
					completion.onFailure(failure(4,
							"BellaFen could not start media playback"));
					return;
				}
				try {
					completion.onSuccess(new JSONObject()
							.put("status", "playing")
							.put("endpointValue", endpointValue)
							.put("messageId", messageId)
							.put("mediaType", mediaType(message))
							.toString());
				} catch (Exception e) {
					completion.onFailure(failure(4, e.getMessage()));
				}
			});
		} catch (FunctionFailure e) {
			completion.onFailure(e);
		}
	}

	/**
	 * Every check reads the player state on the UI thread, at the moment the request runs.
	 */
	static void pauseMediaPlayback(Completion completion) {
		AndroidUtilities.runOnUIThread(() -> {
			MessageObject message = MediaController.getInstance().getPlayingMessageObject();
			if (message == null) {
				completion.onFailure(failure(1, "No BellaFen media is playing"));
				return;
			}
			// Pausing media that is already paused is a failure rather than a no-op.
			if (MediaController.getInstance().isMessagePaused()) {
				completion.onFailure(failure(1, "BellaFen media is already paused"));
				return;
			}
			if (!MediaController.getInstance().pauseMessage(message)) {
				completion.onFailure(failure(4, "BellaFen could not pause media playback"));
				return;
			}
			try {
				completion.onSuccess(new JSONObject()
						.put("status", "paused")
						.put("messageId", message.getId())
						.put("mediaType", mediaType(message))
						.toString());
			} catch (Exception e) {
				completion.onFailure(failure(4, e.getMessage()));
			}
		});
	}

	/**
	 * Reads player state on the calling thread and reports "stopped" when nothing is loaded,
	 * otherwise position, duration and speed.
	 */
	static String getMediaPlaybackStatus() throws InvalidKeyException, NoSuchAlgorithmException, JSONException {
		MediaController controller = MediaController.getInstance();
		MessageObject message = controller.getPlayingMessageObject();
		if (message == null) {
			return new JSONObject().put("status", "stopped").toString();
		}
		return playbackJson(controller, message, controller.isMessagePaused()
				? "paused" : "playing").toString();
	}

	/**
	 * The current playing message, when paused, is resumed through playMessage, the same call that
	 * starts playback.
	 */
	static void resumeMediaPlayback(Completion completion) {
		AndroidUtilities.runOnUIThread(() -> {
			MediaController controller = MediaController.getInstance();
			MessageObject message = controller.getPlayingMessageObject();
			if (message == null) {
				completion.onFailure(failure(1, "No BellaFen media is paused"));
				return;
			}
			// Resuming media that is already playing is reported as a failure.
			if (!controller.isMessagePaused()) {
				completion.onFailure(failure(1, "BellaFen media is already playing"));
				return;
			}
			if (!controller.playMessage(message)) {
				completion.onFailure(failure(4, "BellaFen could not resume media playback"));
				return;
			}
			try {
				completion.onSuccess(playbackJson(controller, message, "playing").toString());
			} catch (Exception e) {
				completion.onFailure(failure(4, e.getMessage()));
			}
		});
	}

	/**
	 * The id and media type are captured before cleanupPlayer, because afterwards the player no
	 * longer holds the message.
	 */
	static void stopMediaPlayback(Completion completion) {
		AndroidUtilities.runOnUIThread(() -> {
			MediaController controller = MediaController.getInstance();
			MessageObject message = controller.getPlayingMessageObject();
			if (message == null) {
				completion.onFailure(failure(1,
						"No BellaFen media is playing or paused"));
				return;
			}
			int messageId = message.getId();
			String type = mediaType(message);
			controller.cleanupPlayer(true, true);
			try {
				completion.onSuccess(new JSONObject()
						.put("status", "stopped")
						.put("messageId", messageId)
						.put("mediaType", type)
						.toString());
			} catch (Exception e) {
				completion.onFailure(failure(4, e.getMessage()));
			}
		});
	}

	/**
	 * Negative positions are rejected before posting, so that check does not wait on the UI
	 * thread.
	 */
	static void seekMediaPlayback(int positionSeconds, Completion completion) {
		if (positionSeconds < 0) {
			completion.onFailure(failure(1,
					"positionSeconds must be zero or greater"));
			return;
		}
		AndroidUtilities.runOnUIThread(() -> {
			MediaController controller = MediaController.getInstance();
			MessageObject message = controller.getPlayingMessageObject();
			if (message == null) {
				completion.onFailure(failure(1,
						"No BellaFen media is playing or paused"));
				return;
			}
			// The duration is rounded to whole seconds, e.g. 59.6 s gives 60, so a position of 60
			// is accepted and 61 is rejected.
			long duration = Math.max(0, Math.round(message.getDuration()));
			// When the duration is zero or unknown, no upper bound is applied and the player
			// decides.
			if (duration > 0 && positionSeconds > duration) {
				completion.onFailure(failure(1,
						"positionSeconds exceeds media duration of " + duration + " seconds"));
				return;
			}
			// Multiplying by 1000L does the math in long, so a large positionSeconds cannot
			// overflow int before it reaches the player.
			if (!controller.seekToProgressMs(message, positionSeconds * 1000L)) {
				completion.onFailure(failure(4,
						"BellaFen could not seek media playback"));
				return;
			}
			try {
				completion.onSuccess(playbackJson(controller, message,
						controller.isMessagePaused() ? "paused" : "playing").toString());
			} catch (Exception e) {
				completion.onFailure(failure(4, e.getMessage()));
			}
		});
	}

	static void setMediaPlaybackSpeed(int speedPercent, Completion completion) {
		// Accepts 50, 60, …, 300 only; 150 becomes 1.5f, while 155 or 40 is rejected.
		if (speedPercent < 50 || speedPercent > 300 || speedPercent % 10 != 0) {
			completion.onFailure(failure(1,
					"speedPercent must be 50 through 300 in increments of 10"));
			return;
		}
		AndroidUtilities.runOnUIThread(() -> {
			MediaController controller = MediaController.getInstance();
			MessageObject message = controller.getPlayingMessageObject();
			if (message == null) {
				completion.onFailure(failure(1,
						"No BellaFen media is playing or paused"));
				return;
			}
			// isMusic selects which speed the player changes, music or voice, and playbackJson
			// reads back the same one.
			controller.setPlaybackSpeed(message.isMusic(), speedPercent / 100f);
			try {
				completion.onSuccess(playbackJson(controller, message,
						controller.isMessagePaused() ? "paused" : "playing").toString());
			} catch (Exception e) {
				completion.onFailure(failure(4, e.getMessage()));
			}
		});
	}

	/**
	 * Selection goes through ChatActivity's callback; the completion runs when that callback
	 * reports whether the message was selected.
	 */
	static void selectMessage(String endpointValue, int messageId, Completion completion) {
		try {
			// An id of 0 is rejected up front, before the open chat is checked.
			if (messageId == 0) {
				throw failure(1, "messageId must be non-zero");
			}
			ChatActivity chat = requireActiveChat(decodeEndpoint(endpointValue));
			chat.selectAssistantMessage(messageId, selected -> {
				if (!selected) {
					completion.onFailure(failure(1,
							"Message is not loaded, selectable, and visible in the open chat"));
					return;
				}
				try {
					completion.onSuccess(new JSONObject()
							.put("status", "selected")
							.put("endpointValue", endpointValue)
							.put("messageId", messageId)
							.toString());
				} catch (Exception e) {
					completion.onFailure(failure(
							4, e.getMessage()));
				}
			});
		} catch (FunctionFailure e) {
			completion.onFailure(e);
		}
	}

	/**
	 * Unlike selection, deselection returns a boolean directly and is posted to the UI thread by
	 * this method.
	 */
	static void deselectMessage(String endpointValue, int messageId, Completion completion) {
		try {
			if (messageId == 0) {
				throw failure(1, "messageId must be non-zero");
			}
			ChatActivity chat = requireActiveChat(decodeEndpoint(endpointValue));
			AndroidUtilities.runOnUIThread(() -> {
				if (!chat.deselectAssistantMessage(messageId)) {
					completion.onFailure(failure(1,
							"Message is not loaded and selected in the visibly open chat"));
					return;
				}
				try {
					completion.onSuccess(new JSONObject()
							.put("status", "deselected")
							.put("endpointValue", endpointValue)
							.put("messageId", messageId)
							.toString());
				} catch (Exception e) {
					completion.onFailure(failure(
							4, e.getMessage()));
				}
			});
		} catch (FunctionFailure e) {
			completion.onFailure(e);
		}
	}

	/**
	 * Clears every selection in the open chat and reports success without checking whether
	 * anything was selected.
	 */
	static String clearMessageSelection(String endpointValue) throws FunctionFailure, JSONException {
		ChatActivity chat = requireActiveChat(decodeEndpoint(endpointValue));
		chat.clearSelectionMode();
		return new JSONObject()
				.put("status", "cleared")
				.put("endpointValue", endpointValue)
				.toString();
	}

	/**
	 * Forwards the selection of whichever chat is on screen to the destination endpoint, which
	 * only has to share the open chat's account.
	 */
	static String forwardSelectedMessages(String endpointValue, boolean withoutQuote) throws FunctionFailure, JSONException {
		Endpoint target = decodeEndpoint(endpointValue);
		ChatActivity chat = requireAnyActiveChat();
		if (chat.getCurrentAccount() != target.account) {
			throw failure(1,
					"Source and destination chats must use the same BellaFen account");
		}
		TLObject object = requireSendablePeer(target);
		if (!canSend(target.account, target.dialogId, object)) {
			throw failure(3,
					"BellaFen cannot send to the destination chat");
		}
		// A negative result is one of three distinct failures (-1, -2, -3) mapped below; any other
		// value is reported as forwardedCount.
		int forwarded = chat.forwardAssistantSelection(target.dialogId, withoutQuote);
		if (forwarded == -1) {
			throw failure(1,
					"No messages are selected in the open chat");
		}
		if (forwarded == -2) {
			throw failure(3,
					"Selected messages cannot be forwarded");
		}
		if (forwarded == -3) {
			throw failure(3,
					"Destination restrictions rejected one or more selected messages");
		}
		return new JSONObject()
				.put("status", "queued")
				.put("forwardedCount", forwarded)
				.put("withoutQuote", withoutQuote)
				.put("destinationEndpointValue", endpointValue)
				.toString();
	}

	/**
	 * Forwards the open chat's selection to the user's own dialog, which is addressed by the
	 * client user id.
	 */
	static String saveSelectedMessages(boolean withoutQuote) throws FunctionFailure, JSONException {
		ChatActivity chat = requireAnyActiveChat();
		// No canSend or paid-message check is made here, unlike forwardSelectedMessages, because
		// the destination is always the user's own dialog.
		int saved = chat.forwardAssistantSelection(UserConfig.getInstance(chat.getCurrentAccount())
				.getClientUserId(), withoutQuote);
		if (saved == -1) {
			throw failure(1,
					"No messages are selected in the open chat");
		}
		if (saved == -2) {
			throw failure(3,
					"Selected messages cannot be saved by forwarding");
		}
		if (saved == -3) {
			throw failure(3,
					"Saved Messages rejected one or more selected messages");
		}
		return new JSONObject()
				.put("status", "saved")
				.put("savedCount", saved)
				.put("withoutQuote", withoutQuote)
				.toString();
	}

	/**
	 * Prefers the selected account, falling back to the lowest-numbered valid account, and fails
	 * with type 2 when none is valid.
	 */
	static int currentAccount() throws FunctionFailure {
		int selected = UserConfig.selectedAccount;
		if (UserConfig.isValidAccount(selected)) {
			return selected;
		}
		for (int i = 0; i < UserConfig.MAX_ACCOUNT_COUNT; i++) {
			if (UserConfig.isValidAccount(i)) {
				return i;
			}
		}
		throw failure(2, "No activated BellaFen account is available");
	}

	/**
	 * Accepts only the form "v1.<payload>.<tag>" with unpadded URL-safe Base64 parts, and verifies
	 * the tag before trusting any field.
	 */
	private static Endpoint decodeEndpoint(String endpointValue) throws FunctionFailure {
		// Null, empty, or over 512 characters is rejected before any parsing.
		if (TextUtils.isEmpty(endpointValue) || endpointValue.length() > 512) {
			throw failure(1, "endpointValue is required; obtain it from searchChats");
		}
		try {
			// The -1 limit keeps trailing empty parts, so "v1.abc." splits into three parts and
			// then fails on its empty tag instead of being miscounted.
			String[] parts = endpointValue.split("\\.", -1);
			if (parts.length != 3 || !"v1".equals(parts[0])) {
				throw new IllegalArgumentException("bad version");
			}
			byte[] payload = Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
			byte[] signature = Base64.decode(parts[2], Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
			byte[] expected = sign(payload);
			// MessageDigest.isEqual compares the whole arrays; a different length or any differing
			// byte rejects the value.
			if (!MessageDigest.isEqual(signature, expected)) {
				throw new IllegalArgumentException("bad signature");
			}
			// The payload has to be exactly "account:dialogId", e.g. "0:12345"; an extra colon or
			// a missing field is rejected.
			String[] values = new String(payload, StandardCharsets.UTF_8).split(":", -1);
			if (values.length != 2) {
				throw new IllegalArgumentException("bad payload");
			}
			int account = Integer.parseInt(values[0]);
			long dialogId = Long.parseLong(values[1]);
			// A value with a valid tag is still rejected when its account has since been logged
			// out or its dialog kind is unsupported.
			if (!UserConfig.isValidAccount(account) || !isSupportedDialog(dialogId)) {
				throw new IllegalArgumentException("inactive endpoint");
			}
			return new Endpoint(account, dialogId);
		} catch (Exception e) {
			throw failure(1,
					"endpointValue is invalid or expired; call searchChats again");
		}
	}

	/**
	 * For account 0 and dialog 12345 the payload is "0:12345", encoded as "MDoxMjM0NQ", giving
	 * "v1.MDoxMjM0NQ.<tag>".
	 */
	private static String encodeEndpoint(int account, long dialogId) throws InvalidKeyException, NoSuchAlgorithmException {
		byte[] payload = (account + ":" + dialogId).getBytes(StandardCharsets.UTF_8);
		return "v1." + encode(payload) + "." + encode(sign(payload));
	}

	/**
	 * Uses the same URL-safe, unpadded, unwrapped flags that decodeEndpoint uses for decoding;
	 * changing one side alone would break round-tripping.
	 */
	private static String encode(byte[] bytes) {
		return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
	}

	/**
	 * A new Mac is created per call, so no Mac instance is shared across threads; only the cached
	 * key is shared.
	 */
	private static byte[] sign(byte[] payload) throws InvalidKeyException, NoSuchAlgorithmException {
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(endpointSecret(), "HmacSHA256"));
		return mac.doFinal(payload);
	}

	/**
	 * Synchronized so concurrent first calls cannot each generate and store a different key.
	 */
	private static synchronized byte[] endpointSecret() {
		if (endpointSecret != null) {
			return endpointSecret;
		}
		SharedPreferences preferences = ApplicationLoader.applicationContext.getSharedPreferences(
				"bellafen_app_functions", Context.MODE_PRIVATE);
		String encoded = preferences.getString("endpoint_secret", null);
		// A stored value that is not valid Base64 is dropped here and replaced below.
		if (encoded != null) {
			try {
				endpointSecret = Base64.decode(encoded, Base64.NO_WRAP);
			} catch (IllegalArgumentException ignored) {
				endpointSecret = null;
			}
		}
		// Any stored key that is not exactly 32 bytes, or no key at all, is replaced by 32 fresh
		// random bytes, which invalidates every endpoint value issued before.
		if (endpointSecret == null || endpointSecret.length != 32) {
			endpointSecret = new byte[32];
			new SecureRandom().nextBytes(endpointSecret);
			// commit writes synchronously, so the new key is on disk before any endpoint value
			// signed with it is returned.
			preferences.edit()
					.putString("endpoint_secret", Base64.encodeToString(endpointSecret, Base64.NO_WRAP))
					.commit();
		}
		return endpointSecret;
	}

	/**
	 * Requires the on-screen chat to match both the account and the dialog of the endpoint.
	 */
	private static ChatActivity requireActiveChat(Endpoint endpoint) throws FunctionFailure {
		ChatActivity chat = requireAnyActiveChat();
		if (chat.getCurrentAccount() != endpoint.account || chat.getDialogId() != endpoint.dialogId) {
			throw failure(3,
					"Open the requested chat in BellaFen before inspecting or selecting messages");
		}
		return chat;
	}

	/**
	 * The top fragment has to be a ChatActivity attached to an activity, and its dialog has to be
	 * a user or chat dialog.
	 */
	private static ChatActivity requireAnyActiveChat() throws FunctionFailure {
		BaseFragment fragment = LaunchActivity.getLastFragmentIncludeMainTabs();
		if (!(fragment instanceof ChatActivity) || fragment.getParentActivity() == null) {
			throw failure(3, "Open a chat in BellaFen first");
		}
		ChatActivity chat = (ChatActivity) fragment;
		if (!isSupportedDialog(chat.getDialogId())) {
			throw failure(3,
					"Secret and virtual chats are not exposed to assistants");
		}
		return chat;
	}

	/**
	 * Combines the peer-cache check with a paid-message rejection, because a paid send would need
	 * confirmation in the app.
	 */
	private static TLObject requireSendablePeer(Endpoint endpoint) throws FunctionFailure {
		TLObject object = resolvePeer(endpoint.account, endpoint.dialogId);
		if (object == null) {
			throw failure(1, "Chat is no longer available; call searchChats again");
		}
		if (MessagesController.getInstance(endpoint.account).getSendPaidMessagesStars(endpoint.dialogId) > 0) {
			throw failure(3,
					"Paid-message confirmation is required in BellaFen");
		}
		return object;
	}

	/**
	 * Returns a cached User or Chat, or null when it is not cached or the dialog kind is neither.
	 */
	static TLObject resolvePeer(int account, long dialogId) {
		MessagesController controller = MessagesController.getInstance(account);
		if (DialogObject.isUserDialog(dialogId)) {
			return controller.getUser(dialogId);
		}
		if (DialogObject.isChatDialog(dialogId)) {
			// Chat dialog ids are the negated chat id, so the sign is flipped back before the
			// lookup.
			return controller.getChat(-dialogId);
		}
		return null;
	}

	/**
	 * Returns false for chats that require paid messages, for deleted, reply-service or service
	 * users, for chats the user is not in or cannot post plain text to, and for anything else.
	 */
	static boolean canSend(int account, long dialogId, TLObject object) {
		if (MessagesController.getInstance(account).getSendPaidMessagesStars(dialogId) > 0) {
			return false;
		}
		if (object instanceof TLRPC.User) {
			TLRPC.User user = (TLRPC.User) object;
			return !UserObject.isDeleted(user) && !UserObject.isReplyUser(user)
					&& !UserObject.isService(user.id);
		}
		if (object instanceof TLRPC.Chat) {
			TLRPC.Chat chat = (TLRPC.Chat) object;
			return !ChatObject.isNotInChat(chat) && ChatObject.canSendMessages(chat)
					&& ChatObject.canSendPlain(chat);
		}
		return false;
	}

	/**
	 * The single definition of which dialogs this class exposes; decodeEndpoint, the chat listings
	 * and requireAnyActiveChat all filter with it.
	 */
	static boolean isSupportedDialog(long dialogId) {
		return DialogObject.isUserDialog(dialogId) || DialogObject.isChatDialog(dialogId);
	}

	/**
	 * The cast to Chat relies on callers passing only what resolvePeer returns, a User or a Chat.
	 */
	private static String peerType(TLObject object) {
		if (object instanceof TLRPC.User) {
			TLRPC.User user = (TLRPC.User) object;
			if (UserObject.isUserSelf(user)) {
				return "saved_messages";
			}
			if (user.bot) {
				return "bot";
			}
			return "person";
		}
		TLRPC.Chat chat = (TLRPC.Chat) object;
		// Supergroups are channels with the megagroup flag set, so they report "group", and only
		// broadcast channels report "channel".
		if (ChatObject.isChannel(chat) && !chat.megagroup) {
			return "channel";
		}
		return "group";
	}

	/**
	 * Outgoing messages are named after the current user, or "You" if that user is not loaded;
	 * others are resolved from the sender's peer id.
	 */
	private static String senderName(int account, MessageObject message) {
		if (message.isOut()) {
			TLRPC.User user = UserConfig.getInstance(account).getCurrentUser();
			return user == null ? "You" : UserObject.getUserName(user);
		}
		TLObject object = resolvePeer(account, message.getFromChatId());
		return object == null ? "Unknown sender" : DialogObject.getDialogTitle(object);
	}

	/**
	 * Searches the loaded messages linearly by id; an id of 0 is rejected because no message
	 * carries it.
	 */
	private static MessageObject requireLoadedMessage(ChatActivity chat, int messageId) throws FunctionFailure {
		if (messageId == 0) {
			throw failure(1, "messageId must be non-zero");
		}
		ArrayList<MessageObject> messages = chat.getAssistantLoadedMessages();
		for (int index = 0; index < messages.size(); index++) {
			if (messages.get(index).getId() == messageId) {
				return messages.get(index);
			}
		}
		throw failure(1,
				"Message is not loaded in the visibly open chat");
	}

	/**
	 * Sorts the list from getAssistantLoadedMessages in place, newest first: the comparator orders
	 * by date then id, and reversed flips both keys.
	 */
	static ArrayList<MessageObject> sortedLoadedMessages(ChatActivity chat) {
		ArrayList<MessageObject> messages = chat.getAssistantLoadedMessages();
		messages.sort(Comparator.comparingInt((MessageObject message) -> message.messageOwner.date)
				.thenComparingInt(MessageObject::getId).reversed());
		return messages;
	}

	/**
	 * The shared per-message JSON; selected and selectable come from the chat's current selection
	 * state.
	 */
	private static JSONObject messageSummary(Endpoint endpoint, ChatActivity chat,
			MessageObject message) throws JSONException {
		JSONObject result = new JSONObject();
		result.put("messageId", message.getId());
		result.put("timestamp", message.messageOwner.date);
		result.put("sender", senderName(endpoint.account, message));
		result.put("outgoing", message.isOut());
		result.put("selected", chat.isAssistantMessageSelected(message.getId()));
		result.put("selectable", chat.isAssistantMessageSelectable(message.getId()));
		// canForward is true only when the message allows forwarding and neither the message nor
		// the chat is marked noforwards.
		result.put("canForward", message.canForwardMessage()
				&& !message.messageOwner.noforwards && !chat.isPeerNoForwards());
		result.put("preview", messagePreview(message));
		return result;
	}

	/**
	 * Position is floored at 0 and truncated to whole seconds, e.g. 12,750 ms gives 12; speed 1.5
	 * gives 150.
	 */
	private static JSONObject playbackJson(MediaController controller, MessageObject message,
			String status) throws InvalidKeyException, NoSuchAlgorithmException, JSONException {
		long position = Math.max(0, controller.getProgressMs(message));
		long duration = Math.max(0, Math.round(message.getDuration()));
		JSONObject result = new JSONObject()
				.put("status", status)
				.put("messageId", message.getId())
				.put("mediaType", mediaType(message))
				.put("positionSeconds", position / 1000L)
				.put("durationSeconds", duration)
				.put("speedPercent", Math.round(controller.getPlaybackSpeed(message.isMusic()) * 100f));
		// endpointValue is added only when the playing message's dialog and account could also
		// pass decodeEndpoint.
		if (isSupportedDialog(message.getDialogId())
				&& UserConfig.isValidAccount(message.currentAccount)) {
			result.put("endpointValue", encodeEndpoint(message.currentAccount, message.getDialogId()));
		}
		return result;
	}

	/**
	 * The same protection flags that set canForward to false also block copying.
	 */
	private static void ensureCopyAllowed(ChatActivity chat, MessageObject message) throws FunctionFailure {
		if (message.messageOwner.noforwards || chat.isPeerNoForwards()) {
			throw failure(3,
					"Chat or message content protection prevents copying");
		}
	}

	/**
	 * Prefers the formatted message content and falls back to the accessibility description when
	 * that is empty; the result is trimmed and never null.
	 */
	private static String messageCopyText(MessageObject message) {
		CharSequence text = ChatActivity.getMessageContent(message, 0, false);
		if (TextUtils.isEmpty(text)) {
			text = bellaFen.getAccessibilityMessageText(message);
		}
		return text == null ? "" : text.toString().trim();
	}

	/**
	 * Re-encodes the endpoint rather than echoing the caller's value, so the returned string is
	 * freshly signed with the current key.
	 */
	private static JSONObject messageDetails(Endpoint endpoint, MessageObject message)
			throws InvalidKeyException, NoSuchAlgorithmException, JSONException {
		String text = message.messageText == null ? "" : message.messageText.toString().trim();
		JSONObject details = new JSONObject();
		details.put("endpointValue", encodeEndpoint(endpoint.account, endpoint.dialogId));
		details.put("messageId", message.getId());
		details.put("timestamp", message.messageOwner.date);
		details.put("sender", senderName(endpoint.account, message));
		details.put("outgoing", message.isOut());
		details.put("text", text);
		details.put("accessibleDescription", bellaFen.getAccessibilityMessageText(message));
		details.put("mediaType", mediaType(message));
		details.put("mediaDownloaded", message.mediaExists());
		// File name, size and duration are reported only for messages backed by a document.
		if (message.getDocument() != null) {
			details.put("fileName", FileLoader.getDocumentFileName(message.getDocument()));
			details.put("fileSize", message.getDocument().size);
			details.put("durationSeconds", message.getDuration());
		}
		// replyToMessageId is omitted for non-replies and for replies whose target id is 0.
		if (message.messageOwner.reply_to != null && message.messageOwner.reply_to.reply_to_msg_id != 0) {
			details.put("replyToMessageId", message.messageOwner.reply_to.reply_to_msg_id);
		}
		return details;
	}

	/**
	 * The first matching check wins, so the earlier kinds take precedence over video, photo and
	 * document.
	 */
	private static String mediaType(MessageObject message) {
		if (message.isVoice()) {
			return "voice_note";
		}
		if (message.isMusic()) {
			return "audio";
		}
		if (message.isRoundVideo()) {
			return "round_video";
		}
		if (message.isVideo()) {
			return "video";
		}
		if (message.isPhoto()) {
			return "photo";
		}
		if (message.isDocument()) {
			return "document";
		}
		return "none";
	}

	/**
	 * Flattens line breaks to spaces and caps the preview at 500 characters, e.g. 600 characters
	 * become the first 500 plus "…", 501 in all.
	 */
	private static String messagePreview(MessageObject message) {
		String text = message.messageText == null ? "" : message.messageText.toString();
		// Empty message text falls back to the accessibility description, so media-only messages
		// still get a preview.
		if (TextUtils.isEmpty(text)) {
			text = bellaFen.getAccessibilityMessageText(message);
		}
		text = text.replace('\n', ' ').replace('\r', ' ').trim();
		if (text.length() <= 500) {
			return text;
		}
		return text.substring(0, 500) + "…";
	}

	/**
	 * Returns min when value < min and max when value > max, e.g. clamp(-3, 0, 10) gives 0.
	 */
	private static int clamp(int value, int min, int max) {
		return Math.max(min, Math.min(max, value));
	}

	/**
	 * Locale.ROOT keeps lower-casing the same on every device locale, so matching does not change
	 * with the user's language.
	 */
	static String normalize(String value) {
		return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
	}

	/**
	 * Exception messages may be null or empty; the default text keeps every failure message
	 * non-empty.
	 */
	static FunctionFailure failure(int type, String message) {
		return new FunctionFailure(type, TextUtils.isEmpty(message) ? "BellaFen AppFunction failed" : message);
	}

	/**
	 * Asynchronous operations report through one of these two methods per path, on whatever thread
	 * the work ends on.
	 */
	interface Completion {
		void onSuccess(String value);
		void onFailure(FunctionFailure failure);
	}

	/**
	 * A checked exception whose type code travels with the message to whoever handles the failure.
	 */
	static final class FunctionFailure extends Exception {
		final int type;

		FunctionFailure(int type, String message) {
			super(message);
			this.type = type;
		}
	}

	/**
	 * The decoded, tag-checked pair of account and dialog id produced by decodeEndpoint.
	 */
	private static final class Endpoint {
		final int account;
		final long dialogId;

		Endpoint(int account, long dialogId) {
			this.account = account;
			this.dialogId = dialogId;
		}
	}
}
