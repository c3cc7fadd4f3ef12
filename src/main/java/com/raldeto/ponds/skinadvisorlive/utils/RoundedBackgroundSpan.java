/*
 * Line background span that draws a rounded rectangle in a set colour behind the text of each
 * line. The rectangle spans the measured width of that line's slice, grows by the padding on every
 * side, and is anchored to the right edge in RTL layouts and to the left edge otherwise.
 */
package com.raldeto.ponds.skinadvisorlive.utils;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.style.LineBackgroundSpan;

import com.raldeto.ponds.skinadvisorlive.gui.UiUtils;

public class RoundedBackgroundSpan implements LineBackgroundSpan {

    /**
     * These initial values are always replaced, since every constructor ends in the three-argument
     * one.
     */
    private float cornerRadius = 8;
    private int backgroundColor = 0;
    private float padding = 8;
    private static final int DEFAULT_RADIUS = 4;

    public RoundedBackgroundSpan(int bgColor, int cornerRadiusDp, int paddingDp) {
        backgroundColor = bgColor;
        cornerRadius = Utils.convertDpToPixel(cornerRadiusDp);
        padding = Utils.convertDpToPixel(paddingDp);
    }

    public RoundedBackgroundSpan(int bgColor) {
        // Defaults to a 4 dp radius, and through the next constructor the padding equals the
        // radius.
        this(bgColor, DEFAULT_RADIUS);
    }

    public RoundedBackgroundSpan(int bgColor, int cornerRadiusDp) {
        this(bgColor, cornerRadiusDp, cornerRadiusDp);
    }
    
    private float measureText(Paint paint, CharSequence text, int start, int end) {
        return paint.measureText(text, start, end);
    }

    @Override
    public void drawBackground(Canvas canvas, Paint paint, int left, int right, int top, int baseline, int bottom, CharSequence charSequence, int start, int end, int lnum) {
        RectF rect;
        if (UiUtils.isRTL()) {
             // Only the measured width of characters start to end is used, not the full line
             // width, so the shape hugs the text rather than filling the layout.
             rect = new RectF(right + padding, top - padding, right - measureText(paint, charSequence, start, end) - padding, bottom + padding);
        } else {
            rect = new RectF(left - padding, top - padding, left + measureText(paint, charSequence, start, end) + padding, bottom + padding);
        }
        // Copying the text paint keeps its settings while the colour change stays off the paint
        // that draws the text.
        Paint paintBack = new Paint(paint);
        paintBack.setColor(backgroundColor);
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paintBack);
    }
}
