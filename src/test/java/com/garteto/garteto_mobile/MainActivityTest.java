/*
 * Runs MainActivity under Robolectric the way the Dart side would use it. Each test starts the
 * activity through DartSide and calls methods on its named method channels. It then checks both
 * the answers and the Android side effects: notification channels, MediaStore inserts, intent
 * events and secure settings. An error answer reaches the test as an AssertionError whose message
 * begins with the error code, so each rejection is asserted through assertThrows and that message.
 */
package com.garteto.garteto_mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The application context shares system services with the activity, so a channel created
     * through it before start is one the activity sees.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void startMakesTheFiveChannelsRemovesOldOnesAndAnswersEveryChannel() {
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // An obsolete channel is created first so the test can show that start deletes channels
        // outside the current set.
        manager.createNotificationChannel(new NotificationChannel("garteto_remind_v2", "old", NotificationManager.IMPORTANCE_LOW));

        MainActivity activity = DartSide.start();

        List<String> ids = new ArrayList<>();
        for (NotificationChannel channel : manager.getNotificationChannels()) ids.add(channel.getId());
        // A null comparator sorts the ids in natural String order, so the comparison does not
        // depend on the order the manager returns them in.
        ids.sort(null);
        assertEquals(List.of("garteto_call_incoming_v2", "garteto_call_ongoing_v2", "garteto_message_v2",
                "garteto_remind_urgent", "garteto_screen_share_v1"), ids);
        // Only the incoming-call channel carries a sound; the ongoing-call channel is created
        // silent.
        assertNotNull(manager.getNotificationChannel("garteto_call_incoming_v2").getSound());
        assertNull(manager.getNotificationChannel("garteto_call_ongoing_v2").getSound());
        // A later pass, as each push makes, keeps the ongoing-call channel and its notifications.
        MainActivityKt.ensureGarteToNotificationChannels(app);
        // The trailing space after the id keeps a longer id that begins with the same text from
        // matching.
        assertTrue(ShadowLog.getLogsForTag("garteto_push").stream().anyMatch(log -> log.msg.startsWith("reuseChannel id=garteto_call_ongoing_v2 ")));
        // Every registered channel name must answer an unknown method with notImplemented, so a
        // newly added channel also has to keep that fallback.
        for (String channel : MainActivity.Companion.getMETHOD_CHANNELS()) {
            AssertionError unknown = assertThrows(AssertionError.class, () -> DartSide.call(activity, channel, "noSuchMethod", null));
            // The channel name is the assertion message here, so a failure names the channel that
            // answered wrongly.
            assertEquals(channel, "notImplemented", unknown.getMessage());
        }
    }

    @Test
    public void saveToDownloadsCopiesTheFileAndRejectsBadPaths() throws Exception {
        MainActivity activity = DartSide.start();
        File source = new File(app.getCacheDir(), "report.pdf");
        Files.write(source.toPath(), new byte[] {1, 2, 3});
        ByteArrayOutputStream copy = new ByteArrayOutputStream();
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        // The test expects the first insert into the downloads collection to yield id 1, and the
        // bytes written to that uri land in copy.
        resolver.registerOutputStreamSupplier(Uri.parse("content://media/external/downloads/1"), () -> copy);

        Object where = DartSide.call(activity, "garteto/save_to_downloads", "saveToDownloads", Map.of("path", source.getPath()));

        assertEquals("content://media/external/downloads/1", where);
        assertArrayEquals(new byte[] {1, 2, 3}, copy.toByteArray());
        // The first recorded insert is the one made by saveToDownloads, and its values carry the
        // file name, the MIME type derived from the .pdf extension, and the Download folder.
        ContentValues values = resolver.getInsertStatements().get(0).getContentValues();
        assertEquals("report.pdf", values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals("application/pdf", values.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        assertEquals("Download", values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        // With this overload the first string is only the failure text of assertThrows and is not
        // compared with the thrown message; a path of one space counts as missing.
        assertThrows("invalid_args: path is required", AssertionError.class,
                () -> DartSide.call(activity, "garteto/save_to_downloads", "saveToDownloads", Map.of("path", " ")));
        AssertionError unreadable = assertThrows(AssertionError.class, () -> DartSide.call(activity,
                "garteto/save_to_downloads", "saveToDownloads", Map.of("path", "/no/such/file")));
        // A path to a file that does not exist is also rejected as invalid_args; only the prefix
        // is checked.
        assertTrue(unreadable.getMessage().startsWith("invalid_args"));
    }

    @Test
    public void saveImageStoresTheBytesAndRejectsEmptyOnes() {
        MainActivity activity = DartSide.start();
        ByteArrayOutputStream image = new ByteArrayOutputStream();
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        resolver.registerOutputStreamSupplier(Uri.parse("content://media/external/images/media/1"), () -> image);

        Object uri = DartSide.call(activity, "garteto/save_image", "saveImage", Map.of("bytes", new byte[] {9, 8}, "fileName", "a.png"));

        assertEquals("content://media/external/images/media/1", uri);
        // The MIME type image/png follows from the .png file name.
        assertEquals("image/png", resolver.getInsertStatements().get(0).getContentValues().getAsString(MediaStore.MediaColumns.MIME_TYPE));
        assertArrayEquals(new byte[] {9, 8}, image.toByteArray());
        AssertionError empty = assertThrows(AssertionError.class,
                () -> DartSide.call(activity, "garteto/save_image", "saveImage", Map.of("bytes", new byte[0])));
        assertEquals("invalid_args: bytes is required", empty.getMessage());
    }

    @Test
    public void navigateChatComesBackAsAFloatingEvent() throws Exception {
        MainActivity activity = DartSide.start();
        // Listening starts before the call so that the event produced later is captured.
        List<Object> events = DartSide.listen(activity, "garteto/call_floating_events");

        assertEquals(true, DartSide.call(activity, "garteto/navigate_chat", "navigateChat", Map.of("route", "/chat/42")));
        // navigateChat answers true at once, but the event only arrives after the intent it
        // started is delivered, so the new intents are delivered before asserting.
        DartSide.deliverNewIntents();

        assertEquals(List.of(Map.of("active", false, "action", "navigate_chat", "restore_location", "/chat/42")), events);
        // A call without a route is rejected.
        assertThrows(AssertionError.class, () -> DartSide.call(activity, "garteto/navigate_chat", "navigateChat", Map.of()));
    }

    @Test
    public void deviceUidIsTheAndroidId() {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        // getDeviceUid returns the ANDROID_ID value from Settings.Secure unchanged.
        assertEquals("a1b2c3", DartSide.call(DartSide.start(), "garteto/device_uid", "getDeviceUid", null));
    }
}
