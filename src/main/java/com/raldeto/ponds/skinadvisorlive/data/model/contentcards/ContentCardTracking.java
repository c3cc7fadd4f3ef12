/*
 * Records one view of a content card as an ORMLite row with a database-generated local id. Gson
 * renames fields for JSON: the local id goes out as 'localId', the card id as 'id', and openedAt
 * as 'lastViewDate'.
 */
package com.raldeto.ponds.skinadvisorlive.data.model.contentcards;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.raldeto.ponds.skinadvisorlive.data.api.JSONService;

import java.util.Date;

@DatabaseTable
public class ContentCardTracking {
    @SerializedName(value = "localId")
    @DatabaseField(generatedId = true)
    private int id;
    @SerializedName(value = "id")
    @DatabaseField
    private int contentCardId;
    @DatabaseField
    private int viewingTime;
    @SerializedName(value = "lastViewDate")
    @DatabaseField
    private String openedAt;

    public ContentCardTracking() {
    }

    /**
     * viewingTime stays 0 here, and openedAt is taken as given.
     */
    public ContentCardTracking(int contentCardId, String openedAt) {
        this.contentCardId = contentCardId;
        this.openedAt = openedAt;
    }

    public ContentCardTracking(int contentCardId, int viewingTime) {
        this.contentCardId = contentCardId;
        this.viewingTime = viewingTime;
        // Stamped with JSONService.apiDateTimeFormat, the API format, unlike ContentCard and
        // ContentCardFavourite, which use DBAdapter.dbDateTimeFormat.
        this.openedAt = JSONService.apiDateTimeFormat.format(new Date());
    }

    /**
     * Sets all four fields, the local id included.
     */
    public ContentCardTracking(int id, int contentCardId, int viewingTime, String openedAt) {
        this.id = id;
        this.contentCardId = contentCardId;
        this.viewingTime = viewingTime;
        this.openedAt = openedAt;
    }

    public int getContentCardId() {
        return contentCardId;
    }

    public void setContentCardId(int contentCardId) {
        this.contentCardId = contentCardId;
    }

    public int getViewingTime() {
        return viewingTime;
    }

    public void setViewingTime(int viewingTime) {
        this.viewingTime = viewingTime;
    }

    @Override
    public String toString() {
        return "ContentCardTracking{" +
                "id=" + id +
                ", contentCardId=" + contentCardId +
                ", viewingTime=" + viewingTime +
                ", openedAt='" + openedAt + '\'' +
                '}';
    }
}
