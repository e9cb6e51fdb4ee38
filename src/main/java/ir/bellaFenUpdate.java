package ir;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.FileLog;

/**
 * Update checks, downloads and installs. The download server's manifest root
 * (GET <base>/manifest.json) and the licence reply's "version" object share one layout,
 * {"app":{...},"assistant":{...}}, each entry holding versionCode, versionName, apiVersion, url
 * (absolute, or relative to the manifest root's address), size and sha256. Every callback is
 * posted to the UI thread.
 */
public abstract class bellaFenUpdate {

    /**
     * The root the licence server sent last. A check answers from it when it holds a usable entry
     * and asks the server otherwise. Roots fetched from the server are not kept.
     */
    private static volatile JSONObject cachedRoot;

    public static final class Manifest {
        public int versionCode;
        public String versionName;
        public int apiVersion;
        public String url;
        public long size;
        public String sha256;
    }

    public interface ManifestCallback {
        void onManifest(Manifest manifest);

        void onError(String message);
    }

    /**
     * Keeps the licence reply's "version" object; null forgets the earlier one.
     */
    public static void cacheManifestRoot(JSONObject root) {
        cachedRoot = root;
    }

    public static void check(ManifestCallback callback) {
        check("app", 0, callback);
    }

    /**
     * Answers the manifest of the given kind whose apiVersion is at least the given one. An entry
     * without url or sha256 is not usable.
     */
    public static void check(String kind, int apiVersion, ManifestCallback callback) {
        if (callback == null) return;
        try {
            Manifest kept = parse(cachedRoot, kind, apiVersion);
            if (kept != null) {
                AndroidUtilities.runOnUIThread(() -> callback.onManifest(kept));
                return;
            }
        } catch (Exception e) {
            FileLog.e(e);
        }
        new Thread(() -> {
            try {
                Manifest manifest = fetch(kind, apiVersion);
                AndroidUtilities.runOnUIThread(() -> callback.onManifest(manifest));
            } catch (Exception e) {
                FileLog.e(e);
                AndroidUtilities.runOnUIThread(() -> callback.onError(e.getMessage()));
            }
        }, "bellaFenUpdateCheck").start();
    }

    private static URL manifestUrl() throws IOException {
        return new URL(bellaFenLicense.getDownloadServerBaseUrl() + "/manifest.json");
    }

    private static Manifest fetch(String kind, int apiVersion) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) manifestUrl().openConnection();
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + status);
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try (InputStream input = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                int read;
                while ((read = input.read(buffer)) > 0) {
                    output.write(buffer, 0, read);
                }
            }
            Manifest manifest = parse(new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8)), kind, apiVersion);
            if (manifest == null) throw new IOException("no " + kind + " manifest for api " + apiVersion);
            return manifest;
        } finally {
            connection.disconnect();
        }
    }

    private static Manifest parse(JSONObject root, String kind, int apiVersion) throws IOException {
        JSONObject entry = root == null ? null : root.optJSONObject(kind);
        if (entry == null || entry.optInt("apiVersion") < apiVersion || TextUtils.isEmpty(entry.optString("url")) || TextUtils.isEmpty(entry.optString("sha256"))) {
            return null;
        }
        Manifest manifest = new Manifest();
        manifest.versionCode = entry.optInt("versionCode");
        manifest.versionName = entry.optString("versionName");
        manifest.apiVersion = entry.optInt("apiVersion");
        manifest.url = new URL(manifestUrl(), entry.optString("url")).toString();
        manifest.size = entry.optLong("size");
        manifest.sha256 = entry.optString("sha256");
        return manifest;
    }

    /**
     * Compares version codes when both are known, the version names otherwise.
     */
    public static boolean isNewer(Manifest manifest) {
        PackageInfo info = installedPackage();
        if (manifest == null || info == null) return false;
        if (manifest.versionCode > 0 && info.versionCode > 0) return manifest.versionCode > info.versionCode;
        return isNewerVersionName(manifest.versionName, info.versionName);
    }

    /**
     * Compares dotted names part by part by their leading digits; a missing part counts as 0, so
     * "1.2" equals "1.2.0". Any name is newer than a missing installed one.
     */
    public static boolean isNewerVersionName(String candidate, String installed) {
        if (TextUtils.isEmpty(candidate)) return false;
        if (TextUtils.isEmpty(installed)) return true;
        String[] a = candidate.split("\\.");
        String[] b = installed.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            long x = i < a.length ? versionPart(a[i]) : 0;
            long y = i < b.length ? versionPart(b[i]) : 0;
            if (x != y) return x > y;
        }
        return false;
    }

    private static long versionPart(String part) {
        int end = 0;
        while (end < part.length() && end < 18 && part.charAt(end) >= '0' && part.charAt(end) <= '9') end++;
        return end == 0 ? 0 : Long.parseLong(part.substring(0, end));
    }

    public static String getInstalledVersionName() {
        PackageInfo info = installedPackage();
        return info == null ? null : info.versionName;
    }

    private static PackageInfo installedPackage() {
        Context context = ApplicationLoader.applicationContext;
        if (context == null) return null;
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            FileLog.e(e);
            return null;
        }
    }

    /**
     * Downloads into the app's external files folder (internal when missing) as
     * bellaFenUpdate.apk; ResumableDownload checks the size and SHA-256 and resumes.
     */
    public static void download(Manifest manifest, ResumableDownload.Callback callback) {
        if (callback == null) return;
        Context context = ApplicationLoader.applicationContext;
        if (manifest == null || context == null) {
            AndroidUtilities.runOnUIThread(() -> callback.onError(null));
            return;
        }
        File dir = context.getExternalFilesDir(null);
        if (dir == null) dir = context.getFilesDir();
        ResumableDownload.start(dir, "bellaFenUpdate.apk", manifest.url, manifest.sha256, callback);
    }

    /**
     * Hands the APK to the package installer; answers whether the intent went out.
     */
    public static boolean install(File apk, Activity activity) {
        if (apk == null || !apk.exists() || activity == null) return false;
        try {
            return AndroidUtilities.openForView(apk, apk.getName(), "application/vnd.android.package-archive", activity, null, false);
        } catch (Exception e) {
            FileLog.e(e);
            return false;
        }
    }
}
