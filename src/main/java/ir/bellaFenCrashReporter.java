/*
 * Records uncaught exceptions as one log file per crash fingerprint and uploads those files one at
 * a time to a crash endpoint over Volley. install wraps the default uncaught-exception handler:
 * writeCrash saves the report, then schedulePendingUpload asks JobScheduler for a job that runs
 * bellaFenCrashUploadService. sendPendingReports picks the oldest unsent report, and a successful
 * response writes a sent marker, deletes the log and calls sendPendingReports again for the next
 * file. The static sending flag, changed under the class lock, keeps at most one request in flight
 * in this process. A file lock lets other code check whether an upload is already running.
 */
package ir;

import android.app.ActivityManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Debug;
import android.util.Base64;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;


import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;
import org.telegram.messenger.FileLog;

public final class bellaFenCrashReporter {

    /**
     * Identity tag set on the crash request so cancelPendingReports can cancel it without touching
     * other requests in a shared queue.
     */
    private static final Object REQUEST_TAG = new Object();
    /**
     * Keeps install to one wrap per process; wrapping twice would record every crash twice.
     */
    private static boolean installed;
    /**
     * Set when a report is handed to sendReport and cleared on every completion or failure path;
     * while it is set, sendPendingReports returns at once without calling its callback.
     */
    private static boolean sending;
    /**
     * Each key library is loaded at most once per process; crashApiKeyLibraryLoaded holds the
     * result of the most recent load attempt.
     */
    private static boolean crashApiKeyLibraryLoadAttempted;
    private static boolean crashApiKeyLibraryLoaded;
    private static boolean crashApiKeyFallbackLoadAttempted;

    /**
     * A bellaFen.crashUrl system property overrides both URLs; otherwise the mirror URL is used
     * only when usesCdnMirror returns true.
     */
    private static String crashUrl(Context context) {
        return System.getProperty("bellaFen.crashUrl", usesCdnMirror(context)
                ? "https://crash-mirror.example/crash.php"
                : "https://crash.example/crash.php");
    }

    /**
     * Reads the boolean preference "option" + bellaFen.cloudflareCDN from the private "bellaFen"
     * preferences; a null context or any failure while reading yields false.
     */
    private static boolean usesCdnMirror(Context context) {
        if (context == null) {
            return false;
        }
        try {
            android.content.SharedPreferences prefs = context.getSharedPreferences("bellaFen", Context.MODE_PRIVATE);
            return prefs.getBoolean("option" + bellaFen.cloudflareCDN, false);
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * retry is true when the attempt failed and the reports should be tried again later, and false
     * when nothing was left to send.
     */
    interface UploadCallback {
        void onComplete(boolean retry);
    }

    public static synchronized void install(Context context) {
        if (installed || context == null) {
            return;
        }

        // The handler keeps the application context, so it holds no reference to a shorter-lived
        // context that was passed in.
        final Context appContext = context.getApplicationContext();
        // Captured before it is replaced so the crash still reaches the previous handler after it
        // has been recorded.
        final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            try {
                writeCrash(appContext, thread, throwable);
                schedulePendingUpload(appContext);
            } catch (Throwable error) {
                try {
                    FileLog.e(error);
                } catch (Throwable ignored) {
                }
            }

            if (defaultHandler != null) {
                defaultHandler.uncaughtException(thread, throwable);
            }
        });
        installed = true;
    }

    /**
     * Called from the crash handler, so it does nothing when there are no .log files and turns
     * runtime failures into log entries instead of throwing.
     */
    public static void schedulePendingUpload(Context context) {
        if (context == null || !hasPendingReports(context)) {
            return;
        }

        try {
            // A held upload lock means an upload is already running, so no second job is
            // scheduled.
            if (isUploadInProgress(context)) {
                Log.e("bellaFenCrashReporter", "upload job already running");
                return;
            }

            JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (scheduler == null) {
                return;
            }

            // Only the job with this fixed id matters. On API 31 and above, a pending job that is
            // not expedited is cancelled and rebuilt as an expedited one. Any other pending job is
            // left in place.
            for (JobInfo job : scheduler.getAllPendingJobs()) {
                if (job.getId() != 0x42474352) {
                    continue;
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !job.isExpedited()) {
                    scheduler.cancel(0x42474352);
                    Log.e("bellaFenCrashReporter", "replacing pending regular upload job with expedited job");
                    break;
                }
                Log.e("bellaFenCrashReporter", "upload job already scheduled");
                return;
            }

            JobInfo.Builder builder = createUploadJobBuilder(context);

            // Expedited on API 31 and above, important while foreground on API 28 to 30, and
            // neither below 28.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                builder.setExpedited(true);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                builder.setImportantWhileForeground(true);
            }

            int result = scheduler.schedule(builder.build());
            // If the expedited job is refused, it is scheduled again from a fresh builder that
            // does not have the expedited flag.
            if (result == JobScheduler.RESULT_FAILURE && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                Log.e("bellaFenCrashReporter", "expedited upload schedule failed; falling back to regular job");
                result = scheduler.schedule(createUploadJobBuilder(context).build());
            }
            Log.e("bellaFenCrashReporter", "upload job schedule result=" + result);
        } catch (RuntimeException e) {
            FileLog.e(e);
        }
    }

    /**
     * The same id is used for every schedule, so a new job replaces any job with this id. The job
     * may run on any network, and its backoff starts at 30 seconds and grows exponentially.
     */
    private static JobInfo.Builder createUploadJobBuilder(Context context) {
        return new JobInfo.Builder(
                0x42474352,
                new ComponentName(context, bellaFenCrashUploadService.class)
        )
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setBackoffCriteria(30_000L, JobInfo.BACKOFF_POLICY_EXPONENTIAL);
    }

    /**
     * The callback must not be null. It is called with false when no report needs sending;
     * otherwise it is called later, from the request listeners in sendReport.
     */
    static synchronized void sendPendingReports(Context context, RequestQueue queue, UploadCallback callback) {
        if (sending || context == null || queue == null) {
            return;
        }
        Context appContext = context.getApplicationContext();

        File directory = getCrashDirectory(appContext);
        // Only finished .log files are listed; .tmp files that are still being written are
        // ignored.
        File[] reports = directory.listFiles((dir, name) -> name.endsWith(".log"));
        if (reports == null || reports.length == 0) {
            callback.onComplete(false);
            return;
        }

        // Oldest first, by modification time.
        Arrays.sort(reports, Comparator.comparingLong(File::lastModified));
        Log.e("bellaFenCrashReporter", "sendPendingReports: " + reports.length);
        for (File report : reports) {
            String fingerprint = fingerprintFromFile(report);
            // Starts the first report that has not been sent, then returns; the chain goes on from
            // the response listener. Reports already marked as sent are deleted as duplicates. A
            // file named just ".log" has a null fingerprint and is also deleted.
            if (fingerprint != null && !isFingerprintSent(appContext, fingerprint)) {
                sending = true;
                Log.e("bellaFenCrashReporter", "sendReport: " + fingerprint);
                sendReport(appContext, queue, report, fingerprint, callback);
                return;
            }
            if (!report.delete()) {
                FileLog.e("Unable to delete duplicate crash report " + report.getName());
            }
        }
        callback.onComplete(false);
    }

    /**
     * Cancels the tagged requests and clears sending so that a later sendPendingReports can start
     * again.
     */
    static synchronized void cancelPendingReports(RequestQueue queue) {
        if (queue != null) {
            queue.cancelAll(REQUEST_TAG);
        }
        sending = false;
    }

    /**
     * Takes the cross-process upload lock without blocking and returns it, or returns null. The
     * caller releases it through releaseUploadLock. When no lock is obtained, the channel is
     * closed so no file descriptor stays open. A lock already held in this JVM makes tryLock throw
     * OverlappingFileLockException, which is caught here, so that case also returns null.
     */
    static FileLock tryAcquireUploadLock(Context context) {
        FileChannel channel = null;
        try {
            channel = new RandomAccessFile(new File(context.getFilesDir(), "bellafen_crash_upload.lock"), "rw").getChannel();
            FileLock lock = channel.tryLock();
            if (lock == null) {
                channel.close();
            }
            return lock;
        } catch (Exception ignored) {
            if (channel != null) {
                try {
                    channel.close();
                } catch (Exception ignored2) {
                }
            }
            return null;
        }
    }

    /**
     * Releases the lock, then closes its channel. A null lock is ignored and failures are
     * swallowed, so this can be called on any path.
     */
    static void releaseUploadLock(FileLock lock) {
        if (lock == null) {
            return;
        }

        FileChannel channel = lock.channel();
        try {
            lock.release();
        } catch (Exception ignored) {
        }

        try {
            channel.close();
        } catch (Exception ignored) {
        }
    }

    private static void sendReport(Context context, RequestQueue queue, File report, String fingerprint, UploadCallback callback) {
        String errorLog;
        // If the file cannot be read, the busy flag is cleared and a retry is requested, and the
        // report stays on disk.
        try {
            errorLog = readReport(report);
        } catch (Exception e) {
            FileLog.e(e);
            sending = false;
            callback.onComplete(true);
            return;
        }

        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            JSONObject body = new JSONObject();
            body.put("cmd", "Error");
            body.put("packageName", context.getPackageName());
            body.put("versionName", packageInfo.versionName);
            // Integer division, for example 12345 becomes 1234.
            body.put("versionCode", packageInfo.versionCode / 10);
            body.put("bellaFenVersion", 144);
            // Fields come from the report's header lines. If a header is missing, crash time falls
            // back to the file's modification time and error type falls back to the first line of
            // the log.
            body.put("crashTime", headerValue(errorLog, "Crash-Time", formatTimestamp(report.lastModified())));
            body.put("errorType", headerValue(errorLog, "Error-Type", firstLine(errorLog)));
            body.put("errorClass", headerValue(errorLog, "Error-Class", ""));
            body.put("errorMethod", headerValue(errorLog, "Error-Method", ""));
            body.put("errorFile", headerValue(errorLog, "Error-File", ""));
            // -1 when the header is missing or is not an integer.
            body.put("errorLine", headerIntValue(errorLog, "Error-Line", -1));
            body.put("errorHash", fingerprint);
            body.put("errorLogEncoding", "gzip+base64");
            // The log is gzipped, then Base64-encoded without line breaks, as the errorLogEncoding
            // field states.
            body.put("errorLog", encodeErrorLog(errorLog));

            String requestUrl = crashUrl(context);
            Log.e("bellaFenCrashReporter", "request: " + requestUrl);
            JsonObjectRequest request = new JsonObjectRequest(
                    Request.Method.POST,
                    requestUrl,
                    body,
                    response -> {
                        Log.e("bellaFenCrashReporter", "response: " + response);
                        // Only a JSON body with "ok": true counts as accepted; any other response
                        // requests a retry and keeps the report.
                        boolean ok = response != null && response.optBoolean("ok", false);
                        if (ok) {
                            boolean markedSent;
                            // The report is deleted only after its sent marker has been saved. If
                            // the marker fails, the file stays and a retry is requested. If the
                            // delete fails, the next run finds the marker and removes the file as
                            // a duplicate.
                            synchronized (bellaFenCrashReporter.class) {
                                markedSent = markFingerprintSent(context, fingerprint);
                                if (markedSent && !report.delete()) {
                                    FileLog.e("Unable to delete sent crash report " + report.getName());
                                }
                                sending = false;
                            }
                            if (markedSent) {
                                // Called after the class lock is released and with sending
                                // cleared, so this continues with the next oldest file and the
                                // same callback gets the final result.
                                sendPendingReports(context, queue, callback);
                            } else {
                                callback.onComplete(true);
                            }
                            return;
                        }
                        synchronized (bellaFenCrashReporter.class) {
                            sending = false;
                        }
                        callback.onComplete(true);
                    },
                    error -> {
                        // Network failures, HTTP errors and a missing API key all arrive here and
                        // request a retry, and the report stays on disk.
                        synchronized (bellaFenCrashReporter.class) {
                            sending = false;
                        }
                        logVolleyError(error);
                        FileLog.e(error);
                        callback.onComplete(true);
                    }
            ) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = new HashMap<>(super.getHeaders());
                    headers.put("Accept", "application/json");
                    headers.put("User-Agent", "bellaFen-CrashReporter/144");
                    headers.put("X-BellaFen-Crash-Reporter", "1");
                    String crashApiKey = getCrashApiKey();
                    if (crashApiKey == null || crashApiKey.isEmpty()) {
                        throw new AuthFailureError("Crash API key unavailable");
                    }
                    headers.put("X-API-Key", crashApiKey);
                    return headers;
                }
            };
            request.setTag(REQUEST_TAG);
            // 15-second timeout and no Volley retries; any later attempt comes from the callback.
            request.setRetryPolicy(new DefaultRetryPolicy(
                    15_000,
                    0,
                    1.0f
            ));
            queue.add(request);
            Log.e("bellaFenCrashReporter", "request queued");
        } catch (Exception e) {
            // Covers package lookup, JSON and encoding failures; no request was queued, so the
            // busy flag is cleared here.
            sending = false;
            FileLog.e(e);
            callback.onComplete(true);
        }
    }

    /**
     * Logs status -1 when there is no network response, and cuts the body to 4096 characters
     * followed by a truncation mark.
     */
    private static void logVolleyError(VolleyError error) {
        NetworkResponse response = error == null ? null : error.networkResponse;
        int status = response == null ? -1 : response.statusCode;
        String body = "";
        if (response != null && response.data != null) {
            body = new String(response.data, StandardCharsets.UTF_8);
            if (body.length() > 4096) {
                body = body.substring(0, 4096) + " [truncated]";
            }
        }
        Log.e("bellaFenCrashReporter", "request failed: status=" + status + ", body=" + body, error);
    }

    private static void writeCrash(Context context, Thread thread, Throwable throwable) throws IOException, NoSuchAlgorithmException {
        Throwable rootCause = getRootCause(throwable);
        String errorType = rootCause.getClass().getName();
        // The fingerprint depends only on the root cause's type and top frames. A crash that was
        // already sent is not written again, and a repeat that has not been sent overwrites the
        // same .log file.
        String fingerprint = sha256(getFingerprintSource(throwable));
        if (isFingerprintSent(context, fingerprint)) {
            return;
        }

        StringWriter stackTrace = new StringWriter();
        throwable.printStackTrace(new PrintWriter(stackTrace));

        StackTraceElement[] frames = rootCause.getStackTrace();
        // A root cause with no stack frames leaves the location headers empty and sets the line to
        // -1.
        StackTraceElement topFrame = frames.length == 0 ? null : frames[0];
        StringBuilder log = new StringBuilder();
        log.append("Error-Type: ").append(errorType).append('\n');
        log.append("Error-Class: ").append(topFrame == null ? "" : topFrame.getClassName()).append('\n');
        log.append("Error-Method: ").append(topFrame == null ? "" : topFrame.getMethodName()).append('\n');
        log.append("Error-File: ").append(topFrame == null || topFrame.getFileName() == null ? "" : topFrame.getFileName()).append('\n');
        log.append("Error-Line: ").append(topFrame == null ? -1 : topFrame.getLineNumber()).append('\n');
        log.append("Crash-Time: ").append(formatTimestamp(System.currentTimeMillis())).append('\n');
        log.append("Thread: ").append(thread.getName()).append('\n');
        log.append("Memory: ").append(memorySnapshot(context)).append("\n\n");
        log.append(stackTrace);

        String value = log.toString();

        // Capped at 131072 characters, the same limit readReport uses when reading the file back.
        if (value.length() > 128 * 1024) {
            value = value.substring(0, 128 * 1024) + "\n[truncated]";
        }

        File directory = getCrashDirectory(context);
        if (!directory.exists() && !directory.mkdirs()) {
            throw new IllegalStateException("Unable to create crash report directory");
        }

        // The report is written and fsynced as .tmp, then renamed to .log, so listings that filter
        // on .log never see a partly written report.
        File report = new File(directory, fingerprint + ".log");
        File temp = new File(directory, fingerprint + ".tmp");
        try (FileOutputStream stream = new FileOutputStream(temp);
             OutputStreamWriter writer = new OutputStreamWriter(stream, StandardCharsets.UTF_8)) {
            writer.write(value);
            writer.flush();
            stream.getFD().sync();
        }

        if (!temp.renameTo(report)) {
            throw new IllegalStateException("Unable to publish crash report file");
        }
    }

    /**
     * Sizes are whole MiB from integer division, for example 268435456 bytes becomes 256. A
     * failure in the device section drops only that section; a failure before it returns an empty
     * string.
     */
    private static String memorySnapshot(Context context) {
        try {
            Runtime runtime = Runtime.getRuntime();
            long javaUsedMb = (runtime.totalMemory() - runtime.freeMemory()) / (1024 * 1024);
            long javaTotalMb = runtime.totalMemory() / (1024 * 1024);
            long javaMaxMb = runtime.maxMemory() / (1024 * 1024);
            long nativeMb = Debug.getNativeHeapAllocatedSize() / (1024 * 1024);
            StringBuilder value = new StringBuilder();
            value.append("java ").append(javaUsedMb).append('/').append(javaTotalMb)
                    .append(" of ").append(javaMaxMb).append(" MB")
                    .append(", native ").append(nativeMb).append(" MB");
            try {
                ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                if (activityManager != null) {
                    ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
                    activityManager.getMemoryInfo(memoryInfo);
                    value.append(", device ")
                            .append(memoryInfo.availMem / (1024 * 1024)).append('/')
                            .append(memoryInfo.totalMem / (1024 * 1024)).append(" MB")
                            .append(memoryInfo.lowMemory ? ", low" : "")
                            .append(", class ").append(activityManager.getLargeMemoryClass()).append(" MB");
                }
            } catch (Throwable ignored) {
            }
            return value.toString();
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Builds the root cause's class name followed by at most 8 frames as class.method(file). Line
     * numbers are left out, so moving code inside a method does not change the fingerprint. A null
     * file name is appended as "null".
     */
    private static String getFingerprintSource(Throwable throwable) {
        Throwable rootCause = getRootCause(throwable);
        StringBuilder value = new StringBuilder(rootCause.getClass().getName());
        StackTraceElement[] frames = rootCause.getStackTrace();
        for (int i = 0; i < Math.min(frames.length, 8); i++) {
            StackTraceElement frame = frames[i];
            value.append('\n')
                    .append(frame.getClassName())
                    .append('.')
                    .append(frame.getMethodName())
                    .append('(')
                    .append(frame.getFileName())
                    .append(')');
        }
        return value.toString();
    }

    /**
     * Follows getCause links, for example X caused by Y caused by Z returns Z. The identity set
     * stops the walk when a cause repeats, so a cyclic chain cannot loop forever.
     */
    private static Throwable getRootCause(Throwable throwable) {
        Throwable current = throwable;
        Throwable cause;
        Set<Throwable> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        while ((cause = current.getCause()) != null && seen.add(cause)) {
            current = cause;
        }
        return current;
    }

    /**
     * Returns 64 lowercase hex characters, two for each of the 32 digest bytes.
     */
    private static String sha256(String value) throws NoSuchAlgorithmException {
        byte[] bytes = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
        StringBuilder result = new StringBuilder(bytes.length * 2);
        for (byte item : bytes) {
            result.append(String.format("%02x", item & 0xff));
        }
        return result.toString();
    }

    /**
     * Reads in chunks of 4096 characters and stops at 131072 characters, clipping the last chunk
     * so the result never goes over the cap.
     */
    private static String readReport(File report) throws IOException {
        StringBuilder value = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(report), StandardCharsets.UTF_8))) {
            char[] buffer = new char[4096];
            int read;
            while ((read = reader.read(buffer)) != -1) {
                if (value.length() >= 128 * 1024) {
                    break;
                }
                value.append(buffer, 0, Math.min(read, 128 * 1024 - value.length()));
            }
        }
        return value.toString();
    }

    private static String firstLine(String value) {
        int index = value.indexOf('\n');
        return index < 0 ? value : value.substring(0, index);
    }

    /**
     * Closing the GZIP stream in the try block writes its trailer before the bytes are encoded.
     */
    private static String encodeErrorLog(String value) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(output)) {
            gzip.write(value.getBytes(StandardCharsets.UTF_8));
        }
        return Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * Synchronized so that each load attempt happens only once. The primary library is tried
     * first, and its key is returned if it is non-empty. Otherwise the fallback library is loaded
     * once and its result overwrites crashApiKeyLibraryLoaded. On later calls, the loaded flag can
     * reflect the fallback attempt rather than the primary one. Returns null when no non-empty key
     * can be read.
     */
    private static synchronized String getCrashApiKey() {
        if (!crashApiKeyLibraryLoadAttempted) {
            crashApiKeyLibraryLoadAttempted = true;
            crashApiKeyLibraryLoaded = loadCrashApiKeyLibrary("bellafen_crash_key");
        }

        String value = null;
        if (crashApiKeyLibraryLoaded) {
            try {
                value = nativeGetCrashApiKey();
                if (value != null && !value.isEmpty()) {
                    return value;
                }
                Log.e("bellaFenCrashReporter", "Crash API key library returned an empty key");
            } catch (UnsatisfiedLinkError e) {
                Log.e("bellaFenCrashReporter", "Unable to read crash API key from bellafen_crash_key", e);
            }
        }

        if (!crashApiKeyFallbackLoadAttempted) {
            crashApiKeyFallbackLoadAttempted = true;
            crashApiKeyLibraryLoaded = loadCrashApiKeyLibrary("tmessages.49");
        }

        if (!crashApiKeyLibraryLoaded) {
            return null;
        }

        try {
            value = nativeGetCrashApiKey();
            return value == null || value.isEmpty() ? null : value;
        } catch (UnsatisfiedLinkError e) {
            Log.e("bellaFenCrashReporter", "Unable to read crash API key from tmessages.49", e);
            return null;
        }
    }

    /**
     * Returns false instead of throwing when the library is missing or its load is denied.
     */
    private static boolean loadCrashApiKeyLibrary(String name) {
        try {
            System.loadLibrary(name);
            Log.i("bellaFenCrashReporter", "Loaded crash API key library: " + name);
            return true;
        } catch (UnsatisfiedLinkError | SecurityException e) {
            Log.e("bellaFenCrashReporter", "Unable to load crash API key library: " + name, e);
            return false;
        }
    }

    /**
     * Matches "Name: " at the very start or right after a newline and returns the rest of that
     * line. The whole log is searched, including the stack trace, and the first match wins.
     * Example: with name Error-Class in "Error-Type: java.lang.X\nError-Class: Foo", the newline
     * is at 23, the value starts at 23 + 1 + 13 = 37, there is no later newline, and the result is
     * "Foo".
     */
    private static String headerValue(String value, String name, String fallback) {
        String prefix = name + ": ";
        int start = value.startsWith(prefix) ? 0 : value.indexOf("\n" + prefix);
        if (start < 0) {
            return fallback;
        }
        // Steps past the matched newline, except when the match is at index 0.
        start += start > 0 ? 1 : 0;
        start += prefix.length();
        int end = value.indexOf('\n', start);
        return value.substring(start, end < 0 ? value.length() : end);
    }

    private static int headerIntValue(String value, String name, int fallback) {
        try {
            // A missing header gives the fallback as text, which parses back to the fallback; a
            // value that is not a number also returns the fallback.
            return Integer.parseInt(headerValue(value, name, String.valueOf(fallback)));
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    private static String formatTimestamp(long timestamp) {
        // A new formatter is created for each call because SimpleDateFormat is not thread-safe.
        // The output is UTC with milliseconds and a literal Z.
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(timestamp));
    }

    private static boolean hasPendingReports(Context context) {
        File[] reports = getCrashDirectory(context.getApplicationContext()).listFiles((dir, name) -> name.endsWith(".log"));
        return reports != null && reports.length > 0;
    }

    /**
     * Checks by taking the lock and releasing it at once. Returns true whenever the lock cannot be
     * taken, including I/O errors.
     */
    private static boolean isUploadInProgress(Context context) {
        FileLock lock = tryAcquireUploadLock(context);
        if (lock == null) {
            return true;
        }
        releaseUploadLock(lock);
        return false;
    }

    private static String fingerprintFromFile(File report) {
        String value = report.getName();
        // Removes the last four characters, for example "abc.log" becomes "abc"; names of four
        // characters or fewer give null.
        return value.length() > 4 ? value.substring(0, value.length() - 4) : null;
    }

    private static File getCrashDirectory(Context context) {
        return new File(context.getFilesDir(), "bellafen_crashes");
    }

    private static boolean isFingerprintSent(Context context, String fingerprint) {
        // A fingerprint counts as sent when a regular file with that name exists in the sent
        // directory.
        return new File(getSentDirectory(context), fingerprint).isFile();
    }

    /**
     * Writes a one-byte marker as a .tmp file, fsyncs it, then renames it. An existing marker
     * counts as success, and so does a failed rename when the marker exists afterwards.
     */
    private static boolean markFingerprintSent(Context context, String fingerprint) {
        File directory = getSentDirectory(context);
        if (!directory.exists() && !directory.mkdirs()) {
            return false;
        }

        File marker = new File(directory, fingerprint);
        if (marker.isFile()) {
            return true;
        }

        File temp = new File(directory, fingerprint + ".tmp");
        try (FileOutputStream stream = new FileOutputStream(temp)) {
            stream.write(1);
            stream.flush();
            stream.getFD().sync();
        } catch (Exception e) {
            FileLog.e(e);
            return false;
        }

        if (temp.renameTo(marker) || marker.isFile()) {
            return true;
        }

        FileLog.e("Unable to save sent crash fingerprint " + fingerprint);
        return false;
    }

    private static File getSentDirectory(Context context) {
        return new File(context.getFilesDir(), "bellafen_crash_sent");
    }

    /**
     * Resolved from whichever key library getCrashApiKey managed to load.
     */
    private static native String nativeGetCrashApiKey();

}
