/*
 * Holds the user's on/off choices for card types and alert kinds, each defaulting to true and
 * exposed through plain getters and setters. The T_ constants give a string name to each setting
 * type for code that refers to a setting by name.
 */
package com.raldeto.ponds.skinadvisorlive.data.model;

public class Settings {

    /**
     * Name strings for the setting types; the value text, e.g. "SkinIndexAlert", is what gets
     * compared.
     */
    public static final String T_ROUTINE = "Routine";
    public static final String T_COMPLETION = "CompletionFeedback";
    public static final String T_POPUP = "PopupCards";
    public static final String T_DISCOVER = "DiscoverMore";
    public static final String T_SKIN_ALERT = "SkinIndexAlert";
    public static final String T_SKIN_ANALYSIS_ALERT = "SkinAnalysisAlert";
    public static final String T_SKIN_PROGRAM_ALERT = "SkinProgramAlert";
    public static final String T_LIFE_CARDS_ALERTS = "LifeCardsAlerts";

    /**
     * Every option starts enabled, so a new Settings object means everything is on until a setter
     * turns it off.
     */
    private boolean myRoutine = true;
    private boolean completionFeedback = true;
    private boolean popupCards = true;
    private boolean discoverMore = true;
    private boolean siiAlert = true;
    private boolean skinProgramAlerts = true;
    private boolean skinAnalysisAlerts = true;
    private boolean lifeCardsAlerts = true;

    public boolean isMyRoutine() {
        return myRoutine;
    }

    public void setMyRoutine(boolean myRoutine) {
        this.myRoutine = myRoutine;
    }

    public boolean isCompletionFeedback() {
        return completionFeedback;
    }

    public void setCompletionFeedback(boolean completionFeedback) {
        this.completionFeedback = completionFeedback;
    }

    public boolean isPopupCards() {
        return popupCards;
    }

    public void setPopupCards(boolean popupCards) {
        this.popupCards = popupCards;
    }

    public boolean isDiscoverMore() {
        return discoverMore;
    }

    public void setDiscoverMore(boolean discoverMore) {
        this.discoverMore = discoverMore;
    }

    public boolean isSiiAlert() {
        return siiAlert;
    }

    public void setSiiAlert(boolean siiAlert) {
        this.siiAlert = siiAlert;
    }

    public boolean isSkinProgramAlerts() {
        return skinProgramAlerts;
    }

    public void setSkinProgramAlerts(boolean skinProgramAlerts) {
        this.skinProgramAlerts = skinProgramAlerts;
    }

    public boolean isSkinAnalysisAlerts() {
        return skinAnalysisAlerts;
    }

    public void setSkinAnalysisAlerts(boolean skinAnalysisAlerts) {
        this.skinAnalysisAlerts = skinAnalysisAlerts;
    }

    public boolean isLifeCardsAlerts() {
        return lifeCardsAlerts;
    }

    public void setLifeCardsAlerts(boolean lifeCardsAlerts) {
        this.lifeCardsAlerts = lifeCardsAlerts;
    }
}
