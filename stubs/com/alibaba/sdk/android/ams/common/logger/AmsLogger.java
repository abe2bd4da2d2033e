package com.alibaba.sdk.android.ams.common.logger;

/**
 * Stand-in for the Aliyun SDK's AmsLogger: holds the SDK-wide log level (android.util.Log
 * priorities; 0 logs everything), which the stand-in push service logs by.
 */
public final class AmsLogger {
    public static int log_level = android.util.Log.WARN;

    private AmsLogger() {
    }
}
