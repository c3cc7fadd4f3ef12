package com.raldeto.ponds.skinadvisorlive.gui.activity.cards;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.FacebookActivity;
import com.raldeto.ponds.skinadvisorlive.AppState;
import com.raldeto.ponds.skinadvisorlive.R;
import com.raldeto.ponds.skinadvisorlive.data.DataManager;
import com.raldeto.ponds.skinadvisorlive.data.model.contentcards.ContentCard;
import com.raldeto.ponds.skinadvisorlive.gui.activity.ChatActivity;
import com.raldeto.ponds.skinadvisorlive.gui.activity.FullScreenPictureActivity;
import com.raldeto.ponds.skinadvisorlive.gui.activity.cards.content.ArticleContentActivity;
import com.raldeto.ponds.skinadvisorlive.gui.activity.cards.content.BaseContentDetailActivity;
import com.raldeto.ponds.skinadvisorlive.gui.activity.cards.content.ExpertInsiderContentActivity;
import com.raldeto.ponds.skinadvisorlive.gui.activity.cards.content.GifContentActivity;
import com.raldeto.ponds.skinadvisorlive.gui.activity.cards.content.VideoContentActivity;
import com.raldeto.ponds.skinadvisorlive.gui.activity.cards.insight.DetailInsightActivity;
import com.raldeto.ponds.skinadvisorlive.gui.activity.cards.task.ProductRatingsActivity;
import com.raldeto.ponds.skinadvisorlive.gui.activity.cards.task.TaskDetailActivity;
import com.raldeto.ponds.skinadvisorlive.gui.activity.cards.task.WriteReviewActivity;
import com.raldeto.ponds.skinadvisorlive.gui.views.RatingView;
import com.raldeto.ponds.skinadvisorlive.syncadapter.SyncNotifManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import stubserver.AnalysisServer;
import stubserver.ApiServer;
import stubserver.Servers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The cards screen's three tabs, with the cards a sync brought: routine, product reviews, content and insights. */
@RunWith(RobolectricTestRunner.class)
public class CardsActivityTest {

    @Before
    public void setUp() {
        ApiServer.start(Servers.API_PORT);
        AnalysisServer.start(Servers.ANALYSIS_PORT);
    }

    @After
    public void tearDown() {
        ApiServer.stop();
        AnalysisServer.stop();
    }

    @Test
    public void routineListsTheSyncedCardsAndMarksOneDone() throws Exception {
        SyncedUser.signUpAndSync();
        Activity chat = Robolectric.buildActivity(ChatActivity.class).setup().get();
        SyncedUser.idleFor(500);
        chat.findViewById(R.id.bbar_btCards).performClick();
        Activity cards = SyncedUser.next(chat, CardsActivity.class);
        for (int i = 0; i < 100 && SyncedUser.find(cards, R.id.ittask_txTitle).size() < 2; i++) SyncedUser.idleFor(100);
        List<String> titles = new ArrayList<>();
        for (View v : SyncedUser.find(cards, R.id.ittask_txTitle)) titles.add(((TextView) v).getText().toString().toLowerCase());
        assertEquals(Arrays.asList("morning cleanse", "evening care"), titles.subList(0, 2));

        SyncedUser.find(cards, R.id.ittask_cbDone).get(0).performClick();
        SyncedUser.idleFor(500);
        assertTrue(DataManager.getInstance(cards).isTaskDone(new Date(), "M"));
        assertFalse(DataManager.getInstance(cards).isTaskDone(new Date(), "E"));
    }

    @Test
    public void aProductsReviewsLoadAndAWrittenReviewReachesTheServer() throws Exception {
        Activity cards = openCards("task");
        SyncedUser.find(cards, R.id.ittask_btItem).get(0).performClick();
        SyncedUser.idleFor(1000);
        Activity detail = SyncedUser.next(cards, TaskDetailActivity.class);
        // the product's rating row shows once the server answers its rating
        AppState.waitUntil(() -> !SyncedUser.find(detail, R.id.vtask_layRating).isEmpty());
        SyncedUser.find(detail, R.id.vtask_layRating).get(0).performClick();
        Activity ratings = SyncedUser.next(detail, ProductRatingsActivity.class);
        SyncedUser.idleFor(1000);
        ratings.findViewById(R.id.review_btWrite).performClick();
        Activity write = SyncedUser.next(ratings, WriteReviewActivity.class);
        ((EditText) write.findViewById(R.id.review_edTitle)).setText("Soft");
        ((EditText) write.findViewById(R.id.review_edComment)).setText("Gentle on my skin.");
        ((EditText) write.findViewById(R.id.review_edNick)).setText("ana");
        ((EditText) write.findViewById(R.id.review_edEmail)).setText("ana@example");
        ((RatingView) write.findViewById(R.id.review_btPickRating)).setRating(4);
        write.findViewById(R.id.review_btSendReview).performClick();
        SyncedUser.idleFor(1000);
        assertFalse("an invalid email is refused", write.isFinishing());
        ((EditText) write.findViewById(R.id.review_edEmail)).setText("ana@example.com");
        write.findViewById(R.id.review_btSendReview).performClick();
        AppState.waitUntil(write::isFinishing);

        // back on the ratings screen, the written review and the new rating show without reopening it
        shadowOf(ratings).receiveResult(write.getIntent(), shadowOf(write).getResultCode(), null);
        AppState.waitUntil(() -> !SyncedUser.find(ratings, R.id.itrev_txTitle).isEmpty());
        assertEquals("Soft", ((TextView) SyncedUser.find(ratings, R.id.itrev_txTitle).get(0)).getText().toString());
        AppState.waitUntil(() -> ((TextView) ratings.findViewById(R.id.review_txRating)).getText().toString().equals("4"));
    }

    @Test
    public void aContentCardOpensItsDetailWhereItIsFavouritedSharedAndItsPicturesOpen() throws Exception {
        Activity cards = openCards("content");
        SyncedUser.find(cards, R.id.itcont_layMain).get(0).performClick();
        SyncedUser.idleFor(300);
        Activity article = SyncedUser.next(cards, ArticleContentActivity.class);
        article.findViewById(R.id.contdet_btFav).performClick();
        DataManager dm = DataManager.getInstance(cards);
        List<ContentCard> favourites = dm.getContentCards(false, true, false);
        assertEquals(1, favourites.size());
        assertEquals(1, (int) favourites.get(0).getId());

        // share on Facebook: the app's share dialog, then Facebook's own (its web form without the Facebook app)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        article.findViewById(R.id.contdet_btShare).performClick();
        SyncedUser.idleFor(300);
        Dialog share = ShadowDialog.getLatestDialog();
        ((View) SyncedUser.find(share.getWindow().getDecorView(), R.id.itshare_text).get(0).getParent()).performClick();
        assertEquals(FacebookActivity.class.getName(), shadowOf(article).getNextStartedActivity().getComponent().getClassName());

        article.findViewById(R.id.contdet_btUrl).performClick();
        assertEquals("http://localhost:" + Servers.API_PORT + "/media/card1.html", shadowOf(article).getNextStartedActivity().getDataString());

        SyncedUser.find(article, R.id.itartp_imView).get(0).performClick();
        Activity picture = SyncedUser.next(article, FullScreenPictureActivity.class);
        ImageView image = picture.findViewById(R.id.pic_imPicture);
        AppState.waitUntil(() -> image.getDrawable() instanceof BitmapDrawable);

        // every kind of card opens its own detail screen
        Class<?>[] screens = {ArticleContentActivity.class, ArticleContentActivity.class, GifContentActivity.class,
                VideoContentActivity.class, ExpertInsiderContentActivity.class, ExpertInsiderContentActivity.class};
        for (ContentCard card : dm.getContentCards()) {
            BaseContentDetailActivity.open(cards, card, false);
            Activity detail = SyncedUser.next(cards, screens[card.getId() - 1].asSubclass(Activity.class));
            assertEquals(card.getUrl(), ((TextView) detail.findViewById(R.id.contdet_btUrl)).getText().toString());
        }
    }

    @Test
    public void anInsightCardOpensItsGraph() throws Exception {
        Activity cards = openCards("insight");
        SyncedUser.find(cards, R.id.ittask_btItem).get(0).performClick();
        SyncedUser.idleFor(1000);
        Activity detail = SyncedUser.next(cards, DetailInsightActivity.class);
        assertEquals("YOUR ENVIRONMENT", ((TextView) detail.findViewById(R.id.ins_txTitle)).getText().toString());
        // temperature, humidity, UV and pollution week graphs
        assertEquals(4, ((ViewGroup) detail.findViewById(R.id.ins_layInclude)).getChildCount());
    }

    @Test
    public void notificationsOpenTheirDayAndTheirCardOnce() throws Exception {
        SyncedUser.signUpAndSync();
        Context ctx = RuntimeEnvironment.getApplication();
        DataManager dm = DataManager.getInstance(ctx);
        dm.setName("Ana");
        // yesterday's routine question opens the routine on yesterday, with the way on to today
        assertTrue(new SyncNotifManager(ctx).showNotifTaskCompletion());
        Activity cards = fromNotification(6);
        assertEquals(View.VISIBLE, cards.findViewById(R.id.ftasks_btNext).getVisibility());

        // a new content card's notification opens that card, and a later sync of the cards doesn't open it again
        new SyncNotifManager(ctx).notifyContentCardWithImage(dm.getContentCards().get(0), null);
        cards = fromNotification(1001);
        SyncedUser.next(cards, ArticleContentActivity.class);
        cards.sendBroadcast(new Intent("com.raldeto.ponds.DATA_SYNCED").putExtra("type", "CONTENT_CARDS"));
        SyncedUser.idleFor(500);
        assertNull(shadowOf(cards).getNextStartedActivity());
    }

    private static Activity fromNotification(int id) {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Intent intent = shadowOf(shadowOf(manager).getNotification(id).contentIntent).getSavedIntent();
        Activity cards = Robolectric.buildActivity(CardsActivity.class, intent).setup().get();
        SyncedUser.idleFor(500);
        return cards;
    }

    /** The cards screen on a tab, as the chat's steps open it, after a sync. */
    private static Activity openCards(String tab) throws Exception {
        SyncedUser.signUpAndSync();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CardsActivity.class).putExtra("focusTab", tab);
        Activity cards = Robolectric.buildActivity(CardsActivity.class, intent).setup().get();
        SyncedUser.idleFor(500);
        return cards;
    }
}
