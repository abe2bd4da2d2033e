/*
 * Exercises the push method channel end to end: calls from the Dart side go through DartSide,
 * events bound for Dart land in the dart list, and pushes are sent through PushServer. Setup
 * starts the activity, hooks the Dart listener and initializes with a key and secret, so most
 * tests begin registered. Messages and opens are stored in queues and read back with the drain and
 * pop calls, after the main looper is idled so posted work finishes. The tests cover token
 * diagnostics, missing config, background rendering, title and body rules, foreground policy, open
 * ordering and corrupt stored queues.
 */
package com.garteto.garteto_mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import com.alibaba.sdk.android.push.PushServer;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Channel garteto/aliyun_push, with pushes sent through the stand-in Aliyun push server. */
@RunWith(RobolectricTestRunner.class)
public class AliyunPushChannelTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);
    private final List<String> dart = new ArrayList<>();
    private MainActivity activity;

    @Before
    public void start() {
        activity = DartSide.start();
        // Records each call bound for Dart as its method followed by its arguments, so tests can
        // search for onToken, onMessage and onMessageOpenedApp.
        activity.getFlutterEngine().getDartExecutor().dartListener = (channel, method, args) -> dart.add(method + " " + args);
        call("initialize", Map.of("appKey", "key-1", "appSecret", "secret-1"));
    }

    private Object call(String method, Object arguments) {
        return DartSide.call(activity, "garteto/aliyun_push", method, arguments);
    }

    /**
     * Idles the main looper so queued handling finishes, then drains the stored messages and
     * parses the newest one as JSON.
     */
    private JSONObject lastMessage() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        List<?> messages = (List<?>) call("drainMessages", null);
        return new JSONObject((String) messages.get(messages.size() - 1));
    }

    private void tap(String messageId) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        // The notification is looked up by the message id's hashCode; sending its content intent
        // acts as a tap, and idling again lets the open be handled.
        shadowOf(notifications).getNotification(messageId.hashCode()).contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Wraps JSON in the structured-message prefix plus URL-safe Base64 with no line wrapping or
     * padding, the form whose fields show up in the message data.
     */
    private static String structured(String json) {
        return "GARTETO_ALIYUN_MESSAGE_V1:" + Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    @Test
    public void initializeRegistersAndYieldsToken() {
        String token = (String) call("getToken", null);
        // The token is 32 characters long; the preview keeps the first 6, then "...", then
        // everything from index 26, which is the last 6.
        assertEquals(32, token.length());
        assertTrue(dart.contains("onToken " + token));
        Map<?, ?> diagnostics = (Map<?, ?>) call("getTokenDiagnostics", null);
        assertEquals(true, diagnostics.get("appKeyConfigured"));
        assertEquals(token.substring(0, 6) + "..." + token.substring(26), diagnostics.get("deviceIdPreview"));
        assertNull(diagnostics.get("lastErrorCode"));
    }

    @Test
    public void initializeWithoutKeysRecordsConfigMissing() throws Exception {
        for (String name : new String[] {"configuredAppKey", "configuredAppSecret"}) { // as in a new process
            // The configured key and secret are static and still hold setup's values, so
            // reflection blanks them before initializing with an empty map.
            Field field = AliyunPushBridge.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, "");
        }
        call("initialize", new HashMap<>());
        Map<?, ?> diagnostics = (Map<?, ?>) call("getTokenDiagnostics", null);
        assertEquals("config_missing", diagnostics.get("lastErrorCode"));
        assertEquals(false, diagnostics.get("appKeyConfigured"));
    }

    @Test
    public void backgroundDataMessageRendersLocalNotificationOrStartsCall() throws Exception {
        AliyunPushBridge.INSTANCE.setHostActivityForeground(false);
        String id = PushServer.sendMessage(app, "push title",
                structured("{\"event_type\":\"chat\",\"author_name\":\"Ann\",\"body\":\"hi\",\"app_id\":\"mine\"}"));
        JSONObject data = lastMessage().getJSONObject("data");
        // Masking with 0x7FFFFFFF clears the sign bit, so a negative hashCode still yields a
        // non-negative notification id.
        Notification shown = shadowOf(notifications).getNotification(id.hashCode() & 0x7FFFFFFF);
        assertEquals("Ann", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("hi", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("garteto_message_v2", shown.getChannelId());
        assertTrue(data.getBoolean("native_local_notification_rendered"));
        assertEquals("mine", data.getString("app_id")); // structured fields override the SDK's
        assertTrue(dart.stream().anyMatch(event -> event.startsWith("onMessage {")));

        // A remind event uses its delivery id, 42, as the notification id and is posted on the
        // urgent remind channel.
        PushServer.sendMessage(app, null, structured("{\"event_type\":\"remind\",\"delivery_id\":42}"));
        assertTrue(lastMessage().getJSONObject("data").getBoolean("native_local_notification_rendered"));
        assertEquals("garteto_remind_urgent", shadowOf(notifications).getNotification(42).getChannelId());

        // An incoming call route starts the incoming-call service, and the message is still marked
        // as rendered.
        PushServer.sendMessage(app, null, structured("{\"call_route\":\"incoming\",\"call_id\":7}"));
        assertTrue(lastMessage().getJSONObject("data").getBoolean("native_local_notification_rendered"));
        assertEquals(IncomingCallService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void titleAndBodyResolution() throws Exception {
        String[][] cases = { // push title, body, resolved title, resolved summary
            {"P", "{\"event_type\":\"mention\",\"channel_name\":\"Team\",\"title\":\"T\"}", "Team", null},
            {"P", "{\"title\":\"T\",\"is_voice\":\"true\",\"voice_duration_seconds\":75}", "T", "[语音：1:15]"},
            {"P", "{\"is_voice\":\"1\",\"voice_duration_seconds\":3725}", "P", "[语音：1:02:05]"},
            {null, "{\"event_type\":\"remind\",\"is_voice\":\"yes\"}", "催促提醒", "[语音]"},
        };
        // Worked durations: 75 seconds becomes 1:15, and 3725 seconds (1 hour, 2 minutes, 5
        // seconds) becomes 1:02:05. "true", "1" and "yes" all count as voice, and without a
        // duration only the bare voice tag is shown. A mention takes the channel name over the
        // title, and a remind with no push title gets the fixed remind title.
        for (String[] c : cases) {
            PushServer.sendMessage(app, c[0], structured(c[1]));
            JSONObject envelope = lastMessage();
            assertEquals(c[2], envelope.getString("title"));
            if (c[3] != null) assertEquals(c[3], envelope.getString("summary"));
        }
        // A plain body without the prefix gets the default title and is kept as the content.
        PushServer.sendMessage(app, null, "plain");
        JSONObject envelope = lastMessage();
        assertEquals("新消息", envelope.getString("title"));
        assertEquals("plain", envelope.getString("content"));
    }

    @Test
    public void foregroundPolicyDecidesSystemNotification() throws Exception {
        // With foreground system notifications off, A is hidden and B's foreground_show of "on"
        // makes it visible; once the app is in the background, C is shown even though its flag
        // says "no".
        call("setForegroundSystemNotificationEnabled", Map.of("enabled", false));
        String hidden = PushServer.sendNotification(app, "A", "a", Map.of(), PushServer.OPEN_APP, null, null, false);
        String flagged = PushServer.sendNotification(app, "B", "b", Map.of("foreground_show", "on"), PushServer.OPEN_APP, null, null, false);
        shadowOf(Looper.getMainLooper()).idle();
        AliyunPushBridge.INSTANCE.setHostActivityForeground(false);
        String background = PushServer.sendNotification(app, "C", "c", Map.of("foreground_show", "no"), PushServer.OPEN_APP, null, null, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(notifications).getNotification(hidden.hashCode()));
        assertEquals("B", shadowOf(notifications).getNotification(flagged.hashCode()).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("C", shadowOf(notifications).getNotification(background.hashCode()).extras.getString(Notification.EXTRA_TITLE));
        List<?> messages = (List<?>) call("drainMessages", null);
        // All three are queued for Dart whether or not they were shown, and the first one carries
        // openType 1.
        assertEquals(3, messages.size());
        assertEquals(1, new JSONObject((String) messages.get(0)).getJSONObject("data").getInt("openType"));
    }

    @Test
    public void opensLandInOrderAndPopInitialTakesTheOldest() throws Exception {
        // Taps a plain notification with delivery id 9, then a vendor notification that opens the
        // popup activity.
        tap(PushServer.sendNotification(app, "A", "a", Map.of("delivery_id", "9"), PushServer.NO_ACTION, null, null, false));
        tap(PushServer.sendVendorNotification(app, AliyunPushPopupActivity.class.getName(), "V", "v", Map.of("k", "x")));
        Intent popupIntent = shadowOf(app).getNextStartedActivity();
        // The popup finishes at once, with or without its intent.
        assertTrue(Robolectric.buildActivity(AliyunPushPopupActivity.class, popupIntent).setup().get().isFinishing());
        assertTrue(Robolectric.buildActivity(AliyunPushPopupActivity.class, new Intent()).setup().get().isFinishing());
        // popInitialMessage returns the oldest open, delivery 9, and removes it, so the drain
        // holds only the later vendor open and a second pop returns null.
        assertEquals("9", new JSONObject((String) call("popInitialMessage", null)).getString("messageId"));
        List<?> opened = (List<?>) call("drainOpenedMessages", null);
        assertEquals(1, opened.size());
        assertEquals("x", new JSONObject((String) opened.get(0)).getJSONObject("data").getString("k"));
        assertTrue(dart.stream().anyMatch(event -> event.startsWith("onMessageOpenedApp {")));
        assertNull(call("popInitialMessage", null));
    }

    @Test
    public void blankAndCorruptQueues() {
        // Stores an unparsable message queue and an opened queue holding a blank entry, a padded
        // entry and an empty entry.
        app.getSharedPreferences("garteto_aliyun_push_prefs", 0).edit()
                .putString("messages", "not json").putString("opened_messages", "[\" \",\"b \",\"\"]").commit();
        // Unparsable JSON drains as an empty list.
        assertEquals(List.of(), call("drainMessages", null));
        assertNull(call("popInitialMessage", null)); // the blank oldest entry is dropped
        // Entries are trimmed and blank ones dropped, leaving only "b".
        assertEquals(List.of("b"), call("drainOpenedMessages", null));
    }
}
