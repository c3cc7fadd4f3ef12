package com.raldeto.ponds.skinadvisorlive.gui.activity.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.raldeto.ponds.skinadvisorlive.R;
import com.raldeto.ponds.skinadvisorlive.data.DBAdapter;
import com.raldeto.ponds.skinadvisorlive.data.Prefs;
import com.raldeto.ponds.skinadvisorlive.data.model.AnalyticsLog;
import com.raldeto.ponds.skinadvisorlive.gui.activity.ChatActivity;
import com.raldeto.ponds.skinadvisorlive.gui.activity.MSASupportActivity;
import com.raldeto.ponds.skinadvisorlive.gui.activity.SplashActivity;
import com.raldeto.ponds.skinadvisorlive.gui.activity.FreshStart;
import com.raldeto.ponds.skinadvisorlive.gui.activity.cards.CardsActivity;
import com.raldeto.ponds.skinadvisorlive.gui.activity.debug.ContentCardsDownloaderActivity;
import com.raldeto.ponds.skinadvisorlive.gui.activity.debug.LoadStepLogActivity;
import com.raldeto.ponds.skinadvisorlive.gui.activity.debug.SyncLogsList;
import com.raldeto.ponds.skinadvisorlive.gui.activity.profile.SettingsActivity;
import com.raldeto.ponds.skinadvisorlive.gui.activity.profile.ViewProfileActivity;
import com.raldeto.ponds.skinadvisorlive.gui.activity.sii.SkinIndexActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static com.raldeto.ponds.skinadvisorlive.data.AnalyticsManager.*;
import static com.raldeto.ponds.skinadvisorlive.gui.activity.FreshStart.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BaseToolbarActivityTest {

    @Rule
    public final FreshStart freshStart = new FreshStart();

    @Test
    public void drawerAndBottomBarButtonsOpenTheirScreens() throws Exception {
        Activity splash = launch();
        chooseFirstCulture(splash, R.id.splash_btStart);
        register("ana@example.com");

        BaseToolbarActivity chat = Robolectric.buildActivity(ChatActivity.class, new Intent(splash, ChatActivity.class)).setup().get();
        assertTrue(shown(chat, R.id.appbar_btMenu)); // the drawer opens for a signed-in user
        chat.findViewById(R.id.appbar_btMenu).performClick();
        chat.findViewById(R.id.nav_txVersion).performLongClick();

        Object[][] buttons = {
                {R.id.nav_btProfile, ViewProfileActivity.class}, {R.id.nav_btAnalysis, ChatActivity.class},
                {R.id.nav_btProgram, CardsActivity.class}, {R.id.nav_btSII, SkinIndexActivity.class},
                {R.id.nav_btSettings, SettingsActivity.class}, {R.id.nav_btSupport, MSASupportActivity.class},
                {R.id.nav_btDebugCards, ContentCardsDownloaderActivity.class}, {R.id.nav_btDebugSteps, LoadStepLogActivity.class},
                {R.id.nav_btDebugSync, SyncLogsList.class}, {R.id.nav_btDebugLocation, SyncLogsList.class},
                {R.id.bbar_btCards, CardsActivity.class}, {R.id.bbar_btSII, SkinIndexActivity.class}};
        Set<Class<?>> opened = new HashSet<>();
        for (Object[] button : buttons) {
            Class<? extends Activity> screen = ((Class<?>) button[1]).asSubclass(Activity.class);
            chat.findViewById((Integer) button[0]).performClick();
            Intent started = shadowOf(chat).getNextStartedActivity();
            assertEquals(screen.getName(), started.getComponent().getClassName());
            if (opened.add(screen)) {
                Robolectric.buildActivity(screen, started).setup();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the drawer takes clicks again
        }

        chat.findViewById(R.id.nav_btLogout).performClick();
        clickDialog(R.id.dial_btPositive);
        waitFor(() -> chat.isFinishing());
        assertEquals(SplashActivity.class.getName(), shadowOf(chat).getNextStartedActivity().getComponent().getClassName());
        assertTrue(Prefs.isPendingLogout()); // the splash screen ends it once the logout sync is over

        // the analytics hold the chosen entries (the SII and debug ones have no type) and the sign-out
        List<String> types = new ArrayList<>();
        for (String[] row : DBAdapter.getInstance().getDao(AnalyticsLog.class)
                .queryRaw("SELECT paramType FROM analyticslog WHERE event = ? ORDER BY id", EVENT_NAVIGATION)) {
            types.add(row[0]);
        }
        assertEquals(Arrays.asList(NAVIGATION_TYPE_SIDE_PROFILE, NAVIGATION_TYPE_SIDE_ANALYSIS, NAVIGATION_TYPE_SIDE_PROGRAM,
                NAVIGATION_TYPE_SIDE_SETTINGS, NAVIGATION_TYPE_SIDE_HELP, NAVIGATION_TYPE_BOTTOM_PROGRAM,
                NAVIGATION_TYPE_BOTTOM_SKININDEX, NAVIGATION_TYPE_SIDE_SIGN_OUT), types);
        assertEquals(1, DBAdapter.getInstance().getDao(AnalyticsLog.class).queryForEq("event", EVENT_SIGN_OUT).size());
    }
}
