/*
 * Holds one stored skin analysis as an ORMLite row: a severity score and a picture string for each
 * of five conditions, ideal scores for four of them, a user picture, a morph picture and two
 * upload flags. The analysis date is kept as text in the database, and the two setters and the
 * Date getter convert through the shared DBAdapter.dbDateTimeFormat. Writing with one format and
 * reading with the same one is what lets a Date round-trip through the text column. Apart from the
 * date conversion, every member is a plain getter or setter.
 */
package com.raldeto.ponds.skinadvisorlive.data.model.skin;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.raldeto.ponds.skinadvisorlive.data.DBAdapter;

import java.text.ParseException;
import java.util.Date;

@SuppressWarnings("unused")
@DatabaseTable
public class SkinAnalysisResult {

    @DatabaseField
    private String acneSeverityPicture;
    @DatabaseField
    private String darkSpotsSeverityPicture;
    @DatabaseField
    private String wrinklesSeverityPicture;
    @DatabaseField
    private String darkCirclesSeverityPicture;
    @DatabaseField
    private String unevenSkinSeverityPicture;
    /**
     * The database assigns this id when the row is created, so a new object holds 0 until it is
     * first stored.
     */
    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField
    private String userPicture;
    /**
     * Both setAnalysisDate overloads write this one text column. The String overload stores its
     * argument unchanged, so a value in another format is only caught later, when
     * getAnalysisDateInstance returns null for it.
     */
    @DatabaseField
    private String analysisDate;

    @DatabaseField
    private double wrinklesSeverityScore;
    @DatabaseField
    private double darkCirclesSeverityScore;
    @DatabaseField
    private double darkSpotsSeverityScore;
    @DatabaseField
    private double acneSeverityScore;
    @DatabaseField
    private double unevenSkinSeverityScore;
    /**
     * Both flags start false for a new result and change only through their setters.
     */
    @DatabaseField
    private boolean uploaded = false;
    @DatabaseField
    private boolean readyToUpload = false;
    @DatabaseField
    private String morphPicture;
    @DatabaseField
    private double acneIdealScore;
    @DatabaseField
    private double wrinklesIdealScore;
    @DatabaseField
    private double spotsIdealScore;
    @DatabaseField
    private double unevenSkinIdealScore;

    public String getUserPicture() {
        return userPicture;
    }

    public void setUserPicture(String userPicture) {
        this.userPicture = userPicture;
    }

    public String getAnalysisDate() {
        return analysisDate;
    }

    public void setAnalysisDate(String analysisDate) {
        this.analysisDate = analysisDate;
    }

    /**
     * Formats with the shared DB format, so a time finer than that format can show is lost when
     * the value is stored.
     */
    public void setAnalysisDate(Date analysisDate) {
        this.analysisDate = DBAdapter.dbDateTimeFormat.format(analysisDate);
    }

    /**
     * Parses the stored text back into a Date. A stored value that does not match
     * DBAdapter.dbDateTimeFormat gives null instead of an exception, so callers must check for
     * null.
     */
    public Date getAnalysisDateInstance(){
        Date dbAnalysisDate = null;
        try {
            dbAnalysisDate = DBAdapter.dbDateTimeFormat.parse(this.analysisDate);
        } catch (ParseException ignored) {}
        return dbAnalysisDate;
    }

    public double getAcneSeverityScore() {
        return acneSeverityScore;
    }

    public void setAcneSeverityScore(double acneSeverityScore) {
        this.acneSeverityScore = acneSeverityScore;
    }

    public String getAcneSeverityPicture() {
        return acneSeverityPicture;
    }

    public void setAcneSeverityPicture(String acneSeverityPicture) {
        this.acneSeverityPicture = acneSeverityPicture;
    }

    public double getDarkSpotsSeverityScore() {
        return darkSpotsSeverityScore;
    }

    public void setDarkSpotsSeverityScore(double darkSpotsSeverityScore) {
        this.darkSpotsSeverityScore = darkSpotsSeverityScore;
    }

    public String getDarkSpotsSeverityPicture() {
        return darkSpotsSeverityPicture;
    }

    public void setDarkSpotsSeverityPicture(String darkSpotsSeverityPicture) {
        this.darkSpotsSeverityPicture = darkSpotsSeverityPicture;
    }

    public double getWrinklesSeverityScore() {
        return wrinklesSeverityScore;
    }

    public void setWrinklesSeverityScore(double wrinklesSeverityScore) {
        this.wrinklesSeverityScore = wrinklesSeverityScore;
    }

    public String getWrinklesSeverityPicture() {
        return wrinklesSeverityPicture;
    }

    public void setWrinklesSeverityPicture(String wrinklesSeverityPicture) {
        this.wrinklesSeverityPicture = wrinklesSeverityPicture;
    }

    public double getDarkCirclesSeverityScore() {
        return darkCirclesSeverityScore;
    }

    public void setDarkCirclesSeverityScore(double darkCirclesSeverityScore) {
        this.darkCirclesSeverityScore = darkCirclesSeverityScore;
    }

    public String getDarkCirclesSeverityPicture() {
        return darkCirclesSeverityPicture;
    }

    public void setDarkCirclesSeverityPicture(String darkCirclesSeverityPicture) {
        this.darkCirclesSeverityPicture = darkCirclesSeverityPicture;
    }

    public double getUnevenSkinSeverityScore() {
        return unevenSkinSeverityScore;
    }

    public void setUnevenSkinSeverityScore(double unevenSkinSeverityScore) {
        this.unevenSkinSeverityScore = unevenSkinSeverityScore;
    }

    public String getUnevenSkinSeverityPicture() {
        return unevenSkinSeverityPicture;
    }

    public void setUnevenSkinSeverityPicture(String unevenSkinSeverityPicture) {
        this.unevenSkinSeverityPicture = unevenSkinSeverityPicture;
    }

    public boolean isUploaded() {
        return uploaded;
    }

    public void setUploaded(boolean uploaded) {
        this.uploaded = uploaded;
    }

    public boolean isReadyToUpload() {
        return readyToUpload;
    }

    public void setReadyToUpload(boolean readyToUpload) {
        this.readyToUpload = readyToUpload;
    }

    public String getMorphPicture() {
        return morphPicture;
    }

    public void setMorphPicture(String morphPicture) {
        this.morphPicture = morphPicture;
    }

    public double getAcneIdealScore() {
        return acneIdealScore;
    }

    public void setAcneIdealScore(double acneIdealScore) {
        this.acneIdealScore = acneIdealScore;
    }

    public double getWrinklesIdealScore() {
        return wrinklesIdealScore;
    }

    public void setWrinklesIdealScore(double wrinklesIdealScore) {
        this.wrinklesIdealScore = wrinklesIdealScore;
    }

    public double getSpotsIdealScore() {
        return spotsIdealScore;
    }

    public void setSpotsIdealScore(double spotsIdealScore) {
        this.spotsIdealScore = spotsIdealScore;
    }

    public double getUnevenSkinIdealScore() {
        return unevenSkinIdealScore;
    }

    public void setUnevenSkinIdealScore(double unevenSkinIdealScore) {
        this.unevenSkinIdealScore = unevenSkinIdealScore;
    }
}
