/*
 * Holds string constants for the Aliyun push preferences: the file name, a log tag, a message-body
 * prefix and the keys stored in that file. The file name and the error, token and
 * foreground-notification keys repeat the literals in AliyunPushStore, so renaming one copy
 * without the other makes the two point at different entries.
 */
package com.garteto.garteto_mobile;

public final class AliyunPushBridgeKt {
    private static final String ALIYUN_STRUCTURED_BODY_PREFIX = "GARTETO_ALIYUN_MESSAGE_V1:";
    private static final String ALIYUN_PREFS = "garteto_aliyun_push_prefs";
    private static final String ALIYUN_TAG = "garteto_aliyun_push";

    private static final String ALIYUN_KEY_MESSAGES = "messages";
    private static final String ALIYUN_KEY_OPENED = "opened_messages";
    private static final String ALIYUN_KEY_LAST_ERROR_CODE = "last_error_code";
    private static final String ALIYUN_KEY_LAST_ERROR_MESSAGE = "last_error_message";
    private static final String ALIYUN_KEY_LAST_TOKEN = "last_token";
    private static final String ALIYUN_KEY_FOREGROUND_SYSTEM_NOTIFICATION_ENABLED =
            "foreground_system_notification_enabled";
    private static final String ALIYUN_KEY_NATIVE_LOCAL_NOTIFICATION_RENDERED =
            "native_local_notification_rendered";
}
