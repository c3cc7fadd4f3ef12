package com.raldeto.ponds.skinadvisorlive.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.google.gson.Gson;
import com.raldeto.ponds.skinadvisorlive.R;
import com.raldeto.ponds.skinadvisorlive.btbp.BTBPUtils;
import com.raldeto.ponds.skinadvisorlive.data.DataManager;
import com.raldeto.ponds.skinadvisorlive.data.Prefs;
import com.raldeto.ponds.skinadvisorlive.data.api.JSONService;
import com.raldeto.ponds.skinadvisorlive.data.model.Culture;
import com.raldeto.ponds.skinadvisorlive.data.model.User;
import com.raldeto.ponds.skinadvisorlive.gui.activity.SkinResultsActivity;
import com.raldeto.ponds.skinadvisorlive.utils.Log;
import com.raldeto.ponds.skinadvisorlive.utils.Utils;

import org.elrilin.btbplibrary.AnalysisFailure;
import org.elrilin.btbplibrary.AnalysisRequest;
import org.elrilin.btbplibrary.AnalysisResult;
import org.elrilin.btbplibrary.BTBP;
import org.elrilin.btbplibrary.BTBPCaptureResult;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

/**
 * Runs the skin analysis of the last capture: uploads it (unless its image id is already known),
 * follows the analysis status, fetches the results, saves them in skinAnalysisResult.json with
 * their image id, and broadcasts SKIN_RESULTS_PROCESSED. The state (in progress, image id, error
 * code) is kept in DataManager, where the results screens read it. The capture comes with the
 * extras SelfieActivity sets, or from the BTBP preferences it saves them in.
 */
public class AnalyzeImageService extends Service {
    private static final String TAG = "AnalyzeImageService";
    private static final int DEFAULT_AGE = 30;

    private static boolean running = false;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private DataManager dataManager;

    /**
     * Starts, or retries, the analysis of the last capture.
     */
    public static void doAnalysis(Context ctx) {
        ctx.startService(new Intent(ctx, AnalyzeImageService.class));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (running) {
            return START_NOT_STICKY;
        }
        running = true;
        dataManager = DataManager.getInstance(getApplicationContext());
        dataManager.setAnalysisErrorCode(0);
        dataManager.setAnalysisInProgress(true);

        String imageId = dataManager.getAnalysisImageId();
        if (imageId != null) {
            followAnalysis(imageId);
        } else {
            AnalysisRequest request = buildRequest(intent != null ? intent.getExtras() : null);
            if (request == null) {
                finishWithError(BTBP.ERROR_INVALID_ANALYSIS_REQUEST);
            } else {
                BTBP.analyzeImage(request, requestCallback);
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * The capture and its data from the extras, else from the BTBP preferences; null when there
     * is no capture.
     */
    private AnalysisRequest buildRequest(Bundle extras) {
        SharedPreferences prefs = getSharedPreferences(BTBPUtils.BTBP_SHARED_PREFS, Context.MODE_PRIVATE);
        String imagePath;
        String imageName;
        int cameraFacing;
        int orientation;
        boolean iqcRequired;
        String deviceId;
        String skinGoal;
        if (extras != null && extras.containsKey("imagePath")) {
            imagePath = extras.getString("imagePath");
            imageName = extras.getString("imageName");
            cameraFacing = extras.getInt("cameraFacing");
            orientation = extras.getInt("orientation");
            iqcRequired = extras.getBoolean("IQCRequired");
            deviceId = extras.getString("deviceId");
            skinGoal = extras.getString("skinGoal");
        } else {
            imagePath = prefs.getString("imagePath", null);
            imageName = prefs.getString("imageName", null);
            cameraFacing = prefs.getInt("cameraFacing", 0);
            orientation = prefs.getInt("orientation", 0);
            iqcRequired = prefs.getBoolean("IQCRequired", false);
            deviceId = prefs.getString("deviceId", null);
            skinGoal = prefs.getString("skinGoal", null);
        }
        if (imagePath == null) {
            return null;
        }

        User auth = Prefs.getAuth();
        Culture culture = Prefs.getCulture();
        AnalysisRequest request = new AnalysisRequest();
        request.setBtbpCaptureResult(new BTBPCaptureResult(imagePath, imageName, orientation, cameraFacing, iqcRequired));
        request.setAppName(getString(R.string.app_name));
        request.setAppKey(getPackageName());
        request.setDeviceUUID(deviceId != null ? deviceId : Utils.getUUID());
        request.setDeviceName(Build.MANUFACTURER + " " + Build.MODEL);
        request.setClientRegion(culture != null ? culture.getCultureCode() : "en_IN");
        request.setSkinCareInterest(skinGoal != null ? skinGoal : BTBP.SKIN_GOAL_ACNE_FREE);
        request.setEmailId(auth != null ? auth.getEmail() : "");
        request.setIsGuest(auth == null);
        request.setFeaturesList(Arrays.asList(BTBP.ACNE, BTBP.WRINKLE, BTBP.PIGMENT, BTBP.UEC, BTBP.TREATED));
        return request;
    }

    private final BTBP.AnalysisRequestCallback requestCallback = new BTBP.AnalysisRequestCallback() {
        @Override
        public void onAnalysisStarted(final String imageId) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    dataManager.setAnalysisImageId(imageId);
                    followAnalysis(imageId);
                }
            });
        }

        @Override
        public void onError(AnalysisRequest request, int errorCode) {
            finishWithError(errorCode);
        }
    };

    private void followAnalysis(final String imageId) {
        BTBP.startAnalysisStatusListener(imageId, new BTBP.AnalysisStatusListener() {
            @Override
            public void onAnalysisStatusChanged(int percentage) {
                Log.d(TAG, "Analysis " + imageId + ": " + percentage + "%");
            }

            @Override
            public void onError(int errorCode) {
                finishWithError(errorCode);
            }

            @Override
            public void onAnalysisCompleted() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        fetchResults(imageId);
                    }
                });
            }

            @Override
            public void onAnalysisFailed(AnalysisFailure analysisFailure) {
                Log.w(TAG, "Analysis failed: " + analysisFailure.getResponseTitle() + " " + analysisFailure.getResponseContent());
                // The picture can't be analysed: a retry uploads a new capture
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        dataManager.setAnalysisImageId(null);
                    }
                });
                finishWithError(BTBP.ERROR_INTERNAL);
            }
        });
    }

    private void fetchResults(final String imageId) {
        BTBP.getAnalysisResults(imageId, getUserAge(), new BTBP.AnalysisResultsCallback() {
            @Override
            public void onError(int errorCode) {
                finishWithError(errorCode);
            }

            @Override
            public void onSuccess(final AnalysisResult analysisResult) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (analysisResult == null) {
                            finishWithError(BTBP.ERROR_INTERNAL);
                            return;
                        }
                        analysisResult.setImageId(imageId);
                        Utils.saveFileText(SkinResultsActivity.FILE_RESULTS, new Gson().toJson(analysisResult));
                        Prefs.setLastSkinAnalysisDate(new Date());
                        dataManager.setAnalysisErrorCode(0);
                        finish();
                    }
                });
            }
        });
    }

    private int getUserAge() {
        try {
            Date birth = JSONService.apiDateFormat.parse(dataManager.getUserInfo().getBirthDate());
            Calendar b = Calendar.getInstance();
            b.setTime(birth);
            Calendar now = Calendar.getInstance();
            int age = now.get(Calendar.YEAR) - b.get(Calendar.YEAR);
            if (now.get(Calendar.DAY_OF_YEAR) < b.get(Calendar.DAY_OF_YEAR)) {
                age--;
            }
            return age > 0 ? age : DEFAULT_AGE;
        } catch (Exception e) {
            return DEFAULT_AGE;
        }
    }

    private void finishWithError(final int errorCode) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Log.w(TAG, "Analysis error " + errorCode);
                // A 0 code would read as no error: the screens show their generic message for 5
                dataManager.setAnalysisErrorCode(errorCode > 0 ? errorCode : BTBP.ERROR_INTERNET_CONNECTION);
                finish();
            }
        });
    }

    private void finish() {
        dataManager.setAnalysisInProgress(false);
        running = false;
        Intent intent = new Intent(SkinResultsActivity.SKIN_RESULTS_RESP);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
        stopSelf();
    }
}
