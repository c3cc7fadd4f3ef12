package com.raldeto.ponds.skinadvisorlive.gui.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.raldeto.ponds.skinadvisorlive.R;
import com.raldeto.ponds.skinadvisorlive.data.DBAdapter;
import com.raldeto.ponds.skinadvisorlive.data.Prefs;
import com.raldeto.ponds.skinadvisorlive.data.api.JSONService;
import com.raldeto.ponds.skinadvisorlive.data.model.User;
import com.raldeto.ponds.skinadvisorlive.data.model.sync.UserAccount;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import stubserver.AnalysisServer;
import stubserver.ApiServer;
import stubserver.Servers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test support (a rule): a fresh install with the server stand-ins up, a Google account on the device and the
 * permissions granted; helpers to start it from the launcher up to the culture choice.
 */
public final class FreshStart extends ExternalResource {

    @Override
    protected void before() {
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

    @Override
    protected void after() {
        ApiServer.stop();
        AnalysisServer.stop();
    }

    /** Idles the main looper until the condition holds, letting the background threads and servers answer. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        assertTrue("condition not reached", condition.call());
    }

    public static Activity launch() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
    }

    public static <T extends Activity> T open(Class<T> type, Intent intent) {
        assertNotNull("no screen started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    public static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    public static void clickDialog(int buttonId) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(buttonId).performClick();
    }

    /** Clicks the splash screen's view, picks the first culture in the culture screen it opens and confirms it. */
    public static Intent chooseFirstCulture(final Activity splash, final int viewId) throws Exception {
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

    /** Registration of a new account, as EditProfileActivity does it; the user is signed in. */
    public static void register(String email) throws Exception {
        UserAccount account = new UserAccount();
        account.setEmail(email);
        account.setPassword("secret1");
        final AtomicReference<UserAccount> saved = new AtomicReference<>();
        JSONService.getDefaultInstance().saveUser(account, new JSONService.DataListener<UserAccount>() {
            @Override
            public void onResponse(UserAccount data) {
                saved.set(data);
            }

            @Override
            public void onError(int code, String message) {
                throw new AssertionError("registration failed: " + message);
            }
        });
        waitFor(() -> saved.get() != null);
        Prefs.saveUser(new User(saved.get().getId(), saved.get().getEmail()));
    }

    /** The user follows the link in the validation email the server sent. */
    public static void followValidationLink(String email) throws Exception {
        waitFor(() -> ApiServer.mails.containsKey(email));
        String mail = ApiServer.mails.get(email);
        HttpURLConnection link = (HttpURLConnection) new URL(mail.substring(mail.indexOf("http"))).openConnection();
        assertEquals(200, link.getResponseCode());
    }
}
