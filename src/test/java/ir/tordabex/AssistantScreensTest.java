/*
 * Drives the assistant screens as a user would, by tapping visible texts in a LaunchActivity and
 * reading the screen lines that Device reports, then checks the results through AssistantBridge
 * and the service's shared settings. openAssistants() turns on the two accessibility options and
 * walks Settings to the assistants hub. installer() pauses and resumes the activity around an
 * install or uninstall so the hub refreshes as it would on return from the system screen. The hub
 * test runs a LocalServer for downloads and stops it even if the test fails.
 */
package ir.tordabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import ir.bellaFen;
import ir.bellafen.assistant.api.IOcrService;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.R;
import org.telegram.ui.LaunchActivity;

import stubs.assistant.AssistantService;
import stubs.device.Device;
import stubs.server.LocalServer;

/** The assistant screens, as a user drives them, through AssistantBridge to the assistant app stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AssistantScreensTest {

    private ActivityController<LaunchActivity> controller;
    private LaunchActivity activity;

    private void openAssistants() {
        // The options only toggle, so each one is flipped only when it is off; the hub is reached
        // through these two options.
        if (!bellaFen.getOption(bellaFen.accessibilityPlus)) bellaFen.toggleOption(bellaFen.accessibilityPlus);
        if (!bellaFen.getOption(bellaFen.bellaFenAccessibility)) bellaFen.toggleOption(bellaFen.bellaFenAccessibility);
        controller = Robolectric.buildActivity(LaunchActivity.class).setup();
        activity = controller.get();
        Device.idle();
        tap(R.string.Settings);
        tap(R.string.bellaFenSettings);
        tap(R.string.bellaFenAssistants);
    }

    private void tap(int text) {
        tap(activity.getString(text));
    }

    private void tap(String text) {
        // The failure message lists the current screen lines, which shows why the text was not
        // found.
        assertTrue(text + " in " + screen(), Device.click(activity, text, false));
        Device.idle();
    }

    private List<String> screen() {
        return Device.screen(activity);
    }

    /** The user leaves for the system installer and comes back when it is done. */
    private void installer(Runnable system) {
        // Pausing before the change and resuming after it makes the screen run its resume path
        // with the new package state, as a return from the system installer would.
        controller.pause();
        system.run();
        Device.idle();
        controller.resume();
        Device.idle();
    }

    /** The download server answers on its own thread: waits for the dialog showing line. */
    private void awaitDialog(String line) {
        // Polls at most 40 idle rounds and looks only at lines after the "-- dialog" marker. It
        // returns quietly if the line never shows, so callers assert on the screen themselves.
        for (int i = 0; i < 40; i++) {
            List<String> lines = screen();
            if (lines.indexOf("-- dialog") >= 0 && lines.subList(lines.indexOf("-- dialog"), lines.size()).contains(line)) return;
            Device.idle();
        }
    }

    @Test
    public void hubUpdatesUninstallsAndInstallsTheAssistant() throws Exception {
        AssistantBridgeTest.newProcess();
        LocalServer server = Device.startServer();
        try {
            updateUninstallAndInstall();
        } finally {
            server.stop();
        }
    }

    private void updateUninstallAndInstall() throws Exception {
        // An installed 1.1.0 build makes the hub offer an update, with the row showing the
        // installed version.
        Device.installAssistant(AssistantBridgeTest.apk("1.1.0", 11, 6));
        openAssistants();
        assertTrue(screen().contains("~ Update assistant, v1.1.0"));
        tap(R.string.AssistantUpdate);
        awaitDialog(activity.getString(R.string.AssistantUpdate));
        // The first tap opens the dialog and the second confirms it; the download runs on the
        // server's thread, so the install intent is polled for up to 40 idle rounds.
        tap(R.string.AssistantUpdate);
        Intent install = shadowOf(activity).getNextStartedActivity();
        for (int i = 0; i < 40 && install == null; i++) {
            Device.idle();
            install = shadowOf(activity).getNextStartedActivity();
        }
        assertEquals("application/vnd.android.package-archive", install.getType());
        File apk = new File(install.getData().getPath());
        // The downloaded APK is installed from the path the install intent points to, inside
        // installer() so the hub refreshes afterwards.
        installer(() -> {
            try {
                Device.installAssistant(apk);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        assertTrue(screen().contains("~ Update assistant, v1.2.0"));
        tap(R.string.AssistantUpdate);
        // With the offered version installed, tapping update shows the up-to-date toast instead of
        // a dialog.
        assertEquals(activity.getString(R.string.AssistantUpToDate), ShadowToast.getTextOfLatestToast());

        tap(R.string.AssistantUninstall);
        assertEquals(Intent.ACTION_UNINSTALL_PACKAGE, shadowOf(activity).getNextStartedActivity().getAction());
        installer(Device::uninstallAssistant);
        // After uninstalling, the hub no longer shows the image row and offers install instead.
        assertFalse(screen().contains(activity.getString(R.string.AssistantImage)));
        tap(R.string.AssistantInstall);
        awaitDialog("The download size is 36 B. Continue?");
        assertTrue(screen().contains("The download size is 36 B. Continue?"));
    }

    @Test
    public void ocrLanguagesAndVoiceModelsDownloadChooseAndDelete() throws Exception {
        AssistantBridgeTest.newProcess();
        Device.installAssistant(AssistantBridgeTest.SERVER_APK);
        openAssistants();
        tap(R.string.AssistantImage);
        tap(R.string.AssistantDownloadLanguageTitle);
        // Downloading Persian adds it to the installed languages, so the summary reads "English +
        // Persian".
        tap("Persian, 62.0 KB");
        assertTrue(screen().contains("English + Persian"));
        tap(R.string.AssistantOcrLanguage);
        // Tapping English deselects it and Persian stays selected, so the saved languages are
        // "fas" alone.
        tap("English");
        tap("Persian");
        tap(R.string.Save);
        assertEquals("fas", AssistantBridge.getLanguages());
        assertEquals("fas text, 8% of a 160×120 image, white on red", AssistantBridgeTest.extract(AssistantBridgeTest.PHOTO, "fas").text);
        tap("62.0 KB");
        tap(R.string.Delete);
        assertFalse(screen().contains("62.0 KB"));
        // After Persian is deleted, an eng+fas request fails with code 4.
        assertEquals(4, AssistantBridgeTest.extract(AssistantBridgeTest.PHOTO, "eng+fas").code);

        activity.onBackPressed();
        Device.idle();
        tap(R.string.VoiceHeader);
        File voice = new File("stubs/device/media/voice.wav");
        AssistantBridgeTest.Reply missing = new AssistantBridgeTest.Reply();
        // Transcribing before any voice model is downloaded fails with code 10.
        AssistantBridge.transcribe(voice, null, missing);
        Device.idle();
        assertEquals(10, missing.code);
        tap(R.string.AssistantDownloadVoiceModel);
        tap("Persian, 120.0 KB");
        // Downloading the Persian voice model also makes Persian the voice language, so transcribe
        // with a null language answers in fas.
        assertEquals("fas", AssistantBridge.getVoiceLanguage());
        AssistantBridgeTest.Reply transcript = new AssistantBridgeTest.Reply();
        AssistantBridge.transcribe(voice, null, transcript);
        Device.idle();
        assertEquals("(fas) 40.0 seconds of speech", transcript.text);
        tap("120.0 KB");
        tap(R.string.Delete);
        assertFalse(screen().contains("120.0 KB"));
    }

    @Test
    public void aiSettingsWithConsentReachTheAssistant() throws Exception {
        AssistantBridgeTest.newProcess();
        AssistantService service = Device.installAssistant(AssistantBridgeTest.SERVER_APK);
        openAssistants();
        tap(R.string.AssistantAi);
        tap(R.string.AssistantProvider);
        tap("Claude");
        tap(R.string.AssistantApiKey);
        Device.field(activity).setText("key-1");
        tap(R.string.Save);
        tap(R.string.AssistantModel);
        float density = AndroidUtilities.density;
        // A density of 3 makes the loaded model list tall; it is restored right after the tap, and
        // the list height must stay within half the display height.
        AndroidUtilities.density = 3;
        tap(R.string.AssistantLoadModels);
        AndroidUtilities.density = density;
        View models = ((ViewGroup) Device.field(activity).getParent()).getChildAt(1);
        assertTrue(models.getLayoutParams().height <= AndroidUtilities.displaySize.y / 2);
        tap("anthropic.com/vision");
        tap(R.string.AssistantDescribeWithAi);
        // Cancelling the consent dialog leaves VLM description off; only Enable turns it on.
        tap(R.string.Cancel);
        assertFalse(AssistantBridge.isDescribeWithVlmEnabled());
        tap(R.string.AssistantDescribeWithAi);
        tap(R.string.Enable);
        AssistantBridgeTest.Reply described = new AssistantBridgeTest.Reply();
        AssistantBridge.describeImage(AssistantBridgeTest.PHOTO, described);
        Device.idle();
        assertEquals("(eng, anthropic.com/vision) A landscape image of 160×120 pixels, mostly red (#D32F2F) with white.", described.text);

        // Choosing an own provider for DESCRIBE fills in the provider's default base URL. The
        // shared provider, key and model reach the assistant unchanged next to the describe* keys.
        tap(R.string.AssistantOwnProvider);
        tap("OpenAI");
        assertEquals("https://api.openai.com/v1", AssistantBridge.getBaseUrl(AssistantBridge.AiScope.DESCRIBE));
        Map<?, ?> remote = IOcrService.Stub.asInterface(service).getSharedSettings();
        assertEquals("Claude", remote.get("aiProvider"));
        assertEquals("key-1", remote.get("aiApiKey"));
        assertEquals("anthropic.com/vision", remote.get("aiModel"));
        assertEquals("true", remote.get("describeEnabled"));
        assertEquals("OpenAI", remote.get("describeProvider"));
    }
}
