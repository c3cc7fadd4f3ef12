package com.raldeto.ponds.skinadvisorlive.gui.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignInActivity;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.raldeto.ponds.skinadvisorlive.R;
import com.raldeto.ponds.skinadvisorlive.data.DBAdapter;
import com.raldeto.ponds.skinadvisorlive.data.Prefs;
import com.raldeto.ponds.skinadvisorlive.data.StringsManager;
import com.raldeto.ponds.skinadvisorlive.gui.activity.terms.TermsAndPolicyActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.concurrent.Callable;

import stubserver.AnalysisServer;
import stubserver.ApiServer;
import stubserver.Servers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Before
    public void setUp() {
        DBAdapter.getInstance().close(); // a fresh install: not the database of an earlier test's app
        OpenHelperManager.setHelper(null);
        ApiServer.start(Servers.API_PORT);
        AnalysisServer.start(Servers.ANALYSIS_PORT);
        GoogleSignInApi.setAccountEmail("ana@example.com");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA,
                Manifest.permission.READ_SYNC_SETTINGS, Manifest.permission.WRITE_SYNC_SETTINGS);
        ContentResolver.setMasterSyncAutomatically(true); // as on a phone
    }

    @After
    public void tearDown() {
        ApiServer.stop();
        AnalysisServer.stop();
    }

    /** Idles the main looper until the condition holds, letting the background threads and servers answer. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        assertTrue("condition not reached", condition.call());
    }

    static Activity launch() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
    }

    static <T extends Activity> T open(Class<T> type, Intent intent) {
        assertNotNull("no screen started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    static void clickDialog(int buttonId) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(buttonId).performClick();
    }

    /** Clicks the splash screen's view, picks the first culture in the culture screen it opens and confirms it. */
    static Intent chooseFirstCulture(final Activity splash, final int viewId) throws Exception {
        waitFor(() -> shown(splash, viewId));
        splash.findViewById(viewId).performClick();
        Intent cultureIntent = shadowOf(splash).getNextStartedActivityForResult().intent;
        final CultureSelectionActivity cultureScreen = open(CultureSelectionActivity.class, cultureIntent);
        final RecyclerView list = (RecyclerView) cultureScreen.findViewById(R.id.cultures_rvList);
        waitFor(() -> list.getChildCount() > 0);
        list.getChildAt(0).findViewById(R.id.itculture_btItem).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        clickDialog(R.id.dial_btPositive);
        waitFor(() -> cultureScreen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(cultureScreen).getResultCode());
        return cultureIntent;
    }

    @Test
    public void startLeadsThroughCultureAndGoogleSignInToChat() throws Exception {
        final Activity splash = launch();
        Intent cultureIntent = chooseFirstCulture(splash, R.id.splash_btStart);
        assertEquals("en_IN", Prefs.getCulture().getCultureCode());
        assertTrue(DBAdapter.hasFlows() && DBAdapter.hasTextData());
        assertEquals("Enable phone sync", StringsManager.getAsString(R.string.enable_phone_sync));

        shadowOf(splash).receiveResult(cultureIntent, Activity.RESULT_OK, null);
        waitFor(() -> shadowOf(splash).peekNextStartedActivityForResult() != null);
        Intent signInIntent = shadowOf(splash).getNextStartedActivityForResult().intent;
        Activity signIn = open(GoogleSignInActivity.class, signInIntent);
        signIn.findViewById(android.R.id.button1).performClick();
        shadowOf(splash).receiveResult(signInIntent, shadowOf(signIn).getResultCode(), shadowOf(signIn).getResultIntent());

        waitFor(() -> splash.isFinishing());
        assertEquals(ChatActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertEquals("ana@example.com", Prefs.getGoogleEmail());
    }

    @Test
    public void termsLinkOpensBothTabsWithTheirTexts() throws Exception {
        final Activity splash = launch();
        Intent cultureIntent = chooseFirstCulture(splash, R.id.splash_txTerms);
        shadowOf(splash).receiveResult(cultureIntent, Activity.RESULT_OK, null);

        Activity terms = open(TermsAndPolicyActivity.class, shadowOf(splash).getNextStartedActivity());
        ViewPager pager = (ViewPager) terms.findViewById(R.id.terms_viewPager);
        assertEquals("Terms of use title", pager.getAdapter().getPageTitle(0));
        assertEquals("Privacy policy title", pager.getAdapter().getPageTitle(1));
        assertEquals("These are the terms of use of this service.", sectionText(pager).trim());
        pager.setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("This is how we treat your data.", sectionText(pager).trim());
    }

    private static String sectionText(ViewPager pager) {
        View page = ((FragmentPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).getView();
        return ((TextView) page.findViewById(R.id.terms_section_text)).getText().toString();
    }

    @Test
    public void withoutTheApiTheRetryFetchesTheCulturesOnceItIsUp() throws Exception {
        ApiServer.stop();
        final Activity splash = launch();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(splash.getString(R.string.connection_needed_eng),
                ((TextView) dialog.findViewById(R.id.dial_txMessage)).getText().toString());
        assertTrue(!shown(splash, R.id.splash_btStart));

        ApiServer.start(Servers.API_PORT);
        clickDialog(R.id.dial_btPositive);
        waitFor(() -> shown(splash, R.id.splash_btStart));
        assertTrue(!dialog.isShowing());
        assertEquals("Start", ((TextView) splash.findViewById(R.id.splash_txStart)).getText().toString());
    }
}
