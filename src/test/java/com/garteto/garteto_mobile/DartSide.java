/*
 * Stands in for the Flutter side in tests. start launches MainActivity through the launch intent
 * and keeps its controller in static state. call and listen then reach the activity's engine
 * channels. deliverNewIntents acts as the system: it hands intents the app started to the
 * activity, and runs started services on controllers it keeps until they stop themselves.
 */
package com.garteto.garteto_mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import io.flutter.plugin.common.MethodChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/** The Dart side in tests: starts MainActivity as the launcher does and calls its channels. */
public final class DartSide {
    /** What call answers while the channel has not answered yet. */
    public static final Object PENDING = new Object();

    private DartSide() {
    }

    /**
     * Set by start and read by deliverNewIntents, so start must run before any delivery.
     */
    private static ActivityController<MainActivity> controller;
    /**
     * Maps a service class name to its running controller, so repeated intents reach the same
     * instance, as they would on a device.
     */
    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    public static MainActivity start() {
        Context context = RuntimeEnvironment.getApplication();
        // The package's launch intent, so the activity starts with the same action and category
        // the launcher uses.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        // Forgets controllers from an earlier start without destroying them.
        services.clear();
        return controller.get();
    }

    /**
     * Plays the system: the intents the app started for MainActivity reach it through onNewIntent,
     * and the services it started run their commands until they stop themselves.
     */
    @SuppressWarnings("unchecked")
    public static void deliverNewIntents() throws ClassNotFoundException {
        // Drains every started activity; intents for other components are dropped.
        for (Intent intent; (intent = shadowOf(controller.get()).getNextStartedActivity()) != null; ) {
            if (MainActivity.class.getName().equals(intent.getComponent().getClassName())) {
                controller.newIntent(intent);
            }
        }
        // Drains started services after activities, so services started in response to the new
        // intents are also run.
        for (Intent intent; (intent = shadowOf(controller.get()).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> service = services.get(name);
            if (service == null) {
                // The service class is loaded from the intent's component name and created once,
                // on its first intent.
                service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                services.put(name, service);
            }
            service.withIntent(intent).startCommand(0, 0);
            // A service that stopped itself is destroyed and forgotten, so its next intent builds
            // a fresh instance.
            if (shadowOf(service.get()).isStoppedBySelf()) {
                services.remove(name).destroy();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Calls a method and answers its success value; an error or notImplemented throws AssertionError. */
    public static Object call(MainActivity activity, String channel, String method, Object arguments) {
        Answer answer = new Answer();
        activity.getFlutterEngine().getDartExecutor().callNative(channel, method, arguments, answer);
        // Idling runs work posted to the main looper so that an asynchronous answer can arrive
        // before get; if none arrives, get returns PENDING.
        shadowOf(Looper.getMainLooper()).idle();
        return answer.get();
    }

    /** Collects the events of an event channel. */
    public static List<Object> listen(MainActivity activity, String channel) {
        List<Object> events = new ArrayList<>();
        activity.getFlutterEngine().getDartExecutor().listen(channel, null, new io.flutter.plugin.common.EventChannel.EventSink() {
            @Override
            public void success(Object event) {
                events.add(event);
            }

            @Override
            public void error(String code, String message, Object details) {
                // Errors are stored in the same list as "code: message" strings, so a test can
                // spot them among the events.
                events.add(code + ": " + message);
            }
        });
        return events;
    }

    /**
     * Records one channel answer. value stays PENDING until success; a recorded failure wins over
     * any value when get is called.
     */
    public static final class Answer implements MethodChannel.Result {
        private Object value = PENDING;
        private String failure;

        @Override
        public void success(Object result) {
            value = result;
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            failure = errorCode + ": " + errorMessage;
        }

        @Override
        public void notImplemented() {
            failure = "notImplemented";
        }

        public Object get() {
            if (failure != null) {
                throw new AssertionError(failure);
            }
            return value;
        }
    }
}
