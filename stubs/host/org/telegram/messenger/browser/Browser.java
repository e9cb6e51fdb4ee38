/*
 * Host stand-in: the messaging app's Browser helper. It hands the link to the system's browser
 * with a VIEW intent; plain, written from this project's callers.
 */
package org.telegram.messenger.browser;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.telegram.messenger.FileLog;

public class Browser {

    public static void openInExternalBrowser(Context context, String url, boolean allowCustom) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            if (!(context instanceof android.app.Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        } catch (Exception e) {
            FileLog.e(e);
        }
    }
}
