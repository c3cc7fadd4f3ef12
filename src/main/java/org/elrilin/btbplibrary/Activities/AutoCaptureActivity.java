/*
 * Captures a face photo manually, from the gallery, or automatically once live analysis of the
 * camera preview reports a zero result without a break through a three-second countdown.
 * onPreviewFrame converts each frame natively into grayMat and starts a face-box search every
 * third frame. FaceWorker turns the box into landmarks, FeatureWorker runs the native quality
 * check, and onQualityResult shows hints or counts down on the UI thread. The workers share mats,
 * boxes, landmarks and ready flags, handing off by wait/notify on the activity and on faceThread.
 * A saved or picked image is checked by runQualityCheck and passed to PhotoPreivewActivity, and
 * failures finish the screen through openCameraCallback.onError.
 */
package org.elrilin.btbplibrary.Activities;

import AI.NativeFlags;
import AI.ImageAnalysisJNI;
import AI.Mat;

import Utilities.BitmapLoader;
import Utilities.PrefsHelper;
import Utilities.StringCache;
import Utilities.UiStrings;
import Utilities.Utils;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.PointF;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.ExifInterface;
import android.media.FaceDetector;
import android.media.SoundPool;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.PermissionChecker;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.elrilin.btbplibrary.ApiClient;
import org.elrilin.btbplibrary.BTBP;
import org.elrilin.btbplibrary.CameraPreview;
import org.elrilin.btbplibrary.R;
import org.elrilin.btbplibrary.ServiceResponse;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Also the preview callback: the camera hands NV21 frames to onPreviewFrame through the single
 * buffer registered in openCamera.
 */
public class AutoCaptureActivity extends AppCompatActivity implements Camera.PreviewCallback {

    private static final String TAG = "AutoCaptureActivity";
    /**
     * Request code passed to startActivityForResult in openGallery and matched in
     * onActivityResult.
     */
    private static final int PICK_IMAGE_REQUEST = 100;

    /*Callbacks*/
    BTBP.OpenCameraCallback openCameraCallback;
    /*Camera fields*/
    public static int cameraId = Camera.CameraInfo.CAMERA_FACING_FRONT; //Front Camera value = 1
    /**
     * Open camera handle; releaseCamera sets it back to null, and onPreviewFrame and
     * onQualityResult test it before use.
     */
    public Camera camera;
    /*End of Camera fields*/

    CameraPreview cameraPreview;
    private RelativeLayout cameraContainer;
    private RelativeLayout controlsLayout;
    /**
     * instructionText shows the guideline string from applyAppStrings, hintText the title and
     * content of a repeated quality code, countdownText the 3-2-1 digits.
     */
    private TextView instructionText, hintText, countdownText;
    /*Utilities*/
    private Utils utils;
    private SharedPreferences prefs;
    /**
     * Maps a response code, as a decimal string, to its ResponseTitle and ResponseContent; filled
     * from the cached IQCParams JSON or, failing that, from the bundled resource arrays.
     */
    private HashMap<String, HashMap<String, String>> responseMessages;
    /**
     * Rotation in degrees set by setCameraOrientation, written into captured JPEGs and passed to
     * native preprocessing.
     */
    private int cameraRotation = 0;
    /**
     * Path of the image handed to the quality check and the preview screen: the saved capture, a
     * MediaStore path, or the cache copy of a picked image.
     */
    private String imagePath = "";
    /**
     * Static so the language carries over to a new instance started with the isBack extra, which
     * does not read langCode from its intent.
     */
    private static String langCode;
    /**
     * Value of the langCode preference as it was before setupViews overwrites it with the current
     * language.
     */
    private String savedLangCode;
    /**
     * Created only on the two ABIs in abiList; other devices leave it null and take the
     * Android-only quality path in runQualityCheck.
     */
    private ImageAnalysisJNI analyzer;
    /*End of Utilities*/
    /*hardware fields*/
    private String abi; //armeabi, armeabi-v7a, armeabi-v7a-hard (24), arm64-v8a (64), x86, x86_64, mips, and mips64
    /**
     * Device minimums checked by isDeviceCapable before live analysis is enabled: RAM as
     * Utils.getRamSize reports it, one of the listed ABIs, and a core count; the ABI list also
     * chooses the native or Android quality check.
     */
    final long minRamMb = 600;
    final String[] abiList = new String[]{"armeabi-v7a", "arm64-v8a"};
    final int minCores = 2;
    /*End of Hardware fields*/
    /*Frame processing param*/
    private double lastTickTime = 0, lastFpsTime = 0;
    private int spareCounter = 0;
    /**
     * Results counted in the current one-second window of onQualityResult, then turned into fps
     * and minStableFrames.
     */
    private int frameCount = 0;
    /**
     * fps stays 30 until the first full window is measured; FeatureWorker divides it by fpsDivisor
     * for n_setFPS.
     */
    private int fpsDivisor = 5, fps = 30;
    /**
     * Preview size as set on the camera; sizes yuvMat and scaleFactor.
     */
    private int previewWidth = 0, previewHeight = 0;
    /**
     * Hand-off flags: onPreviewFrame sets faceFrameReady for FaceWorker, FaceWorker sets
     * landmarksReady for FeatureWorker, and each consumer clears its own flag.
     */
    private boolean faceFrameReady = false, landmarksReady = false;
    /**
     * stopRequested makes both workers leave their loops; nativeReady records that the mats exist
     * and must be released in onPause and deleted in onDestroy.
     */
    private boolean stopRequested = false, nativeReady = false;
    /**
     * True while a language or IQC download is in flight; onQualityResult then hides hints and
     * holds the countdown.
     */
    private boolean fetchingStrings = false;
    /**
     * Tells the preview screen the image came from the gallery, sent as CameraFacing 2 instead of
     * the camera id.
     */
    private boolean fromGallery = false;
    /**
     * Capture state: UN_DEFINED while live analysis may still trigger, AUTO after the countdown
     * fired, MANUAL after the capture button; only UN_DEFINED feeds frames to the workers and the
     * countdown.
     */
    public enum Mode {
        MANUAL,
        AUTO,
        UN_DEFINED
    }
    private Mode mode = Mode.UN_DEFINED;
    /**
     * Cleared by showCapturedPreview so the onPause that follows leaves the preview view in place
     * while the activity finishes.
     */
    private boolean previewAttached = true;
    /**
     * Whether live analysis runs; openCamera and releaseCamera use it to decide whether the
     * workers start or stop.
     */
    private boolean autoCaptureEnabled = false;
    /**
     * Tracks whether the two workers are alive so openCamera starts them once and releaseCamera
     * joins them once.
     */
    private boolean processingRunning = false;
    /*Widgets*/
    private ImageView faceOutline;
    private ImageButton galleryButton, captureButton, autoCaptureButton;
    /**
     * Holds the shutter click loaded in setupViews and played by shutterCallback; released in
     * onDestroy.
     */
    private SoundPool soundPool;
    private int shutterSoundId;
    /**
     * The default handler in place before onCreate, chained to for main-thread crashes and put
     * back in onDestroy; exceptionHandler is the one this activity installs.
     */
    private Thread.UncaughtExceptionHandler previousExceptionHandler, exceptionHandler;
    /**
     * Progress dialog shown by FaceWorker while the face model loads; dismissed there or by
     * showCapturedPreview.
     */
    private ProgressDialog progressDialog;
    /*Threads*/
    private Thread faceThread, featureThread;
    /**
     * Native mats: yuvMat holds the raw NV21 frame, grayMat the preprocessed frame, rgbMat the
     * copy of the frame the latest landmarks came from. All three exist only when the device is
     * capable.
     */
    private Mat yuvMat, grayMat, rgbMat;
    /**
     * The one callback buffer the camera fills; onPreviewFrame returns it to the camera after each
     * frame.
     */
    private byte[] previewBuffer;
    private int screenWidth, screenHeight;
    /**
     * Surface holder of the CameraPreview, reattached to the new camera in restartPreview.
     */
    public SurfaceHolder previewHolder;
    /**
     * Time the current run of zero results began; 0 means not started, and any nonzero result or a
     * download resets it.
     */
    private double countdownStart = 0;
    /**
     * Index in stableCounts of the code seen last, or -1 before any; switching codes zeroes the
     * old counter.
     */
    private int lastStableIndex = -1;
    /**
     * Code whose hint is on screen, so the text is only rewritten when the code changes.
     */
    private int lastHintIndex = 0;
    /**
     * Set in openCamera: scaleFactor = sqrt(previewHeight × previewWidth / 307200), e.g. 1280×720
     * gives sqrt(3) ≈ 1.73; detectScale is the fixed sqrt(307200 / 43200) ≈ 2.67.
     */
    private double scaleFactor = 0;
    private double detectScale = 0;
    /**
     * Counts frames so that face-box detection starts on every third frame.
     */
    private int frameSkipCounter = 0;
    /**
     * How many times a code must repeat before its hint shows; recomputed as a third of the
     * measured fps.
     */
    private int minStableFrames = 5;
    /**
     * Path of the landmark model file from Utils, checked to exist and be non-empty before the
     * thresholds are read.
     */
    private String modelPath = null;
    /**
     * Latest face box from the detection thread, written and cloned under the activity lock; index
     * 2 minus index 0 is the width FaceWorker tests.
     */
    private int[] faceBoxes = new int[4];
    /**
     * Landmark output from native code; slot 150 is set to 1 when the box width is not positive,
     * which sends FeatureWorker past the native check.
     */
    private int[] landmarkResult = new int[151];
    /**
     * Quality thresholds read in setupViews, one per resource array, passed to both native quality
     * checks.
     */
    private double[] thresholds = new double[13];
    /**
     * Entry chosen within each resource array; all use entry 1 except mouthOpen, which uses entry
     * 3.
     */
    private int[] thresholdIndex = new int[13];
    /**
     * One stability counter per entry of responseCodes, using the same indices.
     */
    private int[] stableCounts = new int[17];
    /**
     * Known quality codes; position i also pairs with entry i of the responseTitle and
     * responseContent arrays in loadDefaultIqcParams, and entry 0 is what FeatureWorker reports
     * without landmarks.
     */
    private int[] responseCodes = new int[]{
            2012, 2013,
            2014, 2015,
            2016, 2017,
            2001, 2002,
            2003, 2004,
            2005, 2006,
            2007, 2008,
            2009, 2010,
            2011};

    /**
     * handle error
     *
     * @param errorCode error code
     * @param errorMsg  error message
     */
    private void reportError(int errorCode, String errorMsg) {
        // Reports errorCode through the callback taken from BTBP.openCameraCallbacks in
        // setupViews, then finishes the activity.
        openCameraCallback.onError(errorCode);
        finish();
    }

    /**
     * stop auto photo capture
     *
     * @param hide true / false
     */
    private void setOverlayVisible(boolean hide) {
        // true hides the guideline while auto capture runs; false shows it, hides any hint and
        // clears the countdown for manual capture.
        if (hide) {
            instructionText.setVisibility(View.GONE);
        } else {
            instructionText.setVisibility(View.VISIBLE);
            hintText.setVisibility(View.GONE);
            countdownText.setText("");
        }
    }

    /**
     * set threads state
     *
     * @param run true / false
     */
    private void setProcessingRunning(boolean run) {
        // Starting clears both hand-off flags and stopRequested first, so fresh workers neither
        // act on a stale frame nor exit at once.
        if (run) {
            faceFrameReady = false;
            landmarksReady = false;
            stopRequested = false;
            Log.d(TAG, "start thread");
            // faceThread is assigned before FeatureWorker starts because FeatureWorker locks and
            // waits on that object.
            faceThread = new Thread(new FaceWorker());
            faceThread.start();
            featureThread = new Thread(new FeatureWorker());
            featureThread.start();
            processingRunning = true;
        } else {
            try {
                // Stopping sets the flag, wakes FaceWorker on the activity monitor and
                // FeatureWorker on the faceThread monitor, then joins both, so neither worker
                // touches the mats once the joins return.
                stopRequested = true;
                Log.d(TAG, "Notify thread");
                synchronized (this) {
                    this.notify();
                }
                synchronized (faceThread) {
                    faceThread.notify();
                }
                Log.d(TAG, "Waiting for thread");
                faceThread.join();
                featureThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } finally {
                // Cleared even when the join is interrupted, so the next start creates new
                // threads.
                faceThread = null;
                featureThread = null;
            }
            processingRunning = false;
        }
    }

    /**
     * check camera/external storage permission is granted
     *
     * @param permission permission
     * @return granted/unGranted boolean
     */
    private boolean hasPermission(String permission) {
        // Runtime checks apply only from API 23; earlier versions grant permissions at install, so
        // the answer is true.
        if (isMarshmallowOrAbove()) {
            return PermissionChecker.checkSelfPermission(this, permission) == PermissionChecker.PERMISSION_GRANTED;
        }
        return true;
    }

    /**
     * check all condition and give result
     *
     * @param response responseCode for all conditions.
     */
    private void onQualityResult(final int response) {
        // Runs on the UI thread because it changes views and may call takePicture; each call
        // carries one result from FeatureWorker.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                synchronized (this) {
                    try {
                        // fps measurement: results are counted until more than 1000 ms pass, e.g.
                        // 24 results in that window give fps 24 and minStableFrames 8. The very
                        // first pass only starts the clock, since lastFpsTime is still 0.
                        frameCount++;
                        double currentTime = System.currentTimeMillis();
                        if (currentTime - lastFpsTime > 1000) {
                            if (lastFpsTime > 0) {
                                minStableFrames = frameCount / 3;
                                fps = frameCount;
                            }
                            lastFpsTime = (double) System.currentTimeMillis();
                            frameCount = 0;
                        }

                        // A zero countdownStart marks a new run, so the first call of a run
                        // becomes the countdown's start.
                        if (countdownStart == 0) {
                            countdownStart = (double) System.currentTimeMillis();
                        }

                        // Once a capture has been triggered, AUTO or MANUAL, results change
                        // nothing beyond the fps count.
                        if (mode == Mode.UN_DEFINED) {
                            // A zero result with no download in flight advances the countdown; any
                            // other result, or a download, resets countdownStart at the end of the
                            // other branch.
                            if (response == 0 && !fetchingStrings) {
                                double diff = System.currentTimeMillis() - countdownStart;

                                lastHintIndex = response;
                                try {
                                    hintText.setVisibility(View.GONE);
                                    // Digits follow the time since countdownStart: e.g. 1500 ms
                                    // shows 2, and from 3000 ms the picture is taken and mode
                                    // becomes AUTO, so later results stop here.
                                    if (diff < 1000) {
                                        countdownText.setText("3");
                                    } else if (diff < 2000) {
                                        countdownText.setText("2");
                                    } else if (diff < 3000) {
                                        countdownText.setText("1");
                                    } else {
                                        countdownText.setText("");
                                        if (camera != null) {
                                            // mode is set only after takePicture returns, so if it
                                            // throws the catch logs it and the next zero result
                                            // tries again.
                                            camera.takePicture(shutterCallback, null, pictureCallback);
                                            mode = Mode.AUTO;
                                        }
                                    }
                                } catch (Exception e) {
                                    Log.d(TAG, "Error at taking capture:" + e.getMessage());
                                }
                            } else {
                                countdownText.setText("");
                                // During a download the hint stays hidden, and setting
                                // lastHintIndex to 0 forces the text to be written again when
                                // hints resume.
                                if (fetchingStrings) {
                                    hintText.setVisibility(View.GONE);
                                    lastHintIndex = 0;
                                } else {
                                    // A code outside responseCodes gives -1 and changes nothing on
                                    // screen, but still resets the countdown below.
                                    int index = indexOfCode(response);
                                    if (index != -1) {
                                        String message = getResponseMessage(response);
                                        // A hint appears only after the same code has arrived more
                                        // than minStableFrames times with no other known code in
                                        // between; e.g. with minStableFrames 8 it first shows on
                                        // the tenth arrival.
                                        if (stableCounts[index] > minStableFrames) {
                                            if (hintText.getVisibility() == View.GONE) {
                                                hintText.setVisibility(View.VISIBLE);
                                            }
                                            if (response != lastHintIndex) {
                                                hintText.setText(message);
                                                lastHintIndex = response;
                                            }
                                        }
                                        stableCounts[index]++;
                                        // When a different code arrives, the previous code's
                                        // counter is zeroed, so only one code builds up at a time.
                                        if (lastStableIndex != index) {
                                            if (lastStableIndex != -1) {
                                                stableCounts[lastStableIndex] = 0;
                                            }
                                            lastStableIndex = index;
                                        }
                                    }
                                }
                                countdownStart = 0;
                            }
                        }
                    } catch (Exception e) {
                        Log.d("AutoCaptureActivity", "Error at Viewing: " + e.getMessage());
                    }
                }
            }
        });
    }

    /**
     * finish activity with error code
     * @param errCode error code
     */
    private void finishWithError(int errCode) {
        // Same effect as reportError without a message; used where setup, the battery check or the
        // user ends the screen.
        openCameraCallback.onError(errCode);
        finish();
    }

    private void setupViews() {

        Log.d(TAG, "Camera activity launched");

        // Taken before any check below can fail, since finishWithError reports through this
        // callback.
        openCameraCallback = BTBP.openCameraCallbacks;
        // Screen size is read before the camera opens because openCamera fits the preview view to
        // it.
        readScreenSize();

        registerBatteryReceiver();

        utils = new Utils(this);

        // Too little memory, as Utils judges it, ends the screen before any view or camera work.
        if (!utils.checkMemoryAvailability()) {
            finishWithError(BTBP.ERROR_INSUFFICIENT_STORAGE);
            return;
        }

        prefs = utils.getSharedPreference();
        // The stored language is kept in savedLangCode before the current one replaces it in
        // preferences.
        savedLangCode = utils.getSharedPreferenceString("langCode");
        utils.setSharedPreferenceValue("langCode", AutoCaptureActivity.langCode);

        captureButton = (ImageButton) findViewById(R.id.capture_button);
        // Capture stays disabled until fadeInButton enables it after its animation.
        captureButton.setEnabled(false);

        galleryButton = (ImageButton) findViewById(R.id.gallery_button);

        // The gallery button appears only when an entry named IWantGallery exists in the public
        // Pictures directory.
        boolean isGalleryEnabled = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "IWantGallery").exists();
        if (isGalleryEnabled) {
            galleryButton.setVisibility(View.VISIBLE);
        }

        autoCaptureButton = (ImageButton) findViewById(R.id.auto_capture_btn);
        controlsLayout = (RelativeLayout) findViewById(R.id.userControls);
        cameraContainer = (RelativeLayout) findViewById(R.id.usercameraView);
        faceOutline = (ImageView) findViewById(R.id.face_outline);
        hintText = (TextView) findViewById(R.id.notification2);
        countdownText = (TextView) findViewById(R.id.notification3);
        instructionText = (TextView) findViewById(R.id.notification_position);


        // Single-stream pool on the notification stream; loads the shutter click that
        // shutterCallback plays.
        soundPool = new SoundPool(1, AudioManager.STREAM_NOTIFICATION, 0);
        shutterSoundId = soundPool.load(getApplicationContext(), R.raw.camera_click, 1);

        // Permissions are asked for here, while the camera itself is opened later by onResume and
        // only if CAMERA is already granted.
        requestPermissions();

        // Starts the chain that loads response messages and UI strings from preferences or the
        // network; it may leave fetchingStrings true until a download returns.
        fetchIqcParams();

        abi = Utils.getAbi();
        Log.d("dev", "" + abi);
        // Only on these two ABIs is the model path checked and are the thresholds read; elsewhere
        // thresholds keep their zero defaults and analyzer stays null.
        if (abi.equals(abiList[0]) || abi.equals(abiList[1])) { //armeabi-v7a & arch64-v8a
            modelPath = utils.getFLDLibraryPath();
            // A missing path, or a model file that is absent or empty, ends the screen with
            // ERROR_INTERNAL before analysis is set up.
            if (modelPath == null) {
                finishWithError(BTBP.ERROR_INTERNAL);
                return;
            }
            File file = new File(modelPath);
            if (!file.exists() || file.length() <= 0) {
                Log.d(TAG, "file does not exist");
                finishWithError(BTBP.ERROR_INTERNAL);
                return;
            }
            analyzer = new ImageAnalysisJNI();
            thresholdIndex[0] = 1; //Face Size Away
            thresholdIndex[1] = 1; //Face Size Close
            thresholdIndex[2] = 1; //Face Position
            thresholdIndex[3] = 1; //Head Tilt
            thresholdIndex[4] = 1; //Dark Environment
            thresholdIndex[5] = 1; //Contrast
            thresholdIndex[6] = 1; //Head up/down
            thresholdIndex[7] = 1; //Face Tilt
            thresholdIndex[8] = 1; //Forehead Gradient
            thresholdIndex[9] = 1; //Cheek Gradient
            thresholdIndex[10] = 1; //top to bottom gradient
            thresholdIndex[11] = 1; //Forehead Shine
            thresholdIndex[12] = 1 + 2; //Mouth Open
            // Each threshold is parsed from its resource string array at the entry chosen above; a
            // non-numeric entry throws out of setupViews into the catch in onCreate, which reports
            // ERROR_INTERNAL.
            thresholds[0] = Double.parseDouble(getResources().getStringArray(R.array.face_sizeAway)[thresholdIndex[0]]);
            thresholds[1] = Double.parseDouble(getResources().getStringArray(R.array.face_sizeClose)[thresholdIndex[1]]);
            thresholds[2] = Double.parseDouble(getResources().getStringArray(R.array.face_position)[thresholdIndex[2]]);
            thresholds[3] = Double.parseDouble(getResources().getStringArray(R.array.head_tilt)[thresholdIndex[3]]);
            thresholds[4] = Double.parseDouble(getResources().getStringArray(R.array.darkEnvironment)[thresholdIndex[4]]);
            thresholds[5] = Double.parseDouble(getResources().getStringArray(R.array.contrast)[thresholdIndex[5]]);
            thresholds[6] = Double.parseDouble(getResources().getStringArray(R.array.head_up_down)[thresholdIndex[6]]);
            thresholds[7] = Double.parseDouble(getResources().getStringArray(R.array.face_tilt)[thresholdIndex[7]]);
            thresholds[8] = Double.parseDouble(getResources().getStringArray(R.array.foreheadGradient)[thresholdIndex[8]]);
            thresholds[9] = Double.parseDouble(getResources().getStringArray(R.array.cheekGradient)[thresholdIndex[9]]);
            thresholds[10] = Double.parseDouble(getResources().getStringArray(R.array.topToBottomGradient)[thresholdIndex[10]]);
            thresholds[11] = Double.parseDouble(getResources().getStringArray(R.array.foreheadShine)[thresholdIndex[11]]);
            thresholds[12] = Double.parseDouble(getResources().getStringArray(R.array.mouthOpen)[thresholdIndex[12]]);
        }
        // With a capable device the mats are created here; openCamera sizes yuvMat, onPause
        // releases their data and onDestroy deletes them.
        if (isDeviceCapable()) {
            nativeReady = true;
            Log.d("dev", "true");
            yuvMat = new Mat();
            grayMat = new Mat();
            rgbMat = new Mat();
            if (utils.getSharedPreferenceInt("isAutoCapture") == 1) {
                autoCaptureEnabled = true;
            } else {
                autoCaptureEnabled = false;
            }
            autoCaptureEnabled = true;
            if (autoCaptureEnabled) {
                setOverlayVisible(true);
                autoCaptureButton.setImageResource(R.drawable.auto_capture_on);
            } else {
                setOverlayVisible(false);
                captureButton.setVisibility(View.VISIBLE);
                autoCaptureButton.setImageResource(R.drawable.auto_capture_off);
            }
            autoCaptureButton.setVisibility(View.GONE);
        } else {
            // Devices that cannot run analysis get manual capture only, with the guideline hidden
            // and the capture button shown.
            autoCaptureEnabled = false;
            setOverlayVisible(true);
            captureButton.setVisibility(View.VISIBLE);
            autoCaptureButton.setVisibility(View.GONE);
        }
    }

    /**
     * @return whether the device can run the live face analysis
     */
    private boolean isDeviceCapable() {
        // Besides answering, this hides the camera switch when fewer than two cameras exist, and
        // falls back to the back camera if the front one is selected but none is found.
        long ram = Utils.getRamSize();
        Log.d("dev", "" + ram);
        int cores = Utils.getNumberOfCores();
        Log.d("dev", "" + cores);
        int result = Camera.getNumberOfCameras();
        if (result < 2) {
            ImageButton cameraSwitchButton = (ImageButton) findViewById(R.id.toggle_camera);
            cameraSwitchButton.setVisibility(View.GONE);
            if (cameraId == Camera.CameraInfo.CAMERA_FACING_FRONT && findFrontCameraIndex() == -1) {
                cameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
            }
        }

        // True only when RAM is at least minRamMb, the ABI is one of abiList and there are at
        // least minCores cores.
        return !(ram < minRamMb || !(abi.equals(abiList[0]) || abi.equals(abiList[1])) || cores < minCores);
    }

    /**
     * api method to read Screen Size
     */
    private void readScreenSize() {
        // Sizes are in pixels for the current orientation, which is why onConfigurationChanged
        // reads them again.
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
    }

    /**
     * open Camera method for STREAM and CAPTURE
     */
    private void openCamera() {
        // An opening failure is reported as ERROR_CAMERA_NOT_AVAILABLE, which finishes the screen
        // through the callback.
        try {
            camera = Camera.open(cameraId);
        } catch (Exception e) {
            try {
                e.printStackTrace();
                reportError(BTBP.OpenCameraCallback.ERROR_CAMERA_NOT_AVAILABLE, e.getMessage());
            } catch (Exception e1) {
                Log.d(TAG, "Error at setting camera parameters : " + e1.getMessage());
                return;
            }
        }

        try {
            Camera.Parameters cameraParameters = camera.getParameters();
            Camera.Size optimalPictureSize;
            List<Camera.Size> pictureSizeList = cameraParameters.getSupportedPictureSizes();
            //start from the first supported size
            optimalPictureSize = pictureSizeList.get(0);
            int maxWidth = 0;
            int maxHeight = 0;

            //pick the largest picture size of at most 5 megapixels
            for (Camera.Size size : pictureSizeList) {
                int newWidth = size.width;
                int newHeight = size.height;
                float newSize = newWidth * newHeight / 1000000f;
                // A size replaces the pick only if both sides are at least those of the current
                // pick and it is at most 5 MP: e.g. 2592×1944 (5.04 MP) is skipped while 2560×1920
                // (4.92 MP) is taken. If nothing qualifies the first listed size stays.
                if (newWidth >= maxWidth && newHeight >= maxHeight && newSize <= 5.0f) {
                    maxWidth = newWidth;
                    maxHeight = newHeight;
                    optimalPictureSize = size;
                }
            }
            maxWidth = 0;
            maxHeight = 0;
            // The ratio is height over width, e.g. 1920 / 2560 = 0.75, and preview sizes are
            // matched against it.
            float aspectRatio = (float) optimalPictureSize.height / (float) optimalPictureSize.width;
            Log.d(TAG, "pic AR : " + (aspectRatio));
            //pick the largest preview size whose aspect ratio is closest to the picture's
            List<Camera.Size> previewSizeList = cameraParameters.getSupportedPreviewSizes();
            float aspectDiff = -1.0f;
            Camera.Size optimalPreviewSized = previewSizeList.get(0);
            for (Camera.Size size : previewSizeList) {
                int newWidth = size.width;
                int newHeight = size.height;
                float newAspectDiff = Math.abs(aspectRatio - ((float) newHeight / (float) newWidth));
                // Ties on the ratio keep the larger size, and a strictly closer ratio restarts the
                // size race: e.g. against 0.75, 1280×720 (diff 0.1875) is replaced by 640×480
                // (diff 0), which 1440×1080 (diff 0) then beats.
                if (aspectDiff == -1.0f || newAspectDiff <= aspectDiff) {
                    if (newAspectDiff != aspectDiff) {
                        aspectDiff = newAspectDiff;
                        maxWidth = 0;
                        maxHeight = 0;
                    }
                    if (newWidth < maxWidth || newHeight < maxHeight) {
                        continue;
                    }
                    maxWidth = newWidth;
                    maxHeight = newHeight;
                    optimalPreviewSized = size;
                }
            }
            // From here aspectRatio is the chosen preview's own height over width.
            aspectRatio = (float) optimalPreviewSized.height / (float) optimalPreviewSized.width;

            Log.d(TAG, "prev  AR: " + (aspectRatio));
            Log.d(TAG, "Preview Width : " + optimalPreviewSized.width + " Preview Height " + optimalPreviewSized.height);
            Log.d(TAG, "Picture Width : " + optimalPictureSize.width + " Picture Height " + optimalPictureSize.height);
            int cameraViewWidth;
            int cameraViewHeight;
            // If the preview's short side equals the screen width the view takes the preview size
            // turned upright; otherwise it spans the screen width with height = width / ratio,
            // e.g. 720 / 0.75 = 960.
            if (optimalPreviewSized.height == screenWidth) {
                cameraViewWidth = optimalPreviewSized.height;
                cameraViewHeight = optimalPreviewSized.width;
            } else {
                cameraViewWidth = screenWidth;
                cameraViewHeight = (int) ((float) cameraViewWidth / aspectRatio);
            }

            // A view taller than the screen is capped at the screen height and its width
            // recomputed from the ratio, e.g. 1920 × 0.75 = 1440.
            if (cameraViewHeight > screenHeight) {
                cameraViewHeight = screenHeight;
                cameraViewWidth = (int) ((float) cameraViewHeight * aspectRatio);
            }
            Log.d("camera", "Preview Width : " + cameraViewWidth + " Preview Height " + cameraViewHeight);

            int preWidth = Math.min(optimalPreviewSized.width, optimalPreviewSized.height);
            int preHeight = Math.max(optimalPreviewSized.width, optimalPreviewSized.height);
            int picWidth = Math.min(optimalPictureSize.width, optimalPictureSize.height);
            int picHeight = Math.max(optimalPictureSize.width, optimalPictureSize.height);
            //set camera parameters for preview and set picture size
            cameraParameters.setPreviewFormat(ImageFormat.NV21);
            cameraParameters.setPreviewSize(optimalPreviewSized.width, optimalPreviewSized.height);
            cameraParameters.setPictureSize(optimalPictureSize.width, optimalPictureSize.height);
            if (Build.VERSION.SDK_INT == 19) {
                cameraParameters.setJpegQuality(90);
            } else {
                cameraParameters.setJpegQuality(100);
            }

            // The preview container is sized to the computed view and centred, and the guideline
            // and hint texts take 90% of its width.
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(cameraViewWidth, cameraViewHeight);
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            cameraContainer.setLayoutParams(layoutParams);

            RelativeLayout.LayoutParams posParams = (RelativeLayout.LayoutParams) instructionText.getLayoutParams();
            RelativeLayout.LayoutParams notParams2 = (RelativeLayout.LayoutParams) hintText.getLayoutParams();
            posParams.width = (int) (cameraViewWidth * 0.9);
            notParams2.width = (int) (cameraViewWidth * 0.9);
            instructionText.setLayoutParams(posParams);
            hintText.setLayoutParams(notParams2);

            //apply orientation and save camera parameters
            setCameraOrientation(cameraParameters);
            // Parameters are applied in one call, after setCameraOrientation has added the capture
            // rotation to them.
            camera.setParameters(cameraParameters);
            // NV21 uses 12 bits per pixel, so the buffer holds width × height × 1.5 bytes, e.g.
            // 1440×1080 needs 2,332,800 bytes.
            previewBuffer = new byte[optimalPreviewSized.width * optimalPreviewSized.height
                    * ImageFormat.getBitsPerPixel(cameraParameters.getPreviewFormat()) / 8];
            previewWidth = optimalPreviewSized.width;
            previewHeight = optimalPreviewSized.height;
            // Only one buffer is queued, so onPreviewFrame must hand it back or frames stop
            // arriving.
            camera.addCallbackBuffer(previewBuffer);
            camera.setPreviewCallbackWithBuffer(this);

            if (nativeReady) {
                // yuvMat takes the NV21 layout of height × 1.5 rows by width columns, e.g. 1080 +
                // 540 = 1620 rows of 1440.
                yuvMat.create(previewHeight + previewHeight / 2, previewWidth, NativeFlags.matType);
                scaleFactor = Math.sqrt((previewHeight * previewWidth) / 307200.0);
                detectScale = Math.sqrt(307200.0 / 43200.0);
            }
            // Workers start once per opened camera; releaseCamera stops them again.
            if (autoCaptureEnabled && !processingRunning) {
                setProcessingRunning(true);
            }
        } catch (Exception e) {
            Log.d(TAG, "Error at setting camera parameters : " + e.getMessage());
        }
    }

    /**
     * release camera
     */
    private void releaseCamera() {
        // The buffer callback is cleared first so no frame arrives during release, the
        // CameraPreview is removed as a surface-holder callback, and the workers are joined only
        // after the camera is released.
        if (camera != null) {
            camera.setPreviewCallbackWithBuffer(null);
            cameraPreview.getHolder().removeCallback(cameraPreview);
            camera.stopPreview();
            camera.release();
            camera = null;
            if (autoCaptureEnabled && processingRunning) {
                setProcessingRunning(false);
            }
        }
    }

    /**
     * restart camera
     */
    private void restartPreview() {
        // Used after a camera switch, a configuration change or a failed save: reopens with the
        // current cameraId, points it at the existing surface holder and re-enables capture after
        // the fade.
        releaseCamera();
        openCamera();
        if (camera != null) {
            try {
                camera.setPreviewDisplay(previewHolder);
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            camera.startPreview();
        }
        fadeInButton();
    }

    /**
     * Asks only for what is still missing, under request code 1, which onRequestPermissionsResult
     * handles.
     */
    private void requestPermissions() {
        if (isMarshmallowOrAbove()) {
            boolean needsCameraPermission = !hasPermission(
                    Manifest.permission.CAMERA);
            boolean needsWritePermission = !hasPermission(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (needsWritePermission || needsCameraPermission) {
                if (!needsWritePermission) {
                    ActivityCompat.requestPermissions(this, new String[]{
                            Manifest.permission.CAMERA}, 1);
                } else if (!needsCameraPermission) {
                    ActivityCompat.requestPermissions(this, new String[]{
                            Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                } else {
                    ActivityCompat.requestPermissions(this, new String[]{
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.CAMERA}, 1);
                }
            }
        }
    }

    /**
     * load IQC parameters
     */
    private void loadIqcParams() {
        // Parses the cached IQCParams JSON: each RejectionMsgs entry maps its Code to title and
        // content, and the two live-feature minimums are copied into their own preferences. No
        // cache, or any parse failure, falls back to the resource messages.
        try {
            if (prefs.contains("IQCParams")) {
                String jsonSring = prefs.getString("IQCParams", "");
                JSONObject jsonObject = new JSONObject(jsonSring);
                JSONArray jsonArray = jsonObject.getJSONArray("RejectionMsgs");
                responseMessages = new HashMap<String, HashMap<String, String>>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    HashMap<String, String> item = new HashMap<>();
                    item.put("ResponseContent", jsonArray.getJSONObject(i).getString("ResponseContent"));
                    item.put("ResponseTitle", jsonArray.getJSONObject(i).getString("ResponseTitle"));
                    responseMessages.put(jsonArray.getJSONObject(i).getString("Code"), item);
                }
                int min = Integer.parseInt(jsonObject.getString("minRamForLiveFeatures"));
                int cores = Integer.parseInt(jsonObject.getString("minNumberOfCoresForLiveFeatures"));
                PrefsHelper.putIntPref(this, "live_features_min_ram", min);
                PrefsHelper.putIntPref(this, "live_features_min_cores", cores);
            } else {
                loadDefaultIqcParams();
            }
        } catch (Exception e) {
            e.printStackTrace();
            loadDefaultIqcParams();
        }
        // Strings are loaded after the messages on every path, so the guideline text follows the
        // same language.
        loadLocalization();
    }

    /**
     * load language localization
     */
    private void loadLocalization() {
        String synckey = "SynclangCodeAppString";
        // The language the cached app strings belong to; a different one, or no in-memory
        // StringCache, leads to fetchAppStrings.
        String lang = PrefsHelper.getStringPref(this, synckey, "");
        if (StringCache.cache == null || !lang.equals(AutoCaptureActivity.langCode)) {
            fetchAppStrings();
        } else {
            applyAppStrings();
        }
    }

    /**
     * applyLanguage changes
     */
    private void applyAppStrings() {
        try {
            // Stored strings are used only when saved for the current language; a missing value,
            // or one shorter than five characters, falls back to the bundled appStrings.json
            // asset.
            String key = "app_strings";
            String json = "";
            String synckey = "SynclangCodeAppString";
            String lang = PrefsHelper.getStringPref(this, synckey, "");
            if (prefs.contains(key) && lang.equals(AutoCaptureActivity.langCode)) {
                json = prefs.getString(key, "");
            }
            if (json == null || json.length() < 5) {
                json = readAssetString("appStrings.json");
            }
            // Each array element supplies a Key and a Value; the new map replaces
            // StringCache.cache and the guideline text is refreshed from it.
            JSONArray jsonArray = new JSONArray(json);
            HashMap<String, String> cache = new HashMap<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                cache.put(jsonArray.getJSONObject(i).getString("Key"), jsonArray.getJSONObject(i).getString("Value"));
            }
            StringCache.cache = cache;
            instructionText.setText(Utils.getAppStringByKey(UiStrings.cameraGuidelineKey));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * load Default IQC parameter
     */
    private void loadDefaultIqcParams() {
        try {
            // Builds messages from two parallel resource arrays in which position i pairs with
            // responseCodes[i]; if the arrays run longer than responseCodes the exception is
            // caught and the entries made so far are kept.
            responseMessages = new HashMap<>();

            String[] titles = getResources().getStringArray(R.array.responseTitle);
            String[] content = getResources().getStringArray(R.array.responseContent);
            for (int i = 0; i < titles.length; i++) {
                HashMap<String, String> item = new HashMap<>();
                item.put("ResponseContent", content[i]);
                item.put("ResponseTitle", titles[i]);
                responseMessages.put(Integer.toString(responseCodes[i]), item);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * fetch IQC paramter from configration
     */
    private void fetchIqcParams() {
        // Cached IQC data is reused only when stored for the current language; otherwise it is
        // downloaded behind a non-cancellable progress dialog.
        String synckey = "SynclangCodeIqc";
        String lang = PrefsHelper.getStringPref(this, synckey, "");
        if (prefs.contains("IQCParams") && lang.equals(AutoCaptureActivity.langCode)) {
            loadIqcParams();
        } else {
            try {
                fetchingStrings = true;
                final ProgressDialog progress = new ProgressDialog(this, R.style.MyTheme);
                progress.setCancelable(false);
                progress.show();

                //Webservice call
                ApiClient apiClient = new ApiClient(new ApiClient.ServiceCallback() {
                    @Override
                    public void onServiceCallSuccess(ServiceResponse response, int StatusCode) {
                        progress.dismiss();
                        fetchingStrings = false;
                        // The callback status is compared with the 304 passed to
                        // requestIqcForCamera; a success with a body is cached with its language
                        // and parsed, anything else falls back to resource messages and local
                        // strings.
                        if (StatusCode == 304) {
                            if (response.success && response.body != null) {
                                utils.setSharedPreferenceValue("IQCParams", response.body);
                                utils.setSharedPreferenceValue("SynclangCodeIqc", langCode);
                                loadIqcParams();

                            } else {
                                loadDefaultIqcParams();
                                loadLocalization();
                            }
                        }
                    }
                });
                apiClient.requestIqcForCamera(langCode, 304);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * fetch language localization parameter from configration
     */
    private void fetchAppStrings() {
        // Mirrors fetchIqcParams for UI strings with 305 as the matching status; a failed response
        // applies the previously stored or bundled strings.
        final String synckey = "SynclangCodeAppString";
        String lang = PrefsHelper.getStringPref(this, synckey, "");
        if (prefs.contains("app_strings") && lang.equals(AutoCaptureActivity.langCode)) {
            applyAppStrings();
        } else {
            try {
                fetchingStrings = true;
                final ProgressDialog progress = new ProgressDialog(this, R.style.MyTheme);
                progress.setCancelable(false);
                progress.show();

                //Webservice call
                ApiClient apiClient = new ApiClient(new ApiClient.ServiceCallback() {
                    @Override
                    public void onServiceCallSuccess(ServiceResponse response, int StatusCode) {
                        progress.dismiss();
                        fetchingStrings = false;
                        if (StatusCode == 305) {
                            if (response.success && response.body != null) {
                                utils.setSharedPreferenceValue("app_strings", response.body);
                                utils.setSharedPreferenceValue(synckey, langCode);
                                applyAppStrings();
                            } else {
                                applyAppStrings();
                            }
                        }
                    }
                });
                apiClient.requestAppStrings(langCode, 305);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Toggle autoCapture
     */
    private void toggleAutoCapture() {
        // Called after onAutoCaptureClicked flips the flag. Turning on hides the guideline and
        // capture button, restarts the countdown and starts the workers; turning off shows the
        // button, joins the workers and restores the guideline on the UI thread 500 ms later.
        if (autoCaptureEnabled) {
            setOverlayVisible(true);
            captureButton.setVisibility(View.GONE);
            countdownStart = 0;
            setProcessingRunning(true);
        } else {
            captureButton.setVisibility(View.VISIBLE);
            setProcessingRunning(false);
            TimerTask closeTask = new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setOverlayVisible(false);
                        }
                    });
                }
            };
            new Timer().schedule(closeTask, 500);
        }
    }

    /**
     * Check API is above 23 for native permissions
     *
     * @return marshmallow check boolean
     */
    private boolean isMarshmallowOrAbove() {
        return Build.VERSION.SDK_INT >= 23;
    }

    /**
     * The capture button is enabled only after the fade-in has played, by a helper thread that
     * sleeps for the animation's duration and then posts back to the UI thread.
     */
    private void fadeInButton() {
        final Animation animationFadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in);
        captureButton.setAnimation(animationFadeIn);

        final long duration = animationFadeIn.getDuration();
        final Thread fadeThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(duration);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        captureButton.setEnabled(true);
                    }
                });
            }
        });
        fadeThread.start();
    }

    /**
     * to fade out button
     */
    private void fadeOutButton() {
        // Disables capture at once while the camera switches; fadeInButton in restartPreview
        // enables it again.
        captureButton.setEnabled(false);
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.fade_out);
        captureButton.setAnimation(animation);
    }

    /**
     * register battery logs
     */
    private void registerBatteryReceiver() {
        // ACTION_BATTERY_CHANGED is sticky, so the receiver gets the current state right away and
        // unregisters itself, checking the battery once per screen.
        BroadcastReceiver mBatInfoReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                context.unregisterReceiver(this);
                int rawlevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                int level = -1;
                if (rawlevel >= 0 && scale > 0) {
                    // Level becomes a percentage, e.g. raw 45 on scale 200 gives 22; missing
                    // extras leave -1.
                    level = (rawlevel * 100) / scale;
                }
                // A level at or below BTBP.MIN_BATTERY ends the screen with ERROR_LOW_BATTERY.
                if (BTBP.MIN_BATTERY >= level) {
                    finishWithError(BTBP.ERROR_LOW_BATTERY);
                }
                Log.d("", "Battery Level Remaining: " + level + "%");
            }
        };
        IntentFilter batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        registerReceiver(mBatInfoReceiver, batteryFilter);
    }

    /**
     * Returns the index of the first front-facing camera, or -1 when there is none.
     */
    int findFrontCameraIndex() {
        android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
        for (int i = 0; i < android.hardware.Camera.getNumberOfCameras(); i++) {
            android.hardware.Camera.getCameraInfo(i, info);
            if (info.facing == android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT)
                return i;
        }
        return -1;
    }

    /**
     * Linear search for the position of code in responseCodes, which also indexes stableCounts; -1
     * for any other code, including 0.
     */
    public int indexOfCode(int code) {
        for (int i = 0, codeLength = responseCodes.length; i < codeLength; i++) {
            int c = responseCodes[i];
            if (code == c) {
                return i;
            }
        }
        return -1;
    }

    /**
     * To copy Camera captured image to cache
     *
     * @param uri image uri
     * @return imagePath url
     */
    public String copyUriToCache(Uri uri) {
        // Copies the picked content into one fixed file in the cache directory, so each pick
        // overwrites the last; returns its absolute path, or empty text if opening or copying
        // fails.
        InputStream in = null;
        FileOutputStream out = null;
        File file = new File(getApplicationContext().getCacheDir(), "SkinCoach.jpg");
        int read;
        // Copies in 96 KB chunks, writing only the bytes actually read on each pass.
        byte[] buffers = new byte[96 * 1024];
        try {
            out = new FileOutputStream(file);
            in = getContentResolver().openInputStream(uri);
            while ((read = in.read(buffers)) != -1) {
                out.write(buffers, 0, read);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return "";
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        } finally {
            try {
                if (out != null)
                    out.close();
                if (in != null)
                    in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return file.getAbsolutePath();
    }

    /**
     * read a text asset
     *
     * @param filePath asset file path
     * @return file content
     */
    public String readAssetString(String filePath) {
        // Returns the asset's text, or null if it cannot be read.
        InputStream inputStream = null;
        String parameterString = null;
        try {
            inputStream = utils.getAssetsData(this, filePath);
            parameterString = utils.getStringFromInputStream(inputStream);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return parameterString;
    }

    /**
     * To run image quality check on the captured image
     *
     * @return feedback message, empty if none
     */
    public String runQualityCheck(boolean isAndroidIQCNeeded, int rotation) {
        // Runs on the UI thread behind a non-cancellable dialog and returns the title-and-content
        // message for the code found, or empty text when there is none.
        ProgressDialog dialog = new ProgressDialog(this, R.style.MyTheme);
        dialog.setCancelable(false);
        dialog.show();
        Log.d("Camera_TAG", "isAndroidIQCNeeded :" + isAndroidIQCNeeded);
        String responsMessage = "";
        if (!isAndroidIQCNeeded) {
            // The native check needs the landmark model; it is loaded here if the live workers
            // never loaded it.
            if (!NativeFlags.modelLoaded) {
                loadFaceModel();
            }
            // A native result of 0 means no feedback; any other value is looked up in
            // responseMessages.
            int imageQualityFeedback = analyzer.n_capturedImageQualityChecking(
                    imagePath, rotation, AutoCaptureActivity.cameraId,
                    thresholds);
            Log.d("Camera_TAG", "imageQualityFeedback :" + imageQualityFeedback);
            if (imageQualityFeedback != 0) {
                responsMessage = getResponseMessage(imageQualityFeedback);
            }
        } else {
            int responseCode = 0;
            // Android path: the image is decoded oriented and bounded by the screen size, and the
            // platform FaceDetector looks for up to five faces.
            Bitmap bitmap = new BitmapLoader().loadOrientedBitmap(
                    imagePath, screenWidth, screenHeight);
            if (bitmap != null) {
                int maxFaces = 5;
                int numOfFaces = 0;
                PointF midPoint = new PointF();
                FaceDetector.Face[] faces = new FaceDetector.Face[maxFaces];
                FaceDetector facedetector = new FaceDetector(bitmap.getWidth(), bitmap.getHeight(), maxFaces);
                numOfFaces = facedetector.findFaces(bitmap, faces);
                // No face gives 415; a second face with eyes more than 100 px apart gives 416; the
                // first face's region, taken as a square 2.5 eye-distances wide, must then cover
                // at least 20% of the frame or the code becomes 509, replacing 416.
                if (numOfFaces == 0) {
                    responseCode = 415;
                } else {
                    if (numOfFaces > 1) {
                        if (faces[1].eyesDistance() > 100) {
                            responseCode = 416;
                        }
                    }
                    faces[0].getMidPoint(midPoint);
                    float eyesDistance = faces[0].eyesDistance();
                    // e.g. eyes 100 px apart on a 1080×1920 bitmap give 250² = 62,500 px, about 3%
                    // of 2,073,600, so 509; eyes 300 px apart give 562,500 px, about 27%, which
                    // passes.
                    double area = 2.5 * eyesDistance * (2.5 * eyesDistance);
                    int imgFrameArea = bitmap.getWidth() * bitmap.getHeight();

                    Log.d("FaceCheck", "area :" + area / imgFrameArea);
                    double maxFaceRatio = 0.2;
                    if (maxFaceRatio > area / imgFrameArea) {
                        responseCode = 509;
                    }
                }
                // The bitmap is freed before returning since only the code is kept.
                if(!bitmap.isRecycled())
                    bitmap.recycle();
                if (responseCode != 0) {
                    responsMessage = getResponseMessage(responseCode);
                }
            }
        }
        dialog.dismiss();
        return responsMessage;
    }

    /**
     * @param params set camera orientation for preview
     */
    public void setCameraOrientation(Camera.Parameters params) {
        // Computes two angles: the display orientation for the on-screen preview, with the front
        // camera mirrored, and the rotation written into captured JPEGs through params.
        android.hardware.Camera.CameraInfo info =
                new android.hardware.Camera.CameraInfo();
        android.hardware.Camera.getCameraInfo(cameraId, info);
        int rotation = getWindowManager().getDefaultDisplay()
                .getRotation();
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
        int result = 0;
        if (cameraId == android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Front example: sensor 270 at display rotation 0 gives (270 + 0) % 360 = 270,
            // mirrored to (360 − 270) % 360 = 90 for the preview.
            result = (info.orientation + degrees) % 360;
            result = (360 - result) % 360;  // compensate the mirror
        } else {  // back-facing
            // Back example: sensor 90 at display rotation 90 gives (90 − 90 + 360) % 360 = 0.
            result = (info.orientation - degrees + 360) % 360;
        }
        camera.setDisplayOrientation(result);

        if (cameraId == android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // For capture the front camera adds the display angle without mirroring, e.g. sensor
            // 270 at rotation 90 gives 0, while the back camera subtracts it.
            result = (info.orientation + degrees + 360) % 360;
        } else {
            result = (info.orientation + 360 - degrees) % 360;
        }
        // Kept for native preprocessing and set as the JPEG rotation, which takes effect when
        // openCamera applies the parameters.
        cameraRotation = result;
        params.setRotation(cameraRotation);
    }

    /**
     * Runs on the crashing thread from the handler set in onCreate: logs the message and stack,
     * releases the camera and reports ERROR_INTERNAL.
     */
    public void handleUncaughtException2(Thread thread, Throwable e) {
        try {
            String exception = "";
            exception += "Exception Message :" + e.getMessage() + "\n";
            exception += "Exception Stacktrace : \n";
            for (StackTraceElement st : e.getStackTrace()) {
                exception += st + "\n";
            }
            Log.d(TAG, exception);
            releaseCamera();
            finishWithError(BTBP.ERROR_INTERNAL);
        } catch (Exception e1) {
            Log.d(TAG, "handleUncaughtException() - " + e.getMessage());
        }
    }

    /**
     * @param responseCode responseCode returns from respective modules
     * @return responseMessage Return Appropriate message to respective responseCode
     */
    public String getResponseMessage(int responseCode) {
        // Joins ResponseTitle and ResponseContent with a newline; a code with no entry, or no map
        // yet, throws inside the try and yields empty text.
        String message = "";
        try {
            message = responseMessages.get(String.valueOf(responseCode)).get("ResponseTitle") + "\n" +
                    responseMessages.get(String.valueOf(responseCode)).get("ResponseContent");
        } catch (Exception e) {

        }
        return message;
    }


    /**
     * @param uri image uri
     * @return imagePath image url
     */
    public String getPathFromUri(Uri uri) {
        // Reads the MediaStore DATA column of the first row; any failure, a null cursor included,
        // gives empty text.
        String filePath = "";
        boolean hasPath = true;
        Cursor cursor = null;
        try {
            int column_index;
            String[] proj = {MediaStore.Images.Media.DATA};
            cursor = getBaseContext().getContentResolver().query(uri, proj, null, null, null);
            column_index = cursor.getColumnIndexOrThrow(proj[0]);
            cursor.moveToFirst();
            filePath = cursor.getString(column_index);
        } catch (Exception e) {
            hasPath = false;
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return hasPath ? filePath : "";
    }

    /**
     * function to open camera preview based on preferences/permissions
     */
    public void openCameraPreview() {
        //For Safe Preview Permission should be checked inorder to prevent Crashes
        try {
            // Only with camera permission: opens the camera, wraps it in a CameraPreview added to
            // the container, then raises the controls and outline because the preview view is
            // added after them.
            if (hasPermission(Manifest.permission.CAMERA)) {
                openCamera();
                cameraPreview = new CameraPreview(this, camera);
                previewHolder = cameraPreview.getHolder();
                cameraContainer.addView(cameraPreview);
                controlsLayout.bringToFront();
                faceOutline.bringToFront();
                fadeInButton();
            }
        } catch (Exception e) {
            Log.d(TAG, "Error at openCameraMode : " + e.getMessage());
        }
    }


    /**
     * Run the quality check on the captured image and open the photo preview
     */
    public void showCapturedPreview() {
        // Picks the quality path by ABI, runs it, then starts the preview screen with the image
        // path, the camera facing (2 for gallery), the feedback, the path flag and the EXIF angle,
        // and finishes.
        long start = System.currentTimeMillis();
        // Cleared first so the onPause that follows finish leaves the preview view alone.
        previewAttached = false;
        try {
            boolean isAndroidIQCNeeded = false;
            String responseCode;
            int rotation = readExifRotation();
            if (!abi.equals(abiList[0]) && !abi.equals(abiList[1])) {
                isAndroidIQCNeeded = true;
            }

            responseCode = runQualityCheck(isAndroidIQCNeeded, rotation);
            // Dismisses the model-loading dialog if FaceWorker left it showing.
            if (progressDialog!=null && progressDialog.isShowing())
                progressDialog.dismiss();
            Log.d("Camera_TAG", "Time Taken to preview capture :" + (System.currentTimeMillis() - start) / 1000);

            // Start the  Preview Activity
             Intent intent = new Intent(this, PhotoPreivewActivity.class);
             intent.putExtra("ImagePath", imagePath);
             intent.putExtra("CameraFacing", fromGallery ? 2 : cameraId);
             intent.putExtra("InstantIQCFeedBack", responseCode);
             intent.putExtra("IsAndroidIQCNeeded", isAndroidIQCNeeded);
             intent.putExtra("RotationAngle", rotation);

             startActivity(intent);
             finish();
            System.gc();

        } catch (Exception e) {
            Log.d("Exception","Exception at Displaying image");
            e.printStackTrace();
            reportError(BTBP.ERROR_INTERNAL, e.getMessage());
        }
    }

    //========================================================================================================
    //                             FLD Model Function
    //========================================================================================================

    public void loadFaceModel() {
        // Loads the landmark model from modelPath and sets the shared NativeFlags.modelLoaded so
        // later callers skip loading.
        analyzer.n_loadModel(modelPath);
        NativeFlags.modelLoaded = true;
    }

    //functions for EXIF reading (Java)
    public int readExifRotation() {
        // Maps the EXIF orientation tag to clockwise degrees: 3 is 180, 6 is 90, 8 is 270, and
        // anything else, an unreadable file included, is 0.
        ExifInterface exif = null;
        int orientation = 0;
        try {
            exif = new ExifInterface(imagePath);
            orientation = exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, 1);
        } catch (IOException e) {
            e.printStackTrace();
        }
        int angle = 0;
        switch (orientation) {
            case 3:
                angle = 180;
                break;
            case 6:
                angle = 90;
                break;
            case 8:
                angle = 270;
                break;
            default:
                angle = 0;
                break;
        }
        return angle;
    }

    /**
     * @param requestCode requestCode for Native ONACTIVITY Resutls
     * @param resultCode  result Codes
     * @param data        image uri
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case PICK_IMAGE_REQUEST:
                // A picked URI whose text contains /media/external/ or /storage/ is resolved
                // through MediaStore; others are copied into the cache. Either may yield empty
                // text, which still goes on to the preview.
                if (resultCode == Activity.RESULT_OK && data != null) {
                    Uri selectedImageUri = data.getData();
                    if (selectedImageUri.toString().contains("/media/external/") ||
                            selectedImageUri.toString().contains("/storage/")) {
                        imagePath = getPathFromUri(selectedImageUri);
                    } else {
                        imagePath = copyUriToCache(selectedImageUri);
                    }
                    Log.d("imagepath :: ", "" + imagePath);
                    fromGallery = true;
                    showCapturedPreview();
                }
                break;
        }
    }


    /**
     * The button is disabled while the mode flips and is saved as isAutoCapture, then re-enabled
     * in finally even if toggling throws.
     */
    public void onAutoCaptureClicked(View v) {
        autoCaptureButton.setEnabled(false);
        try {
            if (autoCaptureEnabled) {
                autoCaptureEnabled = false;
                autoCaptureButton.setImageResource(R.drawable.auto_capture_off);
                utils.setSharedPreferenceValue("isAutoCapture", 0);
            } else {
                autoCaptureEnabled = true;
                autoCaptureButton.setImageResource(R.drawable.auto_capture_on);
                utils.setSharedPreferenceValue("isAutoCapture", 1);
            }
            toggleAutoCapture();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            autoCaptureButton.setEnabled(true);
        }
    }


    public void onBackButtonClicked(View v) {
        finishWithError(BTBP.ERROR_BACK_BUTTON_PRESSED);
    }


    /**
     * @param newConfig new ConfigrationChanged at Run Time
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Screen size is reread before the preview is rebuilt, since openCamera sizes the view and
        // orientation from it.
        super.onConfigurationChanged(newConfig);
        readScreenSize();
        restartPreview();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            // requestFeature has to come before setContentView, or the window rejects it.
            getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.auto_capture_usercamera);

        /*Fullscreen*/
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        /*KeepScreen Power On*/
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            Intent intent = getIntent();
            // The isBack extra only selects the reverse slide and keeps the static langCode from
            // before; otherwise langCode comes from the intent, defaulting to en-US.
            if (intent.hasExtra("isBack")) {
                boolean isBack = intent.getBooleanExtra("isBack", false);
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            } else {
                AutoCaptureActivity.langCode = intent.getStringExtra("langCode");
                if (AutoCaptureActivity.langCode == null) {
                    AutoCaptureActivity.langCode = "en-US";
                }
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
            // Any exception during setup ends the screen with ERROR_INTERNAL.
            setupViews();
        } catch (Exception e) {
            Log.d(TAG, "Error starting camera preview: " + e.getMessage());
            reportError(BTBP.ERROR_INTERNAL, e.getMessage());
        }
        // Installed even after a failed setup; the handler releases the camera and reports the
        // crash, and passes only main-thread crashes on to the previous handler.
        previousExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        exceptionHandler = new Thread.UncaughtExceptionHandler() {
                    @Override
                    public void uncaughtException(Thread thread, Throwable e) {
                        handleUncaughtException2(thread, e);
                        if (previousExceptionHandler != null && thread == Looper.getMainLooper().getThread()) {
                            previousExceptionHandler.uncaughtException(thread, e);
                        }
                    }
                };
        Thread.setDefaultUncaughtExceptionHandler(exceptionHandler);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "destroy objects");
        // Mats exist only when nativeReady; delete frees the native objects after onPause released
        // their data.
        if (nativeReady) {
            rgbMat.delete();
            rgbMat = null;
            grayMat.delete();
            grayMat = null;
            yuvMat.delete();
            yuvMat = null;
        }
        previewBuffer = null;
        if (soundPool != null) {
            soundPool.release();
            soundPool = null;
        }
        // Puts back the previous handler only if no other code replaced this one in the meantime.
        if (Thread.getDefaultUncaughtExceptionHandler() == exceptionHandler) {
            Thread.setDefaultUncaughtExceptionHandler(previousExceptionHandler);
        }
        System.gc();
        Runtime.getRuntime().gc();
    }

    /**
     * @param keyCode hardware back key pressed Action
     * @param event   keyCode Event
     * @return true/ false
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back ends the screen through the callback with ERROR_BACK_BUTTON_PRESSED and
                // returns false.
                finishWithError(BTBP.ERROR_BACK_BUTTON_PRESSED);
                return false;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onPause() {
        try {
            super.onPause();
            // Releasing the camera also joins running workers, so the mats below are released with
            // neither worker still using them.
            releaseCamera();
            if (nativeReady) {
                Log.d(TAG, "releasing mats");
                rgbMat.release();
                grayMat.release();
                yuvMat.release();
            }
            // Native memory is freed only on the ABIs where analyzer exists.
            if (abi.equals(abiList[0]) || abi.equals(abiList[1])) {
                analyzer.n_releaseMemory(0);
            }
            if (previewAttached) {
                cameraContainer.removeView(cameraPreview);
            }
        } catch (Exception e) {
            Log.d(TAG, "Exception at onPause " + e.getMessage());
        }
    }


    /**
     * add updated frame to all threads
     * @param data buffer frames
     * @param camera camera param
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Frames feed analysis only while auto capture is on and no capture has been triggered;
        // the buffer goes back to the camera in either case.
        if (autoCaptureEnabled) {
            if (mode == Mode.UN_DEFINED) {
                // The activity lock guards grayMat and faceBoxes against FaceWorker and the
                // detection thread.
                synchronized (this) {
                    // Native preprocessing turns the NV21 frame into grayMat using scaleFactor,
                    // cameraRotation and the camera facing.
                    analyzer.n_preprocessing(data, yuvMat.nativeAddr, grayMat.nativeAddr, scaleFactor,
                            cameraRotation, cameraId);
                    // Every third frame a copy of grayMat goes to a new thread for face-box
                    // detection, keeping the slower search out of this callback; e.g. frames 1, 4
                    // and 7 start searches.
                    if (frameSkipCounter % 3 == 0) {
                        final Mat detectMat = new Mat();
                        grayMat.copyTo(detectMat);
                        Thread faceDectionthread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Until the model is loaded no box is produced and faceBoxes keeps
                                // its old value.
                                if (NativeFlags.modelLoaded) {
                                    int[] boxes = analyzer.n_faceBoxDetection(
                                            detectMat.nativeAddr, detectScale);
                                    synchronized (AutoCaptureActivity.this) {
                                        faceBoxes = boxes;
                                    }
                                }
                                detectMat.release();
                            }
                        });
                        faceDectionthread.start();
                        frameSkipCounter = 0;
                    }
                    frameSkipCounter++;
                    // Wakes FaceWorker, which waits on the activity monitor.
                    faceFrameReady = true;
                    this.notify();
                }
            }
        }
        if (this.camera != null)
            this.camera.addCallbackBuffer(previewBuffer);
    }


    /**
     * Permission result for API is 23 & Above
     * @param requestCode permissionCode
     * @param permissions permissions Array
     * @param grantResults Permision results
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Any permission still missing after the dialog ends the screen with its own error; the
        // break leaves the loop after the first one reported.
        switch (requestCode) {
            case 1: {
                for (String permission : permissions) {
                    if (!hasPermission(permission)) {
                        if (permission.equals(Manifest.permission.CAMERA)) {
                            String msg = "Can not run the application because camera service permission not granted!";
                            Log.d(TAG, msg);
                            reportError(BTBP.OpenCameraCallback.ERROR_CAMERA_ACCESS_DENIED, msg);
                            break;
                        } else if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            String msg = "Can not run the application because write external storage service permission not granted!";
                            Log.d(TAG, msg);
                            reportError(BTBP.OpenCameraCallback.ERROR_STORAGE_ACCESS_DENIED, msg);
                            break;
                        }
                    }
                }
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        try {
            super.onResume();
            // The countdown starts over whenever the screen comes back to the foreground.
            countdownStart = 0;
            countdownText.setText("");
            openCameraPreview();
        } catch (Exception e) {
            Log.d(TAG, "Error at onResume : " + e.getMessage());
        }
    }


    public void onToggleCameraClicked(View v) {
        // The toggle stays disabled until the switch completes; it flips cameraId, spins 359°
        // about its centre, clockwise toward the back camera and counter-clockwise toward the
        // front, and reopens the camera.
        v.setEnabled(false);

        fadeOutButton();
        try {
            float f;
            if (cameraId == Camera.CameraInfo.CAMERA_FACING_BACK) {
                cameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;
                f = -359.0F;
            } else {
                cameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
                f = 359.0F;
            }
            RotateAnimation rotateAnimation = new RotateAnimation(0.0F, f, 1, 0.5F, 1, 0.5F);
            rotateAnimation.setStartOffset(0L);
            rotateAnimation.setDuration(500L);
            rotateAnimation.setFillAfter(true);
            v.startAnimation(rotateAnimation);
            restartPreview();
            v.setEnabled(true);
        } catch (Exception e) {
            v.setEnabled(true);
            e.printStackTrace();
        }
    }

    /**
     * Open Gallery
     */
    public void openGallery(View v) {
        try {
            // Lets the user pick any image; the result returns to onActivityResult under
            // PICK_IMAGE_REQUEST.
            Intent intent = new Intent();
            intent.setType("image/*");

            intent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(intent, PICK_IMAGE_REQUEST);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void takePicture(View v) {
        try {
            Log.d(TAG, "takePicture");
            // MANUAL stops onPreviewFrame and onQualityResult from analysing or firing a second
            // capture; a failed call re-enables the button.
            mode = Mode.MANUAL;
            captureButton.setEnabled(false);
            camera.takePicture(shutterCallback, null, pictureCallback);
        } catch (Exception e) {
            captureButton.setEnabled(true);
        }
    }

    /**
     * Camera PictureCallback method
     */
    Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] imageData, Camera cam) {
            Log.d(TAG, "PictureCallback called");

            // Here the picture bytes are written
            String appName = getString(R.string.app_name);
            // Captures go to a private folder named after the app, which is deleted through
            // Utils.deleteDir and recreated when it already exists.
            File outputDir = new File(getFilesDir(), appName + File.separator);

            if (!outputDir.exists()) {
                outputDir.mkdirs();
            } else {
                utils.deleteDir(outputDir.getAbsolutePath());
                outputDir.mkdirs();
            }

            // The file name carries the current time in milliseconds.
            File outputFile = new File(outputDir,
                    "skincare_" + new Date().getTime() + ".jpeg");

            Log.d("image data", "data :" + imageData.length);
            FileOutputStream outStream = null;
            try {
                outStream = new FileOutputStream(outputFile);
                outStream.write(imageData);
                outStream.close();
            } catch (FileNotFoundException e) {
                // Any write failure ends the screen with ERROR_STORAGE_ACCESS_DENIED.
                e.printStackTrace();
                reportError(BTBP.OpenCameraCallback.ERROR_STORAGE_ACCESS_DENIED, e.getMessage());
                return;
            } catch (Exception e) {
                e.printStackTrace();
                Log.d("onPictureTaken", "error in saving the picture");
                reportError(BTBP.OpenCameraCallback.ERROR_STORAGE_ACCESS_DENIED, e.getMessage());
                return;
            } finally {
                if (outStream != null) {
                    try {
                        outStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            imagePath = outputFile.getAbsolutePath();

            //broadcast image to enable image view in gallery
            Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri contentUri = Uri.fromFile(outputFile);
            scanFileIntent.setData(contentUri);
            getApplicationContext().sendBroadcast(scanFileIntent);

            // The camera is released before the quality check and preview; if the file is missing,
            // the preview is reopened instead.
            releaseCamera();
            if (outputFile.exists()) {
                Log.d(TAG, "calling showPreview");
                fromGallery = false;
                showCapturedPreview();
            } else {
                Log.d(TAG, "File saving failed");
                restartPreview();
            }
        }
    };

    /**
     * Camera action Audio sound
     */
    Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
        @Override
        public void onShutter() {
            // Plays the loaded click at half volume on both channels, without looping, at normal
            // rate.
            soundPool.play(shutterSoundId, 0.5f, 0.5f, 0, 0, 1.0f);
        }
    };

    /**
     * face thread
     */
    private class FaceWorker implements Runnable {
        @Override
        public void run() {
            try {
                // Each pass waits on the activity monitor for a frame or a stop, copies grayMat
                // and the latest box under that lock, and then works on the copies outside it.
                int tempFaceBoox[] = new int[4];
                Mat tempGrayMat = new Mat();
                while (true) {
                    synchronized (AutoCaptureActivity.this) {
                        try {
                            while (!faceFrameReady && !stopRequested) {
                                AutoCaptureActivity.this.wait();
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        if (faceFrameReady) {
                            grayMat.copyTo(tempGrayMat);
                            tempFaceBoox = faceBoxes.clone();
                        }
                    }
                    // The first frame after start is not analysed if the model still has to load,
                    // and no frame is handled once stop is requested.
                    if (faceFrameReady && !stopRequested) {
                        faceFrameReady = false;
                        try {
                            // The faceThread monitor keeps this work apart from FeatureWorker's
                            // copy of landmarkResult and rgbMat.
                            synchronized (faceThread) {
                                // When the model is missing, this pass only loads it, behind a
                                // dialog shown and dismissed on the UI thread, and produces no
                                // landmarks.
                                if (!NativeFlags.modelLoaded) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            progressDialog = new ProgressDialog(AutoCaptureActivity.this, R.style.MyTheme);
                                            progressDialog.setCancelable(false);
                                            progressDialog.show();
                                        }
                                    });
                                    loadFaceModel();
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            progressDialog.dismiss();
                                        }
                                    });
                                } else {
                                    // Box width is index 2 minus index 0; a positive width runs
                                    // landmark detection on the copied frame, otherwise slot 150
                                    // is set to 1 so FeatureWorker skips the native check.
                                    int facebx = tempFaceBoox[2] - tempFaceBoox[0];
                                    if (facebx > 0) {
                                        landmarkResult = analyzer.n_facialLandmarkDetection_SingleFace(
                                                tempGrayMat.nativeAddr, detectScale, false, tempFaceBoox);
                                    } else {
                                        landmarkResult[150] = 1;
                                    }
                                    // The analysed frame goes to rgbMat so FeatureWorker checks
                                    // the same image the landmarks came from, then FeatureWorker
                                    // is woken.
                                    tempGrayMat.copyTo(rgbMat);
                                    landmarksReady = true;
                                    faceThread.notify();
                                }
                            }
                        } catch (Exception e) {
                            Log.d("AutoCaptureActivity", "Error at facialLandMarkDetection: " + e.getMessage());
                        }
                    }
                    if (stopRequested) {
                        break;
                    }
                }
                tempGrayMat.release();
            } catch (Exception e) {
                Log.d("AutoCaptureActivity", "Exception arise at running thread");
            }
        }
    }

    /**
     * Feature thread
     */
    public class FeatureWorker implements Runnable {

        @Override
        public void run() {
            try {
                // Each pass waits on the faceThread monitor for landmarks or a stop, and copies
                // the landmarks and rgbMat under that lock.
                int localFaceFD[] = new int[151];
                Mat tempRgbMat = new Mat();
                while (true) {
                    synchronized (faceThread) {
                        try {
                            while (!landmarksReady && !stopRequested) {
                                faceThread.wait();
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        if (landmarksReady) {
                            localFaceFD = landmarkResult.clone();
                            rgbMat.copyTo(tempRgbMat);
                        }
                    }
                    if (landmarksReady && !stopRequested) {
                        landmarksReady = false;
                        try {
                            int finalResponse;
                            if (localFaceFD[150] != 1) {
                                // Frame-rate hint for native code: fps divided by fpsDivisor,
                                // rounded, and at least 2; e.g. fps 30 gives 6, while fps 7 gives
                                // round(1.4) = 1, raised to 2.
                                int frameDivison = (int) Math.round((double) fps / (double) fpsDivisor);
                                frameDivison = frameDivison < 2 ? 2 : frameDivison;
                                analyzer.n_setFPS(fps, frameDivison);
                                finalResponse = analyzer.n_imageQualityChecking(
                                        tempRgbMat.nativeAddr, localFaceFD, thresholds, 1);
                            } else {
                                // Without landmarks the first code of responseCodes is reported
                                // directly.
                                finalResponse = responseCodes[0];
                            }
                            // Every result, zero or not, is posted to onQualityResult on the UI
                            // thread.
                            onQualityResult(finalResponse);
                        } catch (Exception e) {
                            Log.d("AutoCaptureActivity", "Error at FeatureProcessing: " + e.getMessage());
                        }
                    }
                    if (stopRequested) break;
                }
                // The temporary mat is released once the loop ends on stop.
                tempRgbMat.release();
            } catch (Exception e) {
                Log.d("AutoCaptureActivity", "Exception arise at running thread");
            }
        }
    }
}
