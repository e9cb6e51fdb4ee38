/*
 * Host stand-in: the messaging app's AndroidUtilities (UI thread, sizes, keyboard, clipboard,
 * announcements, files). Plain, called members only, written from this project's callers.
 */
package org.telegram.messenger;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.view.inputmethod.InputMethodManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

public class AndroidUtilities {

    private static final Handler uiHandler = new Handler(Looper.getMainLooper());

    public static float density = 1;
    public static Point displaySize = new Point(1080, 1920);
    public static int statusBarHeight = 0;

    static {
        Context context = ApplicationLoader.applicationContext;
        if (context != null) {
            density = context.getResources().getDisplayMetrics().density;
            displaySize.set(context.getResources().getDisplayMetrics().widthPixels, context.getResources().getDisplayMetrics().heightPixels);
        }
    }

    public static void runOnUIThread(Runnable runnable) {
        runOnUIThread(runnable, 0);
    }

    public static void runOnUIThread(Runnable runnable, long delay) {
        // With zero delay on the main thread the runnable runs at once, before this call returns;
        // the host's class always posts it to its handler, so there it runs later.
        if (delay == 0 && Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            uiHandler.postDelayed(runnable, delay);
        }
    }

    public static void cancelRunOnUIThread(Runnable runnable) {
        uiHandler.removeCallbacks(runnable);
    }

    public static int dp(float value) {
        return value == 0 ? 0 : (int) Math.ceil(density * value);
    }

    public static boolean isTablet() {
        Context context = ApplicationLoader.applicationContext;
        return context != null && (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static String formatFileSize(long size) {
        if (size < 1024) {
            return String.format(Locale.US, "%d B", size);
        } else if (size < 1024 * 1024) {
            return String.format(Locale.US, "%.1f KB", size / 1024.0f);
        } else if (size < 1024 * 1024 * 1024) {
            return String.format(Locale.US, "%.1f MB", size / 1024.0f / 1024.0f);
        }
        return String.format(Locale.US, "%.2f GB", size / 1024.0f / 1024.0f / 1024.0f);
    }

    public static void showKeyboard(View view) {
        if (view == null) {
            return;
        }
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public static void hideKeyboard(View view) {
        if (view == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void requestAdjustResize(Activity activity, int classGuid) {
        if (activity != null) {
            activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }

    public static boolean addToClipboard(CharSequence text) {
        // No exception is caught here, and true comes back in every case that gets that far; the
        // host's class catches a failure and then returns false.
        ClipboardManager clipboard = (ClipboardManager) ApplicationLoader.applicationContext.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("label", text));
        return true;
    }

    public static boolean shouldShowClipboardToast() {
        // A fixed true here; the host's class answers by Android version, since newer systems show
        // their own toast after a copy.
        return true;
    }

    /** Sends a spoken announcement through the accessibility manager, as a screen reader hears it. */
    public static void makeAccessibilityAnnouncement(CharSequence text) {
        AccessibilityManager am = (AccessibilityManager) ApplicationLoader.applicationContext.getSystemService(Context.ACCESSIBILITY_SERVICE);
        if (am != null && am.isEnabled()) {
            AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_ANNOUNCEMENT);
            event.getText().add(text);
            am.sendAccessibilityEvent(event);
        }
    }

    public static int getPhotoSize() {
        return 1280;
    }

    public static String translitSafe(String text) {
        // Only lower-cases here; the host's class also transliterates the text.
        return text == null ? null : text.toLowerCase(Locale.ROOT);
    }

    /** The app's external data folders, one per storage. */
    public static ArrayList<File> getDataDirs() {
        ArrayList<File> result = new ArrayList<>();
        File[] dirs = ApplicationLoader.applicationContext.getExternalFilesDirs(null);
        if (dirs != null) {
            for (File dir : dirs) {
                if (dir != null) {
                    result.add(dir);
                }
            }
        }
        return result;
    }

    /** Opens a file in the app that handles its type (the package installer for an APK). */
    public static boolean openForView(File file, String fileName, String mimeType, Activity activity, Object resourcesProvider, boolean restrict) {
        if (file == null || !file.exists() || activity == null) {
            return false;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setDataAndType(Uri.fromFile(file), mimeType);
        activity.startActivity(intent);
        return true;
    }
}
