/*
 * Routes a click on a call overlay control to the service: mode 0 hangs up, and any other value,
 * negative ones included, toggles the microphone.
 */
package com.garteto.garteto_mobile;

import android.view.View;

public final class CallFloatingClickListener implements View.OnClickListener {
    public final CallFloatingService service;
    public final int mode;

    public CallFloatingClickListener(CallFloatingService service, int mode) {
        this.service = service;
        this.mode = mode;
    }

    @Override
    public final void onClick(View view) {
        if (mode == 0) {
            CallFloatingService.onHangupClicked(service, view);
        } else {
            CallFloatingService.onMicToggleClicked(service, view);
        }
    }
}
