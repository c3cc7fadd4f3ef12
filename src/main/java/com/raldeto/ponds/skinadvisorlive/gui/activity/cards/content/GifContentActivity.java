/*
 * Shows a GIF content card: the headline and HTML text, a still bitmap of the image in a
 * placeholder view, and the animated GIF with a progress bar that is hidden once the GIF file
 * loads. Tapping the GIF opens it full screen.
 */
package com.raldeto.ponds.skinadvisorlive.gui.activity.cards.content;

import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.raldeto.ponds.skinadvisorlive.R;
import com.raldeto.ponds.skinadvisorlive.data.model.contentcards.ContentCardGIF;
import com.raldeto.ponds.skinadvisorlive.gui.activity.FullScreenPictureActivity;
import com.raldeto.ponds.skinadvisorlive.utils.ImageUtils;
import com.raldeto.ponds.skinadvisorlive.utils.OnOneOffClickListener;

public class GifContentActivity extends BaseContentDetailActivity {

    private ContentCardGIF gifContent;

    @Override
    public int getSubLayoutResId() {
        return R.layout.activity_content_gif_video;
    }

    @Override
    public void afterCreate() {
        super.afterCreate();

        gifContent = contentCard.getGif();

        bind();
    }

    private void bind() {
        ((TextView) findViewById(R.id.contdet_txTitle)).setText(Html.fromHtml(contentCard.getHeaderline()));
        ((TextView) findViewById(R.id.cgif_txText)).setText(Html.fromHtml(gifContent.getText()));

        ImageUtils imageUtils = ImageUtils.getInstance();

        // The same image URL is first shown as a still bitmap in the placeholder view, then loaded
        // again as a GIF below.
        imageUtils.displayAsBitmap((ImageView) findViewById(R.id.cgif_imGifPlaceHolder), gifContent.getImage());

        final ImageView imView = (ImageView) findViewById(R.id.cgif_imGif);
        imageUtils.displayGIF(imView, gifContent.getImage(), new ImageUtils.FileLoadingListener() {
            @Override
            public void onFileLoaded() {
                // Load errors leave the progress bar visible, since onError does nothing.
                findViewById(R.id.cgif_pbGif).setVisibility(View.GONE);
            }

            @Override
            public void onError() {

            }
        });
        imView.setOnClickListener(new OnOneOffClickListener() {
            @Override
            public void onOneClick(View v) {
                FullScreenPictureActivity.open(ctx, gifContent.getImage(), imView, true);
            }
        });
    }
}
