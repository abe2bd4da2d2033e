/*
 * Checks the garteto/notify channel against notifications posted through
 * AndroidLocalNotificationRenderer. Each test fires a notification's content intent, delete intent
 * or custom-view button, or sends a broadcast directly. It then reads the queued payloads back
 * through the channel's drain methods. A drain empties its queue, so a second drain of the same
 * queue answers an empty list. The queues live in the shared preferences file
 * garteto_notify_prefs, which one test seeds by hand. The main looper is idled after each
 * PendingIntent or broadcast so the receivers run before the drain.
 */
package com.garteto.garteto_mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Channel garteto/notify, the local notifications and the broadcasts that fill its queues. */
@RunWith(RobolectricTestRunner.class)
public class NotifyChannelTest {
    /**
     * call_route incoming makes the renderer build the custom call layout, with caller_name as its
     * title.
     */
    private static final String CALL = "{\"call_route\":\"incoming\",\"caller_name\":\"Ann\"}";
    private MainActivity activity;
    private NotificationManager manager;

    @Before
    public void setUp() {
        activity = DartSide.start();
        manager = activity.getSystemService(NotificationManager.class);
    }

    private Object notify(String method, Object arguments) {
        return DartSide.call(activity, "garteto/notify", method, arguments);
    }

    private Notification show(int id, String channelId, String payload) {
        AndroidLocalNotificationRenderer.INSTANCE.show(activity, id, channelId, "T", "B", payload, false);
        // The notification is read back from the shadow manager by the id it was posted under.
        return shadowOf(manager).getNotification(id);
    }

    @Test
    public void tapAndDismissOfALocalNotificationAreDrainedOnce() throws Exception {
        Notification shown = show(1, "garteto_message_v2", "{\"m\":1}");
        assertEquals("garteto_message_v2", shown.getChannelId());
        // A tap is simulated by handing the content intent's saved intent to onNewIntent rather
        // than starting an activity.
        activity.onNewIntent(shadowOf(shown.contentIntent).getSavedIntent());
        // The delete intent goes to a receiver, which only runs once the looper is idled.
        shown.deleteIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("{\"m\":1}"), notify("drainTapPayloads", null));
        assertEquals(List.of("{\"m\":1}"), notify("drainDismissedPayloads", null));
        assertEquals(List.of(), notify("drainTapPayloads", null));
    }

    @Test
    public void callNotificationActionIsQueuedAndClearsTheCallAlert() throws Exception {
        // contentView.apply inflates the RemoteViews into real views so their texts can be read
        // and their buttons clicked.
        View view = show(2, "garteto_call_incoming_v2", CALL).contentView.apply(activity, null);
        // A message notification is also shown so the test can show that accepting the call leaves
        // it in place.
        show(3, "garteto_message_v2", "{}");
        assertEquals("Ann", ((TextView) view.findViewById(R.id.call_title)).getText().toString());
        assertEquals("接听", ((TextView) view.findViewById(R.id.call_action_right)).getText().toString());
        view.findViewById(R.id.call_action_right).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The expected envelope is built with org.json in the same key order, so the escaping of
        // the nested payload string matches.
        String envelope = new JSONObject().put("action", "accept").put("payload", CALL).toString();
        assertEquals(List.of(envelope), notify("drainActionPayloads", null));
        // Accepting cancels only the call notification.
        assertNull(shadowOf(manager).getNotification(2));
        assertNotNull(shadowOf(manager).getNotification(3));

        view = show(7, "garteto_call_incoming_v2", "{\"call_route\":\"incoming\",\"caller_name\":null,\"title\":null,\"body\":null}").contentView.apply(activity, null);
        // When caller_name, title and body are null, the call layout falls back to default texts.
        assertEquals("来电邀请", ((TextView) view.findViewById(R.id.call_title)).getText().toString());
        assertEquals("成员 发起了语音通话", ((TextView) view.findViewById(R.id.call_body)).getText().toString());
    }

    @Test
    public void clearCallAlertRemovesOnlyCallNotifications() {
        show(4, "garteto_call_ongoing_v2", "{}");
        show(5, "garteto_message_v2", "{}");
        show(6, "garteto_message_v2", "{}");
        // clearCallAlert answers null. It removes the notification with the given id and the
        // ongoing-call one, while message 5 stays.
        assertNull(notify("clearCallAlert", Map.of("notificationId", 6)));
        assertNull(shadowOf(manager).getNotification(4));
        assertNotNull(shadowOf(manager).getNotification(5));
        assertNull(shadowOf(manager).getNotification(6));
    }

    @Test
    public void actionEnvelopeReachesDartElseWaitsInTheQueue() {
        List<String> seen = new ArrayList<>();
        // The listener records each method the native side invokes on Dart.
        activity.getFlutterEngine().getDartExecutor().dartListener = (channel, method, args) ->
                seen.add(channel + " " + method + " " + args);
        Intent intent = new Intent().putExtra(NotifyDismissReceiverKt.EXTRA_NOTIFY_ACTION_ENVELOPE, "{\"action\":\"x\"}");
        activity.onNewIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        // While the bridge is attached, the envelope goes straight to Dart as
        // onNativeActionPayload and is not queued.
        assertEquals(List.of("garteto/notify onNativeActionPayload {\"action\":\"x\"}"), seen);
        // Attaching null detaches the bridge, so the same intent is queued instead and can only be
        // drained.
        NotifyMethodBridge.INSTANCE.attach(null);
        activity.onNewIntent(intent);
        assertEquals(List.of("{\"action\":\"x\"}"), notify("drainActionPayloads", null));
    }

    @Test
    public void actionQueueDropsStaleAndLegacyEntriesAndBlanksAreNotQueued() throws Exception {
        long now = System.currentTimeMillis();
        // The queue is seeded with a bare string, an entry stored 180001 ms ago and one stored
        // 1000 ms ago. Only new survives, so the age cutoff lies between those two ages.
        JSONArray actions = new JSONArray().put("legacy")
                .put(new JSONObject().put("payload", "old").put("stored_at_ms", now - 180_001))
                .put(new JSONObject().put("payload", "new").put("stored_at_ms", now - 1_000));
        activity.getSharedPreferences("garteto_notify_prefs", 0).edit()
                .putString("action_payloads", actions.toString())
                .putString("dismissed_payloads", "[\"legacy\"]")
                .commit();
        // A blank payload sent to the dismiss receiver is not queued.
        activity.sendBroadcast(new Intent(activity, NotifyDismissReceiver.class).putExtra("payload", "  "));
        activity.sendBroadcast(new Intent(activity, CallActionReceiver.class)
                .putExtra(CallActionReceiver.EXTRA_ACTION_KEY, "accept")
                .putExtra(CallActionReceiver.EXTRA_PAYLOAD, " "));
        // An accept with a blank payload, and a payload with no action key, are both left out of
        // the action queue.
        activity.sendBroadcast(new Intent(activity, CallActionReceiver.class).putExtra(CallActionReceiver.EXTRA_PAYLOAD, "{}"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("new"), notify("drainActionPayloads", null));
        assertEquals(List.of("legacy"), notify("drainDismissedPayloads", null));
    }
}
