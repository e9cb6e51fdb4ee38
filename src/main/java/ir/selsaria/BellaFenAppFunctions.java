/*
 * Parses the parameters once, reads the fields several functions share, then switches on the
 * function name to exactly one BellaFenAssistantOperations call. Operations that finish later are
 * handed the completion adapter; operations that return their JSON at once have it passed to
 * completion.onSuccess by the switch itself. Failures take one of two routes. Unreadable
 * parameters call the caller's callback directly. Failures raised during dispatch go through the
 * same adapter as results, so the caller only ever sees Callback.
 */
package ir.selsaria;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app-function entry for the system's assistant. The platform AppFunctionService needs API 36,
 * so this takes the function name and its JSON parameters directly, runs the matching operation on
 * the calling thread, and hands back the operation's JSON or the failure's type (1 bad input or not
 * found, 2 no account, 3 blocked, 4 unexpected) and message. Missing limits and counts take their
 * maximum.
 */
public abstract class BellaFenAppFunctions {

	/**
	 * The type passed to onFailure uses the codes listed on the class. The message can be null
	 * when an unexpected exception carried none.
	 */
	public interface Callback {
		void onResult(String json);
		void onFailure(int type, String message);
	}

	/**
	 * The callback is called without a null check on every path, so the caller must supply one.
	 * Functions that answer synchronously have already reported by the time this returns.
	 */
	public static void execute(String name, String parameters, Callback callback) {
		// Bridges the operations' Completion to the caller's Callback by unwrapping a
		// FunctionFailure into its type and message.
		BellaFenAssistantOperations.Completion completion = new BellaFenAssistantOperations.Completion() {
			@Override
			public void onSuccess(String value) {
				callback.onResult(value);
			}

			@Override
			public void onFailure(BellaFenAssistantOperations.FunctionFailure failure) {
				callback.onFailure(failure.type, failure.getMessage());
			}
		};
		JSONObject p;
		try {
			// A null or blank string becomes {}, so a function without parameters runs with every
			// default. Any other text must parse as an object; for example "[1]" is reported as
			// type 1.
			p = new JSONObject(parameters == null || parameters.trim().isEmpty() ? "{}" : parameters);
		} catch (JSONException e) {
			// This is reported straight to the callback because no operation has been chosen yet.
			callback.onFailure(1, "parameters must be a JSON object");
			return;
		}
		try {
			// These three are read up front for every function and used only by those that take
			// them. A missing endpointValue reads as "", a missing messageId as 0, and a missing
			// limit as 50.
			String endpoint = p.optString("endpointValue");
			int limit = p.optInt("limit", 50);
			int messageId = p.optInt("messageId");
			// A null name is switched on as "", which matches no case and ends in the
			// unknown-function failure instead of a NullPointerException.
			switch (name == null ? "" : name) {
				case "searchChats":
					BellaFenAssistantOperations.searchChats(p.optString("query"), limit, completion);
					return;
				case "listUnreadChats":
					BellaFenAssistantOperations.listUnreadChats(limit, completion);
					return;
				case "getCurrentChat":
					// Takes no parameters and returns its JSON synchronously.
					completion.onSuccess(BellaFenAssistantOperations.getCurrentChat());
					return;
				case "openChat":
					BellaFenAssistantOperations.openChat(endpoint, messageId, completion);
					return;
				case "openNextUnreadChat":
					BellaFenAssistantOperations.openNextUnreadChat(completion);
					return;
				case "listMessages":
					completion.onSuccess(BellaFenAssistantOperations.listMessages(endpoint, p.optString("query"), limit));
					return;
				case "listUnreadMessages":
					completion.onSuccess(BellaFenAssistantOperations.listUnreadMessages(endpoint, limit));
					return;
				case "openOldestUnreadMessage":
					BellaFenAssistantOperations.openOldestUnreadMessage(endpoint, completion);
					return;
				case "openLatestUnreadMention":
					BellaFenAssistantOperations.openLatestUnreadMention(endpoint, completion);
					return;
				case "getMessageContext":
					completion.onSuccess(BellaFenAssistantOperations.getMessageContext(endpoint, messageId,
							p.optInt("beforeCount", 10), p.optInt("afterCount", 10)));
					return;
				case "listLinks":
					completion.onSuccess(BellaFenAssistantOperations.listLinks(endpoint, limit));
					return;
				case "copyMessageText":
					completion.onSuccess(BellaFenAssistantOperations.copyMessageText(endpoint, messageId));
					return;
				case "copySelectedMessagesText":
					completion.onSuccess(BellaFenAssistantOperations.copySelectedMessagesText(endpoint));
					return;
				case "listSelectedMessages":
					completion.onSuccess(BellaFenAssistantOperations.listSelectedMessages(endpoint));
					return;
				case "listMentionedMessages":
					completion.onSuccess(BellaFenAssistantOperations.listMentionedMessages(endpoint, limit));
					return;
				case "listMediaMessages":
					completion.onSuccess(BellaFenAssistantOperations.listMediaMessages(endpoint, limit));
					return;
				case "sendMessage":
					completion.onSuccess(BellaFenAssistantOperations.sendMessage(endpoint, p.optString("messageBody")));
					return;
				case "getMessageDetails":
					completion.onSuccess(BellaFenAssistantOperations.getMessageDetails(endpoint, messageId));
					return;
				case "replyToMessage":
					// The message replied to is read from replyToMessageId, not from the shared
					// messageId field.
					completion.onSuccess(BellaFenAssistantOperations.replyToMessage(endpoint,
							p.optInt("replyToMessageId"), p.optString("messageBody")));
					return;
				case "markChatRead":
					completion.onSuccess(BellaFenAssistantOperations.markChatRead(endpoint));
					return;
				case "downloadMessageMedia":
					completion.onSuccess(BellaFenAssistantOperations.downloadMessageMedia(endpoint, messageId));
					return;
				case "playMessageMedia":
					BellaFenAssistantOperations.playMessageMedia(endpoint, messageId, completion);
					return;
				case "pauseMediaPlayback":
					BellaFenAssistantOperations.pauseMediaPlayback(completion);
					return;
				case "getMediaPlaybackStatus":
					completion.onSuccess(BellaFenAssistantOperations.getMediaPlaybackStatus());
					return;
				case "resumeMediaPlayback":
					BellaFenAssistantOperations.resumeMediaPlayback(completion);
					return;
				case "stopMediaPlayback":
					BellaFenAssistantOperations.stopMediaPlayback(completion);
					return;
				case "seekMediaPlayback":
					// A missing positionSeconds or speedPercent reaches the operation as 0.
					BellaFenAssistantOperations.seekMediaPlayback(p.optInt("positionSeconds"), completion);
					return;
				case "setMediaPlaybackSpeed":
					BellaFenAssistantOperations.setMediaPlaybackSpeed(p.optInt("speedPercent"), completion);
					return;
				case "selectMessage":
					BellaFenAssistantOperations.selectMessage(endpoint, messageId, completion);
					return;
				case "deselectMessage":
					BellaFenAssistantOperations.deselectMessage(endpoint, messageId, completion);
					return;
				case "clearMessageSelection":
					completion.onSuccess(BellaFenAssistantOperations.clearMessageSelection(endpoint));
					return;
				case "forwardSelectedMessages":
					// Without withoutQuote, optBoolean gives false.
					completion.onSuccess(BellaFenAssistantOperations.forwardSelectedMessages(endpoint, p.optBoolean("withoutQuote")));
					return;
				case "saveSelectedMessages":
					// Unlike forwarding, saving takes no endpoint.
					completion.onSuccess(BellaFenAssistantOperations.saveSelectedMessages(p.optBoolean("withoutQuote")));
					return;
				default:
					completion.onFailure(BellaFenAssistantOperations.failure(1, "Unknown function " + name));
			}
		} catch (BellaFenAssistantOperations.FunctionFailure e) {
			// A FunctionFailure thrown by a synchronous operation keeps its own type, for example
			// 2 or 3.
			completion.onFailure(e);
		} catch (Exception e) {
			// Any other exception is reported as type 4 with its message.
			completion.onFailure(BellaFenAssistantOperations.failure(4, e.getMessage()));
		}
	}
}
