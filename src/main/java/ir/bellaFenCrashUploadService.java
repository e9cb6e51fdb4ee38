/*
 * Runs the crash-report upload as a JobService. It first takes an upload lock from
 * bellaFenCrashReporter, then builds a Volley queue and hands it to sendPendingReports with a
 * callback that ends the job through finishJob. The fields queue, uploadLock and finished are
 * shared by the start, stop and finish paths. Each path that ends the job stops the queue, sets
 * finished, and releases the lock, so a late callback cannot end the job a second time.
 */
package ir;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import java.nio.channels.FileLock;

public final class bellaFenCrashUploadService extends JobService {
    private RequestQueue queue;
    private FileLock uploadLock;
    /**
     * Set by each path that ends the job; finishJob checks it so a callback arriving after
     * onStopJob or a startup failure does not call jobFinished again.
     */
    private boolean finished;

    @Override
    public boolean onStartJob(JobParameters params) {
        Log.d("bellaFenCrashUpload", "Crash upload job started");
        finished = false;
        uploadLock = bellaFenCrashReporter.tryAcquireUploadLock(getApplicationContext());
        // A null lock means the lock is already held elsewhere, so the job ends without retry;
        // jobFinished is posted to the main looper rather than called inside onStartJob, and true
        // is returned because that call comes later.
        if (uploadLock == null) {
            Log.e("bellaFenCrashUpload", "Another crash upload job already owns lock");
            finished = true;
            new Handler(getMainLooper()).post(() -> jobFinished(params, false));
            return true;
        }
        try {
            queue = Volley.newRequestQueue(getApplicationContext());
            bellaFenCrashReporter.sendPendingReports(getApplicationContext(), queue, retry -> finishJob(params, retry));
        } catch (RuntimeException e) {
            // Marked finished before cleanup so that any callback already started by
            // sendPendingReports is ignored; the job then ends asking for a retry.
            finished = true;
            final RequestQueue oldQueue = queue;
            queue = null;
            if (oldQueue != null) {
                oldQueue.stop();
            }
            new Handler(getMainLooper()).post(() -> {
                jobFinished(params, true);
                releaseUploadLock();
            });
        }
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // getStopReason exists only from API level S, so older versions log -1, which
        // stopReasonName reports as unavailable.
        final int reason = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? params.getStopReason() : -1;
        Log.e("bellaFenCrashUpload", "Crash upload job stopped; reason=" + reason + " ("
            + stopReasonName(reason) + "), reschedule=true");
        final RequestQueue activeQueue = queue;
        bellaFenCrashReporter.cancelPendingReports(activeQueue);
        if (activeQueue != null) {
            activeQueue.stop();
        }
        queue = null;
        finished = true;
        // Returning true asks the scheduler to run the job again later.
        releaseUploadLock();
        return true;
    }

    private void finishJob(JobParameters params, boolean retry) {
        if (finished) {
            return;
        }
        finished = true;
        final RequestQueue activeQueue = queue;
        queue = null;
        if (activeQueue != null) {
            activeQueue.stop();
        }
        Log.d("bellaFenCrashUpload", "Crash upload job finished; retry=" + retry);
        jobFinished(params, retry);
        releaseUploadLock();
    }

    /**
     * The field is cleared before the release, so a second call hands null rather than the same
     * lock again.
     */
    private void releaseUploadLock() {
        final FileLock lock = uploadLock;
        uploadLock = null;
        bellaFenCrashReporter.releaseUploadLock(lock);
    }

    private static String stopReasonName(int reason) {
        // Checked before the switch because the STOP_REASON constants belong to API level S.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return "unavailable";
        switch (reason) {
            case JobParameters.STOP_REASON_CANCELLED_BY_APP:
                return "cancelled by app";
            case JobParameters.STOP_REASON_PREEMPT:
                return "preempted";
            case JobParameters.STOP_REASON_TIMEOUT:
                return "timeout";
            case JobParameters.STOP_REASON_DEVICE_STATE:
                return "device state";
            case JobParameters.STOP_REASON_CONSTRAINT_CONNECTIVITY:
                return "connectivity constraint";
            case JobParameters.STOP_REASON_QUOTA:
                return "quota";
            case JobParameters.STOP_REASON_BACKGROUND_RESTRICTION:
                return "background restriction";
            default:
                return "other";
        }
    }
}
