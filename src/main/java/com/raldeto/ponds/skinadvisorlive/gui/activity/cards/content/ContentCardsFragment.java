/*
 * Shows the content cards as a paged, vertically scrolling list whose items cycle through three
 * card layouts. Creating the view loads the first page synchronously. When no active cards exist
 * yet, it instead shows a progress bar until a CONTENT_CARDS sync broadcast arrives. Scrolling
 * near the end loads the next page on a background thread and appends it on the UI thread. The
 * page counter, the loading flag and a load generation are shared between these paths, so a full
 * reload discards any page load still in flight. Scroll and visibility changes report each fully
 * visible card once to analytics, and favourite events from the event bus update and reorder the
 * list.
 */
package com.raldeto.ponds.skinadvisorlive.gui.activity.cards.content;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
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
import com.raldeto.ponds.skinadvisorlive.data.model.event.ContentCardFavouritedEvent;
import com.raldeto.ponds.skinadvisorlive.gui.UiUtils;
import com.raldeto.ponds.skinadvisorlive.gui.activity.cards.CardsActivity;
import com.raldeto.ponds.skinadvisorlive.gui.dialogs.MSAShareDialog;
import com.raldeto.ponds.skinadvisorlive.gui.views.FontTextView;
import com.raldeto.ponds.skinadvisorlive.utils.ImageUtils;
import com.raldeto.ponds.skinadvisorlive.utils.OnOneOffClickListener;
import com.raldeto.ponds.skinadvisorlive.utils.Utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jp.wasabeef.recyclerview.animators.FadeInUpAnimator;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class ContentCardsFragment extends Fragment {

    private CardsActivity ctx;
    private View view;

    private LinearLayoutManager layoutManager;

    private ContentAdapter adapter;
    private DataManager dataManager;
    private View progressBar;

    /**
     * Index of the next page to fetch. A value of -1 marks that the last page has been reached and
     * stops scroll-triggered loads until loadContentCards resets it to 0.
     */
    private int page = 0;
    /**
     * Page size; a page that returns fewer cards than this is treated as the last one.
     */
    private final long CARDS_PER_PAGE = 5;

    private RecyclerView rvCards;
    /**
     * Distance in pixels from the end of the list at which the next page starts loading, set from
     * 250dp in onCreateView.
     */
    private int marginToLoadMore;
    /**
     * Ids of cards already reported as displayed. It is created once with the view, so each card
     * is reported at most once while this fragment keeps its view.
     */
    private Set<Integer> viewedCards;

    private RecyclerView.OnScrollListener scrollChangeListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView v, int dx, int dy) {
            // Loads more when the visible bottom is within marginToLoadMore of the total scroll
            // range. Example: range 5000px, margin 750px (250dp at density 3), extent 1800px and
            // offset 2500px give 4300 >= 4250, so the next page is requested. The child count
            // check skips an empty list.
            if (page != -1 && v.getChildCount() > 0 && v.computeVerticalScrollOffset() + v.computeVerticalScrollExtent() >=
                    v.computeVerticalScrollRange() - marginToLoadMore) {
                loadNextPage();
            }

            // Runs on every scroll, even when no page is requested, so newly revealed cards get
            // reported.
            updateAnalyticsCards();
        }
    };

    /**
     * Set while a background page load is pending, so repeated scroll events do not start parallel
     * loads of the same page.
     */
    private boolean loading = false;
    /**
     * Bumped by each full reload. A background page load that finishes under an older value drops
     * its result instead of appending stale cards.
     */
    private int loadGeneration = 0;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ctx = (CardsActivity) getActivity();
        // Starts hidden, so updateAnalyticsCards reports nothing until the hint is set to true
        // from outside.
        setUserVisibleHint(false);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The view is built only once and reused on later calls. The receiver and event bus
        // registrations below therefore also happen once, matched by the unregistrations in
        // onDestroy.
        if (view == null) {
            viewedCards = new HashSet<>();

            marginToLoadMore = (int) Utils.convertDpToPixel(250, ctx);
            view = inflater.inflate(R.layout.fragment_content_cards, container, false);


            rvCards = view.findViewById(R.id.fcont_rvList);

            layoutManager = new LinearLayoutManager(ctx);
            rvCards.setLayoutManager(layoutManager);
            rvCards.setItemAnimator(new FadeInUpAnimator());
            rvCards.addOnScrollListener(scrollChangeListener);


            UiUtils.addOverscrollBounceEffect(rvCards);

            adapter = new ContentAdapter(inflater);
            rvCards.setAdapter(adapter);


            dataManager = DataManager.getInstance(ctx);

            progressBar = view.findViewById(R.id.fcont_pb);

            EventBus.getDefault().register(this);


            // Without active cards the list waits behind the progress bar; loadContentCards, run
            // later by the sync broadcast, hides the bar.
            if (!dataManager.hasActiveContentCards()) {
                progressBar.setVisibility(View.VISIBLE);
                rvCards.setVisibility(View.GONE);
            } else {
                loadContentCards();
            }


            ctx.registerReceiver(receiverSync, new IntentFilter("com.raldeto.ponds.DATA_SYNCED"));
        }

        return view;
    }

    private BroadcastReceiver receiverSync = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only syncs of type CONTENT_CARDS reload the list; other types are ignored. The
            // activity's onboarding is refreshed one second after the reload.
            if (intent.hasExtra("type") && intent.getStringExtra("type").equals("CONTENT_CARDS")) {
                loadContentCards();

                rvCards.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ctx.refreshOnboarding();
                    }
                }, 1000);
            }
        }
    };

    /**
     * Full reload: fetches page 0 synchronously on the calling thread, replaces the adapter
     * contents and leaves page at 1 for the next scroll-triggered load. Incrementing
     * loadGeneration here invalidates any page load already running. Does nothing before the view
     * exists.
     */
    public void loadContentCards() {
        if (view != null) {
            progressBar.setVisibility(View.GONE);
            page = 0;
            loadGeneration++;
            List<ContentCard> contentCards = dataManager.getContentCards(CARDS_PER_PAGE, page);
            page++;

            adapter.setItems(contentCards);

            // An empty result hides the list instead of showing an empty RecyclerView.
            if (adapter.getItemCount() > 0) {
                rvCards.setVisibility(View.VISIBLE);
            } else {
                rvCards.setVisibility(View.GONE);
            }

            // A card passed as JSON under showContentCard is opened in its detail screen. The key
            // is removed so later reloads do not open it again.
            Bundle arguments = getArguments();
            if (arguments != null && arguments.containsKey("showContentCard")) {
                ContentCard contentCard = new Gson().fromJson(arguments.getString("showContentCard"), ContentCard.class);
                arguments.remove("showContentCard");
                BaseContentDetailActivity.open(ctx, contentCard, true);
            }
        }
    }

    /**
     * Fetches the next page off the UI thread, then appends it on the UI thread, where page,
     * loading and the adapter are touched. The generation and page are captured before the thread
     * starts, so the result is matched to the state that requested it.
     */
    public void loadNextPage() {
        if (!loading) {
            loading = true;
            final int generation = loadGeneration;
            final int requestedPage = page;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final List<ContentCard> contentCards = dataManager.getContentCards
                            (CARDS_PER_PAGE, requestedPage);

                    ctx.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A full reload happened meanwhile and the result belongs to the old
                            // list, so only the flag is cleared.
                            if (generation != loadGeneration) {
                                loading = false;
                                return;
                            }
                            adapter.addItems(contentCards);

                            // A short page means there is nothing more to load
                            if (contentCards.size() == CARDS_PER_PAGE) {
                                page++;
                            } else {
                                // Example: with 5 cards per page, a fetch returning 3 sets page to
                                // -1, and onScrolled then stops calling loadNextPage.
                                page = -1;
                            }

                            loading = false;
                        }
                    });


                }

            }).start();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request 101 with RESULT_OK carries the discarded card as JSON under discartedCard. Its
        // removal is delayed 400 ms. If the list is then empty, it is hidden after another 400 ms.
        // Malformed JSON is logged and ignored.
        if (requestCode == 101 && resultCode == Activity.RESULT_OK) {
            try {
                final ContentCard contentCard = new Gson().fromJson(data.getStringExtra("discartedCard"), ContentCard.class);
                rvCards.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        adapter.removeItem(contentCard);

                        if (adapter.getItemCount() == 0) {
                            rvCards.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    rvCards.setVisibility(View.GONE);
                                }
                            }, 400);
                        }
                    }
                }, 400);
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser) {
            updateAnalyticsCards();
        }
    }

    private void updateAnalyticsCards() {
        // Reports nothing before the view exists or while the fragment is not marked visible to
        // the user.
        if (layoutManager != null && getUserVisibleHint()) {
            int first = layoutManager.findFirstCompletelyVisibleItemPosition();
            int last = layoutManager.findLastCompletelyVisibleItemPosition();

            // The layout manager returns -1 when no item is completely visible, for example on an
            // empty list.
            if (first != -1 && last != -1) {
                for (int i = first; i <= last; i++) {
                    // An exception for one position is logged, and the loop continues with the
                    // next one.
                    try {
                        ContentCard item = adapter.getItem(i);

                        if (!viewedCards.contains(item.getId())) {
                            viewedCards.add(item.getId());
                            AnalyticsManager.registerEventContentCardDisplayed(item.getId());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    @Subscribe
    public void onContentCardFavourited(ContentCardFavouritedEvent event) {
        if (adapter != null) {
            // The adapter finds the card with equals, so an event for a card not in the list
            // changes nothing.
            adapter.updateItem(event.getContentCard());
        }
    }

    @Override
    public void onDestroy() {
        try {
            // unregisterReceiver throws when the receiver was never registered, which is the case
            // if onCreateView never ran; the exception is logged.
            ctx.unregisterReceiver(receiverSync);
        } catch (Exception e) {
            e.printStackTrace();
        }


        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Backs the list with a single list of cards and picks a layout by position. Positions 0 and 2
     * of every group of four use the left and right layouts, and positions 1 and 3 use the small
     * layout.
     */
    class ContentAdapter extends RecyclerView.Adapter<ContentAdapter.ContentHolder> {

        private LayoutInflater layoutInflater;
        private ImageUtils imageUtils;

        private List<ContentCard> items;

        private final int T_LEFT = 0;
        private final int T_RIGHT = 2;

        private int colorBgText;

        public ContentAdapter(LayoutInflater layoutInflater) {
            this.layoutInflater = layoutInflater;
            imageUtils = ImageUtils.getInstance();
            items = new ArrayList<>();
            colorBgText = ContextCompat.getColor(ctx, R.color.dark_jungle_green);
        }

        /**
         * Keeps the given list itself as the backing list, so later addItems calls append to it.
         */
        public void setItems(List<ContentCard> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        /**
         * Notifies only the appended range, so the item animator animates just the new cards.
         * Example: 5 items plus 5 new ones give notifyItemRangeInserted(5, 5).
         */
        public void addItems(List<ContentCard> items) {
            int oldCount = this.items.size();
            this.items.addAll(items);
            notifyItemRangeInserted(oldCount, items.size());
        }

        public ContentCard getItem(int position) {
            return this.items.get(position);
        }

        @Override
        public ContentHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            ContentHolder holder;

            switch (viewType) {
                case T_LEFT:
                    holder = new LeftContentHolder(layoutInflater.inflate(R.layout
                            .item_content_card1, parent, false));
                    break;
                case T_RIGHT:
                    holder = new RightContentHolder(layoutInflater.inflate(R.layout
                            .item_content_card3, parent, false));
                    break;
                default:
                    holder = new SmallContentHolder(layoutInflater.inflate(R.layout
                            .item_content_card2, parent, false));
                    break;
            }

            return holder;
        }

        @Override
        public void onBindViewHolder(ContentHolder holder, int position) {
            holder.bind(items.get(position));
        }

        @Override
        public int getItemViewType(int position) {
            // Example: positions 0 to 5 give types 0, 1, 2, 3, 0, 1, which onCreateViewHolder maps
            // to left, small, right, small, left, small.
            return position % 4;
        }

        @Override
        public int getItemCount() {
            return this.items.size();
        }

        /**
         * Replaces the stored card with the incoming instance at the same position and rebinds it.
         * A card that is now a favourite is also moved to the top; unfavouriting leaves the card
         * in place.
         */
        public void updateItem(ContentCard contentCard) {
            int pos = items.indexOf(contentCard);
            if (pos != -1) {
                items.remove(pos);
                items.add(pos, contentCard);
                notifyItemChanged(pos);

                if (contentCard.isFavourite()) {
                    moveToTop(contentCard);
                }
            }
        }

        /**
         * Moves the card to position 0 with a move notification and scrolls the list up so the
         * card is seen.
         */
        private void moveToTop(ContentCard contentCard) {
            int pos = items.indexOf(contentCard);
            if (pos != -1) {
                items.remove(pos);
                items.add(0, contentCard);
                notifyItemMoved(pos, 0);
                rvCards.smoothScrollToPosition(0);
            }
        }

        /**
         * Cards are matched with equals; an unknown card is ignored.
         */
        public void removeItem(ContentCard contentCard) {
            int pos = items.indexOf(contentCard);
            if (pos != -1) {
                items.remove(pos);
                notifyItemRemoved(pos);
            }
        }

        /**
         * Base holder shared by the three layouts. Subclasses choose the cover image and
         * placeholder, and all of them wire the same favourite, share and open actions.
         */
        abstract class ContentHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            View itemView;
            FontTextView txTitle;
            TextView txType, txDuration;

            ImageView imCover;
            ImageView icType, icFav, imGradient;
            View icPending;

            ContentCard item;

            /**
             * Scrolls the tapped card into view first, then logs the click and opens the detail
             * screen, passing the cover and gradient views. After that, resetDelayed is called
             * with 1000 ms, and the pending indicator is hidden one second later.
             */
            private final OnOneOffClickListener onItemClickListener = new OnOneOffClickListener() {
                @Override
                public void onOneClick(final View view) {
                    UiUtils.focusViewInScroll(rvCards, itemView, new Runnable() {
                        @Override
                        public void run() {
                            AnalyticsManager.registerEventContentCardClicked(item.getId());
                            BaseContentDetailActivity.open(ctx, item, getCoverImage(), imCover, imGradient, false);

                            resetDelayed(view, 1000);

                            view.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    icPending.setVisibility(View.GONE);
                                }
                            }, 1000);
                        }
                    });


                }
            };

            private final OnOneOffClickListener onShareClickListener = new OnOneOffClickListener() {
                @Override
                public void onOneClick(View view) {
                    // The share link is the configured base URL plus the card id, with the culture
                    // code appended when a culture is stored. Example: id 42 and culture code
                    // en-GB give the base followed by 42/en-GB.
                    String url = getString(R.string.url_share_content_cards) + item.getId();

                    Culture culture = Prefs.getCulture();
                    if (culture != null) {
                        url += "/" + culture.getCultureCode();
                    }

                    MSAShareDialog.show(ctx, url, true);

                    AnalyticsManager.registerEventContentCardShared(item.getId());
                }
            };

            public ContentHolder(View itemView) {
                super(itemView);
                this.itemView = itemView;

                txTitle = this.itemView.findViewById(R.id.itcont_txTitle);
                txType = this.itemView.findViewById(R.id.itcont_txType);
                txDuration = this.itemView.findViewById(R.id.itcont_txDuration);
                imCover = this.itemView.findViewById(R.id.itcont_imCover);
                icType = this.itemView.findViewById(R.id.itcont_icType);
                icFav = this.itemView.findViewById(R.id.itcont_btFav);
                imGradient = this.itemView.findViewById(R.id.itcont_imGradient);
                icPending = this.itemView.findViewById(R.id.itcont_icPending);

                icFav.setOnClickListener(this);
                this.itemView.findViewById(R.id.itcont_layMain).setOnClickListener(onItemClickListener);
                this.itemView.findViewById(R.id.itcont_btShare).setOnClickListener(onShareClickListener);
            }

            /**
             * Only the Video template gets a type icon; other templates clear it with a
             * transparent colour. The pending marker shows for cards the data manager has not
             * recorded as read.
             */
            public void bind(ContentCard item) {
                this.item = item;

                txTitle.setText(Utils.trimTrailingWhitespace(Html.fromHtml(item.getHeaderline())));
                txType.setText(item.getPillar().getName());

                if (item.getTemplate().equals("Video")) {
                    icType.setImageResource(R.drawable.ic_video);
                } else {
                    icType.setImageResource(R.color.transparent);
                }

                icFav.setImageResource(item.isFavourite() ? R.drawable.ic_heart_filled :
                        R.drawable.ic_heart_open);

                imageUtils.displayImage(imCover, getCoverImage());

                icPending.setVisibility(dataManager.isContentCardRead(item.getId()) ? View.GONE : View.VISIBLE);
            }

            abstract String getCoverImage();

            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.itcont_btFav:
                        // Toggles and saves the favourite flag and updates the heart at once. Only
                        // a card that becomes a favourite is logged and moved to the top.
                        item.setFavourite(!item.isFavourite());
                        dataManager.saveContentCardFavourite(item);
                        icFav.setImageResource(item.isFavourite() ? R.drawable.ic_heart_filled :
                                R.drawable.ic_heart_open);
                        if (item.isFavourite()) {
                            AnalyticsManager.registerEventContentCardLiked(item.getId());
                            moveToTop(item);
                        }

                        break;
                }
            }
        }

        class LeftContentHolder extends ContentHolder {

            public LeftContentHolder(View itemView) {
                super(itemView);
            }

            @Override
            public void bind(ContentCard item) {
                // The placeholder is set before super.bind requests the cover image. The left and
                // right holders both use the odd placeholder and the odd image.
                imCover.setImageResource(R.drawable.placeholder_content_odd);
                super.bind(item);
            }

            @Override
            String getCoverImage() {
                return item.getOddImage();
            }
        }

        class RightContentHolder extends ContentHolder {

            public RightContentHolder(View itemView) {
                super(itemView);
            }

            @Override
            public void bind(ContentCard item) {
                imCover.setImageResource(R.drawable.placeholder_content_odd);
                super.bind(item);
            }

            @Override
            String getCoverImage() {
                return item.getOddImage();
            }
        }

        class SmallContentHolder extends ContentHolder {

            public SmallContentHolder(View itemView) {
                super(itemView);
            }

            @Override
            public void bind(ContentCard item) {
                imCover.setImageResource(R.drawable.placeholder_content_even);
                super.bind(item);
                // Overwrites the title set by super.bind with the raw headline in upper case on a
                // coloured background, without the HTML parsing used there.
                txTitle.setTextWithBackground(item.getHeaderline().toUpperCase(), R.color.dark_jungle_green);
            }

            @Override
            String getCoverImage() {
                return item.getEvenImage();
            }
        }
    }

    /**
     * Returns false before the view and adapter exist.
     */
    public boolean hasCards() {
        return adapter != null && adapter.getItemCount() > 0;
    }
}
