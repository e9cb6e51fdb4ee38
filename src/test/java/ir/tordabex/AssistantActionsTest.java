/*
 * Exercises the assistant features reached from a chat message's menu (text extraction, image
 * description, voice transcription and summary, text summary, asking about a message) plus the
 * conversation screen and AssistantConversationStore, which keeps conversations as JSON files.
 * start() resets menu and process state, installs the assistant package through Device, enables
 * each AI setting with a shared key and accessibility, and launches the app through
 * MessageMenuTest. The interface tests drive it by tapping visible text and reading screen lines,
 * toasts and the clipboard. The store tests skip start() and call save, list, findByMedia and
 * findByText directly on records built by record(). The last test checks each feature's supports()
 * against several kinds of message.
 */
package ir.tordabex;

import static ir.tordabex.MessageMenuTest.click;
import static ir.tordabex.MessageMenuTest.clipboard;
import static ir.tordabex.MessageMenuTest.message;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;

import ir.bellaFen;
import ir.bellaFenPrompts;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.telegram.messenger.ImageLoader;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.R;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.LaunchActivity;
import org.telegram.ui.PhotoViewer;

import stubs.device.Device;

/** The assistant actions from the chat's menu and the conversation screen, through the assistant app stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AssistantActionsTest {

    /**
     * Replaced when the conversation test starts the app again after a new process.
     */
    private LaunchActivity activity;

    /** A new process with the assistant installed and every AI feature set up; the app started. */
    private void start() throws Exception {
        // Menu enables and orders are reset and a new process begins before the assistant is
        // installed, so nothing set by an earlier test carries over.
        MessageMenuTest.accessibility(true);
        bellaFen.resetMenuEnableAndOrders();
        AssistantBridgeTest.newProcess();
        ImageLoader.getInstance().checkMediaPaths();
        Device.mediaPlayer();
        Device.installAssistant(AssistantBridgeTest.SERVER_APK);
        Device.idle();
        AssistantBridge.hasOcrLanguage();
        AssistantBridge.setApiKey(AssistantBridge.AiScope.SHARED, "key-1");
        AssistantBridge.setDescribeWithVlmEnabled(true);
        AssistantBridge.setSummarizeWithVlmEnabled(true);
        AssistantBridge.setSummarizeTextEnabled(true);
        AssistantBridge.setAskMessagesEnabled(true);
        // Enabled on the shadow manager so announcements are recorded for spoken().
        shadowOf((AccessibilityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACCESSIBILITY_SERVICE)).setEnabled(true);
        activity = MessageMenuTest.start();
    }

    private void tap(String text) {
        click(activity, text, false);
    }

    private void menu(String message, String option) {
        // The message is clicked with the flag set, which opens its menu, then the option is
        // tapped there.
        click(activity, message, true);
        tap(option);
    }

    private boolean shows(String part) {
        // Matches anywhere in a line, not only at its start.
        return Device.screen(activity).stream().anyMatch(line -> line.contains(part));
    }

    private static List<String> spoken() {
        AccessibilityManager am = (AccessibilityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACCESSIBILITY_SERVICE);
        List<String> texts = new ArrayList<>();
        for (AccessibilityEvent event : shadowOf(am).getSentAccessibilityEvents()) {
            // Uses the whole text list's string form, which carries list brackets, so callers must
            // match with contains.
            if (event.getEventType() == AccessibilityEvent.TYPE_ANNOUNCEMENT) texts.add(event.getText().toString());
        }
        return texts;
    }

    @Test
    public void actionsFromTheMessageMenuShowTheirResults() throws Exception {
        start();
        tap("Ben Ortiz");
        // "Great" is the photo in Ben's chat; the extracted text is shown and Copy puts exactly
        // that text on the clipboard.
        menu("Great", "Extract text");
        assertTrue(shows("eng text, 8% of a 160×120 image, white on red"));
        tap(activity.getString(R.string.Copy));
        assertEquals("eng text, 8% of a 160×120 image, white on red", clipboard());

        menu("Great", "Describe image");
        assertTrue(shows("Detected: landscape, red, white"));
        assertTrue(shows("A landscape image of 160×120 pixels, mostly red (#D32F2F) with white."));
        activity.onBackPressed();
        Device.idle();

        // The first voice transcription asks to download a voice model; after Download the
        // transcript appears.
        menu("Audio", "Voice to text");
        assertTrue(shows("Download voice model"));
        tap(activity.getString(R.string.Download));
        assertTrue(shows("(fas) 40.0 seconds of speech"));
        tap(activity.getString(R.string.Close));
        // The model downloaded above is reused, so the summary shows with no download prompt.
        menu("Audio", "Summarize voice");
        assertTrue(shows("(fas) 40.0 seconds of speech [1 of 1 sentences]"));
        // Two backs close the summary and then the chat, so Chloe's chat can be opened from the
        // list.
        activity.onBackPressed();
        activity.onBackPressed();
        Device.idle();

        tap("Chloe Park");
        menu("Here is the summary", "Summarize text");
        assertTrue(shows("to write a short guide for the settings search. [2 of 3 sentences]"));
        activity.onBackPressed();
        Device.idle();
        menu("Thanks Chloe", "Ask about message");
        assertTrue(shows("Thanks Chloe, I will read it tonight."));
        assertTrue(shows("(hint: " + activity.getString(R.string.AssistantAskHint) + ")"));
    }

    @Test
    public void failuresShowWhatTheirCodeMeans() throws Exception {
        start();
        // A 40×30 PNG erased to opaque white holds no text, so extraction ends with the no-text
        // toast.
        File blank = new File(RuntimeEnvironment.getApplication().getCacheDir(), "blank.png");
        Bitmap white = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        white.eraseColor(0xFFFFFFFF);
        try (FileOutputStream out = new FileOutputStream(blank)) {
            white.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        AssistantOcr.extract(activity, blank, null);
        Device.idle();
        assertEquals(activity.getString(R.string.AssistantNoText), ShadowToast.getTextOfLatestToast());
        // With only "deu" available, extracting from the photo reports a missing OCR language
        // instead.
        AssistantBridge.setLanguages("deu");
        AssistantOcr.extract(activity, AssistantBridgeTest.PHOTO, null);
        Device.idle();
        assertEquals(activity.getString(R.string.AssistantOcrLanguageMissing), ShadowToast.getTextOfLatestToast());

        AssistantAsk.ask(activity, 0, message(1002, "Thanks Chloe"), null);
        Device.idle();
        // The setting is turned off after the ask screen opened, showing that sending checks it
        // again and shows the not-configured text.
        AssistantBridge.setAskMessagesEnabled(false);
        Device.field(activity).setText("When?");
        tap(activity.getString(R.string.AssistantAskSend));
        assertTrue(shows(activity.getString(R.string.AssistantSummaryNotConfigured)));
    }

    @Test
    public void conversationAnswersKeepsPromptsAndReopensAfterARestart() throws Exception {
        start();
        tap("Chloe Park");
        menu("Here is the summary", "Ask about message");
        // A prompt is added, then "List the main points." is removed with a long press and Delete,
        // and the saved one is chosen before sending.
        tap(activity.getString(R.string.savedPrompts));
        tap(activity.getString(R.string.savedPromptsAdd));
        Device.field(activity).setText("When is the launch?");
        tap(activity.getString(R.string.Save));
        assertTrue(bellaFenPrompts.get().contains("When is the launch?"));
        tap(activity.getString(R.string.savedPrompts));
        click(activity, "List the main points.", true);
        tap(activity.getString(R.string.Delete));
        assertFalse(bellaFenPrompts.get().contains("List the main points."));
        tap(activity.getString(R.string.savedPrompts));
        tap("When is the launch?");
        tap(activity.getString(R.string.AssistantAskSend));
        String answer = "You asked \"When is the launch?\" about 294 characters of text; question 1, 0 earlier turns.";
        assertTrue(shows(answer));
        // The same answer is also announced for accessibility, not only shown.
        assertTrue(spoken().stream().anyMatch(text -> text.contains(answer)));

        // With the assistant removed the question fails; tapping the failure row offers Retry,
        // which works once the package is back.
        Device.uninstallAssistant();
        Device.idle();
        Device.field(activity).setText("Who writes the guide?");
        tap(activity.getString(R.string.AssistantAskSend));
        tap("Could not get an answer");
        Device.installAssistant(AssistantBridgeTest.SERVER_APK);
        Device.idle();
        tap(activity.getString(R.string.AssistantRetry));
        String retried = "(eng, openrouter/free) You asked \"Who writes the guide?\"";
        tap(retried);
        tap(activity.getString(R.string.Copy));
        // The retried answer counts the first question and its answer as two earlier turns.
        assertTrue(clipboard().startsWith(retried) && clipboard().endsWith("2 earlier turns."));
        tap(retried);
        // Copy all joins every turn as "You:" and "Assistant:" blocks separated by blank lines.
        tap(activity.getString(R.string.AssistantCopyAll));
        assertTrue(clipboard().contains("You: When is the launch?\n\nAssistant: (eng, "));

        // A new process and a fresh activity show the conversation is read back from the store and
        // reopened from the settings list.
        AssistantBridgeTest.newProcess();
        activity = MessageMenuTest.start();
        tap(activity.getString(R.string.Settings));
        tap(activity.getString(R.string.bellaFenSettings));
        tap(activity.getString(R.string.bellaFenAssistants));
        tap(activity.getString(R.string.AssistantAi));
        tap(activity.getString(R.string.AssistantConversations));
        tap(activity.getString(R.string.AttachPhoto));
        assertTrue(shows("You asked \"Who writes the guide?\""));
        tap(activity.getString(R.string.Delete));
        tap(activity.getString(R.string.Delete));
        // Deleting from the reopened conversation removes it from the store and leaves the
        // empty-list text.
        assertTrue(AssistantConversationStore.list().isEmpty());
        assertTrue(shows(activity.getString(R.string.AssistantNoConversations)));

        // The count array comes from the freshly installed package; the saved photo record is then
        // reopened with accessibility off, and slot 19 must show exactly one call.
        int[] calls = AssistantBridgeTest.counted(Device.installAssistant(AssistantBridgeTest.SERVER_APK));
        record("off", false, AssistantBridgeTest.PHOTO.getAbsolutePath(), null);
        activity.onBackPressed();
        Device.idle();
        tap(activity.getString(R.string.AssistantConversations));
        MessageMenuTest.accessibility(false);
        tap(activity.getString(R.string.AttachPhoto));
        assertEquals(1, calls[19]);
    }

    @Test
    public void mediaRowPlaysTheVoiceNoteOrOpensTheImage() throws Exception {
        start();
        tap("Ben Ortiz");
        menu("Great", "Describe image");
        // Tapping the media row of a described image opens it in PhotoViewer.
        tap("You, " + activity.getString(R.string.AttachPhoto));
        assertTrue(PhotoViewer.getInstance().isVisible());
        PhotoViewer.getInstance().closePhoto(false, false);
        activity.onBackPressed();
        Device.idle();

        // The model is fetched directly with a callback that ignores every event, then idling lets
        // the download finish.
        AssistantBridge.downloadVoiceModel("fas", new AssistantBridge.LanguageCallback() {
            @Override public void onProgress(long downloaded, long total) { }
            @Override public void onDone(String code) { }
            @Override public void onError(int code, String message) { }
        });
        Device.idle();
        menu("Audio", "Summarize voice");
        assertTrue(Device.click(activity, "You, Audio, Play", false));
        assertTrue(shows("Audio, Pause"));
        // Forty seconds of looper time let the voice note play to its end, so the row switches
        // back from Pause to Play.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
        assertTrue(shows("Audio, Play"));
    }

    /**
     * Builds and saves a record with a single entry whose text is "answer " plus the id, which
     * preview() returns later.
     */
    private static AssistantConversationStore.Record record(String id, boolean voice, String mediaPath, String text) {
        AssistantConversationStore.Record record = new AssistantConversationStore.Record(id, voice);
        record.mediaPath = mediaPath;
        record.sourceText = text;
        record.messages.add(new AssistantConversationStore.Entry(false, "answer " + id, true));
        AssistantConversationStore.save(record);
        return record;
    }

    private static File file(String id) {
        // Each record is stored as filesDir/assistantChats/<id>.json, so a test can check or age
        // the file directly.
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "assistantChats/" + id + ".json");
    }

    @Test
    public void storeSavesListsNewestFirstExpiresAndCapsItsFiles() throws Exception {
        record("old", false, "/a.png", null);
        // The five millisecond pause gives "new" a later time than "old", which list() puts first.
        Thread.sleep(5);
        record("new", true, "/b.wav", null);
        // A record with no messages is not written, so no file appears for it.
        AssistantConversationStore.save(new AssistantConversationStore.Record("empty", false));
        // The id with a parent-directory step is saved twice, yet it is not among the two listed
        // records.
        AssistantConversationStore.save(record("../up", false, null, "x"));
        List<AssistantConversationStore.Record> listed = AssistantConversationStore.list();
        assertEquals(2, listed.size());
        assertEquals("new", listed.get(0).id);
        assertEquals("answer old", listed.get(1).preview());
        assertFalse(file("empty").exists());

        AssistantConversationStore.Record big = listed.get(0);
        // A 600 KiB entry takes the record past the size cap; the stored copy keeps its single
        // earlier message.
        big.messages.add(new AssistantConversationStore.Entry(true, new String(new char[600 * 1024]).replace('\0', 'x'), true));
        AssistantConversationStore.save(big);
        assertEquals(1, AssistantConversationStore.list().get(0).messages.size());

        // Backdating the file eight days makes list() drop the record and delete its file.
        assertTrue(file("old").setLastModified(System.currentTimeMillis() - 8L * 24 * 60 * 60 * 1000));
        assertEquals(1, AssistantConversationStore.list().size());
        assertFalse(file("old").exists());
    }

    @Test
    public void findByMediaAndByTextMatchOnlyTheirOwnKind() {
        record("described", false, "/img.png", null);
        record("summary", true, "/note.wav", "transcript");
        AssistantConversationStore.Record asked = new AssistantConversationStore.Record("asked", false);
        asked.mediaPath = "/asked.png";
        asked.mediaLabel = "Photo";
        // A record whose first entry comes from the user is not returned by findByMedia even
        // though its path matches.
        asked.messages.add(new AssistantConversationStore.Entry(true, "Photo:\nlook", false));
        AssistantConversationStore.save(asked);
        AssistantConversationStore.Record stale = record("stale", false, "/stale.png", null);
        // createdAt eight days back makes the record stale, so findByMedia skips it although its
        // path matches.
        stale.createdAt -= 8L * 24 * 60 * 60 * 1000;
        AssistantConversationStore.save(stale);
        record("text", false, null, "long text");
        record("textWithMedia", false, "/t.png", "other text");

        // findByMedia matches the path and the voice flag together, so the same image path with
        // voice set finds nothing.
        assertEquals("described", AssistantConversationStore.findByMedia("/img.png", false).id);
        assertNull(AssistantConversationStore.findByMedia("/img.png", true));
        assertEquals("summary", AssistantConversationStore.findByMedia("/note.wav", true).id);
        assertNull(AssistantConversationStore.findByMedia("/asked.png", false));
        assertNull(AssistantConversationStore.findByMedia("/stale.png", false));
        // findByText only returns records without media: "text with media" and the voice summary's
        // transcript are not found.
        assertEquals("text", AssistantConversationStore.findByText("long text").id);
        assertNull(AssistantConversationStore.findByText("other text"));
        assertNull(AssistantConversationStore.findByText("transcript"));
        // A second lookup still finds the record, so finding it does not remove it.
        assertNotNull(AssistantConversationStore.findByText("long text"));
    }

    /**
     * Builds a message with a document of the given MIME type and sticker flag, for the kind
     * checks below.
     */
    private static MessageObject document(String mime, boolean sticker) {
        TLRPC.TL_message owner = new TLRPC.TL_message();
        owner.media = new TLRPC.TL_messageMediaDocument();
        owner.media.document = new TLRPC.TL_document();
        owner.media.document.mime_type = mime;
        owner.media.document.sticker = sticker;
        return new MessageObject(0, owner, false);
    }

    private static MessageObject text(String text) {
        TLRPC.TL_message owner = new TLRPC.TL_message();
        owner.message = text;
        return new MessageObject(0, owner, false);
    }

    @Test
    public void eachActionSupportsItsKindsOfMessage() {
        MessageObject photo = message(1001, "Great");
        MessageObject voice = MessagesController.getInstance(0).getDialogMessages(1001).get(3);
        MessageObject round = MessagesController.getInstance(0).getDialogMessages(-2001).get(3);
        MessageObject diagram = message(1002, "And the diagram");
        MessageObject music = MessagesController.getInstance(0).getDialogMessages(1002).get(3);
        // A string of 100 'a' characters; doubled it reaches 200.
        String hundred = new String(new char[100]).replace('\0', 'a');

        assertTrue(AssistantOcr.supports(photo) && AssistantOcr.supports(diagram) && AssistantDescribe.supports(diagram));
        // OCR rejects a GIF document, a WebP sticker, the message from dialog -2001 and plain
        // text, and description rejects the voice message.
        assertFalse(AssistantOcr.supports(document("image/gif", false)) || AssistantOcr.supports(document("image/webp", true))
                || AssistantDescribe.supports(voice) || AssistantOcr.supports(round) || AssistantOcr.supports(text(hundred)));
        assertTrue(AssistantVoice.supports(voice) && AssistantVoice.supports(round));
        assertFalse(AssistantVoice.supports(music) || AssistantVoice.supports(photo));
        assertTrue(AssistantTextSummary.supports(text(hundred + hundred)) && AssistantTextSummary.supports(message(1002, "Here is")));
        // 200 letters qualify while 199 letters padded with spaces to 203 characters do not, so
        // the padding does not count toward the length.
        assertFalse(AssistantTextSummary.supports(text("  " + hundred + hundred.substring(1) + "  ")) || AssistantTextSummary.supports(photo));
        assertTrue(AssistantAsk.supports(voice) && AssistantAsk.supports(text("hi")));
        // Asking accepts voice and even short text such as "hi", but not a null message.
        assertFalse(AssistantAsk.supports(null));
    }
}
