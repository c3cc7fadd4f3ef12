/*
 * Opens the BTBP camera for a selfie once write-external-storage permission is granted, and hands
 * a successful capture to AnalyzeImageService. openCamera sets deviceId and the skinGoal label
 * before launching the camera, and openCameraCallback reads both later, so the camera must only be
 * opened through openCamera. On success the capture details go two ways: as intent extras for the
 * service, and into the BTBP shared preferences with a timestamp. DataManager's analysis state is
 * then reset, a PICTURE_TAKED event is posted and the activity finishes with RESULT_OK. Camera
 * errors either cancel the activity or show a retry dialog.
 */
package com.raldeto.ponds.skinadvisorlive.gui.activity.profile;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.raldeto.ponds.skinadvisorlive.R;
import com.raldeto.ponds.skinadvisorlive.btbp.BTBPUtils;
import com.raldeto.ponds.skinadvisorlive.data.AnalyticsManager;
import com.raldeto.ponds.skinadvisorlive.data.DataManager;
import com.raldeto.ponds.skinadvisorlive.data.Prefs;
import com.raldeto.ponds.skinadvisorlive.data.model.Culture;
import com.raldeto.ponds.skinadvisorlive.data.model.event.SimpleEventType;
import com.raldeto.ponds.skinadvisorlive.data.model.skin.SkinGoal;
import com.raldeto.ponds.skinadvisorlive.gui.activity.common.BaseActivity;
import com.raldeto.ponds.skinadvisorlive.services.AnalyzeImageService;
import com.raldeto.ponds.skinadvisorlive.utils.Utils;

import org.elrilin.btbplibrary.AnalysisRequest;
import org.elrilin.btbplibrary.BTBP;
import org.elrilin.btbplibrary.BTBPCaptureResult;
import org.greenrobot.eventbus.EventBus;

public class SelfieActivity extends BaseActivity {

    /**
     * Within this class only REQUEST_STORAGE is passed to requestPermissions.
     */
    public static int REQUEST_READ_PHONE_STATE = 1000;
    public static int REQUEST_BLUETOOTH = 1001;
    public static int REQUEST_STORAGE = 1002;

    /**
     * Holds this activity so the anonymous camera callback can start the service and open shared
     * preferences.
     */
    private Activity context;
    private String analysisImageId;
    private String deviceId;
    /**
     * Label sent to the analysis service with the capture. It stays empty until openCamera maps
     * the program code.
     */
    private String skinGoal = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_selfie);
        context = this;
        checkPermissionAndOpenCamera();
    }

    /**
     * Entry point for every camera attempt, including retries. Without the permission it only
     * sends the request, and onRequestPermissionsResult calls back here. With the permission it
     * clears the picture-taken flag and opens the camera.
     */
    private void checkPermissionAndOpenCamera() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_STORAGE);
        } else {
            Prefs.setPictureTaken(false);
            openCamera();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // The request code is not checked. A grant re-enters the permission check, which now
        // passes and opens the camera. A denial, or an empty result array from a cancelled
        // request, shows a non-cancelable dialog whose only button asks again.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            checkPermissionAndOpenCamera();
        } else {
            AlertDialog.Builder b = new AlertDialog.Builder(this);
            b.setMessage("Permission required to continue.");
            b.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    checkPermissionAndOpenCamera();
                }
            });
            b.setCancelable(false);
            b.show();
        }
    }

    private void openCamera() {
        // Falls back to "en-US" when no culture is saved. Otherwise underscores become hyphens, so
        // a code such as "pt_BR" becomes "pt-BR".
        String language = "en-US";
        Culture culture = Prefs.getCulture();
        if(culture != null)
        {
            language = culture.getCultureCode().replace("_", "-");
        }
        deviceId = Utils.getUUID();
        DataManager dataManager = DataManager.getInstance(this);
        SkinGoal skinGoal = dataManager.getSkinProgram();
        // With no skin program the code defaults to "acne". Any code outside the four listed cases
        // also maps to "Acne Free".
        String programCode = "acne";
        if(skinGoal != null)
        {
            programCode = skinGoal.getCode();
        }
        switch(programCode)
        {
            case "acne":
                this.skinGoal = "Acne Free";
                break;
            case "spots":
                this.skinGoal = "Spot Free";
                break;
            case "uneven_skin_tone":
                this.skinGoal = "Even Tone";
                break;
            case "wrinkles":
                this.skinGoal = "Younger looking skin";
                break;
            default:
                this.skinGoal = "Acne Free";
                break;
        }
        // The capture result arrives later through openCameraCallback, not as a return value.
        BTBP.openCamera(this, language, openCameraCallback);
    }

    private BTBP.OpenCameraCallback openCameraCallback = new BTBP.OpenCameraCallback() {


        @Override
        public void onSuccess(BTBPCaptureResult btbpCaptureResult) {
            // The extras carry the capture's path, name, camera facing, orientation and IQC flag,
            // plus the deviceId and skinGoal prepared in openCamera.
            AnalyticsManager.registerEventPhotoTaken();
            Intent intentService = new Intent(context, AnalyzeImageService.class);
            intentService.putExtra("imagePath", btbpCaptureResult.getImagePath());
            intentService.putExtra("cameraFacing", btbpCaptureResult.getCameraFacing());
            intentService.putExtra("imageName", btbpCaptureResult.getImageName());
            intentService.putExtra("orientation", btbpCaptureResult.getOrientation());
            intentService.putExtra("IQCRequired", btbpCaptureResult.isIQCRequired());
            intentService.putExtra("deviceId", deviceId);
            intentService.putExtra("skinGoal", skinGoal);


            // The same values are saved with the capture time. commit() writes synchronously, so
            // they are stored before the service is started below.
            SharedPreferences prefs = context.getSharedPreferences(BTBPUtils.BTBP_SHARED_PREFS, Context.MODE_PRIVATE);
            prefs.edit().putLong("imageTimestamp", System.currentTimeMillis())
                    .putString("imagePath", btbpCaptureResult.getImagePath())
                    .putInt("cameraFacing", btbpCaptureResult.getCameraFacing())
                    .putString("imageName", btbpCaptureResult.getImageName())
                    .putInt("orientation", btbpCaptureResult.getOrientation())
                    .putBoolean("IQCRequired", btbpCaptureResult.isIQCRequired())
                    .putString("deviceId", deviceId)
                    .putString("skinGoal", skinGoal)
                    .commit();
            // Marks a new analysis as in progress with no image id and error code 0 before the
            // service starts, so readers never see the previous analysis's id or error.
            DataManager dataManager = DataManager.getInstance(ctx);
            dataManager.setAnalysisInProgress(true);
            dataManager.setAnalysisImageId(null);
            dataManager.setAnalysisErrorCode(0);


            context.startService(intentService);

            // Se levanta el evento de que una foto ha sido tomada.
            EventBus.getDefault().post(SimpleEventType.PICTURE_TAKED);
            // Callers get RESULT_OK and the picture-taken flag is set before the activity closes.
            setResult(RESULT_OK);

            Prefs.setPictureTaken(true);
            finish();
            Prefs.setOnboardingVar("OnboardingSkinAnalysisResult", false);

        }

        @Override
        public void onError(int errorCode) {
            showOpenCameraFailedMessage(errorCode);
        }
    };

    /**
     * BTBPUtils.getMessage turns the error code into text. The text "UnKnown" cancels the activity
     * with no dialog. Any other text shows a non-cancelable dialog: Try Again runs the permission
     * check and camera again, and Close finishes with RESULT_CANCELED.
     */
    private void showOpenCameraFailedMessage(int errorCode) {
        String message = BTBPUtils.getMessage(errorCode);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                if (DialogInterface.BUTTON_POSITIVE == which) {
                    checkPermissionAndOpenCamera();
                }

                if (DialogInterface.BUTTON_NEGATIVE == which) {
                    setResult(RESULT_CANCELED);
                    finish();
                }
            }
        };

        if (message.equals("UnKnown")) {
            setResult(RESULT_CANCELED);
            finish();
        } else {
            showFailedMessage(message, listener);
        }
    }

    private void showFailedMessage(String message, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setMessage(message);
        b.setPositiveButton("Try Again", listener);
        b.setNegativeButton("Close", listener);
        b.setCancelable(false);
        b.show();
    }


    /**
     * onAnalysisStarted stores the returned image id and finishes with RESULT_OK. An upload error
     * shows the retry dialog in showUploadFailed.
     */
    private BTBP.AnalysisRequestCallback analysisRequestCallback = new BTBP.AnalysisRequestCallback() {

        @Override
        public void onAnalysisStarted(String imageId) {
            analysisImageId = imageId;
            setResult(RESULT_OK);
            finish();
        }

        @Override
        public void onError(final AnalysisRequest analysisRequest, int errorCode) {
            showUploadFailed(analysisRequest, errorCode);
        }
    };

    /**
     * The mapped message is appended directly after "Image upload failed.". The dialog cannot be
     * cancelled, and its only button resubmits the same AnalysisRequest with the same callback.
     */
    private void showUploadFailed(AnalysisRequest analysisRequest,int errorCode) {
        String message = BTBPUtils.getMessage(errorCode);
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setMessage("Image upload failed." + message);
        b.setPositiveButton("Try Again", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                BTBP.analyzeImage(analysisRequest, analysisRequestCallback);
            }
        });
        b.setCancelable(false);
        b.show();
    }
}
