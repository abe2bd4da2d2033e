/*
 * Tests the floating call window through the garteto/call_pip channel and CallFloatingService.
 * Each test starts MainActivity with overlay permission and collects events from
 * garteto/call_floating_events. Enter and exit requests produce a service intent that the test
 * runs itself on one service controller. The test then reads the window from the shadow window
 * manager and drives it with touch events. Assertions check the views inside the window, the
 * notification and the "action" of the last event.
 */
package com.garteto.garteto_mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class CallFloatingTest {
    private static final String PIP = "garteto/call_pip";
    /**
     * Base64 image text passed as previewSnapshotB64, so the window has a snapshot to fall back
     * to.
     */
    private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==";
    private MainActivity activity;
    private List<Object> events;
    private ServiceController<CallFloatingService> service;

    @Before
    public void setUp() {
        // Permission is granted before the activity starts, so enterFloating can succeed; one test
        // withdraws it again.
        ShadowSettings.setCanDrawOverlays(true);
        activity = DartSide.start();
        // The list fills as events arrive on the main looper, so readers idle the looper first.
        events = DartSide.listen(activity, "garteto/call_floating_events");
    }

    @After
    public void tearDown() {
        // Destroys the service that the last enter built, if any.
        if (service != null) service.destroy();
    }

    /**
     * Builds a mutable map from alternating key/value arguments, e.g. args("title", "Alice",
     * "isVideo", true) gives {title=Alice, isVideo=true}; keys must be Strings and the count must
     * be even. The map is mutable because enter calls putIfAbsent on it.
     */
    private static Map<String, Object> args(Object... pairs) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) map.put((String) pairs[i], pairs[i + 1]);
        return map;
    }

    /**
     * Lists every view currently added to the application's window manager, as the shadow records
     * them.
     */
    private List<View> windows() {
        WindowManager wm = (WindowManager) activity.getApplication().getSystemService(Context.WINDOW_SERVICE);
        return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
    }

    /**
     * Destroys any earlier service so that each enter starts from a fresh service. It then asks
     * for floating mode, runs the start intent that the call queued, and returns the window added
     * last.
     */
    private View enter(Map<String, Object> args) {
        if (service != null) service.destroy();
        // The restore location given here is the one the tap-to-restore test later expects in the
        // restore_requested event.
        args.putIfAbsent("restoreLocation", "/call/7");
        assertEquals(true, DartSide.call(activity, PIP, "enterFloating", args));
        Intent start = shadowOf(activity.getApplication()).getNextStartedService();
        service = Robolectric.buildService(CallFloatingService.class, start).create().startCommand(0, 1);
        List<View> views = windows();
        return views.get(views.size() - 1);
    }

    private void runNextServiceIntent() {
        // Runs the next queued intent on the existing service as a second start command, so that
        // the window it already owns is replaced or removed.
        service.withIntent(shadowOf(activity.getApplication()).getNextStartedService()).startCommand(0, 2);
    }

    private static void touch(View view, int action, float x, float y) {
        // Both the down time and the event time are 0, and the meta state is 0.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
        // Idling runs whatever the touch handler posted, so events and window changes are visible
        // to the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void tap(View view) {
        // Tapping at (1, 1) in the view's own coordinates hits the view itself rather than any
        // child.
        touch(view, MotionEvent.ACTION_DOWN, 1, 1);
        touch(view, MotionEvent.ACTION_UP, 1, 1);
    }

    private static String text(View window, int id) {
        return ((TextView) window.findViewById(id)).getText().toString();
    }

    private static int micIcon(View window) {
        // Reads the resource id the mic drawable was created from, which tells the on icon from
        // the off icon.
        return shadowOf(((ImageView) window.findViewById(R.id.call_floating_mic_toggle)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Concatenates the names of the visible preview layers in id order: "track" means only the
     * renderer is visible, and two visible layers would give a result such as "trackavatar".
     */
    private static String shown(View window) {
        String shown = "";
        int[] ids = {R.id.call_floating_video_renderer, R.id.call_floating_preview_snapshot, R.id.call_floating_avatar, R.id.call_floating_fallback_name};
        for (int i = 0; i < ids.length; i++) {
            if (window.findViewById(ids[i]).getVisibility() == View.VISIBLE) shown += "track,snapshot,avatar,name".split(",")[i];
        }
        return shown;
    }

    private Object lastAction() {
        // Idles first so that queued events reach the list; the last event must be a map, and an
        // empty list throws.
        shadowOf(Looper.getMainLooper()).idle();
        return ((Map<?, ?>) events.get(events.size() - 1)).get("action");
    }

    @Test
    public void enterShowsWindowUpdateChangesItAndExitRemovesIt() {
        View window = enter(args("title", "Alice", "statusText", "00:05", "modeLabel", "语音"));
        assertEquals("entered", lastAction());
        assertEquals(true, DartSide.call(activity, PIP, "isFloatingRunning", null));
        assertEquals("00:05", text(window, R.id.call_floating_duration));
        // The mic starts enabled when micEnabled is not given.
        assertEquals(R.drawable.ic_mic_line, micIcon(window));
        NotificationManager nm = activity.getSystemService(NotificationManager.class);
        // Notification 9001 belongs to the floating service; its text joins a fixed prefix and the
        // modeLabel with " · ".
        assertEquals("通话进行中 · 语音", shadowOf(nm).getNotification(9001).extras.getString("android.text"));
        // A second enter while running replaces the window; updates reach the one shown.
        DartSide.call(activity, PIP, "enterFloating", args("restoreLocation", "/call/7", "statusText", "00:06"));
        // The second enter queued another intent for the same service; running it swaps the old
        // window for a new one.
        runNextServiceIntent();
        assertFalse(windows().contains(window));
        window = windows().get(windows().size() - 1);

        DartSide.call(activity, PIP, "updateFloating", args("title", "Alice", "statusText", "00:42", "modeLabel", "语音", "micEnabled", false));
        assertEquals("00:42", text(window, R.id.call_floating_duration));
        assertEquals(R.drawable.ic_mic_off_line, micIcon(window));

        DartSide.call(activity, PIP, "exitFloating", null);
        runNextServiceIntent();
        assertFalse(windows().contains(window));
        // Exiting both removes the window and cancels notification 9001.
        assertNull(shadowOf(nm).getNotification(9001));
    }

    @Test
    public void withoutOverlayPermissionNothingStarts() {
        // Permission is withdrawn after start-up, so the channel's check sees the new value.
        ShadowSettings.setCanDrawOverlays(false);
        assertEquals(false, DartSide.call(activity, PIP, "canDrawOverlays", null));
        assertEquals(false, DartSide.call(activity, PIP, "enterFloating", args("restoreLocation", "/call/7")));
        // A refused enter must not queue any service intent.
        assertNull(shadowOf(activity.getApplication()).getNextStartedService());
    }

    @Test
    public void buttonsFlipMicAndPickHangupActionByRole() {
        View window = enter(args("title", "Alice"));
        // The tap goes through the window at the toggle's centre, under its word.
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
        // Measuring and laying out at the LayoutParams size gives the children real positions;
        // without this the toggle's left, top and size would all be 0.
        window.measure(View.MeasureSpec.makeMeasureSpec(params.width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(params.height, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, params.width, params.height);
        View mic = window.findViewById(R.id.call_floating_mic_toggle);
        touch(window, MotionEvent.ACTION_DOWN, mic.getLeft() + mic.getWidth() / 2f, mic.getTop() + mic.getHeight() / 2f);
        touch(window, MotionEvent.ACTION_UP, mic.getLeft() + mic.getWidth() / 2f, mic.getTop() + mic.getHeight() / 2f);
        assertEquals("toggle_mic_requested", lastAction());
        // The icon flips locally to mic-off as soon as the toggle is pressed, alongside the event.
        assertEquals(R.drawable.ic_mic_off_line, micIcon(window));
        // Each row is isMeeting, isHost, the expected button label and the expected action. For
        // example, a meeting guest (true, false) is expected to see the "离开" label and send
        // leave_requested.
        Object[][] roles = {{false, false, "挂断", "hangup_requested"}, {true, true, "结束", "end_requested"}, {true, false, "离开", "leave_requested"}};
        for (Object[] role : roles) {
            // Each role needs a fresh window because the label is chosen when the window is built.
            window = enter(args("title", "Alice", "isMeeting", role[0], "isHost", role[1]));
            assertEquals(role[2], text(window, R.id.call_floating_hangup_label));
            tap(window.findViewById(R.id.call_floating_hangup_btn));
            assertEquals(role[3], lastAction());
        }
    }

    @Test
    public void dragStaysOnScreenAndTapRestoresTheApp() {
        View window = enter(args("title", "Alice"));
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
        touch(window, MotionEvent.ACTION_DOWN, 5, 5);
        // A drag far past the top-left edge clamps the window position to 0, 0.
        touch(window, MotionEvent.ACTION_MOVE, -5000, -5000);
        assertEquals(0, params.x);
        assertEquals(0, params.y);
        touch(window, MotionEvent.ACTION_MOVE, 5000, 5000);
        touch(window, MotionEvent.ACTION_UP, 5000, 5000);
        // Screen width and height in pixels, which bound the window's bottom-right position.
        int[] screen = {window.getResources().getDisplayMetrics().widthPixels, window.getResources().getDisplayMetrics().heightPixels};
        // A drag far past the bottom-right edge is expected to leave the window flush with the
        // screen edge, at screen size minus window size.
        assertEquals(screen[0] - params.width, params.x);
        assertEquals(screen[1] - params.height, params.y);
        // A gesture that moved counts as a drag and does not bring the app forward.
        assertNull(shadowOf(activity.getApplication()).getNextStartedActivity());

        // Down and up at the same point with no move counts as a tap: the window closes and an
        // activity is started.
        touch(window, MotionEvent.ACTION_DOWN, 5, 5);
        touch(window, MotionEvent.ACTION_UP, 5, 5);
        assertFalse(windows().contains(window));
        Intent front = shadowOf(activity.getApplication()).getNextStartedActivity();
        // The test delivers the started intent to the activity itself, which then emits the
        // restore event.
        activity.onNewIntent(front);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(args("active", false, "action", "restore_requested", "restore_location", "/call/7"), events.get(events.size() - 1));
    }

    @Test
    public void previewFallsBackFromTrackToAvatarSnapshotAndName() {
        // With video on and a track id, the live renderer wins over the snapshot.
        View window = enter(args("title", "Alice", "isVideo", true, "previewTrackId", "cam", "previewSnapshotB64", PNG));
        assertEquals("track", shown(window));
        // The update carries no track or snapshot; the snapshot from enter is still shown, so it
        // outlives updates that omit it.
        DartSide.call(activity, PIP, "updateFloating", args("title", "Alice"));
        assertEquals("snapshot", shown(window));
        // Once a display name is present, the avatar is shown instead of the snapshot.
        DartSide.call(activity, PIP, "updateFloating", args("title", "Alice", "displayName", " Bob "));
        assertEquals("avatar", shown(window));

        // A voice window with no preview shows the name layer, with the surrounding spaces trimmed
        // from the title.
        window = enter(args("title", " Alice ", "modeLabel", "语音"));
        assertEquals("name", shown(window));
        assertEquals("Alice", text(window, R.id.call_floating_fallback_name));
        DartSide.call(activity, PIP, "updateFloating", args("title", "", "modeLabel", ""));
        // With both title and mode label blank, no name is left to show, and the avatar falls back
        // to a GradientDrawable.
        assertEquals("avatar", shown(window));
        assertTrue(((ImageView) window.findViewById(R.id.call_floating_avatar)).getDrawable() instanceof GradientDrawable);
    }
}
