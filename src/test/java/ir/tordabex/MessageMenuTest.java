/*
 * Tests the chat's long-press message menu and CustomizeMenuSettings.orderMenu, which reorders and
 * filters the host's three parallel menu lists. The helpers set options only when they differ,
 * find seeded messages by their opening text, and read the topmost dialog's lines from the screen.
 * The first test shows the assistant items appearing once the assistant is installed and its OCR
 * languages checked, and marking following markInAllAccounts. The second test changes the menu
 * enables and orders, then restores them in finally, because they persist between tests.
 */
package ir.tordabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;

import ir.bellaFen;
import ir.velverex.CustomizeMenuSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.MessagesController;
import org.telegram.ui.ChatActivity;
import org.telegram.ui.LaunchActivity;

import stubs.device.Device;

/** The chat's message menu, built by the host and ordered by the add-on's menu settings. */
@RunWith(RobolectricTestRunner.class)
public class MessageMenuTest {

    static void setOption(int id, boolean on) {
        // Only a toggle is available, so the option is flipped only when its state differs from
        // the one wanted.
        if (bellaFen.getOption(id) != on) {
            bellaFen.toggleOption(id);
        }
    }

    static void accessibility(boolean on) {
        // accessibilityPlus is always turned on; only bellaFenAccessibility follows the argument.
        setOption(bellaFen.accessibilityPlus, true);
        setOption(bellaFen.bellaFenAccessibility, on);
    }

    /** The seeded message of the dialog whose text starts with start. */
    static MessageObject message(long dialogId, String start) {
        for (MessageObject message : MessagesController.getInstance(0).getDialogMessages(dialogId)) {
            // String.valueOf turns a missing message text into "null" instead of throwing, so such
            // messages simply do not match.
            if (String.valueOf(message.messageOwner.message).startsWith(start)) {
                return message;
            }
        }
        throw new AssertionError(start);
    }

    static LaunchActivity start() {
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        Device.idle();
        return activity;
    }

    static void click(LaunchActivity activity, String text, boolean longClick) {
        assertTrue(text + " in " + Device.screen(activity), Device.click(activity, text, longClick));
        Device.idle();
    }

    /** The lines of the topmost dialog. */
    static List<String> dialog(LaunchActivity activity) {
        List<String> lines = Device.screen(activity);
        // Taking the lines after the last "-- dialog" marker gives only the topmost dialog, not
        // the screens under it.
        return lines.subList(lines.lastIndexOf("-- dialog") + 1, lines.size());
    }

    static String clipboard() {
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        return String.valueOf(clipboard.getPrimaryClip().getItemAt(0).getText());
    }

    @Test
    public void longPressMenuActsAndMarksTheMessage() throws Exception {
        accessibility(true);
        bellaFen.resetMenuEnableAndOrders();
        AssistantBridgeTest.newProcess();
        // With the assistant uninstalled, the menu lists only the five host items.
        Device.uninstallAssistant();
        MessageObject photo = message(1001, "Great");
        LaunchActivity activity = start();
        click(activity, "Ben Ortiz", false);
        click(activity, "Great", true);
        assertEquals(Arrays.asList("Reply", "Copy", "Forward", "Delete", "Mark message"), dialog(activity));
        click(activity, "Copy", false);
        assertEquals(photo.messageOwner.message, clipboard());

        Device.installAssistant(AssistantBridgeTest.SERVER_APK);
        Device.idle();
        // hasOcrLanguage() followed by idling lets the bridge finish its language check, after
        // which the menu adds Extract text and Describe image at the end.
        AssistantBridge.hasOcrLanguage();
        Device.idle();
        click(activity, "Great", true);
        assertEquals(Arrays.asList("Reply", "Copy", "Forward", "Delete", "Mark message", "Extract text", "Describe image"), dialog(activity));
        click(activity, "Mark message", false);
        assertEquals(photo.getId(), bellaFen.getMarkedMessage(0, 1001));
        click(activity, "Audio", true);
        click(activity, "Reply", false);
        assertTrue(Device.screen(activity).contains("Reply: Audio"));
        click(activity, "Hi Ava", true);
        click(activity, "Delete", false);
        assertFalse(Device.screen(activity).toString().contains("Hi Ava"));

        // With markInAllAccounts on, marking in dialog 1001 is also recorded under account 1; the
        // option is reset in finally.
        setOption(bellaFen.markInAllAccounts, true);
        try {
            click(activity, "The menu is at", true);
            click(activity, "Mark message", false);
            assertEquals(message(1001, "The menu is at").getId(), bellaFen.getMarkedMessage(1, 1001));
        } finally {
            setOption(bellaFen.markInAllAccounts, false);
        }
    }

    @Test
    public void orderMenuFollowsTheRowsAndDropsDisabledAndUnlistedOptions() {
        accessibility(true);
        // options, items and icons are parallel lists: the entry at each index in one belongs with
        // the same index in the others.
        ArrayList<Integer> options = new ArrayList<>(Arrays.asList(1, 3, 22, 8, ChatActivity.OPTION_MarkMessage, 999));
        ArrayList<CharSequence> items = new ArrayList<>(Arrays.asList("Delete", "Copy", "Copy link", "Reply", "Mark", "Other"));
        ArrayList<Integer> icons = new ArrayList<>(Arrays.asList(11, 13, 122, 18, 207, 9));
        // Rows: 3 Reply, 4 Copy and copy link, 13 Delete, 15 Mark message.
        bellaFen.getMenuEnable().set(3, false);
        bellaFen.getMenuOrders().remove(Integer.valueOf(15));
        bellaFen.getMenuOrders().add(0, 15);
        setOption(bellaFen.CopyLink, false);
        try {
            CustomizeMenuSettings.orderMenu(options, items, icons);
            // Copy link is dropped while CopyLink is off and 999 because no row lists it, while
            // items and icons are reordered in step with options.
            assertEquals(Arrays.asList(ChatActivity.OPTION_MarkMessage, 3, 1), options);
            assertEquals(Arrays.asList("Mark", "Copy", "Delete"), items);
            assertEquals(Arrays.asList(207, 13, 11), icons);

            setOption(bellaFen.CopyLink, true);
            // With CopyLink back on, the appended 22 lands right after Copy, since both share row
            // 4.
            options.add(22);
            items.add("Copy link");
            icons.add(122);
            CustomizeMenuSettings.orderMenu(options, items, icons);
            assertEquals(Arrays.asList(ChatActivity.OPTION_MarkMessage, 3, 22, 1), options);

            ArrayList<Integer> mismatched = new ArrayList<>(Arrays.asList(1, 8));
            // An options list shorter than items and icons is left unchanged.
            CustomizeMenuSettings.orderMenu(mismatched, items, icons);
            assertEquals(Arrays.asList(1, 8), mismatched);
            // With bellaFenAccessibility off, orderMenu leaves even a matching list as it was.
            accessibility(false);
            ArrayList<Integer> off = new ArrayList<>(Arrays.asList(8, 22));
            CustomizeMenuSettings.orderMenu(off, new ArrayList<>(Arrays.asList("Reply", "Copy link")), new ArrayList<>(Arrays.asList(0, 0)));
            assertEquals(Arrays.asList(8, 22), off);
        } finally {
            accessibility(true);
            bellaFen.resetMenuEnableAndOrders();
        }
    }
}
