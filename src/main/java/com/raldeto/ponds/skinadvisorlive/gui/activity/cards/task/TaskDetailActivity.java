/*
 * Shows one task card for a given day: its title, its ordered steps, a swipeable carousel of its
 * products and a done toggle, with a rating and buy links for each product. afterCreate parses the
 * task and the date from intent extras as JSON and loads the cover image. bindViews then fills the
 * step list and the carousel, and each page change runs showProduct, which updates the product
 * texts and buttons and calls loadRating. Ratings arrive asynchronously and are cached by SKU in
 * productRatings, so they can be handed to the ratings screen. The time between resume and pause
 * or back is summed and reported to analytics in seconds.
 */
package com.raldeto.ponds.skinadvisorlive.gui.activity.cards.task;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.util.Pair;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.transition.Explode;
import android.transition.Fade;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.raldeto.ponds.skinadvisorlive.R;
import com.raldeto.ponds.skinadvisorlive.data.AnalyticsManager;
import com.raldeto.ponds.skinadvisorlive.data.DataManager;
import com.raldeto.ponds.skinadvisorlive.data.Prefs;
import com.raldeto.ponds.skinadvisorlive.data.StringsManager;
import com.raldeto.ponds.skinadvisorlive.data.api.JSONService;
import com.raldeto.ponds.skinadvisorlive.data.model.Culture;
import com.raldeto.ponds.skinadvisorlive.data.model.event.ProductReviewEvent;
import com.raldeto.ponds.skinadvisorlive.data.model.event.TaskDoneEvent;
import com.raldeto.ponds.skinadvisorlive.data.model.skin.SkinProduct;
import com.raldeto.ponds.skinadvisorlive.data.model.taskcards.TaskCard;
import com.raldeto.ponds.skinadvisorlive.data.model.taskcards.TaskCardStep;
import com.raldeto.ponds.skinadvisorlive.gui.UiUtils;
import com.raldeto.ponds.skinadvisorlive.gui.activity.FullScreenPictureActivity;
import com.raldeto.ponds.skinadvisorlive.gui.activity.WebViewActivity;
import com.raldeto.ponds.skinadvisorlive.gui.activity.common.BaseToolbarActivity;
import com.raldeto.ponds.skinadvisorlive.gui.views.ExternalTextToggleButton;
import com.raldeto.ponds.skinadvisorlive.gui.views.RatingView;
import com.raldeto.ponds.skinadvisorlive.utils.ImageUtils;
import com.raldeto.ponds.skinadvisorlive.utils.SkinImpactIndexCalculator;
import com.raldeto.ponds.skinadvisorlive.utils.Utils;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.relex.circleindicator.CircleIndicator;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Acts as the click listener for its own buttons, so onClick dispatches on view id; the views it
 * uses are looked up in afterCreate and bindViews, which must run before any click or page change.
 */
public class TaskDetailActivity extends BaseToolbarActivity implements View.OnClickListener {

    private ExternalTextToggleButton toggleDone;
    private TaskCard task;
    private DataManager dataManager;
    private LayoutInflater inflater;
    private Date curDate;
    private TextView txProdName;
    private TextView txProdDescrip;
    private ViewPager viewPager;
    private View pbRating;
    private View layRating;
    private TextView txRating;
    private RatingView ratingView;

    /**
     * Milliseconds spent on screen, added to on pause and on back; it is reported divided by 1000,
     * so 45,600 ms becomes 45 seconds.
     */
    private long viewingTime = 0;
    /**
     * Wall-clock time of the last onResume; zero means the screen has not been resumed yet, and
     * both places that add to viewingTime skip the addition then.
     */
    private long resumeMoment = 0;

    /**
     * Filled by loadRating: element 0 is the average rating and element 1 the vote count, read
     * back when the ratings screen is opened.
     */
    private Map<String, Float[]> productRatings;//SKU, Rating/Votes
    /**
     * Request code for the ratings screen; a RESULT_OK answer triggers a delayed rating reload in
     * onActivityResult.
     */
    private static final int RC_RATING = 10;



    private ImageUtils imUtils;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_task_detail;
    }

    @Override
    public boolean hasCustomToolbar() {
        return true;
    }

    @Nullable
    @Override
    public String getScreenTitle() {
        return "";
    }

    @Override
    public void preCreate() {
        super.preCreate();
        // Holds the enter transition until afterCreate releases it with
        // supportStartPostponedEnterTransition; every branch of the cover loading does so,
        // otherwise the transition would stay postponed.
        postponeTransition();
        // Window transition classes exist only from API 21 on, so older devices skip this setup.
        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().setEnterTransition(new Explode());
            getWindow().setExitTransition(new Fade());
        }
    }

    @Override
    public void afterCreate() {
        super.afterCreate();
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        dataManager = DataManager.getInstance(ctx);
        inflater = getLayoutInflater();
        imUtils = ImageUtils.getInstance();
        // The caller must pass both extras as Gson JSON strings; task and curDate are used below
        // without null checks.
        task = new Gson().fromJson(getIntent().getStringExtra("task"), TaskCard.class);
        curDate = new Gson().fromJson(getIntent().getStringExtra("curDate"), Date.class);
        productRatings = new HashMap<>();
        findViewById(R.id.vtask_btClose).setOnClickListener(this);
        findViewById(R.id.vtask_btProdLeft).setOnClickListener(this);
        findViewById(R.id.vtask_btProdRight).setOnClickListener(this);
        findViewById(R.id.vtask_btProdLink).setOnClickListener(this);
        findViewById(R.id.vtask_btProdLinkBuy).setOnClickListener(this);
        toggleDone = (ExternalTextToggleButton) findViewById(R.id.ittask_cbDone);
        TextView txDone = (TextView) findViewById(R.id.ittask_txDone);
        toggleDone.setTextView(txDone);
        toggleDone.setCustomText(R.string.done, R.string.pending);
        toggleDone.setOnClickListener(this);
        txProdName = (TextView) findViewById(R.id.vtask_txTitleProd);
        txProdDescrip = (TextView) findViewById(R.id.vtask_txSubtitleProd);
        txRating = (TextView) findViewById(R.id.vtask_txRating);
        ratingView = (RatingView) findViewById(R.id.vtask_ratingView);
        pbRating = findViewById(R.id.vtask_pbRating);
        layRating = findViewById(R.id.vtask_layRating);
        layRating.setOnClickListener(this);
        Culture culture = Prefs.getCulture();
        // The rating row is hidden when no culture is stored or its flag is off; loadRating checks
        // for GONE, so no rating is ever requested in that case.
        if (culture == null || !culture.isKritiqueActive()) layRating.setVisibility(View.GONE);

        final ImageView imCover = (ImageView) findViewById(R.id.vtask_imCover);
        // activeDay is daysOfProgram minus daysDif, e.g. 10 - 3 = 7, and selects which day's
        // content image the cover shows.
        long daysDif = Utils.getDaysFromToday(curDate.getTime());
        // Program day the shown task belongs to
        int activeDay = (int) (dataManager.getUserInfo().getDaysOfProgram() - daysDif);
        if (task.getContentImage(activeDay) != null) {
            imUtils.displayImage(imCover, task.getContentImage(activeDay), new ImageUtils.FileLoadingListener() {
                @Override
                public void onFileLoaded() {
                    // The cover is in place, so the postponed enter transition can run now.
                    supportStartPostponedEnterTransition();
                    // Forces one more redraw of the cover 1200 ms after the file has loaded.
                    imCover.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            imCover.invalidate();
                        }
                    }, 1200L);
                }

                @Override
                public void onError() {
                    // Releases the transition on failure too, so the screen still appears without
                    // a cover.
                    supportStartPostponedEnterTransition();

                }
            });
        } else supportStartPostponedEnterTransition();
        bindViews();

    }

    private void bindViews() {
        ((TextView) findViewById(R.id.vtask_txTitle)).setText(task.getTitle());
        ((TextView) findViewById(R.id.vtask_txSubtitle)).setText(task.getSubtitle());

        List<TaskCardStep> steps = task.getSteps();
        // Sorts the task's own step list in place by TaskCardStep's natural order; the adapter
        // shows steps in that order and numbers them from 1.
        Collections.sort(steps);
        AdapterSteps adapterSteps = new AdapterSteps(steps);

        RecyclerView rvSteps = (RecyclerView) findViewById(R.id.vtask_rvSteps);
        // Turns off nested scrolling for the step list, so it does not coordinate its scrolls with
        // a scrolling parent.
        rvSteps.setNestedScrollingEnabled(false);
        rvSteps.setLayoutManager(new LinearLayoutManager(this));
        rvSteps.setAdapter(adapterSteps);

        viewPager = (ViewPager) findViewById(R.id.vtask_vPagerProds);
        CircleIndicator pageIndicator = (CircleIndicator) findViewById(R.id.vtask_pageIndicator);
        // With no products, the product title, carousel and indicator are all hidden and no page
        // listener is attached, so showProduct never runs.
        if (task.getProducts().size() == 0) {
            findViewById(R.id.vtask_layProdsTitle).setVisibility(View.GONE);
            findViewById(R.id.vtask_layCarrousel).setVisibility(View.GONE);
            pageIndicator.setVisibility(View.GONE);
        } else {
            Collections.sort(task.getProducts());
            int initPos = 0;
            // For right-to-left layouts the sorted list is reversed and the pager starts on its
            // last page. With four products, the first sorted product ends up at index 3 and is
            // shown first. The reversal changes task.getProducts() itself, which every later index
            // lookup relies on.
            if (UiUtils.isRTL()) {
                Collections.reverse(task.getProducts());
                initPos = task.getProducts().size() - 1;
            }
            // Binds the starting product directly, before the page listener below is attached, so
            // the first display does not depend on a page-change callback.
            showProduct(task.getProducts().get(initPos));
            viewPager.setAdapter(new SlideShowAdapter(ctx, task.getProducts()));
            viewPager.setCurrentItem(initPos);
            pageIndicator.setViewPager(viewPager);
            viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    showProduct(task.getProducts().get(position));
                }
            });
        }


        // The done state comes from DataManager for this date and task type, not from the task
        // JSON.
        boolean isDone = dataManager.isTaskDone(curDate, task.getType());
        toggleDone.setChecked(isDone);


    }

    private void showProduct(SkinProduct skinProduct) {
        // Runs on every page selection, so each display of a product is logged.
        AnalyticsManager.registerTaskProductDisplayed(skinProduct.getId());
        String name = "";
        // The title line shows the product's level-two skin name when one exists and is blank
        // otherwise; the subtitle shows the product name.
        if (skinProduct.getSkinLevel2() != null)
            name = skinProduct.getSkinLevel2().getName();
        txProdName.setText(name);
        txProdDescrip.setText(skinProduct.getName());
        Culture culture = Prefs.getCulture();
        View btLink = findViewById(R.id.vtask_btProdLink);
        // The learn-more button appears only when the product has a link, and onClick checks the
        // link again.
        btLink.setVisibility(skinProduct.getLink() != null ? View.VISIBLE : View.GONE);
        if(culture!=null){
            // Buy button rules: modes C and S show it only for products with a SKU, while N, any
            // other value or a missing culture hide it. goBuyProduct branches on the same modes.
            switch (culture.getEcommerce()){
                case "C":
                case "S":
                    View btBuy = findViewById(R.id.vtask_btProdLinkBuy);
                    btBuy.setVisibility(skinProduct.getSKU() != null ? View.VISIBLE : View.GONE);
                    break;
                case "N":
                default:findViewById(R.id.vtask_btProdLinkBuy).setVisibility(View.GONE);
                    break;
            }
        }else findViewById(R.id.vtask_btProdLinkBuy).setVisibility(View.GONE);

        View btLeft = findViewById(R.id.vtask_btProdLeft);
        View btRight = findViewById(R.id.vtask_btProdRight);
        // The arrows hide at the ends: the left one on the first page, the right one on the last
        // page, and both when there is one product.
        int pos = task.getProducts().indexOf(skinProduct);
        if (pos == 0) btLeft.setVisibility(View.GONE);
        else if (btLeft.getVisibility() == View.GONE) btLeft.setVisibility(View.VISIBLE);
        if ((task.getProducts().size() - 1) == pos) btRight.setVisibility(View.GONE);
        else if (btRight.getVisibility() == View.GONE) btRight.setVisibility(View.VISIBLE);

        // Requests the rating for the page just shown; a value already cached is not reused here.
        loadRating(pos);

    }

    private void loadRating(final int pos) {
        // Skips the request when the row is GONE, meaning ratings are off for the culture; an
        // INVISIBLE row left by an earlier load or error still lets a new request go out.
        if (layRating.getVisibility() != View.GONE) {
            final SkinProduct skinProduct = task.getProducts().get(pos);
            // Shows the spinner and hides the row without collapsing its space while the request
            // is in flight.
            pbRating.setVisibility(View.VISIBLE);
            layRating.setVisibility(View.INVISIBLE);
            JSONService.getDefaultInstance().getProductRating(skinProduct.getSKU(), new JSONService.DataListener<Float[]>() {
                @Override
                public void onResponse(Float[] data) {
                    // Caches the result under the SKU even if the user has swiped away, so a later
                    // click on the row can pass it along.
                    productRatings.put(skinProduct.getSKU(), data);
                    // Updates the views only if this page is still current, so a late answer for
                    // another product does not overwrite the one on screen.
                    if (pos == viewPager.getCurrentItem()) {
                        ratingView.setRating(data[0]);
                        // data[0] is the average and data[1] the vote count: 3.67 with 12 votes is
                        // formatted with "#.#" as 3.7, and zero votes shows a dash.
                        if (data[1] > 0)
                            txRating.setText(StringsManager.getString(R.string.rating_format, new DecimalFormat("#.#").format(data[0]), data[1].intValue()));
                        else txRating.setText("-");
                        pbRating.setVisibility(View.GONE);
                        layRating.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    // On failure the spinner goes away and the row stays invisible, keeping its
                    // space.
                    if (pos == viewPager.getCurrentItem()) {
                        pbRating.setVisibility(View.GONE);
                        layRating.setVisibility(View.INVISIBLE);
                    }
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ittask_cbDone: {
                // Takes the skin impact index before the change, so the popup can compare it with
                // the value after the change.
                Integer prevIndex = SkinImpactIndexCalculator.calculateSkinImpactIndex(null);
                boolean done = toggleDone.isChecked();
                // Saves the state read from the toggle at click time and logs a completion only
                // when that state is done.
                dataManager.changeTaskCardDone(curDate, task.getType(), done);
                if (done) AnalyticsManager.registerEventTaskCardCompleted(task.getId());
                // The index popup appears only when the card's date is today.
                if (DateUtils.isToday(curDate.getTime()))
                    UiUtils.popupSIIChange(ctx, prevIndex, null);
                // Other screens learn of the change through the event bus, with this class passed
                // as the source.
                EventBus.getDefault().post(new TaskDoneEvent(task, TaskDetailActivity.class));
            }
            break;
            case R.id.vtask_btClose:
                onBackPressed();
                break;
            case R.id.vtask_btProdLeft:
                changeProduct(false);
                break;
            // Uses the pager's current item as an index into the product list; the two match
            // because the adapter holds the same list.
            case R.id.vtask_btProdLink: {
                int curProd = viewPager.getCurrentItem();
                SkinProduct skinProduct = task.getProducts().get(curProd);
                if (skinProduct.getLink() != null) {
                    AnalyticsManager.registerTaskProductLearnMore(skinProduct.getId());
                    Utils.openUrl(ctx, skinProduct.getLink());
                }
            }
            break;
            case R.id.vtask_btProdLinkBuy:
                goBuyProduct();
                break;
            case R.id.vtask_btProdRight:
                changeProduct(true);
                break;
            // Opens the ratings screen with the product as JSON, plus the average and vote count
            // when loadRating has cached them. The stars are the shared element named RatingStars,
            // and the result comes back under RC_RATING.
            case R.id.vtask_layRating: {
                int curProd = viewPager.getCurrentItem();
                SkinProduct skinProduct = task.getProducts().get(curProd);
                Intent intent = new Intent(ctx, ProductRatingsActivity.class);
                intent.putExtra("product", new Gson().toJson(skinProduct));
                Float[] ratingData = productRatings.get(skinProduct.getSKU());
                if (ratingData != null) {
                    intent.putExtra("rating", ratingData[0]);
                    intent.putExtra("ratingCount", ratingData[1].intValue());
                }
                AnalyticsManager.registerTaskProductViewReview(task.getId(), skinProduct.getId());
                Pair<View, String> pCover = Pair.create((View) ratingView, "RatingStars");
                ActivityOptionsCompat optionsCompat = ActivityOptionsCompat.makeSceneTransitionAnimation(ctx, pCover);
                ActivityCompat.startActivityForResult(ctx, intent, RC_RATING, optionsCompat.toBundle());
            }
            break;
        }
    }

    /**
     * Opens the buy page for the current product in WebViewActivity according to the culture's
     * ecommerce mode; nothing happens when there is no culture, no SKU, or the mode is N.
     */
    public void goBuyProduct() {
        int curProd = viewPager.getCurrentItem();
        SkinProduct skinProduct = task.getProducts().get(curProd);
        Culture culture = Prefs.getCulture();
        if (culture != null) {
            switch (culture.getEcommerce()) {
                case "C":
                    if (skinProduct.getSKU() != null) {
                        AnalyticsManager.registerTaskProductBuyNow(task.getId(), skinProduct.getId());
                        Intent intent = new Intent(ctx, WebViewActivity.class);
                        intent.putExtra("title", txProdName.getText().toString());
                        // Mode C prefers a URL from StringsManager filled with the SKU and the
                        // auth id, falls back to the bundled string resource when that comes back
                        // empty, and opens the web view in mode 1.
                        String url = StringsManager.getAsString(R.string.cartwire_url, skinProduct.getSKU(), Prefs.getAuth().getId());
                        if (url.length() == 0)
                            url = getString(R.string.link_buy_product_cartwire, skinProduct.getSKU(), Prefs.getAuth().getId());
                        intent.putExtra("url", url);
                        intent.putExtra("mode", 1);
                        startActivity(intent);
                    }
                    break;
                case "S":
                    if (skinProduct.getSKU() != null) {
                        AnalyticsManager.registerTaskProductBuyNow(task.getId(), skinProduct.getId());
                        Intent intent = new Intent(ctx, WebViewActivity.class);
                        intent.putExtra("title", txProdName.getText().toString());
                        // Mode S always uses the bundled resource and sets no mode extra.
                        intent.putExtra("url", getString(R.string.link_buy_product_shopalyst, skinProduct.getSKU(), Prefs.getAuth().getId()));
                        startActivity(intent);
                    }
                    break;
                case "N":
                default:
                    break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads the current product's rating 800 ms after a successful return from the ratings
        // screen; any other result leaves the rating as it is.
        if (requestCode == RC_RATING && resultCode == RESULT_OK) {
            layRating.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadRating(viewPager.getCurrentItem());
                }
            }, 800L);
        }

    }

    private void changeProduct(boolean next) {
        // Wraps around: with 3 products, next from index 2 goes to 0 and previous from 0 goes to
        // 2. The page listener then runs showProduct for the new page.
        int curProd = viewPager.getCurrentItem() + (next ? 1 : -1);
        int size = viewPager.getAdapter().getCount();
        if (size > 0) {
            if (curProd >= size) viewPager.setCurrentItem(0);
            else if (curProd < 0) viewPager.setCurrentItem(size - 1);
            else viewPager.setCurrentItem(curProd);
        }
    }

    @Subscribe
    public void onProductEvent(ProductReviewEvent event) {
        AnalyticsManager.registerTaskProductNewReview(task.getId(), event.productId);
    }

    @Override
    protected void onResume() {
        // Marks the start of a visible stretch for the viewing-time total.
        resumeMoment = System.currentTimeMillis();
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Adds the time elapsed since the last resume.
        if (resumeMoment != 0)
            viewingTime += System.currentTimeMillis() - resumeMoment;
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        if (resumeMoment != 0)
            viewingTime += System.currentTimeMillis() - resumeMoment;
        // Reports the total viewing time in whole seconds when the user leaves through back or the
        // close button.
        AnalyticsManager.registerEventTaskCardViewed(task.getId(), (int) (viewingTime / 1000));
        super.onBackPressed();
    }

    /**
     * Lists the sorted steps and numbers each one by its adapter position.
     */
    class AdapterSteps extends RecyclerView.Adapter<AdapterSteps.StepHolder> {

        List<TaskCardStep> items;

        public AdapterSteps(List<TaskCardStep> items) {
            this.items = items;
        }

        @Override
        public StepHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new StepHolder(inflater.inflate(R.layout.item_text_list, parent, false));
        }

        @Override
        public void onBindViewHolder(StepHolder holder, int position) {
            holder.bind(items.get(position));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        class StepHolder extends RecyclerView.ViewHolder {
            private final TextView txMens;
            private final TextView txPos;

            public StepHolder(View itemView) {
                super(itemView);
                txMens = (TextView) itemView.findViewById(R.id.ittaskstep_tx);
                txPos = (TextView) itemView.findViewById(R.id.ittaskstep_txStepNum);
            }

            public void bind(TaskCardStep cardStep) {
                txMens.setText(cardStep.getText());
                // Step numbers come from the position, not from the step data: position 0 shows 1,
                // formatted for the default locale.
                txPos.setText(NumberFormat.getInstance().format(getAdapterPosition() + 1));
            }
        }
    }

    /**
     * Pages through the product images. Each page object is its own view, so isViewFromObject is
     * an identity check and destroyItem removes that view.
     */
    private class SlideShowAdapter extends PagerAdapter {

        List<SkinProduct> items = new ArrayList<>();
        LayoutInflater mLayoutInflater;
        Activity ctx;

        public SlideShowAdapter(Activity ctx, List<SkinProduct> skinProducts) {
            super();
            this.ctx = ctx;
            mLayoutInflater = ctx.getLayoutInflater();
            items = skinProducts;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            View itemView = mLayoutInflater.inflate(R.layout.item_page_gallery_prod, container, false);
            final ImageView imageView = (ImageView) itemView.findViewById(R.id.itgal_imView);

            // onDown returns true so the detector keeps receiving the rest of the gesture and can
            // recognise a double tap.
            final GestureDetector gestureDetector = new GestureDetector(ctx, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDown(MotionEvent e) {
                    return true;
                }

                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    SkinProduct skinProduct = items.get(position);
                    AnalyticsManager.registerTaskProductClicked(skinProduct.getId());
                    // A double tap logs the click and opens the large image full screen, starting
                    // from this page's image view.
                    FullScreenPictureActivity.open(ctx, skinProduct.getImageLarge(), imageView);
                    return super.onDoubleTap(e);
                }
            });

            imageView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return gestureDetector.onTouchEvent(event);
                }
            });

            // The placeholder remains if the bitmap fails to load; on success the bitmap replaces
            // it.
            imageView.setImageResource(R.drawable.placeholder_detail);
            ImageUtils.getInstance().getBitmap(items.get(position).getImageLarge(), new ImageUtils.BitmapListener() {
                @Override
                public void onLoaded(Bitmap bitmap) {
                    imageView.setImageBitmap(bitmap);
                }

                @Override
                public void onError() {
                }
            });

            container.addView(itemView);
            itemView.setTag(position);
            return itemView;

        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((ViewGroup) object);
        }
    }


}
