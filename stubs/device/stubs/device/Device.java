/*
 * Device stand-in: boots the app under Robolectric (ApplicationLoader, then LaunchActivity) and
 * acts as the phone and its user. It reads one command per line from standard input, runs the
 * main looper and background work until idle, and prints what changed. Not a surefire test (its
 * name matches no test pattern); stubs/device/run starts it with JUnitCore.
 */
package stubs.device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.util.ReflectionHelpers;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.LaunchActivity;

import stubs.server.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class Device {

    static final String CRASH_KEY = "device-crash-key";

    private LocalServer server;
    private ActivityController<LaunchActivity> controller;
    private LaunchActivity activity;
    private int toastsSeen;
    private int announcementsSeen;
    private CharSequence lastClip;
    private List<String> lastScreen = new ArrayList<>();

    @Test
    public void run() throws Exception {
        boot();
        System.out.println("ready");
        report(true);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String cmd = line.split(" ", 2)[0];
            String arg = line.contains(" ") ? line.substring(line.indexOf(' ') + 1) : "";
            System.out.println("> " + line);
            try {
                if (!command(cmd, arg)) {
                    break;
                }
            } catch (Throwable t) {
                System.out.println("error: " + t);
            }
            idle();
            report(cmd.equals("screen"));
        }
    }

    /** The local server stand-in, and the settings that point the code's addresses at it. */
    public static LocalServer startServer() throws IOException {
        LocalServer server = new LocalServer(0, new File("stubs/server/files"), CRASH_KEY);
        server.start();
        String base = "http://127.0.0.1:" + server.getPort();
        System.setProperty("bellaFen.licenseUrl", base + "/license");
        System.setProperty("bellaFen.buyUrl", base + "/pay/");
        System.setProperty("bellaFen.downloadUrl", base);
        System.setProperty("bellaFen.crashUrl", base + "/crash.php");
        System.setProperty("bellaFen.crashKey", CRASH_KEY);
        return server;
    }

    /** Starts the app as the launcher does; the seed and the server settings are read from system properties. */
    private void boot() throws IOException {
        server = startServer();
        AccessibilityManager am = (AccessibilityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACCESSIBILITY_SERVICE);
        shadowOf(am).setEnabled(true);
        shadowOf(am).setTouchExplorationEnabled(true);
        controller = Robolectric.buildActivity(LaunchActivity.class).setup();
        activity = controller.get();
        idle();
    }

    private boolean command(String cmd, String arg) throws Exception {
        switch (cmd) {
            case "screen":
                break;
            case "tap":
                click(activity, arg, false);
                break;
            case "long":
                click(activity, arg, true);
                break;
            case "type":
                type(arg);
                break;
            case "back":
                back();
                break;
            case "shot":
                shot(arg);
                break;
            case "link":
                link(arg);
                break;
            case "pick":
                pick(arg);
                break;
            case "install":
                install();
                break;
            case "uninstall":
                uninstall();
                break;
            case "jobs":
                jobs();
                break;
            case "crash":
                crash(arg);
                break;
            case "fn":
                fn(arg);
                break;
            case "open":
                open(arg);
                break;
            case "quit":
                return false;
            default:
                System.out.println("commands: screen | tap TEXT | long TEXT | type TEXT | back | link URL | pick PATH | install | uninstall"
                        + " | jobs | crash TEXT | fn NAME JSON | open FRAGMENT | shot FILE | quit");
        }
        return true;
    }

    /** A tg: link sent to LaunchActivity, as the system does for app actions. */
    private void link(String url) {
        System.out.println("link: not available yet");
    }

    /** Answers the pending file or folder picker with PATH. */
    private void pick(String path) {
        System.out.println("pick: not available yet");
    }

    /** The system package installer installing the assistant app. */
    private void install() {
        System.out.println("install: not available yet");
    }

    /** The system package installer removing the assistant app. */
    private void uninstall() {
        System.out.println("uninstall: not available yet");
    }

    /** Runs the pending JobScheduler jobs, as the system would. */
    private void jobs() {
        System.out.println("jobs: not available yet");
    }

    /** Throws an uncaught exception on an app thread. */
    private void crash(String text) {
        System.out.println("crash: not available yet");
    }

    /** Calls the app-function entry as the system's assistant would: NAME JSON. */
    private void fn(String arg) {
        System.out.println("fn: not available yet");
    }

    /** Opens a screen by fragment class name, for the one screen no route opens (ir.velverex.BellaFenSettings). */
    private void open(String className) {
        System.out.println("open: not available yet");
    }

    // ---- views

    public static List<View> roots(Activity activity) {
        List<View> roots = new ArrayList<>();
        roots.add(activity.getWindow().getDecorView());
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                roots.add(dialog.getWindow().getDecorView());
            }
        }
        return roots;
    }

    private static void collect(View view, List<View> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        out.add(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    private static String shown(View view) {
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                return text.toString();
            }
        }
        return null;
    }

    /**
     * The view showing TEXT (its text or its description), searched from the topmost window down.
     * Rows not on screen are reached as a screen reader's swipes reach them: the topmost window's
     * lists scroll from their start until the row shows.
     */
    public static View find(Activity activity, String text) {
        View found = findShown(activity, text);
        List<View> views = new ArrayList<>();
        List<View> roots = roots(activity);
        collect(roots.get(roots.size() - 1), views);
        for (View view : views) {
            if (found == null && view instanceof RecyclerView && view.getHeight() > 0) {
                RecyclerView list = (RecyclerView) view;
                while (list.canScrollVertically(-1)) {
                    list.scrollBy(0, -list.getHeight());
                }
                for (found = findShown(activity, text); found == null && list.canScrollVertically(1); found = findShown(activity, text)) {
                    list.scrollBy(0, list.getHeight() / 2);
                }
            }
        }
        return found;
    }

    private static View findShown(Activity activity, String text) {
        List<View> roots = roots(activity);
        for (int r = roots.size() - 1; r >= 0; r--) {
            List<View> views = new ArrayList<>();
            collect(roots.get(r), views);
            for (View view : views) {
                if (text.equals(shown(view))) {
                    return view;
                }
            }
            for (View view : views) {
                CharSequence description = view.getContentDescription();
                if (description != null && text.equals(description.toString())) {
                    return view;
                }
            }
            for (View view : views) {
                String s = shown(view);
                if (s != null && s.startsWith(text)) {
                    return view;
                }
            }
        }
        return null;
    }

    /** Clicks, or long-clicks, the nearest clickable view around the one showing TEXT; answers whether it did. */
    public static boolean click(Activity activity, String text, boolean longClick) {
        View view = find(activity, text);
        if (view == null) {
            System.out.println("no view shows: " + text);
            return false;
        }
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (longClick ? v.isLongClickable() : v.isClickable() && v.hasOnClickListeners()) {
                if (longClick) {
                    v.performLongClick();
                } else {
                    v.performClick();
                }
                return true;
            }
        }
        System.out.println("not " + (longClick ? "long-clickable" : "clickable") + ": " + text);
        return false;
    }

    private void type(String text) {
        View focus = null;
        List<View> roots = roots(activity);
        for (int r = roots.size() - 1; r >= 0 && focus == null; r--) {
            View f = roots.get(r).findFocus();
            if (f instanceof EditText) {
                focus = f;
            }
            if (focus == null) {
                List<View> views = new ArrayList<>();
                collect(roots.get(r), views);
                for (View view : views) {
                    if (view instanceof EditText) {
                        focus = view;
                        break;
                    }
                }
            }
        }
        if (focus == null) {
            System.out.println("no text field");
            return;
        }
        // Typed text replaces selected text, as a keyboard does; otherwise it is added at the end.
        EditText edit = (EditText) focus;
        int start = Math.min(edit.getSelectionStart(), edit.getSelectionEnd());
        int end = Math.max(edit.getSelectionStart(), edit.getSelectionEnd());
        if (start >= 0 && start < end) {
            edit.getText().replace(start, end, text);
        } else {
            edit.append(text);
        }
    }

    private void back() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                dialog.onBackPressed();
                return;
            }
        }
        activity.onBackPressed();
    }

    private void shot(String file) throws Exception {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("shot: " + file + " " + bitmap.getWidth() + "x" + bitmap.getHeight());
    }

    // ---- output

    /** The lines a screen reader user would go through: texts, switch states, descriptions, dialogs. */
    public static List<String> screen(Activity activity) {
        List<String> lines = new ArrayList<>();
        List<View> roots = roots(activity);
        for (int r = 0; r < roots.size(); r++) {
            if (r > 0) {
                lines.add("-- dialog");
            }
            List<View> views = new ArrayList<>();
            collect(roots.get(r), views);
            CharSequence title = null;
            for (View view : views) {
                String line = null;
                if (view instanceof ActionBar) {
                    title = ((ActionBar) view).getTitle();
                    lines.add("title: " + title);
                    continue;
                }
                if (title != null && title.toString().equals(shown(view))) {
                    title = null;
                    continue;
                }
                if (view instanceof CompoundButton) {
                    line = ((CompoundButton) view).isChecked() ? "  (on)" : "  (off)";
                } else if (view instanceof EditText) {
                    EditText edit = (EditText) view;
                    line = "[field] " + edit.getText() + (edit.getHint() != null ? " (hint: " + edit.getHint() + ")" : "") + (edit.isFocused() ? " *" : "");
                } else if (shown(view) != null) {
                    line = shown(view);
                }
                CharSequence description = view.getContentDescription();
                if (description != null && description.length() > 0) {
                    line = (line == null ? "" : line + "  ") + "~ " + description;
                }
                if (line != null) {
                    lines.add(line.replace('\n', '/'));
                }
            }
        }
        return lines;
    }

    private void report(boolean full) {
        List<String> now = screen(activity);
        if (full || !now.equals(lastScreen)) {
            for (String line : now) {
                System.out.println("  " + line);
            }
        }
        lastScreen = now;
        List<android.widget.Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        for (int i = toastsSeen; i < toasts.size(); i++) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        toastsSeen = toasts.size();
        AccessibilityManager am = (AccessibilityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACCESSIBILITY_SERVICE);
        List<AccessibilityEvent> events = shadowOf(am).getSentAccessibilityEvents();
        for (int i = announcementsSeen; i < events.size(); i++) {
            if (events.get(i).getEventType() == AccessibilityEvent.TYPE_ANNOUNCEMENT) {
                System.out.println("spoken: " + events.get(i).getText());
            }
        }
        announcementsSeen = events.size();
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = clipboard.getPrimaryClip();
        CharSequence text = clip == null || clip.getItemCount() == 0 ? null : clip.getItemAt(0).getText();
        if (text != null && !text.equals(lastClip)) {
            System.out.println("clipboard: " + text);
        }
        lastClip = text;
        Application app = RuntimeEnvironment.getApplication();
        long vibrated = shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds();
        if (vibrated > 0) {
            System.out.println("vibrate: " + vibrated + " ms");
            ShadowVibrator.reset();
        }
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            System.out.println("intent: " + intent);
        }
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
            System.out.println("intent: " + intent + (intent.getData() != null ? " " + intent.getData() : ""));
        }
    }

    /**
     * Milliseconds until the next task on the main looper, or -1 if none. A text field's blinking
     * cursor is passed over: it repeats for as long as the field has focus, as on a phone.
     */
    private static long nextTask() {
        MessageQueue queue = Looper.getMainLooper().getQueue();
        synchronized (queue) {
            for (Message m = ReflectionHelpers.getField(queue, "mMessages"); m != null; m = ReflectionHelpers.getField(m, "next")) {
                if (m.getCallback() == null || !m.getCallback().getClass().getName().equals("android.widget.Editor$Blink")) {
                    return Math.max(0, m.getWhen() - SystemClock.uptimeMillis());
                }
            }
        }
        return -1;
    }

    /** Runs the main looper, and lets background threads finish, until nothing is due soon. */
    public static void idle() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long quietSince = System.currentTimeMillis();
        long start = quietSince;
        while (System.currentTimeMillis() - start < 20000) {
            if (!looper.isIdle()) {
                looper.idle();
                quietSince = System.currentTimeMillis();
                continue;
            }
            long wait = nextTask();
            if (wait >= 0 && wait <= 2000) {
                looper.idleFor(Duration.ofMillis(wait));
                quietSince = System.currentTimeMillis();
                continue;
            }
            if (System.currentTimeMillis() - quietSince > 300) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
