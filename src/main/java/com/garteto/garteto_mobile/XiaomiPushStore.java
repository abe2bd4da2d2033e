/*
 * Keeps MiPush state in one private SharedPreferences file: the last token, the last error code
 * and message, and per-key queues of payload strings stored as JSON arrays. Getters trim what they
 * read and turn empty results into null, so callers see either null or non-blank text. Each queue
 * method reads the array, rebuilds it and writes it back with apply(). A stored value that does
 * not parse as a JSON array is treated as an empty queue and is replaced on the next write.
 */
package com.garteto.garteto_mobile;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

import kotlin.text.StringsKt;

final class XiaomiPushStore {

    private XiaomiPushStore() {}

    private static final String PREFS_NAME = "garteto_xiaomi_push_prefs";
    private static final String KEY_LAST_TOKEN = "last_token";
    private static final String KEY_LAST_ERROR_CODE = "last_error_code";
    private static final String KEY_LAST_ERROR_MESSAGE = "last_error_message";

    /**
     * The class has no instance fields, so this single instance carries no state of its own and
     * everything lives in the preferences file.
     */
    public static final XiaomiPushStore INSTANCE = new XiaomiPushStore();

    /**
     * The token is trimmed before storing, so the token must not be null.
     */
    public void setToken(Context context, String token) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_LAST_TOKEN, StringsKt.trim(token).toString())
                .apply();
    }

    /**
     * Returns null both when no token is stored and when the stored value is empty after
     * trimming, so callers never get an empty string.
     */
    public String getToken(Context context) {
        // The empty default makes a missing key and a blank stored token end the same way, e.g. a
        // stored "  " trims to "" and comes back as null.
        String value = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(KEY_LAST_TOKEN, "");
        if (value == null) {
            return null;
        }
        value = StringsKt.trim(value).toString();
        return value.length() == 0 ? null : value;
    }

    /**
     * Code and message are stored as given and trimmed only when read. Passing null for either
     * removes that key, which its getter also reports as null.
     */
    public void setLastError(Context context, String code, String message) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_LAST_ERROR_CODE, code)
                .putString(KEY_LAST_ERROR_MESSAGE, message)
                .apply();
    }

    /**
     * Both keys are removed together, so both error getters return null afterwards.
     */
    public void clearLastError(Context context) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .remove(KEY_LAST_ERROR_CODE)
                .remove(KEY_LAST_ERROR_MESSAGE)
                .apply();
    }

    public String getLastErrorCode(Context context) {
        String value = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(KEY_LAST_ERROR_CODE, "");
        if (value == null) return null;
        value = StringsKt.trim(value).toString();
        return value.length() == 0 ? null : value;
    }

    public String getLastErrorMessage(Context context) {
        String value = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(KEY_LAST_ERROR_MESSAGE, "");
        if (value == null) return null;
        value = StringsKt.trim(value).toString();
        return value.length() == 0 ? null : value;
    }

    /** Removes and returns the first queued payload under the key, keeping the rest. */
    public String popFirst(Context context, String key) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // A missing key reads as an empty queue, and unparsable JSON below also becomes empty, so
        // such a key returns null without being rewritten.
        String raw = prefs.getString(key, "[]");
        if (raw == null) {
            raw = "[]";
        }
        JSONArray array;
        try {
            array = new JSONArray(raw);
        } catch (Exception ignored) {
            array = new JSONArray();
        }
        if (array.length() == 0) {
            return null;
        }

        // The first entry is removed even when it becomes empty after trimming. Null therefore
        // means either an empty queue or a dropped empty entry.
        String first = array.optString(0);
        if (first == null) {
            first = "";
        } else {
            first = StringsKt.trim(first).toString();
        }
        if (first.length() == 0) {
            first = null;
        }

        // Later entries are trimmed, and blank ones are dropped while they are copied, so the
        // stored queue is compacted too. For example, [" a ", "", "b "] returns "a" and leaves
        // ["b"].
        JSONArray remaining = new JSONArray();
        int size = array.length();
        for (int i = 1; i < size; i++) {
            String value = array.optString(i);
            if (value == null) continue;
            value = StringsKt.trim(value).toString();
            if (value.length() > 0) {
                remaining.put(value);
            }
        }

        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a later read in the same process sees the shortened queue.
        prefs.edit().putString(key, remaining.toString()).apply();
        return first;
    }

    /** Appends a non-blank payload to the JSON array stored under the key. */
    public void append(Context context, String key, String payload) {
        // Blank payloads are not queued. Accepted payloads are stored
        // unprocessed.
        if (StringsKt.isBlank(payload)) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String raw = prefs.getString(key, "[]");
        if (raw == null) {
            raw = "[]";
        }
        JSONArray array;
        try {
            // If the stored text is not a JSON array, its old contents are discarded and the queue
            // restarts with only this payload.
            array = new JSONArray(raw);
        } catch (Exception ignored) {
            array = new JSONArray();
        }
        // popFirst and drain trim on the way out, so " x " is queued as it is and read back as
        // "x".
        array.put(payload);
        prefs.edit().putString(key, array.toString()).apply();
    }

    /** Returns all non-empty payloads stored under the key and clears it. */
    public List<String> drain(Context context, String key) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String raw = prefs.getString(key, "[]");
        if (raw == null) {
            raw = "[]";
        }
        JSONArray array;
        try {
            array = new JSONArray(raw);
        } catch (Exception ignored) {
            array = new JSONArray();
        }
        // Entries are trimmed and blank ones skipped, so the returned list can be shorter than the
        // stored array.
        List<String> items = new ArrayList<>();
        for (int i = 0, size = array.length(); i < size; i++) {
            String item = array.optString(i);
            item = item == null ? "" : StringsKt.trim(item).toString();
            if (item.length() > 0) {
                items.add(item);
            }
        }
        // The key is reset to an empty array rather than removed, and every reader here treats
        // both cases the same.
        prefs.edit().putString(key, "[]").apply();
        return items;
    }
}
