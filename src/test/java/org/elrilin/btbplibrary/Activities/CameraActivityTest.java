package org.elrilin.btbplibrary.Activities;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.elrilin.btbplibrary.BTBP;
import org.elrilin.btbplibrary.BTBPCaptureResult;
import org.elrilin.btbplibrary.FaceCameraPreview;
import org.elrilin.btbplibrary.R;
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
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;

import stubserver.AnalysisServer;
import stubserver.Servers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = SceneCamera.class)
public class CameraActivityTest {
    private BTBPCaptureResult captured;
    private Integer error;

    @Before
    public void setUp() {
        AnalysisServer.start(Servers.ANALYSIS_PORT);
    }

    @After
    public void tearDown() {
        AnalysisServer.stop();
    }

    @Test
    public void showsThePreviewAndACaptureReachesThePhotoPreview() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SceneCamera.install(app);
        // a caller of the library: initialised, its callback held, the screen started
        BTBP.initSDK(app, "en-US");
        BTBP.openCameraCallbacks = new BTBP.OpenCameraCallback() {
            @Override
            public void onSuccess(BTBPCaptureResult result) {
                captured = result;
            }

            @Override
            public void onError(int errorCode) {
                error = errorCode;
            }
        };
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class,
                new Intent(app, CameraActivity.class).putExtra("langCode", "en-US")).setup().get();
        idle();
        ViewGroup preview = camera.findViewById(R.id.preview);
        assertTrue(preview.getChildAt(preview.getChildCount() - 1) instanceof FaceCameraPreview);
        assertTrue(shadowOf((Camera) ReflectionHelpers.getField(camera, "camera")).isPreviewing());

        CameraActivity.captureButton.performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(PhotoPreivewActivity.class.getName(), started.getComponent().getClassName());
        PhotoPreivewActivity photo = Robolectric.buildActivity(PhotoPreivewActivity.class, started).setup().get();
        assertTrue(((ImageView) photo.findViewById(R.id.preview_image)).getDrawable() instanceof BitmapDrawable);
        photo.findViewById(R.id.upload_btn).performClick();
        assertNull(error);
        assertTrue(new File(captured.getImagePath()).length() > 0);
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, captured.getCameraFacing());
    }

    private static void idle() throws InterruptedException {
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }
}
