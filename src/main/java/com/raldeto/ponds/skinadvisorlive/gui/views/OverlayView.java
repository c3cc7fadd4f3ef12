/*
 * Draws a dimming layer with a rounded-rectangle hole over a target view, or in inverse mode
 * paints only that rectangle. setFocusView reads the target's window position, shifts it up by the
 * status bar height and stores it as the rectangle. While the target reports no position or size,
 * it retries every 200 ms. A turn counter drops retries that belong to an older call.
 */
package com.raldeto.ponds.skinadvisorlive.gui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.raldeto.ponds.skinadvisorlive.R;
import com.raldeto.ponds.skinadvisorlive.utils.Utils;

public class OverlayView extends View {

    private Paint paintEraser;
    private Paint paintBackground;
    /**
     * While null, onDraw paints nothing. After any setFocusView or clearView it is non-null, and
     * an empty rectangle gives a full dim layer with no hole.
     */
    private RectF rect = null;

    private boolean inverse = false;
    private float rectRadius;

    /**
     * Subtracted from the window y so the rectangle lines up with this view's own coordinates.
     */
    private int statusBarHeigh = 0;
    /**
     * Incremented on every setFocusView call. Each pending retry compares it with the value it
     * captured, so only the newest call keeps retrying.
     */
    private int turno = 0;

    public OverlayView(Context context) {
        super(context);
        init();
    }

    public OverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public OverlayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public void setStatusBarHeigh(int statusBarHeigh) {
        this.statusBarHeigh = statusBarHeigh;
    }

    public void setFocusView(final View focusView) {
        setFocusView(focusView, R.color.grey_transp, 1.0f);

    }

    public void setFocusView(View focusView, int bgColorId) {
        setFocusView(focusView, bgColorId, 1.0f);
    }

    public void setFocusView(final View focusView, final int bgColorId, final float alpha) {
        turno++;
        final int miTurno = turno;
        // The rectangle is emptied before measuring, so while a retry is pending the overlay dims
        // everything without a hole.
        rect = new RectF();

        if(focusView != null) {

            int[] xy = new int[2];
            focusView.getLocationInWindow(xy);

            // All four values being zero is taken to mean the target has not been laid out yet. A
            // null focusView skips measuring and leaves the rectangle empty.
            if(xy[0] != 0 || xy[1] != 0 || focusView.getWidth() != 0 || focusView.getHeight() != 0) {
                xy[1] -= statusBarHeigh;
                rect.set(xy[0], xy[1], xy[0] + focusView.getWidth(), xy[1] + focusView.getHeight());
            } else {
                focusView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(turno == miTurno)
                        setFocusView(focusView, bgColorId, alpha);
                    }
                }, 200);

            }

        }
        // bgColorId is a color resource id, not a color value. An alpha below 1 replaces the
        // color's own alpha, for example 0.5 becomes round(127.5) = 128. At 1.0 the resource's
        // alpha is kept.
        paintBackground.setColor(getResources().getColor(bgColorId));
        if(alpha < 1.0f) {
            paintBackground.setAlpha(Math.round(255 * alpha));
        }
        invalidate();
    }

    public void clearView() {
        rect = new RectF();
        invalidate();
    }

    public void setInverse(boolean inverse) {
        this.inverse = inverse;
    }

    private void init() {
        // A software layer lets the CLEAR paint erase pixels the view itself has drawn, producing
        // the see-through hole.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        paintEraser = new Paint();
        paintEraser.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        paintEraser.setAntiAlias(true);
        paintBackground = new Paint();
        rectRadius = Utils.convertDpToPixel(5.0f, getContext());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if(rect != null) {
            // In normal mode the whole canvas is filled and then the rounded rectangle is erased.
            // In inverse mode only the rectangle is filled.
            if(!inverse) {
                canvas.drawPaint(paintBackground);
                canvas.drawRoundRect(rect, rectRadius, rectRadius, paintEraser);
            } else {
                canvas.drawRoundRect(rect, rectRadius, rectRadius, paintBackground);
            }
        }
        super.onDraw(canvas);
    }
}
