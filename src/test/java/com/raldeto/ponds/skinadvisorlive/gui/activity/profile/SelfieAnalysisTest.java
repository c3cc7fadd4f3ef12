package com.raldeto.ponds.skinadvisorlive.gui.activity.profile;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.raldeto.ponds.skinadvisorlive.AppState;
import com.raldeto.ponds.skinadvisorlive.R;
import com.raldeto.ponds.skinadvisorlive.data.DataManager;
import com.raldeto.ponds.skinadvisorlive.data.model.Culture;
import com.raldeto.ponds.skinadvisorlive.gui.activity.ChatActivity;
import com.raldeto.ponds.skinadvisorlive.gui.activity.MorphPictureActivity;
import com.raldeto.ponds.skinadvisorlive.gui.activity.ShowBlueMirrorActivity;
import com.raldeto.ponds.skinadvisorlive.gui.activity.SkinResultsActivity;
import com.raldeto.ponds.skinadvisorlive.gui.views.MorphStaticView;
import com.raldeto.ponds.skinadvisorlive.services.AnalyzeImageService;

import org.elrilin.btbplibrary.Activities.AutoCaptureActivity;
import org.elrilin.btbplibrary.Activities.LiveFeaturesActivity;
import org.elrilin.btbplibrary.Activities.PhotoPreivewActivity;
import org.elrilin.btbplibrary.BTBP;
import org.elrilin.btbplibrary.SceneCamera;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import stubserver.AnalysisServer;
import stubserver.ApiServer;
import stubserver.Servers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The selfie, its analysis and the blue mirror, from the chat's steps, with the phone's camera looking at a face
 * (SceneCamera) and the server stand-ins running.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = SceneCamera.class)
public class SelfieAnalysisTest {
    private Application app;
    private ChatActivity chat;

    @Before
    public void setUp() throws Exception {
        ApiServer.start(Servers.API_PORT);
        AnalysisServer.start(Servers.ANALYSIS_PORT);
        app = RuntimeEnvironment.getApplication();
        // the phone: cameras and permissions, charged, free space
        SceneCamera.install(app);
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80)
                .putExtra(BatteryManager.EXTRA_SCALE, 100));
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 90000, 90000);
        // what the culture screen leaves: its init data saved and the library initialised
        Culture culture = AppState.chooseCulture("en_IN");
        DataManager.getInstance(app).clearChatMessages();
        BTBP.initSDK(app, culture.getCultureCode().replace("_", "-"));
        // the chat up to its menu
        chat = Robolectric.buildActivity(ChatActivity.class).setup().get();
        idle(3000);
        EditText name = chat.findViewById(R.id.chat_edResponse);
        name.setText("Ana");
        name.onEditorAction(EditorInfo.IME_ACTION_SEND);
        idle(3000);
    }

    @After
    public void tearDown() {
        ApiServer.stop();
        AnalysisServer.stop();
    }

    @Test
    public void selfieTakenFromTheChatIsAnalysedAndItsConcernsShow() throws Exception {
        // leaving the camera by its Back button brings the chat's menu back, where the selfie is offered again
        openCamera().onBackButtonClicked(null);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(selfie).getResultCode());
        shadowOf(chat).receiveResult(selfieIntent, Activity.RESULT_CANCELED, null);
        idle(3000);
        AutoCaptureActivity camera = openCamera();
        // the face stays good for more than 3 s (of the clock): the picture is taken by itself
        for (int i = 0; i < 100 && !camera.isFinishing(); i++) {
            if (camera.camera != null) ((SceneCamera) Shadow.extract(camera.camera)).show();
            idle(100);
            Thread.sleep(80);
        }
        Intent preview = started(PhotoPreivewActivity.class);
        assertEquals("", preview.getStringExtra("InstantIQCFeedBack"));
        String imageId = upload(preview);

        // the chat's analysis step shows the results and opens the results screen
        View analysis = chat.findViewById(R.id.itchat_btAnalysis);
        assertEquals(View.VISIBLE, analysis.getVisibility());
        analysis.performClick();
        SkinResultsActivity results = Robolectric.buildActivity(SkinResultsActivity.class,
                started(SkinResultsActivity.class)).setup().get();
        idle(2000);
        JsonObject answer = analysisOf(imageId);
        int[] bars = {R.id.res_pbAcne, R.id.res_pbSpots, R.id.res_pbWrinkles, R.id.res_pbSkinTone};
        String[] names = {"Acne", "Spots", "Wrinkles", "Uneven"};
        int checked = 0;
        for (String group : new String[]{"MainConcernByUser", "AdditionalConcerns"}) {
            for (JsonElement c : answer.getAsJsonObject(group).getAsJsonArray("Concerns")) {
                for (int i = 0; i < names.length; i++) {
                    if (c.getAsJsonObject().get("ConcernName").getAsString().contains(names[i])) {
                        ProgressBar bar = results.findViewById(bars[i]);
                        int expected = (int) (c.getAsJsonObject().get("ConcernAbsoluteSeverity").getAsDouble() * 10);
                        assertEquals(names[i], expected, Math.max(bar.getProgress(), bar.getSecondaryProgress()));
                        checked++;
                    }
                }
            }
        }
        assertEquals(4, checked);
        // the grey face on a dark ground is as uneven as it gets
        assertEquals(100, ((ProgressBar) results.findViewById(R.id.res_pbSkinTone)).getSecondaryProgress()
                + ((ProgressBar) results.findViewById(R.id.res_pbSkinTone)).getProgress());

        // the chat's next step shows the original and treated pictures; they open the before/after
        View optimal = chat.findViewById(R.id.itchat_layOptimalSkin);
        assertTrue(optimal.isShown());
        assertNotNull(((ImageView) chat.findViewById(R.id.itchat_opt_imOriginal)).getDrawable());
        assertNotNull(((ImageView) chat.findViewById(R.id.itchat_opt_imTreated)).getDrawable());
        optimal.performClick();
        assertMorphShowsBoth();

        // the drawer's analysis: the ideal skin, then the before/after of the original and treated pictures
        chat.findViewById(R.id.nav_btAnalysis).performClick();
        SkinResultsActivity analysisScreen = Robolectric.buildActivity(SkinResultsActivity.class,
                started(SkinResultsActivity.class)).setup().get();
        idle(2000);
        analysisScreen.findViewById(R.id.res_btViewIdealSkin).performClick();
        idle(2000);
        analysisScreen.findViewById(R.id.res_layMorph).performClick();
        assertMorphShowsBoth();
    }

    /** The before/after screen last started shows the original and treated pictures. */
    private void assertMorphShowsBoth() throws Exception {
        MorphPictureActivity morph = Robolectric.buildActivity(MorphPictureActivity.class,
                started(MorphPictureActivity.class)).setup().get();
        idle(2000);
        MorphStaticView before = morph.findViewById(R.id.morph_view);
        assertNotNull(before.getImTop().getDrawable());
        assertNotNull(before.getImBottom().getDrawable());
    }

    @Test
    public void pickedPictureThatTheAnalysisRejectsShowsTheFailure() throws Exception {
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        pictures.mkdirs();
        new File(pictures, "IWantGallery").createNewFile();
        // a face too dark for the phone's own check: the preview tells why and offers to take another
        SceneCamera.look(SceneCamera.face(40, 10));
        Intent preview = pickFromGallery(openCamera(), "dark.jpg");
        PhotoPreivewActivity rejected = Robolectric.buildActivity(PhotoPreivewActivity.class, preview).setup().get();
        assertTrue(rejected.findViewById(org.elrilin.btbplibrary.R.id.rejection_des).isShown());
        View retake = rejected.findViewById(org.elrilin.btbplibrary.R.id.retake_btn);
        assertTrue(retake.isShown());
        retake.performClick();
        AutoCaptureActivity camera = Robolectric.buildActivity(AutoCaptureActivity.class,
                started(AutoCaptureActivity.class)).setup().get();
        // a face too bright for the analysis (998), though fit for the phone's own checks
        SceneCamera.look(SceneCamera.face(200, 250));
        preview = pickFromGallery(camera, "bright.jpg");
        assertEquals("", preview.getStringExtra("InstantIQCFeedBack"));
        upload(preview);

        assertEquals(BTBP.ERROR_INTERNAL, DataManager.getInstance(app).getAnalysisErrorCode());
        TextView error = chat.findViewById(R.id.itchat_txError);
        assertTrue(error.isShown());
        assertEquals("Internal error occured.", error.getText().toString());
    }

    @Test
    public void blueMirrorOpensAndItsBackReturnsToTheChat() throws Exception {
        pick("Blue mirror");
        ShadowActivity.IntentForResult started = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(ShowBlueMirrorActivity.class.getName(), started.intent.getComponent().getClassName());
        ShowBlueMirrorActivity mirror = Robolectric.buildActivity(ShowBlueMirrorActivity.class, started.intent).setup().get();
        LiveFeaturesActivity live = Robolectric.buildActivity(LiveFeaturesActivity.class,
                started(LiveFeaturesActivity.class)).setup().get();
        // the face in the frames comes out through the blue lens
        ImageView lens = live.findViewById(org.elrilin.btbplibrary.R.id.featureImageView);
        int centre = 0;
        for (int i = 0; i < 50 && Color.blue(centre) <= Color.red(centre); i++) {
            ((SceneCamera) Shadow.extract(live.camera)).show();
            idle(100);
            if (lens.getDrawable() != null) {
                Bitmap shown = ((BitmapDrawable) lens.getDrawable()).getBitmap();
                centre = shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
            }
        }
        assertTrue(Color.blue(centre) > Color.red(centre));

        live.onBackPressed();
        assertTrue(mirror.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(mirror).getResultCode());
        shadowOf(chat).receiveResult(started.intent, Activity.RESULT_OK, null);
        idle(3000);
        assertTrue(chat.findViewById(R.id.chat_rvOptions).isShown());
    }

    /** From the chat's menu to the selfie step, SelfieActivity and the library's camera. */
    private AutoCaptureActivity openCamera() throws Exception {
        pick("Skin analysis");
        ShadowActivity.IntentForResult selfie = shadowOf(chat).getNextStartedActivityForResult();
        selfieIntent = selfie.intent;
        this.selfie = Robolectric.buildActivity(SelfieActivity.class, selfie.intent).setup().get();
        return Robolectric.buildActivity(AutoCaptureActivity.class, started(AutoCaptureActivity.class)).setup().get();
    }

    /** Picks the scene, saved as a picture, from the camera's gallery button; the preview's intent. */
    private Intent pickFromGallery(AutoCaptureActivity camera, String name) throws Exception {
        File picture = new File(app.getCacheDir(), name);
        Files.write(picture.toPath(), SceneCamera.jpeg());
        View gallery = camera.findViewById(org.elrilin.btbplibrary.R.id.gallery_button);
        assertEquals(View.VISIBLE, gallery.getVisibility());
        gallery.performClick();
        ShadowActivity.IntentForResult pick = shadowOf(camera).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        shadowOf(camera).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        Intent preview = started(PhotoPreivewActivity.class);
        assertEquals(2, preview.getIntExtra("CameraFacing", 0));
        return preview;
    }

    private Intent selfieIntent;
    private SelfieActivity selfie;

    /** Accepts the picture on the preview, hands the result to the chat, runs the analysis; the image id. */
    private String upload(Intent preview) throws Exception {
        PhotoPreivewActivity accept = Robolectric.buildActivity(PhotoPreivewActivity.class, preview).setup().get();
        accept.findViewById(org.elrilin.btbplibrary.R.id.upload_btn).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(selfie).getResultCode());
        shadowOf(chat).receiveResult(selfieIntent, Activity.RESULT_OK, null);
        Intent service;
        do {
            service = shadowOf(app).getNextStartedService();
        } while (service.getComponent() == null
                || !service.getComponent().getClassName().equals(AnalyzeImageService.class.getName()));
        Robolectric.buildService(AnalyzeImageService.class, service).create().startCommand(0, 1);
        final DataManager data = DataManager.getInstance(app);
        final AtomicReference<String> id = new AtomicReference<>();
        waitFor(() -> {
            if (data.getAnalysisImageId() != null) id.set(data.getAnalysisImageId());
            return !data.isAnalysisInProgress();
        });
        idle(2000);
        return id.get();
    }

    /** The last activity of that class started (by whichever screen). */
    private Intent started(Class<? extends Activity> screen) {
        Intent intent;
        do {
            intent = shadowOf(app).getNextStartedActivity();
        } while (intent != null && (intent.getComponent() == null
                || !intent.getComponent().getClassName().equals(screen.getName())));
        assertNotNull(screen.getSimpleName() + " not started", intent);
        return intent;
    }

    private void pick(String option) throws Exception {
        RecyclerView options = chat.findViewById(R.id.chat_rvOptions);
        for (int i = 0; i < options.getAdapter().getItemCount(); i++) {
            options.scrollToPosition(i);
            idle(100);
            View item = options.getLayoutManager().findViewByPosition(i);
            if (((TextView) item.findViewById(R.id.itop_txOption)).getText().toString().equals(option)) {
                item.performClick();
                idle(3000);
                return;
            }
        }
        throw new AssertionError("no option " + option);
    }

    /** The analysis stand-in's own answer for the image. */
    private static JsonObject analysisOf(String imageId) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + Servers.ANALYSIS_PORT
                + AnalysisServer.PATH + "GetAnalysisResults20").openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(("{\"imageKey\":\"" + imageId + "\"}").getBytes(StandardCharsets.UTF_8));
        }
        return new JsonParser().parse(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static void idle(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    /** Idles the main looper while background threads work, until the condition holds; at most 20 s. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        assertTrue("not reached in 20 s", condition.getAsBoolean());
    }
}
