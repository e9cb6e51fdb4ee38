/*
 * Static front for an accessibility-focused client's options and helpers, backed by one object
 * obtained lazily from native code. Most public static methods pass straight to that object's
 * abstract methods, which hold the boolean options, download path, audio and seek values, per-list
 * enable and order arrays, backup and restore, marked messages, verification checks and view
 * accessibility tweaks. Each option is addressed by an int ID that the constants at the end of the
 * class take from COUNT in declaration order. toggleOption, restore, and the save and reset
 * methods also increment spokenSettingsRevision. The rest is plain Java: filtering dialogs by the
 * current category, turning a message into spoken text, a download-complete sound, vibration, and
 * a version suffix read from the package name.
 */
package ir;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.AccessibilityNodeInfo;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.ChatObject;
import org.telegram.messenger.ContactsController;
import org.telegram.messenger.DialogObject;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.tgnet.TLRPC;

/**
 * Abstract so the native side can return a concrete subclass from nativeGetInstance. The static
 * methods all reach that single object through getInstance.
 */
public abstract class bellaFen {
    /**
     * Not initialized, so it starts at 0. The option constants at the end of the class increment
     * it as the class initializes. Inserting a constant in the middle shifts the ID passed to
     * nativeGetOption for every constant after it.
     */
    protected static int COUNT;
    /**
     * Written once, inside the lock in getInstance, with whatever nativeGetInstance returns.
     */
    private static bellaFen Instance = null;
    /**
     * Boxed Boolean, set to true inside getInstance's lock when the native object is first
     * fetched.
     */
    public static Boolean loaded = false;
    public static boolean innerLinkBellaFen = false;
    public static boolean innerLink = false;
    /**
     * Cached by isAccessibilityEnable on first use with a non-null context. Declared volatile so
     * other threads see the cached manager.
     */
    private static volatile AccessibilityManager accessibilityManager = null;
    /**
     * SoundPool sample ID returned by load. It stays 0 until the first load call returns.
     */
    private static int soundIn;
    /**
     * Set before the single load call, so the load is attempted at most once. If load returns 0,
     * no further load is tried and the direct play branch never runs.
     */
    private static boolean soundInLoaded;
    private static SoundPool soundPool;
    private static bellaFen.VerType verType;
    public static int bellaFenSettingsId = 800;
    public final static int menuCount = 33;
    public final static int chatCount = 10;
    public final static int messageCount = 19;
    public static int joinBellaFenChannelId = 8001;
    public static int bellaFenCheckLiId = 8002;
    public static int proxySettingsId = 8003;
    public static int bellaFenVersionId = 8801;
    public static int bellaFenSupportId = 8800;
    public static boolean forceDisableTabletMode = true;
    public static boolean disableCustomKeyboard = true;
    /**
     * Incremented by toggleOption, restore, and the save and reset methods. Read back through
     * getSpokenSettingsRevision.
     */
    public static volatile int spokenSettingsRevision;
    /**
     * Shared filter read by getDialogs. It starts at all, so dialogs are returned unfiltered until
     * setCategories picks another value.
     */
    public static Categories categories = Categories.all;

    /**
     * Index 0 to 6 maps to all, unread, mutedUnread, user, group, channel and bot, which matches
     * the Categories declaration order. Any other index, negative ones included, falls back to
     * all. For example, 4 selects group and 9 selects all.
     */
    public static void setCategories(int index){
        switch(index){
            case 1:
                categories = Categories.unread;
                break;
            case 2:
                categories = Categories.mutedUnread;
                break;
            case 3:
                categories = Categories.user;
                break;
            case 4:
                categories = Categories.group;
                break;
            case 5:
                categories = Categories.channel;
                break;
            case 6:
                categories = Categories.bot;
                break;
            case 0:
            default:
                categories = Categories.all;
                break;
        }
    }

    /**
     * Joins first and last name, adding the space only when both are non-empty. Null parts count
     * as empty. For example, "Ann" and null give "Ann", "Ann" and "Lee" give "Ann Lee", and a null
     * user gives "".
     */
    public static String userGetName(TLRPC.User user) {
        if (user == null)
            return "";
        String name = (user.first_name != null) ? user.first_name : "";
        String last_name = (user.last_name != null) ? user.last_name : "";
        String space = (!name.isEmpty() && !last_name.isEmpty()) ? " " : "";
        return name + space + last_name;
    }

    /**
     * Null input gives a new empty list. An empty input list comes back as the same object. With
     * category all, the input list itself is returned unless it holds a null, in which case a copy
     * without nulls is returned. Any other category always returns a new filtered list. Callers
     * may therefore get either the caller's list or a fresh one.
     */
    public static ArrayList<TLRPC.Dialog> getDialogs(ArrayList<TLRPC.Dialog> dialogs) {
        if (dialogs == null) {
            return new ArrayList<>();
        } else {
            if (dialogs.size() != 0) {
                if (categories != Categories.all) {
                    ArrayList<TLRPC.Dialog> filtered = new ArrayList<>();
                    if (categories == Categories.unread) {
                        for (TLRPC.Dialog dialog : dialogs){
                            if (dialog == null) continue;
                            // Counts as unread if the manual unread mark is set or either counter
                            // is positive. The mute check always uses UserConfig.selectedAccount,
                            // whatever account the dialogs came from.
                            if ((dialog.unread_mark || dialog.unread_count > 0 || dialog.unread_mentions_count > 0) && !MessagesController.getInstance(UserConfig.selectedAccount).isDialogMuted(dialog.id, 0)){
                                filtered.add(dialog);
                            }
                        }
                    } else if (categories == Categories.mutedUnread) {
                        for (TLRPC.Dialog dialog : dialogs){
                            if (dialog == null) continue;
                            // Same unread test as the unread branch, but keeps only muted dialogs.
                            // Together the two branches split unread dialogs by mute state.
                            if ((dialog.unread_mark || dialog.unread_count > 0 || dialog.unread_mentions_count > 0) && MessagesController.getInstance(UserConfig.selectedAccount).isDialogMuted(dialog.id, 0)){
                                filtered.add(dialog);
                            }
                        }
                    } else {
                        // Finds the user or chat behind each dialog, then keeps it if it matches
                        // the selected kind. A dialog whose user or chat is not in the
                        // MessagesController cache stays null on both and matches none of the four
                        // kinds.
                        for (TLRPC.Dialog dialog : dialogs) {
                            if (dialog == null) continue;
                            // user
                            TLRPC.User user = null;
                            // group and channel
                            TLRPC.Chat chat = null;
                            long dialogId = dialog.id;
                            // A secret chat is classified by its peer user, so a secret chat with
                            // a bot counts as bot and one with a person counts as user. If the
                            // encrypted chat itself is not cached, the dialog is skipped.
                            if (DialogObject.isEncryptedDialog(dialogId)) {
                                TLRPC.EncryptedChat encryptedChat = MessagesController.getInstance(UserConfig.selectedAccount).getEncryptedChat(DialogObject.getEncryptedChatId(dialogId));
                                if (encryptedChat == null) {
                                    continue;
                                }
                                user = MessagesController.getInstance(UserConfig.selectedAccount).getUser(encryptedChat.user_id);
                            } else if (DialogObject.isUserDialog(dialogId)) {
                                // user
                                user = MessagesController.getInstance(UserConfig.selectedAccount).getUser(dialogId);
                            } else if (DialogObject.isChatDialog(dialogId)) {
                                // chats and channel
                                chat = MessagesController.getInstance(UserConfig.selectedAccount).getChat(-dialogId);
                            }
                            // Bot versus user is decided only by user.bot. Channel means a channel
                            // that is not a megagroup. Group means a basic chat or a megagroup, so
                            // supergroups appear under group and not under channel.
                            if (categories == Categories.bot && user != null && user.bot) {
                                filtered.add(dialog);
                            } else if (categories == Categories.user && user != null && !user.bot) {
                                filtered.add(dialog);
                            } else if (categories == Categories.channel && ChatObject.isChannel(chat) && !chat.megagroup) {
                                filtered.add(dialog);
                            } else if (categories == Categories.group && chat != null && (!ChatObject.isChannel(chat) || chat.megagroup)) {
                                filtered.add(dialog);
                            }
                        }
                    }
                    return filtered;
                } else {
                    // First scans for a null so that the common case, a list without nulls, is
                    // returned without copying.
                    boolean someNull = false;
                    for (TLRPC.Dialog dialog : dialogs) {
                        if (dialog == null) {
                            someNull = true;
                            break;
                        }
                    }
                    if (someNull) {
                        // Sized to the original list, which is an upper bound once the nulls are
                        // dropped.
                        ArrayList<TLRPC.Dialog> newArrayList = new ArrayList<>(dialogs.size());
                        for (TLRPC.Dialog dialog : dialogs) {
                            if (dialog != null) {
                                newArrayList.add(dialog);
                            }
                        }
                        dialogs = newArrayList;
                    }
                }
            }
            return dialogs;
        }
    }

    public static String getString(int id){
        return LocaleController.getString(null, id);
    }

    /**
     * Does nothing unless the downloadCompleted option is on. The outer try also covers a failure
     * in getOption itself, while the inner one additionally logs pool errors to Logcat.
     */
    public static void downloadCompletedSound() {
        try {
            if (!getOption(bellaFen.downloadCompleted)) return;
            try {
                // The pool is built once and reused. It uses accessibility usage and sonification
                // content type, and allows at most three overlapping streams.
                if (soundPool == null){
                    AudioAttributes audioAttributes = new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_ASSISTANCE_ACCESSIBILITY)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build();
                    soundPool = new SoundPool.Builder()
                            .setAudioAttributes(audioAttributes)
                            .setMaxStreams(3)
                            .build();
                    // Registered only when the pool is created. It plays a sample at full volume
                    // once its load succeeds, which is status 0. This is how the very first
                    // request gets heard while the sample is still loading.
                    soundPool.setOnLoadCompleteListener((pool, soundId, status) -> {
                        if (status == 0){
                            try{
                                pool.play(soundId, 1.0f, 1.0f, 1, 0, 1.0f);
                            }catch (Exception e){
                                FileLog.e(e);
                                Log.e("soundPool: ", e.getMessage());
                            }
                        }
                    });
                }
                // the sound is loaded only once; the load listener plays it when ready
                if (soundIn == 0 && !soundInLoaded) {
                    soundInLoaded = true;
                    soundIn = soundPool.load(ApplicationLoader.applicationContext, R.raw.download_completed, 1);
                }
                // After the first load has returned a nonzero ID, each later call plays directly
                // at 0.8 volume on both channels.
                if (soundIn != 0) {
                    soundPool.play(soundIn, 0.8f, 0.8f, 1, 0, 1);
                }
            } catch (Exception e){
                FileLog.e(e);
                Log.e("soundPool: ", e.getMessage());
            }
        } catch (Exception e){
            FileLog.e(e);
        }
    }

    /**
     * Gives a short spoken label for media messages and the message text otherwise. A null message
     * or null text gives "".
     */
    public static String getAccessibilityMessageText(MessageObject messageObject) {
        if (messageObject == null) return "";
        String text;
        switch (messageObject.type) {
            case MessageObject.TYPE_MUSIC:
                // music
                text = LocaleController.getString("AttachMusic", R.string.AttachMusic);
                break;
            case MessageObject.TYPE_CONTACT:
                // contact
                TLRPC.Message msg = messageObject.messageOwner;
                // When media is present, the label is followed by the formatted name, with line
                // breaks turned into spaces, and then ", " plus the phone number if it is
                // non-empty. For example, a name with first part "Ann" and second part "Lee" and
                // phone "12345" yields the contact label, then " Ann Lee, 12345".
                if (msg != null && msg.media != null) {
                    String name = ContactsController.formatName(msg.media.first_name, msg.media.last_name);
                    String phone = messageObject.messageOwner.media.phone_number;
                    text = LocaleController.getString("AttachContact", R.string.AttachContact) + " " + ((name == null) ? "" : name.replace('\n', ' '))
                            + ((phone != null && !phone.isEmpty()) ? ", " + phone : "");
                } else
                    text = LocaleController.getString("AttachContact", R.string.AttachContact);
                break;
            case MessageObject.TYPE_FILE:
                // document
                String documentName = messageObject.getDocumentName();
                // The document name is added after ": " only when it is non-empty. Otherwise just
                // the label is spoken.
                text = LocaleController.getString("AttachDocument", R.string.AttachDocument) + (documentName == null || documentName.isEmpty() ? "" : ": " + documentName);
                break;
            case MessageObject.TYPE_VOICE:
                // audio
                text = LocaleController.getString("AttachAudio", R.string.AttachAudio);
                break;
            case MessageObject.TYPE_VIDEO:
                // video
                text = LocaleController.getString("AttachVideo", R.string.AttachVideo);
                break;
            case MessageObject.TYPE_GEO:
                // location
                text = LocaleController.getString("AttachLocation", R.string.AttachLocation);
                break;
            case MessageObject.TYPE_ROUND_VIDEO:
                // round
                text = LocaleController.getString("AttachRound", R.string.AttachRound);
                break;
            case MessageObject.TYPE_GIF:
                // gif
                text = LocaleController.getString("AttachGif", R.string.AttachGif);
                break;
            // Falls through to the shared photo label.
            case MessageObject.TYPE_PHOTO:
                // picture
            case 11:
                // avatar
                text = LocaleController.getString("AttachPhoto", R.string.AttachPhoto);
                break;
            default:
                if (messageObject.messageText == null) {
                    text = "";
                } else {
                    // just text
                    text = messageObject.messageText.toString();
                }
                break;
        }
        return text;
    }

    /**
     * The first call of any native-backed method triggers getInstance, which fetches the native
     * object.
     */
    public static boolean getOption(int id){
        return getInstance().nativeGetOption(id);
    }

    public static boolean giftHidden(){
        // Both the bellaFenAccessibility option and the specific option must be on.
        return getOption(bellaFenAccessibility) && getOption(hideGiftButton);
    }

    /**
     * Same gating as giftHidden: if bellaFenAccessibility is off, this returns false whatever
     * hideChannelSearchButton holds.
     */
    public static boolean channelSearchHidden(){
        return getOption(bellaFenAccessibility) && getOption(hideChannelSearchButton);
    }

    /**
     * The revision is bumped before the native toggle runs, so it changes even if the toggle
     * throws. The return value is whatever the native toggle reports.
     */
    public static boolean toggleOption(int id){
        spokenSettingsRevision++;
        return getInstance().nativeToggleOption(id);
    }

    public static int getSpokenSettingsRevision() {
        return spokenSettingsRevision;
    }

    public static String getDownloadPath(){
        return getInstance().nativeGetDownloadPath();
    }

    public static void setDownloadPath(String path){
        getInstance().nativeSetDownloadPath(path);
    }

    /**
     * Returns defaultPath when no custom root is set, when the subfolder can neither be found nor
     * created, when it is not writable, or when any step throws. For a main build with root R, the
     * result is R/bellaFen.
     */
    public static File applyDownloadPath(File defaultPath){
        String downloadPath = getDownloadPath();
        if (downloadPath != null && !downloadPath.isEmpty()) {
            try {
                // The folder name carries the version suffix, so a beta build writes under
                // "bellaFen-beta" below the chosen root.
                File pathDir = new File(downloadPath, "bellaFen" + getVersionType());
                // isDirectory is checked first because mkdirs returns false when the folder
                // already exists.
                if (pathDir.isDirectory() || pathDir.mkdirs()) {
                    if (pathDir.canWrite()) {
                        return pathDir;
                    }
                }
            } catch (Exception ignored) { }
        }
        return defaultPath;
    }

    public static int getSampleRate(){
        return getInstance().nativeGetSampleRate();
    }

    public static int getSeekPercent(){
        return getInstance().nativeGetSeekPercent();
    }

    public static int getSeekSecond(){
        return getInstance().nativeGetSeekSecond();
    }

    public static float getVoiceSpeed(){
        return getInstance().nativeGetVoiceSpeed();
    }

    /**
     * The lists come straight from the native object. The static layer adds no bounds or length
     * checks.
     */
    public static ArrayList<Boolean> getChatEnable(){
        return getInstance().nativeGetChatEnable();
    }

    public static ArrayList<Integer> getChatOrders(){
        return getInstance().nativeGetChatOrders();
    }

    public static ArrayList<Boolean> getMessageEnable(){
        return getInstance().nativeGetMessageEnable();
    }

    public static ArrayList<Integer> getMessageOrders(){
        return getInstance().nativeGetMessageOrders();
    }

    public static ArrayList<Boolean> getMenuEnable(){
        return getInstance().nativeGetMenuEnable();
    }

    public static ArrayList<Integer> getMenuOrders(){
        return getInstance().nativeGetMenuOrders();
    }

    /**
     * These setters return the native side's int or float result unchanged. Unlike toggleOption
     * and the save and reset methods, they do not touch spokenSettingsRevision.
     */
    public static int setSampleRate(int rate){
        return getInstance().nativeSetSampleRate(rate);
    }

    public static int setSeekPercent(int percent){
        return getInstance().nativeSetSeekPercent(percent);
    }

    public static int setSeekSecond(int second){
        return getInstance().nativeSetSeekSecond(second);
    }

    public static float setVoiceSpeed(float speed){
        return getInstance().nativeSetVoiceSpeed(speed);
    }

    /**
     * The save and reset pairs for chat, message and menu lists each increment the revision before
     * calling native code.
     */
    public static void saveChatEnableAndOrders(){
        spokenSettingsRevision++;
        getInstance().nativeSaveChatEnableAndOrders();
    }

    public static void saveMessageEnableAndOrders(){
        spokenSettingsRevision++;
        getInstance().nativeSaveMessageEnableAndOrders();
    }

    public static void saveMenuEnableAndOrders(){
        spokenSettingsRevision++;
        getInstance().nativeSaveMenuEnableAndOrders();
    }

    public static void resetChatEnableAndOrders(){
        spokenSettingsRevision++;
        getInstance().nativeResetChatEnableAndOrders();
    }

    public static void resetMessageEnableAndOrders(){
        spokenSettingsRevision++;
        getInstance().nativeResetMessageEnableAndOrders();
    }

    public static void resetMenuEnableAndOrders(){
        spokenSettingsRevision++;
        getInstance().nativeResetMenuEnableAndOrders();
    }

    /**
     * Produces the native side's JSON-checked text. restore takes that kind of string back.
     */
    public static String backup() throws JSONException {
        return getInstance().nativeBackup();
    }

    /**
     * The revision is incremented before parsing, so a restore that throws JSONException still
     * counts as a change.
     */
    public static void restore(String json) throws JSONException {
        spokenSettingsRevision++;
        getInstance().nativeRestore(json);
    }

    public static void setFocusable(boolean focusable, View... views) {
        // Only applied while bellaFenLicense.blindLicense is true; otherwise the views are left
        // as they are.
        if (bellaFenLicense.blindLicense && views != null)
            getInstance().nativeSetFocusable(focusable, views);
    }

    /**
     * Uses the same license gate and null check as setFocusable.
     */
    public static void setClickable(boolean clickable, View... views) {
        if (bellaFenLicense.blindLicense && views != null)
            getInstance().nativeSetClickable(clickable, views);
    }

    /**
     * Unlike setFocusable and setClickable, the setDescription overloads and the visibility and
     * importance helpers are not gated by the license flag. They only return early on a null
     * target.
     */
    public static void setDescription(View view, boolean important, CharSequence... descriptions) {
        if (view == null) return;
        getInstance().nativeSetDescription(view, important, descriptions);
    }

    public static void setImportantForAccessibility(boolean important, View... views) {
        if (views == null) return;
        getInstance().nativeSetImportantForAccessibility(important, views);
    }

    public static void setVisibility(boolean visible, View... views) {
        if (views == null) return;
        getInstance().nativeSetVisibility(visible, views);
    }

    public static void setDescription(AccessibilityNodeInfo node, boolean important, CharSequence... descriptions) {
        if (node == null) return;
        getInstance().nativeSetDescription(node, important, descriptions);
    }

    /**
     * Takes one leading description followed by any number of extra ones. All of them go to native
     * code unchanged.
     */
    public static void setDescription(View view, CharSequence description, CharSequence... descriptions) {
        if (view == null) return;
        getInstance().nativeSetDescription(view, description, descriptions);
    }

    public static void setDescription(AccessibilityNodeInfo node, CharSequence description, CharSequence... descriptions) {
        if (node == null) return;
        getInstance().nativeSetDescription(node, description, descriptions);
    }

    public static void setDescription(AccessibilityEvent event, CharSequence description, CharSequence... descriptions) {
        if (event == null) return;
        getInstance().nativeSetDescription(event, description, descriptions);
    }

    /**
     * Keyed by account index and dialog ID. The static side keeps no cache, so every read and
     * write goes to the native object.
     */
    public static long getMarkedMessage(int currentAccount, long dialogId){
        return getInstance().nativeGetMarkedMessage(currentAccount, dialogId);
    }

    public static void setMarkedMessage(int currentAccount, long dialogId, long messageId){
        getInstance().nativeSetMarkedMessage(currentAccount, dialogId, messageId);
    }

    public static boolean isVerified(TLRPC.User user) {
        return getInstance().nativeIsVerified(user);
    }

    public static boolean isVerified(TLRPC.Chat chat) {
        return getInstance().nativeIsVerified(chat);
    }

    /**
     * Double-checked lazy initialization. The unlocked read skips locking once Instance is set,
     * and the second read inside the class lock stops two threads from both calling
     * nativeGetInstance. If the native call returns null, each later call takes the lock and asks
     * again.
     */
    private static bellaFen getInstance(){
        bellaFen localInstance = Instance;
        if (localInstance == null) {
            synchronized(bellaFen.class) {
                localInstance = Instance;
                if (localInstance == null) {
                    Instance = localInstance = nativeGetInstance();
                    loaded = true;
                }
            }
        }
        return localInstance;
    }

    /**
     * Null text is ignored rather than passed on to AndroidUtilities.
     */
    public static void makeAccessibilityAnnouncement(CharSequence text) {
        if (text != null)
            AndroidUtilities.makeAccessibilityAnnouncement(text);
    }

    /**
     * The manager is fetched once and cached, but isEnabled is read on every call, so the result
     * follows the current system state. With no application context, this returns false and caches
     * nothing.
     */
    public static boolean isAccessibilityEnable() {
        if (accessibilityManager == null) {
            Context context = ApplicationLoader.applicationContext;
            if (context == null) return false;
            accessibilityManager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        }
        return accessibilityManager != null && accessibilityManager.isEnabled();
    }

    /**
     * Durations of zero or less are ignored. API 26 and above uses a one-shot effect at the
     * default amplitude, while older versions use the plain duration call. A RuntimeException from
     * the service is logged, not thrown.
     */
    public static void vibrate(long duration) {
        Context context = ApplicationLoader.applicationContext;
        if (context != null && duration > 0) {
            try {
                Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                if (vibrator !=null && vibrator.hasVibrator()) {
                    if (Build.VERSION.SDK_INT >= 26) {
                        vibrator.vibrate(VibrationEffect.createOneShot(duration, VibrationEffect.DEFAULT_AMPLITUDE));
                    } else {
                        vibrator.vibrate(duration);
                    }
                }
            } catch (RuntimeException e) { FileLog.e(e); }
        }
    }

    /**
     * The pattern alternates off and on durations starting with a delay, and repeat index -1 plays
     * it once. For example, {0, 100, 50, 100} buzzes 100 ms at once, pauses 50 ms and buzzes 100
     * ms again. A null or empty pattern is ignored.
     */
    public static void vibrate(long[] pattern) {
        Context context = ApplicationLoader.applicationContext;
        if (context != null && pattern != null && pattern.length != 0) {
            try {
                Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                if (vibrator !=null && vibrator.hasVibrator()) {
                    if (Build.VERSION.SDK_INT >= 26) {
                        vibrator.vibrate(VibrationEffect.createWaveform(pattern, -1));
                    } else {
                        vibrator.vibrate(pattern, -1);
                    }
                }
            } catch (RuntimeException e) { FileLog.e(e); }
        }
    }

    /**
     * Computed on first request and then reused. initVerType always assigns a value, so later
     * calls skip it.
     */
    public static VerType getVerType() {
        if (verType == null) initVerType();
        return verType;
    }

    /**
     * Classifies the build by package name suffix. A name ending in ".beta" is beta, one ending in
     * ".plus" is plus, and anything else, including "" when there is no context, is main.
     */
    protected static void initVerType() {
        String name = "";
        if (ApplicationLoader.applicationContext != null) {
            try {
                PackageInfo pInfo = ApplicationLoader.applicationContext.getPackageManager().getPackageInfo(ApplicationLoader.applicationContext.getPackageName(), 0);
                name = pInfo.packageName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                name = ApplicationLoader.applicationContext.getPackageName();
            }
        }
        if (name.endsWith(".beta"))
            verType = VerType.beta;
        else if (name.endsWith(".plus"))
            verType = VerType.plus;
        else
            verType = VerType.main;
    }

    /**
     * Maps plus to "-plus", beta to "-beta", and main to "". applyDownloadPath appends this to the
     * folder name "bellaFen".
     */
    public static String getVersionType() {
        if (verType == null) initVerType();
        if (verType == null) {
            return "";
        }
        switch (verType) {
            case plus:
                return "-plus";
            case beta:
                return "-beta";
            case main:
            default:
                return "";
        }
    }

    /**
     * True only for broadcast channels: a channel or forbidden channel that is neither a megagroup
     * nor a gigagroup. A null chat fails both instanceof tests, so the flags are never read and
     * the result is false.
     */
    public static boolean isChannel(TLRPC.Chat chat) {
        return (chat instanceof TLRPC.TL_channel || chat instanceof TLRPC.TL_channelForbidden) && !chat.megagroup && !chat.gigagroup;
    }

    /**
     * dialogId goes to getChat unchanged. Callers must pass the positive chat ID, not the negative
     * chat dialog ID that getDialogs negates.
     */
    public static boolean isChannel(long dialogId, int accountId) {
        return isChannel(MessagesController.getInstance(accountId).getChat(dialogId));
    }

    // NativeFunctions
    private static native bellaFen nativeGetInstance();
    /**
     * Implemented by the object nativeGetInstance returns. The static methods above forward to
     * these, adding at most null checks, the license gate and revision increments.
     */
    public abstract boolean nativeGetOption(int id);
    public abstract boolean nativeToggleOption(int id);
    public abstract String nativeGetDownloadPath();
    public abstract void nativeSetDownloadPath(String path);
    public abstract int nativeGetSampleRate();
    public abstract int nativeGetSeekPercent();
    public abstract int nativeGetSeekSecond();
    public abstract float nativeGetVoiceSpeed();
    public abstract ArrayList<Boolean> nativeGetChatEnable();
    public abstract ArrayList<Integer> nativeGetChatOrders();
    public abstract ArrayList<Boolean> nativeGetMessageEnable();
    public abstract ArrayList<Integer> nativeGetMessageOrders();
    public abstract ArrayList<Boolean> nativeGetMenuEnable();
    public abstract ArrayList<Integer> nativeGetMenuOrders();
    public abstract int nativeSetSampleRate(int rate);
    public abstract int nativeSetSeekPercent(int percent);
    public abstract int nativeSetSeekSecond(int second);
    public abstract float nativeSetVoiceSpeed(float speed);
    public abstract void nativeSaveChatEnableAndOrders();
    public abstract void nativeSaveMessageEnableAndOrders();
    public abstract void nativeSaveMenuEnableAndOrders();
    public abstract void nativeResetChatEnableAndOrders();
    public abstract void nativeResetMessageEnableAndOrders();
    public abstract void nativeResetMenuEnableAndOrders();
    public abstract String nativeBackup() throws JSONException;
    public abstract void nativeRestore(String json) throws JSONException;
    public abstract void nativeSetFocusable(boolean focusable, View... views);
    public abstract void nativeSetClickable(boolean clickable, View... views);
    public abstract void nativeSetDescription(View view, boolean important, CharSequence... descriptions);
    public abstract void nativeSetImportantForAccessibility(boolean important, View... views);
    public abstract void nativeSetVisibility(boolean visible, View... views);
    public abstract void nativeSetDescription(AccessibilityNodeInfo node, boolean important, CharSequence... descriptions);
    public abstract void nativeSetDescription(View view, CharSequence description, CharSequence... descriptions);
    public abstract void nativeSetDescription(AccessibilityNodeInfo node, CharSequence description, CharSequence... descriptions);
    public abstract void nativeSetDescription(AccessibilityEvent event, CharSequence description, CharSequence... descriptions);
    public abstract long nativeGetMarkedMessage(int currentAccount, long dialogId);
    public abstract void nativeSetMarkedMessage(int currentAccount, long dialogId, long messageId);
    public abstract boolean nativeIsVerified(TLRPC.User user);
    public abstract boolean nativeIsVerified(TLRPC.Chat chat);


    /**
     * Chosen by initVerType from the package name suffix. getVersionType turns it into a folder
     * suffix.
     */
    public enum VerType {
        main,
        plus,
        beta
    }

    /**
     * Declared in the same order as the indices setCategories accepts, so each index equals its
     * constant's ordinal.
     */
    public enum Categories  {
        all,
        unread,
        mutedUnread,
        user,
        group,
        channel,
        bot
    }

    /**
     * COUNT starts at 0, so this is 0, cloudflareCDN is 1 and bellaFenAccessibility is 2. Each
     * following constant is one higher, in declaration order.
     */
    public final static int accessibilityPlus = COUNT++;
    public final static int cloudflareCDN = COUNT++;
    public final static int bellaFenAccessibility = COUNT++;// bellaFen accessibility options
    public final static int tabs = COUNT++;
    public final static int blockLink = COUNT++;
    public final static int enableMenuRow = COUNT++;
    public final static int autoDownloadPlayNextVoice = COUNT++;
    public final static int deviceSoundInVoiceRecorder = COUNT++;
    public final static int soundInVoiceRecorder = COUNT++;
    public final static int vibrateInVoiceRecorder = COUNT++;
    public final static int voiceLockVibrate = COUNT++;
    public final static int askBeforeSendVoice = COUNT++;
    public final static int voiceFrontSpeaker = COUNT++;
    public final static int musicFrontSpeaker = COUNT++;
    public final static int shamsiCalender = COUNT++;
    public final static int attachAccessibility = COUNT++;
    public final static int loudSoundIn = COUNT++;
    public final static int loudSoundOut = COUNT++;
    public final static int resumeMusic = COUNT++;
    public final static int resumeVoice = COUNT++;
    public final static int toastTyping = COUNT++;
    public final static int showPreview = COUNT++;
    public final static int openFullScreenAttachMenu = COUNT++;
    public final static int disableRender = COUNT++;
    public final static int dontFocusMessage = COUNT++;
    public final static int briefing = COUNT++;
    public final static int defaultDelete = COUNT++;
    public final static int showAccountSwitch = COUNT++;
    public final static int deleteFromGallery = COUNT++;
    public final static int exactCount = COUNT++;
    public final static int emoji = COUNT++;
    public final static int disableEmoji = COUNT++;
    public final static int seekBarAccessibility = COUNT++;
    public final static int subLinks = COUNT++;
    public final static int subBotButtons = COUNT++;
    public final static int subPollHints = COUNT++;
    public final static int subPollButtons = COUNT++;
    public final static int subInstantView = COUNT++;
    public final static int subShareButton = COUNT++;
    public final static int subReply = COUNT++;
    public final static int subComment = COUNT++;
    public final static int subTranscribeButton = COUNT++;
    public final static int subProfile = COUNT++;
    public final static int subForward = COUNT++;
    public final static int commentsCount = COUNT++;
    public final static int repliesCount = COUNT++;
    public final static int votesCount = COUNT++;
    public final static int importedMessage = COUNT++;
    public final static int channelSign = COUNT++;

    /**
     * Blank lines do not affect numbering. Names ending in 2 are separate IDs, distinct from
     * enableMenuRow and the other originals.
     */
    public final static int enableMenuRow2 = COUNT++;
    public final static int vibrateInVoiceRecorder2 = COUNT++;
    public final static int forceChangeLanguage = COUNT++;
    public final static int vibrateCheckBox = COUNT++;

    public final static int pullUp = COUNT++;

    public final static int reaction = COUNT++;
    public final static int playerControllerInTop = COUNT++;
    public final static int seekBarAccessibility2 = COUNT++;
    public final static int searchInActionBar = COUNT++;
    public final static int reactionCount = COUNT++;
    public final static int disableRender2 = COUNT++;
    public final static int messageGroup = COUNT++;
    public final static int downloadedForMyMessage = COUNT++;
    public final static int proxySettings = COUNT++;
    public final static int menu_Copy = COUNT++;
    public final static int voipJoined = COUNT++;
    public final static int HiddenNameSavedMessage = COUNT++;
    public final static int blockLink2 = COUNT++;
    public final static int selectedCount = COUNT++;
    public final static int alwaysShowSelectCategory = COUNT++;
    public final static int markInAllAccounts = COUNT++;
    public final static int showPreview2 = COUNT++;
    public final static int upDownButton = COUNT++;
    public final static int backToDefaultTab = COUNT++;
    public final static int messageType = COUNT++;
    public final static int replySenderAtFirst = COUNT++;
    public final static int CopyLink = COUNT++;
    public final static int fullMessage = COUNT++;
    public final static int autoDownloadPlayNextMusic = COUNT++;
    public final static int nextPreviousBtn = COUNT++;
    public final static int lowOpacity = COUNT++;
    public final static int seekBySecond = COUNT++;
    /**
     * Read by downloadCompletedSound before it plays anything.
     */
    public final static int downloadCompleted = COUNT++;
    public final static int disableVoiceNotification = COUNT++;
    public final static int justTime = COUNT++;
    public final static int justPercent = COUNT++;
    public final static int editTextAccessibility = COUNT++;
    public final static int loopShortVideo = COUNT++;
    public final static int autodownloadSmallAttachments = COUNT++;
    public final static int nextPreviousBtnStory = COUNT++;
    public final static int viewsCount = COUNT++;
    public final static int disableBottomBar = COUNT++;
    public final static int showTabsInShare = COUNT++;
    public final static int searchButton = COUNT++;
    public final static int hideProxySponsor = COUNT++;
    public final static int searchNavigationAtBottom = COUNT++;
    public final static int rememberVideoSpeed = COUNT++;
    public final static int disableAds = COUNT++;
    public final static int ghostMode = COUNT++;
    public final static int resumeVideo = COUNT++;
    public final static int saveDownloadedFilesWithOriginalName = COUNT++;
    public final static int fastTransferPercentAnnouncements = COUNT++;
    public final static int mergeBottomBarMenuIntoMore = COUNT++;
    public final static int showGhostModeInMoreOptions = COUNT++;
    public final static int richSlideshow = COUNT++;
    public final static int richMedia = COUNT++;
    public final static int richCollage = COUNT++;
    public final static int richDetails = COUNT++;
    public final static int richAudio = COUNT++;
    public final static int richMap = COUNT++;
    public final static int richTable = COUNT++;
    public final static int richCode = COUNT++;
    public final static int richMath = COUNT++;
    public final static int richThinking = COUNT++;
    public final static int hideStories = COUNT++;
    public final static int callTypeMenu = COUNT++;
    public final static int proxyButton = COUNT++;
    /**
     * Only takes effect through giftHidden, which also requires bellaFenAccessibility.
     */
    public final static int hideGiftButton = COUNT++;
    public final static int adminLabel = COUNT++;
    public final static int quietUnreadCount = COUNT++;
    /**
     * Read together with bellaFenAccessibility by channelSearchHidden.
     */
    public final static int hideChannelSearchButton = COUNT++;
    /**
     * Last ID, 120. After class initialization COUNT is 121, one more than the highest option ID.
     */
    public final static int disableVideoPlaybackByVolumeButtons = COUNT++;

}
