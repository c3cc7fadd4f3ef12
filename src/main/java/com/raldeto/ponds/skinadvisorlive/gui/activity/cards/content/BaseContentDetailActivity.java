/*
 * Base activity for content card detail screens. The static open methods choose the concrete
 * subclass from the card's template and pass the card through the intent as JSON. preCreate reads
 * that JSON back, and afterCreate builds the shared shell: close, favourite and share buttons, an
 * optional link, title, subtitle and cover. It then inflates the subclass's own layout for the
 * subclass to fill. Reading time is summed across resume and pause and reported when the user goes
 * back. Cards with the "TaskArticle" template report through separate analytics calls and cannot
 * be favourited.
 */
package com.raldeto.ponds.skinadvisorlive.gui.activity.cards.content;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.Pair;
import android.support.v4.widget.NestedScrollView;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.raldeto.ponds.skinadvisorlive.R;
import com.raldeto.ponds.skinadvisorlive.data.AnalyticsManager;
import com.raldeto.ponds.skinadvisorlive.data.DataManager;
import com.raldeto.ponds.skinadvisorlive.data.Prefs;
import com.raldeto.ponds.skinadvisorlive.data.model.Culture;
import com.raldeto.ponds.skinadvisorlive.data.model.contentcards.ContentCard;
import com.raldeto.ponds.skinadvisorlive.data.model.contentcards.ContentCardArticle;
import com.raldeto.ponds.skinadvisorlive.data.model.event.ContentCardFavouritedEvent;
import com.raldeto.ponds.skinadvisorlive.data.model.taskcards.TaskCard;
import com.raldeto.ponds.skinadvisorlive.data.model.taskcards.TaskCardArticle;
import com.raldeto.ponds.skinadvisorlive.gui.activity.ChatActivity;
import com.raldeto.ponds.skinadvisorlive.gui.activity.common.BaseToolbarActivity;
import com.raldeto.ponds.skinadvisorlive.gui.dialogs.MSAShareDialog;
import com.raldeto.ponds.skinadvisorlive.gui.views.FontTextView;
import com.raldeto.ponds.skinadvisorlive.utils.ImageUtils;
import com.raldeto.ponds.skinadvisorlive.utils.Log;
import com.raldeto.ponds.skinadvisorlive.utils.Utils;

import org.greenrobot.eventbus.EventBus;

public abstract class BaseContentDetailActivity extends BaseToolbarActivity implements View.OnClickListener, NestedScrollView.OnScrollChangeListener{
    /**
     * Request code for every detail launch made by the open methods; callers can match it in
     * onActivityResult.
     */
    public static final int RC_CONTEN_CARD_DETAIL = 101;

    public abstract int getSubLayoutResId();
    /**
     * Set from the card's main image in preCreate and loaded into the cover view by
     * bindCommonContent.
     */
    protected String coverImage;

    protected ContentCard contentCard;

    /**
     * Guards the scrolled-to-bottom event so it fires at most once per activity instance.
     */
    private boolean trackedScroll =false;
    /**
     * Total foreground time in milliseconds, summed over resume/pause spans.
     */
    private long viewingTime = 0;
    private long resumeMoment = 0;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_content_base;
    }

    @Nullable
    @Override
    public String getScreenTitle() {
        return "";
    }

    @Override
    public boolean hasCustomToolbar() {
        return true;
    }

    @Override
    public void preCreate() {
        super.preCreate();
        try {
            // Reads back the JSON written by open. Gson returns null for a missing extra, and a
            // JsonSyntaxException is caught, so either case leaves contentCard null and triggers
            // the check below.
            contentCard = new Gson().fromJson(getIntent().getStringExtra("contentCard"), ContentCard.class);
            coverImage = contentCard.getMainImage();
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }

        if (contentCard == null) {
            Log.e("ContentDetailActivity", "Content Card not supplied");
            finish();
        }

        // Removes the window's content enter and exit transitions on Lollipop and above.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setEnterTransition(null);
            getWindow().setExitTransition(null);
        }
    }

    @Override
    public void afterCreate() {
        super.afterCreate();
        // The toolbar's up arrow is hidden; contdet_btCloseBar provides the way back instead.
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        findViewById(R.id.contdet_btCloseBar).setOnClickListener(this);
        findViewById(R.id.contdet_btFav).setOnClickListener(this);
        findViewById(R.id.contdet_btShare).setOnClickListener(this);

        NestedScrollView scrollView = (NestedScrollView) findViewById(R.id.contdet_scrollView);
        scrollView.setOnScrollChangeListener(this);

        ViewGroup layout = (ViewGroup) findViewById(R.id.contdet_layInclude);
        // Puts the subclass layout into the contdet_layInclude placeholder. Subclasses look up
        // their views only after this super call has returned.
        View view = getLayoutInflater().inflate(getSubLayoutResId(), layout, false);
        layout.addView(view);

        // The link row appears only for a non-empty URL, and only then is it wired to onClick.
        if (contentCard.getUrl()!=null && contentCard.getUrl().length()>0){
            TextView txUrl = (TextView) findViewById(R.id.contdet_btUrl);
            txUrl.setVisibility(View.VISIBLE);
            txUrl.setText(contentCard.getUrl());
            txUrl.setOnClickListener(this);
        }

        bindFavButton();
        bindCommonContent();
    }

    private void bindCommonContent() {
        ((TextView)findViewById(R.id.contdet_txTitle)).setText(Utils.trimTrailingWhitespace(Html.fromHtml(contentCard.getTitle())));
        ((TextView)findViewById(R.id.contdet_txSubtitle)).setText(Utils.trimTrailingWhitespace(Html.fromHtml(contentCard.getSubtitle())));

        final ImageView imCover = (ImageView) findViewById(R.id.contdet_imCover);
        // Once the cover file has loaded, the view is redrawn 1200 ms later. Load errors are
        // ignored and leave the view as it is.
        ImageUtils.getInstance().displayImage(imCover, coverImage, new ImageUtils.FileLoadingListener() {
            @Override
            public void onFileLoaded() {
                imCover.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        imCover.invalidate();
                    }
                }, 1200);
            }

            @Override
            public void onError() {
            }
        });

        // Task articles have no favourite state, so the heart button is removed.
        if (contentCard.getTemplate().equals("TaskArticle"))
            findViewById(R.id.contdet_btFav).setVisibility(View.GONE);
    }

    private void bindFavButton(){
        ((ImageView)findViewById(R.id.contdet_btFav)).setImageResource(contentCard.isFavourite()?R.drawable.ic_heart_filled:R.drawable.ic_heart_open);
    }

    @Override
    public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        // Fires when the viewport reaches the bottom of the content. With a 3000 px child and an
        // 1800 px viewport, the bottom is reached at scrollY 1200.
        if (!trackedScroll && scrollY>= v.getChildAt(0).getMeasuredHeight()-v.getMeasuredHeight()) {
            trackedScroll = true;
            // The flag is set for task articles too, so they never report this event later either.
            if (!contentCard.getTemplate().equals("TaskArticle"))
                AnalyticsManager.registerEventContentCardScrolled(contentCard.getId());
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.contdet_btCloseBar:
                onBackPressed();
                break;
            case R.id.contdet_btFav:
                // Toggles the flag, persists it, redraws the icon and posts the change on the
                // EventBus so other screens can update.
                contentCard.setFavourite(!contentCard.isFavourite());
                DataManager.getInstance(ctx).saveContentCardFavourite(contentCard);
                bindFavButton();
                EventBus.getDefault().post(new ContentCardFavouritedEvent(contentCard));

                // Only switching to favourite is reported; un-favouriting sends no analytics.
                if (contentCard.isFavourite()) AnalyticsManager.registerEventContentCardLiked(contentCard.getId());
                break;
            case R.id.contdet_btShare:
                // The share link is the base URL string plus the card id, plus "/" and the culture
                // code when a culture is set. Card 42 with culture code C gives base + "42/C".
                // Task cards use their own base URL and send no share analytics.
                if (contentCard.getTemplate().equals("TaskArticle")){
                    String url = getString(R.string.url_share_task_cards)+contentCard.getId();
                    Culture culture = Prefs.getCulture();
                    if (culture!=null) url +=("/"+culture.getCultureCode());
                    MSAShareDialog.show(ctx, url, true);
                }else{
                    String url = getString(R.string.url_share_content_cards)+contentCard.getId();

                    Culture culture = Prefs.getCulture();
                    if (culture!=null) url +=("/"+culture.getCultureCode());

                    MSAShareDialog.show(ctx, url, true);
                    AnalyticsManager.registerEventContentCardShared(contentCard.getId());
                }

                break;
            case R.id.contdet_btUrl:
                AnalyticsManager.registerEventContentCardURL(contentCard.getUrl());
                Utils.openUrl(ctx, contentCard.getUrl());
                // Changes the link to the visited colour 1000 ms after the URL is opened.
                final FontTextView textView = (FontTextView) v;
                textView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        textView.setTextColor(ContextCompat.getColor(ctx, R.color.link_visited));
                    }
                }, 1000);
                break;
        }
    }

    /**
     * Wraps a task card in a synthetic ContentCard with the "TaskArticle" template, taking
     * paragraphs from the stored task article, so it is shown by ArticleContentActivity.
     */
    public static void open(Activity ctx, TaskCard taskCard, ImageView imCover, View imGradient, String coverImage){
        ContentCard contentCard = new ContentCard();
        contentCard.setMainImage(coverImage);
        contentCard.setId(taskCard.getId());
        contentCard.setTitle(taskCard.getTitle());
        contentCard.setSubtitle(taskCard.getSubtitle());
        contentCard.setTemplate("TaskArticle");

        ContentCardArticle article = new ContentCardArticle();
        TaskCardArticle taskArticle = DataManager.getInstance(ctx).getTaskArticle(taskCard.getId());
        // If no task article is stored for this id, nothing is opened.
        if (taskArticle!=null) {
            article.setParagraphs(taskArticle.getParagraphs());
            contentCard.setArticle(article);
            BaseContentDetailActivity.open(ctx, contentCard, coverImage, imCover, imGradient, false);
        }
    }

    public static void open(Activity ctx, ContentCard contentCard, String cover, ImageView imCover, View imGradient, boolean isFirstScreen){
        Intent intent = null;
        // Maps the template to its detail activity; "Infographic" and "Expert" share one screen.
        // An unknown template leaves intent null, so nothing starts.
        switch (contentCard.getTemplate()){
            case "Video":
                intent = new Intent(ctx, VideoContentActivity.class);
                break;
            case "Gif":
                intent = new Intent(ctx, GifContentActivity.class);
                break;
            case "Infographic":
            case "Expert":
                intent = new Intent(ctx, ExpertInsiderContentActivity.class);
                break;
            case "Article":
            case "Listicle":
            case "TaskArticle":
                intent = new Intent(ctx, ArticleContentActivity.class);
                break;
        }

        if (intent!=null){
            intent.putExtra("isFirstScreen", isFirstScreen);
            // preCreate reads this JSON back into a ContentCard.
            intent.putExtra("contentCard", new Gson().toJson(contentCard));
            intent.putExtra("coverImage", cover);

            if (imCover!=null) {
                // Pairs the cover view, and the gradient view if given, with the transition names
                // "Cover" and "Gradient" for a shared-element animation.
                Pair<View, String> pCover = Pair.create(imCover, "Cover");
                try {
                    ActivityOptionsCompat optionsCompat;
                    if (imGradient!=null) {
                        Pair<View, String> pGradient = Pair.create(imGradient, "Gradient");
                        optionsCompat = ActivityOptionsCompat.makeSceneTransitionAnimation(ctx, pCover, pGradient);
                    }else{
                        optionsCompat = ActivityOptionsCompat.makeSceneTransitionAnimation(ctx, pCover);
                    }
                    ActivityCompat.startActivityForResult(ctx, intent, RC_CONTEN_CARD_DETAIL, optionsCompat.toBundle());
                }catch (Exception e){
                    ctx.startActivityForResult(intent, RC_CONTEN_CARD_DETAIL);
                }
            }else{
                ctx.startActivityForResult(intent, RC_CONTEN_CARD_DETAIL);
            }
        }
    }

    /**
     * Opens without shared-element views, so the plain startActivityForResult path is used.
     */
    public static void open(Activity ctx, ContentCard contentCard, boolean isFirstScreen){
        open(ctx, contentCard, null, null, null, isFirstScreen);
    }

    @Override
    protected void onResume() {
        // Starts a new timing span each time the screen comes to the foreground.
        resumeMoment = System.currentTimeMillis();
        super.onResume();
    }

    @Override
    protected void onPause() {
        // The span is added only if a resume was recorded, so a pause before any resume adds
        // nothing.
        if (resumeMoment!=0) viewingTime+= System.currentTimeMillis()-resumeMoment;
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // Adds the current span before reporting. Analytics receive whole seconds, so 7450 ms is
        // sent as 7, while DataManager receives the full milliseconds.
        if (resumeMoment!=0) viewingTime+= System.currentTimeMillis()-resumeMoment;
        if (!contentCard.getTemplate().equals("TaskArticle")) {
            AnalyticsManager.registerEventContentCardViewed(contentCard.getId(), (int) (viewingTime / 1000));
            DataManager.getInstance(ctx).trackContentCardViewed(contentCard.getId(), (int) viewingTime);
            AnalyticsManager.registerEventContentCardClosed(contentCard.getId());
        }else AnalyticsManager.registerEventTaskCardViewed(contentCard.getId(), (int) (viewingTime/1000));

        // When the screen was opened as the first screen, going back starts ChatActivity in a
        // cleared task and finishes this one.
        if (getIntent().getBooleanExtra("isFirstScreen", false)){
            Intent intent = new Intent(ctx, ChatActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }else super.onBackPressed();
    }
}
