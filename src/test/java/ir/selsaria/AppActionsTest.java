/*
 * Drives LaunchActivity with tg: view intents under Robolectric and checks which fragment ends on
 * top, which dialog an open ChatActivity shows, what the screen's input field holds and which
 * accessibility announcements were sent. Setup enables accessibility, clears BellaFenAppActions'
 * static published flag so dynamic shortcuts are published again, then builds the activity. Every
 * link goes through send, which hands the intent to the running activity with newIntent and idles
 * the main looper before reading the top fragment. backToList pops fragments until the main dialog
 * list is on top, so each link in a test starts from the same screen.
 */
package ir.selsaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;

import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;

import ir.velverex.AssistantConversationsSettings;
import ir.velverex.BellaFenArea;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.CallLogActivity;
import org.telegram.ui.ChatActivity;
import org.telegram.ui.ContactsActivity;
import org.telegram.ui.DialogsActivity;
import org.telegram.ui.LaunchActivity;
import org.telegram.ui.ProfileActivity;
import org.telegram.ui.SettingsActivity;

import stubs.device.Device;

/** App actions through LaunchActivity's tg: links, and the feature shortcuts. */
@RunWith(RobolectricTestRunner.class)
public class AppActionsTest {

    /**
     * Built fresh for each test in start; every link is delivered to this one activity instance
     * through newIntent rather than a new launch.
     */
    private ActivityController<LaunchActivity> controller;
    private AccessibilityManager accessibility;

    @Before
    public void start() throws Exception {
        // Accessibility is turned on before the activity starts so the announcements the links
        // make are sent and recorded by the shadow manager, where spoken() reads them.
        accessibility = (AccessibilityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACCESSIBILITY_SERVICE);
        shadowOf(accessibility).setEnabled(true);
        // Shortcuts are published once per process; this test's fresh system starts without them.
        Field published = BellaFenAppActions.class.getDeclaredField("published");
        published.setAccessible(true);
        // The receiver is null because the field is static; if the field is renamed,
        // getDeclaredField throws and every test fails in setup.
        published.setBoolean(null, false);
        // setup() takes the activity through create, start and resume, which is when the shortcuts
        // read by featureShortcutsLeadBackThroughTheLinks are published.
        controller = Robolectric.buildActivity(LaunchActivity.class).setup();
        settle();
    }

    /** Runs what the links post (retries, announcements) without waiting on a focused field's cursor blink. */
    private static void settle() {
        // idleFor advances the paused looper's clock by two seconds and runs only tasks due inside
        // that window; anything posted later stays queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private BaseFragment send(Intent intent) {
        controller.newIntent(intent);
        settle();
        return LaunchActivity.getLastFragment();
    }

    private BaseFragment link(String url) {
        return send(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    private long openChat() {
        BaseFragment top = LaunchActivity.getLastFragment();
        // Zero stands for no chat on top, which lets a test assert that a link opened nothing.
        return top instanceof ChatActivity ? ((ChatActivity) top).getDialogId() : 0;
    }

    private void backToList() {
        // An archive DialogsActivity is not the main list, so it is popped like any other screen.
        while (!(LaunchActivity.getLastFragment() instanceof DialogsActivity && ((DialogsActivity) LaunchActivity.getLastFragment()).isMainDialogList())) {
            LaunchActivity.getLastFragment().finishFragment();
            settle();
        }
    }

    /**
     * Events accumulate over the whole test, so a later contains check also passes for an
     * announcement made by an earlier link.
     */
    private List<String> spoken() {
        List<String> texts = new ArrayList<>();
        for (AccessibilityEvent event : shadowOf(accessibility).getSentAccessibilityEvents()) {
            if (event.getEventType() == AccessibilityEvent.TYPE_ANNOUNCEMENT) {
                // Only the first text item of each announcement is kept; callers compare it with
                // equals through contains.
                texts.add(event.getText().get(0).toString());
            }
        }
        return texts;
    }

    private boolean screenHas(String prefix) {
        for (String line : Device.screen(controller.get())) {
            // Matching is by prefix, so "[field] hi" also accepts a field whose text merely starts
            // with hi.
            if (line.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void linksRunTheirActions() {
        // The lowercase name reaches "Chloe Park" (dialog 1002); the draft text goes into the
        // field and the announcement names the chat.
        link("tg://sendmessage?name=chloe&text=hi");
        assertEquals(1002, openChat());
        assertTrue(screenHas("[field] hi"));
        assertTrue(spoken().contains(LocaleController.formatString(R.string.appActionMessageReady, "Chloe Park")));
        backToList();
        // The "tg:" form without slashes is accepted too; with no matching chat the announcement
        // repeats the name as typed.
        link("tg:sendmessage?name=nobody&text=hi");
        assertTrue(spoken().contains(LocaleController.formatString(R.string.appActionChatNotFound, "nobody")));

        // newmessage first shows a chat picker; tapping a chat opens it with the text, and
        // finishing that chat returns straight to the main list.
        assertTrue(link("tg://newmessage?text=hello") instanceof DialogsActivity);
        assertTrue(Device.click(controller.get(), "Chloe Park", false));
        settle();
        assertEquals(1002, openChat());
        assertTrue(screenHas("[field] hello"));
        LaunchActivity.getLastFragment().finishFragment();
        settle();
        assertTrue(((DialogsActivity) LaunchActivity.getLastFragment()).isMainDialogList());

        // Both note and findnote open dialog 1000 and put their text into the field.
        link("tg://note?text=milk");
        assertEquals(1000, openChat());
        assertTrue(screenHas("[field] milk"));
        backToList();
        link("tg://findnote?name=batteries");
        assertEquals(1000, openChat());
        assertTrue(screenHas("[field] batteries"));
        backToList();
        link("tg://unread?name=book club");
        assertEquals(-2006, openChat());
        backToList();
        assertTrue(link("tg:contact?name=ben") instanceof ProfileActivity);
        backToList();
        assertTrue(link("tg://appsettings") instanceof SettingsActivity);
        backToList();
        // With no match for zzz the query is still left in an input field on screen.
        link("tg://openthing?query=zzz");
        assertTrue(screenHas("[field] zzz"));

        ArrayList<Long> played = new ArrayList<>();
        // Records the dialog of each message whose playback starts; the observer is removed right
        // after the link, and link has already idled, so only playback started by that link
        // counts.
        NotificationCenter.NotificationCenterDelegate observer = (id, account, args) -> played.add(((MessageObject) args[0]).getDialogId());
        NotificationCenter.getInstance(0).addObserver(observer, NotificationCenter.messagePlayingDidStart);
        link("tg://playmedia?name=chloe");
        NotificationCenter.getInstance(0).removeObserver(observer, NotificationCenter.messagePlayingDidStart);
        assertEquals(List.of(1002L), played);
    }

    @Test
    public void featureShortcutsLeadBackThroughTheLinks() {
        // Maps each expected shortcut id to the fragment class its intent must leave on top.
        Map<String, Class<?>> screens = new HashMap<>();
        screens.put("feature_unread", ChatActivity.class);
        screens.put("feature_saved", ChatActivity.class);
        screens.put("feature_bellafen", BellaFenArea.class);
        screens.put("feature_settings", SettingsActivity.class);
        screens.put("feature_contacts", ContactsActivity.class);
        screens.put("feature_calls", CallLogActivity.class);
        screens.put("feature_archive", DialogsActivity.class);
        screens.put("feature_conversations", AssistantConversationsSettings.class);
        List<ShortcutInfoCompat> shortcuts = ShortcutManagerCompat.getDynamicShortcuts(controller.get());
        // Equal sizes mean no shortcut is missing or extra, given the loop checks each id against
        // the map.
        assertEquals(screens.keySet().size(), shortcuts.size());
        for (ShortcutInfoCompat shortcut : shortcuts) {
            BaseFragment top = send(shortcut.getIntent());
            // The shortcut id is the assertion message so a failure names the shortcut.
            assertEquals(shortcut.getId(), screens.get(shortcut.getId()), top.getClass());
            backToList();
        }
        // An exact title wins over an earlier entry's keyword ("assistant"); keywords still match.
        assertEquals(AssistantConversationsSettings.class, link("tg://feature?name=Assistant%20conversations").getClass());
        backToList();
        assertEquals(BellaFenArea.class, link("tg://feature?name=assistant").getClass());
        backToList();
    }

    @Test
    public void bestMatchRanksExactPrefixSubstringThenUsername() {
        // An exact title beats an earlier prefix; case and surrounding spaces do not count.
        link("tg://openthing?query=%20BellaFen%20SUPPORT%20");
        assertEquals(1101, openChat());
        backToList();
        // A title prefix beats earlier titles that only contain the query.
        link("tg://openthing?query=s");
        assertEquals(42000, openChat());
        backToList();
        // A username alone matches last.
        link("tg://openthing?query=sample_bot");
        assertEquals(1104, openChat());
        backToList();
        // Equal scores keep the earliest dialog in list order.
        long first = 0;
        for (TLRPC.Dialog dialog : MessagesController.getInstance(0).getAllDialogs()) {
            if (dialog.id == -2002 || dialog.id == 1101) {
                first = dialog.id;
                break;
            }
        }
        link("tg://openthing?query=bellafen%20sup");
        assertEquals(first, openChat());
        backToList();
        // Sending skips chats one cannot write to.
        link("tg://sendmessage?name=service&text=x");
        assertEquals(0, openChat());
        assertTrue(spoken().contains(LocaleController.formatString(R.string.appActionChatNotFound, "service")));
    }
}
