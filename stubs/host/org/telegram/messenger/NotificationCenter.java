/*
 * Host stand-in: the messaging app's in-process event bus, one per account. Events are delivered
 * on the UI thread to the observers registered for their id.
 */
package org.telegram.messenger;

import android.os.Looper;
import android.util.SparseArray;

import java.util.ArrayList;

public class NotificationCenter {

    private static int totalEvents = 1;

    /**
     * Only these eleven events exist here, numbered 1 to 11 in this order, while the app defines
     * many more, so the same event name has a different numeric id there.
     */
    public static final int fileLoaded = totalEvents++;
    public static final int fileLoadFailed = totalEvents++;
    public static final int dialogsNeedReload = totalEvents++;
    public static final int dialogFiltersUpdated = totalEvents++;
    public static final int updateInterfaces = totalEvents++;
    public static final int didReceiveNewMessages = totalEvents++;
    public static final int messagesRead = totalEvents++;
    public static final int messagePlayingDidStart = totalEvents++;
    public static final int messagePlayingPlayStateChanged = totalEvents++;
    public static final int messagePlayingDidReset = totalEvents++;
    public static final int messagePlayingProgressDidChanged = totalEvents++;

    private static final NotificationCenter[] Instance = new NotificationCenter[UserConfig.MAX_ACCOUNT_COUNT];

    private final int currentAccount;
    private final SparseArray<ArrayList<NotificationCenterDelegate>> observers = new SparseArray<>();

    public interface NotificationCenterDelegate {
        void didReceivedNotification(int id, int account, Object... args);
    }

    public static NotificationCenter getInstance(int num) {
        synchronized (Instance) {
            if (Instance[num] == null) {
                Instance[num] = new NotificationCenter(num);
            }
            return Instance[num];
        }
    }

    private NotificationCenter(int account) {
        currentAccount = account;
    }

    public void addObserver(NotificationCenterDelegate observer, int id) {
        ArrayList<NotificationCenterDelegate> list = observers.get(id);
        if (list == null) {
            observers.put(id, list = new ArrayList<>());
        }
        if (!list.contains(observer)) {
            list.add(observer);
        }
    }

    public void removeObserver(NotificationCenterDelegate observer, int id) {
        ArrayList<NotificationCenterDelegate> list = observers.get(id);
        if (list != null) {
            list.remove(observer);
        }
    }

    public void postNotificationName(final int id, final Object... args) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            AndroidUtilities.runOnUIThread(() -> postNotificationName(id, args));
            return;
        }
        ArrayList<NotificationCenterDelegate> list = observers.get(id);
        if (list == null || list.isEmpty()) {
            return;
        }
        // A copy, so observers may remove themselves while the event is delivered.
        for (NotificationCenterDelegate observer : new ArrayList<>(list)) {
            if (list.contains(observer)) {
                observer.didReceivedNotification(id, currentAccount, args);
            }
        }
    }
}
