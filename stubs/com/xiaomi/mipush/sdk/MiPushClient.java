package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Collections;
import java.util.UUID;

/**
 * Stand-in for the MiPush SDK's MiPushClient: registerPush gives this device a reg id (made here
 * once and kept in its own preference file) and has the stand-in MiPushServer answer with a
 * "register" command result; getRegId answers the id once registered.
 */
public final class MiPushClient {
    private static volatile String regId;

    private MiPushClient() {
    }

    public static void registerPush(Context context, String appId, String appKey) {
        SharedPreferences prefs = context.getSharedPreferences("mipush_device", Context.MODE_PRIVATE);
        String id = prefs.getString("reg_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("reg_id", id).apply();
        }
        regId = id;
        MiPushServer.sendCommandResult(context, "register", 0L, null, Collections.singletonList(id));
    }

    public static String getRegId(Context context) {
        return regId;
    }
}
