/*
 * Holds the inputs that analyzeImage turns into the upload JSON body. Most getters feed one key
 * each, featuresList is joined with commas, and the capture result supplies the image path, name,
 * orientation, camera facing and IQC flag. Only latitude and longitude have defaults.
 */
package org.elrilin.btbplibrary;

import java.util.List;

public class AnalysisRequest {

    private String appKey;
    /**
     * Must be set before analyzeImage runs; if it is null, building the body throws and the call
     * reports ERROR_INVALID_ANALYSIS_REQUEST without uploading.
     */
    private BTBPCaptureResult btbpCaptureResult; // Obtained from openCamera method

    private String appName;

    private String deviceUUID;

    private String deviceName; // Name of the device

    private String ClientRegion;

    private String skinCareInterest;

    private String emailId;

    /**
     * A null list also ends in ERROR_INVALID_ANALYSIS_REQUEST, while an empty list sends an empty
     * Features string.
     */
    private List<String> featuresList;

    private boolean isGuest;

    private String longitude;
    private String latitude;

    public String getAppKey() {
        return appKey;
    }

    public String getAppName() {
        return appName;
    }

    public BTBPCaptureResult getBtbpCaptureResult() {
        return btbpCaptureResult;
    }

    public String getClientRegion() {
        return ClientRegion;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getDeviceUUID() {
        return deviceUUID;
    }

    public String getEmailId() {
        return emailId;
    }

    public List<String> getFeaturesList() {
        return featuresList;
    }

    /**
     * The first read of a null value writes "0.0" into the field, so later reads and the JSON body
     * get "0.0" until setLatitude is called again; getLongitude works the same way.
     */
    public String getLatitude() {
        if(latitude == null)
            latitude = "0.0";
        return latitude;
    }

    public String getLongitude() {
        if(longitude == null)
            longitude = "0.0";
        return longitude;
    }

    public String getSkinCareInterest() {
        return skinCareInterest;
    }

    public boolean isGuest() {
        return isGuest;
    }

    /**
     * analyzeImage sends this value under the "Password" key and appName under "UserName".
     */
    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setBtbpCaptureResult(BTBPCaptureResult btbpResponse) {
        this.btbpCaptureResult = btbpResponse;
    }

    public void setClientRegion(String clientRegion) {
        this.ClientRegion = clientRegion;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setDeviceUUID(String deviceUUID) {
        this.deviceUUID = deviceUUID;
    }

    public void setEmailId(String emailId) {
        this.emailId = emailId;
    }

    public void setFeaturesList(List<String> featuresList) {
        this.featuresList = featuresList;
    }

    public void setIsGuest(boolean isGuest) {
        this.isGuest = isGuest;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public void setSkinCareInterest(String skinCareInterest) {
        this.skinCareInterest = skinCareInterest;
    }
}
