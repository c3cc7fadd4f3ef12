/*
 * Stores lifestyle insight texts: for sleeping and for activity, one message each for below,
 * within and above an average range, plus that range's minimum and maximum. Each field is a
 * private ORMLite column reached through a getter and setter pair, and the card inherits the rest
 * of its state from InsightCard. A content card id is stored as a column, while the matching
 * ContentCard object sits in a public field that is not persisted and must be filled in
 * separately.
 */
package com.raldeto.ponds.skinadvisorlive.data.model.insightcards;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.raldeto.ponds.skinadvisorlive.data.model.contentcards.ContentCard;

@DatabaseTable
public class LifestyleInsightCard extends InsightCard {

    @DatabaseField
    private String sleepingBelowAvgMessage;

    @DatabaseField
    private String sleepingWithinAvgMessage;

    @DatabaseField
    private String sleepingAboveAvgMessage;

    /**
     * Sleeping bounds are boxed Doubles, so they may be null and may hold fractions, unlike the
     * Integer activity bounds.
     */
    @DatabaseField
    private Double sleepingAvgMinValue;

    @DatabaseField
    private Double sleepingAvgMaxValue;

    @DatabaseField
    private String activityBelowAvgMessage;

    @DatabaseField
    private String activityWithinAvgMessage;

    @DatabaseField
    private String activityAboveAvgMessage;

    /**
     * Boxed, so either bound may be null when never set; callers must check before unboxing.
     */
    @DatabaseField
    private Integer activityAvgMinValue;

    @DatabaseField
    private Integer activityAvgMaxValue;

    // Content card
    @DatabaseField
    private Integer contentCardId;
    /**
     * Has no DatabaseField, so ORMLite neither stores nor loads it; only contentCardId round-trips
     * through the table.
     */
    public ContentCard contentCard;

    public String getSleepingAboveAvgMessage() {
        return sleepingAboveAvgMessage;
    }

    public void setSleepingAboveAvgMessage(String sleepingAboveAvgMessage) {
        this.sleepingAboveAvgMessage = sleepingAboveAvgMessage;
    }

    public String getSleepingBelowAvgMessage() {
        return sleepingBelowAvgMessage;
    }

    public void setSleepingBelowAvgMessage(String sleepingBelowAvgMessage) {
        this.sleepingBelowAvgMessage = sleepingBelowAvgMessage;
    }

    public String getSleepingWithinAvgMessage() {
        return sleepingWithinAvgMessage;
    }

    public void setSleepingWithinAvgMessage(String sleepingWithinAvgMessage) {
        this.sleepingWithinAvgMessage = sleepingWithinAvgMessage;
    }

    /**
     * Returns null when the column held no value, so unboxing the result directly can throw.
     */
    public Double getSleepingAvgMinValue() {
        return sleepingAvgMinValue;
    }

    public void setSleepingAvgMinValue(Double sleepingAvgMinValue) {
        this.sleepingAvgMinValue = sleepingAvgMinValue;
    }

    public Double getSleepingAvgMaxValue() {
        return sleepingAvgMaxValue;
    }

    public void setSleepingAvgMaxValue(Double sleepingAvgMaxValue) {
        this.sleepingAvgMaxValue = sleepingAvgMaxValue;
    }

    public String getActivityAboveAvgMessage() {
        return activityAboveAvgMessage;
    }

    public void setActivityAboveAvgMessage(String activityAboveAvgMessage) {
        this.activityAboveAvgMessage = activityAboveAvgMessage;
    }

    public String getActivityBelowAvgMessage() {
        return activityBelowAvgMessage;
    }

    public void setActivityBelowAvgMessage(String activityBelowAvgMessage) {
        this.activityBelowAvgMessage = activityBelowAvgMessage;
    }

    public String getActivityWithinAvgMessage() {
        return activityWithinAvgMessage;
    }

    public void setActivityWithinAvgMessage(String activityWithinAvgMessage) {
        this.activityWithinAvgMessage = activityWithinAvgMessage;
    }

    public Integer getActivityAvgMinValue() {
        return activityAvgMinValue;
    }

    public void setActivityAvgMinValue(Integer activityAvgMinValue) {
        this.activityAvgMinValue = activityAvgMinValue;
    }

    public Integer getActivityAvgMaxValue() {
        return activityAvgMaxValue;
    }

    public void setActivityAvgMaxValue(Integer activityAvgMaxValue) {
        this.activityAvgMaxValue = activityAvgMaxValue;
    }

    /**
     * Returns null when no id was stored or set.
     */
    public Integer getContentCardId() {
        return contentCardId;
    }

    /**
     * Takes a primitive int that is autoboxed, so this setter can never put null back into the
     * field.
     */
    public void setContentCardId(int contentCardId) {
        this.contentCardId = contentCardId;
    }
}
