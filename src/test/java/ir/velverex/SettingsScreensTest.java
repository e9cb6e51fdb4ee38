/*
 * Drives the add-on's hub and settings screens as a user would under Robolectric, then reads the
 * results back from the static bellaFen store, SharedConfig, the account's controller and
 * Robolectric shadows. Each test first sets the options it depends on, then calls open, which
 * builds a fresh LaunchActivity and walks from the host's Settings row into the hub and through
 * any rows given. tap clicks rows by their visible text through Device and asserts that each click
 * succeeded. restart is called after a change to check that the change comes back from storage
 * rather than from objects still in memory.
 */
package ir.velverex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewConfiguration;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ir.bellaFen;
import ir.bellaFenEmoji;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.R;
import org.telegram.messenger.SharedConfig;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.browser.BellaFen;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.LaunchActivity;

import stubs.device.Device;

/** The hub and its settings screens, driven as a user from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    /**
     * Set on every call to open; a test that calls open twice replaces it, and later taps and
     * lookups go to the new activity.
     */
    private LaunchActivity activity;

    /** Starts the app and opens the hub, then the rows named. */
    private void open(String... rows) {
        activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        Device.idle();
        tap(s(R.string.Settings));
        tap(s(R.string.bellaFenSettings));
        tap(rows);
    }

    private void tap(String... texts) {
        for (String text : texts) {
            // The text doubles as the failure message, so a row that could not be clicked is named
            // in the report.
            assertTrue(text, Device.click(activity, text, false));
            Device.idle();
        }
    }

    /**
     * Depth-first search: returns view when it is an instance of type, else the first match among
     * its children in child order, else null. For a view that is not a ViewGroup the loop
     * condition fails at once, so leaves need no separate case.
     */
    private static View find(View view, Class<?> type) {
        if (type.isInstance(view)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Reads from the application rather than from activity, so it also works in the arguments to
     * open, which are evaluated before open assigns activity.
     */
    private static String s(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static BaseFragment top() {
        return LaunchActivity.getLastFragment();
    }

    /**
     * Climbs two parents from the label to the row container and reports the first CompoundButton
     * under it. This relies on the label sitting exactly two levels below that container; a
     * container with no CompoundButton fails with a NullPointerException.
     */
    private static boolean switchOn(View row) {
        return ((CompoundButton) find((View) row.getParent().getParent(), CompoundButton.class)).isChecked();
    }

    /** A new process: the settings store is built again from what it stored. */
    private static void restart() throws Exception {
        // set(null, null) works only because Instance is static in both classes. setAccessible
        // lifts the access check whatever the field's modifier. bellaFen and BellaFen differ only
        // in case, and both are cleared.
        for (Class<?> c : new Class<?>[]{bellaFen.class, BellaFen.class}) {
            Field instance = c.getDeclaredField("Instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    private static void setOption(int id, boolean on) {
        // toggleOption flips the value, so it runs only on a mismatch: with on true, a stored
        // false is toggled once and a stored true is left alone.
        if (bellaFen.getOption(id) != on) {
            bellaFen.toggleOption(id);
        }
    }

    @Test
    public void hubRowsHelpAndSearch() {
        // With accessibilityPlus on and bellaFenAccessibility off, the hub must hide the
        // assistants row; the end of the test turns the option on and reopens the hub to see that
        // row.
        setOption(bellaFen.accessibilityPlus, true);
        setOption(bellaFen.bellaFenAccessibility, false);
        open();
        assertNull(Device.find(activity, s(R.string.bellaFenAssistants)));
        String[] rows = {s(R.string.bellaFenGeneral), s(R.string.bellaFenMessages), s(R.string.bellaFenChats), s(R.string.bellaFenMedia), s(R.string.bellaFenMenuLabel)};
        // Parallel to rows: tapping rows[i] must put exactly screens[i] on top. The check compares
        // classes, so a subclass would fail. Back then returns to the hub for the next row.
        Class<?>[] screens = {GeneralSettings.class, MessagesSettings.class, ChatsSettings.class, MediaSettings.class, MenuSettings.class};
        for (int i = 0; i < rows.length; i++) {
            tap(rows[i]);
            assertEquals(screens[i], top().getClass());
            activity.onBackPressed();
            Device.idle();
        }

        tap(s(R.string.SettingsHelp));
        // The help row starts an activity with a view intent instead of pushing a fragment, and
        // the shadow keeps that intent for the checks.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://en.help.example/docs/", intent.getDataString());

        // After Search, the focused view is taken to be the search field. The query ghost must
        // list the ghost-mode row, and picking that result must land on GeneralSettings.
        tap(s(R.string.Search));
        ((TextView) activity.getWindow().getDecorView().findFocus()).setText("ghost");
        Device.idle();
        tap(s(R.string.EnableGhostMode));
        assertTrue(top() instanceof GeneralSettings);

        // Flips the false set at the start, so the hub built by the second open has
        // bellaFenAccessibility on.
        bellaFen.toggleOption(bellaFen.bellaFenAccessibility);
        open();
        tap(s(R.string.bellaFenAssistants));
        assertTrue(top() instanceof AssistantSettings);
    }

    @Test
    public void onOffRowsToggleSpeakAndSurviveRestart() throws Exception {
        setOption(bellaFen.exactCount, false);
        boolean camera = SharedConfig.inappCamera;
        open(s(R.string.bellaFenGeneral));
        // Second from the top is the hub, since open went Settings, hub, General. It is kept so
        // the end of the test can check that tapping lowOpacity leaves it with no fragment view.
        BaseFragment hub = activity.getActionBarLayout().getFragmentStack().get(activity.getActionBarLayout().getFragmentStack().size() - 2);

        tap(s(R.string.exactCount));
        View row = Device.find(activity, s(R.string.exactCount));
        assertTrue(switchOn(row));
        // The container's description must start with the checked word, a comma and the label, so
        // the new state comes before the row's name.
        assertTrue(String.valueOf(((View) row.getParent().getParent()).getContentDescription()).startsWith(s(R.string.bellaFen_Checked) + ", " + s(R.string.exactCount)));
        restart();
        assertTrue(bellaFen.getOption(bellaFen.exactCount));

        activity.onBackPressed();
        Device.idle();
        tap(s(R.string.bellaFenMedia));
        tap(s(R.string.DebugMenuEnableCamera));
        // The tap flips SharedConfig.inappCamera. The field is then set back by hand, and
        // loadConfig must bring the flipped value back, which shows that the tap also saved it.
        assertEquals(!camera, SharedConfig.inappCamera);
        SharedConfig.inappCamera = camera;
        SharedConfig.loadConfig();
        assertEquals(!camera, SharedConfig.inappCamera);

        tap(s(R.string.lowOpacity));
        assertNull(hub.getFragmentView());
    }

    @Test
    public void generalEmojiLanguageGhostModeAndCdn() {
        // Starting from 0, picking English and then Done must store 1 both in the static field and
        // under emojiLang in the bellaFen preferences file.
        bellaFenEmoji.emojiLang = 0;
        setOption(bellaFen.ghostMode, false);
        setOption(bellaFen.cloudflareCDN, false);
        open(s(R.string.bellaFenGeneral), s(R.string.emojiLang));
        tap("English");
        tap(s(R.string.Done));
        assertEquals(1, bellaFenEmoji.emojiLang);
        assertEquals(1, activity.getSharedPreferences("bellaFen", Context.MODE_PRIVATE).getInt("emojiLang", 0));
        assertNotNull(Device.find(activity, "English"));

        tap(s(R.string.EnableGhostMode));
        // The user is read once, and each tap must replace its status object: offline after the
        // first tap, online after the second.
        TLRPC.User self = UserConfig.getInstance(0).getCurrentUser();
        assertTrue(self.status instanceof TLRPC.TL_userStatusOffline);
        tap(s(R.string.EnableGhostMode));
        assertTrue(self.status instanceof TLRPC.TL_userStatusOnline);

        // Counting the shown dialogs first makes the check that this tap opened a new dialog,
        // whatever earlier steps left open.
        int dialogs = ShadowDialog.getShownDialogs().size();
        boolean cdn = bellaFen.getOption(bellaFen.cloudflareCDN);
        tap(s(R.string.cloudflareCDN));
        assertEquals(!cdn, bellaFen.getOption(bellaFen.cloudflareCDN));
        assertTrue(ShadowDialog.getShownDialogs().size() > dialogs);
    }

    @Test
    public void createDefaultFoldersLeavesTheSixCategoryFolders() {
        // OK confirms the prompt. The account must then have exactly seven filters in this order:
        // All chats with flags 0, then the six category folders.
        open(s(R.string.bellaFenChats), s(R.string.createDefaultFolders), s(R.string.OK));
        List<String> names = new ArrayList<>();
        List<Integer> flags = new ArrayList<>();
        for (MessagesController.DialogFilter filter : MessagesController.getInstance(0).dialogFilters) {
            names.add(filter.name);
            flags.add(filter.flags);
        }
        assertEquals(Arrays.asList("All chats", s(R.string.UnreadChats), s(R.string.UnmutedUnreadChats), s(R.string.Users), s(R.string.Groups), s(R.string.Channels), s(R.string.Bots)), names);
        // users joins contacts and non-contacts; all adds groups, channels and bots; unread adds
        // exclude-read to all, and the unmuted-unread folder adds exclude-muted on top of that.
        int users = MessagesController.DIALOG_FILTER_FLAG_CONTACTS | MessagesController.DIALOG_FILTER_FLAG_NON_CONTACTS;
        int all = users | MessagesController.DIALOG_FILTER_FLAG_GROUPS | MessagesController.DIALOG_FILTER_FLAG_CHANNELS | MessagesController.DIALOG_FILTER_FLAG_BOTS;
        int unread = all | MessagesController.DIALOG_FILTER_FLAG_EXCLUDE_READ;
        assertEquals(Arrays.asList(0, unread, unread | MessagesController.DIALOG_FILTER_FLAG_EXCLUDE_MUTED, users, MessagesController.DIALOG_FILTER_FLAG_GROUPS,
                MessagesController.DIALOG_FILTER_FLAG_CHANNELS, MessagesController.DIALOG_FILTER_FLAG_BOTS), flags);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void mediaPickersStoreAndShowTheirValues() {
        bellaFen.setDownloadPath("");
        bellaFen.setSampleRate(48000);
        open(s(R.string.bellaFenMedia), s(R.string.downloadPath), s(R.string.downloadPathInternal));
        // The internal choice stores the absolute path of the first data directory.
        assertEquals(AndroidUtilities.getDataDirs().get(0).getAbsolutePath(), bellaFen.getDownloadPath());
        assertNotNull(Device.find(activity, s(R.string.downloadPathInternal)));

        tap(s(R.string.seekPercent));
        // Device.field gives the dialog's text field; entering 25 and tapping OK must store 25 and
        // show 25% on the row.
        Device.field(activity).setText("25");
        tap(s(R.string.OK));
        assertEquals(25, bellaFen.getSeekPercent());
        assertNotNull(Device.find(activity, "25%"));

        tap(s(R.string.sampleRate));
        tap(s(R.string.sampleRate3));
        tap(s(R.string.Done));
        assertEquals(16000, bellaFen.getSampleRate());
        assertNotNull(Device.find(activity, s(R.string.sampleRate3)));

        // VoiceSettings is pushed directly rather than reached by a tap; the failure message
        // prints the whole screen.
        activity.presentFragment(new VoiceSettings(), false, true);
        Device.idle();
        tap(s(R.string.voiceSpeed), "1.4", s(R.string.Done));
        assertTrue(Device.screen(activity).toString(), Device.screen(activity).contains("1.4"));
    }

    @Test
    public void seekDialogsAcceptOnlyTheirRanges() {
        bellaFen.setSeekPercent(10);
        bellaFen.setSeekSecond(3);
        open(s(R.string.bellaFenMedia));
        // Each pair is the text typed and the value expected afterwards. The percent dialog keeps
        // 10 for 0, 100 and abc, and takes 99 and 1. The seconds dialog keeps 3 for 7200 and -5,
        // and takes 7199 and 1. Together these pin both ends of each range.
        for (String[] t : new String[][]{{"0", "10"}, {"100", "10"}, {"abc", "10"}, {"99", "99"}, {"1", "1"}}) {
            tap(s(R.string.seekPercent));
            Device.field(activity).setText(t[0]);
            tap(s(R.string.OK));
            assertEquals(t[0], Integer.parseInt(t[1]), bellaFen.getSeekPercent());
        }
        for (String[] t : new String[][]{{"7200", "3"}, {"-5", "3"}, {"7199", "7199"}, {"1", "1"}}) {
            tap(s(R.string.seekSecond));
            Device.field(activity).setText(t[0]);
            tap(s(R.string.OK));
            assertEquals(t[0], Integer.parseInt(t[1]), bellaFen.getSeekSecond());
        }
        // Five toasts in all, matching the five rejected inputs (0, 100, abc, 7200 and -5); the
        // last one reads Incorrect Value.
        assertEquals("Incorrect Value", ShadowToast.getTextOfLatestToast());
        assertEquals(5, shadowOf(RuntimeEnvironment.getApplication()).getShownToasts().size());
    }

    @Test
    public void customizeChatReorderDisableAndRestart() throws Exception {
        bellaFen.resetChatEnableAndOrders();
        // With upDownButton on, a row offers a Down control whose label starts with Down and the
        // row number; with vibrateCheckBox on, tapping it must vibrate for 55 ms.
        setOption(bellaFen.upDownButton, true);
        setOption(bellaFen.vibrateCheckBox, true);
        open(s(R.string.bellaFenChats), s(R.string.ChatSetting));
        tap(s(R.string.Down) + ", 1: " + s(R.string.ChatTitle));
        assertEquals(55, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        // Down on row 1 swapped the first two items, giving 1, 0, 2. Row 3 now holds item 2, so
        // tapping its label turns item 2 off, which is the enable index checked at the end.
        tap("3: " + s(R.string.NewMessageMentionCount));

        RecyclerView list = (RecyclerView) find(top().getFragmentView(), RecyclerView.class);
        // Dragging position 3 onto 2 swaps the third and fourth entries: 1, 0, 2, 3 becomes 1, 0,
        // 3, 2.
        drag(list, 3, 2);
        assertEquals(Arrays.asList(1, 0, 3, 2, 4, 5, 6, 7, 8, 9), bellaFen.getChatOrders());

        activity.onBackPressed();
        Device.idle();
        // After back and restart, the order and the single disabled item must come back from
        // storage: 9 of 10 items on.
        restart();
        assertEquals(Arrays.asList(1, 0, 3, 2, 4, 5, 6, 7, 8, 9), bellaFen.getChatOrders());
        assertFalse(bellaFen.getChatEnable().get(2));
        assertEquals(9, bellaFen.getChatEnable().stream().filter(Boolean::booleanValue).count());
    }

    /** Long-presses row FROM and drags it to the place of row TO, as ItemTouchHelper reads touches. */
    private static void drag(RecyclerView list, int from, int to) {
        // The row must already be laid out, since findViewHolderForAdapterPosition gives null for
        // a position with no bound view holder.
        View row = list.findViewHolderForAdapterPosition(from).itemView;
        float x = row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Idling past the long-press timeout lets the long press fire and start the drag before
        // any move arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        // With rows of equal height, the target is the destination's top when moving up and its
        // top plus one row height when moving down. Either way the dragged row's centre ends past
        // the destination's middle.
        float target = list.findViewHolderForAdapterPosition(to).itemView.getTop() + (to < from ? 0 : row.getHeight());
        for (int step = 1; step <= 10; step++) {
            list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y + (target - y) * step / 10, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, target, 0));
        Device.idle();
    }

    @Test
    public void resetAndRestoredOrdersAreFullPermutations() throws Exception {
        bellaFen.resetMenuEnableAndOrders();
        setOption(bellaFen.upDownButton, true);
        open(s(R.string.bellaFenMenuLabel), s(R.string.MenuSetting));
        // Down on the first row must put item 1 first. RestoreDefault must then bring back the
        // identity order 0 to menuCount - 1 and show Reaction in row 1 again.
        tap(s(R.string.Down) + ", 1: " + s(R.string.Reaction));
        assertEquals(1, (int) bellaFen.getMenuOrders().get(0));
        tap(s(R.string.RestoreDefault));
        List<Integer> identity = new ArrayList<>();
        for (int i = 0; i < bellaFen.menuCount; i++) {
            identity.add(i);
        }
        assertEquals(identity, bellaFen.getMenuOrders());
        assertNotNull(Device.find(activity, "1: " + s(R.string.Reaction)));

        // messageOrders repeats 18, holds 3 as a string, and includes 40, -1 and null; chatOrders
        // is a string holding an array with 9.7 in it. The expected lists keep each valid index
        // once, in the given order (18 then 3; 9 then 2). Every missing index is then appended in
        // ascending order, giving full permutations of 19 and 10 items.
        bellaFen.restore("{\"messageOrders\": [18, 18, \"3\", 40, -1, null], \"chatOrders\": \"[9, 9.7, 2]\"}");
        assertEquals(Arrays.asList(18, 3, 0, 1, 2, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17), bellaFen.getMessageOrders());
        assertEquals(Arrays.asList(9, 2, 0, 1, 3, 4, 5, 6, 7, 8), bellaFen.getChatOrders());
        restart();
        assertEquals(Arrays.asList(9, 2, 0, 1, 3, 4, 5, 6, 7, 8), bellaFen.getChatOrders());
    }

    @Test
    public void screenSearchRanksAndFocusesTheRow() {
        // Enabling accessibility on the shadow makes the sent events recorded for the check at the
        // end.
        AccessibilityManager am = (AccessibilityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACCESSIBILITY_SERVICE);
        shadowOf(am).setEnabled(true);
        // Typing voice into the focused search field must list voiceFrontSpeaker above
        // disableVoiceNotification and leave out the seek row.
        open(s(R.string.bellaFenMedia), s(R.string.Search));
        ((TextView) activity.getWindow().getDecorView().findFocus()).setText("voice");
        Device.idle();
        List<String> screen = Device.screen(activity);
        int first = screen.indexOf(s(R.string.voiceFrontSpeaker));
        assertTrue(screen.toString(), first >= 0 && first < screen.indexOf(s(R.string.disableVoiceNotification)));
        assertNull(Device.find(activity, s(R.string.seekPercent)));

        tap(s(R.string.voiceFrontSpeaker));
        // The picked row must then receive a view-focused event whose description contains its
        // label.
        assertFalse(top().getActionBar().isSearchFieldVisible());
        boolean focused = false;
        for (AccessibilityEvent event : shadowOf(am).getSentAccessibilityEvents()) {
            focused |= event.getEventType() == AccessibilityEvent.TYPE_VIEW_FOCUSED && String.valueOf(event.getContentDescription()).contains(s(R.string.voiceFrontSpeaker));
        }
        assertTrue(focused);
    }
}
