/*
 * Shows a Camera preview and uses the camera's face detection to place CameraActivity.faceBox over
 * the first detected face and guide the user with beeps. As the face takes up more of the frame
 * the beeps get louder and closer together; above 30% a double beep is played and the next
 * qualifying detection clicks CameraActivity.captureButton. beepcount and lastBeepTime carry this
 * state between detection events. The surface callbacks start preview and detection and release
 * the camera on destroy; the sound pool is released on detach.
 */
package org.elrilin.btbplibrary;

import android.content.Context;
import android.hardware.Camera;
import android.media.SoundPool;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.RelativeLayout;

import java.io.IOException;

import org.elrilin.btbplibrary.Activities.CameraActivity;

public class FaceCameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    private SurfaceHolder holder;
    private Camera camera;
    /**
     * Built as a field initializer, so CameraActivity.faceBox must exist before this view is
     * constructed.
     */
    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(CameraActivity.faceBox.getWidth(),CameraActivity.faceBox.getHeight());
    public  FaceCameraPreview(Context context, Camera camera) {
        super(context);
        this.camera = camera;
        this.holder = this.getHolder();
        this.holder.addCallback((SurfaceHolder.Callback) this);
        this.holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    int beepcount = 0;
    long lastBeepTime = 0;
    /**
     * Field initializers run after super(context), so getContext() is usable here. With one stream
     * allowed, only one beep sounds at a time.
     */
    SoundPool soundPool = new SoundPool(1,android.media.AudioManager.STREAM_SYSTEM,1);
    int beepSoundId = soundPool.load(getContext(), R.raw.beep,1);
    int doubleBeepSoundId = soundPool.load(getContext(), R.raw.double_beep,1);
    public Camera.FaceDetectionListener faceDetectionListener = new Camera.FaceDetectionListener() {
        @Override
        public void onFaceDetection(Camera.Face[] faces, Camera camera) {
            // beepcount above 1 means capture was just triggered, so this event hides the box and
            // restarts the sequence.
            if(beepcount > 1)
            {
                CameraActivity.faceBox.setVisibility(GONE);
                beepcount = 0;
            }
            else {
                if(faces.length == 0) {
                    beepcount = 0;
                    CameraActivity.faceBox.setVisibility(GONE);
                }
                else
                {
                    CameraActivity.faceBox.setVisibility(VISIBLE);
                    int left = faces[0].rect.left;
                    int top = faces[0].rect.top;
                    int right = faces[0].rect.right;
                    int bottom = faces[0].rect.bottom;

                    // Face coordinates run from -1000 to 1000; map them onto the (rotated) view
                    left = (left + 1000) * getHeight() / 2000;
                    top = (top + 1000) * getWidth() / 2000;
                    right = (right + 1000) * getHeight() / 2000;
                    bottom = (bottom + 1000) * getWidth() / 2000;


                    float faceArea = (float)((right-left) * (bottom-top));
                    float FrameArea = getWidth() * getHeight();
                    // Continuing the example: (960*540) / (1080*1920) * 100 = 25 percent.
                    float percentage = (faceArea / FrameArea) * 100;

                    // (right - left + left) is just right, so the face's left and right edges must
                    // both be more than a tenth of the height from the edges. With left 480, right
                    // 1440, height 1920 both margins are 480 > 192.
                    if(percentage > 10 && left > getHeight()/10 && (getHeight() - (right - left + left)) > getHeight()/10) {
                        long currentTime = System.currentTimeMillis();
                        long timediff = currentTime - lastBeepTime;
                        float v;
                        if(percentage > 30) //auto capture zone
                        {
                            Log.d("autoCapture","beeps " + beepcount);
                            // Capture needs two qualifying events more than 800 ms apart: the
                            // first plays the double beep (beepcount 0 to 1), the second clicks
                            // capture (1 to 2).
                            if (timediff > 800) {
                                if(beepcount == 0)
                                {
                                    soundPool.play(doubleBeepSoundId, 1,1,1,0,1);
                                }
                                else
                                {
                                    CameraActivity.captureButton.performClick();
                                }
                            lastBeepTime = currentTime;
                            beepcount++;
                            }
                        }
                        else
                        { beepcount = 0;
                        if(percentage > 20)
                        {
                            v = 0.8f;
                        }
                        else
                        {
                            if(percentage > 15)
                            {
                                v = 0.5f;
                            }
                            else
                            {
                                v = 0.2f;
                            }
                        }

                        // Beep volume and spacing by size: above 20% gives 0.8 every 800 ms (the
                        // 25% example), above 15% gives 0.5 every 1000 ms, and otherwise 0.2 every
                        // 1200 ms.
                        int delay = 1200;

                        if (percentage > 20) {
                            delay = 800;
                        }
                        else
                        {
                            if(percentage > 15)
                            delay = 1000;
                        }

                        if (timediff > delay) {
                            soundPool.play(beepSoundId, v,v,1,0,1);
                            lastBeepTime = currentTime;
                        }
                        }

                    } else
                    {beepcount = 0;}

                    // Places the box with the axes swapped back to screen orientation; for the
                    // example, leftMargin 1080-810=270, height 960, width 540, topMargin 480.
                    layoutParams.leftMargin = getWidth() - bottom;
                    layoutParams.height = right - left;
                    layoutParams.width = bottom - top;
                    layoutParams.topMargin = left;
                    CameraActivity.faceBox.setLayoutParams(layoutParams);
                }
            }
        }
    };

    public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) {
                if (this.holder.getSurface() == null) {
            return;
        } else {
            try {
                // Stops detection and preview before rebinding; errors are ignored because neither
                // may have started yet.
                camera.stopFaceDetection();
                camera.stopPreview();
            } catch (Exception e) {
            }

            try {
                this.camera.setPreviewDisplay(this.holder);
                camera.startPreview();
                // Face detection can only start after startPreview, so this follows it.
                if(CameraActivity.supportsFaceDetection())
                camera.startFaceDetection();
            } catch (Exception e) {
                Log.d("Camera Preview", "Error starting camera preview: " + e.getMessage());
            }
        }
    }

    public void surfaceCreated(SurfaceHolder surfaceHolder){
        try {
            this.camera.setPreviewDisplay(surfaceHolder);

            // The listener is attached only when detection is supported, so on other devices the
            // face box and auto capture never run.
            if(CameraActivity.supportsFaceDetection())
                this.camera.setFaceDetectionListener(faceDetectionListener);

            this.camera.startPreview();
        } catch (IOException e) {
            Log.d("Camera Preview", "Error setting camera preview: " + e.getMessage());
        }
    }

    public void surfaceDestroyed(SurfaceHolder surfaceHolder){
        // Stopping detection is tried separately so a failure there cannot stop the camera from
        // being released below.
        try {
            camera.stopFaceDetection();
        } catch (Exception e) {
            Log.d("Camera Preview", "Error stopping face detection: " + e.getMessage());
        }
        try {
            camera.stopPreview();
            camera.setPreviewCallback((Camera.PreviewCallback) null);
            camera.release();
            camera = null;
        } catch (Exception e) {
            Log.d("Camera Preview", "Error releasing camera: " + e.getMessage());
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // After detach the pool is released, so this view cannot play beeps again.
        soundPool.release();
    }
}
