/*
 * Shows insight cards for the past week in a RecyclerView inside a NestedScrollView, with a
 * date-range header and an empty-state layout when there are no cards. The root view is built once
 * and then reused. Building it fills the header, loads the cards, and registers a receiver that
 * reloads the cards on each data-synced broadcast. That receiver is unregistered in onDestroy.
 * When the page becomes visible, each card type on screen is reported to analytics once. Tapping a
 * card opens a detail activity with shared-element transitions after three days of data; before
 * that, a popup says how many days remain.
 */
package com.raldeto.ponds.skinadvisorlive.gui.activity.cards.insight;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.util.Pair;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.raldeto.ponds.skinadvisorlive.R;
import com.raldeto.ponds.skinadvisorlive.data.AnalyticsManager;
import com.raldeto.ponds.skinadvisorlive.data.DataManager;
import com.raldeto.ponds.skinadvisorlive.data.StringsManager;
import com.raldeto.ponds.skinadvisorlive.data.model.insightcards.InsightCard;
import com.raldeto.ponds.skinadvisorlive.gui.UiUtils;
import com.raldeto.ponds.skinadvisorlive.gui.dialogs.DialogPopupMessage;
import com.raldeto.ponds.skinadvisorlive.gui.views.FontTextView;
import com.raldeto.ponds.skinadvisorlive.utils.ImageUtils;
import com.raldeto.ponds.skinadvisorlive.utils.OnOneOffClickListener;
import com.raldeto.ponds.skinadvisorlive.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class InsightListFragment extends Fragment {

    private FragmentActivity ctx;
    private View view;

    /**
     * Holds the card types already reported as displayed. Each type is reported at most once per
     * view, so two cards of the same type count once.
     */
    private Set<String> viewedCards;
    private NestedScrollView scrollView;
    private LinearLayoutManager layoutManager;
    private RecyclerView rvCards;
    private InsightAdapter adapter;
    private TextView txDay;

    private DataManager dataManager;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter constructor and the receiver registration in onCreateView both use this
        // activity, so it must be set before the view is built.
        ctx = getActivity();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Keeps the first inflated view, so the later setup runs only once: cards load once and
        // the receiver is registered once.
        if (view == null) {
            viewedCards = new HashSet<>();
            view = inflater.inflate(R.layout.fragment_insight_cards, container, false);
            scrollView = view.findViewById(R.id.fins_scroll);
            UiUtils.addOverscrollBounceEffect(scrollView);
            txDay = view.findViewById(R.id.fins_txDay);
            rvCards = view.findViewById(R.id.fins_rvList);

            layoutManager = new LinearLayoutManager(ctx);
            // Auto-measure lets the RecyclerView take its full content height inside the scroll
            // view. Disabling nested scrolling below leaves all scrolling to the outer
            // NestedScrollView.
            layoutManager.setAutoMeasureEnabled(true);
            rvCards.setLayoutManager(layoutManager);
            rvCards.setItemAnimator(new DefaultItemAnimator());
            rvCards.setNestedScrollingEnabled(false);

            adapter = new InsightAdapter(inflater);
            rvCards.setAdapter(adapter);

            dataManager = DataManager.getInstance(ctx);
            // Both loaders use txDay, rvCards and adapter, so they must run after those are
            // assigned above.
            loadDate();
            loadCards();
            ctx.registerReceiver(receiverSync, new IntentFilter("com.raldeto.ponds.DATA_SYNCED"));
        }
        return view;
    }

    /**
     * Does nothing until the view exists, because adapter is null before then. It empties the
     * adapter and notifies first, so addItems then inserts the fresh list starting at position 0.
     */
    public void loadCards() {
        if (adapter != null) {
            adapter.cards.clear();
            adapter.notifyDataSetChanged();
            List<InsightCard> cards = new ArrayList<>();
            cards.addAll(dataManager.getInsightCards());
            adapter.addItems(cards);
            // Swaps the list and header for the no-data layout when DataManager returned no cards,
            // and swaps them back when it did.
            if (adapter.cards.size() == 0) {
                rvCards.setVisibility(View.GONE);
                txDay.setVisibility(View.GONE);
                view.findViewById(R.id.fins_layNoData).setVisibility(View.VISIBLE);
            } else {
                rvCards.setVisibility(View.VISIBLE);
                txDay.setVisibility(View.VISIBLE);
                view.findViewById(R.id.fins_layNoData).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns false before onCreateView has built the adapter.
     */
    public boolean hasCards() {
        return adapter != null && adapter.getItemCount() > 0;
    }

    /**
     * Builds the range "from X to Y" in the format "d MMM yyyy". X is seven days before today;
     * adding 6 then moves to yesterday. So the range covers the seven days before today, not today
     * itself.
     */
    private void loadDate() {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, -7);
        SimpleDateFormat dateFormat = new SimpleDateFormat("d MMM yyyy");

        String date = StringsManager.getString(R.string.from) + " " + dateFormat.format(cal.getTime());

        cal.add(Calendar.DATE, 6);
        date += " " + StringsManager.getString(R.string.to) + " " + dateFormat.format(cal.getTime());

        txDay.setText(date);
    }

    /**
     * Can be called before the view exists. In that case layoutManager is still null and nothing
     * is reported.
     */
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            updateAnalyticsCards();
        }
    }

    private void updateAnalyticsCards() {
        if (layoutManager != null) {
            int first = layoutManager.findFirstVisibleItemPosition();
            int last = layoutManager.findLastVisibleItemPosition();
            // NO_POSITION means there are no laid-out items, for example on an empty list, so the
            // loop is skipped.
            if (first != RecyclerView.NO_POSITION && last != RecyclerView.NO_POSITION) {
                for (int i = first; i <= last; i++) {
                    // Each position is guarded separately, so a failure on one item skips only
                    // that item and the rest are still reported.
                    try {
                        InsightCard item = adapter.getItem(i);
                        if (!viewedCards.contains(item.getType())) {
                            viewedCards.add(item.getType());
                            AnalyticsManager.registerEventInsightCardDisplayed(item.getType());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Each sync broadcast rebuilds the whole card list from DataManager, and the try keeps a
     * failed reload from propagating out of onReceive.
     */
    private BroadcastReceiver receiverSync = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                loadCards();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    public void onDestroy() {
        try {
            // If onCreateView never ran, the receiver was never registered; unregisterReceiver
            // then throws IllegalArgumentException, which this catch absorbs.
            ctx.unregisterReceiver(receiverSync);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    class InsightAdapter extends RecyclerView.Adapter<InsightAdapter.BaseViewHolder> {

        private int colorAccent;
        private List<InsightCard> cards;
        private ImageUtils imageUtils;
        private LayoutInflater inflater;

        public InsightAdapter(LayoutInflater inflater) {
            this.inflater = inflater;
            imageUtils = ImageUtils.getInstance();
            cards = new ArrayList<>();
            colorAccent = Utils.getColorTheme(ctx, R.attr.colorAccent);
        }

        /**
         * New items are appended after the existing ones. For example, with 4 cards present,
         * adding 3 notifies an inserted range starting at 4 with count 3.
         */
        public void addItems(List<InsightCard> items) {
            final int pos = cards.size();
            cards.addAll(items);
            postNotifyItemRangeInserted(pos, items.size());
        }

        public void postNotifyItemRangeInserted(final int pos, final int count) {
            // Retry later while the RecyclerView is in a layout pass
            if (rvCards.isComputingLayout()) {
                // The retry calls this same method again, so it keeps rescheduling every 500 ms
                // until no layout pass is running. Position and count are fixed at the first call.
                rvCards.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        postNotifyItemRangeInserted(pos, count);
                    }
                }, 500);
            } else {
                notifyItemRangeInserted(pos, count);
            }
        }

        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new BaseViewHolder(inflater.inflate(R.layout.item_card_insight, parent, false));
        }

        @Override
        public void onBindViewHolder(BaseViewHolder holder, int position) {
            // Binding reads the card at this position from the adapter's own list, which loadCards
            // refills.
            holder.bind(cards.get(position));
        }

        public InsightCard getItem(int position) {
            return cards.get(position);
        }

        @Override
        public int getItemCount() {
            return cards.size();
        }

        class BaseViewHolder extends RecyclerView.ViewHolder {

            ImageView imTask;
            FontTextView txTitle;
            FontTextView txSubtitle;
            TextView txType;
            /**
             * Holds the card last bound to this holder; openCard reads it when the item is tapped.
             */
            InsightCard card;

            public BaseViewHolder(View itemView) {
                super(itemView);

                imTask = itemView.findViewById(R.id.ittask_imCover);
                txTitle = itemView.findViewById(R.id.ittask_txTitle);
                txSubtitle = itemView.findViewById(R.id.ittask_txSubtitle);
                txType = itemView.findViewById(R.id.ittask_txType);
                View btItem = itemView.findViewById(R.id.ittask_btItem);
                btItem.setOnClickListener(onItemClicked);
            }

            /**
             * Passes itself to openCard, which calls resetDelayed on it with 1000 ms after
             * starting the activity or showing the popup.
             */
            OnOneOffClickListener onItemClicked = new OnOneOffClickListener() {
                @Override
                public void onOneClick(View v) {
                    openCard(this);
                }
            };

            public void bind(InsightCard card) {
                this.card = card;
                // The title is uppercased before HTML parsing, so any markup tags are uppercased
                // too; HTML tag names are case-insensitive.
                txTitle.setText(Html.fromHtml(card.getTitle().toUpperCase()));
                txSubtitle.setText(Html.fromHtml(card.getSubtitle()));
                imageUtils.displayImage(imTask, card.getImage());
                String text;
                // The three known type strings map to uppercased localized labels; any other type
                // leaves the label empty. The SII label is parsed as HTML.
                switch (card.getType()) {
                    case "Environment":
                        text = StringsManager.getAsString(R.string.environment);
                        txType.setText(text != null ? text.toUpperCase() : "");
                        break;
                    case "SII":
                        txType.setText(Html.fromHtml(StringsManager.getAsString(R.string.sii_interior).toUpperCase()));
                        break;
                    case "Lifestyle":
                        text = StringsManager.getAsString(R.string.lifestyle);
                        txType.setText(text != null ? text.toUpperCase() : "");
                        break;
                    default:
                        txType.setText("");
                        break;
                }

            }

            public void openCard(final OnOneOffClickListener onOneOffClickListener) {
                AnalyticsManager.registerEventInsightCardClicked(card.getType());

                // Data days is the larger of the days in program and the smaller of the two
                // oldest-data ages. For example, skin index age 2, environment age 5 and 1 program
                // day give max(1, min(2, 5)) = 2. Since 2 is below 3, the popup shows 1 day
                // remaining.
                int minData = Math.min(dataManager.getOldestSkinIndexAge(), dataManager.getOldestEnvironmentAge());
                int daysOfData = Math.max(dataManager.getUserInfo().getDaysOfProgram(), minData);
                if (daysOfData >= 3) {
                    // Scrolls the tapped item into view first; the runnable then starts the detail
                    // activity.
                    UiUtils.focusViewInScroll(scrollView, itemView, new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(ctx, DetailInsightActivity.class);
                            Gson gson = new Gson();
                            // The whole card is passed as JSON under the "insightCard" extra for
                            // DetailInsightActivity.
                            intent.putExtra("insightCard", gson.toJson(card));
                            Pair<View, String> p1 = Pair.create((View) imTask, "Cover");
                            Pair<View, String> p2 = Pair.create((View) txTitle, "Title");
                            // The bottom bar is looked up in the host activity, not in the card
                            // item, and shares the transition with the cover image and title.
                            Pair<View, String> p3 = Pair.create(ctx.findViewById(R.id.bbar_layout), "BottomBar");
                            ActivityOptionsCompat optionsCompat = ActivityOptionsCompat.makeSceneTransitionAnimation(ctx, p1, p2, p3);
                            ActivityCompat.startActivity(ctx, intent, optionsCompat.toBundle());
                            if (onOneOffClickListener != null) {
                                onOneOffClickListener.resetDelayed(view, 1000);
                            }
                        }
                    });
                } else {
                    // Ranges from 1 to 3 when data days is between 0 and 2, and is used both as
                    // the plural count and as its format argument.
                    int daysRemaining = 3 - daysOfData;
                    DialogPopupMessage.show(ctx, StringsManager.getAsString(R.string.lifecards_not_available_yet,
                            StringsManager.getInstance().getPlural(R.string.q_days, daysRemaining, daysRemaining)));
                    if (onOneOffClickListener != null) {
                        onOneOffClickListener.resetDelayed(view, 1000);
                    }
                }

            }

        }
    }
}
