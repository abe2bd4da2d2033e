/*
 * Handles an Aliyun system notification that was opened through this popup activity. When the SDK
 * reports a parsed open, the activity passes the title, summary and extras to AliyunPushBridge,
 * brings the app's launcher activity to the front and then closes itself. When the data is missing
 * or cannot be parsed, it only finishes.
 */
package com.garteto.garteto_mobile;

import android.content.Intent;
import android.os.Bundle;

import com.alibaba.sdk.android.push.AndroidPopupActivity;

import java.util.Map;

public final class AliyunPushPopupActivity extends AndroidPopupActivity {
    private void openMainActivity() {
        // This is null when the package has no launcher activity, and then nothing is started.
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launchIntent != null) {
            // CLEAR_TOP with SINGLE_TOP reuses a running main activity instead of stacking a new
            // copy on top of it.
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(launchIntent);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onNotPushData(Intent intent) {
        finish();
    }

    @Override
    public void onParseFailed(Intent intent) {
        finish();
    }

    @Override
    public void onSysNoticeOpened(String title, String summary, Map<String, String> extMap) {
        AliyunPushBridge.INSTANCE.handlePopupNotificationOpened(
                getApplicationContext(),
                title,
                summary,
                extMap);
        openMainActivity();
        // Finishing right after the launch keeps this popup out of the back stack.
        finish();
    }
}
