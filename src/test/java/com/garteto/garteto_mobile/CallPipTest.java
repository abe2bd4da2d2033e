/*
 * Checks that enterPip puts MainActivity into picture-in-picture and that mode changes are
 * reported on garteto/call_pip_events. Both events, entered and exited, are expected to carry the
 * restore location passed to enterPip.
 */
package com.garteto.garteto_mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.os.Looper;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CallPipTest {
    @Test
    public void enterPipEmitsEnteredAndExitedWithRestoreLocation() {
        MainActivity a = DartSide.start();
        List<Object> events = DartSide.listen(a, "garteto/call_pip_events");
        assertEquals(true, DartSide.call(a, "garteto/call_pip", "enterPip", Map.of("restoreLocation", "/call/7")));
        assertTrue(a.isInPictureInPictureMode());
        // The test drives the mode-change callback itself, first entering and then leaving.
        a.onPictureInPictureModeChanged(true, new Configuration());
        a.onPictureInPictureModeChanged(false, new Configuration());
        // Events are posted to the main looper, so it must idle before the list is compared.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(Map.of("active", true, "action", "entered", "restore_location", "/call/7"),
                Map.of("active", false, "action", "exited", "restore_location", "/call/7")), events);
    }
}
