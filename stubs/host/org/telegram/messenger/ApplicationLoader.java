/*
 * Host stand-in: the messaging app's Application. Plain, written from this project's callers;
 * it is not the host's own code.
 */
package org.telegram.messenger;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import ir.bellaFenCrashReporter;

public class ApplicationLoader extends Application {

    @SuppressLint("StaticFieldLeak")
    public static volatile Context applicationContext;

    @Override
    public void onCreate() {
        super.onCreate();
        applicationContext = getApplicationContext();
        System.loadLibrary("tmessages.49");
        bellaFenCrashReporter.install(this);
        bellaFenCrashReporter.schedulePendingUpload(this);
    }

    public static void startPushService() {
        // Only sets the flag here; the host's class also starts its push service.
        SharedConfig.pushServiceEnabled = true;
    }

    public static boolean isNetworkOnline() {
        ConnectivityManager manager = (ConnectivityManager) applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
