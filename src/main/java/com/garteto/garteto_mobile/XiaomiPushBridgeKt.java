/*
 * Holds string constants only: a preferences name with its keys for the last token, last error
 * code and message, opened messages and messages, plus a message key, a log tag and three fully
 * qualified push SDK class names. All are private static finals, so only code inside this class
 * can read them.
 */
package com.garteto.garteto_mobile;

public final class XiaomiPushBridgeKt {
    private static final String XIAOMI_PREFS = "garteto_xiaomi_push_prefs";
    private static final String XIAOMI_KEY_LAST_TOKEN = "last_token";
    private static final String XIAOMI_KEY_LAST_ERROR_CODE = "last_error_code";
    private static final String XIAOMI_KEY_LAST_ERROR_MESSAGE = "last_error_message";
    private static final String XIAOMI_KEY_OPENED = "opened_messages";
    private static final String XIAOMI_KEY_MESSAGES = "messages";
    private static final String XIAOMI_MESSAGE_KEY = "key_message";
    private static final String XIAOMI_TAG = "garteto_xiaomi_push";
    private static final String XIAOMI_MI_PUSH_COMMAND_MESSAGE = "com.xiaomi.mipush.sdk.MiPushCommandMessage";
    private static final String XIAOMI_MI_PUSH_MESSAGE = "com.xiaomi.mipush.sdk.MiPushMessage";
    private static final String XIAOMI_MI_PUSH_CLIENT = "com.xiaomi.mipush.sdk.MiPushClient";
}
