/*
 * Drives the real launch screens under Robolectric through a round trip: read the emoji option,
 * save a backup, flip the option, restore, and expect the value read before saving. tap clicks by
 * visible text and idles the device afterwards, so each next screen is drawn before it is
 * searched. The damaged case writes a broken backup itself and restores it through the system
 * picker.
 */
package ir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.provider.MediaStore;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.telegram.messenger.R;
import org.telegram.ui.LaunchActivity;

import ir.velverex.BellaFenSettings;
import stubs.device.Device;
import stubs.device.MediaProvider;

/** Settings backups from the hub and from the older root screen with FileDialog. */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {

    @Test
    public void hubBackupIsListedAndRestoredWithTheChangedOption() {
        // Registers MediaProvider under the MediaStore authority before the hub saves to
        // Documents.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        LaunchActivity activity = hub();
        // Read before saving, so the toggle below leaves a different value that only the restore
        // can bring back.
        boolean saved = bellaFen.getOption(bellaFen.emoji);
        tap(activity, activity.getString(R.string.backup));
        tap(activity, activity.getString(R.string.backupSaveToDocuments));
        bellaFen.toggleOption(bellaFen.emoji);
        tap(activity, activity.getString(R.string.restore));
        tap(activity, backupLine(activity));
        assertEquals(saved, bellaFen.getOption(bellaFen.emoji));
    }

    @Test
    public void fileDialogRoundTripFromTheOlderRootScreen() {
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        activity.presentFragment(new BellaFenSettings(), false, false);
        Device.idle();
        boolean saved = bellaFen.getOption(bellaFen.emoji);
        tap(activity, activity.getString(R.string.backup));
        // The older screen confirms the backup in a dialog before anything is written.
        tap(activity, activity.getString(R.string.OK));
        bellaFen.toggleOption(bellaFen.emoji);
        tap(activity, activity.getString(R.string.restore));
        tap(activity, backupLine(activity));
        assertEquals(saved, bellaFen.getOption(bellaFen.emoji));
    }

    @Test
    public void damagedBackupLeavesTheSettingsUnchanged() throws Exception {
        String settings = bellaFen.backup();
        File damaged = new File(RuntimeEnvironment.getApplication().getCacheDir(), "damaged.bellaFenSetting");
        // Flips the emoji option inside the JSON text. A restore that applied part of the file
        // would then show up as a changed setting.
        String changed = settings.replace("\"option" + bellaFen.emoji + "\":" + bellaFen.getOption(bellaFen.emoji),
                "\"option" + bellaFen.emoji + "\":" + !bellaFen.getOption(bellaFen.emoji));
        // Also turns voiceSpeed into a string. For example "voiceSpeed":1.0 becomes
        // "voiceSpeed":"fast","_":1.0, which stays valid JSON because the old value moves to the
        // extra key.
        Files.write(damaged.toPath(), changed.replace("\"voiceSpeed\":", "\"voiceSpeed\":\"fast\",\"_\":").getBytes(StandardCharsets.UTF_8));
        LaunchActivity activity = hub();
        // No backup is stored, so Restore opens the system picker at once.
        tap(activity, activity.getString(R.string.restore));
        Device.pick(activity, damaged.getPath());
        Device.idle();
        // Comparing whole backup texts shows that not even the flipped emoji option was applied
        // from the rejected file.
        assertEquals(settings, bellaFen.backup());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(activity.getString(R.string.restoreFailed)));
    }

    private static LaunchActivity hub() {
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        Device.idle();
        tap(activity, activity.getString(R.string.Settings));
        tap(activity, activity.getString(R.string.bellaFenSettings));
        return activity;
    }

    private static void tap(LaunchActivity activity, String text) {
        // When nothing on screen matches, the assertion fails and names the text.
        assertTrue(text, Device.click(activity, text, false));
        Device.idle();
    }

    /** The one listed backup, as the restore dialog shows it. */
    private static String backupLine(LaunchActivity activity) {
        // Returns the first screen line carrying the backup extension. When there is none, the
        // error shows the whole screen.
        for (String line : Device.screen(activity)) {
            if (line.contains(".bellaFenSetting")) return line;
        }
        throw new AssertionError("no backup listed in " + Device.screen(activity));
    }
}
