/*
 * Host stand-in: the messaging app's automatic media download rules. The add-on asks it to
 * re-read them after changing its download options; this stand-in downloads nothing by itself.
 */
package org.telegram.messenger;

public class DownloadController {

    private static final DownloadController[] Instance = new DownloadController[UserConfig.MAX_ACCOUNT_COUNT];

    public static DownloadController getInstance(int num) {
        synchronized (Instance) {
            if (Instance[num] == null) {
                Instance[num] = new DownloadController();
            }
            return Instance[num];
        }
    }

    /** Re-reads the automatic download rules. */
    public void checkAutodownloadSettings() {
    }
}
