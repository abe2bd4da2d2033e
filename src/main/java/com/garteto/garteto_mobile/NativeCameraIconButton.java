/*
 * Draws a round camera-control button as a custom View: a translucent filled circle sized to the
 * view's shorter side, with one of three icons on top. onDraw picks the icon from the enum given
 * to the constructor, and each drawer maps its shapes through size-based helpers so the icon
 * scales with the view. The active flag changes the stroke colour and, for the torch, removes the
 * slash; setActive triggers a redraw. The switch-camera icon uses a font glyph when a Material
 * Icons typeface loaded in the constructor, and hand-drawn paths otherwise.
 */
package com.garteto.garteto_mobile;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

final class NativeCameraIconButton extends View {
    private final NativeCameraIcon icon;
    private boolean isActive;
    /**
     * Its typeface stays null when no candidate asset loads, and drawSwitchCamera checks that to
     * choose a branch.
     */
    private final Paint materialIconPaint;
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * A single Path is reset before each shape, so no new Path is allocated on each frame.
     */
    private final Path path = new Path();

    public final boolean isActive() {
        return this.isActive;
    }

    public NativeCameraIconButton(Context context, NativeCameraIcon icon) {
        super(context);
        this.icon = icon;

        this.fillPaint.setStyle(Paint.Style.FILL);
        this.fillPaint.setColor(0x66000000);

        this.strokePaint.setStyle(Paint.Style.STROKE);
        this.strokePaint.setStrokeCap(Paint.Cap.ROUND);
        this.strokePaint.setStrokeJoin(Paint.Join.ROUND);
        // Stroke width is set once in pixels through dp(), so it does not grow or shrink with the
        // view's size.
        this.strokePaint.setStrokeWidth(dp(2.2f));
        this.strokePaint.setColor(Color.WHITE);

        this.materialIconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.materialIconPaint.setStyle(Paint.Style.FILL);
        this.materialIconPaint.setTextAlign(Paint.Align.CENTER);
        this.materialIconPaint.setColor(Color.WHITE);
        this.materialIconPaint.setTypeface(materialIconsTypeface());
        // Clickable and focusable so the view receives taps and focus.
        setClickable(true);
        setFocusable(true);
    }

    /**
     * Multiplies by the display density: on a density-3.0 screen, 2.2 dp becomes 6.6 px.
     */
    private final float dp(float value) {
        return getResources().getDisplayMetrics().density * value;
    }

    public final void setActive(boolean active) {
        this.isActive = active;
        invalidate();
    }

    @Override // android.view.View
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Using the shorter side keeps the circle and icon inside a non-square view. A 120x80 view
        // gives size 80, so the circle has radius 40 and is centred at (60, 40).
        float size = Math.min(getWidth(), getHeight());
        float cx = getWidth() / 2.0f;
        float cy = getHeight() / 2.0f;
        canvas.drawCircle(cx, cy, 0.5f * size, this.fillPaint);
        // The stroke paint is shared by all the icon drawers, so its colour is reset from the
        // active flag on every draw.
        this.strokePaint.setColor(this.isActive ? 0xFFFFD54F : Color.WHITE);
        switch (this.icon) {
            case CLOSE:
                drawClose(canvas, cx, cy, size);
                return;
            case TORCH:
                drawTorch(canvas, cx, cy, size);
                return;
            case SWITCH_CAMERA:
                drawSwitchCamera(canvas, cx, cy, size);
                return;
        }
    }

    private final void drawTorch(Canvas canvas, float cx, float cy, float size) {
        drawHugeFlashPath(canvas, cx, cy, size);
        // The inactive torch gets a diagonal slash from top-left to bottom-right. At size 100 it
        // runs from 28 px up-left of the centre to 28 px down-right of it.
        if (!this.isActive) {
            float offset = 0.28f * size;
            canvas.drawLine(cx - offset, cy - offset, cx + offset, cy + offset, this.strokePaint);
        }
    }

    private final void drawHugeFlashPath(Canvas canvas, float cx, float cy, float size) {
        this.path.reset();
        // The flash outline is traced in 24-unit icon space from straight segments and rounded
        // cubic corners, then closed back to its starting point.
        this.path.moveTo(flashX(cx, size, 5.23f), flashY(cy, size, 11.33f));
        this.path.lineTo(flashX(cx, size, 12.22f), flashY(cy, size, 2.35f));
        this.path.cubicTo(flashX(cx, size, 12.77f), flashY(cy, size, 1.64f), flashX(cx, size, 13.8f), flashY(cy, size, 2.08f), flashX(cx, size, 13.8f), flashY(cy, size, 3.02f));
        this.path.lineTo(flashX(cx, size, 13.8f), flashY(cy, size, 9.97f));
        this.path.cubicTo(flashX(cx, size, 13.8f), flashY(cy, size, 10.53f), flashX(cx, size, 14.2f), flashY(cy, size, 10.99f), flashX(cx, size, 14.7f), flashY(cy, size, 10.99f));
        this.path.lineTo(flashX(cx, size, 18.1f), flashY(cy, size, 10.99f));
        this.path.cubicTo(flashX(cx, size, 18.87f), flashY(cy, size, 10.99f), flashX(cx, size, 19.29f), flashY(cy, size, 12.01f), flashX(cx, size, 18.77f), flashY(cy, size, 12.67f));
        this.path.lineTo(flashX(cx, size, 11.78f), flashY(cy, size, 21.65f));
        this.path.cubicTo(flashX(cx, size, 11.23f), flashY(cy, size, 22.36f), flashX(cx, size, 10.2f), flashY(cy, size, 21.92f), flashX(cx, size, 10.2f), flashY(cy, size, 20.98f));
        this.path.lineTo(flashX(cx, size, 10.2f), flashY(cy, size, 14.03f));
        this.path.cubicTo(flashX(cx, size, 10.2f), flashY(cy, size, 13.47f), flashX(cx, size, 9.8f), flashY(cy, size, 13.02f), flashX(cx, size, 9.3f), flashY(cy, size, 13.02f));
        this.path.lineTo(flashX(cx, size, 5.9f), flashY(cy, size, 13.02f));
        this.path.cubicTo(flashX(cx, size, 5.13f), flashY(cy, size, 13.02f), flashX(cx, size, 4.71f), flashY(cy, size, 11.99f), flashX(cx, size, 5.23f), flashY(cy, size, 11.33f));
        this.path.close();
        canvas.drawPath(this.path, this.strokePaint);
    }

    // 将 24x24 图标坐标映射到以 (cx, cy) 为中心、按 size 缩放的画布坐标
    private final float flashX(float cx, float size, float x) {
        // Example: icon x 24 at size 100 maps to cx + 36, because (24 − 12) / 24 × 100 × 0.72 =
        // 36. This keeps the icon within the middle 72% of the button.
        return (x - 12.0f) / 24.0f * size * 0.72f + cx;
    }

    private final float flashY(float cy, float size, float y) {
        // The same mapping applied vertically. Canvas y grows downward, so icon y values below 12
        // are drawn above the centre.
        return (y - 12.0f) / 24.0f * size * 0.72f + cy;
    }

    private final void drawSwitchCamera(Canvas canvas, float cx, float cy, float size) {
        if (this.materialIconPaint.getTypeface() != null) {
            this.materialIconPaint.setColor(Color.WHITE);
            // The glyph is sized at 52% of the button, for example 52 px at size 100.
            this.materialIconPaint.setTextSize(0.52f * size);
            Paint.FontMetrics metrics = this.materialIconPaint.getFontMetrics();
            // Ascent is negative and descent positive, so subtracting their average centres the
            // glyph vertically. With ascent −48 and descent 12, the baseline sits 18 px below cy.
            canvas.drawText("\ue137", cx, cy - ((metrics.ascent + metrics.descent) / 2.0f), this.materialIconPaint);
            return;
        }
        // 字体不可用时手绘图标
        RectF cameraBody = new RectF(switchX(cx, size, 2.0f), switchY(cy, size, 6.5f), switchX(cx, size, 22.0f), switchY(cy, size, 20.5f));
        float radius = size * 0.06f;
        canvas.drawRoundRect(cameraBody, radius, radius, this.strokePaint);
        // The top hump is an open path that starts and ends on the body's top edge at icon y 6.5.
        // It is not closed, so no second line is stroked along that edge.
        this.path.reset();
        this.path.moveTo(switchX(cx, size, 7.9f), switchY(cy, size, 6.5f));
        this.path.lineTo(switchX(cx, size, 8.5f), switchY(cy, size, 5.0f));
        this.path.cubicTo(switchX(cx, size, 8.9f), switchY(cy, size, 4.1f), switchX(cx, size, 9.4f), switchY(cy, size, 3.5f), switchX(cx, size, 10.4f), switchY(cy, size, 3.5f));
        this.path.lineTo(switchX(cx, size, 13.6f), switchY(cy, size, 3.5f));
        this.path.cubicTo(switchX(cx, size, 14.6f), switchY(cy, size, 3.5f), switchX(cx, size, 15.1f), switchY(cy, size, 4.1f), switchX(cx, size, 15.5f), switchY(cy, size, 5.0f));
        this.path.lineTo(switchX(cx, size, 16.1f), switchY(cy, size, 6.5f));
        canvas.drawPath(this.path, this.strokePaint);
        float arcRadius = 0.13f * size;
        float offsetY = 0.02f * size;
        // The arc has a radius of 13% of size and is centred 2% of size below the view centre.
        RectF arcRect = new RectF(cx - arcRadius, (cy - arcRadius) + offsetY, cx + arcRadius, cy + arcRadius + offsetY);
        // Canvas angles are measured clockwise from the positive x axis, so the sweep from 210° to
        // 354° covers the upper part of the circle.
        canvas.drawArc(arcRect, 210.0f, 144.0f, false, this.strokePaint);
        this.path.reset();
        // The second moveTo starts a separate stroke with no joining line: first a two-segment
        // bend to the right of the arc, then a curve sweeping down and to the left.
        this.path.moveTo(switchX(cx, size, 13.5f), switchY(cy, size, 12.5f));
        this.path.lineTo(switchX(cx, size, 16.0f), switchY(cy, size, 13.0f));
        this.path.lineTo(switchX(cx, size, 17.5f), switchY(cy, size, 10.5f));
        this.path.moveTo(switchX(cx, size, 14.65f), switchY(cy, size, 16.0f));
        this.path.cubicTo(switchX(cx, size, 13.94f), switchY(cy, size, 16.62f), switchX(cx, size, 12.12f), switchY(cy, size, 18.08f), switchX(cx, size, 8.0f), switchY(cy, size, 13.0f));
        canvas.drawPath(this.path, this.strokePaint);
    }

    private final float switchX(float cx, float size, float x) {
        // Works like flashX but scales by 0.78: icon x 22 at size 100 lands at cx + 32.5.
        return (x - 12.0f) / 24.0f * size * 0.78f + cx;
    }

    private final float switchY(float cy, float size, float y) {
        return (y - 12.0f) / 24.0f * size * 0.78f + cy;
    }

    private final void drawClose(Canvas canvas, float cx, float cy, float size) {
        // Each arm reaches 17% of size from the centre, so at size 100 the X fills a 34 px square.
        float offset = size * 0.17f;
        canvas.drawLine(cx - offset, cy - offset, cx + offset, cy + offset, this.strokePaint);
        canvas.drawLine(cx + offset, cy - offset, cx - offset, cy + offset, this.strokePaint);
    }

    // 依次尝试各资源路径，返回第一个成功加载的 Material Icons 字体；全部失败时返回 null
    private final Typeface materialIconsTypeface() {
        // The paths are tried in order, the one under flutter_assets first.
        List<String> candidates = Arrays.asList("flutter_assets/fonts/MaterialIcons-Regular.otf", "fonts/MaterialIcons-Regular.otf");
        Iterator<String> it = candidates.iterator();
        while (true) {
            if (!it.hasNext()) {
                return null;
            }
            String fontPath = it.next();
            Typeface typeface;
            try {
                typeface = Typeface.createFromAsset(getContext().getAssets(), fontPath);
            } catch (Throwable th) {
                typeface = null;
            }
            if (typeface != null) {
                return typeface;
            }
        }
    }
}
