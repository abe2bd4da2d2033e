package com.alibaba.sdk.android.push.notification;

/** Stand-in for the Aliyun push SDK's CPushMessage: a data message as the server sent it. */
public final class CPushMessage {
    private final String messageId;
    private final String title;
    private final String content;
    private final String appId;
    private final String traceInfo;

    public CPushMessage(String messageId, String title, String content, String appId, String traceInfo) {
        this.messageId = messageId;
        this.title = title;
        this.content = content;
        this.appId = appId;
        this.traceInfo = traceInfo;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getAppId() {
        return appId;
    }

    public String getTraceInfo() {
        return traceInfo;
    }
}
