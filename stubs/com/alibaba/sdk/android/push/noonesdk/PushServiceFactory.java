package com.alibaba.sdk.android.push.noonesdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.alibaba.sdk.android.ams.common.logger.AmsLogger;
import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.CommonCallback;
import com.alibaba.sdk.android.push.PushServer;

import java.util.UUID;

/**
 * Stand-in for the Aliyun push SDK's PushServiceFactory: init keeps the app's config, and the
 * CloudPushService registers this device with the stand-in PushServer. The device id is made on
 * this device once, kept in its own preference file, and held in memory after registering.
 */
public final class PushServiceFactory {
    private static final String TAG = "AliyunPush";
    private static PushInitConfig config;
    private static volatile String deviceId;

    private PushServiceFactory() {
    }

    public static void init(PushInitConfig initConfig) {
        config = initConfig;
    }

    public static CloudPushService getCloudPushService() {
        return SERVICE;
    }

    private static final CloudPushService SERVICE = new CloudPushService() {
        @Override
        public void setLogLevel(int level) {
            AmsLogger.log_level = level;
        }

        @Override
        public void register(Context context, CommonCallback callback) {
            SharedPreferences prefs = context.getSharedPreferences("alibaba_push_device", Context.MODE_PRIVATE);
            String id = prefs.getString("device_id", null);
            if (id == null) {
                id = UUID.randomUUID().toString().replace("-", "");
                prefs.edit().putString("device_id", id).apply();
            }
            String registered = id;
            PushServer.register(config.appKey);
            if (AmsLogger.log_level <= Log.INFO) {
                Log.i(TAG, "registered deviceId=" + registered);
            }
            new Handler(Looper.getMainLooper()).post(() -> {
                deviceId = registered;
                callback.onSuccess(registered);
            });
        }

        @Override
        public String getDeviceId() {
            return deviceId;
        }
    };
}
