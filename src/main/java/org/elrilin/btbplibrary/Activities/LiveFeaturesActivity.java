/*
 * Shows a live camera view with a processed overlay image, driven by a three-stage pipeline. The
 * camera callback preprocesses each preview frame into native gray and color matrices under the
 * activity's lock, starts a box-detection thread every third frame, and wakes the face thread. The
 * face thread runs landmark detection, loading the model on first use, and hands its result to the
 * feature thread through the faceThread monitor. The feature thread applies n_blueLens, converts
 * the result into a bitmap and posts it to the UI. onResume opens the camera and starts both
 * workers, while onPause stops and joins them before the camera and native memory are released.
 */
package org.elrilin.btbplibrary.Activities;

import AI.ImageAnalysisJNI;
import AI.Mat;
import AI.NativeFlags;

import Utilities.PrefsHelper;
import Utilities.StringCache;
import Utilities.UiStrings;
import Utilities.Utils;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.PermissionChecker;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;

import org.elrilin.btbplibrary.ApiClient;
import org.elrilin.btbplibrary.BTBP;
import org.elrilin.btbplibrary.CameraPreview;
import org.elrilin.btbplibrary.R;
import org.elrilin.btbplibrary.ServiceResponse;
import org.json.JSONArray;

/**
 * Receives preview frames itself through onPreviewFrame, which openCamera registers together with
 * a single reusable buffer.
 */
public class LiveFeaturesActivity extends Activity implements Camera.PreviewCallback
{
    private static final String TAG = "LiveFeaturesActivity";
    /**
     * Static, so the chosen camera carries over into the next instance of the activity;
     * onToggleCameraClicked flips it between front and back, and setCameraOrientation branches on
     * it.
     */
    public static int cameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;

    private ImageAnalysisJNI imageAnalysis;
    private Utils utils;

    //threads
    private Thread featureThread;
    /**
     * Besides running face detection, this Thread object is the monitor through which the face
     * thread hands landmarks and featureMat to the feature thread, so it must be assigned before
     * the feature thread starts.
     */
    private Thread faceThread;

    private ImageView featureImageView = null;
    private RelativeLayout userControls, cameraViewContainer;

    private int screenWidth; //screen width
    private int screenHeight; //screen height
    /**
     * Time of the last fps sample in milliseconds; 0 means no sample has been taken yet, so the
     * first partial second is not counted as a rate.
     */
    private double lastFpsTime = 0;
    private int frameCount = 0;
    /**
     * fps is divided by this in the feature thread to get the second value passed to n_setFPS,
     * with a floor of 2.
     */
    private int fpsDivisor = 5;
    /**
     * Stays at 30 until updateDisplay has measured one full second of displayed frames.
     */
    private int fps = 30;

    private int previewWidth = 0; //preview width
    private int previewHeight = 0; //preview height
    private int cameraRotation = 0; //inner camera rotation variable
    /**
     * One callback buffer, handed back to the camera after every frame; frames that arrive while
     * it is still in use are dropped by the camera.
     */
    private byte[] previewBuffer;

    /**
     * Set by onPreviewFrame and cleared by the face thread, which waits for it on the activity's
     * monitor.
     */
    private boolean frameReady = false;
    /**
     * Set by the face thread when featureMat and landmarks hold a new result, and cleared by the
     * feature thread, which waits for it on the faceThread monitor.
     */
    private boolean featureReady = false;
    /**
     * Tells both worker loops to exit; toggleProcessing sets it and then notifies both monitors,
     * so neither thread stays in wait().
     */
    private boolean stopRequested = false;
    private boolean threadsRunning = false;
    /**
     * Stays false in this class and is passed to every n_blueLens call.
     */
    private boolean mirrored = false;

    /**
     * The inverse of the IsBW intent extra, read in onCreate.
     */
    private boolean colored = false;
    private boolean deviceCapable = false;
    /**
     * Read from the FeatureName intent extra (default 2) and passed to n_blueLens.
     */
    private int featureType = -1;
    private boolean animated = false; //for blue lens feature (defines is feature animated or not)
    /**
     * Eleven radii, 0, 10, ..., 100, filled in initViews; the animation steps through them by
     * radiusIndex.
     */
    private int[] blueLensRadii;
    private int radiusIndex = 0;
    /**
     * Eleven increasing levels from 0 to 5.0, filled in initViews; contrastIndex walks through
     * them once the radius is at its maximum.
     */
    private double[] contrastLevels;
    private int contrastIndex = 0;
    /**
     * Holds the timestamp in milliseconds of the last animation step; 0 means the animation has
     * not started, and openCameraPreview resets it to 0 so that each resume starts over.
     */
    private double nextStepDelay = 0;
    private String[] animationMessages;
    private String animationMessage = "";
    /**
     * Holds how long, in milliseconds, the current animation step lasts: 5000 for the hold at
     * either end, 400 while ramping up, and 0 while ramping down.
     */
    private double animationStartTime = 0;
    /**
     * True while the animation walks back from the target contrast to radius 0.
     */
    private boolean reversing = false;


    //intent params
    private double contrast = 2.0;

    private Mat yuvMat; //native image matrix
    private Mat grayMat; //native image matrix
    private Bitmap featureBitmap; //bitmap image to show on UI
    private Mat featureMat; //native image matrix

    public Camera camera;
    CameraPreview mPreview;

    /**
     * Computed in openCamera as sqrt(preview pixels / pixel budget); dividing the preview sides by
     * it gives the size of the processed frame and of the bitmap.
     */
    private double downscaleFactor = 0;
    /**
     * Computed as sqrt(pixel budget / 43200) and passed to both native detectors.
     */
    private double detectScale = 0;
    /**
     * Counts preview frames so that box detection runs on every third one.
     */
    private int frameCounter = 0;

    /**
     * Model path taken from Utils; while it is null, openCameraPreview opens no camera at all.
     */
    private String fldLibraryPath = null;
    public SurfaceHolder surfaceHolder;

    /**
     * Counts consecutive displayed frames without a face; the notification appears once the count
     * passes 10.
     */
    private int noFaceFrames = 0;
    private int lostFrames = 0;

    private TextView continueText;
    private String langCode;
    private  String savedLangCode;

    /**
     * The latest face box, written by the background box-detection threads; it is all zeros until
     * the first detection, which the face thread treats as no face.
     */
    private int[] faceBox = new int[4];
    /**
     * The latest landmark result; entry 150 set to 1 marks a frame without a face, and both
     * updateDisplay and the feature thread check it.
     */
    private int[] landmarks = new int[151];

    private ProgressDialog progressDialog;
    private TextView notificationText;

    private boolean languageLoading = false;

    /**
     * Default English text, replaced by the localized value in applyStrings.
     */
    String faceNotDetectedMessage = "Face is not detected.\nPlease come closer and center yourself in front of the camera.";


    /**
     * Taken from BTBP.openEnvDamageCallback; it receives either onSuccess or onError just before
     * the activity finishes.
     */
    BTBP.EnvironmentalDamageCameraCallback damageCallback;
    /**
     * Holds the handler installed in onCreate and the one it replaced, so that onDestroy can put
     * the old one back.
     */
    private Thread.UncaughtExceptionHandler previousExceptionHandler, exceptionHandler;

    /**
     * damageCallback must already be assigned here, which is why onCreate also sets it on the
     * unsupported-device path before calling this.
     */
    private void finishWithError(int error) {
        damageCallback.onError(error);
        finish();
    }

    /**
     * With true, clears the handoff flags so that leftovers from an earlier run are not processed,
     * then starts the face thread first because the feature thread synchronizes on it.
     */
    private void toggleProcessing(boolean state)
    {
        if (state) {
            frameReady = false;
            featureReady = false;
            stopRequested = false;
            Log.d(TAG, "start thread");
            faceThread = new Thread(new FaceDetectionRunnable());
            faceThread.start();
            featureThread = new Thread(new FeatureProcessingRunnable());
            featureThread.start();
            threadsRunning = true;

        } else
        {
            try
            {
                // Set before notifying, so that a woken thread sees it in its wait-loop condition
                // and leaves instead of waiting again.
                stopRequested = true;
                Log.d(TAG, "Notify thread");
                // Wakes the face thread, which waits on the activity monitor for frames.
                synchronized(this)
                {
                    this.notify();
                }

                // Wakes the feature thread, which waits on the faceThread monitor.
                synchronized(faceThread)
                {
                    faceThread.notify();
                }
                Log.d(TAG, "Waiting for thread");
                // Joining both means neither worker touches the native matrices after the caller
                // goes on to release them, as onPause does.
                faceThread.join();
                featureThread.join();

            }
            catch (InterruptedException ex)
            {
                ex.printStackTrace();
            }
            finally
            {
                // Cleared even when the join is interrupted, so the next call with true always
                // creates fresh threads.
                faceThread = null;
                featureThread = null;
            }
            threadsRunning = false;
        }
    }

    /**
     * Runs on the UI thread; the activity lock keeps the view from taking the bitmap while the
     * feature thread is writing it through n_matToBitmap.
     */
    private void updateDisplay(final int[] landmarks) {

        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized(LiveFeaturesActivity.this)
                {
                    try
                    {
                        featureImageView.setImageBitmap(featureBitmap);

                        // Counts displayed frames; once more than a second has passed since the
                        // last sample, the count becomes fps. For example, 24 frames shown between
                        // samples give fps 24, and the very first pass only records a start time.
                        frameCount++;
                        if ((System.currentTimeMillis() - lastFpsTime) > 1000)
                        {
                            if (lastFpsTime > 0)
                            {
                                fps = frameCount;
                            }
                            lastFpsTime = System.currentTimeMillis();
                            frameCount = 0;
                        }

                        // Entry 150 is the no-face flag set by the face thread.
                        if (landmarks[150] == 1) //if no face in the frame
                        {
                            lostFrames = 0;
                            noFaceFrames++;

                            // The message appears only from the eleventh consecutive frame without
                            // a face, so a brief loss of detection does not flash it.
                            if (noFaceFrames > 10) {
                                if (notificationText.getVisibility() == View.GONE) {
                                    notificationText.setVisibility(View.VISIBLE);
                                }
                                notificationText.setText(faceNotDetectedMessage);
                            }

                        } else { //if a face is in the frame
                            notificationText.setVisibility(View.GONE);

                            noFaceFrames = 0;
                            lostFrames = 0;

                            if (animated) {
                                notificationText.setText(animationMessage);
                            } else {
                                notificationText.setText("");
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        Log.d(TAG, "Error at Viewing: " + e.getMessage());
                    }
                }
            }
        });
    }

    /**
     * Consumer side of the second handoff: it waits on the faceThread monitor for featureReady,
     * takes private copies of landmarks and featureMat, and then renders outside the lock so the
     * face thread can already work on the next frame.
     */
    public class FeatureProcessingRunnable implements Runnable
    {
        public void run()
        {
            try
            {
                // Local copies, so the face thread may overwrite the shared array and featureMat
                // while this frame is being rendered.
                int[] landmarks = new int[151];
                final Mat mat = new Mat();
                while (true)
                {
                    synchronized(faceThread)
                    {
                        try
                        {
                            while (!featureReady && !stopRequested)
                            {
                                // Wait for landmarks from the face detection thread
                                faceThread.wait();
                            }

                        }
                        catch (InterruptedException e)
                        {
                            e.printStackTrace();
                        }

                        // Copies only when a result is actually waiting; after a wake-up caused by
                        // a stop request, the flag may be false.
                        if (featureReady)
                        {
                            landmarks = LiveFeaturesActivity.this.landmarks.clone();
                            featureMat.copyTo(mat);
                        }
                    }

                    // featureReady is cleared here, outside the monitor; a result that arrives
                    // while this frame is rendering sets it again and is picked up on the next
                    // pass.
                    if (featureReady && !stopRequested)
                    {
                        featureReady = false;
                        try
                        {
                            // For example, fps 30 gives 30 / 5 = 6, fps 8 gives round(1.6) = 2,
                            // and fps 5 gives 1, which is raised to the floor of 2.
                            int f = (int) Math.round((double) fps / fpsDivisor);
                            if (f < 2) {
                                f = 2;
                            }
                            imageAnalysis.n_setFPS(fps, f);

                            // Frames without a face skip n_blueLens and are displayed exactly as
                            // copied from featureMat.
                            if (landmarks[150] != 1) {
                                // When animated, the radius and contrast passed to n_blueLens come
                                // from the arrays at the current indices and change over time;
                                // otherwise radius 100 and the requested contrast are used
                                // directly.
                                if (animated) {
                                    if (nextStepDelay != 0) {
                                        imageAnalysis.n_blueLens(mat.nativeAddr, landmarks, mirrored, colored,
                                                featureType, blueLensRadii[radiusIndex], contrastLevels[contrastIndex]);

                                        if (nextStepDelay != 0) {
                                            // Advances one step once the current step's duration
                                            // has passed since the timestamp of the last step.
                                            if (System.currentTimeMillis() - nextStepDelay > animationStartTime) {
                                                nextStepDelay = System.currentTimeMillis();

                                                // Ramping up, the radius first goes from index 0 to
                                                // 10 at contrast level 0, then contrast rises one
                                                // level per step. With contrast 2.0, levels 0.3 to
                                                // 1.6 each last 400 ms, and level 2.0, the first one
                                                // not below the target, starts the 5000 ms hold and
                                                // the reversal.
                                                if (!reversing) {

                                                    if (radiusIndex < blueLensRadii.length - 1) {
                                                        radiusIndex++;

                                                        // Can only be true when the target contrast is 0,
                                                        // since contrastIndex is still 0 while the radius
                                                        // ramps.
                                                        if (radiusIndex == blueLensRadii.length - 1 && contrastLevels[contrastIndex] == contrast) {
                                                            animationStartTime = 5000;
                                                            animationMessage = animationMessages[2];
                                                            reversing = true;
                                                        } else {
                                                            animationStartTime = 400;
                                                            animationMessage = animationMessages[1];
                                                        }
                                                    } else {
                                                        // Because onCreate clamps contrast to at most 5.0
                                                        // and the last level is 5.0, this index never goes
                                                        // past 10.
                                                        contrastIndex++;
                                                        if (contrastLevels[contrastIndex] < contrast) {
                                                            animationStartTime = 400;
                                                            animationMessage = animationMessages[1];
                                                        } else {
                                                            animationStartTime = 5000;
                                                            animationMessage = animationMessages[2];
                                                            reversing = true;
                                                        }
                                                    }
                                                } else {

                                                    // Ramping down, contrast drops one level per step
                                                    // back to 0, then the radius shrinks; with a
                                                    // duration of 0, each step happens on the next
                                                    // processed frame that is at least a millisecond
                                                    // later.
                                                    if (contrastIndex > 0) {
                                                        contrastIndex--;
                                                        animationStartTime = 0;
                                                        animationMessage = "";

                                                    } else {
                                                        radiusIndex--;

                                                        if (radiusIndex > 0) {
                                                            animationStartTime = 0;
                                                            animationMessage = "";
                                                        } else {
                                                            // At radius index 0, the cycle holds for 5000 ms
                                                            // with the first message and then ramps up again.
                                                            animationStartTime = 5000;
                                                            animationMessage = animationMessages[0];
                                                            reversing = false;
                                                        }
                                                    }
                                                }

                                            }
                                        }
                                    } else { //first init
                                        // First processed frame with a face after the animation
                                        // was reset: it starts at radius 0 and contrast level 0
                                        // and holds there for 5000 ms.
                                        nextStepDelay = System.currentTimeMillis();
                                        radiusIndex = 0;
                                        contrastIndex = 0;
                                        reversing = false;
                                        animationStartTime = 5000;
                                        animationMessage = animationMessages[0];
                                        imageAnalysis.n_blueLens(mat.nativeAddr, landmarks, mirrored, colored,
                                                featureType, blueLensRadii[radiusIndex], contrastLevels[contrastIndex]);
                                    }
                                } else {
                                    imageAnalysis.n_blueLens(mat.nativeAddr, landmarks, mirrored, colored, featureType,
                                            100, contrast);
                                }
                            }

                            // Shares the activity lock with onPreviewFrame and the display
                            // runnable, so the conversion waits for any preprocessing that is in
                            // progress.
                            synchronized(LiveFeaturesActivity.this)
                            {
                                imageAnalysis.n_matToBitmap(mat.nativeAddr, featureBitmap);
                            }
                            updateDisplay(landmarks);

                        }
                        catch (Exception e)
                        {
                            Log.d(TAG, "Error at FeatureProcessing: " + e.getMessage());
                        }
                    } //featureReady && !stopRequested
                    // Checked after every pass, so the loop ends promptly after a stop request
                    // even if a result was still pending.
                    if (stopRequested)
                    {
                        break;
                    }

                } //while(true)
                // Frees this thread's private copy of the frame.
                mat.release();
            }
            catch (Exception ex)
            {
                Log.d(TAG, "Exception arise at running thread");
            }
        } //run method
    } //class

    /**
     * Consumes frames from onPreviewFrame and produces results for the feature thread: it waits on
     * the activity monitor for frameReady, copies grayMat and the latest face box, and then
     * detects landmarks while holding the faceThread monitor.
     */
    private class FaceDetectionRunnable implements Runnable
    {
        public void run()
        {
            try
            {
                int[] localFaceBox = new int[4];
                final Mat mat = new Mat();

                while (true)
                {
                    synchronized(LiveFeaturesActivity.this)
                    {
                        try
                        {
                            // Waits in a loop, so a wake-up that brings neither a new frame nor a
                            // stop request leads back into wait().
                            while (!frameReady && !stopRequested)
                            {
                                LiveFeaturesActivity.this.wait();
                            }
                        }
                        catch (InterruptedException e)
                        {
                            e.printStackTrace();
                        }

                        if (frameReady)
                        {
                            // Copied under the same lock that onPreviewFrame writes under, so the
                            // copy never holds a half-written frame.
                            grayMat.copyTo(mat);
                            localFaceBox = LiveFeaturesActivity.this.faceBox.clone();
                        }
                    } //synch

                    if (frameReady && !stopRequested)
                    {
                        frameReady = false;
                        try
                        {
                            // Holding the faceThread monitor keeps the feature thread from copying
                            // landmarks and featureMat while they are being replaced here.
                            synchronized(faceThread)
                            {
                                // The model loads on the first frame that reaches this point, on
                                // this worker thread, with a non-cancelable progress dialog shown
                                // meanwhile; that frame produces no result.
                                // NativeFlags.modelLoaded is static, so later instances skip the
                                // load.
                                if (!NativeFlags.modelLoaded)
                                {
                                    runOnUiThread(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            progressDialog = new ProgressDialog(LiveFeaturesActivity.this, R.style.MyTheme);
                                            progressDialog.setCancelable(false);
                                            progressDialog.show();
                                        }
                                    });

                                    loadModel(); //If no model loaded, load it here

                                    runOnUiThread(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            progressDialog.dismiss();
                                        }
                                    });
                                } else {

                                    // A box whose entry 2 does not exceed entry 0 has no width and
                                    // counts as no face; this covers the all-zero box that exists
                                    // before any detection.
                                    if ((localFaceBox[2] - localFaceBox[0]) > 0) {
                                        landmarks = imageAnalysis.n_facialLandmarkDetection_SingleFace(mat.nativeAddr, detectScale,
                                                true, localFaceBox);
                                    } else {
                                        // Writes the flag into the array from the previous
                                        // detection and leaves its other entries as they were.
                                        landmarks[150] = 1; //mark the frame as having no face
                                    }

                                    // featureMat receives the frame whether or not a face was
                                    // found, so the display keeps updating.
                                    mat.copyTo(featureMat);

                                    featureReady = true;
                                    // Called while holding the faceThread monitor, as notify
                                    // requires.
                                    faceThread.notify();

                                }

                            }
                        }
                        catch (Exception e)
                        {
                            Log.d(TAG, "Error at facialLandMarkDetection: " + e.getMessage());
                        }

                    }

                    if (stopRequested)
                    {
                        break;
                    }
                } //while
                mat.release();
            }
            catch (Exception ex)
            {
                Log.d(TAG, "Exception arise at running thread");
            }
        } //run
    }

    /**
     * Before Android 6.0, permissions are granted at install time, so the runtime check is skipped
     * and the method returns true.
     */
    private boolean hasPermission(String permission)
    {
        if (isMarshmallowOrLater())
        {
            return PermissionChecker.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
        }
        return true;
    }

    /**
     * Called after parseStrings fills StringCache.cache, or directly from onCreate when the cache
     * is already set for the current language; a failed lookup leaves the default texts in place.
     */
    private void applyStrings() {
        try {
            continueText.setText(Utils.getAppStringByKey(UiStrings.continueLabel));
            faceNotDetectedMessage = Utils.getAppStringByKey(UiStrings.faceNotDetectedKey);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests the strings from the service only when none are stored or the stored ones belong to
     * another language; otherwise it parses the stored copy right away. During the request, a
     * non-cancelable dialog covers the screen until the callback arrives.
     */
    private void fetchStrings () {

        String syncStringPrevLang = PrefsHelper.getStringPref(this, "SynclangCodeAppString", "");

        if (!PrefsHelper.containsPref(this, "app_strings") || !syncStringPrevLang.equals(langCode)) {

            try {
                languageLoading = true;
                final ProgressDialog pd = new ProgressDialog(this, R.style.MyTheme);
                pd.setCancelable(false);
                pd.show();

                ApiClient apiClient = new ApiClient(new ApiClient.ServiceCallback() {
                    @Override
                    public void onServiceCallSuccess (ServiceResponse response, int callerId) {
                        pd.dismiss();
                        languageLoading = false;
                        // 305 is the caller id passed to requestAppStrings below, and it
                        // identifies this response.
                        if (callerId == 305) {
                            // On a failed or empty response, parseStrings still runs and falls
                            // back to any strings stored for this language or to the bundled
                            // asset.
                            if (response.success && response.body != null)
                            {
                                utils.setSharedPreferenceValue("app_strings", response.body);
                                utils.setSharedPreferenceValue("SynclangCodeAppString", langCode);
                                parseStrings();
                            } else
                            {
                                parseStrings();
                            }
                        }
                    }
                });

                apiClient.requestAppStrings(langCode, 305);

            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            parseStrings();
        }
    }

    /**
     * Stored strings are used only when they were synced for the current language, and anything
     * shorter than 5 characters is replaced by appStrings.json from the assets. The JSON must be
     * an array of objects with Key and Value fields, and a duplicate Key keeps its last value. A
     * parse error is printed and leaves StringCache.cache unchanged.
     */
    private void parseStrings() {

        try {
            String appStrings = "";
            String syncLangCode = PrefsHelper.getStringPref(this, "SynclangCodeAppString", "");
            if (PrefsHelper.containsPref(this, "app_strings") && syncLangCode.equals(langCode)) {
                appStrings = PrefsHelper.getStringPref(this, "app_strings", "");
            }

            if (appStrings == null || appStrings.length() < 5) //if there is no appString file in preference or is invalid,
            {                                                 //get it from assets file.
                appStrings = loadAssetString("appStrings.json");
            }

            JSONArray stringsArray = new JSONArray(appStrings);
            HashMap<String, String> stringsMap = new HashMap<String, String>();

            for (int i = 0, size = stringsArray.length(); i < size; i++) {
                stringsMap.put(stringsArray.getJSONObject(i).getString("Key"), stringsArray.getJSONObject(i).getString("Value"));
            }

            StringCache.cache = stringsMap;
            applyStrings();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Request code 1 is matched in onRequestPermissionsResult, where the result arrives later and
     * asynchronously.
     */
    private void requestCameraPermission()
    {
        if (isMarshmallowOrLater() && !hasPermission(Manifest.permission.CAMERA)) //camera service permission control
        {
            ActivityCompat.requestPermissions(LiveFeaturesActivity.this, new String[]{Manifest.permission.CAMERA}, 1);
        }
    }

    /**
     * Called from initViews and again on configuration changes, because openCamera sizes the
     * preview from these values.
     */
    private void updateScreenSize()
    {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
    }

    /**
     * Opens the camera, picks a preview size for the screen's aspect ratio, sizes the views,
     * registers the frame buffer, allocates the native frame and the output bitmap, and starts the
     * workers if they are not running. Failing to open the camera reports
     * ERROR_CAMERA_NOT_AVAILABLE and finishes the activity; any later failure is only logged.
     */
    private void openCamera()
    {
        try
        {
            try
            {
                camera = Camera.open(cameraId);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                finishWithError(BTBP.OpenCameraCallback.ERROR_CAMERA_NOT_AVAILABLE);
                return;
            }

            Camera.Parameters parameters = camera.getParameters();
            List<Camera.Size> previewSizes = parameters.getSupportedPreviewSizes();
            float surfaceAR = (float) screenWidth / (float) screenHeight;

            Camera.Size size = utils.getLiveMirrorPreviewSize(previewSizes, surfaceAR);

            Log.d(TAG, "Width : " + size.width + " Height : " + size.height);

            // Preview sizes are landscape, so height over width is the aspect ratio of the
            // portrait view; the surface size below swaps width and height to match.
            float cameraAR = (float) size.height / (float) size.width;
            parameters.setPreviewFormat(ImageFormat.NV21);
            parameters.setPreviewSize(size.width, size.height);

            int surfaceWidth = size.height;
            int surfaceHeight = size.width;


            // Fits the surface to the screen, first to the full width and then, if it is too tall,
            // to the full height. For example, a 1080x1920 screen and a 1280x720 preview give
            // 720x1280, which is widened to 1080 with height 1080 / 0.5625 = 1920 and then fits.
            if(surfaceWidth != screenWidth) {
                surfaceWidth = screenWidth;
                surfaceHeight = (int) ((float) screenWidth / cameraAR);
            }

            if (surfaceHeight > screenHeight) {
                surfaceHeight = screenHeight;
                surfaceWidth = (int) ((float) screenHeight * cameraAR);
            }


            //center the camera view and the feature image
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(surfaceWidth, surfaceHeight);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            cameraViewContainer.setLayoutParams(params);
            featureImageView.setLayoutParams(params);

            //change notification layout width
            RelativeLayout.LayoutParams notificationParam = (RelativeLayout.LayoutParams) notificationText.getLayoutParams();

            // Keeps the notification at 80% of the visible camera width.
            notificationParam.width = (int) (surfaceWidth * 0.8);

            notificationText.setLayoutParams(notificationParam);

            // Sets the orientation on the parameters before they are applied; it also sets
            // cameraRotation, which onPreviewFrame passes to n_preprocessing.
            setCameraOrientation(parameters);
            camera.setParameters(parameters);

            //set preview frame buffer for processing
            previewBuffer = new byte[size.width * size.height * ImageFormat.getBitsPerPixel(parameters.getPreviewFormat()) / 8];

            previewWidth = size.width;
            previewHeight = size.height;
            // NV21 uses 12 bits per pixel, so a 1280x720 preview needs 1280*720*12/8 = 1382400
            // bytes; the buffer is queued once here and re-queued after each frame in
            // onPreviewFrame.
            camera.addCallbackBuffer(previewBuffer); //This is initial step for copying frames to preview buffer
            camera.setPreviewCallbackWithBuffer(this); //set preview callback

            // NV21 stores a full-height luminance plane followed by a half-height interleaved
            // chroma plane, hence 1.5 times the preview height in rows.
            yuvMat.create(previewHeight + previewHeight / 2, previewWidth, NativeFlags.matType);

            double cam;
            // Devices with more than 4 cores get the larger pixel budget.
            if (Utils.getNumberOfCores() > 4) {
                cam = 388800.0;
            } else {
                cam = 307200.0;
            }

            Log.d(TAG,"pixels" +cam);


            // For example, a 1280x720 preview (921600 pixels) with the 307200 budget gives sqrt(3)
            // ≈ 1.732, and detectScale becomes sqrt(307200 / 43200) ≈ 2.67.
            downscaleFactor = Math.sqrt((previewHeight * previewWidth) / cam);
            detectScale = Math.sqrt(cam / 43200.0);

            if (featureBitmap == null) {
                // Width and height are swapped relative to the preview to match a portrait frame;
                // with the example above, the bitmap is 415x739.
                featureBitmap = Bitmap.createBitmap((int) (previewHeight / downscaleFactor), (int) (previewWidth / downscaleFactor), Bitmap.Config.ARGB_8888);
            } else {
                // A bitmap of a different size, for example after a camera switch, is detached
                // from the view before it is recycled, so the view never draws a recycled bitmap.
                if (featureBitmap.getWidth() != (int) (previewHeight / downscaleFactor) || featureBitmap.getHeight() != (int) (previewWidth / downscaleFactor)) {
                    featureImageView.setImageBitmap(null);
                    featureBitmap.recycle();
                    featureBitmap = Bitmap.createBitmap((int) (previewHeight / downscaleFactor), (int) (previewWidth / downscaleFactor), Bitmap.Config.ARGB_8888);
                }
            }

            // The workers start only here, after the native buffers exist.
            if (!threadsRunning) {
                toggleProcessing(true);
            }

        }
        catch (Exception ex)
        {
            Log.d(TAG, "Error at setting camera parameters : " + ex.getMessage());
        }
    }

    /**
     * Stops frame delivery before stopping the preview, then joins the workers; it does nothing
     * when no camera is open.
     */
    private void releaseCamera()
    {
        if (camera != null)
        {
            camera.setPreviewCallbackWithBuffer(null);
            // Detaches the preview view as a surface callback, so it no longer reacts to surface
            // changes for this camera.
            mPreview.getHolder().removeCallback(mPreview);
            camera.stopPreview();
            camera.release();
            camera = null;
            if (threadsRunning) {
                toggleProcessing(false);
            }
        }
    }

    /**
     * openCamera restarts the workers that releaseCamera stopped; the existing surfaceHolder is
     * reused for the new camera because openCamera itself does not start a preview.
     */
    private void restartCamera()
    {
        releaseCamera();
        openCamera();
        if (camera != null)
        {
            try
            {
                camera.setPreviewDisplay(surfaceHolder);
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            camera.startPreview();
        }

    }

    /**
     * Used for the back action: it reports success rather than an error and then finishes.
     */
    private void finishWithSuccess()
    {
        damageCallback.onSuccess();
        finish();
    }

    private boolean isMarshmallowOrLater()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * Called only when the device passes the capability check; it creates the native matrices and
     * the animation tables that the camera and worker code depend on later.
     */
    private void initViews() {
        damageCallback = BTBP.openEnvDamageCallback;

        userControls = (RelativeLayout) findViewById(R.id.userControls);
        cameraViewContainer = (RelativeLayout) findViewById(R.id.usercameraView);

        featureImageView = (ImageView) findViewById(R.id.featureImageView);

        notificationText = ((TextView) findViewById(R.id.notification2));
        imageAnalysis = new ImageAnalysisJNI();
        utils = new Utils(this);
        updateScreenSize();

        yuvMat = new Mat();
        grayMat = new Mat();
        featureMat = new Mat();

        fldLibraryPath = utils.getFLDLibraryPath();
        blueLensRadii = new int[11];
        for (int i = 0; i < blueLensRadii.length; i++) {
            // Radii 0, 10, 20, ..., 100.
            blueLensRadii[i] = i * 10;
        }

        contrastLevels = new double[11];
        contrastLevels[0] = 0;
        contrastLevels[1] = 0.3;
        contrastLevels[2] = 0.6;
        contrastLevels[3] = 0.9;
        contrastLevels[4] = 1.2;
        contrastLevels[5] = 1.6;
        contrastLevels[6] = 2.0;
        contrastLevels[7] = 2.5;
        contrastLevels[8] = 3.0;
        contrastLevels[9] = 4.0;
        contrastLevels[10] = 5.0;

        animationMessages = getResources().getStringArray(R.array.BlueLensAnimation);
    }

    /**
     * Returns null when the asset cannot be read; parsing a null string then fails, and
     * parseStrings catches that.
     */
    public String loadAssetString(String fileName) {
        String assetString = null;
        try {
            InputStream assetData = utils.getAssetsData(this, fileName);
            assetString = utils.getStringFromInputStream(assetData);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return assetString;
    }

    /**
     * Called from onResume; it wraps a new CameraPreview around the camera on each resume and
     * resets the animation so it starts from its first step.
     */
    public void openCameraPreview()
    {
        if (fldLibraryPath != null)
        {
            try
            {
                openCamera();
                if (camera == null)
                {
                    return;
                }
                mPreview = new CameraPreview(this, camera);
                surfaceHolder = mPreview.getHolder();
                cameraViewContainer.addView(mPreview);
                // Keeps the controls above the camera view that was just added.
                userControls.bringToFront();
                nextStepDelay = 0;
            }
            catch (Exception e)
            {
                Log.d(TAG, "Error at openCameraMode : " + e.getMessage());
            }
        }
    }

    /**
     * Combines the sensor orientation with the display rotation, and for the front camera negates
     * the display orientation to compensate for its mirror image. For example, a front sensor at
     * 270 with the display at 0 gives display orientation 90 and cameraRotation 270; a back sensor
     * at 90 with the display at 90 gives 0 for both.
     */
    public void setCameraOrientation(Camera.Parameters parameters) {

        Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);

        android.view.Display display = getWindowManager().getDefaultDisplay();
        int rotation = display.getRotation();
        int degrees = 0;

        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;

        }

        int rotDeg =  0;
        if (cameraId == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            rotDeg = (360 - ((info.orientation + degrees) % 360)) % 360;
        } else {  // back-facing
            rotDeg = (info.orientation - degrees + 360) % 360;
        }

        camera.setDisplayOrientation(rotDeg);

        if (cameraId == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            cameraRotation = (info.orientation + degrees + 360) % 360;
        } else {  // back-facing
            cameraRotation = (info.orientation - degrees + 360) % 360;
        }

        parameters.setRotation(cameraRotation);
    }

    //Activity starts
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        try
        {
            super.onCreate(savedInstanceState);

            getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.activity_livefeatures);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

            // Passes a crash on to the previous handler only when it happens on the main thread; a
            // crash on a worker thread ends in handleUncaughtException alone, which reports
            // ERROR_INTERNAL and finishes.
            previousExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
            exceptionHandler = new Thread.UncaughtExceptionHandler()
            {
                @Override
                public void uncaughtException(Thread thread, Throwable ex)
                {
                    handleUncaughtException(ex);
                    if (previousExceptionHandler != null && thread == Looper.getMainLooper().getThread())
                    {
                        previousExceptionHandler.uncaughtException(thread, ex);
                    }
                }
            };
            Thread.setDefaultUncaughtExceptionHandler(exceptionHandler);
            utils = new Utils(this);

            Intent intent = getIntent();
            if (intent.hasExtra("isBack")) {
                intent.getBooleanExtra("isBack", false);
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            } else {
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }

            // Defaults to 2.0 and is clamped to 0 through 5 at the end of onCreate, which the
            // animation's contrast stepping relies on.
            contrast = intent.getDoubleExtra("Contrast", 2.0);

            colored = intent.getBooleanExtra("IsBW", false) ? false : true;

            featureType = intent.getIntExtra("FeatureName", 2);

            Log.d(TAG, "sent params " + contrast + "," + colored + "," + featureType);

            langCode = intent.getStringExtra("langCode");
            // Falls back to en-US when the caller passes no language.
            if (langCode == null) {
                langCode = "en-US";
            }

            savedLangCode = PrefsHelper.getStringPref(this, "langCodeLive", "");

            utils.setSharedPreferenceValue("langCodeLive", langCode);
            continueText = (TextView) findViewById(R.id.tv_continue);


            String syncStringPrevLang = PrefsHelper.getStringPref(this, "SynclangCodeAppString", "");

            // Strings are fetched when nothing is cached in this process or the synced language
            // differs; fetchStrings may still use the stored copy when it matches the current
            // language.
            if (StringCache.cache == null || !syncStringPrevLang.equals(langCode)) {
                fetchStrings();
            } else {
                applyStrings();
            }


            // The request runs asynchronously, and a denial ends the activity in
            // onRequestPermissionsResult.
            requestCameraPermission();

            // On an unsupported device, the views and native objects are never created;
            // deviceCapable stays false, so onPause and onDestroy skip their cleanup.
            if (Utils.isDeviceCapableOfProcessing()) {
                deviceCapable = true;
                initViews();
            } else {
                damageCallback = BTBP.openEnvDamageCallback;
                finishWithError(BTBP.ERROR_DEVICE_NOT_SUPPORTED);
            }

            // For example, a requested 7.5 becomes 5.0 and -1 becomes 0.0.
            contrast = Math.min(5.0, contrast);
            contrast = Math.max(0.0, contrast);

        }
        catch (Exception ex)
        {
            Log.d(TAG, "Error starting camera preview: " + ex.getMessage());
        }
    }

    /**
     * Runs for each delivered frame; the activity lock keeps preprocessing from overlapping the
     * face thread's copy of grayMat and the bitmap conversion.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera)
    {
        synchronized (this)
        {
            imageAnalysis.n_preprocessing(data, yuvMat.nativeAddr, grayMat.nativeAddr, downscaleFactor,
                    cameraRotation, cameraId);

            // Box detection runs on its own thread with a private copy of the frame, so a slow
            // detection does not hold up the preview; until the model has loaded, that thread only
            // frees the copy.
            if (frameCounter % 3 == 0) {
                final Mat boxMat = new Mat();
                grayMat.copyTo(boxMat);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (NativeFlags.modelLoaded) {
                            faceBox = imageAnalysis.n_faceBoxDetection(boxMat.nativeAddr, detectScale);
                        }
                        boxMat.release();
                    }
                }).start();
                // Trace: at counter 0 a detection starts and the counter is reset, then
                // incremented to 1; the frames at 1 and 2 skip detection, and at 3 the next
                // detection starts.
                frameCounter = 0;
            }
            frameCounter++;

            frameReady = true;
            this.notify(); //wake the face detection thread waiting for the gray mat
        }

        // Re-queuing the single buffer lets the camera deliver the next frame; after releaseCamera
        // the field is null, so nothing is queued.
        if (this.camera != null)
        {
            this.camera.addCallbackBuffer(previewBuffer);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            {
                // Stops at the first denied camera or storage permission and finishes with the
                // matching error; the break leaves only the for loop.
                for (String perm : permissions)
                {
                    if (!hasPermission(perm))
                    {
                        if (perm.equals(Manifest.permission.CAMERA))
                        {
                            Log.d(TAG, "Can not run the application because camera service permission not granted!");
                            finishWithError(BTBP.OpenCameraCallback.ERROR_CAMERA_ACCESS_DENIED);
                            break;
                        }
                        else if (perm.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE))
                        {
                            Log.d(TAG, "Can not run the application because write external storage service permission not granted!");
                            finishWithError(BTBP.OpenCameraCallback.ERROR_STORAGE_ACCESS_DENIED);
                            break;
                        }
                    }
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    /**
     * A blocking native load from fldLibraryPath, called by the face thread; the static flag is
     * set only after it returns, so box and landmark detection begin only after loading.
     */
    public void loadModel() {
        imageAnalysis.n_loadModel(fldLibraryPath);
        NativeFlags.modelLoaded = true;
    }

    @Override
    protected void onResume()
    {
        try
        {
            super.onResume();
            openCameraPreview();
        }
        catch (Exception ex)
        {
            Log.d(TAG, "Error at onResume : " + ex.getMessage());
        }

    }

    /**
     * Releases in order: the camera and the workers first, then the matrices the joined workers
     * had been reading, then native memory and the preview view.
     */
    @Override
    protected void onPause()
    {
        try
        {
            super.onPause();
            if (deviceCapable) {
                releaseCamera();

                featureMat.release();
                grayMat.release();
                yuvMat.release();
                imageAnalysis.n_releaseMemory(0);
                cameraViewContainer.removeView(mPreview);
            }
        }

        catch (Exception ex)
        {
            Log.d(TAG, "Exception at onPause " + ex.getMessage());
        }
    }

    @Override
    public void onBackPressed()
    {
        finishWithSuccess();
    }


    /**
     * Builds the message and stack trace, releases the camera and reports ERROR_INTERNAL; any
     * failure along the way is only logged, so the handler itself does not throw.
     */
    public void handleUncaughtException(Throwable e)
    {
        String errorMessage = "";
        try
        {
            errorMessage = "Exception Message :" + e.getMessage() + "\nException Stacktrace : \n";
            StackTraceElement[] elementArray = e.getStackTrace();
            for (StackTraceElement element: elementArray)
            {
                errorMessage += element + "\n";
            }
            Log.d(TAG, errorMessage);
            releaseCamera();
            finishWithError(BTBP.ERROR_INTERNAL);
        }
        catch (Exception ex)
        {
            Log.d(TAG, "handleUncaughtException() - " + e.getMessage());
        }
    }

    /**
     * The static cameraId carries the choice into restartCamera and into later instances.
     */
    public void onToggleCameraClicked(View v)
    {
        if (cameraId == Camera.CameraInfo.CAMERA_FACING_BACK)
        {
            cameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;
        }
        else
        {
            cameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
        }
        restartCamera();
    }

    public void onBackButtonClicked(View v)
    {
        onBackPressed();
    }

    /**
     * The screen size is refreshed before the restart because openCamera sizes the surface from
     * it.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateScreenSize();
        restartCamera();
    }

    /**
     * Frees the native matrices and the bitmap only when initViews created them, and restores the
     * previous crash handler only if no other handler has replaced this one meanwhile.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "destroy objects");
        if (deviceCapable) {
            if (featureBitmap != null && !featureBitmap.isRecycled()) {
                featureBitmap.recycle();
            }
            featureBitmap = null;
            featureMat.delete();
            featureMat = null;
            grayMat.delete();
            grayMat = null;
            yuvMat.delete();
            yuvMat = null;
            previewBuffer = null;
        }
        if (Thread.getDefaultUncaughtExceptionHandler() == exceptionHandler) {
            Thread.setDefaultUncaughtExceptionHandler(previousExceptionHandler);
        }
        System.gc();
        Runtime.getRuntime().gc();
    }
}
