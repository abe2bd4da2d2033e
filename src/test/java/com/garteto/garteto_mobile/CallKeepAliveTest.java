/*
 * Tests the ongoing-call keep-alive service driven by syncKeepAlive and stopKeepAlive on
 * garteto/call_pip. Each channel call queues a service intent that the test runs as a numbered
 * start command on one controller. The assertions cover notification 9002, the foreground service
 * types, which follow the capture flags, and the wake lock held while the service lives.
 */
package com.garteto.garteto_mobile;

import static android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA;
import static android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION;
import static android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
import static android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.PowerManager;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class CallKeepAliveTest {
    @Test
    public void syncPostsThenUpdatesOngoingNotificationAndStopRemovesIt() {
        MainActivity a = DartSide.start();
        DartSide.call(a, "garteto/call_pip", "syncKeepAlive", Map.of("title", "Alice", "statusText", "00:12", "modeLabel", "Video", "captureVideo", true));
        // The first intent creates the service; later intents reuse this controller with start ids
        // 2 and 3.
        ServiceController<CallKeepAliveService> service = Robolectric.buildService(CallKeepAliveService.class, nextService(a)).create().startCommand(0, 1);
        NotificationManager nm = a.getSystemService(NotificationManager.class);
        Notification n = shadowOf(nm).getNotification(9002);
        assertEquals("garteto_call_ongoing_v2", n.getChannelId());
        assertEquals("Alice", n.extras.getString(Notification.EXTRA_TITLE));
        // The text joins a fixed prefix, the modeLabel and the statusText with " · ".
        assertEquals("通话进行中 · Video · 00:12", n.extras.getString(Notification.EXTRA_TEXT));
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // captureAudio was not given, yet the microphone type is expected; captureVideo true adds
        // the camera type.
        assertEquals(FOREGROUND_SERVICE_TYPE_PHONE_CALL | FOREGROUND_SERVICE_TYPE_MICROPHONE | FOREGROUND_SERVICE_TYPE_CAMERA,
                service.get().getForegroundServiceType());
        // The lock taken by the service is held while it runs and checked again after destroy.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());

        // Blank parts are left out; the types follow the capture flags.
        DartSide.call(a, "garteto/call_pip", "syncKeepAlive", Map.of("title", " ", "statusText", "", "modeLabel", "", "captureAudio", false, "captureScreen", true));
        service.withIntent(nextService(a)).startCommand(0, 2);
        n = shadowOf(nm).getNotification(9002);
        // A blank title is expected to fall back to the name QP-One, and blank status and mode
        // parts drop out of the text.
        assertEquals("QP-One", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("通话进行中", n.extras.getString(Notification.EXTRA_TEXT));
        // With captureAudio false and captureScreen true, and no captureVideo, only the phone-call
        // and media-projection types remain.
        assertEquals(FOREGROUND_SERVICE_TYPE_PHONE_CALL | FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION, service.get().getForegroundServiceType());

        DartSide.call(a, "garteto/call_pip", "stopKeepAlive", null);
        service.withIntent(nextService(a)).startCommand(0, 3);
        // The stop command removes the notification and the service stops itself; the wake lock is
        // checked as released only after destroy.
        assertNull(shadowOf(nm).getNotification(9002));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        assertFalse(lock.isHeld());
    }

    private static Intent nextService(MainActivity a) {
        return shadowOf(a.getApplication()).getNextStartedService();
    }
}
