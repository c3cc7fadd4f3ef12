/*
 * Shows a product's review list with its average rating and count, and lets the user re-sort the
 * reviews, vote on them, report them and open the review writer. The product arrives as JSON in
 * the launching intent. The header first shows the rating passed in the intent, then replaces it
 * with a fresh server value. Reviews are fetched page by page as the scroll view nears its bottom
 * and accumulate in the adapter's list. After each page and each sort change, that whole list is
 * re-sorted in place by the current filter. A successful return from the review writer resets
 * paging and reloads everything.
 */
package com.raldeto.ponds.skinadvisorlive.gui.activity.cards.task;

import android.content.Intent;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.raldeto.ponds.skinadvisorlive.R;
import com.raldeto.ponds.skinadvisorlive.data.StringsManager;
import com.raldeto.ponds.skinadvisorlive.data.api.JSONService;
import com.raldeto.ponds.skinadvisorlive.data.model.skin.SkinProduct;
import com.raldeto.ponds.skinadvisorlive.data.model.skin.SkinProductReview;
import com.raldeto.ponds.skinadvisorlive.gui.activity.common.BaseToolbarActivity;
import com.raldeto.ponds.skinadvisorlive.gui.adapter.CustomSpinnerAdapter;
import com.raldeto.ponds.skinadvisorlive.gui.dialogs.AlertFactory;
import com.raldeto.ponds.skinadvisorlive.gui.views.RatingView;
import com.raldeto.ponds.skinadvisorlive.utils.Utils;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class ProductRatingsActivity extends BaseToolbarActivity implements View.OnClickListener {

    /**
     * Sort modes picked from the order list; getFilterFromString maps each displayed label to one
     * of these values.
     */
    private static final int FILTER_RECENT = 1;
    private static final int FILTER_HELPFUL = 2;
    private static final int FILTER_HIGHEST_RATING = 3;
    private static final int FILTER_LOWEST_RATING = 4;

    /**
     * Page size sent with each review request; a response with exactly this many items is taken to
     * mean more pages may follow.
     */
    private static final int ITEMS_BY_PAGE = 100;

    private SkinProduct product;
    private ReviewAdapter adapter;

    /**
     * One-based page index of the next request, advanced only after a response is accepted.
     */
    private int page = 1;
    /**
     * Blocks the scroll listener from starting another request while one is pending, or after the
     * last page has arrived.
     */
    private boolean loading;
    /**
     * Request counter: each loadReviews call takes a new value, and callbacks whose captured value
     * no longer matches are ignored, so a reload discards answers to earlier requests.
     */
    private int turno = 0;
    private int currentFilter = FILTER_RECENT;
    private TextView txOrder;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_ratings;
    }

    @Nullable
    @Override
    public String getScreenTitle() {
        return StringsManager.getAsString(R.string.reviews);
    }

    @Override
    public void preCreate() {
        super.preCreate();
        // Runs before the views are set up, so the product is ready when configure and loadReviews
        // read its SKU and names.
        product = new Gson().fromJson(getIntent().getStringExtra("product"), SkinProduct.class);
    }

    @Override
    public void afterCreate() {
        super.afterCreate();
        findViewById(R.id.review_btWrite).setOnClickListener(this);
        configure();
        loadReviews();
    }

    private void configure() {
        String title = "";
        // The header title falls back to an empty string when the product has no second-level skin
        // entry.
        if (product.getSkinLevel2() != null)
            title = product.getSkinLevel2().getName();
        ((TextView) findViewById(R.id.review_txTitleProd)).setText(title);
        ((TextView) findViewById(R.id.review_txSubtitleProd)).setText(product.getName());

        // Intent values are shown at once so the header is not blank while loadRating fetches the
        // current values.
        float rating = getIntent().getFloatExtra("rating", 0f);
        int ratingCount = getIntent().getIntExtra("ratingCount", 0);
        showRating(rating, ratingCount);
        loadRating();

        // Reviews list
        RecyclerView rvList = (RecyclerView) findViewById(R.id.review_rvRatings);
        // The list sits inside a NestedScrollView, so its own nested scrolling is turned off and
        // paging is driven by the outer scroller.
        rvList.setNestedScrollingEnabled(false);
        rvList.setLayoutManager(new LinearLayoutManager(ctx));
        adapter = new ReviewAdapter();
        rvList.setAdapter(adapter);

        NestedScrollView scroller = (NestedScrollView) findViewById(R.id.review_scroll);
        final float marginToLoadMore = Utils.convertDpToPixel(60);
        scroller.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // Loads the next page once the scroll position is within 60dp of the maximum
                // scroll offset. For example, with content 3000px tall, a viewport of 1000px and a
                // margin of 180px, scrolling to 1820px or further triggers a load.
                if (!loading && scrollY + marginToLoadMore >= (v.getChildAt(0).getMeasuredHeight() - v.getMeasuredHeight()))
                    loadReviews();
            }
        });

        // Sort options
        final RecyclerView rvOrder = (RecyclerView) findViewById(R.id.review_rvOrder);
        rvOrder.setNestedScrollingEnabled(false);
        rvOrder.setLayoutManager(new LinearLayoutManager(ctx));
        txOrder = (TextView) findViewById(R.id.review_spOrder);

        final CustomSpinnerAdapter<String> orderAdapter = new CustomSpinnerAdapter<>(ctx,
                new CustomSpinnerAdapter.OnItemClickedListener<String>() {
                    @Override
                    public void onItemClicked(String item, int position) {
                        // The chosen label is also stored as the view's tag, so the next opening
                        // of the list can move it to the top.
                        txOrder.setText(item);
                        txOrder.setTag(item);
                        findViewById(R.id.review_spOrderParent).setVisibility(View.VISIBLE);
                        rvOrder.setVisibility(View.GONE);
                        currentFilter = getFilterFromString(item);
                        // Re-sorts the reviews already loaded, with no new request; later pages
                        // are sorted together with these.
                        sortItems(adapter.getItems());
                        adapter.notifyDataSetChanged();
                    }
                });

        // Four labels in filter order. The list is shared with the click handler below, which
        // reorders it in place.
        final List<String> orders = new ArrayList<>();
        orders.add(StringsManager.getAsString(R.string.most_recent));
        orders.add(StringsManager.getAsString(R.string.most_helpful));
        orders.add(StringsManager.getAsString(R.string.highest_to_lowest_rating));
        orders.add(StringsManager.getAsString(R.string.lowest_to_highest_rating));
        orderAdapter.setItems(orders);
        rvOrder.setAdapter(orderAdapter);

        txOrder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag is null until the user first picks an option, so the list then opens in
                // its default order.
                String order = (String) txOrder.getTag();
                if (order != null) {
                    orders.remove(order);
                    orders.add(0, order);
                }
                orderAdapter.setItems(orders);
                findViewById(R.id.review_spOrderParent).setVisibility(View.INVISIBLE);
                rvOrder.setVisibility(View.VISIBLE);
            }
        });
    }

    private int getFilterFromString(String filter) {
        // Compares against the same localized strings used to build the list. Any unmatched label
        // sorts as most recent.
        if (filter.equals(StringsManager.getAsString(R.string.most_recent)))
            return FILTER_RECENT;
        else if (filter.equals(StringsManager.getAsString(R.string.most_helpful)))
            return FILTER_HELPFUL;
        else if (filter.equals(StringsManager.getAsString(R.string.highest_to_lowest_rating)))
            return FILTER_HIGHEST_RATING;
        else if (filter.equals(StringsManager.getAsString(R.string.lowest_to_highest_rating)))
            return FILTER_LOWEST_RATING;
        return FILTER_RECENT;
    }

    private void showRating(float rating, int ratingCount) {
        RatingView ratingView = (RatingView) findViewById(R.id.review_ratingView);
        TextView txRating = (TextView) findViewById(R.id.review_txRating);
        ratingView.setRating(rating);
        // With no ratings the average shows "-" instead of a number. Otherwise "#.#" keeps at most
        // one decimal, so 4.37 shows as "4.4" and 4.0 as "4".
        if (ratingCount > 0)
            txRating.setText(new DecimalFormat("#.#").format(rating));
        else
            txRating.setText("-");
        ((TextView) findViewById(R.id.review_txRatingCount)).setText(NumberFormat.getInstance().format(ratingCount));
        ((TextView) findViewById(R.id.review_txRatingCountLabel)).setText(StringsManager.getInstance().getPlural(R.string.q_reviews, ratingCount));
    }

    /**
     * Sets loading before the request so scroll events arriving meanwhile cannot queue duplicate
     * requests for the same page.
     */
    private void loadReviews() {
        loading = true;

        turno++;
        int miTurno = turno;

        JSONService.getDefaultInstance().getProductRatings(product.getSKU(), page, ITEMS_BY_PAGE, new JSONService.DataListener<List<SkinProductReview>>() {
            @Override
            public void onResponse(List<SkinProductReview> data) {
                // Drops replies to requests overtaken by a newer call, such as one made before
                // onActivityResult cleared the list.
                if (miTurno != turno) return;
                adapter.addItems(data);
                // The whole accumulated list is re-sorted, so rows from a new page can end up
                // between earlier rows instead of after them.
                sortItems(adapter.getItems());
                adapter.notifyDataSetChanged();
                page++;
                // A short or empty page is treated as the last one: loading stays true, so
                // scrolling requests nothing more, and the progress footer is removed.
                if (data.size() == ITEMS_BY_PAGE)
                    loading = false;
                else
                    adapter.setShowFooter(false);
            }

            @Override
            public void onError(int code, String message) {
                if (miTurno != turno) return;
                // After an error the page number is unchanged, so the next scroll near the bottom
                // retries the same page.
                loading = false;
            }
        });
    }

    private void sortItems(List<SkinProductReview> data) {
        // Sorts in place with a stable sort, so reviews that compare equal keep their current
        // relative order.
        Collections.sort(data, new Comparator<SkinProductReview>() {
            @Override
            public int compare(SkinProductReview o1, SkinProductReview o2) {
                switch (currentFilter) {
                    case FILTER_RECENT:
                        // Compares the raw ratedOn values as strings, in reverse, so greater
                        // strings come first.
                        return o2.getRatedOn().compareTo(o1.getRatedOn());
                    case FILTER_HELPFUL:
                        // Operands are swapped so larger vote counts come first; the lowest-rating
                        // case keeps o1 before o2 for ascending order.
                        return Integer.valueOf(o2.getTotalHelpfulVotes()).compareTo(o1.getTotalHelpfulVotes());
                    case FILTER_HIGHEST_RATING:
                        return  Integer.valueOf(o2.getRating()).compareTo(o1.getRating());
                    case FILTER_LOWEST_RATING:
                        return Integer.valueOf(o1.getRating()).compareTo(o2.getRating());
                    default:
                        return 0;
                }
            }
        });
    }

    private void loadRating() {
        final View pbRating = findViewById(R.id.review_pbRating);
        pbRating.setVisibility(View.VISIBLE);
        JSONService.getDefaultInstance().getProductRating(product.getSKU(), new JSONService.DataListener<Float[]>() {
            @Override
            public void onResponse(Float[] data) {
                // The response is read as two values: the average rating, then the rating count
                // converted to an int.
                showRating(data[0], data[1].intValue());
                pbRating.setVisibility(View.GONE);
            }

            @Override
            public void onError(int code, String message) {
                pbRating.setVisibility(View.GONE);
            }
        });
    }

    private void showThanksDialog() {
        AlertFactory.showMessage(ctx, R.string.got_it, R.string.thanks_for_contributing);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.review_btWrite: {
                Intent intent = new Intent(ctx, WriteReviewActivity.class);
                intent.putExtra("product", new Gson().toJson(product));
                // Sends the product as JSON, the same form preCreate reads, so the writer activity
                // can rebuild it.
                startActivityForResult(intent, 0);
                break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result reloads. Paging restarts at page 1, and the list and footer are
        // reset before both the reviews and the rating are fetched again.
        if (resultCode == RESULT_OK) {
            page = 1;
            adapter.clear();
            loadReviews();
            loadRating();
        }
    }

    /**
     * Holds the reviews shown on screen; the activity sorts this same list in place through
     * getItems. When showFooter is set, a progress row follows the last review.
     */
    class ReviewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final int T_ITEM = 1;
        private final int T_FOOTER = 2;

        /**
         * Format for parsing the ratedOn value; a value that does not parse leaves the date empty
         * in bind.
         */
        private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'hh:mm:ss.SSS");
        private SimpleDateFormat showDateFormat = new SimpleDateFormat("MMM dd, yyyy");

        private LayoutInflater inflater;
        private List<SkinProductReview> items;
        private boolean showFooter = true;

        public ReviewAdapter() {
            inflater = getLayoutInflater();
            items = new ArrayList<>();
            // Stable ids come from review ids; the footer row, past the end of the list, gets -1.
            setHasStableIds(true);
        }

        @Override
        public long getItemId(int position) {
            return position < items.size() ? items.get(position).getId() : -1;
        }

        public List<SkinProductReview> getItems() {
            return items;
        }

        public void setShowFooter(boolean showFooter) {
            this.showFooter = showFooter;
            notifyDataSetChanged();
        }

        public void setItems(List<SkinProductReview> items) {
            // Replaces the list reference, so callers that got the old list from getItems no
            // longer see the adapter's contents.
            this.items = items;
            notifyDataSetChanged();
        }

        public void addItems(List<SkinProductReview> items) {
            this.items.addAll(items);
            notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == T_ITEM)
                return new ReviewHolder(inflater.inflate(R.layout.item_product_review, parent, false));
            else
                return new RecyclerView.ViewHolder(inflater.inflate(R.layout.item_progress, parent, false)) {};
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The footer row has nothing to bind, so only positions inside the list are cast to
            // ReviewHolder.
            if (position < items.size())
                ((ReviewHolder) holder).bind(items.get(position));
        }

        @Override
        public int getItemCount() {
            // For example, 100 reviews with the footer shown give 101 rows, and the last row has
            // the footer view type.
            return items.size() + (showFooter ? 1 : 0);
        }

        @Override
        public int getItemViewType(int position) {
            return position < items.size() ? T_ITEM : T_FOOTER;
        }

        public void clear() {
            items.clear();
            // Shows the footer again so the progress row returns while page 1 reloads.
            showFooter = true;
            notifyDataSetChanged();
        }

        class ReviewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            TextView txTitle, txUserName, txDate, txComment, txHelpfullCount, txUnHelpfulCount, txReported;
            RatingView ratingView;

            public ReviewHolder(View itemView) {
                super(itemView);

                txTitle = (TextView) itemView.findViewById(R.id.itrev_txTitle);
                txUserName = (TextView) itemView.findViewById(R.id.itrev_txUser);
                txDate = (TextView) itemView.findViewById(R.id.itrev_txDate);
                txComment = (TextView) itemView.findViewById(R.id.itrev_txComment);
                txHelpfullCount = (TextView) itemView.findViewById(R.id.itrev_txHelpfulCount);
                txUnHelpfulCount = (TextView) itemView.findViewById(R.id.itrev_txUnHelpfulCount);
                ratingView = (RatingView) itemView.findViewById(R.id.itrev_ratingView);
                txReported = (TextView) itemView.findViewById(R.id.itrev_btReport);

                itemView.findViewById(R.id.itrev_btHelpful).setOnClickListener(this);
                itemView.findViewById(R.id.itrev_btUnHelpful).setOnClickListener(this);
                itemView.findViewById(R.id.itrev_btReport).setOnClickListener(this);
            }

            public void bind(SkinProductReview item) {
                txTitle.setText(item.getTitle());
                txComment.setText(item.getComment());
                txUserName.setText(item.getContributorName());
                txHelpfullCount.setText(NumberFormat.getInstance().format(item.getTotalHelpfulVotes()));
                txUnHelpfulCount.setText(NumberFormat.getInstance().format(item.getTotalUnHelpfulVotes()));
                try {
                    Date date = dateFormat.parse(item.getRatedOn());
                    txDate.setText(showDateFormat.format(date));
                } catch (ParseException e) {
                    txDate.setText("");
                }
                ratingView.setRating(item.getRating());
                // A report can be sent only once per review, so once reported the button is
                // disabled and shown in the muted colour.
                txReported.setEnabled(!item.isReported());
                txReported.setTextColor(ContextCompat.getColor(ctx, item.isReported() ? R.color.manatee : R.color.dark_jungle_green));
            }

            @Override
            public void onClick(View v) {
                // Reads the review at the row's current position, which can differ from its
                // position when bound.
                SkinProductReview review = items.get(getAdapterPosition());

                boolean isHelpful = v.getId() == R.id.itrev_btHelpful;
                boolean isUnHelpful = v.getId() == R.id.itrev_btUnHelpful;
                boolean isReported = v.getId() == R.id.itrev_btReport;

                // Reports and votes are tracked separately. A review takes one report, and only
                // one helpful or unhelpful vote, because both votes share the feedbackSent flag.
                if (isReported) {
                    if (review.isReported()) return;
                    review.setReported(true);
                } else {
                    if (review.isFeedbackSent()) return;
                    review.setFeedbackSent(true);
                }

                // Counts are raised on the local object so the row and the helpful sort reflect
                // the vote without a reload.
                if (isHelpful) review.addHelpfulVote();
                if (isUnHelpful) review.addUnhelpfulVote();

                JSONService.getDefaultInstance().sendReviewFeedback(review.getId(), isHelpful, isUnHelpful, isReported);
                notifyItemChanged(getAdapterPosition());

                // Re-sorting keeps the list in order after a vote, since a new helpful vote can
                // move the review up when sorting by helpfulness.
                sortItems(items);
                notifyDataSetChanged();

                showThanksDialog();
            }
        }
    }
}
