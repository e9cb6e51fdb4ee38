/*
 * Tests the update flow: getting a manifest from a cached root or the local download server,
 * comparing version names, downloading a package with a SHA-256 check, and resuming a partial
 * download. Network tests start the server through Device and stop it in finally. Asynchronous
 * callbacks store their result, or the string "error", in one-element arrays that waitFor polls
 * while it idles the looper, for at most 60 seconds. cacheManifestRoot(null) clears the cached
 * root before any test that must reach the server.
 */
package ir;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.telegram.messenger.R;
import org.telegram.ui.LaunchActivity;

import stubs.device.Device;
import stubs.server.LocalServer;

/** Update checks against the download server stand-in, downloads, checksums and resumes. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    /**
     * The package the server serves; the installer and resume tests compare the downloaded bytes
     * with it byte for byte.
     */
    private static final File APP = new File("stubs/server/files/bellaFen-1.1.0-2.apk");

    @Test
    public void manualCheckFindsNewerAppThenDownloadsVerifiesAndInstalls() throws Exception {
        LocalServer server = Device.startServer();
        try {
            // Clearing the cached root forces a real server request; turning accessibility on
            // means progress is sent as accessibility events, which the end of the test inspects.
            bellaFenUpdate.cacheManifestRoot(null);
            AccessibilityManager am = (AccessibilityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACCESSIBILITY_SERVICE);
            shadowOf(am).setEnabled(true);
            LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
            // Opens Settings, then the app's own settings, then the update check, idling after
            // each click.
            for (int row : new int[]{R.string.Settings, R.string.bellaFenSettings, R.string.bellaFenCheckUpdate}) {
                assertTrue(Device.click(activity, activity.getString(row), false));
                Device.idle();
            }
            // The expected row is built from resources with the app name, installed version 1.0
            // and offered version 1.1.0.
            String line = activity.getString(R.string.bellaFenUpdateStatusAvailable, activity.getString(R.string.AppName), "1.0", "1.1.0");
            waitFor(() -> Device.find(activity, line) != null);
            assertTrue(Device.click(activity, line, false));
            Intent[] started = new Intent[1];
            // The assignment inside the condition keeps the intent, since getNextStartedActivity
            // removes it once it is returned.
            waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
            Intent installer = started[0];
            assertEquals("application/vnd.android.package-archive", installer.getType());
            // The installer intent uses the package archive MIME type and points to a file that
            // matches the served APK byte for byte.
            assertArrayEquals(Files.readAllBytes(APP.toPath()), Files.readAllBytes(new File(installer.getData().getPath()).toPath()));
            boolean progress = false;
            for (AccessibilityEvent event : shadowOf(am).getSentAccessibilityEvents()) {
                // At least one event must report version 1.1.0 at 100%.
                progress |= event.getText().toString().contains("1.1.0, 100%");
            }
            assertTrue(progress);
        } finally {
            server.stop();
        }
    }

    @Test
    public void versionNamesCompareNumericallyPartByPart() {
        // Parts compare as numbers, so 10 beats 9; a shorter name is not newer than the same name
        // with a trailing .0; the first differing part decides, as 0 below 1 in 1.0.9 against 1.1,
        // or 2 over 1 despite the -beta suffix; null is not newer.
        assertTrue(bellaFenUpdate.isNewerVersionName("1.10", "1.9"));
        assertTrue(bellaFenUpdate.isNewerVersionName("1.2.1", "1.2"));
        assertFalse(bellaFenUpdate.isNewerVersionName("1.2", "1.2.0"));
        assertFalse(bellaFenUpdate.isNewerVersionName("1.0.9", "1.1"));
        assertTrue(bellaFenUpdate.isNewerVersionName("2.0-beta", "1.9.9"));
        assertFalse(bellaFenUpdate.isNewerVersionName(null, "1.0"));
    }

    @Test
    public void cachedRootAnswersBeforeTheServerAndAFailedCheckShowsTheFailureLine() throws Exception {
        LocalServer server = Device.startServer();
        // The server is stopped at once, so the first answer can only come from the cached root.
        server.stop();
        bellaFenUpdate.cacheManifestRoot(new JSONObject("{\"app\":{\"versionCode\":9,\"versionName\":\"9.0\",\"url\":\"files/bellaFen-9.0-9.apk\",\"size\":5,\"sha256\":\"ab\"}}"));
        Object[] answer = new Object[1];
        bellaFenUpdate.check(callback(answer));
        waitFor(() -> answer[0] != null);
        bellaFenUpdate.Manifest manifest = (bellaFenUpdate.Manifest) answer[0];
        assertEquals("9.0", manifest.versionName);
        // A relative url is resolved against the bellaFen.downloadUrl property, joined by a slash.
        assertEquals(System.getProperty("bellaFen.downloadUrl") + "/files/bellaFen-9.0-9.apk", manifest.url);

        // An entry without a checksum is not usable: the stopped server is asked and fails.
        bellaFenUpdate.cacheManifestRoot(new JSONObject("{\"app\":{\"versionName\":\"9.0\",\"url\":\"files/bellaFen-9.0-9.apk\"}}"));
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        bellaFenUpdates.show(activity, null, false, null);
        // The failure line puts the app name and installed version above the failure message.
        String line = activity.getString(R.string.AppName) + ": 1.0\n" + activity.getString(R.string.bellaFenUpdateFailed);
        waitFor(() -> Device.find(activity, line) != null);
        assertTrue(Device.click(activity, activity.getString(R.string.Close), false));
        Device.idle();
        bellaFenUpdate.cacheManifestRoot(null);
    }

    @Test
    public void automaticCheckStaysSilentForAReleaseAlreadyShown() throws Exception {
        LocalServer server = Device.startServer();
        try {
            bellaFenUpdate.cacheManifestRoot(null);
            LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
            // The first automatic show finds a release and opens the updates dialog; after it is
            // closed, a second show for the same release opens nothing and runs the given callback
            // instead.
            bellaFenUpdates.show(activity, null, true, null);
            waitFor(() -> Device.find(activity, activity.getString(R.string.bellaFenUpdatesTitle)) != null);
            assertTrue(Device.click(activity, activity.getString(R.string.Close), false));
            Device.idle();
            boolean[] silent = new boolean[1];
            bellaFenUpdates.show(activity, null, true, () -> silent[0] = true);
            waitFor(() -> silent[0]);
            assertNull(Device.find(activity, activity.getString(R.string.bellaFenUpdatesTitle)));
        } finally {
            server.stop();
        }
    }

    @Test
    public void checksumMismatchIsRejected() throws Exception {
        LocalServer server = Device.startServer();
        try {
            bellaFenUpdate.Manifest manifest = new bellaFenUpdate.Manifest();
            manifest.url = System.getProperty("bellaFen.downloadUrl") + "/files/" + APP.getName();
            // The expected checksum is one the served file does not hash to.
            manifest.sha256 = ResumableDownload.toHex(new byte[32]);
            Object[] answer = new Object[1];
            bellaFenUpdate.download(manifest, download(answer, null));
            waitFor(() -> answer[0] != null);
            assertEquals("error", answer[0]);
            File dir = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
            // After a mismatch, neither the finished file nor its .part file is left in the
            // external files directory.
            assertFalse(new File(dir, "bellaFenUpdate.apk").exists());
            assertFalse(new File(dir, "bellaFenUpdate.apk.part").exists());
        } finally {
            server.stop();
        }
    }

    @Test
    public void partialDownloadResumesFromItsEnd() throws Exception {
        LocalServer server = Device.startServer();
        try {
            byte[] bytes = Files.readAllBytes(APP.toPath());
            String sha = sha256(bytes);
            String url = System.getProperty("bellaFen.downloadUrl") + "/files/" + APP.getName();
            File dir = RuntimeEnvironment.getApplication().getCacheDir();
            // A .part file holding the first 10 bytes, with a .meta file naming the same url,
            // checksum, a quoted validator and the total size, lets start continue instead of
            // starting over.
            Files.write(new File(dir, "app.apk.part").toPath(), Arrays.copyOf(bytes, 10));
            Files.write(new File(dir, "app.apk.part.meta").toPath(), new JSONObject().put("url", url).put("sha256", sha)
                    .put("validator", "\"" + sha + "\"").put("total", bytes.length).toString().getBytes());
            Object[] answer = new Object[1];
            List<Long> progress = new ArrayList<>();
            ResumableDownload.start(dir, "app.apk", url, sha, download(answer, progress));
            waitFor(() -> answer[0] != null);
            assertArrayEquals(bytes, Files.readAllBytes(((File) answer[0]).toPath()));
            // The first progress report is 10, which shows the download went on from the end of
            // the part, not from zero.
            assertEquals(10L, (long) progress.get(0));
        } finally {
            server.stop();
        }
    }

    /**
     * Stores the manifest, or the string "error" on failure, in the single slot that waitFor
     * polls.
     */
    private static bellaFenUpdate.ManifestCallback callback(Object[] answer) {
        return new bellaFenUpdate.ManifestCallback() {
            @Override
            public void onManifest(bellaFenUpdate.Manifest manifest) {
                answer[0] = manifest;
            }

            @Override
            public void onError(String message) {
                answer[0] = "error";
            }
        };
    }

    /**
     * progress may be null when a test does not track it; the result slot gets the file or
     * "error".
     */
    private static ResumableDownload.Callback download(Object[] answer, List<Long> progress) {
        return new ResumableDownload.Callback() {
            @Override
            public void onProgress(long downloaded, long total) {
                if (progress != null) progress.add(downloaded);
            }

            @Override
            public void onDone(File file) {
                answer[0] = file;
            }

            @Override
            public void onError(String error) {
                answer[0] = "error";
            }
        };
    }

    private static String sha256(byte[] bytes) throws Exception {
        return ResumableDownload.toHex(MessageDigest.getInstance("SHA-256").digest(bytes));
    }

    /**
     * Checks the condition and idles the device between checks; it fails after 60 seconds, so a
     * lost callback ends the test instead of hanging it.
     */
    private static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Device.idle();
        }
    }
}
