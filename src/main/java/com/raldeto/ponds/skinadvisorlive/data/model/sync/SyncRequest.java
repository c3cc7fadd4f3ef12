/*
 * Collects what the device sends in a sync: user identity, device and push ids, history lists,
 * logs, goal and level values, and content card state. Callers fill it through setters. Several
 * fields have only setters here, so they can be set but not read back through this class. List
 * fields start null, while currentContentCardsIds starts as an empty array and phoneType as "A",
 * the same platform string AppVersion.isCurrentVersionEnabled looks for.
 */
package com.raldeto.ponds.skinadvisorlive.data.model.sync;

import com.raldeto.ponds.skinadvisorlive.data.api.JSONService;
import com.raldeto.ponds.skinadvisorlive.data.model.AnalyticsLog;
import com.raldeto.ponds.skinadvisorlive.data.model.chat.ChatStepLog;
import com.raldeto.ponds.skinadvisorlive.data.model.contentcards.ContentCardFavourite;
import com.raldeto.ponds.skinadvisorlive.data.model.contentcards.ContentCardTracking;
import com.raldeto.ponds.skinadvisorlive.data.model.sii.GeoLocation;
import com.raldeto.ponds.skinadvisorlive.data.model.sii.LifestyleHistory;
import com.raldeto.ponds.skinadvisorlive.data.model.sii.ManualLifestyleHistory;
import com.raldeto.ponds.skinadvisorlive.data.model.sii.SIIValue;
import com.raldeto.ponds.skinadvisorlive.data.model.skin.SkinAnalysisResult;
import com.raldeto.ponds.skinadvisorlive.data.model.taskcards.TaskDay;

import java.util.Date;
import java.util.List;

public class SyncRequest {

    private String email;
    private List<GeoLocation> geolocations = null;
    private List<LifestyleHistory> lifestyle = null;
    private List<SIIValue> skinImpactIndexHistory = null;
    /**
     * A primitive, so it is 0 until setIdSkinGoal is called; unlike primaryIdSkinGoal and
     * secondaryIdSkinGoal it cannot be null.
     */
    private int idSkinGoal;
    /**
     * Also a primitive, so it reads 0 until setLevel is called.
     */
    private int level;
    /**
     * Held as text; the Date overload of setLastUpdate formats into it, while the String overload
     * stores its argument unchanged.
     */
    private String lastUpdate;
    private String deviceId;
    private List<SkinAnalysisResult> skinAnalysis = null;
    private List<AnalyticsLog> analyticsLogs = null;
    private List<ChatStepLog> chatStepLogs = null;
    private List<ManualLifestyleHistory> manualLifestyleInputs = null;
    private List<ContentCardFavourite> favoritesContentCards = null;
    private List<TaskDay> completedTaskCards = null;
    private String pushId;
    private List<ContentCardTracking> currentContentCards = null;
    private String startDate;
    /**
     * Empty rather than null, so getCurrentContentCardsIds returns a usable array even if it was
     * never set.
     */
    private int[] currentContentCardsIds = new int[]{};
    private String phoneType = "A";
    /**
     * Boxed, so an unset goal stays null, which keeps it distinct from a goal id of 0.
     */
    private Integer primaryIdSkinGoal = null;
    private Integer secondaryIdSkinGoal = null;


    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * Returns the stored list itself, not a copy, so changes made through it alter this request;
     * the other list getters behave the same way.
     */
    public List<GeoLocation> getGeolocations() {
        return geolocations;
    }

    public void setGeolocations(List<GeoLocation> geolocations) {
        this.geolocations = geolocations;
    }

    public List<SIIValue> getSkinImpactIndexHistory() {
        return skinImpactIndexHistory;
    }

    public void setSkinImpactIndexHistory(List<SIIValue> skinImpactIndexHistory) {
        this.skinImpactIndexHistory = skinImpactIndexHistory;
    }

    public void setLifestyle(List<LifestyleHistory> lifestyle) {
        this.lifestyle = lifestyle;
    }

    public List<LifestyleHistory> getLifestyle() { return lifestyle; }

    public void setIdSkinGoal(int idSkinGoal) {
        this.idSkinGoal = idSkinGoal;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    /**
     * Formats through the shared JSONService.apiDateTimeFormat. This overload and the String one
     * write the same field, so whichever runs last wins.
     */
    public void setLastUpdate(Date lastUpdate) {
        this.lastUpdate = JSONService.apiDateTimeFormat.format(lastUpdate);
    }

    /**
     * Takes the text as given, without parsing it or checking it against apiDateTimeFormat.
     */
    public void setLastUpdate(String lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setSkinAnalysis(List<SkinAnalysisResult> skinAnalysis) {
        this.skinAnalysis = skinAnalysis;
    }

    public List<SkinAnalysisResult> getSkinAnalysis() { return skinAnalysis; }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public int[] getCurrentContentCardsIds() {
        return currentContentCardsIds;
    }

    /**
     * Replaces the empty default; passing null here makes getCurrentContentCardsIds return null.
     */
    public void setCurrentContentCardsIds(int[] currentContentCardsIds) {
        this.currentContentCardsIds = currentContentCardsIds;
    }

    public void setAnalyticsLogs(List<AnalyticsLog> analyticsLogs) {
        this.analyticsLogs = analyticsLogs;
    }

    public void setChatStepLogs(List<ChatStepLog> chatStepLogs) {
        this.chatStepLogs = chatStepLogs;
    }

    public List<ChatStepLog> getChatStepLogs() {
        return chatStepLogs;
    }

    public List<AnalyticsLog> getAnalyticsLogs() {
        return analyticsLogs;
    }

    public List<ManualLifestyleHistory> getManualLifestyleInputs() { return manualLifestyleInputs; }

    public void setManualLifestyleInputs(List<ManualLifestyleHistory> manualLifestyleInputs) { this.manualLifestyleInputs = manualLifestyleInputs; }

    public List<ContentCardFavourite> getFavoritesContentCards() {
        return favoritesContentCards;
    }

    public void setFavoritesContentCards(List<ContentCardFavourite> favoritesContentCards) {
        this.favoritesContentCards = favoritesContentCards;
    }

    public List<TaskDay> getCompletedTaskCards() {
        return completedTaskCards;
    }

    public void setCompletedTaskCards(List<TaskDay> completedTaskCards) {
        this.completedTaskCards = completedTaskCards;
    }

    public void setPushId(String pushId) {
        this.pushId = pushId;
    }

    public List<ContentCardTracking> getCurrentContentCards() {
        return currentContentCards;
    }

    public void setCurrentContentCards(List<ContentCardTracking> currentContentCards) {
        this.currentContentCards = currentContentCards;
    }

    /**
     * Accepts null, which puts the goal back in its unset state.
     */
    public void setPrimaryIdSkinGoal(Integer primaryIdSkinGoal) {
        this.primaryIdSkinGoal = primaryIdSkinGoal;
    }

    public void setSecondaryIdSkinGoal(Integer secondaryIdSkinGoal) {
        this.secondaryIdSkinGoal = secondaryIdSkinGoal;
    }
    /**
     * Overwrites the "A" default set at the field.
     */
    public void setPhoneType(String phoneType) {
        this.phoneType = phoneType;
    }
}
