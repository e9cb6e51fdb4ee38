package ir.selsaria;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;

import ir.bellaFen;
import ir.velverex.AssistantConversationsSettings;
import ir.velverex.BellaFenArea;

import java.util.ArrayList;
import java.util.Arrays;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.DialogObject;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MediaController;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.CallLogActivity;
import org.telegram.ui.ChatActivity;
import org.telegram.ui.ContactsActivity;
import org.telegram.ui.DialogsActivity;
import org.telegram.ui.LaunchActivity;
import org.telegram.ui.ProfileActivity;
import org.telegram.ui.SettingsActivity;

/**
 * Executes the app capabilities and deep links exposed to assistants.
 */
public abstract class BellaFenAppActions {

	/**
	 * Receives the dialog chosen by resolveDialog, where 0 stands for an empty query, no scoring
	 * dialog or a failed lookup.
	 */
	private interface DialogCallback {
		void onDialog(long dialogId);
	}

	/**
	 * Each row holds a feature key and its comma-separated keywords. FEATURE_LABELS and
	 * FEATURE_ICONS are parallel to this array by index, so adding or reordering a row means
	 * changing all three together. Keywords are matched as substrings in row order, so when a
	 * query hits keywords of several rows, the earlier row wins.
	 */
	private static final String[][] FEATURES = {
			{"unread", "unread,new message"},
			{"saved", "saved,note to self"},
			{"bellafen", "bellafen,accessibility,assistant"},
			{"settings", "setting,preference"},
			{"contacts", "contact,people"},
			{"calls", "call,dial"},
			{"archive", "archive,archived"},
			{"conversations", "conversation,ai chat,ai answer"}
	};
	private static final int[] FEATURE_LABELS = {
			R.string.UnreadMessages,
			R.string.SavedMessages,
			R.string.bellaFenSettings,
			R.string.Settings,
			R.string.Contacts,
			R.string.Calls,
			R.string.ArchivedChats,
			R.string.AssistantConversations
	};
	private static final int[] FEATURE_ICONS = {
			R.drawable.msg_markunread,
			R.drawable.msg_saved,
			R.drawable.msg_settings,
			R.drawable.msg_settings,
			R.drawable.msg_contacts,
			R.drawable.msg_calls,
			R.drawable.msg_archive,
			R.drawable.msg_bot
	};

	/**
	 * Set before any shortcut is pushed, so a failure partway through is not retried on a later
	 * call while the class stays loaded.
	 */
	private static boolean published;

	public static boolean handle(String url) {
		String action = actionOf(url);
		if (action == null) {
			return false;
		}
		// The tg:action form is an opaque URI whose query parameters cannot be read, so it is
		// rebuilt under a host first.
		Uri data = Uri.parse(rewrite(url, action));
		// Missing parameters come back from trim as empty strings, so the routines test for
		// emptiness rather than null.
		String name = trim(parameter(data, "name"), 200);
		String text = trim(parameter(data, "text"), 4096);
		switch (action) {
			case "sendmessage":
				compose(name, text);
				return true;
			case "openthing":
				openThing(trim(parameter(data, "query"), 200));
				return true;
			case "newmessage":
				pickRecipient(text);
				return true;
			case "unread":
				openUnread(name);
				return true;
			case "findnote":
				findNote(name);
				return true;
			case "note":
				note(text);
				return true;
			case "contact":
				openContact(name);
				return true;
			case "feature":
				openFeature(name);
				return true;
			case "appsettings":
				present(new SettingsActivity(), 0);
				return true;
			case "playmedia":
				playMedia(name);
				return true;
			default:
				return false;
		}
	}

	public static void publishFeatureShortcuts(Context context) {
		if (published || context == null) {
			return;
		}
		published = true;
		try {
			// The catch sits outside the loop, so the first error stops the features that come
			// after it from being pushed.
			for (int i = 0; i < FEATURES.length; i++) {
				pushFeature(context, FEATURES[i][0], FEATURE_LABELS[i], FEATURE_ICONS[i]);
			}
		} catch (Throwable error) {
			FileLog.e(error);
		}
	}

	/**
	 * The shortcut id is "feature_" plus the key, so a repeat push replaces the old shortcut
	 * rather than adding one. The OPEN_APP_FEATURE binding accepts both the localized title and
	 * the raw key. On Android 12 and later the shortcut is kept off the launcher.
	 */
	private static void pushFeature(Context context, String feature, int label, int icon) {
		String title = bellaFen.getString(label);
		Intent intent = new Intent(context, LaunchActivity.class)
				.setAction(Intent.ACTION_VIEW)
				.setData(Uri.parse("tg://feature?name=" + feature))
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

		ShortcutInfoCompat.Builder builder = new ShortcutInfoCompat.Builder(context, "feature_" + feature)
				.setShortLabel(title)
				.setLongLabel(title)
				.setIcon(IconCompat.createWithResource(context, icon))
				.setRank(100)
				.setLongLived(true)
				.setIntent(intent)
				.addCapabilityBinding("actions.intent.OPEN_APP_FEATURE", "feature.name", Arrays.asList(title, feature));
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			builder.setExcludedFromSurfaces(ShortcutInfoCompat.SURFACE_LAUNCHER);
		}
		ShortcutManagerCompat.pushDynamicShortcut(context, builder.build());
	}

	private static String actionOf(String url) {
		if (url == null) {
			return null;
		}
		String[] actions = {
				"sendmessage", "newmessage", "findnote", "note", "unread", "contact", "feature",
				"appsettings", "playmedia", "openthing"
		};
		for (String action : actions) {
			if (url.startsWith("tg:" + action) || url.startsWith("tg://" + action)) {
				return action;
			}
		}
		return null;
	}

	private static String rewrite(String url, String action) {
		return url.replace("tg://" + action, "tg://telegram.org")
				.replace("tg:" + action, "tg://telegram.org");
	}

	/**
	 * Any exception while reading the parameter becomes null, which trim later turns into "".
	 */
	private static String parameter(Uri data, String name) {
		try {
			return data.getQueryParameter(name);
		} catch (Exception ignored) {
			return null;
		}
	}

	/**
	 * Whitespace is stripped before the length cap. Example: "  abc  " with maxLength 2 gives
	 * "ab".
	 */
	private static String trim(String value, int maxLength) {
		if (value == null) {
			return "";
		}
		value = value.trim();
		return value.length() > maxLength ? value.substring(0, maxLength) : value;
	}

	/**
	 * Passes requireSend as true, so only dialogs that canSend accepts can be matched.
	 */
	private static void compose(String name, String text) {
		resolveDialog(name, true, dialogId -> {
			if (dialogId == 0) {
				announce(LocaleController.formatString(R.string.appActionChatNotFound, name));
				return;
			}
			openDialog(dialogId, text);
			// The draft itself reaches the chat as start_text in openDialog, and the announcement
			// is made only when a draft exists.
			if (!TextUtils.isEmpty(text)) {
				announce(LocaleController.formatString(R.string.appActionMessageReady, titleOf(dialogId)));
			}
		});
	}

	/**
	 * When no dialog scores above zero, the raw query is typed into the main chat list search
	 * instead.
	 */
	private static void openThing(String query) {
		resolveDialog(query, false, dialogId -> {
			if (dialogId != 0) {
				openDialog(dialogId, null);
			} else {
				searchDialogs(query, 0);
			}
		});
	}

	/**
	 * If the main list is on top but its view is not built yet, the query is stored as the initial
	 * search string. After 20 retries, about 5 seconds, it gives up silently.
	 */
	private static void searchDialogs(String query, int attempt) {
		BaseFragment fragment = LaunchActivity.getLastFragmentIncludeMainTabs();
		if (fragment instanceof DialogsActivity && fragment.getParentActivity() != null
				&& ((DialogsActivity) fragment).isMainDialogList()) {
			DialogsActivity dialogs = (DialogsActivity) fragment;
			if (dialogs.getFragmentView() != null) {
				dialogs.search(query, true);
			} else {
				dialogs.setInitialSearchString(query);
			}
			return;
		}
		if (attempt >= 20) {
			return;
		}
		AndroidUtilities.runOnUIThread(() -> searchDialogs(query, attempt + 1), 250);
	}

	/**
	 * Opens a select-only chat picker, of which the delegate uses only the first chosen dialog.
	 */
	private static void pickRecipient(String text) {
		Bundle args = new Bundle();
		args.putBoolean("onlySelect", true);
		args.putInt("dialogsType", 3);
		DialogsActivity picker = new DialogsActivity(args);
		picker.setDelegate((fragment, dialogsToUpdate, message, param, notify, scheduleDate, scheduleExtra, topicsFragment) -> {
			// Returning false on an empty selection leaves the picker open.
			if (dialogsToUpdate.isEmpty()) {
				return false;
			}
			long dialogId = dialogsToUpdate.get(0).dialogId;
			// The picker leaves the stack before the chat opens, so Back does not land on it.
			fragment.removeSelfFromStack();
			openDialog(dialogId, text);
			if (!TextUtils.isEmpty(text)) {
				announce(LocaleController.formatString(R.string.appActionMessageReady, titleOf(dialogId)));
			}
			return true;
		});
		present(picker, 0);
	}

	private static void note(String text) {
		// Saved Messages is the dialog whose id equals the current user's own id.
		openDialog(UserConfig.getInstance(UserConfig.selectedAccount).getClientUserId(), text);
		if (!TextUtils.isEmpty(text)) {
			announce(LocaleController.formatString(R.string.appActionMessageReady, bellaFen.getString(R.string.SavedMessages)));
		}
	}

	/**
	 * The search is started by polling, since present may open the chat later and the chat may not
	 * be on top yet.
	 */
	private static void findNote(String query) {
		openDialog(UserConfig.getInstance(UserConfig.selectedAccount).getClientUserId(), null);
		if (!TextUtils.isEmpty(query)) {
			searchInChat(query, 0);
		}
	}

	private static void searchInChat(String query, int attempt) {
		BaseFragment fragment = LaunchActivity.getLastFragmentIncludeMainTabs();
		if (fragment instanceof ChatActivity && fragment.getParentActivity() != null) {
			((ChatActivity) fragment).openSearchWithText(query);
			return;
		}
		if (attempt >= 20) {
			return;
		}
		AndroidUtilities.runOnUIThread(() -> searchInChat(query, attempt + 1), 250);
	}

	/**
	 * Only a user dialog opens a profile, so a best match that is a group or channel is announced
	 * as not found.
	 */
	private static void openContact(String name) {
		resolveDialog(name, false, dialogId -> {
			if (dialogId != 0 && DialogObject.isUserDialog(dialogId)) {
				Bundle args = new Bundle();
				args.putLong("user_id", dialogId);
				present(new ProfileActivity(args), 0);
			} else {
				announce(LocaleController.formatString(R.string.appActionChatNotFound, name));
			}
		});
	}

	private static void openUnread(String name) {
		if (TextUtils.isEmpty(name)) {
			// Both completion outcomes are ignored, so no announcement follows either way.
			BellaFenAssistantOperations.openNextUnreadChat(new BellaFenAssistantOperations.Completion() {
				@Override
				public void onSuccess(String output) {
				}

				@Override
				public void onFailure(BellaFenAssistantOperations.FunctionFailure failure) {
				}
			});
			return;
		}
		resolveDialog(name, false, dialogId -> {
			if (dialogId == 0) {
				announce(LocaleController.formatString(R.string.appActionChatNotFound, name));
			} else {
				openDialog(dialogId, null);
			}
		});
	}

	private static void openFeature(String query) {
		// Example: a normalized query of "bellafen settings" matches no key exactly. If it also
		// contains no label, it matches the third row through the keyword "bellafen" before the
		// settings row is reached.
		String normalized = BellaFenAssistantOperations.normalize(query);
		// A feature's exact key or localized label wins over another entry's keyword.
		for (int i = 0; i < FEATURES.length; i++) {
			if (normalized.equals(FEATURES[i][0]) || normalized.equals(BellaFenAssistantOperations.normalize(bellaFen.getString(FEATURE_LABELS[i])))) {
				runFeature(i);
				return;
			}
		}
		for (int i = 0; i < FEATURES.length; i++) {
			String[] spec = FEATURES[i];
			// The empty-label guard is needed because every string contains "", so an empty label
			// would match any query. It binds only to the label test, while the keyword test
			// always runs.
			String title = BellaFenAssistantOperations.normalize(bellaFen.getString(FEATURE_LABELS[i]));
			// Otherwise a feature matches on its localized label anywhere in the query, or on any
			// of its keywords anywhere in the query. If nothing matches, nothing happens.
			if (!title.isEmpty() && normalized.contains(title)
					|| contains(normalized, spec[1].split(","))) {
				runFeature(i);
				return;
			}
		}
	}

	/**
	 * Dispatches on the key and not the index, and every row in FEATURES has a case here.
	 */
	private static void runFeature(int index) {
		String feature = FEATURES[index][0];
		switch (feature) {
			case "saved":
				openDialog(UserConfig.getInstance(UserConfig.selectedAccount).getClientUserId(), null);
				break;
			case "bellafen":
				present(new BellaFenArea(), 0);
				break;
			case "settings":
				present(new SettingsActivity(), 0);
				break;
			case "contacts":
				present(new ContactsActivity(null), 0);
				break;
			case "calls":
				present(new CallLogActivity(), 0);
				break;
			case "archive":
				Bundle args = new Bundle();
				args.putInt("folderId", 1);
				present(new DialogsActivity(args), 0);
				break;
			case "unread":
				BellaFenAssistantOperations.openNextUnreadChat(new BellaFenAssistantOperations.Completion() {
					@Override
					public void onSuccess(String output) {
					}

					@Override
					public void onFailure(BellaFenAssistantOperations.FunctionFailure failure) {
					}
				});
				break;
			case "conversations":
				present(new AssistantConversationsSettings(), 0);
				break;
		}
	}

	/**
	 * With no name, paused media resumes if there is any. Otherwise the latest voice, music or
	 * round video in the chat on top is played.
	 */
	private static void playMedia(String name) {
		if (TextUtils.isEmpty(name)) {
			MessageObject playing = MediaController.getInstance().getPlayingMessageObject();
			if (playing != null && MediaController.getInstance().isMessagePaused()) {
				MediaController.getInstance().playMessage(playing);
				return;
			}
			playLatest(0);
			return;
		}
		resolveDialog(name, false, dialogId -> {
			if (dialogId == 0) {
				announce(LocaleController.formatString(R.string.appActionChatNotFound, name));
				return;
			}
			openDialog(dialogId, null);
			playLatest(0);
		});
	}

	/**
	 * Plays the first voice, music or round-video message in the order sortedLoadedMessages
	 * returns. A chat that is on top but has nothing playable keeps being polled, and only after
	 * 20 retries is "nothing to play" announced.
	 */
	private static void playLatest(int attempt) {
		BaseFragment fragment = LaunchActivity.getLastFragmentIncludeMainTabs();
		if (fragment instanceof ChatActivity && fragment.getParentActivity() != null) {
			ArrayList<MessageObject> messages = BellaFenAssistantOperations.sortedLoadedMessages((ChatActivity) fragment);
			for (MessageObject message : messages) {
				if (message.isVoice() || message.isMusic() || message.isRoundVideo()) {
					MediaController.getInstance().playMessage(message);
					return;
				}
			}
		}
		if (attempt >= 20) {
			announce(bellaFen.getString(R.string.appActionNothingToPlay));
			return;
		}
		AndroidUtilities.runOnUIThread(() -> playLatest(attempt + 1), 250);
	}

	/**
	 * An empty query answers 0 right away. Otherwise bestMatch runs once the dialogs are loaded,
	 * its id travels as a string and is parsed back, and unparsable output becomes 0. Every
	 * failure path reports 0 instead of skipping the callback.
	 */
	private static void resolveDialog(String query, boolean requireSend, DialogCallback callback) {
		if (TextUtils.isEmpty(query)) {
			callback.onDialog(0);
			return;
		}
		try {
			int account = BellaFenAssistantOperations.currentAccount();
			BellaFenAssistantOperations.withDialogsLoaded(account, () -> String.valueOf(bestMatch(account, query, requireSend)), new BellaFenAssistantOperations.Completion() {
				@Override
				public void onSuccess(String output) {
					long dialogId = 0;
					try {
						dialogId = Long.parseLong(output);
					} catch (Exception ignored) {
					}
					callback.onDialog(dialogId);
				}

				@Override
				public void onFailure(BellaFenAssistantOperations.FunctionFailure failure) {
					callback.onDialog(0);
				}
			});
		} catch (Exception error) {
			callback.onDialog(0);
		}
	}

	/**
	 * Scores are 4 for an exact title or username, 3 for a title prefix, 2 for a title substring
	 * and 1 for a username substring. The strict > keeps the earliest dialog on a tie, and 0 means
	 * nothing scored. Example: query "ann" against titles "anna" and "joanne" scores 3 and 2, so
	 * "anna" wins.
	 */
	private static long bestMatch(int account, String query, boolean requireSend) {
		query = BellaFenAssistantOperations.normalize(query);
		if (query.isEmpty()) {
			return 0;
		}
		long best = 0;
		int bestScore = 0;
		ArrayList<TLRPC.Dialog> dialogs = MessagesController.getInstance(account).getAllDialogs();
		for (int i = 0; i < dialogs.size(); i++) {
			long dialogId = dialogs.get(i).id;
			if (!BellaFenAssistantOperations.isSupportedDialog(dialogId)) {
				continue;
			}
			TLObject peer = BellaFenAssistantOperations.resolvePeer(account, dialogId);
			if (peer == null || (requireSend && !BellaFenAssistantOperations.canSend(account, dialogId, peer))) {
				continue;
			}
			String title = BellaFenAssistantOperations.normalize(DialogObject.getDialogTitle(peer));
			String username = BellaFenAssistantOperations.normalize(DialogObject.getPublicUsername(peer));
			int score = 0;
			// An empty username is guarded here, and an empty title cannot equal the query because
			// the query is non-empty at this point.
			if (title.equals(query) || (!username.isEmpty() && username.equals(query))) {
				score = 4;
			} else if (title.startsWith(query)) {
				score = 3;
			} else if (title.contains(query)) {
				score = 2;
			} else if (!username.isEmpty() && username.contains(query)) {
				score = 1;
			}
			if (score > bestScore) {
				bestScore = score;
				best = dialogId;
			}
		}
		return best;
	}

	/**
	 * Returns "" when the peer cannot be resolved, and the result is only used in announcements.
	 */
	private static String titleOf(long dialogId) {
		TLObject peer = BellaFenAssistantOperations.resolvePeer(UserConfig.selectedAccount, dialogId);
		return peer == null ? "" : DialogObject.getDialogTitle(peer);
	}

	private static void openDialog(long dialogId, String text) {
		Bundle args = new Bundle();
		if (DialogObject.isUserDialog(dialogId)) {
			args.putLong("user_id", dialogId);
		} else {
			// A non-user dialog id is the negated chat id. Example: dialog -123 gives chat_id 123.
			args.putLong("chat_id", -dialogId);
		}
		if (!TextUtils.isEmpty(text)) {
			args.putString("start_text", text);
		}
		present(new ChatActivity(args), 0);
	}

	/**
	 * Retries every 250 ms while there is no host with an activity or presentFragment refuses, and
	 * after 20 retries the fragment is dropped silently.
	 */
	private static void present(BaseFragment fragment, int attempt) {
		BaseFragment host = LaunchActivity.getLastFragmentIncludeMainTabs();
		if (host != null && host.getParentActivity() != null && host.presentFragment(fragment)) {
			return;
		}
		if (attempt >= 20) {
			return;
		}
		AndroidUtilities.runOnUIThread(() -> present(fragment, attempt + 1), 250);
	}

	private static void announce(String text) {
		if (!TextUtils.isEmpty(text)) {
			// The announcement is always posted with a 700 ms delay, even from the UI thread, so
			// it runs after the screens presented just before it.
			AndroidUtilities.runOnUIThread(() -> bellaFen.makeAccessibilityAnnouncement(text), 700);
		}
	}

	/**
	 * Returns true on the first value found as a substring, and false for an empty list.
	 */
	private static boolean contains(String text, String... values) {
		for (String value : values) {
			if (text.contains(value)) {
				return true;
			}
		}
		return false;
	}
}
