/*
 * Renders the body of an article-style content card inside the detail screen that the base class
 * builds. After the base shell and this class's sub layout are in place, the card's template picks
 * one of two binders. A "Listicle" gets an optional introduction and numbered, titled items. Any
 * other template gets plain paragraphs. Both binders sort the paragraphs, then inflate one row per
 * paragraph into cart_layParagraphs in sorted order. A paragraph with an image loads it into its
 * row and opens it full screen when tapped; without one, its image area is collapsed.
 */
package com.raldeto.ponds.skinadvisorlive.gui.activity.cards.content;

import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.raldeto.ponds.skinadvisorlive.R;
import com.raldeto.ponds.skinadvisorlive.data.model.contentcards.ContentCardArticle;
import com.raldeto.ponds.skinadvisorlive.data.model.contentcards.ContentCardArticleParagraph;
import com.raldeto.ponds.skinadvisorlive.data.model.contentcards.ContentCardListicle;
import com.raldeto.ponds.skinadvisorlive.data.model.contentcards.ContentCardListicleParagraph;
import com.raldeto.ponds.skinadvisorlive.gui.activity.FullScreenPictureActivity;
import com.raldeto.ponds.skinadvisorlive.utils.ImageUtils;
import com.raldeto.ponds.skinadvisorlive.utils.OnOneOffClickListener;

import java.text.NumberFormat;
import java.util.Collections;
import java.util.regex.Pattern;

public class ArticleContentActivity extends BaseContentDetailActivity{

    @Override
    public int getSubLayoutResId() {
        return R.layout.activity_content_article;
    }

    @Override
    public void afterCreate() {
        // The base call has to come first: it inflates activity_content_article into the shell,
        // and cart_layParagraphs and cart_txIntro only exist after that. Every template except
        // "Listicle", including "Article" and "TaskArticle", takes the article path.
        super.afterCreate();
        if(contentCard.getTemplate().equals("Listicle")) bindListicle();
        else bindArticle();
    }

    private void bindArticle(){
        final ContentCardArticle article = contentCard.getArticle();
        // Sorts the card's own list in place by the paragraphs' natural ordering, so rows follow
        // that order rather than the order in the JSON.
        Collections.sort(article.getParagraphs());

        ViewGroup layParagraphs = (ViewGroup) findViewById(R.id.cart_layParagraphs);

        for(final ContentCardArticleParagraph paragraph:article.getParagraphs()){
            // Inflated with attachToRoot false so the row gets the container's layout params; it
            // is added to the container only after it is filled in.
            View view = getLayoutInflater().inflate(R.layout.item_article_paragraph, layParagraphs, false);
            TextView txText = (TextView) view.findViewById(R.id.itartp_txText);
            txText.setText(Html.fromHtml(paragraph.getText()));

            // A null or empty image name hides the whole image container rather than leaving an
            // empty ImageView.
            if (paragraph.getImage()!=null && paragraph.getImage().length()>0){
                final ImageView imView = (ImageView) view.findViewById(R.id.itartp_imView);
                ImageUtils.getInstance().displayImage(imView, paragraph.getImage());
                imView.setOnClickListener(new OnOneOffClickListener() {
                    @Override
                    public void onOneClick(View view) {
                        FullScreenPictureActivity.open(ctx, paragraph.getImage(), imView);
                    }
                });
            }else{
                view.findViewById(R.id.itartp_imLayout).setVisibility(View.GONE);
            }
            layParagraphs.addView(view);
        }
    }

    private void bindListicle(){
        final ContentCardListicle article = contentCard.getListicle();
        // Shown whenever the introduction is non-null, so an empty string still makes the view
        // visible.
        if (article.getIntroduction()!=null){
            TextView txIntro = (TextView) findViewById(R.id.cart_txIntro);
            txIntro.setVisibility(View.VISIBLE);
            txIntro.setText(Html.fromHtml(article.getIntroduction()));
        }

        Collections.sort(article.getParagraphs());

        ViewGroup layParagraphs = (ViewGroup) findViewById(R.id.cart_layParagraphs);

        // The counter advances for every paragraph, titled or not. If the first paragraph has no
        // title and the second has one, that second row shows the badge "2".
        int number = 1;
        for(final ContentCardListicleParagraph paragraph:article.getParagraphs()){
            View view = getLayoutInflater().inflate(R.layout.item_listicle_paragraph, layParagraphs, false);
            String title = paragraph.getTitle();
            if (title!=null && title.length()>0) {
                // Removes the first literal occurrence of the item's own number prefix so it is
                // not shown twice next to the badge. For number 3, "3. Cleanse" becomes "Cleanse".
                // The match is not anchored, so the text can also be removed from mid-title.
                title = title.replaceFirst(Pattern.quote(number + ". "), "");
                // Repeats the removal with the locale-formatted number. This only differs from the
                // first pass when the locale formats numbers differently, such as with other
                // digits or with 1000 written as "1,000".
                title = title.replaceFirst(Pattern.quote(String.format("%s%s", NumberFormat.getInstance().format(number), ". ")), "");
                ((TextView) view.findViewById(R.id.itlisp_txTitle)).setText(Html.fromHtml(title));
                ((TextView) view.findViewById(R.id.itlisp_txNumber)).setText(NumberFormat.getInstance().format(number));
            }else{
                // An untitled paragraph hides the title row, and with it the number badge.
                view.findViewById(R.id.itlisp_layTitle).setVisibility(View.GONE);
            }

            ((TextView) view.findViewById(R.id.itlisp_txText)).setText(Html.fromHtml(paragraph.getText()));

            if (paragraph.getImage()!=null && paragraph.getImage().length()>0){
                final ImageView imView = (ImageView) view.findViewById(R.id.itlisp_imView);
                ImageUtils.getInstance().displayImage(imView, paragraph.getImage());
                imView.setOnClickListener(new OnOneOffClickListener() {
                    @Override
                    public void onOneClick(View view) {
                        FullScreenPictureActivity.open(ctx, paragraph.getImage(), imView);
                    }
                });
            }else{
                view.findViewById(R.id.itlisp_imLayout).setVisibility(View.GONE);
            }
            layParagraphs.addView(view);
            number++;
        }
    }
}
