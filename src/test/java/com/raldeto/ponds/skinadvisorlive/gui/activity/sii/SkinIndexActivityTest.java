package com.raldeto.ponds.skinadvisorlive.gui.activity.sii;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raldeto.ponds.skinadvisorlive.AppState;
import com.raldeto.ponds.skinadvisorlive.R;
import com.raldeto.ponds.skinadvisorlive.data.DataManager;
import com.raldeto.ponds.skinadvisorlive.data.StringsManager;
import com.raldeto.ponds.skinadvisorlive.data.model.sii.GeoLocation;
import com.raldeto.ponds.skinadvisorlive.data.model.sii.SIIValue;
import com.raldeto.ponds.skinadvisorlive.gui.activity.ChatActivity;
import com.raldeto.ponds.skinadvisorlive.gui.activity.cards.CardsActivity;
import com.raldeto.ponds.skinadvisorlive.gui.activity.cards.SyncedUser;
import com.raldeto.ponds.skinadvisorlive.utils.SkinImpactIndexCalculator;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.DoubleFunction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SkinIndexActivityTest {

    @Rule
    public final AppState app = new AppState();

    private DataManager dataManager;

    @Before
    public void setUp() {
        dataManager = DataManager.getInstance(RuntimeEnvironment.getApplication());
        // What the skin results leave: acne, spots, wrinkles and uneven tone at 5
        Map<String, Double> concerns = new HashMap<>();
        for (String c : new String[]{"acne", "spots", "wrinkles", "uneven_skin_tone"}) concerns.put(c, 5D);
        dataManager.getUserInfo().setSkinConcerns(concerns);
        dataManager.saveUserInfo();
        // What the sync leaves: a position with the server's readings (33 ºC, 75 %, pollution 40, UV 1)
        GeoLocation geo = new GeoLocation(33D, 75D, 40D, 1D, new Date());
        geo.setUploaded(true);
        dataManager.saveGeoCoordinates(Collections.singletonList(geo));
        // The chat's lifestyle answers: more than 2 hours outdoors, 8 glasses of water, high stress
        answer(228, R.string.outdoortime1);
        answer(227, R.string.watercons1);
        answer(226, R.string.stress1);
    }

    private void answer(int stepId, int textRes) {
        dataManager.saveResponse(dataManager.getStep(stepId), StringsManager.getAsString(textRes));
    }

    /*
     * The config's segments (the stand-in's init data, siiVariableConfigs): each part is reference x factor x 20
     * (the concerns' sum): temperature |22-33|/22 x 0.6 = 0.3, humidity |50-75|/50 x 0.6 = 0.3, UV < 2 0.4,
     * pollution 0-50 0.4, sun > 2 h 1.2, sleep 5-7 h (the 7 h default) 0.8, water > 8 0.4, stress high 1.2
     * (moderate 0.8), no activity 0, time impact 1: 6.0 (5.6), times 1000/7 / 34.5 = 24.8 (23.2);
     * the index is 100 - 25 = 75 (77).
     */
    @Test
    public void bottomBarOpensTheIndexOfTheUsersDataAndItsTrend() {
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class).setup().get();
        chat.findViewById(R.id.bbar_btSII).performClick();
        Intent next = shadowOf(chat).getNextStartedActivity();
        assertEquals(SkinIndexActivity.class.getName(), next.getComponent().getClassName());

        final SkinIndexActivity sii = Robolectric.buildActivity(SkinIndexActivity.class, next).setup().get();
        final TextView txSii = (TextView) sii.findViewById(R.id.sii_txSii);
        waitForText(txSii, "75");

        answer(226, R.string.stress2);
        sii.loadSII();
        waitForText(txSii, "77");

        sii.findViewById(R.id.sii_btDetail).performClick();
        next = shadowOf(sii).getNextStartedActivity();
        SkinIndexDetailActivity detail = Robolectric.buildActivity(SkinIndexDetailActivity.class, next).setup().get();
        // The stored days' values, today's last, each a point of the trend; today's is focused
        List<SIIValue> history = dataManager.getSIIValues(0);
        LinearLayout items = (LinearLayout) detail.findViewById(R.id.siit_laySIIValues);
        int points = 0;
        for (int i = 0; i < items.getChildCount(); i++) {
            if (items.getChildAt(i).findViewById(R.id.ittrend_imPoint).getVisibility() == View.VISIBLE) points++;
        }
        assertTrue(history.size() > 1);
        assertEquals(history.size(), points);
        assertEquals(77, (int) history.get(history.size() - 1).getValue());
        waitForText((TextView) detail.findViewById(R.id.siit_txValue), "77");
    }

    @Test
    public void thirtyMinutesOfActivityScoreAsThirtyOneDo() {
        DoubleFunction<Integer> index = activity -> new SkinImpactIndexCalculator(33D, 75D, 1D, 40D, 10800D, 25200D,
                8D, 2D, activity, 5D, 0D, 5D, 5D, 5D, false, false).calculateSkinImpactIndex();
        assertEquals(index.apply(1860D), index.apply(1800D));
    }

    @Test
    public void theMyLifeCardsStayShownWhenASyncEnds() throws Exception {
        dataManager.getUserInfo().setProgramLevel(1);
        dataManager.changeSkinProgram(dataManager.getSkinProgram("acne"));
        SyncedUser.sync(AppState.EMAIL);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CardsActivity.class).putExtra("focusTab", "insight");
        CardsActivity cards = Robolectric.buildActivity(CardsActivity.class, intent).setup().get();
        cards.sendBroadcast(new Intent("com.raldeto.ponds.DATA_SYNCED").putExtra("type", "SYNC_FINISHED"));
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = cards.findViewById(R.id.fins_rvList);
        assertTrue(list.isShown());
        assertEquals(3, list.getChildCount());
    }

    private static void waitForText(final TextView view, final String text) {
        try {
            AppState.waitUntil(new BooleanSupplier() {
                @Override
                public boolean getAsBoolean() {
                    return view.getText().toString().equals(text);
                }
            });
        } catch (AssertionError e) {
            assertEquals(text, view.getText().toString());
        }
    }
}
