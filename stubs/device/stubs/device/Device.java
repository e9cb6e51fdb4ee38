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
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.os.SystemClock;
import android.provider.MediaStore;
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
import java.io.FileInputStream;
import java.io.IOException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowJobService;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.telegram.messenger.DispatchQueue;
import org.telegram.messenger.R;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.util.ReflectionHelpers;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.LaunchActivity;

import ir.velverex.BellaFenSettings;
import ir.selsaria.BellaFenAppFunctions;
import stubs.assistant.AssistantService;
import stubs.server.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class Device {

    static final String CRASH_KEY = "device-crash-key";
    /** The content of an assistant APK stand-in, as the download server's files hold it. */
    private static final Pattern ASSISTANT_APK = Pattern.compile("bellaFen assistant (\\S+) \\((\\d+)\\) api (\\d+)");

    private LocalServer server;
    private ActivityController<LaunchActivity> controller;
    private LaunchActivity activity;
    private int toastsSeen;
    private int announcementsSeen;
    private int soundsSeen;
    private int crashReportsSeen;
    private CharSequence lastClip;
    private List<String> lastScreen = new ArrayList<>();
    /** The APK last handed to the installer, and whether the uninstaller was asked for the assistant app. */
    private File pendingApk;
    private boolean pendingUninstall;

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
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        appSignatures();
        mediaPlayer();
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
                pick(activity, arg);
                break;
            case "install":
                install(arg);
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
            case "server":
                server(arg);
                break;
            case "quit":
                return false;
            default:
                System.out.println("commands: screen | tap TEXT | long TEXT | type TEXT | back | link URL | pick PATH | install [APK] | uninstall"
                        + " | jobs | crash TEXT | fn NAME JSON | open FRAGMENT | server on|off | shot FILE | quit");
        }
        return true;
    }

    /** Stops the local server ("off") or starts it again on the same port ("on"), to try the code's failure paths. */
    private void server(String state) throws IOException {
        int port = server.getPort();
        server.stop();
        if (state.equals("on")) {
            server = new LocalServer(port, new File("stubs/server/files"), CRASH_KEY);
            server.start();
            crashReportsSeen = 0;
        }
        System.out.println("server " + (state.equals("on") ? "on" : "off"));
    }

    /** A tg: link sent to LaunchActivity, as the system does for app actions. */
    private void link(String url) {
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url), activity, LaunchActivity.class));
    }

    /**
     * Answers the pending file picker (the last activity started for a result) with PATH as a
     * file: Uri: the file to open, or the file to create (a folder takes the picker's suggested
     * name), as the system's document picker does; the content resolver writes it directly.
     */
    public static void pick(Activity activity, String path) throws IOException {
        ShadowActivity shadow = shadowOf(activity);
        while (shadow.peekNextStartedActivityForResult() != null && shadow.peekNextStartedActivityForResult().requestCode < 0) {
            shadow.getNextStartedActivityForResult();
        }
        ShadowActivity.IntentForResult request = shadow.peekNextStartedActivityForResult();
        if (request == null) {
            System.out.println("pick: no picker is open");
            return;
        }
        File file = new File(path).getAbsoluteFile();
        if (Intent.ACTION_CREATE_DOCUMENT.equals(request.intent.getAction())) {
            String title = request.intent.getStringExtra(Intent.EXTRA_TITLE);
            if (file.isDirectory() && title != null) {
                file = new File(file, title);
            }
            if (!file.isFile() && !file.createNewFile()) {
                System.out.println("pick: cannot create " + file);
                return;
            }
            MediaProvider.streams(activity, Uri.fromFile(file), file);
        } else if (!file.isFile()) {
            System.out.println("pick: no such file: " + file);
            return;
        }
        shadow.getNextStartedActivityForResult();
        System.out.println("picked: " + file);
        shadow.receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    /**
     * The system package installer installing the assistant app: the APK given, else the one last
     * handed to the installer (its screen covers the app until it is done), else the newest one
     * the download server offers.
     */
    private void install(String path) throws IOException {
        boolean answering = path.isEmpty() && pendingApk != null;
        File apk = !path.isEmpty() ? new File(path) : answering ? pendingApk : newestAssistantApk();
        pendingApk = null;
        if (answering) {
            controller.pause();
        }
        if (installAssistant(apk) != null) {
            System.out.println("installed " + AssistantService.PACKAGE + " from " + apk.getName());
        }
        if (answering) {
            idle();
            controller.resume();
        }
    }

    /** The system package installer removing the assistant app, answering the uninstall request if there is one. */
    private void uninstall() {
        boolean answering = pendingUninstall;
        pendingUninstall = false;
        if (answering) {
            controller.pause();
        }
        System.out.println(uninstallAssistant() ? "removed " + AssistantService.PACKAGE : "not installed: " + AssistantService.PACKAGE);
        if (answering) {
            idle();
            controller.resume();
        }
    }

    private static File newestAssistantApk() {
        File newest = null;
        long newestCode = -1;
        File[] files = new File("stubs/server/files").listFiles();
        for (File file : files == null ? new File[0] : files) {
            Matcher m = Pattern.compile("bellaFenAssistant-[^-]+-(\\d+)(-api\\d+)?\\.apk").matcher(file.getName());
            if (m.matches() && Long.parseLong(m.group(1)) > newestCode) {
                newestCode = Long.parseLong(m.group(1));
                newest = file;
            }
        }
        return newest;
    }

    /**
     * The system's media player opens WAV files (PCM with a plain 44-byte header), playing them for
     * the length their header gives; other files it cannot open, as before.
     */
    public static void mediaPlayer() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            try {
                Field path = DataSource.class.getDeclaredField("dataSource");
                path.setAccessible(true);
                File file = new File((String) path.get(source));
                byte[] header = new byte[44];
                try (InputStream in = new FileInputStream(file)) {
                    if (in.read(header) == 44 && new String(header, 8, 4, StandardCharsets.US_ASCII).equals("WAVE")) {
                        int byteRate = ByteBuffer.wrap(header, 28, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
                        return new ShadowMediaPlayer.MediaInfo((int) ((file.length() - 44) * 1000 / byteRate), 0);
                    }
                }
            } catch (IOException | ReflectiveOperationException | ArithmeticException e) {
                System.out.println("media player: " + e);
            }
            return null;
        });
    }

    /** The signing certificate the system recorded for this app (one is given at boot when none is). */
    private static Signature[] appSignatures() {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo self = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        if (self.signatures == null) {
            self.signatures = new Signature[]{new Signature(app.getPackageName().getBytes(StandardCharsets.UTF_8))};
        }
        return self.signatures;
    }

    /** The assistant app's data folder, next to this app's. */
    private static File assistantFolder() {
        return new File(RuntimeEnvironment.getApplication().getDataDir().getParentFile(), AssistantService.PACKAGE + "-dataDir");
    }

    /**
     * Installs or updates the assistant app from an APK stand-in ("bellaFen assistant NAME (CODE)
     * api N"), signed like this app: its package, the bind of its OCR action to its service, and the
     * package broadcast. Answers its service, or null when the file is no assistant APK.
     */
    public static AssistantService installAssistant(File apk) throws IOException {
        Matcher m = apk == null || !apk.isFile() ? null : ASSISTANT_APK.matcher(new String(Files.readAllBytes(apk.toPath()), StandardCharsets.UTF_8).trim());
        if (m == null || !m.matches()) {
            System.out.println("install: not an assistant APK: " + apk);
            return null;
        }
        Application app = RuntimeEnvironment.getApplication();
        boolean replacing = isAssistantInstalled();
        PackageInfo info = new PackageInfo();
        info.packageName = AssistantService.PACKAGE;
        info.versionName = m.group(1);
        info.setLongVersionCode(Long.parseLong(m.group(2)));
        info.signatures = appSignatures();
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = AssistantService.PACKAGE;
        shadowOf(app.getPackageManager()).installPackage(info);
        AssistantService service = new AssistantService(assistantFolder(), Integer.parseInt(m.group(3)));
        shadowOf(ShadowInstrumentation.getInstrumentation()).getUnbindableActions().remove(AssistantService.ACTION);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(AssistantService.ACTION).setPackage(AssistantService.PACKAGE),
                new ComponentName(AssistantService.PACKAGE, AssistantService.class.getName()), service);
        app.sendBroadcast(new Intent(replacing ? Intent.ACTION_PACKAGE_REPLACED : Intent.ACTION_PACKAGE_ADDED, Uri.fromParts("package", AssistantService.PACKAGE, null)));
        return service;
    }

    /** Removes the assistant app with its data, and sends the package broadcast; answers whether it was installed. */
    public static boolean uninstallAssistant() {
        if (!isAssistantInstalled()) {
            return false;
        }
        Application app = RuntimeEnvironment.getApplication();
        // Removed, not deleted: the shadow keeps reporting a deleted package as absent after a new install.
        shadowOf(app.getPackageManager()).removePackage(AssistantService.PACKAGE);
        shadowOf(app).declareActionUnbindable(AssistantService.ACTION);
        delete(assistantFolder());
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.fromParts("package", AssistantService.PACKAGE, null)));
        return true;
    }

    private static boolean isAssistantInstalled() {
        try {
            RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo(AssistantService.PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        for (File child : children == null ? new File[0] : children) {
            delete(child);
        }
        file.delete();
    }

    /** Runs the pending JobScheduler jobs, as the system would: a finished job leaves the list unless it asks for a retry. */
    private void jobs() throws Exception {
        JobScheduler scheduler = (JobScheduler) RuntimeEnvironment.getApplication().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        List<JobInfo> pending = scheduler.getAllPendingJobs();
        if (pending.isEmpty()) {
            System.out.println("jobs: none pending");
        }
        for (JobInfo job : pending) {
            ShadowJobService shadow = shadowOf(runJob(job));
            System.out.println("job " + job.getService().getShortClassName() + ": "
                    + (shadow.getIsJobFinished() ? "jobFinished, retry=" + shadow.getIsRescheduleNeeded() : "still running"));
            if (shadow.getIsJobFinished() && !shadow.getIsRescheduleNeeded()) {
                scheduler.cancel(job.getId());
            }
        }
        crashFiles();
    }

    /** Starts the job's service with its JobParameters and runs the app until the job reports jobFinished (20 s at most). */
    public static JobService runJob(JobInfo job) throws ClassNotFoundException {
        JobService service = Robolectric.buildService(Class.forName(job.getService().getClassName()).asSubclass(JobService.class)).create().get();
        JobParameters params = new JobParameters(null, null, job.getId(), job.getExtras(), job.getTransientExtras(), null, 0,
                false, job.isExpedited(), false, null, null, null);
        boolean running = service.onStartJob(params);
        for (long end = System.currentTimeMillis() + 20000; running && !shadowOf(service).getIsJobFinished() && System.currentTimeMillis() < end; ) {
            idle();
        }
        return service;
    }

    /** Throws an uncaught exception on an app thread; the default handler (the crash reporter) gets it. */
    private void crash(String text) throws InterruptedException {
        Thread thread = new Thread(() -> {
            throw new IllegalStateException(text);
        }, "app-worker");
        thread.start();
        thread.join();
        System.out.println("crash: " + thread.getName() + " threw IllegalStateException: " + text);
        crashFiles();
    }

    /** The crash reports on the device, the sent markers and the pending jobs. */
    private void crashFiles() {
        File files = RuntimeEnvironment.getApplication().getFilesDir();
        for (String dir : new String[]{"bellafen_crashes", "bellafen_crash_sent"}) {
            String[] names = new File(files, dir).list();
            System.out.println("files/" + dir + ": " + (names == null ? "[]" : Arrays.toString(names)));
        }
        JobScheduler scheduler = (JobScheduler) RuntimeEnvironment.getApplication().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        for (JobInfo job : scheduler.getAllPendingJobs()) {
            System.out.println("pending job " + job.getId() + " " + job.getService().getShortClassName() + (job.isExpedited() ? " (expedited)" : ""));
        }
    }

    /** Calls the app-function entry as the system's assistant would: NAME JSON. */
    private void fn(String arg) throws InterruptedException {
        String[] parts = arg.split(" ", 2);
        Thread caller = new Thread(() -> BellaFenAppFunctions.execute(parts[0], parts.length > 1 ? parts[1] : "{}", new BellaFenAppFunctions.Callback() {
            @Override
            public void onResult(String json) {
                System.out.println("fn: " + json);
            }

            @Override
            public void onFailure(int type, String message) {
                System.out.println("fn failed: type " + type + ": " + message);
            }
        }), "binder");
        caller.start();
        // The call arrives on a binder thread; the main looper keeps running while it works.
        while (caller.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            caller.join(10);
        }
    }

    /** Opens a screen by fragment class name, for the one screen no route opens (ir.velverex.BellaFenSettings). */
    private void open(String className) {
        if (!BellaFenSettings.class.getName().equals(className)) {
            System.out.println("open: only " + BellaFenSettings.class.getName() + ", the screen no route opens");
            return;
        }
        activity.presentFragment(new BellaFenSettings(), false, false);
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

    /** The first shown text field of the topmost window (an open dialog's), or null. */
    public static EditText field(Activity activity) {
        List<View> roots = roots(activity);
        return firstField(roots.get(roots.size() - 1));
    }

    private static EditText firstField(View root) {
        List<View> views = new ArrayList<>();
        collect(root, views);
        for (View view : views) {
            if (view instanceof EditText) {
                return (EditText) view;
            }
        }
        return null;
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
                focus = firstField(roots.get(r));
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
            int rootStart = lines.size();
            for (View view : views) {
                String line = null;
                if (view instanceof ActionBar) {
                    title = ((ActionBar) view).getTitle();
                    lines.add(rootStart, "title: " + title);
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
        if (toasts.size() > toastsSeen) {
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
        List<String> sounds = sounds();
        for (int i = soundsSeen; i < sounds.size(); i++) {
            System.out.println("sound: " + sounds.get(i));
        }
        soundsSeen = sounds.size();
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = clipboard.getPrimaryClip();
        CharSequence text = clip == null || clip.getItemCount() == 0 ? null : clip.getItemAt(0).getText();
        if (text != null && !text.equals(lastClip)) {
            System.out.println("clipboard: " + text);
        }
        lastClip = text;
        List<Map<String, String>> reports = server.getCrashReports();
        for (int i = crashReportsSeen; i < reports.size(); i++) {
            Map<String, String> r = reports.get(i);
            System.out.println("crash server got: " + r.get("errorHash") + " " + r.get("errorType") + " at " + r.get("errorClass")
                    + "." + r.get("errorMethod") + "(" + r.get("errorFile") + ":" + r.get("errorLine") + ")");
            System.out.println("  " + r.get("errorLog").replace("\n", "\n  "));
        }
        crashReportsSeen = reports.size();
        Application app = RuntimeEnvironment.getApplication();
        long vibrated = shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds();
        if (vibrated > 0) {
            System.out.println("vibrate: " + vibrated + " ms");
            ShadowVibrator.reset();
        }
        // Intents sent from the application's context, then from the activity's.
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null
                || (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
            System.out.println("intent: " + intent + (intent.getData() != null ? " " + intent.getData() : ""));
            noteInstaller(intent);
        }
    }

    /** Requests for the package installer, answered by `install` and `uninstall`. */
    private void noteInstaller(Intent intent) {
        Uri data = intent.getData();
        if ("application/vnd.android.package-archive".equals(intent.getType()) && data != null) {
            pendingApk = new File(data.getPath());
        } else if ((Intent.ACTION_UNINSTALL_PACKAGE.equals(intent.getAction()) || Intent.ACTION_DELETE.equals(intent.getAction()))
                && data != null && AssistantService.PACKAGE.equals(data.getSchemeSpecificPart())) {
            pendingUninstall = true;
        }
    }

    /** The app's raw sounds played through the add-on's SoundPool (the download-finished sound), by resource name. */
    public static List<String> sounds() {
        List<String> played = new ArrayList<>();
        try {
            Field field = ir.bellaFen.class.getDeclaredField("soundPool");
            field.setAccessible(true);
            SoundPool pool = (SoundPool) field.get(null);
            if (pool != null) {
                for (Field raw : R.raw.class.getFields()) {
                    for (ShadowSoundPool.Playback ignored : shadowOf(pool).getResourcePlaybacks(raw.getInt(null))) {
                        played.add(raw.getName());
                    }
                }
            }
        } catch (ReflectiveOperationException e) {
            System.out.println("sounds: " + e);
        }
        return played;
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
        // Clock time moved forward for delayed work, capped so repeating work (a blinking cursor) ends the wait.
        long advanced = 0;
        while (System.currentTimeMillis() - start < 20000) {
            if (!looper.isIdle()) {
                looper.idle();
                quietSince = System.currentTimeMillis();
                continue;
            }
            long wait = nextTask();
            if (wait >= 0 && wait <= 2000 && advanced + wait <= 8000) {
                advanced += wait;
                looper.idleFor(Duration.ofMillis(wait));
                quietSince = System.currentTimeMillis();
                continue;
            }
            if (System.currentTimeMillis() - quietSince > 300 && DispatchQueue.isIdle()) {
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
