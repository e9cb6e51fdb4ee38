/*
 * Host stand-in: the messaging app's device-wide settings (SharedPreferences "mainconfig").
 * Plain, the settings this project's code reads and toggles.
 */
package org.telegram.messenger;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedConfig {

    /**
     * Only these three of the app's device-wide settings exist in this stub; the rest of the app's
     * settings are not present here.
     */
    public static boolean inappCamera = true;
    public static boolean pauseMusicOnRecord = false;
    public static boolean pushServiceEnabled = false;

    static {
        loadConfig();
    }

    public static void loadConfig() {
        SharedPreferences preferences = preferences();
        if (preferences != null) {
            inappCamera = preferences.getBoolean("inappCamera", inappCamera);
            pauseMusicOnRecord = preferences.getBoolean("pauseMusicOnRecord", pauseMusicOnRecord);
            pushServiceEnabled = preferences.getBoolean("pushService", pushServiceEnabled);
        }
    }

    public static void toggleInappCamera() {
        inappCamera = !inappCamera;
        save("inappCamera", inappCamera);
    }

    public static void togglePauseMusicOnRecord() {
        pauseMusicOnRecord = !pauseMusicOnRecord;
        save("pauseMusicOnRecord", pauseMusicOnRecord);
    }

    private static void save(String key, boolean value) {
        SharedPreferences preferences = preferences();
        if (preferences != null) {
            preferences.edit().putBoolean(key, value).apply();
        }
    }

    private static SharedPreferences preferences() {
        Context context = ApplicationLoader.applicationContext;
        return context == null ? null : context.getSharedPreferences("mainconfig", Context.MODE_PRIVATE);
    }
}
