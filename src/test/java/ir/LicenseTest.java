/*
 * Drives the app's licence check end to end under Robolectric by launching LaunchActivity,
 * clicking rows by their visible text and reading the screen as a list of lines. Each test gets a
 * fresh local server from Device, and most tests launch the activity through start, which idles
 * until the licence request has finished. The static bellaFenLicense flags loading and loaded
 * carry state between tests and activity launches, so the setup and the helpers reset or set them
 * before startup reads them. The tests cover the status dialog and its choices, the privacy notice
 * on reload, retry after a failed check, which phones go into the request, the payment address,
 * and the per-phone default of the CDN option.
 */
package ir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.SharedConfig;
import org.telegram.messenger.UserConfig;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.LaunchActivity;

import stubs.device.Device;
import stubs.server.LocalServer;

/** The licence check against the licence server stand-in, which always refuses. */
@RunWith(RobolectricTestRunner.class)
public class LicenseTest {

    /**
     * Exact screen line for the primary account's phone when the check finds no licence; tapping
     * it copies the phone without the plus sign.
     */
    private static final String NO_LICENCE_ROW = "+15555550100: No license (tap to copy)";
    /**
     * Created before each test and stopped after it; the failure test stops it early so that every
     * licence request fails.
     */
    private LocalServer server;

    @Before
    public void startServer() throws Exception {
        server = Device.startServer();
        // loading is static, so an earlier test could leave it true; clearing it keeps settle from
        // waiting on a request that is not this test's.
        bellaFenLicense.loading = false;
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Starts the app; with a quiet reload (status shown before, privacy notice read) nothing pops up. */
    private static LaunchActivity start(boolean quiet) {
        if (quiet) {
            // Both values are written before the activity is built, because the activity runs its
            // startup inside setup().
            bellaFenLicense.loaded = true;
            prefs().edit().putInt("readPrivacy", 144).apply();
        }
        // setup() takes the activity through create, start and resume, so the startup licence
        // reload begins here.
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        settle();
        return activity;
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("bellaFen", Context.MODE_PRIVATE);
    }

    /** Runs the app until the licence request has been answered. */
    private static void settle() {
        Device.idle();
        // The first idle lets the request start; the loop then keeps idling only while loading is
        // true, and stops after at most 50 more rounds so a stuck request cannot hang the test.
        for (int i = 0; i < 50 && bellaFenLicense.loading; i++) {
            Device.idle();
        }
    }

    private static void tap(LaunchActivity activity, String text) {
        // The failure message lists the whole screen, so a missing row shows what was there
        // instead.
        assertTrue(text + " in " + Device.screen(activity), Device.click(activity, text, false));
        settle();
    }

    private static boolean shows(LaunchActivity activity, String line) {
        // List.contains compares whole lines, so a partial match of a longer line does not count.
        return Device.screen(activity).contains(line);
    }

    @Test
    public void cdnRowShowsNoLicenceWithItsChoices() {
        LaunchActivity activity = start(true);
        tap(activity, "Settings");
        tap(activity, "BellaFen settings");
        tap(activity, "General");
        // Climbs from the Advanced row to its RecyclerView and scrolls to the last position, so
        // the CDN row further down is bound before it is tapped.
        View list = Device.find(activity, "Advanced");
        while (!(list instanceof RecyclerView)) {
            list = (View) list.getParent();
        }
        ((RecyclerView) list).scrollToPosition(((RecyclerView) list).getAdapter().getItemCount() - 1);
        Device.idle();
        tap(activity, "Cloudflare CDN");
        List<String> screen = Device.screen(activity);
        // Tapping the CDN row brings up the licence status dialog; every listed line must be an
        // exact screen line.
        for (String line : new String[]{"License status", NO_LICENCE_ROW, "No license", "Online payment", "Buy BellaFen license", "Transfer license", "Support", "OK"}) {
            assertTrue(line + " in " + screen, screen.contains(line));
        }
        // Without a blind licence, asking for focusable and clickable leaves a fresh view neither,
        // because both setters do nothing in this state.
        assertFalse(bellaFenLicense.blindLicense);
        View view = new View(activity);
        bellaFen.setFocusable(true, view);
        bellaFen.setClickable(true, view);
        assertFalse(view.isFocusable() || view.isClickable());

        tap(activity, NO_LICENCE_ROW);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // Worked example: the row "+15555550100: No license (tap to copy)" puts 15555550100 on the
        // clipboard and confirms with a toast.
        assertEquals("15555550100", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Phone number copied.", ShadowToast.getTextOfLatestToast());
        tap(activity, "Buy BellaFen license");
        // Device reports a screen title as a line starting with "title: ".
        assertTrue(shows(activity, "title: BellaFen License"));
    }

    @Test
    public void reloadAtStartShowsStatusOnceThenOnlyThePrivacyNotice() {
        // Clearing loaded makes this launch a first reload, which shows the status dialog on its
        // own; exactly one dialog means no progress dialog came with it.
        bellaFenLicense.loaded = false;
        LaunchActivity activity = start(false);
        assertEquals("no progress dialog on a reload", 1, ShadowDialog.getShownDialogs().size());
        assertTrue(shows(activity, NO_LICENCE_ROW));
        tap(activity, "Transfer license");
        assertTrue(shows(activity, "title: BellaFen Transfer"));

        // The second launch finds the status already shown, so the status row is absent and only
        // the privacy notice and its join button appear.
        activity = start(false);
        assertFalse(shows(activity, NO_LICENCE_ROW));
        assertTrue(shows(activity, "Please read the BellaFen privacy policy in our channel."));
        assertTrue(shows(activity, "Join BellaFen channel"));
        // The dialog count taken after the second launch must not grow on the third, so the notice
        // is shown once.
        int dialogs = ShadowDialog.getShownDialogs().size();
        start(false);
        assertEquals("privacy notice shown once", dialogs, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void failedCheckOffersRetryAndSupportAndReleasesLoading() {
        // With the server down before launch, the startup reload fails without any dialog, yet
        // loading must still go back to false.
        server.stop();
        LaunchActivity activity = start(false);
        assertTrue("a failed reload stays silent", ShadowDialog.getShownDialogs().isEmpty());
        assertFalse(bellaFenLicense.loading);

        // An explicit check, unlike the startup reload, reports the failure in a dialog with
        // Cancel, Support and Try again.
        bellaFenLicense.checkLicense(activity);
        settle();
        assertFalse(bellaFenLicense.loading);
        List<String> screen = Device.screen(activity);
        for (String line : new String[]{"Could not check the license. Check your connection and try again.", "Cancel", "Support", "Try again"}) {
            assertTrue(line + " in " + screen, screen.contains(line));
        }
        int dialogs = ShadowDialog.getShownDialogs().size();
        tap(activity, "Try again");
        // Try again adds a progress dialog and then a new failure dialog, two more than before.
        assertEquals("progress and failure again", dialogs + 2, ShadowDialog.getShownDialogs().size());
        assertFalse(bellaFenLicense.loading);
        tap(activity, "Support");
        assertTrue(shows(activity, "title: BellaFen Support"));
    }

    @Test
    public void phoneSlotsSkipEmptyAndDuplicatePhones() throws Exception {
        LaunchActivity activity = start(true);
        List<String> requests = new ArrayList<>();
        HttpServer licence = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Records every request body and answers each with ok false, so the test sees exactly what
        // was sent.
        licence.createContext("/", exchange -> {
            synchronized (requests) {
                requests.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            }
            byte[] answer = "{\"ok\":false}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        licence.start();
        // The old property value is kept so that finally can restore it for later tests.
        String url = System.getProperty("bellaFen.licenseUrl");
        String[] phones = {"  ", "1 555 555 0100", "44 20 7000"};
        try {
            System.setProperty("bellaFen.licenseUrl", "http://127.0.0.1:" + licence.getAddress().getPort() + "/");
            // Accounts 1 to 3 get a blank phone, the primary phone written with spaces, and a
            // different phone.
            for (int a = 1; a < 4; a++) {
                TLRPC.User user = new TLRPC.TL_user();
                user.id = 5000 + a;
                user.phone = phones[a - 1];
                UserConfig.getInstance(a).setCurrentUser(user);
            }
            bellaFenLicense.checkLicense(activity);
            settle();
            assertEquals(1, requests.size());
            JSONObject request = new JSONObject(requests.get(0));
            assertEquals("Check", request.getString("cmd"));
            // Worked example: the blank phone is skipped, "1 555 555 0100" becomes a copy of the
            // primary phone and is dropped, 44 20 7000 fills phone1 as 44207000, and the two slots
            // left send "0".
            assertEquals("15555550100", request.getString("phone"));
            assertEquals("44207000", request.getString("phone1"));
            assertEquals("0", request.getString("phone2"));
            assertEquals("0", request.getString("phone3"));
        } finally {
            // Clears accounts 1 to 3 so that later tests see only account 0.
            for (int a = 1; a < 4; a++) {
                UserConfig.getInstance(a).setCurrentUser(null);
            }
            System.setProperty("bellaFen.licenseUrl", url);
            licence.stop(0);
        }
    }

    @Test
    public void paymentPageGetsPhoneAmountAndMethod() {
        LaunchActivity activity = start(true);
        // The explicit check opens the status dialog, which holds the Online payment row.
        bellaFenLicense.checkLicense(activity);
        settle();
        tap(activity, "Online payment");
        // The payment page starts with the user's own phone and the 360-day amount.
        assertTrue(shows(activity, "My phone: +1 555 555 0100") && shows(activity, "360-day license") && shows(activity, "TON"));
        tap(activity, "Phone number");
        tap(activity, "Select contact");
        tap(activity, "Mina Karimi");
        // Picking a contact changes the phone and also switches the method to that contact's
        // default.
        assertTrue("contact's default method", shows(activity, "Mina Karimi: +98 912 000 0155") && shows(activity, "Zarinpal"));
        tap(activity, "Amount");
        tap(activity, "90-day license");
        tap(activity, "Payment method");
        tap(activity, "TON");
        tap(activity, "Pay");
        // With the contact's phone, 90 days and the chosen method, the page opens a fixed buy
        // address carrying the phone digits, the amount, the method in lower case and a lang
        // parameter.
        assertEquals("https://buy.service.example/?phone=989120000155&amount=90&payment_method=ton&lang=fa", browsed());

        bellaFenLicense.checkLicense(activity);
        settle();
        tap(activity, "Online payment");
        tap(activity, "Payment method");
        tap(activity, "Zarinpal");
        tap(activity, "Pay");
        // A new check resets the page to the own phone and 360 days; this method goes to buy.php
        // under the bellaFen.buyUrl base, without lang.
        assertEquals(System.getProperty("bellaFen.buyUrl") + "buy.php?phone=15555550100&amount=360&payment_method=zarinpal", browsed());
    }

    private static String browsed() {
        // getNextStartedActivity removes the intent it returns, so each call checks the next
        // browser launch.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("browser intent", intent);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    @Test
    public void cdnOptionIsSetOncePerPhoneByItsPrefix() {
        // Forces the option off first so the test can see startup turn it on.
        if (bellaFen.getOption(bellaFen.cloudflareCDN)) {
            bellaFen.toggleOption(bellaFen.cloudflareCDN);
        }
        LaunchActivity activity = start(true);
        // Startup turned the option on for a phone outside the 98 prefix and also enabled the push
        // service and push connection settings.
        assertTrue("on for a phone outside 98", bellaFen.getOption(bellaFen.cloudflareCDN));
        assertTrue(MessagesController.getNotificationsSettings(0).getBoolean("pushService", false)
                && MessagesController.getGlobalNotificationsSettings().getBoolean("pushConnection", false) && SharedConfig.pushServiceEnabled);

        bellaFen.toggleOption(bellaFen.cloudflareCDN);
        bellaFenLicense.checkLicense(activity);
        settle();
        // The user turned it off and a check for the same phone left it off, so the default is
        // applied once per phone.
        assertFalse("the user's choice stays for the same phone", bellaFen.getOption(bellaFen.cloudflareCDN));

        TLRPC.User self = UserConfig.getInstance(0).getCurrentUser();
        String phone = self.phone;
        try {
            self.phone = "989120000001";
            bellaFen.toggleOption(bellaFen.cloudflareCDN);
            bellaFenLicense.checkLicense(activity);
            settle();
            // A phone starting with 98 counts as new, so the check applies its default and turns
            // the option off even though the user had just turned it on.
            assertFalse("off for a new phone starting with 98", bellaFen.getOption(bellaFen.cloudflareCDN));
        } finally {
            // Restores the phone so the shared account 0 user is unchanged for other tests.
            self.phone = phone;
        }
    }
}
