/*
 * Persists Aliyun push state in a private SharedPreferences file. It keeps string queues stored as
 * JSON arrays under keys chosen by the caller, plus the last token, the last error code and
 * message, and a foreground-notification switch. Each queue call re-reads the whole stored array,
 * rebuilds it and writes it back with asynchronous apply(). The string getters trim what they read
 * and return null for missing or blank values. All access goes through the single INSTANCE.
 */
package com.garteto.garteto_mobile;

import kotlin.text.StringsKt;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

final class AliyunPushStore {
    public static final AliyunPushStore INSTANCE = new AliyunPushStore();

    private static final String ALIYUN_PREFS = "garteto_aliyun_push_prefs";
    private static final String ALIYUN_KEY_LAST_ERROR_CODE = "last_error_code";
    private static final String ALIYUN_KEY_LAST_ERROR_MESSAGE = "last_error_message";
    private static final String ALIYUN_KEY_LAST_TOKEN = "last_token";
    private static final String ALIYUN_KEY_FOREGROUND_SYSTEM_NOTIFICATION_ENABLED =
            "foreground_system_notification_enabled";

    private AliyunPushStore() {}

    private SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(ALIYUN_PREFS, Context.MODE_PRIVATE);
    }

    public final void append(Context context, String key, String payloadJson) {
        // Blank payloads are dropped so they never enter the queue.
        if (StringsKt.isBlank(payloadJson)) {
            return;
        }
        String stored = prefs(context).getString(key, "[]");
        String previous = stored != null ? stored : "[]";
        JSONArray items;
        try {
            items = new JSONArray(previous);
        } catch (Exception e) {
            items = new JSONArray();
        }
        items.put(payloadJson);
        prefs(context).edit().putString(key, items.toString()).apply();
    }

    /**
     * Returns every queued entry in insertion order, trimmed, with empty ones skipped, and empties
     * the queue. Example: a stored [" a ", "", "b"] yields [a, b] and leaves [].
     */
    public final List<String> drain(Context context, String key) {
        String stored = prefs(context).getString(key, "[]");
        String previous = stored != null ? stored : "[]";
        JSONArray items;
        try {
            items = new JSONArray(previous);
        } catch (Exception e) {
            items = new JSONArray();
        }
        List<String> values = new ArrayList<>();
        int length = items.length();
        for (int index = 0; index < length; index++) {
            String item = items.optString(index);
            String value = item != null ? StringsKt.trim(item).toString() : "";
            if (value.length() > 0) {
                values.add(value);
            }
        }
        // The key is reset even when nothing usable was read, including after a parse failure.
        prefs(context).edit().putString(key, "[]").apply();
        return values;
    }

    /**
     * Removes and returns the oldest entry, trimmed. A blank first entry is still removed but
     * returns null. The remaining entries are trimmed and blanks are dropped. Example: [" ", "x"]
     * returns null and stores ["x"].
     */
    public final String popFirst(Context context, String key) {
        String stored = prefs(context).getString(key, "[]");
        String previous = stored != null ? stored : "[]";
        JSONArray items;
        try {
            items = new JSONArray(previous);
        } catch (Exception e) {
            items = new JSONArray();
        }
        if (items.length() == 0) {
            // An empty queue returns early without writing anything.
            return null;
        }
        String firstItem = items.optString(0);
        String first = firstItem != null ? StringsKt.trim(firstItem).toString() : "";
        if (first.length() == 0) {
            first = null;
        }
        JSONArray remaining = new JSONArray();
        int length = items.length();
        for (int index = 1; index < length; index++) {
            String item = items.optString(index);
            String value = item != null ? StringsKt.trim(item).toString() : "";
            if (value.length() > 0) {
                remaining.put(value);
            }
        }
        prefs(context).edit().putString(key, remaining.toString()).apply();
        return first;
    }

    public final void setToken(Context context, String token) {
        // The token is saved trimmed, so whitespace around it never reaches getToken.
        prefs(context).edit().putString(ALIYUN_KEY_LAST_TOKEN, StringsKt.trim(token).toString()).apply();
    }

    public final String getToken(Context context) {
        String stored = prefs(context).getString(ALIYUN_KEY_LAST_TOKEN, "");
        if (stored != null) {
            String value = StringsKt.trim(stored).toString();
            if (value.length() > 0) {
                return value;
            }
        }
        return null;
    }

    public final void setLastError(Context context, String code, String message) {
        // Values are stored exactly as given. The getters trim them and map blank to null.
        prefs(context).edit()
                .putString(ALIYUN_KEY_LAST_ERROR_CODE, code)
                .putString(ALIYUN_KEY_LAST_ERROR_MESSAGE, message)
                .apply();
    }

    public final void clearLastError(Context context) {
        prefs(context).edit()
                .remove(ALIYUN_KEY_LAST_ERROR_CODE)
                .remove(ALIYUN_KEY_LAST_ERROR_MESSAGE)
                .apply();
    }

    public final void setForegroundSystemNotificationEnabled(Context context, boolean enabled) {
        prefs(context).edit()
                .putBoolean(ALIYUN_KEY_FOREGROUND_SYSTEM_NOTIFICATION_ENABLED, enabled)
                .apply();
    }

    public final Boolean getForegroundSystemNotificationEnabled(Context context) {
        SharedPreferences prefs = prefs(context);
        // A missing key returns null so callers can tell "never set" apart from an explicit true
        // or false. The default true is never reached because the key is known to exist.
        if (!prefs.contains(ALIYUN_KEY_FOREGROUND_SYSTEM_NOTIFICATION_ENABLED)) {
            return null;
        }
        return prefs.getBoolean(ALIYUN_KEY_FOREGROUND_SYSTEM_NOTIFICATION_ENABLED, true);
    }

    public final String getLastErrorCode(Context context) {
        String stored = prefs(context).getString(ALIYUN_KEY_LAST_ERROR_CODE, "");
        if (stored != null) {
            String value = StringsKt.trim(stored).toString();
            if (value.length() > 0) {
                return value;
            }
        }
        return null;
    }

    public final String getLastErrorMessage(Context context) {
        String stored = prefs(context).getString(ALIYUN_KEY_LAST_ERROR_MESSAGE, "");
        if (stored != null) {
            String value = StringsKt.trim(stored).toString();
            if (value.length() > 0) {
                return value;
            }
        }
        return null;
    }
}
