/*
 * Layers two images from view_morph_static, a top one and a bottom one, and fills them from paths
 * or Base64 data through ImageUtils. The top image is displayed directly. The bottom image arrives
 * as a bitmap through a callback, and only that callback reports ready or error to the caller.
 * configureContainer sizes the inner morph layout from another view's height at a 3:4
 * width-to-height ratio.
 */
package com.raldeto.ponds.skinadvisorlive.gui.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.raldeto.ponds.skinadvisorlive.R;
import com.raldeto.ponds.skinadvisorlive.utils.ImageUtils;

public class MorphStaticView extends RelativeLayout {

    private ImageView imBottom;
    private ImageView imTop;

    public MorphStaticView(Context context) {
        super(context);
        init();
    }

    public MorphStaticView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MorphStaticView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.view_morph_static, this);
        imBottom = (ImageView) findViewById(R.id.res_imMorphTreated);
        imTop = (ImageView) findViewById(R.id.res_imMorphOriginal);
    }

    /**
     * base64 selects whether both strings are decoded as Base64 data or loaded as ordinary paths.
     * The listener is called without a null check, and it reflects only the bottom image's
     * outcome.
     */
    public void loadImages(String pathTop, String pathBottom, boolean base64, final StatusListener listener) {
        ImageUtils.BitmapListener bListener = new ImageUtils.BitmapListener() {
            @Override
            public void onLoaded(Bitmap bitmap) {
                // onReady fires only after the bottom bitmap is already in its view.
                imBottom.setImageBitmap(bitmap);
                listener.onReady();
            }

            @Override
            public void onError() {
                listener.onError();
            }
        };

        if(base64) {
            ImageUtils.getInstance().displayBase64Image(imTop, pathTop);
            ImageUtils.getInstance().getBitmapBase64(pathBottom, bListener);
        } else {
            ImageUtils.getInstance().displayImage(imTop, pathTop);
            ImageUtils.getInstance().getBitmap(pathBottom, bListener);
        }
    }

    public void configureContainer(View container) {
        // The container must already be laid out, because before layout its height is 0 and the
        // morph area would be 0x0. Example: a height of 800 gives a width of round(600.0) = 600.
        int h = container.getHeight();
        int w = Math.round(h * 0.75f);

        View layMorph = findViewById(R.id.res_layMorph);
        ViewGroup.LayoutParams lp = layMorph.getLayoutParams();
        lp.width = w;
        lp.height = h;
        layMorph.setLayoutParams(lp);
    }

    public ImageView getImBottom() {
        return imBottom;
    }

    public ImageView getImTop() {
        return imTop;
    }

    public interface StatusListener {
        void onReady();
        void onError();
    }
}
