package com.garteto.garteto_mobile;

import android.view.View;

/**
 * One listener class serves every camera control, and action chooses what runs. Actions 0–10 have
 * their own cases. Any other value finishes without a result, so an unknown action closes the screen
 * instead of doing nothing.
 */
public final class NativeCameraClickListener implements View.OnClickListener {
    public final NativeCameraActivity activity;
    public final int action;

    public NativeCameraClickListener(NativeCameraActivity activity, int action) {
        this.activity = activity;
        this.action = action;
    }

    @Override
    public final void onClick(View view) {
        switch (action) {
            case 0: NativeCameraActivity.okClick(activity, view); break;
            case 1: NativeCameraActivity.toggleFlashClick(activity, view); break;
            case 2: NativeCameraActivity.switchCameraClick(activity, view); break;
            case 3: NativeCameraActivity.shutterClick(activity, view); break;
            case 4: NativeCameraActivity.toggleReviewPlaybackClick(activity, view); break;
            case 5: NativeCameraActivity.retakeClick(activity, view); break;
            case 6: NativeCameraActivity.animateFloatPress(activity, view); break;
            case 7: NativeCameraActivity.stopRecordingClick(activity, view); break;
            case 8: NativeCameraActivity.zoomInClick(activity, view); break;
            case 9: NativeCameraActivity.zoomOutClick(activity, view); break;
            case 10: NativeCameraActivity.cycleVideoQualityClick(activity, view); break;
            default: NativeCameraActivity.finishWithNoResultClick(activity, view); break;
        }
    }
}
