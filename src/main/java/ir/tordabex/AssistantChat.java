/*
 * Holds one assistant conversation: its AI scope, an optional image reference, the source text
 * sent as context, the ChatTurn history and the Record persisted through
 * AssistantConversationStore. Factories build a chat for an image, a voice transcript, text or a
 * message, and restore rebuilds one from a stored record. send allows one request at a time. It
 * marks the chat pending, saves the pending question, registers the chat in WAITING and calls
 * AssistantBridge.ask. The callback grows the history, stores the reply through remember and hands
 * it to whichever Listener is attached, so a screen can detach and later reattach to a running
 * request.
 */
package ir.tordabex;

import android.text.TextUtils;

import ir.bellaFen;
import ir.bellafen.assistant.api.ChatTurn;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.Theme;

public final class AssistantChat {

    /**
     * Chats with a request in flight, keyed by record id; every access synchronizes on the map
     * itself.
     */
    private static final Map<String, AssistantChat> WAITING = new HashMap<>();

    private final AssistantBridge.AiScope scope;
    private final AssistantBridge.ImageRef image;
    /**
     * Context sent to the model: restored context entries, successful question and answer pairs,
     * and replies passed to recordAnswer.
     */
    private final List history = new ArrayList();
    /**
     * Source text with headings, as sent to the model; the record keeps the same text without
     * headings.
     */
    private String sourceText;
    private final Theme.ResourcesProvider resourcesProvider;
    private final AssistantConversationStore.Record record;

    private Listener listener;
    private boolean pending;
    private boolean deleted;
    private String pendingQuestion;

    public interface Listener {
        void onPending(String status);

        void onAnswer(String answer);

        void onFailure(String message);
    }

    private AssistantChat(AssistantBridge.AiScope scope, AssistantBridge.ImageRef image, String sourceText, AssistantConversationStore.Record record, Theme.ResourcesProvider resourcesProvider) {
        this.scope = scope;
        this.image = image;
        this.sourceText = sourceText;
        this.record = record;
        this.resourcesProvider = resourcesProvider;
    }

    public static AssistantChat forImage(File file, Theme.ResourcesProvider resourcesProvider) {
        AssistantConversationStore.Record record = new AssistantConversationStore.Record(newId(), false);
        record.mediaPath = file == null ? null : file.getAbsolutePath();
        return new AssistantChat(AssistantBridge.AiScope.DESCRIBE, file == null ? null : new AssistantBridge.ImageRef(file), null, record, resourcesProvider);
    }

    public static AssistantChat forVoice(File file, String transcript, Theme.ResourcesProvider resourcesProvider) {
        AssistantConversationStore.Record record = new AssistantConversationStore.Record(newId(), true);
        record.mediaPath = file == null ? null : file.getAbsolutePath();
        record.sourceText = transcript;
        return new AssistantChat(AssistantBridge.AiScope.VOICE, null, heading(R.string.AssistantAskTranscriptHeading, transcript), record, resourcesProvider);
    }

    public static AssistantChat forText(String text, Theme.ResourcesProvider resourcesProvider) {
        AssistantConversationStore.Record record = new AssistantConversationStore.Record(newId(), false);
        record.sourceText = text;
        return new AssistantChat(AssistantBridge.AiScope.TEXT, null, heading(R.string.AssistantAskSubjectHeading, text), record, resourcesProvider);
    }

    /**
     * The record counts as voice only when there is no image file but there is a voice file. Its
     * media path is the image if present, else the voice file. The kind goes into mediaLabel,
     * which findByMedia uses to keep these records apart from plain descriptions.
     */
    public static AssistantChat forMessage(File imageFile, File voiceFile, String text, String kind, Theme.ResourcesProvider resourcesProvider) {
        File file = imageFile != null ? imageFile : voiceFile;
        AssistantConversationStore.Record record = new AssistantConversationStore.Record(newId(), imageFile == null && voiceFile != null);
        record.mediaPath = file == null ? null : file.getAbsolutePath();
        record.mediaLabel = kind;
        record.sourceText = text;
        return new AssistantChat(AssistantBridge.AiScope.ASK, imageFile == null ? null : new AssistantBridge.ImageRef(imageFile), heading(R.string.AssistantAskSubjectHeading, text), record, resourcesProvider);
    }

    private static String heading(int label, String text) {
        // Empty text, null included, is returned unchanged, so a chat without text has an empty
        // source and isAvailable then depends on the image.
        if (TextUtils.isEmpty(text)) return text;
        return bellaFen.getString(label) + "\n" + text;
    }

    public static AssistantChat restore(AssistantConversationStore.Record record, Theme.ResourcesProvider resourcesProvider) {
        if (record == null) return null;
        // While a request for this id is in flight the running chat itself is returned, so its
        // pending state and answer reach the new screen.
        AssistantChat running = waiting(record.id);
        if (running != null) return running;
        File file = TextUtils.isEmpty(record.mediaPath) ? null : new File(record.mediaPath);
        // Voice records get the VOICE scope and the transcript heading; all others get DESCRIBE
        // and the subject heading. An image reference is made only for a non-voice record whose
        // file still exists.
        boolean image = !record.voice && file != null && file.exists();
        AssistantChat chat = new AssistantChat(record.voice ? AssistantBridge.AiScope.VOICE : AssistantBridge.AiScope.DESCRIBE, image ? new AssistantBridge.ImageRef(file) : null, heading(record.voice ? R.string.AssistantAskTranscriptHeading : R.string.AssistantAskSubjectHeading, record.sourceText), record, resourcesProvider);
        // Only entries stored with context set refill the history, so failure messages, which
        // deliverFailure stores without it, are never sent back to the model.
        for (AssistantConversationStore.Entry entry : record.messages)
            if (entry.context)
                chat.history.add(new ChatTurn(entry.fromUser, entry.text));
        return chat;
    }

    private static String newId() {
        // Millisecond time and a random value below 65536, both in base 36, so the id holds only
        // digits and lowercase letters and passes fileFor's pattern; e.g. 1000 ms and random 35
        // give "rs" and "z", so "rsz".
        return Long.toString(System.currentTimeMillis(), 36) + Integer.toString((int) (Math.random() * 65536), 36);
    }

    public AssistantConversationStore.Record getRecord() {
        return record;
    }

    public void remember(boolean fromUser, String text, boolean context) {
        // Skips empty text and any entry repeating the last entry's sender and text; the store
        // writes only once the record holds at least one message.
        if (record == null || TextUtils.isEmpty(text)) return;
        if (!record.messages.isEmpty()) {
            AssistantConversationStore.Entry last = record.messages.get(record.messages.size() - 1);
            if (last.fromUser == fromUser && TextUtils.equals(last.text, text)) return;
        }
        record.messages.add(new AssistantConversationStore.Entry(fromUser, text, context));
        AssistantConversationStore.save(record);
    }

    public void setTitle(String title) {
        if (record == null || TextUtils.isEmpty(title)) return;
        record.title = title;
        AssistantConversationStore.save(record);
    }

    public void appendSource(int label, String text) {
        if (TextUtils.isEmpty(text)) return;
        String section = heading(label, text);
        // The chat's copy gets the headed section and the record's copy the raw text, both after a
        // blank line. For example, a subject heading with "hi" plus transcript "yo" becomes the
        // subject heading and "hi", a blank line, then the transcript heading and "yo". The record
        // then holds "hi", a blank line and "yo".
        sourceText = TextUtils.isEmpty(sourceText) ? section : sourceText + "\n\n" + section;
        if (record != null) {
            record.sourceText = TextUtils.isEmpty(record.sourceText) ? text : record.sourceText + "\n\n" + text;
            AssistantConversationStore.save(record);
        }
    }

    public void close() {
        AssistantBridge.endConversation(image);
    }

    public boolean isAvailable() {
        // Needs the accessibility option, the bridge supporting asks in this scope, and something
        // to ask about: an image or non-empty source text.
        return bellaFen.getOption(bellaFen.bellaFenAccessibility) && AssistantBridge.isAskAvailable(scope) && (image != null || !TextUtils.isEmpty(sourceText));
    }

    public void recordAnswer(String answer) {
        if (!TextUtils.isEmpty(answer)) history.add(new ChatTurn(false, answer));
    }

    public static AssistantChat waiting(String id) {
        if (TextUtils.isEmpty(id)) return null;
        synchronized (WAITING) {
            return WAITING.get(id);
        }
    }

    public boolean isPending() {
        return pending;
    }

    public void attach(Listener listener) {
        this.listener = listener;
    }

    public void detach(Listener listener) {
        if (this.listener == listener) this.listener = null;
    }

    public void markDeleted() {
        // The in-flight callback still arrives later, but it stops at the deleted check after
        // clearing the pending state.
        deleted = true;
        listener = null;
        forget();
    }

    public void send(String question) {
        // An empty question, or any question while one is pending, is dropped.
        if (TextUtils.isEmpty(question) || pending) return;
        if (!isAvailable()) {
            deliverFailure(bellaFen.getString(R.string.AssistantSummaryNotConfigured));
            return;
        }
        pending = true;
        pendingQuestion = question;
        // The question is saved before the request so the stored record shows what is awaiting an
        // answer; registering in WAITING lets restore find this instance until finishPending
        // removes it.
        if (record != null) {
            record.pendingQuestion = question;
            AssistantConversationStore.save(record);
        }
        synchronized (WAITING) {
            if (record != null) WAITING.put(record.id, this);
        }
        if (listener != null) listener.onPending(bellaFen.getString(R.string.AssistantAsking));
        AssistantBridge.ask(scope, image, sourceText, history, question, new AssistantBridge.SummaryCallback() {
            @Override
            public void onSummary(String answer) {
                // An empty answer becomes the ask-failed message through failure(1, null), and a
                // reply the bridge judges a safety verdict becomes the model-not-assistant
                // message; neither touches the history.
                if (TextUtils.isEmpty(answer)) {
                    deliverFailure(failure(1, null));
                } else if (AssistantBridge.looksLikeSafetyVerdict(answer)) {
                    deliverFailure(bellaFen.getString(R.string.AssistantModelNotAssistant));
                } else {
                    // History grows only on success and as a question-and-answer pair, so failed
                    // questions never become context.
                    history.add(new ChatTurn(true, question));
                    history.add(new ChatTurn(false, answer));
                    deliverAnswer(answer);
                }
            }

            @Override
            public void onError(int code, String detail) {
                deliverFailure(failure(code, detail));
            }
        });
    }

    private void deliverAnswer(String answer) {
        // finishPending runs before the deleted check so even a deleted chat leaves WAITING.
        finishPending();
        if (deleted) return;
        // Stored with context set so restore puts the answer back into the history.
        remember(false, answer, true);
        if (listener != null) listener.onAnswer(answer);
    }

    private void deliverFailure(String message) {
        finishPending();
        if (deleted) return;
        // Stored with context off: the failure shows in the saved transcript but is not sent to
        // the model after restore.
        remember(false, message, false);
        if (listener != null) listener.onFailure(message);
    }

    private void finishPending() {
        pending = false;
        pendingQuestion = null;
        if (record != null) record.pendingQuestion = null;
        forget();
    }

    private void forget() {
        synchronized (WAITING) {
            if (record != null) WAITING.remove(record.id);
        }
    }

    private static String failure(int code, String detail) {
        // Code 13 gets the not-configured message; other codes get the ask-failed message plus the
        // detail, or with its trailing colon dropped when there is no detail.
        if (code == 13) return bellaFen.getString(R.string.AssistantSummaryNotConfigured);
        String message = bellaFen.getString(R.string.AssistantAskFailed);
        if (!TextUtils.isEmpty(detail)) return message + " " + detail;
        return message.endsWith(":") ? message.substring(0, message.length() - 1) : message;
    }
}
