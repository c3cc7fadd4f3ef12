/*
 * Shows its drawable cropped to fill the padded view area at a uniform scale, then slides the
 * image along the cropped axis so the fractional point (centerX, centerY) of the scaled image
 * lands in the middle of the view. The shift is clamped so no empty band appears at either edge.
 * The matrix is rebuilt when a layout frame changes, when a new image is set and when the centre
 * changes. Nothing is computed until the first frame exists and a drawable is present. The animate
 * methods drive the same setters frame by frame, so each animation step rebuilds the matrix.
 */
package com.raldeto.ponds.skinadvisorlive.gui.views;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.raldeto.ponds.skinadvisorlive.R;

public class MatrixImageView extends AppCompatImageView {

    /**
     * Fractions of the scaled image's width and height, where 0.5 means its middle. Only centerX
     * matters when the image is cropped left and right, and only centerY when it is cropped top
     * and bottom.
     */
    private float centerX = 0.5f;
    private float centerY = 0.5f;
    /**
     * Stays false until setFrame reports a real frame, because before that getWidth and getHeight
     * hold no laid-out size.
     */
    private boolean hasFrame = false;

    public MatrixImageView(Context context) {
        super(context);
        setScaleType(ScaleType.MATRIX);
    }

    public MatrixImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttr(attrs);
        setScaleType(ScaleType.MATRIX);
    }

    public MatrixImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttr(attrs);
        setScaleType(ScaleType.MATRIX);
    }

    private void initAttr(AttributeSet attrs) {
        // Absent attributes fall back to the current field values, so XML can override just one
        // axis. The TypedArray is recycled in finally even if reading throws.
        TypedArray a = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.MatrixImageView, 0, 0);

        try {
            // Styleable indexes: 0 = centerX, 1 = centerY
            centerX = a.getFloat(0, centerX);
            centerY = a.getFloat(1, centerY);
        } finally {
            a.recycle();
        }
    }


    public float getCenterX() {
        return centerX;
    }

    /**
     * Sets both axes before one matrix rebuild and one redraw, instead of two of each.
     */
    public void setCenter(float centerX, float centerY){
        this.centerX = centerX;
        this.centerY = centerY;
        setupScaleMatrix();
        invalidate();
    }

    public void setCenterX(float centerX) {
        this.centerX = centerX;
        setupScaleMatrix();
        invalidate();
    }

    /**
     * ObjectAnimator finds setCenterX by reflection from the "centerX" name and calls it on every
     * frame for 1000 ms. The start value is passed explicitly, so no getter lookup is needed.
     */
    public void animateCenterX(float centerX) {
        ObjectAnimator anim = ObjectAnimator.ofFloat(this, "centerX", this.centerX, centerX);
        anim.setDuration(1000);
        anim.start();
    }

    /**
     * Same as animateCenterX but drives setCenterY. There is no getCenterY, which works only
     * because the start value is given here.
     */
    public void animateCenterY(float centerY) {
        ObjectAnimator anim = ObjectAnimator.ofFloat(this, "centerY", this.centerY, centerY);
        anim.setDuration(1000);
        anim.start();
    }

    public void setCenterY(float centerY) {
        this.centerY = centerY;
        setupScaleMatrix();
        invalidate();
    }

    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        // super.setFrame returns true only when the bounds changed, so an unchanged layout skips
        // the rebuild.
        boolean b2 = super.setFrame(l, t, r, b);
        if(b2) {
            hasFrame = true;
            setupScaleMatrix();
        }
        return b2;
    }

    private void setupScaleMatrix() {
        if(!hasFrame)
            return;
        if(getDrawable() == null)
            return;
        // The view's own matrix is reset and refilled, then handed back through setImageMatrix so
        // the view picks up the change.
        Matrix matrix = getImageMatrix();
        matrix.reset();
        int paddingHoris = getPaddingLeft() + getPaddingRight();
        int paddingVert = getPaddingTop() + getPaddingBottom();
        int viewWidth = getWidth() - paddingHoris;
        int viewHeight = getHeight() - paddingVert;
        int drawableWidth = getDrawable().getIntrinsicWidth();
        int drawableHeight = getDrawable().getIntrinsicHeight();

        float finalScale, dx, dy;

        // Compares the aspect ratios by cross-multiplying integers instead of dividing. The image
        // is wider than the view when dw/dh > vw/vh. Example: a 400x200 image in a 100x100 area
        // gives 40000 > 20000, so it is scaled to height.
        if(drawableWidth * viewHeight > drawableHeight * viewWidth) {
            // Horizontal corte
            finalScale = ((float) viewHeight) / drawableHeight;
            float postDrawableWidth = drawableWidth * finalScale;                   // Si escalo la imagen en el drawable
            float diffWidth = viewWidth - postDrawableWidth;
            // Places the centerX point at the view's middle. With the 400x200 example: the scale
            // is 0.5, the scaled width is 200 and diffWidth is -100. For centerX 0.5, dx = 50 -
            // 100 = -50. For centerX 0.1, dx would be 30, which clamps to 0 so the left edge stays
            // flush.
            dx = (float) viewWidth * 0.5f - centerX * postDrawableWidth;  // Movimiento preferido para centrar la imagen
            if(dx > 0) dx = 0;
            else if(dx < diffWidth) dx = diffWidth; // Llega hasta los bordes laterales
            dy = 0;
        }
        else {
            // Vertical corte
            finalScale = ((float) viewWidth) / drawableWidth;
            // Also handles equal aspect ratios. In that case diffHeight is 0, so the clamp forces
            // dy to 0 for any centerY between 0 and 1.
            float postDrawableHeight = drawableHeight * finalScale;
            float diffHeight = viewHeight - postDrawableHeight;
            dx = 0;
            dy = (float) viewHeight * 0.5f - centerY * postDrawableHeight;
            if(dy > 0) dy = 0;
            else if(dy < diffHeight) dy = diffHeight;
        }
        // The scale is applied first and the translation is added after it, so dx and dy are in
        // view pixels rather than drawable pixels.
        matrix.setScale(finalScale, finalScale);
        matrix.postTranslate(dx, dy);
        setImageMatrix(matrix);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        // A new drawable can have a different intrinsic size, so the matrix is rebuilt after each
        // of the three image setters.
        super.setImageDrawable(drawable);
        setupScaleMatrix();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        setupScaleMatrix();
    }

    @Override
    public void setImageURI(Uri uri) {
        super.setImageURI(uri);
        setupScaleMatrix();
    }
}
