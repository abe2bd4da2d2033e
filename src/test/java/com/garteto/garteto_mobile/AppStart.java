/*
 * Runs a scripted session against the real MainActivity from a JUnit test. Each script line
 * becomes a native channel call on the engine's DartExecutor. Answers, native-to-Dart invocations
 * and event-channel events are printed as lines marked "->" and "<-". After each call it lets
 * DartSide deliver any activities and services the app started, so the next line sees their
 * effects. fromJson turns the line's JSON into plain maps, lists and byte arrays before the call.
 */
package com.garteto.garteto_mobile;

import android.util.Base64;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: launches MainActivity as the launcher does and plays the Dart side from a script
 * (system property start.script). Each line is `channel method {json arguments}`; a string value
 * "base64:..." arrives as bytes. It prints each answer, each method native code invokes on Dart
 * and each event of the two event channels.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void run() throws Exception {
        MainActivity activity = DartSide.start();
        DartExecutor dart = activity.getFlutterEngine().getDartExecutor();
        // Any method that native code invokes on Dart is printed through this listener rather than
        // answered.
        dart.dartListener = (channel, method, arguments) ->
                System.out.println("<- dart " + channel + " " + method + " " + arguments);
        // Both event channels get a listener before the script runs, so no event sent during a
        // call is lost.
        for (String events : new String[] {"garteto/call_pip_events", "garteto/call_floating_events"}) {
            dart.listen(events, null, new EventChannel.EventSink() {
                public void success(Object event) {
                    System.out.println("<- event " + events + " " + event);
                }

                public void error(String code, String message, Object details) {
                    System.out.println("<- event " + events + " error " + code + ": " + message);
                }
            });
        }
        // Without the system property the script path falls back to start/sample.script, resolved
        // against the working directory.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("start.script", "start/sample.script")))) {
            // The limit of 3 keeps the JSON part whole even when it contains spaces, for example
            // "garteto/call_pip enterPip {\"restoreLocation\": \"/call/7\"}" splits into channel,
            // method and one JSON string.
            String[] parts = line.trim().split("\\s+", 3);
            // A blank line splits into a single empty token and is skipped here, as is any line
            // whose channel token starts with #.
            if (parts.length < 2 || parts[0].startsWith("#")) continue;
            // The third part must be a JSON object, since it is parsed with JSONObject; a line
            // with only channel and method calls with null arguments.
            Object arguments = parts.length > 2 ? fromJson(new JSONObject(parts[2])) : null;
            String label = parts[0] + " " + parts[1];
            System.out.println("-> " + label + " " + (arguments == null ? "" : arguments));
            dart.callNative(parts[0], parts[1], arguments, new MethodChannel.Result() {
                public void success(Object result) {
                    System.out.println("<- " + label + " = " + result);
                }

                public void error(String code, String message, Object details) {
                    System.out.println("<- " + label + " error " + code + ": " + message);
                }

                public void notImplemented() {
                    System.out.println("<- " + label + " notImplemented");
                }
            });
            // Run after every line so that activities and services started by this call are
            // handled before the next line is sent.
            DartSide.deliverNewIntents();
        }
    }

    /**
     * Recursively converts org.json values into the plain Java types that channel arguments carry:
     * objects become HashMaps, arrays become ArrayLists, and other values pass through.
     */
    private static Object fromJson(Object value) throws Exception {
        if (value instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = ((JSONObject) value).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, fromJson(((JSONObject) value).get(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) value).length(); i++) list.add(fromJson(((JSONArray) value).get(i)));
            return list;
        }
        if (value instanceof String && ((String) value).startsWith("base64:")) {
            // substring(7) drops the seven-character "base64:" prefix; the rest is decoded into a
            // byte array.
            return Base64.decode(((String) value).substring(7), Base64.DEFAULT);
        }
        // JSONObject.NULL is turned into Java null so that a JSON null arrives as a missing value;
        // numbers, booleans and ordinary strings are returned unchanged.
        return value == JSONObject.NULL ? null : value;
    }
}
