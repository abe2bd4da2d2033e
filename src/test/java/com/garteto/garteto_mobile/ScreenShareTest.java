/*
 * Checks that start on garteto/screen_share makes MainActivity start ScreenShareProjectionService.
 * The service is built from the recorded intent and run, then its foreground notification and
 * service type are checked. A second intent from stop goes to the same service instance, which
 * removes the notification and stops itself. The other test makes startForeground throw and
 * expects the service to stop itself.
 */
package com.garteto.garteto_mobile;

import static android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class ScreenShareTest {
    @Test
    public void startPostsProjectionNotificationAndStopRemovesIt() {
        MainActivity a = DartSide.start();
        assertEquals(true, DartSide.call(a, "garteto/screen_share", "start", null));
        ServiceController<ScreenShareProjectionService> service = Robolectric.buildService(ScreenShareProjectionService.class,
                shadowOf(a.getApplication()).getNextStartedService()).create().startCommand(0, 1);
        NotificationManager nm = a.getSystemService(NotificationManager.class);
        // The foreground notification is looked up by id 9004, the id this test expects the
        // service to post under.
        Notification n = shadowOf(nm).getNotification(9004);
        assertEquals("garteto_screen_share_v1", n.getChannelId());
        assertEquals("正在共享屏幕", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION, service.get().getForegroundServiceType());

        assertNull(DartSide.call(a, "garteto/screen_share", "stop", null));
        // withIntent keeps the same service instance, so the stop command acts on the running
        // service.
        service.withIntent(shadowOf(a.getApplication()).getNextStartedService()).startCommand(0, 2);
        assertNull(shadowOf(nm).getNotification(9004));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void refusedForegroundStartStopsTheService() {
        ServiceController<ScreenShareProjectionService> service = Robolectric.buildService(ScreenShareProjectionService.class);
        shadowOf(service.get()).setThrowInStartForeground(new SecurityException("no projection consent"));
        // Only create runs here, and the service still stops itself, which shows the foreground
        // start is tried during create.
        service.create();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }
}
