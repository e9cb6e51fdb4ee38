/*
 * Calls BellaFenAppFunctions.execute by operation name with a JSON parameter string from a
 * separate thread and reads back either the JSON result or a failure type and message. call()
 * starts that thread and keeps idling the main looper while waiting, so work the functions post to
 * the main thread can run. Most operations take an endpointValue obtained from searchChats, which
 * the tests splice into hand-built JSON. Tests cover search, open, send, listing and selection,
 * media playback control, rejection of forged endpoint values and clamping of limits and counts.
 */
package ir.selsaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.MessagesController;
import org.telegram.ui.ChatActivity;
import org.telegram.ui.LaunchActivity;

import stubs.device.Device;

/** The assistant operations through the app-function entry, called from a binder thread as the system does. */
@RunWith(RobolectricTestRunner.class)
public class AppFunctionsTest {

    @Before
    public void start() {
        // The controller is not kept; the tests reach the app only through execute and the static
        // LaunchActivity and MessagesController state.
        Robolectric.buildActivity(LaunchActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** The operation's JSON, or "failure TYPE: MESSAGE". */
    private static String call(String name, String parameters) throws InterruptedException {
        // A one-element array lets the anonymous callback hand its value out of the lambda, whose
        // captured locals must be effectively final.
        String[] result = new String[1];
        Thread caller = new Thread(() -> BellaFenAppFunctions.execute(name, parameters, new BellaFenAppFunctions.Callback() {
            @Override
            public void onResult(String json) {
                result[0] = json;
            }

            @Override
            public void onFailure(int type, String message) {
                // Failures become "failure TYPE: MESSAGE", which the tests compare as exact
                // strings, e.g. "failure 1: Unknown function nope".
                result[0] = "failure " + type + ": " + message;
            }
        }));
        caller.start();
        // Keeps looping while no result has arrived or the thread still runs, idling the main
        // looper each round so posted work can finish; after 500 rounds it gives up and returns
        // whatever is set, possibly null.
        for (int i = 0; i < 500 && (result[0] == null || caller.isAlive()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            caller.join(10);
        }
        return result[0];
    }

    private static JSONObject json(String name, String parameters) throws Exception {
        return new JSONObject(call(name, parameters));
    }

    private static String endpoint(String query) throws Exception {
        // The query is pasted into the JSON unescaped, so it must hold no quotes or backslashes;
        // only the first chat's endpointValue is returned.
        return json("searchChats", "{\"query\":\"" + query + "\"}").getJSONArray("chats").getJSONObject(0).getString("endpointValue");
    }

    @Test
    public void functionsFindOpenListAndSend() throws Exception {
        JSONObject chat = json("searchChats", "{\"query\":\"weather\"}").getJSONArray("chats").getJSONObject(0);
        assertEquals("Weather Sample", chat.getString("displayName"));
        // The string is left open so each call appends its own fields and the closing brace.
        String weather = "{\"endpointValue\":\"" + chat.getString("endpointValue") + "\"";
        assertEquals("queued", json("sendMessage", weather + ",\"messageBody\":\"Rain tomorrow?\"}").getString("status"));
        // Reading the last message of dialog 1104 shows that "queued" already put the text into
        // the chat's local state.
        MessageObject last = MessagesController.getInstance(0).dialogMessage.get(1104L);
        assertEquals("Rain tomorrow?", last.messageText.toString());

        assertEquals("opened", json("openChat", weather + "}").getString("status"));
        // The chat is read from the top fragment only after one more idle, since opening it
        // involves main-thread work.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1104, ((ChatActivity) LaunchActivity.getLastFragment()).getDialogId());
        JSONArray messages = json("listMessages", weather + "}").getJSONArray("messages");
        // listMessages lists the newest message first, here the one just sent.
        assertEquals(last.getId(), messages.getJSONObject(0).getInt("messageId"));
        assertEquals("Rain tomorrow?", messages.getJSONObject(0).getString("preview"));
        assertEquals("Weather Sample", json("getCurrentChat", "{}").getJSONObject("chat").getString("displayName"));

        assertEquals("selected", json("selectMessage", weather + ",\"messageId\":" + last.getId() + "}").getString("status"));
        assertEquals(1, json("listSelectedMessages", weather + "}").getInt("selectedCount"));
        assertEquals("cleared", json("clearMessageSelection", weather + "}").getString("status"));
        // After clearMessageSelection, saving has nothing to work on and fails with type 1.
        assertEquals("failure 1: No messages are selected in the open chat", call("saveSelectedMessages", "{}"));
        assertEquals("failure 1: Unknown function nope", call("nope", "{}"));
    }

    @Test
    public void playbackIsPausedSoughtSpedUpResumedAndStopped() throws Exception {
        Device.mediaPlayer();
        // Pausing before anything has played fails rather than reporting a status.
        assertEquals("failure 1: No BellaFen media is playing", call("pauseMediaPlayback", "{}"));
        String chloe = "{\"endpointValue\":\"" + endpoint("chloe") + "\"";
        json("openChat", chloe + "}");
        shadowOf(Looper.getMainLooper()).idle();
        // With limit 1 the newest message in Chloe's chat is the one played below.
        int music = json("listMessages", chloe + ",\"limit\":1}").getJSONArray("messages").getJSONObject(0).getInt("messageId");
        assertEquals("playing", json("playMessageMedia", chloe + ",\"messageId\":" + music + "}").getString("status"));
        assertEquals("paused", json("pauseMediaPlayback", "{}").getString("status"));
        json("seekMediaPlayback", "{\"positionSeconds\":30}");
        json("setMediaPlaybackSpeed", "{\"speedPercent\":150}");
        JSONObject status = json("getMediaPlaybackStatus", "{}");
        // Joining four values into one string makes a failure show all of them; the seek and speed
        // changes made while paused are both kept.
        assertEquals("paused 30 of 60 at 150", status.getString("status") + " " + status.getInt("positionSeconds") + " of "
                + status.getInt("durationSeconds") + " at " + status.getInt("speedPercent"));
        assertEquals("playing", json("resumeMediaPlayback", "{}").getString("status"));
        assertEquals("failure 1: BellaFen media is already playing", call("resumeMediaPlayback", "{}"));
        assertEquals("stopped", json("stopMediaPlayback", "{}").getString("status"));
        assertEquals("stopped", json("getMediaPlaybackStatus", "{}").getString("status"));
    }

    @Test
    public void endpointsAreSignedAndForgedValuesRefused() throws Exception {
        String weather = endpoint("weather");
        String ben = endpoint("ben");
        // A second search for the same chat yields the same endpointValue.
        assertEquals(weather, endpoint("weather"));
        // Split on a literal dot, giving the three parts the forged values below mix: version,
        // payload and signature.
        String[] w = weather.split("\\.");
        String[] b = ben.split("\\.");
        String refused = "failure 1: endpointValue is invalid or expired; call searchChats again";
        // Another chat's payload under this chat's signature, a changed signature, another version.
        for (String forged : new String[]{"v1." + b[1] + "." + w[2], "v1." + w[1] + "." + b[2], "v2." + w[1] + "." + w[2], weather + "."}) {
            // The forged value is the assertion message so a failure shows which case was
            // accepted.
            assertEquals(forged, refused, call("sendMessage", "{\"endpointValue\":\"" + forged + "\",\"messageBody\":\"x\"}"));
        }
        // A missing endpointValue gets its own message, distinct from an invalid one.
        assertEquals("failure 1: endpointValue is required; obtain it from searchChats", call("markChatRead", "{}"));
        assertEquals("marked_read", json("markChatRead", "{\"endpointValue\":\"" + weather + "\"}").getString("status"));
    }

    @Test
    public void limitsAreClamped() throws Exception {
        // Limits of 0 and -4 are both raised to 1, while 3 is kept as given.
        assertEquals(1, json("searchChats", "{\"limit\":0}").getJSONArray("chats").length());
        assertEquals(1, json("searchChats", "{\"limit\":-4}").getJSONArray("chats").length());
        assertEquals(3, json("searchChats", "{\"limit\":3}").getJSONArray("chats").length());
        // 201 characters are rejected with a message naming 200 as the maximum.
        assertEquals("failure 1: query must contain at most 200 characters", call("searchChats", "{\"query\":\"" + "a".repeat(201) + "\"}"));

        String family = "{\"endpointValue\":\"" + endpoint("family") + "\"";
        json("openChat", family + "}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, json("listMessages", family + ",\"limit\":0}").getJSONArray("messages").length());
        assertEquals(2, json("listMessages", family + ",\"limit\":2}").getJSONArray("messages").length());
        int newest = json("listMessages", family + ",\"limit\":1}").getJSONArray("messages").getJSONObject(0).getInt("messageId");
        // afterCount -3 asks for nothing after the newest message; before holds the two messages
        // preceding it.
        JSONObject context = json("getMessageContext", family + ",\"messageId\":" + newest + ",\"beforeCount\":2,\"afterCount\":-3}");
        assertEquals(2, context.getJSONArray("before").length());
        assertEquals(0, context.getJSONArray("after").length());
        // A negative beforeCount gives an empty list, unlike limit, which never drops below 1.
        JSONObject none = json("getMessageContext", family + ",\"messageId\":" + newest + ",\"beforeCount\":-1}");
        assertEquals(0, none.getJSONArray("before").length());
    }
}
