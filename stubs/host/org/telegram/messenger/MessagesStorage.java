/*
 * Host stand-in: the messaging app's local database, here only the chat folders, kept as JSON in
 * SharedPreferences "storage<account>" so folder changes outlive a restart.
 */
package org.telegram.messenger;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Stands in for the app's SQLite-backed storage and keeps only chat folders. They are written at
 * once as JSON to SharedPreferences rather than on a storage queue.
 */
public class MessagesStorage {

    /** A chat, or a topic of it, as the chat pickers hand it back. */
    public static class TopicKey {
        public long dialogId;

        public static TopicKey of(long dialogId, long topicId) {
            TopicKey key = new TopicKey();
            // topicId is dropped, so every key here names the whole chat, unlike the app's
            // TopicKey, which keeps the topic.
            key.dialogId = dialogId;
            return key;
        }
    }


    private static final MessagesStorage[] Instance = new MessagesStorage[UserConfig.MAX_ACCOUNT_COUNT];

    private final int currentAccount;

    public static MessagesStorage getInstance(int num) {
        synchronized (Instance) {
            if (Instance[num] == null) {
                Instance[num] = new MessagesStorage(num);
            }
            return Instance[num];
        }
    }

    private MessagesStorage(int account) {
        currentAccount = account;
    }

    public void saveDialogFilter(MessagesController.DialogFilter filter, boolean atBegin, boolean peers) {
        ArrayList<MessagesController.DialogFilter> filters = loadDialogFilters();
        if (filters == null) {
            filters = new ArrayList<>();
        }
        filters.removeIf(f -> f.id == filter.id);
        // The peers flag is ignored, and the whole folder list is rewritten on each save.
        filters.add(atBegin ? 0 : filters.size(), filter);
        write(filters);
    }

    public void deleteDialogFilter(MessagesController.DialogFilter filter) {
        ArrayList<MessagesController.DialogFilter> filters = loadDialogFilters();
        if (filters != null) {
            filters.removeIf(f -> f.id == filter.id);
            write(filters);
        }
    }

    /** The stored folders, or null when none were ever stored. */
    ArrayList<MessagesController.DialogFilter> loadDialogFilters() {
        SharedPreferences preferences = preferences();
        String json = preferences == null ? null : preferences.getString("dialogFilters", null);
        if (json == null) {
            return null;
        }
        ArrayList<MessagesController.DialogFilter> filters = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                MessagesController.DialogFilter filter = new MessagesController.DialogFilter();
                filter.id = object.getInt("id");
                filter.name = object.getString("name");
                filter.flags = object.getInt("flags");
                filter.color = object.optInt("color");
                filter.order = i;
                readIds(object.optJSONArray("alwaysShow"), filter.alwaysShow);
                readIds(object.optJSONArray("neverShow"), filter.neverShow);
                ArrayList<Long> pinned = new ArrayList<>();
                readIds(object.optJSONArray("pinned"), pinned);
                for (int p = 0; p < pinned.size(); p++) {
                    filter.pinnedDialogs.put(pinned.get(p), p);
                }
                filters.add(filter);
            }
        } catch (Exception e) {
            FileLog.e(e);
        }
        return filters;
    }

    private void write(ArrayList<MessagesController.DialogFilter> filters) {
        SharedPreferences preferences = preferences();
        if (preferences == null) {
            return;
        }
        JSONArray array = new JSONArray();
        try {
            for (MessagesController.DialogFilter filter : filters) {
                // Pinned chats are stored in their pinned order.
                ArrayList<Long> order = new ArrayList<>();
                for (int p = 0; p < filter.pinnedDialogs.size(); p++) {
                    order.add(filter.pinnedDialogs.keyAt(p));
                }
                order.sort((a, b) -> Integer.compare(filter.pinnedDialogs.get(a), filter.pinnedDialogs.get(b)));
                JSONArray pinned = new JSONArray(order);
                array.put(new JSONObject()
                        .put("id", filter.id)
                        .put("name", filter.name)
                        .put("flags", filter.flags)
                        .put("color", filter.color)
                        .put("alwaysShow", new JSONArray(filter.alwaysShow))
                        .put("neverShow", new JSONArray(filter.neverShow))
                        .put("pinned", pinned));
            }
        } catch (Exception e) {
            FileLog.e(e);
            return;
        }
        preferences.edit().putString("dialogFilters", array.toString()).apply();
    }

    private static void readIds(JSONArray array, ArrayList<Long> into) {
        for (int i = 0; array != null && i < array.length(); i++) {
            into.add(array.optLong(i));
        }
    }

    private SharedPreferences preferences() {
        Context context = ApplicationLoader.applicationContext;
        return context == null ? null : context.getSharedPreferences("storage" + currentAccount, Context.MODE_PRIVATE);
    }
}
