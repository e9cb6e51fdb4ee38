/*
 * Lets a user ask the assistant about a chat message. ask checks the feature gate and builds a
 * one-string description of the message. If the message carries an image or sound, it first gets
 * the file through AssistantOcr. open then creates an AssistantChat and an AssistantConversation
 * screen and posts the description as the source message. For sound it also starts a
 * transcription, and the result is appended to the chat's source text so later questions carry it.
 */
package ir.tordabex;

import android.app.Activity;
import android.text.TextUtils;
import android.widget.Toast;

import ir.bellaFen;

import java.io.File;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.FileLoader;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.R;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.Theme;

public abstract class AssistantAsk {

    /**
     * All three must hold: the bellaFenAccessibility option, the bridge being available, and
     * ask-messages being configured.
     */
    public static boolean isEnabled() {
        return bellaFen.getOption(bellaFen.bellaFenAccessibility) && AssistantBridge.isAvailable()
                && AssistantBridge.isAskMessagesConfigured();
    }

    /**
     * A message qualifies only when describe yields non-empty text, so a message with no kind,
     * date, body or file name is not offered.
     */
    public static boolean supports(MessageObject messageObject) {
        if (messageObject == null || messageObject.messageOwner == null) return false;
        return !TextUtils.isEmpty(describe(messageObject));
    }

    public static void ask(Activity activity, int account, MessageObject messageObject, Theme.ResourcesProvider resourcesProvider) {
        if (activity == null || messageObject == null || !isEnabled()) return;
        String text = describe(messageObject);
        if (TextUtils.isEmpty(text)) return;
        // With an attachment the conversation opens only from the callback, using the file that
        // AssistantOcr.ensureFile hands over; otherwise it opens at once with no file.
        if (hasAttachment(messageObject))
            AssistantOcr.ensureFile(activity, account, messageObject, resourcesProvider, file -> open(activity, resourcesProvider, messageObject, text, file));
        else
            open(activity, resourcesProvider, messageObject, text, null);
    }

    private static boolean hasAttachment(MessageObject messageObject) {
        return AssistantOcr.supports(messageObject) || hasSound(messageObject);
    }

    private static boolean hasSound(MessageObject messageObject) {
        // Because && binds tighter than ||, a plain document counts as sound only when
        // isAudioDocument matches its MIME type; voice, round video, music and video count
        // outright.
        return messageObject != null && (messageObject.isVoice() || messageObject.isRoundVideo() || messageObject.isMusic() || messageObject.isVideo() || messageObject.isDocument() && isAudioDocument(messageObject));
    }

    private static boolean isAudioDocument(MessageObject messageObject) {
        TLRPC.Document document = messageObject.getDocument();
        String mimeType = document == null ? null : document.mime_type;
        // Both prefixes match, e.g. "audio/ogg" or "video/mp4"; a null document or MIME type does
        // not.
        return mimeType != null && (mimeType.startsWith("audio/") || mimeType.startsWith("video/"));
    }

    private static void open(Activity activity, Theme.ResourcesProvider resourcesProvider, MessageObject messageObject, String text, File file) {
        // An image takes priority: a file that suits AssistantOcr is passed only as the image and
        // never as voice, so forMessage gets at most one of the two files.
        boolean image = file != null && AssistantOcr.supports(messageObject);
        boolean voice = file != null && !image && hasSound(messageObject);
        AssistantChat chat = AssistantChat.forMessage(image ? file : null, voice ? file : null, text, kind(messageObject), resourcesProvider);
        AssistantConversation screen = AssistantConversation.open(activity, chat, bellaFen.getString(R.string.AssistantAskMessage));
        // A null screen means the conversation could not be opened; the error is announced and
        // nothing else runs.
        if (screen == null) {
            announce(activity, bellaFen.getString(R.string.AssistantError));
            return;
        }
        screen.addSourceMessage(text);
        // Only voice files are transcribed here; an image reaches the model through the chat's
        // image reference instead.
        if (voice) transcribe(screen, chat, file);
    }

    private static void transcribe(AssistantConversation screen, AssistantChat chat, File file) {
        // The pending status stays visible until the transcript or an error arrives; the retry
        // handed to failPending calls this method again with the same screen, chat and file.
        screen.setPending(bellaFen.getString(R.string.AssistantTranscribing));
        AssistantBridge.transcribeWithAi(file, AssistantBridge.AiScope.ASK, new AssistantBridge.SummaryCallback() {
            @Override
            public void onSummary(String summary) {
                // Results that arrive after the screen has closed are dropped. The transcript is
                // appended to the chat's source so every later question carries it.
                if (!screen.isOpen()) return;
                chat.appendSource(R.string.AssistantAskTranscriptHeading, summary);
                screen.resolvePending(summary, false);
            }

            @Override
            public void onError(int code, String detail) {
                if (!screen.isOpen()) return;
                screen.failPending(failure(code, detail), bellaFen.getString(R.string.AssistantTranscribing), () -> transcribe(screen, chat, file));
            }
        });
    }

    /**
     * Appends the detail after a space; without a detail it drops a trailing colon, e.g. "Failed:"
     * becomes "Failed".
     */
    private static String failure(int code, String detail) {
        String message = bellaFen.getString(R.string.AssistantSummaryFailed);
        if (!TextUtils.isEmpty(detail)) return message + " " + detail;
        return message.endsWith(":") ? message.substring(0, message.length() - 1) : message;
    }

    /**
     * Joins kind and date with a comma and space, then adds the text after a colon and line break.
     * For example, kind K, date D and text T give K, D, a colon, a line break and T. With only
     * text the result is just T, and with no text it ends at "K, D".
     */
    private static String describe(MessageObject messageObject) {
        StringBuilder builder = new StringBuilder();
        String kind = kind(messageObject);
        if (!TextUtils.isEmpty(kind)) builder.append(kind);
        String when = when(messageObject);
        if (!TextUtils.isEmpty(when)) builder.append(builder.length() > 0 ? ", " : "").append(when);
        String text = text(messageObject);
        if (!TextUtils.isEmpty(text)) {
            if (builder.length() > 0) builder.append(":\n");
            builder.append(text);
        }
        return builder.toString().trim();
    }

    private static String kind(MessageObject messageObject) {
        try {
            String kind = bellaFen.getAccessibilityMessageText(messageObject);
            // The accessibility text is kept only when it differs from the trimmed message text,
            // so the body is not repeated; any exception yields an empty kind.
            if (!TextUtils.isEmpty(kind) && !kind.trim().equals(text(messageObject).trim())) return kind;
        } catch (Exception ignored) {
        }
        return "";
    }

    private static String when(MessageObject messageObject) {
        try {
            return LocaleController.formatDateAudio(messageObject.messageOwner.date, true);
        } catch (Exception ignored) {
            return "";
        }
    }

    private static String text(MessageObject messageObject) {
        // Falls back to the document's file name when there is no message body, and to an empty
        // string when neither exists.
        if (!TextUtils.isEmpty(messageObject.messageOwner.message)) return messageObject.messageOwner.message;
        TLRPC.Document document = messageObject.getDocument();
        String fileName = document == null ? null : FileLoader.getDocumentFileName(document);
        return TextUtils.isEmpty(fileName) ? "" : fileName;
    }

    private static void announce(Activity activity, String text) {
        if (TextUtils.isEmpty(text)) return;
        // The text is both announced for accessibility and shown as a short toast; a failing toast
        // is ignored.
        bellaFen.makeAccessibilityAnnouncement(text);
        try {
            Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
        } catch (Exception ignored) {
        }
        AndroidUtilities.cancelRunOnUIThread(() -> {});
    }
}
