/*
 * A persisted analytics event: the constructor stamps the event name, content type and current
 * time, and chained setters attach optional parameters before the row is stored through ORMLite.
 * Each setter returns this, so a call such as new AnalyticsLog(e,
 * t).setParamURL(u).setParamSecondsViewed(5) builds a complete record in one expression.
 * Parameters never set stay null in their boxed columns. The uploaded flag marks rows already
 * sent, and getTime reads the stored timestamp back with the same formatter that wrote it.
 */
package com.raldeto.ponds.skinadvisorlive.data.model;

import android.support.annotation.Nullable;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.raldeto.ponds.skinadvisorlive.data.DBAdapter;

import java.text.ParseException;
import java.util.Date;

/**
 * Table and column names come from ORMLite defaults (class and field names), so renaming a field
 * changes its column.
 */
@DatabaseTable
public class AnalyticsLog {
    @DatabaseField(generatedId = true)
    private int id;
    /**
     * Kept as formatted text, not a Date, so it must be written and read with
     * DBAdapter.dbDateTimeFormat.
     */
    @DatabaseField
    private String timestamp;
    @DatabaseField
    private String contentType;
    @DatabaseField
    private String event;

    @DatabaseField
    private String paramString;
    @DatabaseField
    private Integer paramSkinTypeId;
    @DatabaseField
    private String paramSkinGoal;
    @DatabaseField
    private Long paramSkinRegimeId;
    @DatabaseField
    private String paramNotification;
    @DatabaseField
    private Integer paramSecondsViewed;
    @DatabaseField
    private String paramType;
    /**
     * Gson reads and writes this value under paramRoutineCardId, while the ORMLite column keeps
     * the field name.
     */
    @SerializedName("paramRoutineCardId")
    @DatabaseField
    private Long paramTaskCardId;
    @DatabaseField
    private Integer paramProductId;
    @DatabaseField
    private Long paramChatbotFlowId;
    /**
     * Gson uses paramDiscoverCardId for this value; the database column is still
     * paramContentCardId.
     */
    @SerializedName("paramDiscoverCardId")
    @DatabaseField
    private Long paramContentCardId;
    @DatabaseField
    private String paramInsightCardType;
    @DatabaseField
    private String paramMediaURL;
    @DatabaseField
    private String paramURL;
    /**
     * Starts false for every new event; setUploaded(true) marks rows that need no further sending.
     */
    @DatabaseField
    private boolean uploaded = false;

    /**
     * The no-argument constructor is what ORMLite uses when loading rows; it sets no timestamp
     * itself.
     */
    public AnalyticsLog() {
    }

    /**
     * The timestamp is captured at construction, not at save time, so it reflects when the event
     * object was built.
     */
    public AnalyticsLog(String eventName, String contentType) {
        this.contentType = contentType;
        event = eventName;
        timestamp = DBAdapter.dbDateTimeFormat.format(new Date());
    }

    public AnalyticsLog setParamInsightCardType(String paramCardType) {
        paramInsightCardType = paramCardType;
        return this;
    }

    /**
     * Takes a primitive long, so a value set here is never null; autoboxing stores it as Long.
     */
    public AnalyticsLog setParamTaskCardId(long id) {
        paramTaskCardId = id;
        return this;
    }

    public AnalyticsLog setParamMediaURL(String url) {
        paramMediaURL = url;
        return this;
    }

    public AnalyticsLog setParamURL(String url) {
        paramURL = url;
        return this;
    }

    public AnalyticsLog setParamContentCardId(long id) {
        paramContentCardId = id;
        return this;
    }

    public AnalyticsLog setParamSecondsViewed(Integer value) {
        paramSecondsViewed = value;
        return this;
    }

    public AnalyticsLog setParamChatbotFlowId(long paramChatbotFlowId) {
        this.paramChatbotFlowId = paramChatbotFlowId;
        return this;
    }

    public AnalyticsLog setUploaded(boolean uploaded) {
        this.uploaded = uploaded;
        return this;
    }

    public AnalyticsLog setStringParam(String paramString) {
        this.paramString = paramString;
        return this;
    }

    public AnalyticsLog setParamNotification(String notification) {
        paramNotification = notification;
        return this;
    }

    public AnalyticsLog setParamSkinRegimeId(long skinRegimeId) {
        paramSkinRegimeId = skinRegimeId;
        return this;
    }

    public AnalyticsLog setParamSkinGoal(String skinGoal) {
        paramSkinGoal = skinGoal;
        return this;
    }

    public AnalyticsLog setParamSkinTypeId(int index) {
        paramSkinTypeId = index;
        return this;
    }

    public AnalyticsLog setParamProductId(Integer productId) {
        this.paramProductId = productId;
        return this;
    }

    public AnalyticsLog setParamType(String paramType) {
        this.paramType = paramType;
        return this;
    }

    public Long getParamContentCardId() {
        return paramContentCardId;
    }

    /**
     * Returns null when the stored text cannot be parsed, after printing the stack trace.
     */
    @Nullable
    public Date getTime() {
        Date date = null;
        try {
            date = DBAdapter.dbDateTimeFormat.parse(timestamp);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }
}
