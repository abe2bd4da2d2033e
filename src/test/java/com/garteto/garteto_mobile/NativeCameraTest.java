/*
 * Drives NativeCameraActivity under Robolectric by finding its controls through their shown text
 * or content description and clicking them. capture makes the Dart call on garteto/native_camera,
 * which makes MainActivity start the camera screen for a result. It then builds that screen from
 * the started intent. finish must follow capture: it hands the screen's result back to
 * MainActivity so the pending answer resolves. The other tests open the screen directly with an
 * EXTRA_MODE intent to check UI state alone. The main, started and camera fields are shared by
 * these helpers.
 */
package com.garteto.garteto_mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class NativeCameraTest {
    private MainActivity main;
    /**
     * The same intent is used to build the camera screen and later to return its result, so
     * receiveResult matches the original request.
     */
    private Intent started;
    private NativeCameraActivity camera;

    /** Calls `capture` from Dart and opens the screen MainActivity started for it. */
    private DartSide.Answer capture(String mode) {
        main = DartSide.start();
        DartSide.Answer answer = new DartSide.Answer();
        // The raw executor call with an Answer is used instead of DartSide.call because the answer
        // must stay pending until the camera screen returns.
        main.getFlutterEngine().getDartExecutor().callNative("garteto/native_camera", "capture", Map.of("mode", mode), answer);
        started = shadowOf(main).getNextStartedActivityForResult().intent;
        // setup() takes the screen through creation to resumed and visible, so its views exist
        // before any lookup.
        camera = Robolectric.buildActivity(NativeCameraActivity.class, started).setup().get();
        return answer;
    }

    /** Hands the screen's result back to MainActivity and answers what the channel answered. */
    private Object finish(DartSide.Answer answer) {
        // Before the result is handed back, the answer is still pending, which shows that capture
        // waits for the camera screen.
        assertEquals(DartSide.PENDING, answer.get());
        assertTrue(camera.isFinishing());
        ShadowActivity shadow = shadowOf(camera);
        shadowOf(main).receiveResult(started, shadow.getResultCode(), shadow.getResultIntent());
        return answer.get();
    }

    private NativeCameraActivity open(String mode) {
        Intent intent = new Intent().putExtra(NativeCameraActivity.EXTRA_MODE, mode);
        return camera = Robolectric.buildActivity(NativeCameraActivity.class, intent).setup().get();
    }

    /** The shown view whose text or description holds word, or null when none is shown. */
    private View view(String word) {
        ArrayList<View> found = new ArrayList<>();
        // Matching is by substring on text or content description, and only visible views are
        // searched, so text("x") finds the zoom label and null means the control is not shown.
        camera.getWindow().getDecorView().findViewsWithText(found, word,
                View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        // When several views match, the last one in traversal order is taken.
        return found.isEmpty() ? null : found.get(found.size() - 1);
    }

    private String text(String word) {
        // This cast fails if the matched view is not a TextView.
        return ((TextView) view(word)).getText().toString();
    }

    private void click(String word, int times) {
        View view = view(word);
        // The view is looked up once, and each later click hits that same view even if its label
        // changes.
        for (int i = 0; i < times; i++) {
            view.performClick();
        }
    }

    private static void assertJpeg(Object path) throws Exception {
        byte[] bytes = Files.readAllBytes(new File((String) path).toPath());
        // Every JPEG file begins with the start-of-image marker bytes FF D8, which is all this
        // check needs.
        assertEquals((byte) 0xFF, bytes[0]);
        assertEquals((byte) 0xD8, bytes[1]);
    }

    @Test
    public void photoIsAnsweredAsTheKeptPicture() throws Exception {
        DartSide.Answer answer = capture("photo");
        click("拍照", 1);
        click("确定", 1);

        Map<?, ?> map = (Map<?, ?>) finish(answer);
        assertJpeg(map.get("path"));
        assertEquals("photo", map.get("mediaType"));
        assertEquals("image/jpeg", map.get("mimeType"));
        assertEquals(1600, map.get("width"));
        assertEquals(1200, map.get("height"));
        // A photo answer has no duration and no thumbnail.
        assertNull(map.get("durationMs"));
        assertNull(map.get("thumbnailPath"));
    }

    @Test
    public void videoIsAnsweredWithItsDurationAndThumbnail() throws Exception {
        DartSide.Answer answer = capture("video");
        click("开始录像", 1);
        // The main looper advances 2500 ms on the fake clock, so the recording has a known length;
        // the duration is then checked within 50 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        click("停止录像", 1);
        click("播放", 1);
        // Once playback starts, the play control's label changes to the pause label.
        assertNotNull(view("暂停"));
        click("确定", 1);

        Map<?, ?> map = (Map<?, ?>) finish(answer);
        assertTrue(new File((String) map.get("path")).length() > 0);
        assertEquals("video", map.get("mediaType"));
        assertEquals("video/mp4", map.get("mimeType"));
        // The width 3840 goes with the 2160p quality the video screen starts on.
        assertEquals(3840, map.get("width"));
        // The Long is widened, so the comparison uses the double overload with a tolerance of 50.
        assertEquals(2500, (Long) map.get("durationMs"), 50);
        assertJpeg(map.get("thumbnailPath"));
    }

    @Test
    public void closingAnswersNull() {
        DartSide.Answer answer = capture("photo");
        click("关闭", 1);
        // Closing the screen without a picture answers null to Dart.
        assertNull(finish(answer));
    }

    @Test
    public void retakeDropsTheFileAndGoesBackToTheCamera() {
        open("photo");
        click("拍照", 1);
        // The captured photo is the only file in the cache directory, and retaking deletes it, so
        // the count goes from 1 to 0.
        assertEquals(1, camera.getCacheDir().listFiles().length);
        click("重拍", 1);
        assertEquals(0, camera.getCacheDir().listFiles().length);
        // The confirm control is gone, which shows the screen is back in camera mode.
        assertNull(view("确定"));
    }

    @Test
    public void recordingShowsItsStateUntilStopped() {
        open("video");
        click("开始录像", 1);
        // While recording, the camera-switch and quality controls are hidden.
        assertNull(view("切换摄像头"));
        assertNull(view("2160p"));
        click("停止录像", 1);
        assertNotNull(view("开始录像"));
        assertNotNull(view("确定"));
    }

    @Test
    public void torchAndSwitchChangeTheCamera() {
        open("video");
        click("手电筒", 1);
        assertTrue(((NativeCameraIconButton) view("手电筒")).isActive());
        click("切换摄像头", 1);
        assertEquals("前置摄像头", text("前置"));
        // Switching cameras turns the torch off.
        assertTrue(!((NativeCameraIconButton) view("手电筒")).isActive());
        // After switching, the quality label reads 1080p, so the quality changes along with the
        // camera.
        assertEquals("1080p · 30", text("1080p"));
    }

    @Test
    public void zoomStaysWithinTheCameraRange() {
        open("photo");
        click("−", 1);
        // Zooming out at the lowest level leaves it at 1.0x.
        assertEquals("1.0x", text("x"));
        click("+", 7);
        // Seven steps reach the upper bound of 4.0x, and one more step leaves it there.
        assertEquals("4.0x", text("x"));
        click("+", 1);
        assertEquals("4.0x", text("x"));
    }

    @Test
    public void qualityWrapsAroundTheOfferedOnes() {
        open("video");
        click("2160p", 3);
        // Three clicks from 2160p reach 480p, and one more wraps back, so each click advances the
        // cycle by one entry.
        assertEquals("480p · 30", text("480p"));
        click("480p", 1);
        assertEquals("2160p · 30", text("2160p"));
    }
}
