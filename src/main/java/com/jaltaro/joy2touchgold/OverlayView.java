/*
 * onDraw reads state owned by TouchOverlay: the layout's controls, the injector's touches in
 * preview mode, the cursor and the IR pointer. They are drawn in that order, so later items cover
 * earlier ones. Other classes never draw here directly; they call TouchOverlay.redraw, which
 * invalidates this view.
 */
package com.jaltaro.joy2touchgold;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

/**
 * Draws the overlay as plain solid shapes: buttons and sticks as ovals, drag pads as rectangles,
 * the touches of edit mode's preview as dots, and the mouse cursor and IR pointer when shown.
 */
public class OverlayView extends View {

    private final TouchOverlay overlay;
    /**
     * One paint is reused for every shape; only its colour changes between them.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    OverlayView(Context context, TouchOverlay overlay) {
        super(context);
        this.overlay = overlay;
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        ScreenMapper sm = overlay.screenMapper;
        for (TouchControl c : overlay.controlLayout.controls) {
            float l = sm.toScreenX(c.getLeft());
            float t = sm.toScreenY(c.getTop());
            float r = sm.toScreenX(c.getLeft() + c.getWidth());
            float b = sm.toScreenY(c.getTop() + c.getHeight());
            paint.setColor(0x40FFFFFF);
            // Type 3 is a drag pad; buttons, sticks and any other type are drawn as ovals.
            if (c.type == 3) {
                canvas.drawRect(l, t, r, b, paint);
            } else {
                canvas.drawOval(l, t, r, b, paint);
            }
        }
        if (overlay.controlLayout.previewMode) {
            paint.setColor(0xA000C0FF);
            // Walks an array taken from touches, not the collection itself.
            for (Object o : overlay.injector.touches.toArray()) {
                TouchPoint p = (TouchPoint) o;
                float x = sm.toScreenX(p.posX);
                float y = sm.toScreenY(p.posY);
                if (p.isStick) {
                    // The offset is converted on its own and added, which works because toScreenX
                    // has no origin shift.
                    x += sm.toScreenX(p.offsetX);
                    y += sm.toScreenY(p.offsetY);
                } else if (p.isPointer) {
                    // Pointer touches are drawn where the IR pointer aims, not at their stored
                    // position.
                    x = overlay.pointer.touchX;
                    y = overlay.pointer.touchY;
                }
                canvas.drawCircle(x, y, 12, paint);
            }
        }
        if (overlay.mouseCursor.shown) {
            paint.setColor(0xE0FFFFFF);
            canvas.drawCircle(overlay.mouseCursor.posX, overlay.mouseCursor.posY, 10, paint);
        }
        if (overlay.pointer.shown) {
            paint.setColor(0xE0FF3030);
            canvas.drawCircle(overlay.pointer.touchX, overlay.pointer.touchY, 10, paint);
        }
    }
}
