package com.alibaba.sdk.android.push;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.Map;

import org.json.JSONException;

/**
 * Stand-in for the Aliyun push SDK's AndroidPopupActivity: the activity a vendor-channel
 * notification opens. onCreate parses the push in its intent into onSysNoticeOpened, or reports
 * onNotPushData (no push in it) or onParseFailed (its extras are not a JSON object).
 */
public abstract class AndroidPopupActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent == null || !intent.hasExtra("extraMap")) {
            onNotPushData(intent);
            return;
        }
        Map<String, String> extras;
        try {
            extras = PushServer.parseExtras(intent.getStringExtra("extraMap"));
        } catch (JSONException e) {
            onParseFailed(intent);
            return;
        }
        onSysNoticeOpened(intent.getStringExtra("title"), intent.getStringExtra("summary"), extras);
    }

    public abstract void onSysNoticeOpened(String title, String summary, Map<String, String> extMap);

    public abstract void onNotPushData(Intent intent);

    public abstract void onParseFailed(Intent intent);
}
