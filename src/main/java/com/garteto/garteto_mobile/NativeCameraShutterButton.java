/*
 * Draws the camera shutter as a custom View whose look depends on a mode and a recording flag set
 * through setCaptureState. In photo mode it shows a white disc inside a white ring. In video mode
 * it shows the ring around a coloured disc, or a rounded square while recording. The same call
 * updates the accessibility description to take photo, start recording or stop recording.
 */
package com.garteto.garteto_mobile;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

final class NativeCameraShutterButton extends View {
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean recording;

    private NativeCameraMode mode;

    public NativeCameraShutterButton(Context context) {
        super(context);
        this.fillPaint.setStyle(Paint.Style.FILL);
        this.strokePaint.setStyle(Paint.Style.STROKE);
        // The ring's stroke is 4 dp converted to pixels and does not change with the view's size.
        this.strokePaint.setStrokeWidth(dp(4.0f));
        this.strokePaint.setColor(Color.WHITE);
        this.mode = NativeCameraMode.PHOTO;
        setClickable(true);
        setFocusable(true);
        // A generic label that stays until setCaptureState sets one for the current mode.
        setContentDescription("拍摄");
    }

    private final float dp(float value) {
        return getResources().getDisplayMetrics().density * value;
    }

    public final void setCaptureState(NativeCameraMode mode, boolean recording) {
        this.mode = mode;
        this.recording = recording;
        // Photo mode ignores the recording flag. In video mode, the label says stop while
        // recording and start otherwise.
        setContentDescription(mode == NativeCameraMode.PHOTO ? "拍照" : recording ? "停止录像" : "开始录像");
        invalidate();
    }

    @Override // android.view.View
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float size = Math.min(getWidth(), getHeight());
        float cx = getWidth() / 2.0f;
        float cy = getHeight() / 2.0f;
        if (this.mode == NativeCameraMode.PHOTO) {
            this.fillPaint.setColor(Color.WHITE);
            canvas.drawCircle(cx, cy, 0.42f * size, this.fillPaint);
            // At size 100 the disc has radius 42 and the ring is stroked around radius 47, so half
            // the stroke width eats into the 5 px gap between them.
            canvas.drawCircle(cx, cy, 0.47f * size, this.strokePaint);
            return;
        }
        canvas.drawCircle(cx, cy, 0.47f * size, this.strokePaint);
        this.fillPaint.setColor(0xFFDD2C00);
        if (this.recording) {
            // The recording square's side is 0.33 × size, 33 px at size 100, with 6 px corners.
            // The idle disc uses 0.33 × size as its radius, so it is twice as wide.
            RectF square = new RectF(cx - ((0.33f * size) / 2.0f), cy - ((0.33f * size) / 2.0f), cx + ((0.33f * size) / 2.0f), cy + ((0.33f * size) / 2.0f));
            canvas.drawRoundRect(square, size * 0.06f, size * 0.06f, this.fillPaint);
            return;
        }
        canvas.drawCircle(cx, cy, 0.33f * size, this.fillPaint);
    }
}
