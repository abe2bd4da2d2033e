/*
 * Exercises the incoming-call stack end to end with Robolectric's telecom and media player
 * shadows. A push payload goes through tryHandleBackgroundCallEvent, which starts
 * IncomingCallService; the test runs the queued service intent itself. Then it lets the shadow
 * telecom create the self-managed Connection and calls its callbacks. Shared singletons are reset
 * before each test, and results are read from the foreground notification, ringtone player states,
 * connection states and disconnect causes, and the queued action payloads.
 */
package com.garteto.garteto_mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.telecom.Connection;
import android.telecom.DisconnectCause;
import android.telecom.TelecomManager;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowTelecomManager;

/** IncomingCallService, the ringtone and the self-managed connection, with Robolectric's telecom. */
@RunWith(RobolectricTestRunner.class)
public class IncomingCallStackTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every MediaPlayer created during a test is recorded here in creation order, so index 0 is
     * the first ringtone.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private ShadowTelecomManager telecom;

    @Before
    public void setUp() {
        // These singletons live for the whole JVM, so they are reset to keep one test's call from
        // leaking into the next.
        IncomingCallRingtonePlayer.INSTANCE.stop();
        SelfManagedCallRegistry.INSTANCE.clearAll();
        NotifyMethodBridge.INSTANCE.attach(null);
        // Every media source reports a duration of 1000 and no preparation delay, so the ringtone
        // player can prepare and start.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // Incoming calls reported to telecom are recorded by this shadow until a test allows or
        // denies them.
        telecom = shadowOf(app.getSystemService(TelecomManager.class));
    }

    /**
     * Builds a call payload, e.g. call("incoming", 7) gives
     * {"call_route":"incoming","call_id":7,"caller_name":"Ann"}.
     */
    private static String call(String route, int id) {
        return "{\"call_route\":\"" + route + "\",\"call_id\":" + id + ",\"caller_name\":\"Ann\"}";
    }

    private boolean push(String payload) {
        // 42 is the notification id, which the service later uses as its foreground id; the answer
        // says whether the payload was taken as a call event.
        return IncomingCallService.Companion.tryHandleBackgroundCallEvent(app, 42, "garteto_call_incoming_v2", payload, "", "");
    }

    /** Runs the service intent sent last, as the system would. */
    private IncomingCallService runService() {
        Intent intent = shadowOf(app).getNextStartedService();
        // Each run builds a new service instance for the queued intent.
        return Robolectric.buildService(IncomingCallService.class, intent).create().startCommand(0, 1).get();
    }

    private Connection allow(int index) {
        // Allowing a reported call makes telecom create the connection; index is the order in
        // which calls were reported.
        return telecom.allowIncomingCall(telecom.getAllIncomingCalls().get(index));
    }

    private String queuedActions() {
        // Draining removes the queued action payloads, so each read sees only actions queued since
        // the last one.
        return NotifyPayloadStore.INSTANCE.drain(app, "action_payloads", null).toString();
    }

    @Test
    public void incomingCallRingsReportsToTelecomAndAnswerOpensTheApp() throws Exception {
        assertTrue(push(call("incoming", 7)));
        IncomingCallService service = runService();
        Notification shown = shadowOf(service).getLastForegroundNotification();
        assertEquals("garteto_call_incoming_v2", shown.getChannelId());
        assertEquals(42, shadowOf(service).getLastForegroundNotificationId());
        // The ringtone starts when the service comes up, before telecom creates the connection.
        assertEquals(State.STARTED, players.get(0).getState());
        Connection connection = allow(0);
        assertEquals(Connection.STATE_RINGING, connection.getState());
        assertEquals(Connection.PROPERTY_SELF_MANAGED, connection.getConnectionProperties());
        // Answering activates the connection, ends the ringtone and opens MainActivity with an
        // accept envelope around the original payload.
        connection.onAnswer();
        assertEquals(Connection.STATE_ACTIVE, connection.getState());
        assertEquals(State.END, players.get(0).getState());
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        String envelope = new JSONObject().put("action", "accept").put("payload", call("incoming", 7)).toString();
        assertEquals(envelope, opened.getStringExtra(NotifyDismissReceiverKt.EXTRA_NOTIFY_ACTION_ENVELOPE));
        // A local hang-up is expected to queue a hangup action for the app.
        connection.onDisconnect();
        assertEquals(DisconnectCause.LOCAL, connection.getDisconnectCause().getCode());
        assertTrue(queuedActions().contains("\"action\":\"hangup\""));
    }

    @Test
    public void nullFieldsFallBackAsIfMissing() {
        // The null caller_name falls back to author_name, and the null body falls back to the
        // fixed incoming-call text.
        push("{\"call_route\":\"incoming\",\"call_id\":9,\"caller_name\":null,\"author_name\":\"Bo\",\"title\":null,\"body\":null}");
        Notification shown = shadowOf(runService()).getLastForegroundNotification();
        assertEquals("Bo", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("来电", shown.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void notificationDeclineRejectsTheCallAndEndsTheStack() {
        push(call("incoming", 7));
        Notification shown = shadowOf(runService()).getLastForegroundNotification();
        Connection connection = allow(0);
        // Inflates the notification's custom layout and clicks its left action, which queues the
        // decline intent that runService then runs.
        shown.contentView.apply(app, null).findViewById(R.id.call_action_left).performClick();
        runService();
        assertEquals(DisconnectCause.REJECTED, connection.getDisconnectCause().getCode());
        assertTrue(queuedActions().contains("\"action\":\"decline\""));
        // The decline queues one more service intent; once it runs, the registry holds no session
        // and no notification remains.
        runService();
        assertNull(SelfManagedCallRegistry.INSTANCE.currentSession());
        assertTrue(shadowOf(app.getSystemService(android.app.NotificationManager.class)).getAllNotifications().isEmpty());
    }

    @Test
    public void telecomUiSilenceAndFailureCallbacksReachTheStack() {
        push(call("incoming", 7));
        runService();
        Connection connection = allow(0);
        // Telecom asking to show the call UI is expected to queue a refresh intent for the
        // service.
        connection.onShowIncomingCallUi();
        assertEquals(IncomingCallServiceKt.ACTION_REFRESH_INCOMING_UI, shadowOf(app).getNextStartedService().getAction());
        // Silencing stops the ringtone without ending the call.
        connection.onSilence();
        assertEquals(State.END, players.get(0).getState());
        connection.onReject();
        assertEquals(DisconnectCause.REJECTED, connection.getDisconnectCause().getCode());
        // Clears the queue so the next read sees only what the second call starts.
        shadowOf(app).clearStartedServices();
        push(call("incoming", 8));
        runService();
        // When telecom denies the call, the service is told to dismiss its foreground UI.
        telecom.denyIncomingCall(telecom.getAllIncomingCalls().get(1));
        assertEquals(IncomingCallServiceKt.ACTION_DISMISS_FOREGROUND_UI, shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void liveAndEndedEventsBeforeTheConnectionApplyWhenItComes() {
        push(call("incoming", 7));
        runService();
        // A live event arriving before telecom creates the connection is stored, and the
        // connection starts active once allowed.
        assertTrue(push(call("live", 7)));
        assertEquals(Connection.STATE_ACTIVE, allow(0).getState());
        push(call("incoming", 8));
        runService();
        // An end event for call 8 before its connection exists makes the connection start
        // disconnected, with a remote cause.
        assertTrue(push(call("result", 8)));
        assertEquals(DisconnectCause.REMOTE, allow(1).getDisconnectCause().getCode());
    }

    @Test
    public void duplicateReportsBlankPayloadsAndOtherCallsLeaveTheCallAlone() {
        push(call("incoming", 7));
        runService();
        // A second incoming push for the same call id is not reported to telecom again.
        push(call("incoming", 7));
        runService();
        assertEquals(1, telecom.getAllIncomingCalls().size());
        Connection first = allow(0);
        // A new incoming call marks the still-ringing earlier one as missed.
        push(call("incoming", 8));
        runService();
        assertEquals(DisconnectCause.MISSED, first.getDisconnectCause().getCode());
        Connection second = allow(1);
        first.onDisconnect();
        // After call 7 has disconnected, a result for it, a blank payload and a non-call payload
        // are all refused and leave call 8 ringing.
        assertFalse(push(call("result", 7)));
        assertFalse(push("  "));
        assertFalse(push("{\"type\":\"chat\"}"));
        assertEquals(Connection.STATE_RINGING, second.getState());
    }
}
