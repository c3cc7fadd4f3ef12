/*
 * Shows the detail of an expert or infographic content card, choosing the layout and the binding
 * from the card's template. getSubLayoutResId and afterCreate test the same Infographic template,
 * so the views that each bind method looks up exist in the chosen layout.
 */
package com.raldeto.ponds.skinadvisorlive.gui.activity.cards.content;

import android.graphics.Bitmap;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.raldeto.ponds.skinadvisorlive.R;
import com.raldeto.ponds.skinadvisorlive.data.model.contentcards.ContentCardExpertInsider;
import com.raldeto.ponds.skinadvisorlive.data.model.contentcards.ContentCardExpertInsiderQuestion;
import com.raldeto.ponds.skinadvisorlive.data.model.contentcards.ContentCardInfography;
import com.raldeto.ponds.skinadvisorlive.gui.UiUtils;
import com.raldeto.ponds.skinadvisorlive.gui.activity.FullScreenPictureActivity;
import com.raldeto.ponds.skinadvisorlive.utils.ImageUtils;
import com.raldeto.ponds.skinadvisorlive.utils.OnOneOffClickListener;

import java.text.NumberFormat;
import java.util.Collections;

public class ExpertInsiderContentActivity extends BaseContentDetailActivity {

    @Override
    public int getSubLayoutResId() {
        return contentCard.getTemplate().equals("Infographic") ? R.layout.activity_content_infography :
                R.layout.activity_content_expert;
    }

    @Override
    public void afterCreate() {
        super.afterCreate();

        if (contentCard.getTemplate().equals("Infographic")) {
            bindInfography();
        } else {
            bindExpert();
        }
    }

    /**
     * Shows the infographic text as HTML along with its graphic, and invalidates the image view
     * once the file loads; load errors leave the view as it is. Tapping the image opens the
     * graphic full screen.
     */
    private void bindInfography() {
        final ContentCardInfography infography = contentCard.getInfographic();

        ((TextView) findViewById(R.id.cinfo_txText)).setText(Html.fromHtml(infography.getText()));

        ImageUtils imageUtils = ImageUtils.getInstance();
        final ImageView imView = (ImageView) findViewById(R.id.cinfo_imView);

        imageUtils.displayImage(imView, infography.getGraphic(), new ImageUtils.FileLoadingListener() {
            @Override
            public void onFileLoaded() {
                imView.invalidate();
            }

            @Override
            public void onError() {

            }
        });

        imView.setOnClickListener(new OnOneOffClickListener() {
            @Override
            public void onOneClick(View v) {
                FullScreenPictureActivity.open(ctx, infography.getGraphic(), imView);
            }
        });
    }

    /**
     * Fills in the expert's photo, name, position and country. The bio view is shown only when a
     * bio exists.
     */
    private void bindExpert() {
        ContentCardExpertInsider expertCard = contentCard.getExpert();

        ImageUtils imageUtils = ImageUtils.getInstance();
        final ImageView imView = (ImageView) findViewById(R.id.cexpert_imExpert);

        imageUtils.getBitmap(expertCard.getPhoto(), new ImageUtils.BitmapListener() {
            @Override
            public void onLoaded(Bitmap bitmap) {
                imView.setImageBitmap(bitmap);
            }

            @Override
            public void onError() {

            }
        });

        ((TextView) findViewById(R.id.cexpert_txName)).setText(UiUtils.fromHtmlNoBreakpoints(expertCard.getName()));
        ((TextView) findViewById(R.id.cexpert_txPosition)).setText(UiUtils.fromHtmlNoBreakpoints(expertCard.getPosition()));
        ((TextView) findViewById(R.id.cexpert_txCountry)).setText(UiUtils.fromHtmlNoBreakpoints(expertCard.getCountryName()));

        if (expertCard.getBio() != null) {
            TextView txBio = (TextView) findViewById(R.id.cexpert_txBio);
            txBio.setVisibility(View.VISIBLE);
            txBio.setText(UiUtils.fromHtmlNoBreakpoints(expertCard.getBio()));
        }

        ViewGroup layQuestions = (ViewGroup) findViewById(R.id.cexpert_layQuestions);

        View item;
        // Sorts the card's own question list in place, by the natural order of the question type,
        // before the rows are added.
        Collections.sort(expertCard.getQuestions());
        for (ContentCardExpertInsiderQuestion question : expertCard.getQuestions()) {
            item = getLayoutInflater().inflate(R.layout.item_text_content, layQuestions, false);

            // Questions may carry a leading "N." number, shown in a separate view
            String qText = question.getQuestion();
            Integer number = null;
            // Takes the first digit from 1 to 9 that is followed by a dot anywhere in the text.
            // Example: "2. Why hydrate?" gives number 2 and, after both replacements, the title
            // "Why hydrate?".
            for (int i = 1; i <= 9; i++) {
                if (qText.contains(i + ".") )  {
                    number = i;
                    break;
                }
            }

            TextView txQuestion = item.findViewById(R.id.ittext_txTitle);
            if (number != null) {
                TextView txNumber = item.findViewById(R.id.ittext_txNumber);
                txNumber.setVisibility(View.VISIBLE);
                // The number is formatted with the default locale's NumberFormat and shown in its
                // own view.
                txNumber.setText(NumberFormat.getInstance().format(number));

                qText = qText.replace(number + ". ", "");
                qText = qText.replace(number + ".", "");

                txQuestion.setText(UiUtils.fromHtmlNoBreakpoints(qText));
            } else {
                // Questions without a number are wrapped in guillemets instead.
                txQuestion.setText("«" + UiUtils.fromHtmlNoBreakpoints(qText) + "»");
            }

            ((TextView) item.findViewById(R.id.ittext_txText)).setText(Html.fromHtml(question.getAnswer()));
            layQuestions.addView(item);
        }
    }
}
