package org.elrilin.btbplibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubserver.AnalysisServer;
import stubserver.Servers;

/** A selfie goes through the library's upload, status and results calls to the analysis service stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ApiClientTest {

    @Before
    public void startServer() {
        AnalysisServer.start(Servers.ANALYSIS_PORT);
    }

    @After
    public void stopServer() {
        AnalysisServer.stop();
    }

    @Test
    public void uploadedSelfieIsAnalysed() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BTBP.initSDK(app, "en-US");

        BufferedImage face = new BufferedImage(120, 160, BufferedImage.TYPE_INT_RGB);
        Random random = new Random(7);
        for (int y = 0; y < 160; y++)
            for (int x = 0; x < 120; x++)
                face.setRGB(x, y, random.nextInt(12) == 0 ? 0xD84A4A : 0xC89682 + random.nextInt(24));
        File jpeg = new File(app.getCacheDir(), "skincare_1.jpeg");
        ImageIO.write(face, "jpg", jpeg);

        AnalysisRequest request = new AnalysisRequest();
        request.setAppName("msa");
        request.setAppKey("key");
        request.setFeaturesList(Arrays.asList(BTBP.ACNE, BTBP.WRINKLE, BTBP.PIGMENT));
        request.setSkinCareInterest(BTBP.SKIN_GOAL_ACNE_FREE);
        request.setEmailId("ana@example.com");
        request.setDeviceUUID("device-1");
        request.setDeviceName("robolectric");
        request.setClientRegion("IN");
        request.setBtbpCaptureResult(new BTBPCaptureResult(jpeg.getPath(), jpeg.getName(), 0, 1, false));

        final AtomicReference<Object> started = new AtomicReference<>();
        BTBP.analyzeImage(request, new BTBP.AnalysisRequestCallback() {
            @Override
            public void onAnalysisStarted(String imageId) {
                started.set(imageId);
            }

            @Override
            public void onError(AnalysisRequest r, int errorCode) {
                started.set(errorCode);
            }
        });
        waitFor(() -> started.get() != null);
        assertTrue("upload failed: " + started.get(), started.get() instanceof String);
        String imageId = (String) started.get();

        final List<Integer> progress = new ArrayList<>();
        final AtomicReference<String> end = new AtomicReference<>();
        BTBP.startAnalysisStatusListener(imageId, new BTBP.AnalysisStatusListener() {
            @Override
            public void onAnalysisStatusChanged(int percentage) {
                progress.add(percentage);
            }

            @Override
            public void onError(int errorCode) {
                end.set("error " + errorCode);
            }

            @Override
            public void onAnalysisCompleted() {
                end.set("completed");
            }

            @Override
            public void onAnalysisFailed(AnalysisFailure analysisFailure) {
                end.set("failed");
            }
        });
        waitFor(() -> end.get() != null);
        assertEquals("completed", end.get());
        assertEquals(Integer.valueOf(100), progress.get(progress.size() - 1));

        final AtomicReference<Object> results = new AtomicReference<>();
        BTBP.getAnalysisResults(imageId, 30, new BTBP.AnalysisResultsCallback() {
            @Override
            public void onError(int errorCode) {
                results.set(errorCode);
            }

            @Override
            public void onSuccess(AnalysisResult analysisResult) {
                results.set(analysisResult);
            }
        });
        waitFor(() -> results.get() != null);
        assertTrue("results failed: " + results.get(), results.get() instanceof AnalysisResult);
        AnalysisResult result = (AnalysisResult) results.get();

        assertEquals(1, result.getMainConcerns().size());
        assertEquals("Acne", result.getMainConcerns().get(0).getConcernName());
        assertEquals(4, result.getAdditionalConcerns().size());
        SkinConcern acne = result.getMainConcerns().get(0);
        assertTrue(acne.getConcernAbsoluteSeverity() > 0 && acne.getConcernAbsoluteSeverity() <= 10);
        assertTrue(acne.getTreatedConcernAbsoluteSeverity() < acne.getConcernAbsoluteSeverity());
        BufferedImage marked = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(acne.getConcernImage())));
        assertNotNull(marked);
        assertEquals(120, marked.getWidth());
        assertNotNull(ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(result.getTreatedImage()))));
    }

    /** Runs the main looper (where the library's AsyncTasks deliver) until the condition holds, for at most 30 s. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
