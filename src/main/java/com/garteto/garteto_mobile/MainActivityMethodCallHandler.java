package com.garteto.garteto_mobile;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * One handler class serves several method channels, and mode chooses which MainActivity handler
 * runs. Modes 0–9 have their own cases. Any other value, including a negative one, falls to
 * handleXiaomiPush, so a new channel needs its own case before default.
 */
public final class MainActivityMethodCallHandler implements MethodChannel.MethodCallHandler {
    public final MainActivity activity;
    public final int mode;

    public MainActivityMethodCallHandler(MainActivity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public final void onMethodCall(MethodCall call, MethodChannel.Result result) {
        switch (mode) {
            case 0:
                MainActivity.handleAliyunPush(activity, call, result);
                break;
            case 1:
                MainActivity.handleSaveToDownloads(activity, call, result);
                break;
            case 2:
                MainActivity.handleCaptureMedia(activity, call, result);
                break;
            case 3:
                MainActivity.handleSaveImage(activity, call, result);
                break;
            case 4:
                MainActivity.handleCallPip(activity, call, result);
                break;
            case 5:
                MainActivity.navigateChat(activity, call, result);
                break;
            case 6:
                MainActivity.handleScreenShare(activity, call, result);
                break;
            case 7:
                MainActivity.handleDeviceUid(activity, call, result);
                break;
            case 8:
                MainActivity.handlePasskey(activity, call, result);
                break;
            case 9:
                MainActivity.handleNotify(activity, call, result);
                break;
            default:
                MainActivity.handleXiaomiPush(activity, call, result);
                break;
        }
    }
}
