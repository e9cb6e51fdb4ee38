/*
 * Forwards AssistantChat events to its AssistantConversation. Progress text updates the pending
 * row, while answers and failures first clear waitingForAnswer, then rewrite the pending row, then
 * refresh the input bar.
 */
package ir.tordabex;

import android.text.TextUtils;

import ir.bellaFen;

import org.telegram.messenger.R;

class AssistantConversationListener implements AssistantChat.Listener {
    final AssistantConversation conversation;

    AssistantConversationListener(AssistantConversation conversation) {
        this.conversation = conversation;
    }

    @Override
    public void onPending(String text) {
        conversation.setPending(text);
    }

    @Override
    public void onAnswer(String text) {
        conversation.waitingForAnswer = false;
        conversation.showResolved(text);
        conversation.updateInputBar();
    }

    @Override
    public void onFailure(String text) {
        conversation.waitingForAnswer = false;
        String question = conversation.lastQuestion();
        // Retry asks the latest user question again; with no question there is no retry, so no
        // Retry item is offered.
        conversation.showFailed(text, bellaFen.getString(R.string.AssistantAsking), TextUtils.isEmpty(question) ? null : () -> conversation.ask(question));
        conversation.updateInputBar();
    }
}
