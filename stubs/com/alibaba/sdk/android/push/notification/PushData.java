package com.alibaba.sdk.android.push.notification;

/** Stand-in for the Aliyun push SDK's PushData: the push a NotificationConfigure hook is building for. */
public final class PushData {
}
