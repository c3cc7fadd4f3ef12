/*
 * Shows one picture full screen, using one of three sources chosen from the intent extras: base64
 * data, a GIF URL, or a bitmap URL loaded into a zoomable TouchImageView. The open helpers start
 * the screen with a shared-element transition from the caller's ImageView. For bitmap URLs the
 * enter transition waits until the bitmap loads or fails. Pressing Back while zoomed first resets
 * the zoom and closes 200 ms later.
 */
package com.raldeto.ponds.skinadvisorlive.gui.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;

import com.raldeto.ponds.skinadvisorlive.R;
import com.raldeto.ponds.skinadvisorlive.gui.activity.common.BaseActivity;
import com.raldeto.ponds.skinadvisorlive.gui.views.TouchImageView;
import com.raldeto.ponds.skinadvisorlive.utils.ImageUtils;
import com.raldeto.ponds.skinadvisorlive.utils.OnOneOffClickListener;

public class FullScreenPictureActivity extends BaseActivity {
    private TouchImageView imageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_picture);

        // The base64 extra takes precedence over picture_url; flag 0 is Base64.DEFAULT, and the
        // bytes are decoded straight into a bitmap.
        if(getIntent().hasExtra("base64data")) { // open base64 image
            imageView = (TouchImageView) findViewById(R.id.pic_imPicture);
            byte[] img = Base64.decode(getIntent().getStringExtra("base64data"),0);
            imageView.setImageBitmap(BitmapFactory.decodeByteArray(img,0,img.length));
        } else {
            String pictureUrl = getIntent().getStringExtra("picture_url");
            if(getIntent().getBooleanExtra("isGIF", false)) {
                // For GIFs the zoomable view is hidden and a plain ImageView with a spinner is
                // used instead; imageView stays null, so onBackPressed skips the zoom reset.
                findViewById(R.id.pic_imPicture).setVisibility(View.GONE);
                ImageView imView = (ImageView) findViewById(R.id.pic_imGif);
                imView.setVisibility(View.VISIBLE);
                findViewById(R.id.pic_pbGif).setVisibility(View.VISIBLE);
                ImageUtils.getInstance().displayGIF(imView,
                        pictureUrl,
                        new ImageUtils.FileLoadingListener() {
                            @Override
                            public void onFileLoaded() {
                                findViewById(R.id.pic_pbGif).setVisibility(View.GONE);
                            }

                            @Override
                            public void onError() {

                            }
                        }
                );
            } else {
                // The shared-element transition is held until the bitmap is ready so it animates
                // into the loaded picture; both callbacks release it, or the screen would stay
                // waiting.
                supportPostponeEnterTransition();
                imageView = (TouchImageView) findViewById(R.id.pic_imPicture);


                ImageUtils.getInstance().getBitmap(pictureUrl, new ImageUtils.BitmapListener() {
                    @Override
                    public void onLoaded(Bitmap bitmap) {
                        imageView.setImageBitmap(bitmap);
                        supportStartPostponedEnterTransition();
                    }

                    @Override
                    public void onError() {
                        supportStartPostponedEnterTransition();
                    }
                });
            }
        }


        findViewById(R.id.pic_btClose).setOnClickListener(new OnOneOffClickListener() {
            @Override
            public void onOneClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * Opens a URL as a still picture (not a GIF).
     */
    public static void open(Activity ctx, String picUrl, ImageView imView) {
        open(ctx, picUrl, imView, false);
    }

    public static void open(Activity ctx, String picUrl, ImageView imView, boolean asGIF) {
        Intent intent = new Intent(ctx, FullScreenPictureActivity.class);
        intent.putExtra("picture_url", picUrl);
        intent.putExtra("isGIF", asGIF);
        // imView is the shared element; the transition name "Image" pairs it with the matching
        // view in the opened screen.
        ActivityOptionsCompat optionsCompat = ActivityOptionsCompat.makeSceneTransitionAnimation(ctx, imView, "Image");
        ActivityCompat.startActivity(ctx, intent, optionsCompat.toBundle());
    }

    /**
     * Opens base64 image data with the same transition; isGIF is not set, and any exception while
     * starting is printed and dropped.
     */
    public static void openBase64(Activity ctx, String base64data, ImageView imView) {
        try {

            Intent intent = new Intent(ctx, FullScreenPictureActivity.class);
            intent.putExtra("base64data", base64data);
            ActivityOptionsCompat optionsCompat = ActivityOptionsCompat.makeSceneTransitionAnimation(ctx, imView, "Image");
            ActivityCompat.startActivity(ctx, intent, optionsCompat.toBundle());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onBackPressed() {
        // When zoomed, the zoom is reset first and the close waits 200 ms so the zoom-out is
        // visible before the exit transition.
        if(imageView != null && imageView.getCurrentZoom() != 1f) {
            imageView.setZoom(1f);
            imageView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    onBackSuper();
                }
            }, 200 );
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Inside the anonymous Runnable, super refers to Runnable's parent, so this helper is needed
     * to reach the activity's own onBackPressed.
     */
    private void onBackSuper() {
        super.onBackPressed();
    }
}
