/*
 * Starts LaunchActivity over seeded chats and checks how bellaFen options shape what the host
 * shows and reads out, both through on-screen text and through direct calls. Covered are category
 * filters, emoji labels per language, the voice player's folder and speed, dialog sorting,
 * download path fallback, accessibility text for each message type, and several small host
 * queries. Options are shared across tests, so every test restores what it changed in finally.
 * setOption reaches a wanted state through toggleOption, flipping only when the current value
 * differs, which makes it safe to repeat.
 */
package ir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.Vibrator;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.telegram.messenger.DialogObject;
import org.telegram.messenger.ImageLoader;
import org.telegram.messenger.MediaController;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.R;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.LaunchActivity;

import stubs.device.Device;

/** The calls the host makes into this add-on, and the rules behind them. */
@RunWith(RobolectricTestRunner.class)
public class HostJoinsTest {

    private static void setOption(int id, boolean on) {
        if (bellaFen.getOption(id) != on) {
            bellaFen.toggleOption(id);
        }
    }

    private static void accessibility(boolean on) {
        // accessibilityPlus is switched on in both cases, so accessibility(false) turns off only
        // bellaFenAccessibility.
        setOption(bellaFen.accessibilityPlus, true);
        setOption(bellaFen.bellaFenAccessibility, on);
    }

    private static LaunchActivity start() {
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        Device.idle();
        return activity;
    }

    private static void tap(LaunchActivity activity, String text) {
        assertTrue(text, Device.click(activity, text, false));
        Device.idle();
    }

    private static boolean shows(LaunchActivity activity, String part) {
        // Matches part of a line, so a row's trailing details need not be spelled out.
        return Device.screen(activity).stream().anyMatch(line -> line.contains(part));
    }

    @Test
    public void categoryMenuFiltersTheChatList() {
        LaunchActivity activity = start();
        try {
            tap(activity, "Categories");
            tap(activity, bellaFen.Categories.channel.name());
            assertTrue(shows(activity, "~ Daily Tech News, verified, muted, 12 unread"));
            assertTrue(shows(activity, "~ My Notes Channel"));
            // A user chat is hidden under the channel filter and comes back under all.
            assertFalse(shows(activity, "Ben Ortiz"));
            tap(activity, "Categories");
            tap(activity, bellaFen.Categories.all.name());
            assertTrue(shows(activity, "~ Ben Ortiz, 2 unread"));
        } finally {
            // Index 0 puts the filter back to all for later tests.
            bellaFen.setCategories(0);
        }
    }

    @Test
    public void messageRowsSpeakEmojiLabelsInTheChosenLanguage() {
        accessibility(true);
        setOption(bellaFen.emoji, true);
        // The language is picked by its index in LANGUAGE_CODES, not by its code.
        bellaFenEmoji.emojiLang = Arrays.asList(bellaFenEmoji.LANGUAGE_CODES).indexOf("en");
        LaunchActivity activity = start();
        try {
            tap(activity, "Family");
            // Each emoji is replaced by its label padded with a space on both sides, hence the two
            // spaces before "sun".
            assertTrue(shows(activity, "~ Good morning everyone  sun "));
            assertTrue(shows(activity, "~ Location"));
            activity.onBackPressed();
            tap(activity, activity.getString(R.string.Settings));
            tap(activity, activity.getString(R.string.bellaFenSettings));
            tap(activity, activity.getString(R.string.bellaFenGeneral));
            tap(activity, activity.getString(R.string.emojiLang));
            // Picks German in the settings screen instead of assigning emojiLang, so the picker's
            // own write is what gets checked.
            tap(activity, bellaFenEmoji.languageName(Arrays.asList(bellaFenEmoji.LANGUAGE_CODES).indexOf("de")));
            tap(activity, activity.getString(R.string.Done));
            // One back press for each of the three screens opened above.
            for (int i = 0; i < 3; i++) {
                activity.onBackPressed();
                Device.idle();
            }
            tap(activity, "Family");
            assertTrue(shows(activity, "~ Good morning everyone  Sonne "));
            // A second row confirms the new language applies beyond the first message.
            assertTrue(shows(activity, "~ I can do it  Auto "));
        } finally {
            bellaFenEmoji.emojiLang = 0;
        }
    }

    @Test
    public void voicePlayerDownloadsWithSoundIntoTheChosenFolderAndTakesTheSpeedPicked() {
        File root = new File(RuntimeEnvironment.getApplication().getFilesDir(), "chosen");
        float storedSpeed = bellaFen.getVoiceSpeed();
        setOption(bellaFen.downloadCompleted, true);
        // checkMediaPaths makes the host reread the folder before the player downloads into it.
        bellaFen.setDownloadPath(root.getPath());
        ImageLoader.getInstance().checkMediaPaths();
        // Counted beforehand, so only the sound from this download is checked.
        int soundsBefore = Device.sounds().size();
        LaunchActivity activity = start();
        try {
            tap(activity, "Ben Ortiz");
            assertTrue(Device.click(activity, "Play", false));
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(shows(activity, "Pause"));
            assertTrue(Device.click(activity, "Speed", false));
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(Device.click(activity, "1.5", false));
            assertTrue(Device.click(activity, activity.getString(R.string.Done), false));
            shadowOf(Looper.getMainLooper()).idle();
            // Picking 1.5 changes both the player's current speed and the stored voice speed.
            assertEquals(1.5f, MediaController.getInstance().getPlaybackSpeed(false), 0.001f);
            assertEquals(1.5f, bellaFen.getVoiceSpeed(), 0.001f);
            assertTrue(shows(activity, "Speed 1.5x"));
            tap(activity, "Pause");
            assertTrue(shows(activity, "Play"));
            // Downloads land under <root>/bellaFen<versionType>/Audio, and exactly one file is
            // expected there.
            String[] audio = new File(root, "bellaFen" + bellaFen.getVersionType() + "/Audio").list();
            assertEquals(1, audio == null ? 0 : audio.length);
            assertEquals(soundsBefore + 1, Device.sounds().size());
            assertEquals("download_completed", Device.sounds().get(soundsBefore));
        } finally {
            // Puts back the player, speed, path and sound option so later tests start from the
            // defaults.
            MediaController.getInstance().cleanupPlayer(false, false);
            MediaController.getInstance().setPlaybackSpeed(false, 1f);
            bellaFen.setVoiceSpeed(storedSpeed);
            bellaFen.setDownloadPath("");
            ImageLoader.getInstance().checkMediaPaths();
            setOption(bellaFen.downloadCompleted, false);
        }
    }

    private static TLRPC.Dialog dialog(long id, int unread, boolean mark, int mentions) {
        TLRPC.Dialog dialog = new TLRPC.TL_dialog();
        dialog.id = id;
        dialog.unread_count = unread;
        dialog.unread_mark = mark;
        dialog.unread_mentions_count = mentions;
        return dialog;
    }

    /**
     * Reduces dialogs to their ids, so whole orderings compare with one assertEquals.
     */
    private static List<Long> ids(List<TLRPC.Dialog> dialogs) {
        List<Long> ids = new ArrayList<>();
        for (TLRPC.Dialog dialog : dialogs) {
            ids.add(dialog.id);
        }
        return ids;
    }

    @Test
    public void getDialogsSortsEachCategory() {
        // Seeded peers: 1001 user, 1101 bot, secret chat 7 with user 1003, 2001 basic group,
        // megagroups 2002 (muted) and 2006 (muted), channels 2004 (muted) and 2007. Mute state
        // comes from the seeded dialogs, unread state from these.
        long secret = DialogObject.makeEncryptedDialogId(7);
        // A secret chat id with no seeded chat behind it.
        long unknownSecret = DialogObject.makeEncryptedDialogId(99);
        ArrayList<TLRPC.Dialog> list = new ArrayList<>(Arrays.asList(
                dialog(1001, 2, false, 0), dialog(-2001, 0, false, 1), dialog(secret, 0, true, 0),
                dialog(unknownSecret, 1, false, 0), null, dialog(-2002, 5, false, 0), dialog(-2004, 0, false, 0),
                dialog(-2006, 0, true, 0), dialog(1101, 0, false, 0), dialog(-2007, 0, false, 0), dialog(-9999, 0, false, 0)));
        // Index 0 keeps every entry in input order but drops the null. In these fixtures, index 1
        // holds the four unmuted dialogs with an unread count, mention or mark, and index 2 the
        // two muted ones that have unread state. The unseeded ids stay out of the user, group,
        // channel and bot lists.
        List<List<Long>> expected = Arrays.asList(
                Arrays.asList(1001L, -2001L, secret, unknownSecret, -2002L, -2004L, -2006L, 1101L, -2007L, -9999L),
                Arrays.asList(1001L, -2001L, secret, unknownSecret),
                Arrays.asList(-2002L, -2006L),
                Arrays.asList(1001L, secret),
                Arrays.asList(-2001L, -2002L, -2006L),
                Arrays.asList(-2004L, -2007L),
                Arrays.asList(1101L));
        try {
            for (int i = 0; i < expected.size(); i++) {
                bellaFen.setCategories(i);
                assertEquals(bellaFen.categories.name(), expected.get(i), ids(bellaFen.getDialogs(list)));
            }
            // An index past the last category falls back to all.
            bellaFen.setCategories(7);
            assertEquals(bellaFen.Categories.all, bellaFen.categories);
            // A null list gives an empty result instead of throwing.
            assertTrue(bellaFen.getDialogs(null).isEmpty());
            list.remove(null);
            // With no null entry, the all category hands back the same list object, not a copy.
            assertSame(list, bellaFen.getDialogs(list));
        } finally {
            bellaFen.setCategories(0);
        }
    }

    @Test
    public void emojiReplacementFollowsModeLanguageAndLongestMatch() {
        int en = Arrays.asList(bellaFenEmoji.LANGUAGE_CODES).indexOf("en");
        try {
            accessibility(true);
            setOption(bellaFen.emoji, true);
            setOption(bellaFen.disableEmoji, false);
            bellaFenEmoji.emojiLang = en;
            // The emoji becomes " thumbs up " after the existing space, giving two spaces.
            assertEquals("ok  thumbs up ", bellaFenEmoji.replaceBellaFenEmoji("ok 👍"));
            // A sequence beats the shorter emoji it starts with; a variation selector is kept with its emoji.
            assertEquals(" man technologist  and  man ", bellaFenEmoji.replaceBellaFenEmoji("👨‍💻 and 👨", true));
            // The sun with a variation selector and the bare sun both read as " sun ".
            assertEquals(" sun  sun ", bellaFenEmoji.replaceBellaFenEmoji("☀️☀"));
            String plain = "no emoji here";
            // Text without emoji comes back as the same String object.
            assertSame(plain, bellaFenEmoji.replaceBellaFenEmoji(plain));

            // Own messages follow disableEmoji; others follow the emoji option.
            setOption(bellaFen.disableEmoji, true);
            assertEquals("🎂", bellaFenEmoji.replaceBellaFenEmoji("🎂", true));
            assertEquals(" birthday cake ", bellaFenEmoji.replaceBellaFenEmoji("🎂", false));
            setOption(bellaFen.disableEmoji, false);
            setOption(bellaFen.emoji, false);
            // With emoji off, others' emoji stay while own ones are still replaced because
            // disableEmoji is off.
            assertEquals("🎂", bellaFenEmoji.replaceBellaFenEmoji("🎂", false));
            assertEquals(" birthday cake ", bellaFenEmoji.replaceBellaFenEmoji("🎂", true));
            setOption(bellaFen.emoji, true);
            accessibility(false);
            // With bellaFenAccessibility off, nothing is replaced, even for own messages.
            assertEquals("🎂", bellaFenEmoji.replaceBellaFenEmoji("🎂", true));
            accessibility(true);

            // Every language has a label for every emoji, and switching language switches labels.
            for (int lang = 0; lang < bellaFenEmoji.LANGUAGE_CODES.length; lang++) {
                bellaFenEmoji.emojiLang = lang;
                String spoken = bellaFenEmoji.replaceBellaFenEmoji("👨‍💻");
                // Each language must replace the sequence, and no zero-width joiner may be left
                // behind, so the whole sequence is matched, not its parts.
                assertNotEquals(bellaFenEmoji.LANGUAGE_CODES[lang], "👨‍💻", spoken);
                assertFalse(bellaFenEmoji.LANGUAGE_CODES[lang], spoken.contains("\u200D"));
            }
            bellaFenEmoji.emojiLang = Arrays.asList(bellaFenEmoji.LANGUAGE_CODES).indexOf("de");
            // Switching to German changes the label for the same input.
            assertEquals("ok  Daumen hoch ", bellaFenEmoji.replaceBellaFenEmoji("ok 👍"));
        } finally {
            bellaFenEmoji.emojiLang = 0;
            setOption(bellaFen.emoji, true);
            setOption(bellaFen.disableEmoji, false);
        }
    }

    @Test
    public void applyDownloadPathFallsBackToTheDefault() throws Exception {
        File defaultPath = new File("default");
        File base = RuntimeEnvironment.getApplication().getFilesDir();
        try {
            bellaFen.setDownloadPath("");
            // An empty path returns the very default object passed in.
            assertSame(defaultPath, bellaFen.applyDownloadPath(defaultPath));
            bellaFen.setDownloadPath(new File(base, "chosen").getPath());
            File chosen = bellaFen.applyDownloadPath(defaultPath);
            // A set path gets a bellaFen<versionType> subfolder appended, and that folder is
            // created.
            assertEquals(new File(base, "chosen/bellaFen" + bellaFen.getVersionType()), chosen);
            assertTrue(chosen.isDirectory());
            File notAFolder = new File(base, "file");
            assertTrue(notAFolder.createNewFile());
            bellaFen.setDownloadPath(notAFolder.getPath());
            // A path that names a file falls back to the default.
            assertSame(defaultPath, bellaFen.applyDownloadPath(defaultPath));
        } finally {
            bellaFen.setDownloadPath("");
        }
    }

    private static MessageObject message(String text, TLRPC.MessageMedia media) {
        TLRPC.Message message = new TLRPC.TL_message();
        message.message = text;
        message.media = media;
        return new MessageObject(0, message, false);
    }

    private static TLRPC.MessageMedia document(String mime, String name) {
        TLRPC.MessageMedia media = new TLRPC.TL_messageMediaDocument();
        media.document = new TLRPC.TL_document();
        media.document.mime_type = mime;
        media.document.file_name = name;
        return media;
    }

    private static TLRPC.MessageMedia contact(String first, String last, String phone) {
        TLRPC.MessageMedia media = new TLRPC.TL_messageMediaContact();
        media.first_name = first;
        media.last_name = last;
        media.phone_number = phone;
        return media;
    }

    @Test
    public void accessibilityTextNamesEachMessageType() {
        TLRPC.MessageMedia voice = document("audio/ogg", "");
        voice.document.voice = true;
        TLRPC.MessageMedia round = document("video/mp4", "");
        round.document.round_message = true;
        TLRPC.MessageMedia photo = new TLRPC.TL_messageMediaPhoto();
        photo.photo = new TLRPC.TL_photo();
        MessageObject avatar = message("", null);
        // A message of type 11 with no media is expected to read as Photo.
        avatar.type = 11;
        MessageObject noText = message("", null);
        noText.messageText = null;
        // Each pair is a message and its expected text. A photo's caption gives way to "Photo". A
        // voice note reads "Audio" while other audio reads "Music". A document shows its file name
        // when one is set. A newline inside a contact name becomes a space, and empty name or
        // phone parts are dropped. A null message or null text gives "".
        Object[][] cases = {
                {message("hello 👍", null), "hello 👍"},
                {message("caption", photo), "Photo"},
                {avatar, "Photo"},
                {message("", voice), "Audio"},
                {message("", document("audio/wav", "tune.wav")), "Music"},
                {message("", document("video/mp4", "clip.mp4")), "Video"},
                {message("", round), "Video message"},
                {message("", document("image/gif", "")), "GIF"},
                {message("", document("application/pdf", "plan.pdf")), "File: plan.pdf"},
                {message("", document("application/pdf", "")), "File"},
                {message("here", new TLRPC.TL_messageMediaGeo()), "Location"},
                {message("", contact("Ann\nMarie", "Lee", "+15550100")), "Contact Ann Marie Lee, +15550100"},
                {message("", contact("Ann", "", "")), "Contact Ann"},
                {noText, ""},
                {null, ""},
        };
        for (Object[] c : cases) {
            assertEquals(c[1], bellaFen.getAccessibilityMessageText((MessageObject) c[0]));
        }
    }

    @Test
    public void hostOnlyAnswersFollowTheirOptionsAndInputs() {
        accessibility(true);
        setOption(bellaFen.hideGiftButton, true);
        setOption(bellaFen.hideChannelSearchButton, false);
        // The hide options take effect only while accessibility is on; with it off, both answers
        // are false.
        assertTrue(bellaFen.giftHidden());
        assertFalse(bellaFen.channelSearchHidden());
        setOption(bellaFen.hideChannelSearchButton, true);
        accessibility(false);
        assertFalse(bellaFen.giftHidden());
        assertFalse(bellaFen.channelSearchHidden());
        accessibility(true);
        setOption(bellaFen.hideGiftButton, false);
        setOption(bellaFen.hideChannelSearchButton, false);

        TLRPC.Chat megagroup = new TLRPC.TL_channel();
        megagroup.megagroup = true;
        TLRPC.Chat gigagroup = new TLRPC.TL_channel();
        gigagroup.gigagroup = true;
        // Broadcast channels count, forbidden ones included. Megagroups, gigagroups, basic chats
        // and null do not.
        assertTrue(bellaFen.isChannel(new TLRPC.TL_channel()));
        assertTrue(bellaFen.isChannel(new TLRPC.TL_channelForbidden()));
        assertFalse(bellaFen.isChannel(megagroup));
        assertFalse(bellaFen.isChannel(gigagroup));
        assertFalse(bellaFen.isChannel(new TLRPC.TL_chat()));
        assertFalse(bellaFen.isChannel((TLRPC.Chat) null));
        // The id form looks up seeded chats: 2004 is a channel and 2002 a megagroup.
        assertTrue(bellaFen.isChannel(2004, 0));
        assertFalse(bellaFen.isChannel(2002, 0));

        TLRPC.User user = new TLRPC.TL_user();
        assertEquals("", bellaFen.userGetName(null));
        // Present name parts are joined with a space, and a user without names gives "".
        assertEquals("", bellaFen.userGetName(user));
        user.last_name = "Ortiz";
        assertEquals("Ortiz", bellaFen.userGetName(user));
        user.first_name = "Ben";
        assertEquals("Ben Ortiz", bellaFen.userGetName(user));

        Vibrator vibrator = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
        bellaFen.vibrate(0);
        bellaFen.vibrate(new long[0]);
        // A zero duration or an empty pattern starts no vibration.
        assertFalse(shadowOf(vibrator).isVibrating());
        bellaFen.vibrate(55);
        assertEquals(55, shadowOf(vibrator).getMilliseconds());
        long[] pattern = {0, 40, 60, 40};
        bellaFen.vibrate(pattern);
        assertTrue(Arrays.equals(pattern, shadowOf(vibrator).getPattern()));

        int revision = bellaFen.getSpokenSettingsRevision();
        bellaFen.getOption(bellaFen.emoji);
        bellaFen.getChatOrders();
        // Reads leave the revision unchanged.
        assertEquals(revision, bellaFen.getSpokenSettingsRevision());
        bellaFen.toggleOption(bellaFen.emoji);
        bellaFen.toggleOption(bellaFen.emoji);
        bellaFen.saveChatEnableAndOrders();
        // Each toggle and the save add one, three in all.
        assertEquals(revision + 3, bellaFen.getSpokenSettingsRevision());
    }
}
