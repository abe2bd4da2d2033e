package com.alibaba.sdk.android.push;

import android.content.Context;

/** Stand-in for the Aliyun push SDK's CloudPushService: registers this device with the push server. */
public interface CloudPushService {
    void setLogLevel(int level);

    void register(Context context, CommonCallback callback);

    String getDeviceId();
}
