/*
 * Host stand-in: the messaging app's sender. A sent or forwarded message goes straight into the
 * in-memory dialog (MessagesController), which posts didReceiveNewMessages and dialogsNeedReload.
 */
package org.telegram.messenger;

import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;

import java.util.ArrayList;
import java.util.HashMap;

public class SendMessagesHelper {

    public static class SendMessageParams {
        public String message;
        public long peer;
        public MessageObject replyToMsg;
        public ArrayList<TLRPC.MessageEntity> entities;

        public static SendMessageParams of(String string, long dialogId) {
            return of(string, dialogId, null, null, null, true, null, null, null, true, 0, 0, null, false);
        }

        /**
         * Only the text, dialog, reply target and entities are kept; the reply top message, web
         * page, link search, reply markup, params, notify flag, schedule date, mode, animation
         * data and sticker-order flag are ignored, so a scheduled or silent send is added at once
         * like a plain one.
         */
        public static SendMessageParams of(String string, long dialogId, MessageObject replyToMsg, MessageObject replyToTopMsg, TLRPC.WebPage webPage, boolean searchLinks, ArrayList<TLRPC.MessageEntity> entities, TLObject replyMarkup, HashMap<String, String> params, boolean notify, int scheduleDate, int mode, Object sendAnimationData, boolean updateStickersOrder) {
            SendMessageParams p = new SendMessageParams();
            p.message = string;
            p.peer = dialogId;
            p.replyToMsg = replyToMsg;
            p.entities = entities;
            return p;
        }
    }

    private static final SendMessagesHelper[] Instance = new SendMessagesHelper[UserConfig.MAX_ACCOUNT_COUNT];

    private final int currentAccount;

    public static SendMessagesHelper getInstance(int num) {
        synchronized (Instance) {
            if (Instance[num] == null) {
                Instance[num] = new SendMessagesHelper(num);
            }
            return Instance[num];
        }
    }

    private SendMessagesHelper(int account) {
        currentAccount = account;
    }

    public void sendMessage(SendMessageParams sendMessageParams) {
        if (sendMessageParams == null || sendMessageParams.message == null || sendMessageParams.message.trim().isEmpty()) {
            return;
        }
        TLRPC.Message message = newMessage(sendMessageParams.peer);
        message.message = sendMessageParams.message;
        if (sendMessageParams.entities != null) {
            message.entities = sendMessageParams.entities;
        }
        if (sendMessageParams.replyToMsg != null) {
            message.reply_to = new TLRPC.TL_messageReplyHeader();
            message.reply_to.reply_to_msg_id = sendMessageParams.replyToMsg.getId();
        }
        ArrayList<MessageObject> messages = new ArrayList<>();
        messages.add(new MessageObject(currentAccount, message, true));
        MessagesController.getInstance(currentAccount).addMessages(sendMessageParams.peer, messages, true);
    }

    /**
     * Forwards messages to a dialog; withoutQuote sends them as new messages of one's own,
     * otherwise each keeps a forward header naming its original sender. Returns the count sent.
     */
    public int forwardMessages(ArrayList<MessageObject> messages, long peer, boolean withoutQuote) {
        ArrayList<MessageObject> sent = new ArrayList<>();
        for (MessageObject original : messages) {
            if (original == null || !original.canForwardMessage()) {
                continue;
            }
            TLRPC.Message message = newMessage(peer);
            message.message = original.messageOwner.message;
            message.media = original.messageOwner.media;
            message.entities = original.messageOwner.entities;
            if (!withoutQuote) {
                message.fwd_from = new TLRPC.MessageFwdHeader();
                message.fwd_from.from_id = original.messageOwner.fwd_from != null ? original.messageOwner.fwd_from.from_id : original.messageOwner.from_id;
                message.fwd_from.date = original.messageOwner.date;
            }
            sent.add(new MessageObject(currentAccount, message, true));
        }
        MessagesController.getInstance(currentAccount).addMessages(peer, sent, true);
        return sent.size();
    }

    private TLRPC.Message newMessage(long peer) {
        MessagesController controller = MessagesController.getInstance(currentAccount);
        TLRPC.TL_message message = new TLRPC.TL_message();
        message.id = controller.getNewMessageId();
        message.dialog_id = peer;
        message.date = (int) (System.currentTimeMillis() / 1000);
        message.out = true;
        message.unread = true;
        message.from_id = new TLRPC.TL_peerUser();
        message.from_id.user_id = UserConfig.getInstance(currentAccount).getClientUserId();
        if (DialogObject.isChatDialog(peer)) {
            TLRPC.Chat chat = controller.getChat(-peer);
            message.peer_id = chat instanceof TLRPC.TL_chat ? new TLRPC.TL_peerChat() : new TLRPC.TL_peerChannel();
            message.peer_id.chat_id = message.peer_id instanceof TLRPC.TL_peerChat ? -peer : 0;
            message.peer_id.channel_id = message.peer_id instanceof TLRPC.TL_peerChannel ? -peer : 0;
        } else {
            message.peer_id = new TLRPC.TL_peerUser();
            message.peer_id.user_id = DialogObject.isUserDialog(peer) ? peer : 0;
        }
        return message;
    }
}
