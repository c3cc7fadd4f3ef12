package org.elrilin.btbplibrary;

import android.Manifest;
import android.app.Application;
import android.graphics.Bitmap;
import android.hardware.Camera;

import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * Test stand-in for the phone's camera (over Robolectric's ShadowCamera): it looks at a scene, a grey NV21 frame
 * that a test sets; show() hands it to the preview callback and a picture taken is a JPEG of it.
 */
@Implements(Camera.class)
public class SceneCamera extends ShadowCamera {
    public static final int W = 640, H = 480;
    private static byte[] scene = face(180, 60);

    /** A NV21 frame: a centred disc (a face) of luma face on a background of luma background. */
    public static byte[] face(int face, int background) {
        byte[] f = new byte[W * H * 3 / 2];
        Arrays.fill(f, W * H, f.length, (byte) 128);
        int r = 120 * W / 640;
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                f[y * W + x] = (byte) ((x - W / 2) * (x - W / 2) + (y - H / 2) * (y - H / 2) < r * r ? face : background);
            }
        }
        return f;
    }

    /** The phone has a back camera (0) and a front one (1), and the camera and storage permissions; it looks at a face. */
    public static void install(Application app) {
        scene = face(180, 60);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        addCameraInfo(0, new Camera.CameraInfo());
        addCameraInfo(1, front);
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public static void look(byte[] frame) {
        scene = frame;
    }

    /** The scene as a JPEG picture (needs native graphics). */
    public static byte[] jpeg() {
        int[] px = new int[W * H];
        for (int i = 0; i < px.length; i++) {
            int y = scene[i] & 0xff;
            px[i] = 0xff000000 | y << 16 | y << 8 | y;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(px, W, H, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 95, out);
        return out.toByteArray();
    }

    /** One preview frame of the scene. */
    public void show() {
        invokePreviewCallback(scene.clone());
    }

    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        if (shutter != null) shutter.onShutter();
        if (jpeg != null) jpeg.onPictureTaken(jpeg(), null);
    }
}
