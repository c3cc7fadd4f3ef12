/*
 * Debug screen that fetches the content card list from the server and keeps only the cards with a
 * translation for the current culture, or every card when no culture is set. Each card is shown
 * with a status icon that compares it with its copy in the local database. Tapping a row downloads
 * that card's translation, stores it under the card's id as active, and sends a sync broadcast.
 * Filtering and translation lookup run on worker threads and hand their results back to the UI
 * thread. The adapter's cardsDownloading list stops a second download of the same card and drives
 * each row's progress spinner.
 */
package com.raldeto.ponds.skinadvisorlive.gui.activity.debug;

import android.content.Intent;
import android.support.annotation.Nullable;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.raldeto.ponds.skinadvisorlive.R;
import com.raldeto.ponds.skinadvisorlive.data.AnalyticsManager;
import com.raldeto.ponds.skinadvisorlive.data.DBAdapter;
import com.raldeto.ponds.skinadvisorlive.data.Prefs;
import com.raldeto.ponds.skinadvisorlive.data.StringsManager;
import com.raldeto.ponds.skinadvisorlive.data.api.JSONService;
import com.raldeto.ponds.skinadvisorlive.data.model.Culture;
import com.raldeto.ponds.skinadvisorlive.data.model.contentcards.ContentCard;
import com.raldeto.ponds.skinadvisorlive.data.model.contentcards.ContentCardTranslation;
import com.raldeto.ponds.skinadvisorlive.gui.activity.common.BaseToolbarActivity;
import com.raldeto.ponds.skinadvisorlive.gui.dialogs.AlertFactory;
import com.raldeto.ponds.skinadvisorlive.gui.views.TintImageView;
import com.raldeto.ponds.skinadvisorlive.utils.ImageUtils;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class ContentCardsDownloaderActivity extends BaseToolbarActivity {

    private RecyclerView rvCards;
    /**
     * Stays null if the DAO cannot be obtained; getContentCardStatus then reports every card as 0,
     * not stored.
     */
    private Dao<ContentCard, Integer> daoCards;
    private ImageUtils imageUtils;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_debug_list;
    }

    @Nullable
    @Override
    public String getScreenTitle() {
        return "Manage Content Cards";
    }

    @Override
    public void afterCreate() {
        super.afterCreate();

        imageUtils = ImageUtils.getInstance();

        try {
            // A failure here is only printed and the screen keeps loading, just without database
            // status.
            daoCards = DBAdapter.getInstance().getDao(ContentCard.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        rvCards = (RecyclerView) findViewById(R.id.dlist_rvList);
        rvCards.setLayoutManager(new LinearLayoutManager(ctx));
        rvCards.setItemAnimator(new DefaultItemAnimator());

        // A null list is routed to onError, so the user sees the connection alert. The progress
        // bar is hidden only once filterCards finishes, so after an error it stays visible.
        JSONService.getDefaultInstance().getContentCards(new JSONService.DataListener<List<ContentCard>>() {
            @Override
            public void onResponse(List<ContentCard> data) {
                if (data != null) {
                    filterCards(data);
                } else
                    onError(0, null);
            }

            @Override
            public void onError(int code, String message) {
                AlertFactory.showMessage(ctx, R.string.error_connection);
            }
        });
    }

    /**
     * Runs on a new thread and changes the passed cards in place: each card kept takes the title
     * of its first translation whose culture equals the current one. Cards with null translations
     * or no matching translation are dropped. For example, 3 server cards where only one has a
     * matching translation give a list of 1. With no culture set, every card is kept with its own
     * title.
     */
    private void filterCards(final List<ContentCard> data) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<ContentCard> cards = new ArrayList<>();
                Culture culture = Prefs.getCulture();
                if (culture != null)
                    for (ContentCard card : data) {
                        if (card.getTranslations() != null)
                            for (ContentCardTranslation translation : card.getTranslations()) {
                                if (translation.getCulture() != null && translation.getCulture().equals(culture)) {
                                    card.setTitle(translation.getTitle());
                                    cards.add(card);
                                    // Stops at the first match, so a card with several matching
                                    // translations is added only once.
                                    break;
                                }
                            }
                    }
                else
                    cards.addAll(data);
                // The adapter and progress bar are views, so they are only touched from the UI
                // thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        findViewById(R.id.dlist_progressBar).setVisibility(View.GONE);
                        rvCards.setAdapter(new CardsAdapter(cards));
                    }
                });
            }
        }).start();
    }

    /**
     * Tells broadcast receivers that content cards changed; the "type" extra says which kind of
     * data was synced.
     */
    private void broadcastCardDownloaded() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.raldeto.ponds.DATA_SYNCED");
        broadcastIntent.putExtra("type", "CONTENT_CARDS");
        sendBroadcast(broadcastIntent);
    }

    /**
     * Returns 0 when the card is not stored, when daoCards is null or when the query throws.
     * Returns 1 when it is stored but inactive, or when its lastUpdate differs from the server's.
     * Returns 2 when it is stored, active and has the same lastUpdate.
     */
    private int getContentCardStatus(ContentCard card) {
        if (daoCards != null)
            try {
                ContentCard dbCard = daoCards.queryForId(card.getId());
                if (dbCard != null)
                    if (dbCard.isActive() && card.getLastUpdate().equals(dbCard.getLastUpdate()))
                        return 2;
                    else
                        return 1;
            } catch (SQLException e) {
                e.printStackTrace();
            }
        return 0;
    }


    private class CardsAdapter extends RecyclerView.Adapter<CardsAdapter.CardHolder> {
        private final LayoutInflater inflater;
        private List<ContentCard> cards;
        private int colorExist, colorNotExists;
        /**
         * Ids of cards whose download is running. It is read and changed only on the UI thread
         * (bind, onClick, finishCardDownload), so a recycled row still shows its spinner.
         */
        private List<Integer> cardsDownloading = new ArrayList<>();
        private SimpleDateFormat dateFormat;

        public CardsAdapter(List<ContentCard> cards) {
            this.cards = cards;
            this.colorExist = getResources().getColor(R.color.green_success);
            this.colorNotExists = getResources().getColor(R.color.manatee);
            inflater = getLayoutInflater();
            // Formats with the device's default locale, so month names follow the device language.
            dateFormat = new SimpleDateFormat("dd MMM yyyy - HH:mm");
        }

        @Override
        public CardHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new CardHolder(inflater.inflate(R.layout.item_content_card_download, parent, false));
        }

        @Override
        public void onBindViewHolder(CardHolder holder, int position) {
            holder.bind(cards.get(position));
        }

        @Override
        public int getItemCount() {
            return cards.size();
        }

        class CardHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            TextView txTitle, txUpdated;
            View pbDownloading;
            TintImageView imStatus;
            private ContentCard card;

            public CardHolder(View itemView) {
                super(itemView);
                txTitle = (TextView) itemView.findViewById(R.id.itcard_txTitle);
                txUpdated = (TextView) itemView.findViewById(R.id.itcard_txUpdate);
                pbDownloading = itemView.findViewById(R.id.itcard_pbDownload);
                imStatus = (TintImageView) itemView.findViewById(R.id.itcard_icStatus);
                itemView.findViewById(R.id.itcard_btDownload).setOnClickListener(this);
            }

            public void bind(ContentCard card) {
                this.card = card;
                txTitle.setText(card.getTitle());
                txUpdated.setText(dateFormat.format(card.getLastUpdateDate()));
                // While a download runs, the spinner replaces the status icon, whatever the
                // database holds.
                if (cardsDownloading.contains(card.getId())) {
                    imStatus.setVisibility(View.GONE);
                    pbDownloading.setVisibility(View.VISIBLE);
                } else {
                    // 0 shows a grey download icon, 1 a green download icon (stored but outdated
                    // or inactive), and 2 a green check (up to date).
                    switch (getContentCardStatus(card)) {
                        case 0:
                            imStatus.setImageResource(R.drawable.ic_download);
                            imStatus.setColorFilter(colorNotExists);
                            break;
                        case 1:
                            imStatus.setImageResource(R.drawable.ic_download);
                            imStatus.setColorFilter(colorExist);
                            break;
                        case 2:
                            imStatus.setImageResource(R.drawable.ic_check_black_36dp);
                            imStatus.setColorFilter(colorExist);
                            break;
                    }
                    imStatus.setVisibility(View.VISIBLE);
                    pbDownloading.setVisibility(View.GONE);
                }
            }

            @Override
            public void onClick(View view) {
                // Taps are ignored while this card is downloading or once it is up to date; status
                // 1 allows a new download.
                if (!cardsDownloading.contains(card.getId()) && getContentCardStatus(card) != 2) {
                    cardsDownloading.add(card.getId());
                    pbDownloading.setVisibility(View.VISIBLE);
                    imStatus.setVisibility(View.GONE);
                    downloadContentCard(card);
                }
            }

            /**
             * Finds the translation id for the current culture on a worker thread, then requests
             * that translation from the UI thread. When the culture is null, no translation's
             * culture equals it, so translationId stays null and the "not translated" alert is
             * shown.
             */
            private void downloadContentCard(final ContentCard card) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        Culture culture = Prefs.getCulture();
                        Integer translationId = null;
                        if (card.getTranslations() != null)
                            for (ContentCardTranslation translation : card.getTranslations()) {
                                if (translation.getCulture() != null && translation.getCulture().equals(culture)) {
                                    translationId = translation.getId();
                                    break;
                                }
                            }
                        // Copied into a final local so the anonymous Runnable below can capture
                        // it.
                        final Integer finalTranslationId = translationId;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (finalTranslationId != null)
                                    // Null when the card has no translation for the current culture.
                                    JSONService.getDefaultInstance().getContentCardTranslation(finalTranslationId, new JSONService.DataListener<ContentCard>() {
                                        @Override
                                        public void onResponse(ContentCard data) {
                                            // Add template to translation
                                            data.setTemplate(card.getTemplate());
                                            // The list card's pillar is used only when the
                                            // downloaded translation has none.
                                            if (data.getPillar() == null)
                                                data.setPillar(card.getPillar());
                                            if (data.isValid()) {
                                                try {
                                                    // Saving under the list card's id lets
                                                    // getContentCardStatus find this row with
                                                    // queryForId.
                                                    data.setId(card.getId());
                                                    data.setActive(true);
                                                    data.generateFirstDeliveryDate();
                                                    // Copying lastUpdate onto the list card makes the
                                                    // status check match, so the row turns to a check
                                                    // when it is redrawn.
                                                    card.setLastUpdate(data.getLastUpdate());
                                                    // The analytics event is logged only when a new row
                                                    // is inserted, not when an existing one is updated.
                                                    if (daoCards.createOrUpdate(data).isCreated())
                                                        AnalyticsManager.registerEventContentCardServed(card.getId());

                                                } catch (SQLException e) {
                                                    e.printStackTrace();
                                                }
                                                // Sits after the try, so the broadcast is also sent
                                                // when saving threw SQLException.
                                                broadcastCardDownloaded();
                                            } else
                                                AlertFactory.showMessage(ctx, StringsManager.getAsString(R.string.oops), "Some fields of this card are not valid. Check the card's state in the server.");
                                            // Runs on both the valid and invalid branches, so the
                                            // spinner always clears after a response.
                                            finishCardDownload();
                                        }

                                        @Override
                                        public void onError(int code, String message) {
                                            finishCardDownload();
                                            AlertFactory.showMessage(ctx, R.string.error_connection);
                                        }
                                    });
                                else {
                                    finishCardDownload();
                                    AlertFactory.showMessage(ctx, StringsManager.getAsString(R.string.oops), "This card is not translated to your current culture.");
                                }

                            }

                            // Clears the card's in-progress mark and redraws its row, found by
                            // indexOf in the adapter list, so bind works out the icon again.
                            public void finishCardDownload() {
                                cardsDownloading.remove(card.getId());
                                notifyItemChanged(cards.indexOf(card));
                            }
                        });
                    }
                }).start();

            }
        }
    }
}
