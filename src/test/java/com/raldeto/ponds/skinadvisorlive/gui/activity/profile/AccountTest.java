package com.raldeto.ponds.skinadvisorlive.gui.activity.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.accounts.Account;
import android.content.SyncResult;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcelable;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.raldeto.ponds.skinadvisorlive.AppState;
import com.raldeto.ponds.skinadvisorlive.R;
import com.raldeto.ponds.skinadvisorlive.data.DataManager;
import com.raldeto.ponds.skinadvisorlive.data.StringsManager;
import com.raldeto.ponds.skinadvisorlive.data.api.JSONService;
import com.raldeto.ponds.skinadvisorlive.data.model.Culture;
import com.raldeto.ponds.skinadvisorlive.data.model.chat.ChatbotFlowStep;
import com.raldeto.ponds.skinadvisorlive.data.model.chat.ChatbotFlowStepPossibleAnswer;
import com.raldeto.ponds.skinadvisorlive.gui.dialogs.DialogRefreshLogin;
import com.raldeto.ponds.skinadvisorlive.gui.manager.ActionsManager;
import com.raldeto.ponds.skinadvisorlive.gui.manager.ChatResponsesManager;
import com.raldeto.ponds.skinadvisorlive.gui.activity.ChatActivity;
import com.raldeto.ponds.skinadvisorlive.gui.activity.ValidateEmailActivity;

import com.raldeto.ponds.skinadvisorlive.data.Prefs;
import com.raldeto.ponds.skinadvisorlive.services.AnalyzeImageService;
import com.raldeto.ponds.skinadvisorlive.syncadapter.SyncAdapter;
import com.raldeto.ponds.skinadvisorlive.syncadapter.SyncUtils;
import com.raldeto.ponds.skinadvisorlive.utils.ImageUtils;
import com.yalantis.ucrop.view.UCropView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.elrilin.btbplibrary.BTBP;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

import stubserver.AnalysisServer;
import stubserver.ApiServer;
import stubserver.Servers;

/** The account screens against the API stand-in: register, log in, settings, picture, delete. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    static final String EMAIL = "ana@example.com", PASSWORD = "secret77";
    /** Steps of the first culture's first flow (stubs/stubserver/init-data.json). */
    static final int PRODUCTS_STEP = 113, REGISTER_STEP = 115, LOGIN_STEP = 116;

    @Before
    public void setUp() throws Exception {
        ApiServer.start(Servers.API_PORT);
        AnalysisServer.start(Servers.ANALYSIS_PORT);
        chooseCulture();
        analyseSelfie();
    }

    @After
    public void tearDown() {
        DataManager.getInstance(RuntimeEnvironment.getApplication()).forceLogout(true);
        ApiServer.stop();
        AnalysisServer.stop();
    }

    @Test
    public void registersFromTheChatStep() throws Exception {
        Activity profile = register();
        // the account is on the server: logging in answers "not validated", not "not registered"
        assertTrue(http("POST", "users/accounts/login", "{\"email\":\"" + EMAIL + "\",\"password\":\"" + PASSWORD + "\"}").contains("400017"));
        Intent next = shadowOf(profile).getNextStartedActivity();
        assertEquals(ValidateEmailActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void logsInAndRestoresTheAccount() throws Exception {
        // the user registers with a picture of her own (blue) besides the selfie
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.jpg");
        BufferedImage blue = new BufferedImage(300, 400, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics paint = blue.getGraphics();
        paint.setColor(java.awt.Color.BLUE);
        paint.fillRect(0, 0, 300, 400);
        ImageIO.write(blue, "jpg", picked);
        ImageUtils.getInstance().updateProfilePic(picked); // as the crop screen keeps it before registering
        registerValidateAndLogOut();
        Activity login = openLogin();
        type(login, R.id.login_edEmail, EMAIL);
        type(login, R.id.login_edPass, PASSWORD);
        login.findViewById(R.id.login_btLogin).performClick();
        waitFor(login::isFinishing);
        assertEquals(EMAIL, Prefs.getAuth().getEmail());
        assertEquals("Ana", DataManager.getInstance(login).getName());
        // her picture, not the selfie, came down as the avatar
        BufferedImage avatar = ImageIO.read(ImageUtils.getInstance().getCustomProfilePictureFile());
        int center = avatar.getRGB(avatar.getWidth() / 2, avatar.getHeight() / 2);
        assertTrue((center & 0xFF) > 200 && (center >> 16 & 0xFF) < 60);
        // back to the chat, which goes on
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
    }

    @Test
    public void logsInWithFacebook() throws Exception {
        // an account registered with Facebook; the SDK asks the API stand-in for "me" ("graph." + domain is the URL's user info)
        assertTrue(http("POST", "users/accounts", "{\"email\":\"" + EMAIL + "\",\"facebookAccessToken\":\"fb-token\",\"name\":\"Ana\",\"skinType\":{\"id\":1},"
                + "\"skinGoal\":{\"id\":" + DataManager.getInstance(RuntimeEnvironment.getApplication()).getSkinProgram().getId() + "},"
                + "\"culture\":" + new Gson().toJson(Prefs.getCulture()) + "}").startsWith("200"));
        FacebookSdk.setFacebookDomain("@localhost:" + Servers.API_PORT);
        facebookGraphOverHttp();
        Activity login = openLogin();
        login.findViewById(R.id.login_btFacebook).performClick();
        // Facebook's login screen answers with a token for the permissions asked
        ShadowActivity.IntentForResult facebook = shadowOf(login).getNextStartedActivityForResult();
        Parcelable request = facebook.intent.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        AccessToken token = new AccessToken("fb-token", FacebookSdk.getApplicationId(), "1", Arrays.asList("public_profile", "email"), null, null, null, null, null);
        Method tokenResult = Class.forName("com.facebook.login.LoginClient$Result").getDeclaredMethod("createTokenResult", request.getClass(), AccessToken.class);
        tokenResult.setAccessible(true);
        Intent result = new Intent().putExtra("com.facebook.LoginFragment:Result", (Parcelable) tokenResult.invoke(null, request, token));
        shadowOf(login).receiveResult(facebook.intent, Activity.RESULT_OK, result);
        waitFor(login::isFinishing);
        assertEquals(EMAIL, Prefs.getAuth().getEmail());
        assertEquals("facebook", Prefs.getAuth().getLoginType());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
    }

    @Test
    public void loginErrorsStayOnTheScreen() throws Exception {
        registerValidateAndLogOut();
        Activity login = openLogin();
        // an invalid email is refused before any request
        type(login, R.id.login_edEmail, "ana.example.com");
        type(login, R.id.login_edPass, PASSWORD);
        login.findViewById(R.id.login_btLogin).performClick();
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_txEmailError).getVisibility());
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_btLogin).getVisibility());
        // a wrong password comes back from the server as the login error
        type(login, R.id.login_edEmail, EMAIL);
        type(login, R.id.login_edPass, "wrong-one");
        login.findViewById(R.id.login_btLogin).performClick();
        TextView passError = login.findViewById(R.id.login_txPassError);
        waitFor(() -> passError.getVisibility() == View.VISIBLE);
        assertEquals(StringsManager.getAsString(R.string.wrong_pass), passError.getText().toString());
        assertFalse(passError.getText().toString().isEmpty());
        assertFalse(login.isFinishing());
        assertNull(Prefs.getAuth());
    }

    @Test
    public void forgottenPasswordIsResetWithTheMailedCode() throws Exception {
        registerValidateAndLogOut();
        Activity login = openLogin();
        login.findViewById(R.id.login_btForgotPass).performClick();
        // an address the server doesn't know is marked on the field
        type(login, R.id.login_edEmailRecovery, "nobody@example.com");
        login.findViewById(R.id.login_btSendRecoveryEmail).performClick();
        TextView recoveryError = login.findViewById(R.id.login_txEmailRecError);
        waitFor(() -> login.findViewById(R.id.login_pbRecoveryEmail).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, recoveryError.getVisibility());
        assertEquals(StringsManager.getAsString(R.string.email_not_registered), recoveryError.getText().toString());

        type(login, R.id.login_edEmailRecovery, EMAIL);
        login.findViewById(R.id.login_btSendRecoveryEmail).performClick();
        waitFor(() -> login.findViewById(R.id.login_layCode).getVisibility() == View.VISIBLE);
        String mail = ApiServer.mails.get(EMAIL);
        type(login, R.id.login_edCode, mail.substring(mail.lastIndexOf(' ') + 1));
        login.findViewById(R.id.login_btConfirmCode).performClick();
        waitFor(() -> login.findViewById(R.id.login_layPassRecovery).getVisibility() == View.VISIBLE);
        type(login, R.id.login_edNewPass, "newpass88");
        type(login, R.id.login_edRepeatNewPass, "newpass88");
        login.findViewById(R.id.login_btConfirmPass).performClick();
        waitFor(() -> login.findViewById(R.id.login_layLogin).getVisibility() == View.VISIBLE);
        assertTrue(http("POST", "users/accounts/login", "{\"email\":\"" + EMAIL + "\",\"password\":\"newpass88\"}").startsWith("200"));
    }

    @Test
    public void passwordIsChangedFromTheProfile() throws Exception {
        registerAndValidate();
        Intent edit = new Intent(RuntimeEnvironment.getApplication(), EditProfileActivity.class);
        edit.putExtra("edit", true);
        Activity profile = Robolectric.buildActivity(EditProfileActivity.class, edit).setup().get();
        profile.findViewById(R.id.prof_btChangePass).performClick();
        Activity change = Robolectric.buildActivity(ChangePasswordActivity.class, shadowOf(profile).getNextStartedActivity()).setup().get();
        // a wrong current password is refused
        type(change, R.id.chpass_edOldPass, "wrong-one");
        type(change, R.id.chpass_edNewPass, "newpass88");
        type(change, R.id.chpass_edConfirmPass, "newpass88");
        change.findViewById(R.id.chpass_btSave).performClick();
        waitFor(() -> change.findViewById(R.id.chpass_btSave).getVisibility() == View.VISIBLE);
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.dial_txMessage);
        assertEquals(StringsManager.getAsString(R.string.old_pass_invalid), message.getText().toString());
        TextView ok = ShadowDialog.getLatestDialog().findViewById(R.id.dial_btPositive);
        assertEquals("OK", ok.getText().toString()); // the culture's word for the message's button
        dialogButton(R.id.dial_btPositive);

        type(change, R.id.chpass_edOldPass, PASSWORD);
        change.findViewById(R.id.chpass_btSave).performClick();
        waitFor(() -> change.findViewById(R.id.chpass_btSave).getVisibility() == View.VISIBLE);
        dialogButton(R.id.dial_btPositive);
        assertTrue(change.isFinishing());
        assertTrue(http("POST", "users/accounts/login", "{\"email\":\"" + EMAIL + "\",\"password\":\"newpass88\"}").startsWith("200"));
    }

    @Test
    public void settingReachesTheServer() throws Exception {
        registerAndValidate();
        Activity profile = openProfile();
        profile.findViewById(R.id.nav_btSettings).performClick();
        Intent intent = shadowOf(profile).getNextStartedActivity();
        Activity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        CompoundButton discover = settings.findViewById(R.id.stts_cbDiscoverMore);
        assertTrue(discover.isChecked());
        discover.performClick();
        dialogButton(R.id.dial_btPositive);
        assertFalse(Prefs.getSettings().isDiscoverMore());
        waitFor(() -> serverLogin().contains("\"discoverNewCards\":false"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pictureIsUploadedEncryptedAndReadBack() throws Exception {
        registerAndValidate();
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.jpg");
        ImageIO.write(new BufferedImage(300, 400, BufferedImage.TYPE_INT_RGB), "jpg", picked);
        // the intent the profile screen builds once a picture is picked
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditProfilePictureActivity.class);
        intent.putExtra("uri", Uri.fromFile(picked));
        Activity editor = Robolectric.buildActivity(EditProfilePictureActivity.class, intent).setup().get();
        UCropView crop = editor.findViewById(R.id.ppic_cropImageView);
        waitFor(() -> crop.getCropImageView().getViewBitmap() != null);
        editor.findViewById(R.id.ppic_btSave).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        type(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.dial_edPass, PASSWORD);
        dialogButton(R.id.dial_btPositive);
        waitFor(editor::isFinishing);

        JsonObject account = new JsonParser().parse(serverLogin().substring(4)).getAsJsonObject().getAsJsonObject("userAccount");
        String url = account.get("avatar").getAsString();
        byte[] stored = download(url);
        assertFalse("stored encrypted", stored[0] == (byte) 0xFF && stored[1] == (byte) 0xD8);
        String local = ImageUtils.getInstance().downloadEncriptedImageSync(url, account.get("encryptKey").getAsString());
        Bitmap back = BitmapFactory.decodeFile(ImageUtils.getInstance().getFilePath(local).getPath());
        assertNotNull(back);
        assertTrue(back.getWidth() > 0);
        // the profile shows it
        Activity profile = openProfile();
        assertEquals(View.GONE, profile.findViewById(R.id.vprof_layPlaceholder).getVisibility());
    }

    @Test
    public void deletedAccountIsGone() throws Exception {
        registerAndValidate();
        Activity profile = openProfile();
        profile.findViewById(R.id.vprof_btDelete).performClick();
        dialogButton(R.id.dial_btPositive);
        runRequestedSync();
        waitFor(profile::isFinishing);
        assertTrue(serverLogin().contains("400012"));
        assertNull(Prefs.getAuth());
    }

    // ---- the steps a user takes

    static void registerAndValidate() throws Exception {
        register();
        String mail = ApiServer.mails.get(EMAIL);
        String link = mail.substring(mail.indexOf("http"));
        assertTrue(http("GET", link.substring(link.indexOf("/msa/api/") + 9), null).startsWith("200"));
        runRequestedSync(); // the one the chat asked for once the user was in
    }

    /** The drawer's Profile button. */
    static Activity openProfile() {
        return Robolectric.buildActivity(ViewProfileActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ViewProfileActivity.class)).setup().get();
    }

    /** The user registers, follows the link of the validation mail, logs out and chooses the culture again. */
    static void registerValidateAndLogOut() throws Exception {
        registerAndValidate();
        DataManager.getInstance(RuntimeEnvironment.getApplication()).logout();
        chooseCulture();
    }

    /** The chat's LOGIN step opens the login screen. */
    static Activity openLogin() {
        return startedFromChat(LoginActivity.class, LOGIN_STEP);
    }

    /** The chat's culture step: download the first culture's init data and save it as the app does. */
    static void chooseCulture() {
        Culture culture = AppState.chooseCulture("en_IN");
        BTBP.initSDK(RuntimeEnvironment.getApplication(), culture.getCultureCode().replace("_", "-"));
    }

    /** The chat's selfie step: the capture goes to the analysis service, whose results the app keeps; a goal is chosen. */
    static void analyseSelfie() throws Exception {
        DataManager dm = DataManager.getInstance(RuntimeEnvironment.getApplication());
        dm.changeSkinProgram(dm.getSkinProgram("acne"));
        // the products the user uses
        ChatbotFlowStep products = dm.getStep(PRODUCTS_STEP);
        List<ChatbotFlowStepPossibleAnswer> answers = ActionsManager.getPossibleAnswers(products);
        dm.saveResponse(products, answers.subList(answers.size() - 1, answers.size()));
        BufferedImage face = new BufferedImage(120, 160, BufferedImage.TYPE_INT_RGB);
        Random random = new Random(7);
        for (int y = 0; y < 160; y++)
            for (int x = 0; x < 120; x++)
                face.setRGB(x, y, random.nextInt(12) == 0 ? 0xD84A4A : 0xC89682 + random.nextInt(24));
        File jpeg = new File(RuntimeEnvironment.getApplication().getCacheDir(), "skincare_1.jpeg");
        ImageIO.write(face, "jpg", jpeg);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AnalyzeImageService.class);
        intent.putExtra("imagePath", jpeg.getPath());
        intent.putExtra("imageName", jpeg.getName());
        Robolectric.buildService(AnalyzeImageService.class, intent).create().startCommand(0, 1);
        waitFor(() -> Prefs.getLastSkinAnalysisDate() != null);
    }

    /** The screen the chat opens for a step of the first flow, started for a result as the chat starts it. */
    static <T extends Activity> T startedFromChat(Class<T> screen, int stepId) {
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class).setup().get();
        while (shadowOf(chat).getNextStartedActivityForResult() != null) ; // screens opened before
        new ChatResponsesManager(chat, chat).loadStep(DataManager.getInstance(chat).getStep(stepId));
        Intent intent = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent);
        shadowOf(controller.get()).setCallingActivity(chat.getComponentName());
        return controller.setup().get();
    }

    /** The chat's Register step opens the profile screen; the user fills it in and confirms. */
    static Activity register() {
        Activity profile = startedFromChat(EditProfileActivity.class, REGISTER_STEP);
        type(profile, R.id.prof_edName, "Ana");
        type(profile, R.id.prof_edLastName, "Lopez");
        type(profile, R.id.prof_edEmail, EMAIL);
        type(profile, R.id.prof_edPass1, PASSWORD);
        type(profile, R.id.prof_edPass2, PASSWORD);
        profile.findViewById(R.id.prof_edSkin).performClick();
        RecyclerView skins = profile.findViewById(R.id.prof_rvSkins);
        skins.measure(0, 0);
        skins.layout(0, 0, 1000, 1000);
        skins.getChildAt(0).performClick();
        profile.findViewById(R.id.prof_imCheckTerms).performClick();
        profile.findViewById(R.id.prof_btConfirm).performClick();
        waitFor(profile::isFinishing);
        return profile;
    }

    // ---- helpers

    /** Plays the phone's sync manager: runs the app's sync adapter with the extras of the requested sync, then ends it. */
    static void runRequestedSync() throws InterruptedException {
        Account account = new Account(SyncUtils.ACCOUNT, SyncUtils.ACCOUNT_TYPE);
        ShadowContentResolver.Status status = ShadowContentResolver.getStatus(account, SyncUtils.AUTHORITY);
        assertNotNull("no sync requested", status.syncExtras);
        Thread sync = new Thread(() -> new SyncAdapter(RuntimeEnvironment.getApplication(), true)
                .onPerformSync(account, status.syncExtras, SyncUtils.AUTHORITY, null, new SyncResult()));
        sync.start();
        sync.join(60000);
        status.syncRequests = 0;
    }

    /**
     * The Facebook SDK sets chunked streaming on every request, which a phone's HTTP stack ignores on a GET and the JVM's
     * refuses; and the stand-in speaks plain http. So https to this machine goes as http with a body (the JVM's GET becomes
     * a POST); other hosts keep the JVM's https. The factory can be set once a JVM.
     */
    static void facebookGraphOverHttp() throws Exception {
        URL https = new URL("https://localhost/");
        try {
            URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("https") ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL u) throws java.io.IOException {
                    if (!u.getHost().equals("localhost")) return new URL(https, u.toString()).openConnection();
                    URLConnection c = new URL("http", u.getHost(), u.getPort(), u.getFile()).openConnection();
                    c.setDoOutput(true);
                    return c;
                }
            });
        } catch (Error alreadySet) {
            // set by an earlier test in this JVM
        }
    }

    static void type(Activity activity, int id, String text) {
        type(activity.getWindow().getDecorView(), id, text);
    }

    static void type(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }

    static void dialogButton(int id) {
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String serverLogin() {
        try {
            return http("POST", "users/accounts/login", "{\"email\":\"" + EMAIL + "\",\"password\":\"" + PASSWORD + "\"}");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static byte[] download(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    static <T> JSONService.DataListener<T> listener(AtomicReference<T> result) {
        return new JSONService.DataListener<T>() {
            @Override
            public void onResponse(T data) {
                result.set(data);
            }

            @Override
            public void onError(int status, String error) {
                throw new AssertionError(status + " " + error);
            }
        };
    }

    /** Runs the main looper until the condition holds (Volley answers and background threads land there). */
    static void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    /** A plain call to the API stand-in, as another client would make it; returns status and body. */
    static String http(String method, String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + Servers.API_PORT + "/msa/api/" + path).openConnection();
        c.setRequestMethod(method);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        int code = c.getResponseCode();
        InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (in != null) in.transferTo(out);
        return code + " " + out.toString("UTF-8");
    }
}
