package com.xiaomi.mipush.sdk;

import java.io.Serializable;
import java.util.Map;

/** Stand-in for the MiPush SDK's MiPushMessage: a message as the server sent it. */
public final class MiPushMessage implements Serializable {
    private final String messageId;
    private final int notifyId;
    private final String title;
    private final String description;
    private final String content;
    private final Map<String, String> extra;
    /**
     * Kept as a package-private boolean with no getter here; the MiPush SDK exposes it through
     * getPassThrough(), which answers an int.
     */
    final boolean passThrough;

    MiPushMessage(String messageId, int notifyId, String title, String description, String content,
            Map<String, String> extra, boolean passThrough) {
        this.messageId = messageId;
        this.notifyId = notifyId;
        this.title = title;
        this.description = description;
        this.content = content;
        this.extra = extra;
        this.passThrough = passThrough;
    }

    public String getMessageId() {
        return messageId;
    }

    public int getNotifyId() {
        return notifyId;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getContent() {
        return content;
    }

    public Map<String, String> getExtra() {
        return extra;
    }
}
