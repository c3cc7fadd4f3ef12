package com.raldeto.ponds.skinadvisorlive.gui.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignInActivity;
import com.raldeto.ponds.skinadvisorlive.R;
import com.raldeto.ponds.skinadvisorlive.data.DBAdapter;
import com.raldeto.ponds.skinadvisorlive.data.Prefs;
import com.raldeto.ponds.skinadvisorlive.data.StringsManager;
import com.raldeto.ponds.skinadvisorlive.data.model.User;
import com.raldeto.ponds.skinadvisorlive.gui.activity.cards.SyncedUser;
import com.raldeto.ponds.skinadvisorlive.gui.activity.cards.content.ArticleContentActivity;
import com.raldeto.ponds.skinadvisorlive.gui.activity.terms.TermsAndPolicyActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubserver.ApiServer;
import stubserver.Servers;

import static com.raldeto.ponds.skinadvisorlive.gui.activity.FreshStart.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Rule
    public final FreshStart freshStart = new FreshStart();

    @Test
    public void startLeadsThroughCultureAndGoogleSignInToChat() throws Exception {
        final Activity splash = launch();
        Intent cultureIntent = chooseFirstCulture(splash, R.id.splash_btStart);
        assertEquals("en_IN", Prefs.getCulture().getCultureCode());
        assertTrue(DBAdapter.hasFlows() && DBAdapter.hasTextData());
        assertEquals("Enable phone sync", StringsManager.getAsString(R.string.enable_phone_sync));

        shadowOf(splash).receiveResult(cultureIntent, Activity.RESULT_OK, null);
        signInWithGoogle(splash);
        assertEquals(ChatActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertEquals("ana@example.com", Prefs.getGoogleEmail());
    }

    /** Picks the device's account in the Google sign-in screen the splash screen opens; the splash screen goes on. */
    private static void signInWithGoogle(final Activity splash) throws Exception {
        waitFor(() -> shadowOf(splash).peekNextStartedActivityForResult() != null);
        Intent signInIntent = shadowOf(splash).getNextStartedActivityForResult().intent;
        Activity signIn = open(GoogleSignInActivity.class, signInIntent);
        signIn.findViewById(android.R.id.button1).performClick();
        shadowOf(splash).receiveResult(signInIntent, shadowOf(signIn).getResultCode(), shadowOf(signIn).getResultIntent());
        waitFor(() -> splash.isFinishing());
    }

    @Test
    public void aSignedInUserWithTheEmailNotValidatedGoesOnOnceItIs() throws Exception {
        chooseFirstCulture(launch(), R.id.splash_btStart);
        register("ana@example.com");

        Activity splash = launch();
        signInWithGoogle(splash);
        ValidateEmailActivity validate = open(ValidateEmailActivity.class, shadowOf(splash).getNextStartedActivity());
        // the screen checks once on opening and ignores Continue until that check answers
        waitFor(() -> validate.findViewById(R.id.validate_pb).getVisibility() == View.GONE);
        followValidationLink("ana@example.com");

        validate.findViewById(R.id.validate_btContinue).performClick();
        waitFor(() -> validate.isFinishing());
        assertEquals(ChatActivity.class.getName(), shadowOf(validate).getNextStartedActivity().getComponent().getClassName());
        assertTrue(Prefs.getAuth().isEmailValidated());
    }

    @Test
    public void aUserAskedToLogInAgainDoesSoInTheSplashScreensDialog() throws Exception {
        chooseFirstCulture(launch(), R.id.splash_btStart);
        register("ana@example.com");
        followValidationLink("ana@example.com");
        User auth = Prefs.getAuth();
        auth.setRequestRelogin(true); // as JSONService does when the session can't be refreshed
        Prefs.saveUser(auth);

        final Activity splash = launch();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        final Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.dial_edPass)).setText("secret1");
        dialog.findViewById(R.id.dial_btPositive).performClick();
        waitFor(() -> !dialog.isShowing());
        assertTrue(!Prefs.getAuth().isRequestRelogin());
        waitFor(() -> shadowOf(splash).peekNextStartedActivityForResult() != null); // the start goes on: Google sign-in
    }

    @Test
    public void aSignedInUserOpeningASharedCardLinkLandsOnThatCard() throws Exception {
        SyncedUser.signUpAndSync();
        followValidationLink("ana@example.com");
        // the link as the share buttons write it: card 2, the culture's code
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.url_share_content_cards) + "2/en_IN"));
        link.setComponent(link.resolveActivity(RuntimeEnvironment.getApplication().getPackageManager()));
        Activity splash = open(SplashActivity.class, link);
        signInWithGoogle(splash);
        Activity detail = open(ArticleContentActivity.class, shadowOf(splash).getNextStartedActivity());
        assertEquals("Five sun tips", ((TextView) detail.findViewById(R.id.contdet_txTitle)).getText().toString());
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
