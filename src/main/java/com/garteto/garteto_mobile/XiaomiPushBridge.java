/*
 * Connects the optional MiPush SDK to the app: it registers with the app id and key from build
 * config, reads the registration id as the push token, and turns push messages or intent extras
 * into JSON envelope strings. Every public entry point works on the application context and keeps
 * its results in XiaomiPushStore, which holds two queues ("messages" for received pushes,
 * "opened_messages" for opened ones), the token, and a last error code with its message. SDK calls
 * go through reflection, so the class still runs and reports diagnostics when the SDK is absent.
 * Callers later collect queued envelopes with the drain and pop methods.
 */
package com.garteto.garteto_mobile;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.xiaomi.mipush.sdk.MiPushClient;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class XiaomiPushBridge {
    private static volatile boolean initialized;

    /**
     * The single shared instance; the private constructor keeps every caller on it.
     */
    public static final XiaomiPushBridge INSTANCE = new XiaomiPushBridge();

    private XiaomiPushBridge() {
    }

    /**
     * Makes a registration attempt and then a token sync on every call, both on the application
     * context so no activity is retained. Reflection failures in both steps are recorded in the
     * store instead of thrown, which lets each message handler call this before its own work.
     */
    public final void ensureInitialized(Context context) {
        if (!initialized) {
            initialized = true;
        }

        Context appContext = context.getApplicationContext();

        // Registration runs before the sync so that getRegId is asked only after registerPush has
        // been invoked in this call; when the id is not ready yet, syncToken falls back to the
        // stored token.
        attemptRegister(appContext);

        syncToken(appContext);
    }

    /**
     * Removes and returns the first envelope of the opened queue, the queue that
     * captureActivityIntent and handleMessageOpened append to; an empty queue's result is whatever
     * popFirst gives.
     */
    public final String popInitialMessage(Context context) {
        XiaomiPushStore store;
        store = XiaomiPushStore.INSTANCE;
        Context appContext = context.getApplicationContext();

        return store.popFirst(appContext, "opened_messages");
    }

    /**
     * Empties the received queue, which handleBroadcastIntent and handleMessageReceived fill, and
     * returns its envelopes as JSON strings.
     */
    public final List<String> drainMessages(Context context) {
        XiaomiPushStore store;
        store = XiaomiPushStore.INSTANCE;
        Context appContext = context.getApplicationContext();

        return store.drain(appContext, "messages");
    }

    /**
     * Same as drainMessages but for the opened queue, so a caller polling both sees received and
     * opened pushes apart.
     */
    public final List<String> drainOpenedMessages(Context context) {
        XiaomiPushStore store;
        store = XiaomiPushStore.INSTANCE;
        Context appContext = context.getApplicationContext();

        return store.drain(appContext, "opened_messages");
    }

    /**
     * Reads the system's per-app notification switch; the result does not depend on the SDK, the
     * token or registration.
     */
    public final boolean getNotificationEnabled(Context context) {
        Context appContext = context.getApplicationContext();

        NotificationManager notificationManager =
                (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);

        return notificationManager.areNotificationsEnabled();
    }

    /**
     * ensureInitialized already syncs once, and the sync runs again here so the value returned is
     * either a fresh non-blank registration id or the stored token. The store lookup below is
     * reached only when that value is null, for example when getRegId is empty and no token was
     * ever stored.
     */
    public final String getToken(Context context) {
        ensureInitialized(context);

        Context appContext = context.getApplicationContext();

        String token;
        token = syncToken(appContext);

        if (token == null) {
            token = XiaomiPushStore.INSTANCE.getToken(context);
        }

        return token;
    }

    /**
     * Builds a report from stored state, build config and device facts without asking the SDK for
     * a new id, so it reflects the last sync rather than starting one. The LinkedHashMap keeps
     * insertion order: the SDK and config flags, hasToken, tokenPreview, the last error pair, then
     * the runtime fields.
     */
    public final Map<String, Object> getTokenDiagnostics(Context context) {
        Context appContext = context.getApplicationContext();

        XiaomiPushStore store;
        store = XiaomiPushStore.INSTANCE;

        String token = store.getToken(appContext);
        String configuredAppId = getConfiguredAppId();
        String configuredAppKey = getConfiguredAppKey();

        Map<String, Object> diagnostics = new LinkedHashMap<>();
        Boolean bool = hasMiPushSdk();

        diagnostics.put("sdkPresent", bool);

        Boolean bool2 = configuredAppId.length() > 0;

        diagnostics.put("appIdConfigured", bool2);

        Boolean bool3 = configuredAppKey.length() > 0;

        diagnostics.put("appKeyConfigured", bool3);

        // XOR with true negates the emptiness test, so hasToken is true only for a non-null,
        // non-empty stored token; a token of only spaces still counts here because length, not
        // blankness, is checked.
        Boolean bool4 = true ^ (token == null || token.length() == 0);

        diagnostics.put("hasToken", bool4);

        // Only the redacted form leaves this method: a 16-character token abcdefghijklmnop shows
        // as abcdef...klmnop, and a null or blank token is reported as null.
        String token_preview = redactToken(token);

        diagnostics.put("tokenPreview", token_preview);

        String last_error_code = store.getLastErrorCode(appContext);

        diagnostics.put("lastErrorCode", last_error_code);

        String last_error_message = store.getLastErrorMessage(appContext);

        diagnostics.put("lastErrorMessage", last_error_message);

        // Runtime fields are added last; their keys differ from the ones above, so nothing already
        // put is overwritten.
        diagnostics.putAll(buildRuntimeDiagnostics(appContext));

        return diagnostics;
    }

    /**
     * Turns the extras of an intent delivered to an activity into an envelope for the opened
     * queue. A null intent, an intent without extras, or extras giving no data, no notification
     * text and no message id record nothing. Unlike handleBroadcastIntent, no register token is
     * looked for here.
     */
    public final void captureActivityIntent(Context context, Intent intent) throws JSONException {
        if (intent != null) {
            ensureInitialized(context);

            String envelope;
            envelope = buildEnvelope(intent);

            if (envelope != null) {
                XiaomiPushStore store;
                store = XiaomiPushStore.INSTANCE;
                Context appContext = context.getApplicationContext();

                store.append(appContext, "opened_messages", envelope);
            }
        }
    }

    /**
     * Handles one broadcast in two independent steps: a successful register command among the
     * extras becomes the stored token and clears the last error, then the same extras are turned
     * into an envelope for the received queue. Since bundleToJson leaves out command message
     * objects, an intent whose only extra is the command stores the token but queues no message.
     */
    public final void handleBroadcastIntent(Context context, Intent intent) throws JSONException {
        if (intent != null) {
            ensureInitialized(context);

            String registerToken;
            registerToken = extractRegisterToken(intent);

            if (registerToken != null) {
                String token;
                token = redactToken(registerToken);

                // The full token goes only to the store; the log line carries the redacted form.
                Log.i("acme_xiaomi_push", "register token received from broadcast token=" + token);

                XiaomiPushStore store;
                store = XiaomiPushStore.INSTANCE;
                Context appContext = context.getApplicationContext();

                store.setToken(appContext, registerToken);

                store.clearLastError(appContext);
            }

            String envelope = buildEnvelope(intent);

            if (envelope != null) {
                XiaomiPushStore store;
                store = XiaomiPushStore.INSTANCE;
                Context appContext = context.getApplicationContext();

                store.append(appContext, "messages", envelope);
            }
        }
    }

    /**
     * Handles a command object from the SDK callback. Only commands whose lowercased name contains
     * "register" are looked at; any other command is ignored. A token from extractRegisterToken,
     * which also requires result code 0, is stored and the error cleared; otherwise the result
     * code and reason become the last error.
     */
    public final void handleRegisterCommand(Context context, Object commandMessage) {
        if (commandMessage != null) {
            ensureInitialized(context);

            Context appContext = context.getApplicationContext();
            String str;

            String command;
            command = invokeString(commandMessage, "getCommand");
            String redactedToken;

            String reason;

            String str2;

            if (command != null) {
                str2 = command.toLowerCase(Locale.ROOT);
            } else {
                str2 = null;
            }

            // A null command becomes the empty string so the contains check below simply fails.
            str = str2 == null ? "" : str2;

            if (str.contains("register")) {
                String registerToken;
                registerToken = extractRegisterToken(commandMessage);

                if (registerToken != null && registerToken.length() != 0) {
                    redactedToken = redactToken(registerToken);

                    Log.i("acme_xiaomi_push", "register token received from callback token=" + redactedToken);

                    XiaomiPushStore store = XiaomiPushStore.INSTANCE;

                    store.setToken(appContext, registerToken);
                    store.clearLastError(appContext);
                } else {
                    Long l;

                    l = invokeLong(commandMessage, "getResultCode");

                    long code;

                    if (l != null) {
                        code = l;
                    } else {
                        // A missing or unreadable result code is recorded as -1, so the error code
                        // reads register_result_-1.
                        code = -1L;
                    }

                    reason = invokeString(commandMessage, "getReason");

                    Log.w("acme_xiaomi_push",
                            "register callback without token resultCode=" + code + " reason=" + (reason != null ? reason : ""));

                    XiaomiPushStore store = XiaomiPushStore.INSTANCE;

                    // A successful code 0 whose argument list is empty also ends here, as
                    // register_result_0 with the fixed message when the SDK gives no reason.
                    store.setLastError(appContext, "register_result_" + code,
                            reason == null ? "register callback returned empty token" : reason);
                }
            }
        }
    }

    /**
     * Builds an envelope from an SDK message object and queues it as opened. A null message or one
     * with nothing to carry is dropped; a JSONException raised while building the envelope reaches
     * the caller unwrapped.
     */
    public final void handleMessageOpened(Context context, Object message) {
        if (message != null) {
            ensureInitialized(context);

            String envelope;
            envelope = buildEnvelope(message);

            if (envelope != null) {
                XiaomiPushStore store;
                store = XiaomiPushStore.INSTANCE;
                Context appContext = context.getApplicationContext();

                store.append(appContext, "opened_messages", envelope);
            }
        }
    }

    /**
     * The received-side twin of handleMessageOpened; envelopes go to the "messages" queue that
     * drainMessages empties.
     */
    public final void handleMessageReceived(Context context, Object message) {
        if (message != null) {
            ensureInitialized(context);

            String envelope;
            envelope = buildEnvelope(message);

            if (envelope != null) {
                XiaomiPushStore store;
                store = XiaomiPushStore.INSTANCE;
                Context appContext = context.getApplicationContext();

                store.append(appContext, "messages", envelope);
            }
        }
    }

    /**
     * Checks that the SDK class exists and then that both config values are non-empty, recording
     * sdk_missing or config_missing and stopping at the first failed check. Only then is
     * registerPush invoked; any throwable from lookup or invocation is stored as register_failed.
     * A successful call leaves the last error as it was; it is cleared once a token actually
     * arrives.
     */
    private final void attemptRegister(Context context) {
        if (!hasMiPushSdk()) {
            XiaomiPushStore s;

            s = XiaomiPushStore.INSTANCE;

            Log.w("acme_xiaomi_push", "MiPush SDK missing: android/app/libs has no Xiaomi AAR/JAR");
            s.setLastError(context, "sdk_missing", "MiPush SDK not present in android/app/libs");
        } else {
            String configuredAppId = getConfiguredAppId();

            String configuredAppKey = getConfiguredAppKey();

            if (configuredAppId.length() == 0 || configuredAppKey.length() == 0) {
                Log.w("acme_xiaomi_push", "MiPush config missing: BuildConfig AppId/AppKey is empty");
                XiaomiPushStore.INSTANCE.setLastError(context, "config_missing",
                        "BuildConfig ACME_XIAOMI_PUSH_APP_ID/APP_KEY is empty");
            } else {
                try {
                    // The method is looked up with the exact (Context, String, String) signature;
                    // an SDK without it raises NoSuchMethodException, which the catch records. It
                    // is static, hence the null receiver in invoke.
                    Method method =
                            MiPushClient.class.getMethod(
                                    "registerPush",
                                    Context.class,
                                    String.class,
                                    String.class);

                    method.invoke(null, context, configuredAppId, configuredAppKey);

                    String message;

                    // Only prefixes are logged: the first 8 characters of the id and 6 of the key,
                    // each followed by ***; values shorter than that appear whole.
                    message = "registerPush invoked appId="
                            + take(configuredAppId, 8)
                            + "*** appKey="
                            + take(configuredAppKey, 6)
                            + "***";

                    Log.i("acme_xiaomi_push", message);

                    Map<String, Object> runtimeDiagnostics;

                    runtimeDiagnostics = buildRuntimeDiagnostics(context);

                    // The runtime summary is logged only when the device looks like an emulator.
                    if (Boolean.TRUE.equals(runtimeDiagnostics.get("isEmulator"))) {
                        Log.w("acme_xiaomi_push",
                                "runtime warning manufacturer=" + runtimeDiagnostics.get("manufacturer") + " miuiVersion=" + runtimeDiagnostics.get("miuiVersion") + " xmsfInstalled=" + runtimeDiagnostics.get("xmsfInstalled") + " emulator=" + runtimeDiagnostics.get("isEmulator"));
                    }

                } catch (Throwable throwable) {
                    Log.e("acme_xiaomi_push", "registerPush failed: " + throwable.getMessage());

                    String message = throwable.getMessage();

                    XiaomiPushStore.INSTANCE.setLastError(context,
                            "register_failed", message == null ? throwable.getClass().getSimpleName() : message);

                    return;
                }
            }
        }
    }

    /**
     * Returns the best known token. Without the SDK it returns the stored one. With it, a trimmed
     * non-blank getRegId result replaces the stored token and clears the last error. An empty
     * result keeps the stored token and records regid_empty only when no error code is set, so an
     * earlier code such as register_failed survives. A reflection failure is recorded as
     * get_regid_failed, overwriting any earlier code.
     */
    private final String syncToken(Context context) {
        if (!hasMiPushSdk()) {
            XiaomiPushStore store = XiaomiPushStore.INSTANCE;

            return store.getToken(context);
        }

        try {
            Method method = MiPushClient.class.getMethod("getRegId", Context.class);

            Object regId;

            regId = method.invoke(null, new Object[] { context });

            String regIdText;
            String str;
            XiaomiPushStore store;

            // Any non-string result, null included, is treated as an empty id.
            if (regId instanceof String) {
                regIdText = (String) regId;
            } else {
                regIdText = null;
            }

            if (regIdText != null) {
                str = trim(regIdText);
            } else {
                str = null;
            }

            if (str == null) {
                str = "";
            }
            if (str.length() > 0) {
                Log.i("acme_xiaomi_push", "getRegId ok token=" + redactToken(str));

                store = XiaomiPushStore.INSTANCE;

                store.setToken(context, str);
                store.clearLastError(context);

                return str;
            }

            store = XiaomiPushStore.INSTANCE;

            Log.i("acme_xiaomi_push", "getRegId empty lastStored=" + redactToken(store.getToken(context)));

            String lastErrorCode = store.getLastErrorCode(context);

            // A null or blank code means no error is on record, so the device details go in as the
            // reason the id is empty.
            if (lastErrorCode == null || isBlank(lastErrorCode)) {
                store.setLastError(context, "regid_empty", buildEmptyRegIdMessage(context));
            }

            return store.getToken(context);

        } catch (Throwable throwable) {
            Log.e("acme_xiaomi_push", "getRegId failed: " + throwable.getMessage());

            XiaomiPushStore store;
            store = XiaomiPushStore.INSTANCE;

            String message;

            message = throwable.getMessage();

            String errorMessage;

            if (message == null) {
                errorMessage = throwable.getClass().getSimpleName();
            } else {
                errorMessage = message;
            }

            store.setLastError(context,
                    "get_regid_failed", errorMessage);

            return store.getToken(context);
        }
    }

    /**
     * Collects device facts in a fixed key order. Build fields are put as read and may be null;
     * miuiVersion is null when the system property is absent, blank or unreadable. The same map
     * feeds getTokenDiagnostics, the registration warning and the empty-id message.
     */
    private final Map<String, Object> buildRuntimeDiagnostics(Context context) {
        Map<String, Object> diagnostics = new LinkedHashMap<>();
        String systemProperty;

        systemProperty = readSystemProperty("ro.miui.ui.version.name");
        diagnostics.put("manufacturer", Build.MANUFACTURER);
        diagnostics.put("brand", Build.BRAND);
        diagnostics.put("model", Build.MODEL);
        diagnostics.put("miuiVersion", systemProperty);

        Boolean hasInstalledPackage;

        hasInstalledPackage = hasInstalledPackage(context, "com.xiaomi.xmsf");

        diagnostics.put("xmsfInstalled", hasInstalledPackage);

        Boolean isProbablyEmulator;

        isProbablyEmulator = isProbablyEmulator();

        diagnostics.put("isEmulator", isProbablyEmulator);

        return diagnostics;
    }

    private final String buildEmptyRegIdMessage(Context context) {
        Map<String, Object> diagnostics;
        diagnostics = buildRuntimeDiagnostics(context);

        String build;

        // String concatenation prints absent values as null, e.g. miuiVersion=null on a device
        // without that property.
        build =
                "MiPush getRegId returned empty manufacturer="
                        + diagnostics.get("manufacturer")
                        + " brand="
                        + diagnostics.get("brand")
                        + " model="
                        + diagnostics.get("model")
                        + " miuiVersion="
                        + diagnostics.get("miuiVersion")
                        + " xmsfInstalled="
                        + diagnostics.get("xmsfInstalled")
                        + " emulator="
                        + diagnostics.get("isEmulator");

        return build;
    }

    /**
     * Picks the source: an SDK message object among the extras wins, otherwise the plain extras
     * are read as key-value pairs. Returns null when there are no extras or the chosen reader
     * finds nothing to carry.
     */
    private final String buildEnvelope(Intent intent) throws JSONException {
        Bundle bundle = intent.getExtras();

        if (bundle == null) {
            return null;
        }

        Object miPushMessage;
        miPushMessage = findMiPushMessageObject(bundle);

        JSONObject envelopeJson;

        if (miPushMessage != null) envelopeJson = extractEnvelopeFromMiPushMessage(miPushMessage);
        else envelopeJson = extractEnvelopeFromBundle(bundle);

        String envelope;

        if (envelopeJson == null) {
            return null;
        }

        envelope = envelopeJson.toString();

        return envelope;
    }

    /**
     * The object's class is not checked; an object exposing none of the getters gives an empty
     * data object, no notification and no id, and so null.
     */
    private final String buildEnvelope(Object message) {
        JSONObject envelope = extractEnvelopeFromMiPushMessage(message);

        if (envelope != null) {
            return envelope.toString();
        }

        return null;
    }

    /**
     * Reads the message getters by reflection; a missing or failing getter gives null and its
     * field is skipped. Data starts from the parsed content, then takes extra entries and the
     * title, body, topic, alias, user_account and notify_id fields only for keys it does not
     * already hold. The envelope has messageId (empty when absent), sentAtMs, data and
     * notification, or is null when data and notification are empty and there is no id.
     */
    private final JSONObject extractEnvelopeFromMiPushMessage(Object message) {
        try {
            String content = invokeString(message, "getContent");

            String notification_title = invokeString(message, "getTitle");

            String body = invokeString(message, "getDescription");
            String messageId = invokeString(message, "getMessageId");
            Integer notifyId = invokeInt(message, "getNotifyId");
            String topic = invokeString(message, "getTopic");
            String alias = invokeString(message, "getAlias");
            String userAccount = invokeString(message, "getUserAccount");
            Map<String, Object> extra = invokeMap(message, "getExtra");

            // Non-JSON content is kept as text, so content "hello" gives {"payload":"hello"}.
            JSONObject data = parsePayloadContent(content);

            // keepExisting: content keys beat extra keys. Content {"a":1} with extra {"a":2,"b":3}
            // gives {"a":1,"b":3}.
            mergeMapIntoJson(data, extra, true);

            // If the content already set "title" the getter's title is not copied into data, but
            // it still goes into the notification object below.
            if (notification_title != null && !isBlank(notification_title) && !data.has("title")) {
                data.put("title", notification_title);
            }

            if (body != null && !isBlank(body) && !data.has("body")) {
                data.put("body", body);
            }

            if (topic != null && !isBlank(topic) && !data.has("topic")) {
                data.put("topic", topic);
            }

            if (alias != null && !isBlank(alias) && !data.has("alias")) {
                data.put("alias", alias);
            }

            if (userAccount != null && !isBlank(userAccount) && !data.has("user_account")) {
                data.put("user_account", userAccount);
            }

            if (notifyId != null && !data.has("notify_id")) {
                data.put("notify_id", notifyId.intValue());
            }

            JSONObject notification = new JSONObject();

            if (notification_title != null && !isBlank(notification_title)) {
                notification.put("title", notification_title);
            }

            if (body != null && !isBlank(body)) {
                notification.put("body", body);
            }

            if (data.length() == 0 && notification.length() == 0 && (messageId == null || isBlank(messageId))) {
                return null;
            }

            JSONObject envelope = new JSONObject();

            envelope.put("messageId", messageId == null ? "" : messageId);
            // sentAtMs is the device clock when the envelope is built, not a value read from the
            // message.
            envelope.put("sentAtMs", System.currentTimeMillis());
            envelope.put("data", data);
            envelope.put("notification", notification);

            return envelope;
        } catch (Throwable throwable) {
            // rethrow passes checked exceptions such as JSONException out unwrapped, even though
            // this method declares none.
            throw rethrow(throwable);
        }
    }

    /**
     * Reads plain extras: the title from "title" or else "notification_title", the body from
     * "description" or else "body", and the payload text from "payload" or else "content", each
     * counted as missing when blank. Data is the parsed payload plus every extra key it lacks, so
     * the raw extras, title and payload keys included, also appear in data.
     */
    private final JSONObject extractEnvelopeFromBundle(Bundle bundle) throws JSONException {
        JSONObject urlBundle = bundleToJson(bundle);

        if (urlBundle.length() == 0) {
            return null;
        }

        String notificationTitle;
        String safeNotificationTitle;
        String title;

        String body;
        String payloadContent;

        // optString gives "" for a missing key and the text form of a non-string value, so a
        // numeric title is still accepted.
        notificationTitle = urlBundle.optString("title");

        safeNotificationTitle = notificationTitle;

        if (isBlank(safeNotificationTitle)) {
            safeNotificationTitle = null;
        }

        title = safeNotificationTitle;

        if (title == null) {
            notificationTitle = urlBundle.optString("notification_title");

            safeNotificationTitle = notificationTitle;

            if (isBlank(safeNotificationTitle)) {
                safeNotificationTitle = null;
            }

            title = safeNotificationTitle;
        }

        notificationTitle = urlBundle.optString("description");

        safeNotificationTitle = notificationTitle;

        if (isBlank(safeNotificationTitle)) {
            safeNotificationTitle = null;
        }

        body = safeNotificationTitle;

        if (body == null) {
            notificationTitle = urlBundle.optString("body");

            safeNotificationTitle = notificationTitle;

            if (isBlank(safeNotificationTitle)) {
                safeNotificationTitle = null;
            }

            body = safeNotificationTitle;
        }

        notificationTitle = urlBundle.optString("payload");

        safeNotificationTitle = notificationTitle;

        if (isBlank(safeNotificationTitle)) {
            safeNotificationTitle = null;
        }

        payloadContent = safeNotificationTitle;

        if (payloadContent == null) {
            notificationTitle = urlBundle.optString("content");

            safeNotificationTitle = notificationTitle;

            if (isBlank(safeNotificationTitle)) {
                safeNotificationTitle = null;
            }

            payloadContent = safeNotificationTitle;
        }

        JSONObject data;

        // Payload {"id":5} with extras title Hi gives data holding id 5 from the payload and the
        // extras' own title and payload keys; a payload key parsed from the content would win over
        // the extra of that name.
        data = parsePayloadContent(payloadContent);
        mergeJsonIntoJson(data, urlBundle, true);

        JSONObject notification = new JSONObject();

        if (title != null && !isBlank(title)) {
            notification.put("title", title);
        }

        if (body != null && !isBlank(body)) {
            notification.put("body", body);
        }

        String optString;

        String messageId;

        // The message id is read from "messageId" or else "message_id", with blank counting as
        // missing.
        optString = urlBundle.optString("messageId");

        messageId = optString;

        if (isBlank(messageId)) {
            messageId = null;
        }

        String messageId2Str = messageId;

        if (messageId2Str == null) {

            optString = urlBundle.optString("message_id");

            messageId = optString;

            if (isBlank(messageId)) {
                messageId = null;
            }

            messageId2Str = messageId;
        }

        if (data.length() == 0 && notification.length() == 0 && (messageId2Str == null || isBlank(messageId2Str))) {
            return null;
        }

        JSONObject envelope = new JSONObject();

        envelope.put("messageId", messageId2Str == null ? "" : messageId2Str);
        envelope.put("sentAtMs", System.currentTimeMillis());
        envelope.put("data", data);
        envelope.put("notification", notification);

        return envelope;
    }

    /**
     * Checks "key_message" first, then every extra, matching the exact class name by string so the
     * SDK need not be loaded for the test; a subclass does not match. The first match in the key
     * set's iteration order is returned.
     */
    private final Object findMiPushMessageObject(Bundle bundle) {
        Object keyMessage = bundle.get("key_message");

        if (keyMessage != null && keyMessage.getClass().getName().equals("com.xiaomi.mipush.sdk.MiPushMessage")) {
            return keyMessage;
        }

        for (String key : bundle.keySet()) {
            Object objectValue;

            objectValue = bundle.get(key);

            if (objectValue != null && objectValue.getClass().getName().equals("com.xiaomi.mipush.sdk.MiPushMessage"))

                return objectValue;
        }

        return null;
    }

    /**
     * Copies extras recursively through coerceJsonValue, leaving out null values and the SDK
     * message and command objects so they are not turned into text inside data.
     */
    private final JSONObject bundleToJson(Bundle bundle) throws JSONException {
        JSONObject object = new JSONObject();

        for (String key : bundle.keySet()) {
            Object value;

            value = bundle.get(key);

            if (value != null && !value.getClass().getName().equals("com.xiaomi.mipush.sdk.MiPushMessage") && !value.getClass().getName().equals("com.xiaomi.mipush.sdk.MiPushCommandMessage")) {
                object.put(key, coerceJsonValue(value));
            }
        }

        return object;
    }

    /**
     * Maps values onto what JSONObject accepts: nested bundles and maps become objects, iterables
     * and object arrays become arrays, Boolean, Integer, Long, Double, Float and String pass
     * through, and anything else, e.g. a Short, a primitive int[] or a parcelable, becomes its
     * toString() text.
     */
    private final Object coerceJsonValue(Object value) throws JSONException {
        if (value == null) {
            return null;
        }

        if (value instanceof Bundle) return bundleToJson((Bundle) value);

        if (value instanceof Map) {
            JSONObject jSONObject;
            jSONObject = new JSONObject();

            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                Object key;
                key = entry.getKey();

                Object value2;
                value2 = entry.getValue();

                // Null keys are dropped; a null value leaves the key out, since JSONObject.put
                // with null removes that name.
                if (key != null) {
                    Object objectValue;

                    objectValue = coerceJsonValue(value2);
                    jSONObject.put(key.toString(), objectValue);
                }
            }

            return jSONObject;
        }

        if (value instanceof Iterable) {
            JSONArray jSONArray;
            jSONArray = new JSONArray();

            for (Object item : (Iterable<?>) value) {
                jSONArray.put(coerceJsonValue(item));
            }

            return jSONArray;
        }

        if (value instanceof Object[]) {
            JSONArray jSONArray;
            jSONArray = new JSONArray();

            for (Object item : (Object[]) value) {
                jSONArray.put(coerceJsonValue(item));
            }

            return jSONArray;
        }

        Object coerceJsonValue;

        if (!(value instanceof Boolean) && !(value instanceof Integer) && !(value instanceof Long) && !(value instanceof Double) && !(value instanceof Float)) {
            if (value instanceof String) return value;
            coerceJsonValue = value;
            coerceJsonValue = coerceJsonValue.toString();
            return coerceJsonValue;
        } else {
            coerceJsonValue = value;

            return coerceJsonValue;
        }
    }

    /**
     * Never returns null: null or blank content gives an empty object, a JSON object string is
     * parsed, and anything else, a JSON array such as [1,2] included, is kept as text under
     * "payload".
     */
    private final JSONObject parsePayloadContent(String content) throws JSONException {
        String trimmed;
        if (content != null) {
            trimmed = trim(content);
        } else {
            trimmed = null;
        }

        if (trimmed == null) {
            trimmed = "";
        }

        if (trimmed.length() == 0) {
            return new JSONObject();
        }

        try {
            return new JSONObject(trimmed);
        } catch (Exception e) {
            JSONObject wrapped;
            wrapped = new JSONObject();
            wrapped.put("payload", trimmed);

            return wrapped;
        }
    }

    /**
     * Blank keys are skipped. keepExisting keeps keys already in the target; otherwise the
     * source overwrites them.
     */
    private final void mergeJsonIntoJson(JSONObject target, JSONObject source, boolean keepExisting) throws JSONException {
        Iterator<String> iterator;
        iterator = source.keys();

        while (iterator.hasNext()) {
            String key;
            key = iterator.next();

            // A key of only spaces counts as blank and is skipped; with keepExisting false every
            // other source key overwrites the target's value.
            if (!isBlank(key) && (!keepExisting || !target.has(key))) {
                target.put(key, source.opt(key));
            }
        }
    }

    /**
     * Unlike mergeJsonIntoJson this also skips null values, and values are put as they come,
     * without going through coerceJsonValue.
     */
    private final void mergeMapIntoJson(JSONObject target, Map<String, ? extends Object> map, boolean keepExisting) throws JSONException {
        if (map == null) {
            return;
        }

        for (Map.Entry<String, ? extends Object> entry : map.entrySet()) {
            String key = entry.getKey();

            Object value;
            value = entry.getValue();

            if (!isBlank(key) && value != null && (!keepExisting || !target.has(key))) {
                target.put(key, value);
            }
        }
    }

    /**
     * getPackageInfo throws when the package is not found; any throwable counts as not installed.
     */
    private final boolean hasInstalledPackage(Context context, String packageName) {
        try {
            PackageManager packageManager;
            packageManager = context.getPackageManager();
            packageManager.getPackageInfo(packageName, 0);
            return true;
        } catch (Throwable th) {
            return false;
        }
    }

    // The MiPush SDK is optional at runtime; probe for its client class.
    private final boolean hasMiPushSdk() {
        try {
            // forName also initializes the class; any failure, NoClassDefFoundError included,
            // counts as the SDK being absent.
            Class.forName("com.xiaomi.mipush.sdk.MiPushClient");
            return true;
        } catch (Throwable unused) {
            return false;
        }
    }

    /**
     * A guess from Build fields, all compared in lowercase: a fingerprint with generic or
     * emulator, a model with sdk_gphone or emulator, a product containing sdk, or a manufacturer
     * equal to google each suffice on their own. Null fields are read as empty strings.
     */
    private final boolean isProbablyEmulator() {
        String str;
        String str2;

        str2 = Build.FINGERPRINT;

        if (str2 == null) str2 = "";

        Locale lowerCaseStr;
        lowerCaseStr = Locale.ROOT;
        str2 = str2.toLowerCase(lowerCaseStr);

        str = Build.MODEL;

        String lowerCaseSt = str;

        if (str == null) lowerCaseSt = "";

        lowerCaseSt = lowerCaseSt.toLowerCase(lowerCaseStr);

        String lowerCaseSt2;

        lowerCaseSt2 = Build.PRODUCT;

        if (lowerCaseSt2 == null) lowerCaseSt2 = "";

        lowerCaseSt2 = lowerCaseSt2.toLowerCase(lowerCaseStr);

        String manufacturer;
        String lowerCaseSt3;
        manufacturer = Build.MANUFACTURER;

        if (manufacturer == null) manufacturer = "";

        lowerCaseSt3 = manufacturer.toLowerCase(lowerCaseStr);

        return str2.contains("generic") || str2.contains("emulator") || lowerCaseSt.contains("sdk_gphone") || lowerCaseSt.contains("emulator") || lowerCaseSt2.contains("sdk") || lowerCaseSt3.equals("google");
    }

    /**
     * Reads android.os.SystemProperties.get through reflection. Returns the trimmed value, or null
     * when it is blank, not a string, or any step throws.
     */
    private final String readSystemProperty(String key) {
        try {
            Class<?> systemProperties;
            systemProperties = Class.forName("android.os.SystemProperties");

            Method method;

            method = systemProperties.getMethod("get", new Class[] { String.class });

            Object method2;
            method2 = method.invoke(null, new Object[] { key });

            String value;

            if (method2 instanceof String) {
                value = (String) method2;
            } else {
                value = null;
            }

            if (value != null) {
                String trimmed;

                trimmed = trim(value);

                if (trimmed.length() > 0) {
                    return trimmed;
                }
            }

            return null;
        } catch (Throwable th) {
            return null;
        }
    }

    /**
     * Returns the trimmed build-config id; any throwable, including a null field failing in trim,
     * gives "" so callers can test length alone.
     */
    private final String getConfiguredAppId() {
        try {
            return trim(BuildConfig.GARTETO_XIAOMI_PUSH_APP_ID);
        } catch (Throwable th) {
            return "";
        }
    }

    /**
     * Same contract as getConfiguredAppId, for the key.
     */
    private final String getConfiguredAppKey() {
        try {
            return trim(BuildConfig.GARTETO_XIAOMI_PUSH_APP_KEY);
        } catch (Throwable th) {
            return "";
        }
    }

    /**
     * Calls a public no-argument method by name. Returns the trimmed text, or null when the method
     * is missing, throws, returns a non-string, or returns blank text.
     */
    private final String invokeString(Object target, String methodName) {
        try {
            Method method;
            method = target.getClass().getMethod(methodName);

            Object method2;
            method2 = method.invoke(target);

            String trimmed;
            String text;

            if (method2 instanceof String) {
                text = (String) method2;
            } else {
                text = null;
            }

            if (text != null) {
                trimmed = trim(text);
            } else {
                trimmed = null;
            }

            if (trimmed != null && trimmed.length() > 0) {
                return trimmed;
            }

            return null;
        } catch (Throwable th) {
            return null;
        }
    }

    /**
     * An Integer is returned as is; any other Number is cut down by intValue, so a Long of
     * 5000000000 becomes 705032704; a string is parsed after trimming. Null, another type or any
     * failure gives null.
     */
    private final Integer invokeInt(Object target, String methodName) {
        try {
            Method method;
            method = target.getClass().getMethod(methodName);

            Object method2;
            method2 = method.invoke(target);

            if (method2 instanceof Integer) {
                return (Integer) method2;
            }

            if (method2 instanceof Number) {
                return ((Number) method2).intValue();
            }

            if (method2 instanceof String) {
                String trimmedValue = trim((String) method2);
                // An unparsable number falls through to the catch and yields null.
                return Integer.valueOf(trimmedValue);
            }

            return null;
        } catch (Throwable th) {
            return null;
        }
    }

    /**
     * A Long is returned as is; another Number is converted by longValue, so a Double of 3.9
     * becomes 3; a string is parsed after trimming. Failures give null.
     */
    private final Long invokeLong(Object target, String methodName) {
        try {
            Method method;
            method = target.getClass().getMethod(methodName);

            Object method2;
            method2 = method.invoke(target);

            if (method2 instanceof Long) {
                return (Long) method2;
            }

            if (method2 instanceof Number) {
                return ((Number) method2).longValue();
            }

            if (method2 instanceof String) {
                String trimmedValue;

                trimmedValue = trim((String) method2);

                // An unparsable number falls through to the catch and yields null.
                return Long.valueOf(trimmedValue);
            }

            return null;
        } catch (Throwable th) {
            return null;
        }
    }

    /**
     * A List result is returned as is, an Object[] is wrapped by Arrays.asList as a fixed-size
     * view, and null, any other type or a failure gives null.
     */
    @SuppressWarnings("unchecked")
    private final List<Object> invokeList(Object target, String methodName) {
        Object method2;

        try {
            Method method;
            method = target.getClass().getMethod(methodName);

            method2 = method.invoke(target);

            if (method2 == null) {
                return null;

            } else {
                boolean matches;
                matches = method2 instanceof List;
                if (!matches) {

                    matches = method2 instanceof Object[];
                    if (!matches) {
                        return null;
                    }
                    return Arrays.asList((Object[]) method2);
                }
            }

            return (List<Object>) method2;
        } catch (Throwable th) {
            return null;
        }
    }

    /**
     * Returns a fresh LinkedHashMap from a Map result, keeping the source's order; a null or
     * non-map result or any failure gives null.
     */
    private final Map<String, Object> invokeMap(Object target, String methodName) {
        Map<String, Object> map;
        try {
            Method method;
            method = target.getClass().getMethod(methodName);

            Object method2;
            method2 = method.invoke(target);

            if (method2 == null) return null;

            if (!(method2 instanceof Map)) return null;

            // Copy entries with non-null keys, keyed by their string form.
            map = new LinkedHashMap<>();

            for (Map.Entry<?, ?> entry : ((Map<?, ?>) method2).entrySet()) {
                if (entry.getKey() != null) {
                    map.put(String.valueOf(entry.getKey()), entry.getValue());
                }
            }

            return map;
        } catch (Throwable th) {
            return null;
        }
    }

    /**
     * Null or blank input gives null, trimmed tokens of up to 12 characters come back whole, and
     * longer ones keep 6 characters at each end, e.g. 20 characters become 6 + "..." + 6.
     */
    private final String redactToken(String token) {
        String tail;
        String head;

        if (token != null) {
            token = trim(token);
        } else {
            token = null;
        }

        if (token == null) {
            token = "";
        }

        if (token.length() == 0) {
            return null;
        }

        if (token.length() <= 12) {
            return token;
        }

        head = take(token, 6);

        tail = token.substring(token.length() - 6);

        token = head + "..." + tail;

        return token;
    }

    // Rethrows any throwable, checked ones included, without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        // Callers write throw rethrow(t) so the compiler sees the branch end; the call itself
        // never returns normally.
        throw (T) throwable;
    }

    /**
     * Scans all extras and returns the first token found; only an SDK command message value can
     * yield one, and a null value is skipped because the object overload reads its class.
     */
    private final String extractRegisterToken(Intent intent) {
        BaseBundle baseBundle = intent.getExtras();

        if (baseBundle == null) {
            return null;
        }

        Set<String> keySet = baseBundle.keySet();

        for (String key : keySet) {
            Object value = baseBundle.get(key);
            if (value != null) {
                String token = extractRegisterToken(value);
                if (token != null) {
                    return token;
                }
            }
        }

        return null;
    }

    /**
     * Accepts only the SDK command message class, by exact name. The token is the trimmed text of
     * the first command argument, and only when the lowercased command contains "register" and the
     * result code is exactly 0; a missing result code reads as -1 and fails. Empty arguments or a
     * blank first argument give null.
     */
    private final String extractRegisterToken(Object message) {
        if (message.getClass().getName().equals("com.xiaomi.mipush.sdk.MiPushCommandMessage")) {
            String command = invokeString(message, "getCommand");

            String lowerCommand = command;
            if (command != null) {
                lowerCommand = command.toLowerCase(Locale.ROOT);
            }

            String safeCommand;
            safeCommand = lowerCommand;
            if (lowerCommand == null) {
                safeCommand = "";
            }

            Long resultCode = invokeLong(message, "getResultCode");

            long resultCodeValue;
            if (resultCode != null) {
                resultCodeValue = resultCode;
            } else {
                resultCodeValue = -1L;
            }

            if (safeCommand.contains("register") && resultCodeValue == 0L) {
                List<Object> arguments;
                arguments = invokeList(message, "getCommandArguments");

                String trimmedToken = null;

                if (arguments != null && !arguments.isEmpty()) {
                    Object firstArgument = arguments.get(0);

                    if (firstArgument != null) {
                        String token;
                        token = firstArgument.toString();

                        if (token != null) {
                            trimmedToken = trim(token);
                        }
                    }
                }

                if (trimmedToken != null && trimmedToken.length() != 0) {
                    return trimmedToken;
                }
            }
        }

        return null;
    }

    // Whitespace as Kotlin treats it: Java whitespace or any Unicode space character.
    private static boolean isWhitespaceChar(char c) {
        return Character.isWhitespace(c) || Character.isSpaceChar(c);
    }

    /**
     * The empty string counts as blank; the argument must be non-null, so callers check null
     * first.
     */
    private static boolean isBlank(String value) {
        for (int i = 0; i < value.length(); i++) {
            if (!isWhitespaceChar(value.charAt(i))) {
                return false;
            }
        }

        return true;
    }

    /**
     * Strips the wider whitespace set from both ends, unlike String.trim, which only cuts
     * characters up to U+0020; a non-breaking space U+00A0 is removed here. A string of only
     * whitespace becomes "".
     */
    private static String trim(String value) {
        int start = 0;
        int end = value.length();

        while (start < end && isWhitespaceChar(value.charAt(start))) {
            start++;
        }

        while (end > start && isWhitespaceChar(value.charAt(end - 1))) {
            end--;
        }

        return value.substring(start, end);
    }

    private static String take(String value, int count) {
        // Returns the first count characters, or the whole string when it is shorter, so the
        // substring never goes out of range.
        return value.substring(0, Math.min(count, value.length()));
    }
}
