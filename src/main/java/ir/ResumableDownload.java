/*
 * Downloads a URL into a directory on a background thread. An interrupted transfer resumes from a
 * ".part" file plus a ".part.meta" JSON record, and the finished file is published by renaming the
 * part file after a SHA-256 check. start validates inputs and spawns the thread. run decides
 * whether to reuse, resume or restart, then retries downloadOnce up to four times, and publish
 * verifies and renames. Every callback is posted to the UI thread through
 * AndroidUtilities.runOnUIThread.
 */
package ir;

import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.FileLog;

public abstract class ResumableDownload {

    /**
     * Receives progress, completion and failure. The code here only invokes it through
     * AndroidUtilities.runOnUIThread, so implementations run on the UI thread. A total of 0 means
     * the server gave no length.
     */
    public interface Callback {
        void onProgress(long downloaded, long total);
        void onDone(File file);
        void onError(String error);
    }

    /**
     * Returns at once. A null callback means nothing is done at all, and a missing directory, name
     * or URL is reported as onError(null) without starting a thread. An empty sha256 makes any
     * non-empty file count as valid. Otherwise the work runs on a new thread one step below normal
     * priority.
     */
    public static void start(File outDir, String fileName, String urlStr, String sha256, Callback callback) {
        if (callback == null) return;
        if (outDir == null || TextUtils.isEmpty(fileName) || TextUtils.isEmpty(urlStr)) {
            AndroidUtilities.runOnUIThread(() -> callback.onError(null));
            return;
        }
        Thread thread = new Thread(() -> run(outDir, fileName, urlStr, sha256, callback), "bellaFenDownload");
        thread.setPriority(Thread.NORM_PRIORITY - 1);
        thread.start();
    }

    private static void run(File outDir, String finalName, String urlStr, String expectedSha256, Callback callback) {
        File finalFile = new File(outDir, finalName);
        File partFile = new File(outDir, finalName + ".part");
        File metaFile = new File(outDir, finalName + ".part.meta");

        // A final file that already matches the expected hash ends the job without network access,
        // reporting full progress and then done. With no hash this shortcut is skipped.
        if (!TextUtils.isEmpty(expectedSha256) && finalFile.exists() && matchesChecksum(finalFile, expectedSha256)) {
            long length = finalFile.length();
            AndroidUtilities.runOnUIThread(() -> {
                callback.onProgress(length, length);
                callback.onDone(finalFile);
            });
            return;
        }

        // Resumes only when the saved record names the same URL and hash and the part file still
        // exists. Otherwise both leftovers are deleted, so bytes from a different source are never
        // appended to.
        PartialDownload metadata = PartialDownload.read(metaFile);
        if (metadata == null || !metadata.matches(urlStr, expectedSha256) || !partFile.exists()) {
            partFile.delete();
            metaFile.delete();
            metadata = new PartialDownload(urlStr, expectedSha256);
        }

        String lastError = null;
        // At most four attempts. Before each retry, waitForNetwork may wait up to 30 seconds, and
        // a false result ends the loop early with the last error.
        for (int attempt = 0; attempt < 4; attempt++) {
            if (attempt > 0 && !waitForNetwork()) {
                break;
            }
            try {
                File downloaded = downloadOnce(urlStr, expectedSha256, partFile, metaFile, finalFile, metadata, callback);
                AndroidUtilities.runOnUIThread(() -> callback.onDone(downloaded));
                return;
            } catch (RestartDownloadException e) {
                FileLog.e(e);
                lastError = e.getMessage();
                partFile.delete();
                metaFile.delete();
                metadata = new PartialDownload(urlStr, expectedSha256);
            } catch (Exception e) {
                FileLog.e(e);
                lastError = e.getMessage();
            }
        }
        String error = lastError;
        AndroidUtilities.runOnUIThread(() -> callback.onError(error));
    }

    /**
     * Performs one HTTP request and either returns the published file or throws. The metadata is
     * updated and written to disk before the body is read, so an interruption mid-transfer still
     * leaves a record for resuming.
     */
    private static File downloadOnce(String urlStr, String expectedSha256, File partFile, File metaFile, File finalFile,
                                     PartialDownload metadata, Callback callback) throws IOException {
        long downloaded = partFile.exists() ? partFile.length() : 0;
        long total = metadata.total;
        // The part file already holds the whole known length, so the request is skipped and the
        // file goes straight to verification.
        if (total > 0 && downloaded >= total) {
            AndroidUtilities.runOnUIThread(() -> callback.onProgress(total, total));
            return publish(partFile, finalFile, metaFile, expectedSha256);
        }

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(urlStr).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setInstanceFollowRedirects(true);
            // Example: a 1000-byte part file sends "Range: bytes=1000-". If-Range carries the
            // saved ETag or Last-Modified value, so a server whose resource changed sends the full
            // body instead of a range.
            if (downloaded > 0) {
                connection.setRequestProperty("Range", "bytes=" + downloaded + "-");
                if (!TextUtils.isEmpty(metadata.validator)) {
                    connection.setRequestProperty("If-Range", metadata.validator);
                }
            }

            int status = connection.getResponseCode();
            // 416: the requested range starts past the end, so the part file is already complete
            if (status == 416) {
                connection.disconnect();
                connection = null;
                return publish(partFile, finalFile, metaFile, expectedSha256);
            }
            if (status != HttpURLConnection.HTTP_OK && status != HttpURLConnection.HTTP_PARTIAL) {
                throw new IOException("HTTP " + status);
            }

            // A 200 reply means the server ignored the range and is sending the whole body. The
            // count resets, and the part file is opened without append so the old bytes are
            // replaced.
            boolean partial = status == HttpURLConnection.HTTP_PARTIAL;
            if (!partial) {
                downloaded = 0;
            }
            long contentLength = connection.getContentLength();
            // Content-Length counts only the bytes in this reply. Example: 1000 bytes on disk plus
            // a 206 reply of length 4000 gives a total of 5000. An unknown length (-1) is stored
            // as 0.
            long knownTotal = contentLength < 0 ? 0 : downloaded + contentLength;
            metadata.validator = firstNonEmpty(connection.getHeaderField("ETag"), connection.getHeaderField("Last-Modified"));
            metadata.total = knownTotal;
            metadata.write(metaFile);

            long initial = downloaded;
            AndroidUtilities.runOnUIThread(() -> callback.onProgress(initial, knownTotal));

            try (InputStream input = connection.getInputStream();
                 OutputStream output = new FileOutputStream(partFile, partial)) {
                byte[] buffer = new byte[65536];
                int read;
                // Starting at 0 makes the first chunk report progress immediately. Later reports
                // come at most once per second.
                long lastProgress = 0;
                while ((read = input.read(buffer)) > 0) {
                    output.write(buffer, 0, read);
                    downloaded += read;
                    long now = System.currentTimeMillis();
                    if (now - lastProgress >= 1000) {
                        lastProgress = now;
                        // Copied into an effectively final local because the lambda cannot capture
                        // the changing counter.
                        long currentDownloaded = downloaded;
                        AndroidUtilities.runOnUIThread(() -> callback.onProgress(currentDownloaded, knownTotal));
                    }
                }
            }
            // Only checked when the length was known. A body of unknown length is accepted once
            // the stream ends and is left to the checksum.
            if (knownTotal > 0 && partFile.length() < knownTotal) {
                throw new IOException("incomplete download");
            }
            connection.disconnect();
            connection = null;
            return publish(partFile, finalFile, metaFile, expectedSha256);
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Verifies the part file, moves it into place and removes the record. A hash mismatch throws
     * RestartDownloadException so run discards the part. A failed delete or rename throws a plain
     * IOException and leaves the part for another attempt.
     */
    private static File publish(File partFile, File finalFile, File metaFile, String expectedSha256) throws IOException {
        if (!matchesChecksum(partFile, expectedSha256)) {
            throw new RestartDownloadException("checksum mismatch");
        }
        // Any existing final file, for example one that failed the checksum in run, is removed
        // before the rename.
        if (finalFile.exists() && !finalFile.delete()) {
            throw new IOException("could not replace " + finalFile);
        }
        if (!partFile.renameTo(finalFile)) {
            throw new IOException("could not publish " + finalFile);
        }
        metaFile.delete();
        return finalFile;
    }

    /**
     * Polls every two seconds for up to 30 seconds. Returns true as soon as the network is
     * reported online, or if the check itself throws. Returns false on timeout, or on interruption
     * after restoring the interrupt flag.
     */
    private static boolean waitForNetwork() {
        long deadline = System.currentTimeMillis() + 30000L;
        while (System.currentTimeMillis() < deadline) {
            try {
                Thread.sleep(2000L);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
            try {
                if (ApplicationLoader.isNetworkOnline()) {
                    return true;
                }
            } catch (Exception ignored) {
                return true;
            }
        }
        return false;
    }

    /**
     * With no expected hash, any existing non-empty file passes. Otherwise the file is streamed
     * through SHA-256 and the hex result is compared ignoring case. Read errors count as a
     * mismatch.
     */
    public static boolean matchesChecksum(File file, String expectedSha256) {
        if (TextUtils.isEmpty(expectedSha256)) {
            return file.exists() && file.length() > 0;
        }
        if (!file.exists()) return false;
        try (InputStream input = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[65536];
            int read;
            while ((read = input.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }
            return toHex(digest.digest()).equalsIgnoreCase(expectedSha256);
        } catch (Exception e) {
            FileLog.e(e);
            return false;
        }
    }

    private static String firstNonEmpty(String first, String second) {
        return TextUtils.isEmpty(first) ? second : first;
    }

    /**
     * Produces lowercase hex, two characters per byte. Masking with 15 undoes sign extension: byte
     * 0xAB (-85) gives a high nibble of 10 and a low nibble of 11, so "ab".
     */
    public static String toHex(byte[] data) {
        StringBuilder builder = new StringBuilder(data.length * 2);
        for (byte value : data) {
            builder.append(Character.forDigit((value >> 4) & 15, 16));
            builder.append(Character.forDigit(value & 15, 16));
        }
        return builder.toString();
    }

    /**
     * State saved for resuming. url and sha256 identify the job, validator holds the server's ETag
     * or Last-Modified value, and total is the expected full size, or 0 when unknown.
     */
    private static final class PartialDownload {
        final String url;
        final String sha256;
        String validator;
        long total;

        /**
         * A null url or hash becomes "", so matches and write never see null.
         */
        PartialDownload(String url, String sha256) {
            this.url = url == null ? "" : url;
            this.sha256 = sha256 == null ? "" : sha256;
        }

        boolean matches(String urlStr, String expectedSha256) {
            return url.equals(urlStr == null ? "" : urlStr) &&
                sha256.equalsIgnoreCase(expectedSha256 == null ? "" : expectedSha256);
        }

        /**
         * Errors are logged and swallowed. A missing record only forces a fresh download on the
         * next run.
         */
        void write(File file) {
            try {
                JSONObject root = new JSONObject();
                root.put("url", url);
                root.put("sha256", sha256);
                root.put("validator", validator == null ? "" : validator);
                root.put("total", total);
                try (OutputStream output = new FileOutputStream(file)) {
                    output.write(root.toString().getBytes(StandardCharsets.UTF_8));
                }
            } catch (Exception e) {
                FileLog.e(e);
            }
        }

        /**
         * Returns null when the file is missing or cannot be parsed. Absent keys fall back to ""
         * and 0 through optString and optLong.
         */
        static PartialDownload read(File file) {
            if (!file.exists()) return null;
            try (InputStream input = new FileInputStream(file)) {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int read;
                while ((read = input.read(buffer)) > 0) {
                    output.write(buffer, 0, read);
                }
                JSONObject root = new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
                PartialDownload metadata = new PartialDownload(root.optString("url"), root.optString("sha256"));
                metadata.validator = root.optString("validator");
                metadata.total = root.optLong("total");
                return metadata;
            } catch (Exception e) {
                FileLog.e(e);
                return null;
            }
        }
    }

    /**
     * Signals that the part file must be thrown away rather than resumed. run catches it before
     * its generic IOException handler.
     */
    private static final class RestartDownloadException extends IOException {
        RestartDownloadException(String message) {
            super(message);
        }
    }
}
