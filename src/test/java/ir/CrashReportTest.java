/*
 * Installs the crash handler fresh for each test. Crashes come from throwing on a new thread or
 * from calling the default handler directly. The tests then inspect the .log reports under
 * bellafen_crashes and what LocalServer received after the upload job ran. runJob cancels the
 * pending job before running it, so the scheduler afterwards holds only jobs added during or after
 * that run. Together the tests cover one report per fingerprint, the size cap, header parsing,
 * retry after a refused key, and the upload lock blocking a second job.
 */
package ir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;

import java.io.File;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowJobService;
import org.robolectric.util.ReflectionHelpers;

import stubs.device.Device;
import stubs.server.LocalServer;

/** Crash reports written by the installed handler and uploaded by the job to the crash server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {

    /**
     * Must equal the id the reporter schedules its upload job under, or getPendingJob finds
     * nothing.
     */
    private static final int JOB_ID = 0x42474352;
    private final Application app = RuntimeEnvironment.getApplication();
    private LocalServer server;
    private Thread.UncaughtExceptionHandler before;

    /** The handler is installed once per process; each test's app gets its own, wrapping no other. */
    @Before
    public void install() throws Exception {
        server = Device.startServer();
        // Kept so restore can put back the handler the test runner had.
        before = Thread.getDefaultUncaughtExceptionHandler();
        // Cleared so the newly installed handler has nothing earlier to chain to.
        Thread.setDefaultUncaughtExceptionHandler(null);
        // Resets the once-per-process guard by reflection. Without this, install would return
        // early in every test after the first.
        ReflectionHelpers.setStaticField(bellaFenCrashReporter.class, "installed", false);
        bellaFenCrashReporter.install(app);
    }

    @After
    public void restore() {
        Thread.setDefaultUncaughtExceptionHandler(before);
        server.stop();
    }

    private JobScheduler scheduler() {
        return (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }

    private File[] reports() {
        // Only .log files count. A missing folder yields an empty array instead of null.
        File[] files = new File(app.getFilesDir(), "bellafen_crashes").listFiles((dir, name) -> name.endsWith(".log"));
        return files == null ? new File[0] : files;
    }

    private static void crash(Throwable error) {
        // Calls the installed handler on the test thread itself, so the report is written without
        // the thread dying.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), error);
    }

    /** Runs the pending upload job; answers whether it asked for a retry. */
    private boolean runJob() throws Exception {
        JobInfo job = scheduler().getPendingJob(JOB_ID);
        assertNotNull("upload job scheduled", job);
        // Cancelled before running, so a job scheduled again by the run is the only one left
        // pending.
        scheduler().cancel(JOB_ID);
        ShadowJobService shadow = shadowOf(Device.runJob(job));
        assertTrue(shadow.getIsJobFinished());
        // True means the job asked to be retried later.
        return shadow.getIsRescheduleNeeded();
    }

    @Test
    public void uncaughtCrashIsWrittenThenUploadedByTheJob() throws Exception {
        Thread thread = new Thread(() -> {
            throw new IllegalStateException("boom");
        }, "worker");
        thread.start();
        // join returns only after the thread has died, and by then the handler has written the
        // report.
        thread.join();
        File[] reports = reports();
        assertEquals(1, reports.length);
        String log = new String(Files.readAllBytes(reports[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(log, log.startsWith("Error-Type: java.lang.IllegalStateException\n") && log.contains("Thread: worker\n")
                && log.contains("java.lang.IllegalStateException: boom\n\tat ir.CrashReportTest.lambda$"));

        assertFalse(runJob());
        // The report file is named by its fingerprint, which the server receives as errorHash.
        String fingerprint = reports[0].getName().replace(".log", "");
        List<Map<String, String>> received = server.getCrashReports();
        assertEquals(1, received.size());
        assertEquals(fingerprint, received.get(0).get("errorHash"));
        assertEquals(log, received.get(0).get("errorLog"));
        // After a successful send, a marker named by the fingerprint appears in
        // bellafen_crash_sent and the pending report is removed.
        assertTrue(new File(app.getFilesDir(), "bellafen_crash_sent/" + fingerprint).isFile());
        assertFalse(reports[0].exists());
    }

    @Test
    public void sameCrashIsStoredOnceAndNeverAfterItWasSent() throws Exception {
        Throwable first = new IllegalStateException("first");
        Throwable again = new IllegalStateException("again, other line");
        crash(first);
        // This has the same type as the first crash and a different message and construction line,
        // yet it is expected to share the first's fingerprint.
        crash(again);
        // The wrapped cause counts as the same crash too, and the last write wins: the single
        // report holds "same root cause".
        crash(new RuntimeException("wrapper", new IllegalStateException("same root cause")));
        File[] reports = reports();
        assertEquals("one report per fingerprint", 1, reports.length);
        assertTrue(new String(Files.readAllBytes(reports[0].toPath()), StandardCharsets.UTF_8).contains("same root cause"));
        // A different exception type gives a second report.
        crash(new IllegalArgumentException("other"));
        assertEquals(2, reports().length);

        assertFalse(runJob());
        assertEquals(2, server.getCrashReports().size());
        // This fingerprint is now marked sent, so crashing again writes nothing.
        crash(first);
        assertEquals("a sent crash is not written again", 0, reports().length);
    }

    @Test
    public void uploadCapsTheReportAndReadsItsHeaders() throws Exception {
        // A message of 200,000 characters pushes the log well past the cap.
        crash(new IllegalStateException(new String(new char[200_000]).replace('\0', 'x')));
        File capped = reports()[0];
        // The stored file is cut to 128 KiB with "\n[truncated]" appended, 131072 + 12 = 131084
        // bytes of ASCII.
        assertEquals(128 * 1024 + "\n[truncated]".length(), capped.length());
        File directory = capped.getParentFile();
        // A report in the older form with no headers.
        Files.write(new File(directory, "old.log").toPath(), "java.lang.Error: old\n\tat a.B.c(B.java:1)\n".getBytes(StandardCharsets.UTF_8));
        // Headers that do not parse cleanly, one with a non-numeric Error-Line and one that does
        // not start with Error-Class:.
        Files.write(new File(directory, "odd.log").toPath(), "Error-Type: X\nError-Line: twelve\nnot Error-Class: Y\n".getBytes(StandardCharsets.UTF_8));
        // With no time header, crashTime has to come from this modification time, sent as UTC with
        // milliseconds.
        new File(directory, "old.log").setLastModified(1_600_000_000_000L);

        assertFalse(runJob());
        Map<String, Map<String, String>> received = new HashMap<>();
        for (Map<String, String> report : server.getCrashReports()) {
            received.put(report.get("errorHash"), report);
        }
        Map<String, String> big = received.get(capped.getName().replace(".log", ""));
        // The upload carries exactly the 128 KiB cap, so the stored truncation marker is not sent.
        assertEquals(128 * 1024, big.get("errorLog").length());
        // Class, method and file point at the frame in this test where the exception was built.
        assertEquals("ir.CrashReportTest", big.get("errorClass"));
        assertEquals("uploadCapsTheReportAndReadsItsHeaders", big.get("errorMethod"));
        assertEquals("CrashReportTest.java", big.get("errorFile"));
        assertTrue(Integer.parseInt(big.get("errorLine")) > 0);
        Map<String, String> old = received.get("old");
        // The header-less file's first line becomes errorType, its class stays empty and its line
        // is -1.
        assertEquals("java.lang.Error: old", old.get("errorType"));
        assertEquals("", old.get("errorClass"));
        assertEquals("-1", old.get("errorLine"));
        assertEquals("2020-09-13T12:26:40.000Z", old.get("crashTime"));
        Map<String, String> odd = received.get("odd");
        assertEquals("X", odd.get("errorType"));
        // The non-numeric Error-Line reads as -1, and the malformed class line is ignored.
        assertEquals("-1", odd.get("errorLine"));
        assertEquals("", odd.get("errorClass"));
    }

    @Test
    public void wrongKeyIsRefusedAndTheJobRetries() throws Exception {
        crash(new IllegalStateException("boom"));
        String key = System.getProperty("bellaFen.crashKey");
        try {
            // Restored in finally, so a failing assertion cannot leave the wrong key in place for
            // other tests.
            System.setProperty("bellaFen.crashKey", "not-the-key");
            // The server refuses the upload, and the job asks to be retried.
            assertTrue("retry", runJob());
        } finally {
            System.setProperty("bellaFen.crashKey", key);
        }
        assertTrue(server.getCrashReports().isEmpty());
        assertEquals(1, reports().length);
        // Nothing is marked sent: the report stays, and the sent folder was never created, so list
        // gives null.
        assertNull(new File(app.getFilesDir(), "bellafen_crash_sent").list());

        // With the right key back in place, scheduling again uploads the kept report.
        bellaFenCrashReporter.schedulePendingUpload(app);
        assertFalse(runJob());
        assertEquals(1, server.getCrashReports().size());
    }

    @Test
    public void heldUploadLockMeansNoSecondJob() throws Exception {
        crash(new IllegalStateException("boom"));
        // Takes the job the crash scheduled and cancels it, so only what happens while the lock is
        // held is observed.
        JobInfo job = scheduler().getPendingJob(JOB_ID);
        scheduler().cancel(JOB_ID);
        FileLock lock = bellaFenCrashReporter.tryAcquireUploadLock(app);
        try {
            bellaFenCrashReporter.schedulePendingUpload(app);
            // While the lock is held, scheduling adds no job.
            assertTrue("not scheduled while held", scheduler().getAllPendingJobs().isEmpty());
            ShadowJobService shadow = shadowOf(Device.runJob(job));
            // The job finishes without asking for a retry and without uploading, and the report
            // stays on disk.
            assertTrue(shadow.getIsJobFinished() && !shadow.getIsRescheduleNeeded());
            assertEquals(1, reports().length);
            assertTrue(server.getCrashReports().isEmpty());
        } finally {
            bellaFenCrashReporter.releaseUploadLock(lock);
        }
        bellaFenCrashReporter.schedulePendingUpload(app);
        // Once the lock is released, scheduling works again.
        assertNotNull(scheduler().getPendingJob(JOB_ID));
    }
}
