/*
 * Static entry point of the SDK. initSDK sets the service base URL and loads IQC parameters, and
 * the camera methods start capture activities and pass their callbacks on through static fields.
 * analyzeImage uploads the capture with a JSON body and yields an image ID,
 * startAnalysisStatusListener polls that ID's progress on its own thread, and getAnalysisResults
 * fetches and parses the results. Each server call builds a new ApiClient whose callback acts only
 * on the request code it was given: 301 for upload, 302 for status and 303 for results. Progress,
 * the retry counter and the polling flag are static and shared by all these calls, so they track
 * one analysis at a time.
 */
package org.elrilin.btbplibrary;

import Utilities.Utils;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.elrilin.btbplibrary.Activities.AutoCaptureActivity;
import org.elrilin.btbplibrary.Activities.LiveFeaturesActivity;
import org.elrilin.btbplibrary.Activities.ResultsActivity;
import org.json.JSONArray;
import org.json.JSONObject;

public abstract class BTBP {

    /**
     * Codes handed to onError callbacks. The upload and fetch paths also forward
     * resultData.errorCode and the upload response's errorCode unchanged, so callers can receive
     * values outside this list.
     */
    public static final int ERROR_INVALID_ANALYSIS_REQUEST = 1001;
    public static final int ERROR_ANALYSIS_REQUEST_DENIED = 1002;
    public static final int ERROR_LOW_BATTERY = 1003;
    public static final int ERROR_INSUFFICIENT_STORAGE = 1004;
    public static final int ERROR_INTERNAL = 1005;
    public static final int ERROR_ACCESS_DINED = 1006;
    public static final int ERROR_BACK_BUTTON_PRESSED = 1007;
    public static final int ERROR_DEVICE_NOT_SUPPORTED = 1008;
    public static final int ERROR_INVALID_REQUEST = 1009;
    public static final int ERROR_CONNECTION_TIMEOUT = 6;
    public static final int ERROR_INTERNET_CONNECTION = 5;
    public static final int ERROR_BAD_REQUEST = 400;
    public static final int ERROR_SERVER = 7;


    /**
     * To wrap the random strings as a session id
     *
     * @return returns the random string
     */
    private static final SecureRandom SESSION_RANDOM = new SecureRandom();

    /**
     * Builds a session ID from 10 characters, each drawn with SecureRandom from a 62-character
     * alphabet of letters and digits; analyzeImage makes a new one for every upload.
     */
    private static String getRandomString() {
        String tokens = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        String randomStr = "";

        for (int n = 0; n < 10; n++) {
            randomStr += tokens.charAt(SESSION_RANDOM.nextInt(tokens.length()));
        }
        return randomStr;
    }

    public static final String UEC = "UEC";
    public static final String TREATED = "TREATED";
    public static final String ACNE = "ACNE";
    public static final String WRINKLE = "WRINKLE";
    public static final String REDNESS = "REDNESS";
    public static final String PIGMENT = "PIGMENT";
    public static final String OILINESS = "OILINESS";
    public static final String IDEAL_SKIN = "COMBINETREATED";

    public static final String SKIN_GOAL_ACNE_FREE = "Acne Free";
    public static final String SKIN_GOAL_SPOT_FREE = "Spot Free";
    public static final String SKIN_GOAL_EVEN_TONE = "Even Tone";
    public static final String SKIN_GOAL_YOUNGER_LOOKING_SKIN = "Younger looking skin";


    /**
     * Uploads the captured image with its request data to start an image analysis
     *
     * @param analysisRequest         Contains all the parameters required for the analysis call -Refer to AnalysisRequest class for detailed list of parameters required for this call
     * @param analysisRequestCallback Callback interface consisting of onAnalysisStarted and onError methods.
     */
    public static void analyzeImage(final AnalysisRequest analysisRequest, final AnalysisRequestCallback analysisRequestCallback) {
        // Every key is added inside one try block, so any exception while building the body, such
        // as one from a null features list or a null capture result, reports
        // ERROR_INVALID_ANALYSIS_REQUEST and nothing is uploaded.
        JSONObject jsonObject = new JSONObject();
        try {
            // Example: ["ACNE","WRINKLE"] first becomes "ACNE,WRINKLE,", and trimming at the last
            // comma (index 12) gives "ACNE,WRINKLE". The length check skips the trim for an empty
            // list, because lastIndexOf would return -1 and substring(0, -1) would throw.
            String features = "";
            for (String feature : analysisRequest.getFeaturesList()) {
                features += feature + ",";
            }
            if (features.length() > 0)
                features = features.substring(0, features.lastIndexOf(","));

            jsonObject.put("UserName", analysisRequest.getAppName());
            jsonObject.put("Password", analysisRequest.getAppKey());
            jsonObject.put("Features", features);
            jsonObject.put("SkinCareInterest", analysisRequest.getSkinCareInterest());
            jsonObject.put("EmailID", analysisRequest.getEmailId());
            // The same image name is sent under both the Imagename and fileName keys.
            jsonObject.put("Imagename", analysisRequest.getBtbpCaptureResult().getImageName());
            jsonObject.put("fileName", analysisRequest.getBtbpCaptureResult().getImageName());
            jsonObject.put("BrowserType", "NA");
            jsonObject.put("CameraType", analysisRequest.getBtbpCaptureResult().getCameraFacing());
            // These getters put "0.0" in place of any coordinate that was never set.
            jsonObject.put("Latitude", analysisRequest.getLatitude());
            jsonObject.put("Longitude", analysisRequest.getLongitude());
            jsonObject.put("Orientation", analysisRequest.getBtbpCaptureResult().getOrientation());
            jsonObject.put("SessionID", getRandomString());
            jsonObject.put("deviceType", 2);
            jsonObject.put("deviceUUID", analysisRequest.getDeviceUUID());
            jsonObject.put("DeviceName", analysisRequest.getDeviceName());
            jsonObject.put("isGuest", analysisRequest.isGuest());
            jsonObject.put("ClientRegion", analysisRequest.getClientRegion());
            jsonObject.put("isIQCRequired", analysisRequest.getBtbpCaptureResult().isIQCRequired());

            // Fixed placeholder values
            jsonObject.put("City", "");
            jsonObject.put("Country", "");
            jsonObject.put("DateOfBirth", "1999-09-09");
            jsonObject.put("LightSource", "");
            jsonObject.put("Name", "");
            jsonObject.put("PinCode", "");
            jsonObject.put("SkinType", "3");
            jsonObject.put("State", "");


        } catch (Exception e) {
            e.printStackTrace();
            analysisRequestCallback.onError(analysisRequest, ERROR_INVALID_ANALYSIS_REQUEST);
            return;
        }

        // The body is serialized once here, after all keys are in place, and passed to the upload
        // as a plain string.
        String requestBody = jsonObject.toString();

        ApiClient apiClient = new ApiClient(new ApiClient.ServiceCallback() {
            @Override
            public void onServiceCallSuccess(ServiceResponse resultData, int requestCode) {
                // Only the upload's own request code, 301, is handled, and System.gc runs after
                // each 301 response is handled.
                if (requestCode == 301) {
                    if (resultData.success && resultData.body != null) {
                        Log.d("ImageID", resultData.body);
                        try {
                            JSONObject jObj = new JSONObject(resultData.body);
                            // UploadStatus is compared as the text "true". A missing key or a
                            // malformed body throws and is reported as ERROR_SERVER below.
                            if (jObj.getString("UploadStatus").equals("true")) {
                                String imageID = jObj.getString("ImageId");
                                // Resets the shared progress to 0 for the newly uploaded image.
                                AnalysisStatus = 0;
                                if (imageID == null || imageID.length() == 0) {
                                    analysisRequestCallback.onError(analysisRequest, ERROR_INVALID_ANALYSIS_REQUEST);
                                } else {
                                    analysisRequestCallback.onAnalysisStarted(imageID);
                                }
                            } else {
                                // A rejected upload forwards the server's errorCode unchanged; if
                                // that key is absent, getInt throws and ERROR_SERVER is reported
                                // instead.
                                int errorCode = jObj.getInt("errorCode");
                                analysisRequestCallback.onError(analysisRequest, errorCode);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            analysisRequestCallback.onError(analysisRequest, ERROR_SERVER);
                        }

                    } else {
                        // A failed call or an empty body forwards the errorCode carried by the
                        // ServiceResponse.
                        analysisRequestCallback.onError(analysisRequest, resultData.errorCode);
                    }
                    System.gc();
                }
            }
        });

        // The image file at the capture path goes up together with the JSON body, tagged 301 so
        // the callback above handles it.
        apiClient.uploadImage(analysisRequest.getBtbpCaptureResult().getImagePath(), requestBody, 301);
    }

    /**
     * Fetches the rejection details for a failed analysis through the same results request, with
     * age 0 and code 303, then reads ResponseTitle and ResponseContent from the RejectionDetails
     * object. It is called from the status poller once the status reaches a failure value.
     */
    private static void getAnalysisFailureResult(final String imageID, final AnalysisStatusListener analysisStatusListener) {
        ApiClient apiClient = new ApiClient(new ApiClient.ServiceCallback() {
            @Override
            public void onServiceCallSuccess(final ServiceResponse resultData, int requestCode) {
                if (requestCode == 303) {
                    if (resultData.success && resultData.body != null) {
                        errorCounter = 0;

                        // The values start empty, so a body without RejectionDetails still reaches
                        // onAnalysisFailed with an empty title and content rather than an error.
                        String title = "";
                        String content = "";
                        try {
                            JSONObject jsonObject = new JSONObject(resultData.body);
                            jsonObject = jsonObject.getJSONObject("RejectionDetails");
                            title = jsonObject.getString("ResponseTitle");
                            content = jsonObject.getString("ResponseContent");
                        } catch (Exception e) {
                            e.getMessage();
                        }

                        AnalysisFailure analysisFailure = new AnalysisFailure(title, content);
                        analysisStatusListener.onAnalysisFailed(analysisFailure);
                    } else {
                        // Retries at once, with no delay, using the errorCounter shared with the
                        // status poller and getAnalysisResults. Starting from 0, four failures in
                        // a row re-request, and the fifth reaches MAX_ERROR_LIMIT, reports
                        // onError, stops the poller flag and resets the counter. Any success sets
                        // the counter back to 0.
                        errorCounter++;
                        if (errorCounter == MAX_ERROR_LIMIT) {
                            analysisStatusListener.onError(resultData.errorCode);
                            isStatusThreadRunning = false;
                            errorCounter = 0;
                        } else {
                            getAnalysisFailureResult(imageID, analysisStatusListener);
                        }
                    }
                }
            }
        });
        apiClient.requestAnalysisResults(imageID, 0, 303);
    }

    /**
     * Fetch the results for an imageID
     *
     * @param imageID               Image ID
     * @param age                   Age of the person
     * @param analysisResultsCallback Callback with onSucess and onError methods
     */
    public static void getAnalysisResults(final String imageID, final int age, final AnalysisResultsCallback analysisResultsCallback) {
        // Requests results with code 303 and passes age through to the request. A body the parser
        // cannot turn into a result is reported as ERROR_SERVER. Failed calls retry right away
        // under the same shared five-failure limit as getAnalysisFailureResult.
        ApiClient apiClient = new ApiClient(new ApiClient.ServiceCallback() {
            @Override
            public void onServiceCallSuccess(final ServiceResponse resultData, int requestCode) {
                if (requestCode == 303) {
                    if (resultData.success && resultData.body != null) {
                        errorCounter = 0;
                        AnalysisResult analysisResult = getAnalysisResultsFromJson(resultData.body);
                        if (analysisResult == null) {
                            analysisResultsCallback.onError(ERROR_SERVER);
                        } else {
                            analysisResultsCallback.onSuccess(analysisResult);
                        }
                    } else {
                        errorCounter++;
                        if (errorCounter == MAX_ERROR_LIMIT) {
                            analysisResultsCallback.onError(resultData.errorCode);
                            isStatusThreadRunning = false;
                            errorCounter = 0;
                        } else {
                            // The retry repeats the whole call with the same image ID, age and
                            // callback, building a new ApiClient each time.
                            getAnalysisResults(imageID, age, analysisResultsCallback);
                        }
                    }
                }
            }
        });

        apiClient.requestAnalysisResults(imageID, age, 303);
    }

    /**
     * Returns null if anything fails before the result object is created, for example a missing
     * AdditionalConcerns or MainConcernByUser object or a missing Concerns array. Each concern
     * array is read in order into SkinConcern objects.
     */
    private static AnalysisResult getAnalysisResultsFromJson(String json) {


        JSONObject jObj;
        AnalysisResult analysisResult = null;
        try {
            jObj = new JSONObject(json);

            JSONObject addtionalConcerns = jObj.getJSONObject("AdditionalConcerns");
            JSONArray jsonArray = addtionalConcerns.getJSONArray("Concerns");

            List<SkinConcern> concerns = new ArrayList<>();
            int t = jsonArray.length();

            for (int i = 0; i < t; i++) {
                JSONObject concern = jsonArray.getJSONObject(i);
                SkinConcern skinConcern = new SkinConcern();

                // This inner try keeps one bad entry from losing the whole list. The setters run
                // in order, so for an entry missing ConcernTreatedSeverity the name and both
                // untreated values are set, the later fields keep their defaults, and the entry is
                // still added.
                try {

                    skinConcern.setConcernName(concern.getString("ConcernName"));
                    skinConcern.setConcernSeverity(concern.getInt("ConcernSeverity"));
                    skinConcern.setConcernAbsoluteSeverity(concern.getDouble("ConcernAbsoluteSeverity"));
                    skinConcern.setTreatedConcernSeverity(concern.getInt("ConcernTreatedSeverity"));
                    skinConcern.setTreatedConcernAbsoluteSeverity(concern.getDouble("ConcernTreatedAbsoluteSeverity"));
                    skinConcern.setConcernImage(concern.getString("Img"));

                } catch (Exception e) {
                    e.printStackTrace();
                }

                concerns.add(skinConcern);
            }

            // The variable is reused for the MainConcernByUser section, which is parsed exactly
            // like the additional concerns.
            addtionalConcerns = jObj.getJSONObject("MainConcernByUser");
            jsonArray = addtionalConcerns.getJSONArray("Concerns");

            List<SkinConcern> mainConcerns = new ArrayList<>();
            t = jsonArray.length();

            for (int i = 0; i < t; i++) {
                JSONObject concern = jsonArray.getJSONObject(i);
                SkinConcern skinConcern = new SkinConcern();

                try {

                    skinConcern.setConcernName(concern.getString("ConcernName"));
                    skinConcern.setConcernSeverity(concern.getInt("ConcernSeverity"));
                    skinConcern.setConcernAbsoluteSeverity(concern.getDouble("ConcernAbsoluteSeverity"));
                    skinConcern.setTreatedConcernSeverity(concern.getInt("ConcernTreatedSeverity"));
                    skinConcern.setTreatedConcernAbsoluteSeverity(concern.getDouble("ConcernTreatedAbsoluteSeverity"));
                    skinConcern.setConcernImage(concern.getString("Img"));

                } catch (Exception e) {
                    e.printStackTrace();
                }

                mainConcerns.add(skinConcern);
            }

            // Once the object exists the method no longer returns null: a missing OriginalImage or
            // TreatedImagePath is caught below and leaves the result with both concern lists set
            // and the image fields null.
            analysisResult = new AnalysisResult();
            analysisResult.setMainConcerns(mainConcerns);
            analysisResult.setAdditionalConcerns(concerns);
            analysisResult.setOriginalImage(jObj.getString("OriginalImage"));
            analysisResult.setTreatedImage(jObj.getString("TreatedImagePath"));

        } catch (Exception e) {
            e.printStackTrace();
        }

        return analysisResult;
    }

    public static String getBTBPSDKVersion() {
        return "1.2.2";
    }

    /**
     * Loads the IQC parameters on a background thread
     *
     * @param context  application context
     * @param langCode Language code to display the dialogs in preferred language.
     */
    public static void initSDK(final Context context, final String langCode) {
        // The base URL is assigned on the calling thread, so it is already set when initSDK
        // returns; only the IQC parameter load runs on the new thread.
        ApiClient.baseUrl = context.getString(R.string.btbp_service_url);
        try {
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    Utils.getIQCParams(context, langCode);
                }
            });
            // The surrounding catch covers only creating and starting the thread; exceptions
            // thrown inside run are not caught here.
            t.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The status poller stops when the status is one of 996 to 999 and then fetches the rejection
     * details.
     */
    private static boolean isAnalysisFailed(int analysisStatus) {
        return (analysisStatus == 996 || analysisStatus == 997
                || analysisStatus == 998 || analysisStatus == 999);
    }

    /**
     * Status 10 ends polling as success; at 10 per step it is also the 100 percent point.
     */
    private static boolean isAnalysisSuccess(int analysisStatus) {
        return analysisStatus == 10 /*Success*/;
    }

    /**
     * Written by the upload callback and the status poller and read by the polling loop; it holds
     * the latest status for the image being polled.
     */
    private static int AnalysisStatus = 0;
    /**
     * Counts consecutive failed calls across status polling, failure-detail fetches and results
     * fetches, and is reset to 0 by any successful one.
     */
    private static int errorCounter = 0;
    private static int MAX_ERROR_LIMIT = 5;
    public static int MIN_BATTERY = 5;

    /**
     * Cleared when any fetch reaches MAX_ERROR_LIMIT. The polling loop checks it before each
     * request, and the code after the loop checks it again to decide whether to report an outcome.
     */
    private static boolean isStatusThreadRunning = true;

    /**
     * During polling, onAnalysisStatusChanged may be called many times. Polling then ends in
     * onAnalysisCompleted, in onAnalysisFailed (or onError if the detail fetch gives up), or in
     * onError after five failed calls in a row.
     */
    public interface AnalysisStatusListener {
        void onAnalysisStatusChanged(int percentage);

        void onError(int errorCode);

        void onAnalysisCompleted();

        void onAnalysisFailed(AnalysisFailure analysisFailure);
    }

    public static boolean isEnvironmentalDamageSupported() {
        return Utils.isDeviceCapableOfProcessing();
    }

    /**
     * ShowResults and both camera methods work only when the host's application package name
     * exactly matches one of these entries.
     */
    private static List<String> allowedPackages = Arrays.asList(
            "myskinadvisor2.ponds.com.ponds2",
            "com.raldeto.ponds.msa",
            "com.raldeto.ponds.skinadvisorlive");
    /**
     * For a package that is not in the list this does nothing and gives no callback or error.
     */
    public static void ShowResults(Context context, String imageId)
    {
        String packageName  = context.getApplicationContext().getPackageName();
        if(allowedPackages.contains(packageName)) {
            Log.d("BTBP", packageName);
            Intent intent = new Intent(context, ResultsActivity.class);
            intent.putExtra("ImageId", imageId);
            context.startActivity(intent);
        }
    }

    /**
     * Polls the status of imageID every 2 seconds on a new thread. Each status is turned into a
     * percentage for the listener until the status reaches success or failure, or until the shared
     * flag is cleared.
     */
    public static void startAnalysisStatusListener(final String imageID, final AnalysisStatusListener analysisStatusListener) {

        // Both values are reset before the thread starts, so the loop condition holds again even
        // if an earlier run ended at 10, at 996 to 999, or by giving up.
        AnalysisStatus = 0;
        isStatusThreadRunning = true;
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                // Each pass sends a new status request and then sleeps, so the loop condition sees
                // whatever value the most recent callback stored.
                while (isStatusThreadRunning && !isAnalysisFailed(AnalysisStatus) && !isAnalysisSuccess(AnalysisStatus)) {

                    ApiClient apiClient = new ApiClient(new ApiClient.ServiceCallback() {
                        @Override
                        public void onServiceCallSuccess(final ServiceResponse resultData, int requestCode) {
                            if (requestCode == 302) {
                                if (resultData.success && resultData.body != null) {
                                    // Example: a body of "4" gives a status of 4 and reports 40;
                                    // "10" reports 100, and the loop ends at its next check.
                                    // Statuses 996 to 999 are stored but never reported as a
                                    // percentage.
                                    AnalysisStatus = Integer.parseInt(resultData.body);
                                    errorCounter = 0;
                                    if (!isAnalysisFailed(AnalysisStatus)) {
                                        int percentage = AnalysisStatus * 10;
                                        analysisStatusListener.onAnalysisStatusChanged(percentage);
                                    }

                                } else {
                                    // Unlike the result fetchers, this branch does not retry at
                                    // once; the loop's next pass, 2 seconds later, sends the next
                                    // request.
                                    errorCounter++;
                                    if (errorCounter == MAX_ERROR_LIMIT) {
                                        analysisStatusListener.onError(resultData.errorCode);
                                        isStatusThreadRunning = false;
                                        errorCounter = 0;
                                    }
                                }
                            }
                        }
                    });

                    apiClient.requestAnalysisStatus(imageID, 302);

                    try {
                        // Waits 2000 ms between requests; if the sleep is interrupted, the stack
                        // trace is printed and polling goes on.
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // If the flag is false, some fetch gave up and already reported onError, so no
                // completion or failure is reported here.
                if (isStatusThreadRunning) {
                    if (isAnalysisFailed(AnalysisStatus)) {
                        getAnalysisFailureResult(imageID, analysisStatusListener);
                    } else if (isAnalysisSuccess(AnalysisStatus)) {
                        analysisStatusListener.onAnalysisCompleted();
                    }
                }
            }
        });
        t.start();
    }

    /**
     * Each field holds only the most recent callback; a new openCamera or
     * openEnvironmentalDamageCamera call replaces the earlier one.
     */
    public static OpenCameraCallback openCameraCallbacks;
    public static EnvironmentalDamageCameraCallback openEnvDamageCallback;

    /**
     * For a package that is not in the list, this reports ERROR_ACCESS_DINED right away on the
     * calling thread and starts no activity.
     */
    public static void openCamera(Context context, String langCode, OpenCameraCallback openCameraCallback) {

        String packageName  = context.getApplicationContext().getPackageName();
        if(!allowedPackages.contains(packageName)) {
            openCameraCallback.onError(ERROR_ACCESS_DINED);
            return;
        }

        Intent intent = new Intent(context, AutoCaptureActivity.class);
        intent.putExtra("langCode", langCode);
        // The callback is stored before the activity starts, because it is not sent in the intent;
        // only langCode is.
        BTBP.openCameraCallbacks = openCameraCallback;
        context.startActivity(intent);
    }
    /**
     * Uses the same package check as openCamera, then starts the live-features screen with the
     * contrast, black-and-white flag, feature and language as intent extras.
     */
    public static void openEnvironmentalDamageCamera(Context context, String langCode, double contrast, boolean isBW, ENVDamageFeatures featureName, EnvironmentalDamageCameraCallback openCameraCallback) {

        String packageName  = context.getApplicationContext().getPackageName();
        if(!allowedPackages.contains(packageName)) {
            openCameraCallback.onError(ERROR_ACCESS_DINED);
            return;
        }

        Intent intent = new Intent(context, LiveFeaturesActivity.class);
        intent.putExtra("Contrast", contrast);
        intent.putExtra("IsBW", isBW);
        // The extra carries the enum's integer value (2, 1 or -1), not its name.
        intent.putExtra("FeatureName", featureName.getValue());
        intent.putExtra("langCode", langCode);
        BTBP.openEnvDamageCallback = openCameraCallback;
        context.startActivity(intent);
    }
    public enum ENVDamageFeatures {
        PIGMENT_TEXTURE_WRINKLE(2),
        REDNESS_IRRITATION(1),
        COMBINATION_OF_BOTH(-1);

        private final int value; // declaring private variable for getting values
        //constructor
        ENVDamageFeatures(int value){
            this.value=value; // initializing the value of provided to private variable
        }
        //getter method
        public int getValue(){
            return value;
        }
    }
    public abstract static class EnvironmentalDamageCameraCallback {
        public abstract void onSuccess();
        public abstract void onError(int errorCode);
    }

    /**
     * Codes 1 to 4 are specific to this callback. openCamera also passes BTBP.ERROR_ACCESS_DINED
     * (1006) to the same onError.
     */
    public abstract static class OpenCameraCallback {

        public final static int ERROR_CAMERA_NOT_AVAILABLE = 1;
        public static final int ERROR_CAMERA_ACCESS_DENIED = 2;
        public static final int ERROR_STORAGE_ACCESS_DENIED = 3;
        public static final int ERROR_IMAGE_DISPLAY = 4;


        public abstract void onSuccess(BTBPCaptureResult btbpCaptureResult);

        public abstract void onError(int errorCode);

    }
    /**
     * onError receives the same request object that was passed to analyzeImage.
     */
    public abstract static class AnalysisRequestCallback {

        public abstract void onAnalysisStarted(String imageId);

        public abstract void onError(AnalysisRequest request, int errorCode);
    }

    public abstract static class AnalysisResultsCallback {

        public abstract void onError(int errorCode);

        public abstract void onSuccess(AnalysisResult analysisResult);
    }

}
