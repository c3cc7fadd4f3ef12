package com.raldeto.ponds.skinadvisorlive.gui.activity.debug;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.raldeto.ponds.skinadvisorlive.AppState;
import com.raldeto.ponds.skinadvisorlive.R;
import com.raldeto.ponds.skinadvisorlive.data.DBAdapter;
import com.raldeto.ponds.skinadvisorlive.data.model.contentcards.ContentCard;
import com.raldeto.ponds.skinadvisorlive.data.model.sync.UpdateLog;
import com.raldeto.ponds.skinadvisorlive.gui.activity.ChatActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Date;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DebugScreensTest {

    @Rule
    public final AppState app = new AppState();

    @Test
    public void downloaderFromTheDrawerListsTheServersCardsAndStoresTheOneDownloaded() throws Exception {
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class).setup().get();
        chat.findViewById(R.id.nav_txVersion).performLongClick();
        chat.findViewById(R.id.nav_btDebugCards).performClick();
        Intent next = shadowOf(chat).getNextStartedActivity();
        assertEquals(ContentCardsDownloaderActivity.class.getName(), next.getComponent().getClassName());
        ContentCardsDownloaderActivity downloader = Robolectric.buildActivity(ContentCardsDownloaderActivity.class, next).setup().get();

        final RecyclerView list = (RecyclerView) downloader.findViewById(R.id.dlist_rvList);
        AppState.waitUntil(itemsShown(list));
        assertEquals(6, list.getAdapter().getItemCount());
        // The cards with a translation to the user's culture, under its title
        assertEquals("Why cleanse twice", ((TextView) list.getChildAt(0).findViewById(R.id.itcard_txTitle)).getText().toString());

        final Dao<ContentCard, Integer> cards = DBAdapter.getInstance().getDao(ContentCard.class);
        assertNull(cards.queryForId(101));
        list.getChildAt(0).findViewById(R.id.itcard_btDownload).performClick();
        AppState.waitUntil(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                try {
                    return cards.queryForId(101) != null;
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
        ContentCard stored = cards.queryForId(101);
        assertEquals("Why cleanse twice", stored.getTitle());
    }

    @Test
    public void syncLogListShowsAStoredLog() throws Exception {
        // What a failed sync leaves
        UpdateLog log = new UpdateLog();
        log.setTimestamp(new Date());
        log.setSuccess(false);
        log.setErrorDetail("0: Connection error");
        DBAdapter.getInstance().getDao(UpdateLog.class).create(log);

        SyncLogsList screen = Robolectric.buildActivity(SyncLogsList.class,
                new Intent(RuntimeEnvironment.getApplication(), SyncLogsList.class)).setup().get();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.dlist_rvList);
        AppState.waitUntil(itemsShown(list));
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("ERROR", ((TextView) list.getChildAt(0).findViewById(R.id.synclog_txStatusSync)).getText().toString());
        assertEquals("0: Connection error", ((TextView) list.getChildAt(0).findViewById(R.id.synclog_txErrorSync)).getText().toString());
    }

    @Test
    public void stepLogLoadsAStoredStepIntoTheChat() {
        final ChatActivity chat = Robolectric.buildActivity(ChatActivity.class).setup().get();
        chat.findViewById(R.id.nav_btDebugSteps).performClick();
        LoadStepLogActivity screen = Robolectric.buildActivity(LoadStepLogActivity.class,
                shadowOf(chat).getNextStartedActivity()).setup().get();

        Spinner flows = (Spinner) screen.findViewById(R.id.debugChat_spFlows);
        assertEquals("Mainflow", flows.getItemAtPosition(2).toString());
        flows.setSelection(2);
        final RecyclerView steps = (RecyclerView) screen.findViewById(R.id.debugChat_rvList);
        AppState.waitUntil(itemsShown(steps));
        View step = steps.getChildAt(3);
        assertEquals("204", ((TextView) step.findViewById(R.id.step_txId)).getText().toString());
        assertFalse(texts(chat.findViewById(R.id.chat_rvConversation)).contains("What would you like to do?"));
        step.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dial_btPositive).performClick();

        AppState.waitUntil(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return texts(chat.findViewById(R.id.chat_rvConversation)).contains("What would you like to do?");
            }
        });
    }

    private static String texts(View view) {
        if (view instanceof TextView) return ((TextView) view).getText() + "\n";
        StringBuilder out = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }

    private static BooleanSupplier itemsShown(final RecyclerView list) {
        return new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return list.getAdapter() != null && list.getChildCount() > 0;
            }
        };
    }
}
