/*
 * Checks the garteto/xiaomi_push channel by having MiPushServer deliver pass-through messages,
 * notifications and command results to the app. The test then reads the queues and token
 * diagnostics back through the channel. call idles the main looper first, so deliveries made
 * before a query are handled before it answers. Each queued message is a JSON string envelope with
 * messageId, data and notification fields.
 */
package com.garteto.garteto_mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import com.xiaomi.mipush.sdk.MiPushServer;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Channel garteto/xiaomi_push, with pushes sent through the stand-in MiPush server. */
@RunWith(RobolectricTestRunner.class)
public class XiaomiPushChannelTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;

    @Before
    public void start() {
        activity = DartSide.start();
    }

    private Object call(String method) {
        // Pending broadcasts and callbacks are handled before the channel is queried.
        shadowOf(Looper.getMainLooper()).idle();
        return DartSide.call(activity, "garteto/xiaomi_push", method, null);
    }

    private JSONObject envelope(Object raw) throws Exception {
        return new JSONObject((String) raw);
    }

    private void tap(String messageId) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(app.getSystemService(NotificationManager.class))
                .getNotification(messageId.hashCode() & 0x7FFFFFFF).contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void initializeRecordsConfigMissingAsBuildConfigHasNoAppId() {
        call("initialize");
        Map<?, ?> diagnostics = (Map<?, ?>) call("getTokenDiagnostics");
        assertEquals(true, diagnostics.get("sdkPresent"));
        assertEquals(false, diagnostics.get("appIdConfigured"));
        // With no app id configured, initialize records config_missing and no token is ever
        // produced, even though the SDK is reported present.
        assertEquals("config_missing", diagnostics.get("lastErrorCode"));
        assertNull(call("getToken"));
    }

    @Test
    public void receiverCallbacksFillTheQueuesInOrder() throws Exception {
        // When the content JSON and the extras both set key a, the content value 1 wins, and the
        // extras fill in b.
        MiPushServer.sendPassThrough(app, "{\"a\":1}", Map.of("a", "2", "b", "3"));
        // With this flag false, the tap leaves drainOpenedMessages empty and makes the message the
        // one popInitialMessage returns.
        String notified = MiPushServer.sendNotification(app, "T", "D", "not json", Map.of(), false);
        tap(notified);
        List<?> messages = (List<?>) call("drainMessages");
        JSONObject passThrough = envelope(messages.get(0)).getJSONObject("data");
        assertEquals(1, passThrough.getInt("a")); // the content beats the extras
        assertEquals("3", passThrough.getString("b"));
        JSONObject arrived = envelope(messages.get(1));
        // A payload that is not JSON is kept as a string under data.payload.
        assertEquals("not json", arrived.getJSONObject("data").getString("payload"));
        assertEquals("T", arrived.getJSONObject("notification").getString("title"));
        assertEquals(notified, envelope(call("popInitialMessage")).getString("messageId"));
        assertEquals(List.of(), call("drainOpenedMessages"));
    }

    @Test
    public void tapThatOpensTheAppIsTakenFromTheActivityIntent() throws Exception {
        String id = MiPushServer.sendNotification(app, "T", "D", "{\"route\":\"/chat/1\"}", Map.of(), true);
        tap(id);
        // The tap started an activity, and rebuilding MainActivity from that intent lets
        // popInitialMessage read the message from it.
        activity = Robolectric.buildActivity(MainActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        JSONObject opened = envelope(call("popInitialMessage"));
        assertEquals(id, opened.getString("messageId"));
        assertEquals("/chat/1", opened.getJSONObject("data").getString("route"));
    }

    @Test
    public void registerCommandResultsSetTheErrorOrTheToken() {
        MiPushServer.sendCommandResult(app, "register", 70000001L, "bad app", List.of());
        Map<?, ?> diagnostics = (Map<?, ?>) call("getTokenDiagnostics");
        // A non-zero register result becomes the error code register_result_ followed by the
        // number, with the reason as its message.
        assertEquals("register_result_70000001", diagnostics.get("lastErrorCode"));
        assertEquals("bad app", diagnostics.get("lastErrorMessage"));
        // A zero result with a registration id sets the token, and for a token this short the
        // preview equals the whole token.
        MiPushServer.sendCommandResult(app, "register", 0L, null, List.of("regid-12345"));
        assertEquals("regid-12345", call("getToken"));
        assertEquals("regid-12345", ((Map<?, ?>) call("getTokenDiagnostics")).get("tokenPreview"));
    }

    @Test
    public void broadcastIntentExtrasBecomeAMessage() throws Exception {
        // The extras title, payload and message_id become the envelope's notification title, data
        // and messageId.
        XiaomiPushBridge.INSTANCE.handleBroadcastIntent(app,
                new Intent().putExtra("title", "T").putExtra("payload", "{\"k\":\"v\"}").putExtra("message_id", "m1"));
        JSONObject message = envelope(((List<?>) call("drainMessages")).get(0));
        assertEquals("m1", message.getString("messageId"));
        assertEquals("v", message.getJSONObject("data").getString("k"));
        assertEquals("T", message.getJSONObject("notification").getString("title"));
    }
}
