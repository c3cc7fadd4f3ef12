/*
 * One day's sleep and activity figures, stored as an ORMLite row and serialized by Gson. The date
 * is kept as text in DBAdapter.dbDateFormat: setActivityDate formats a Date into it and
 * getActivityDate parses it back. Gson skips the transient id and uploaded fields. In JSON,
 * sleepingSeconds and activitySeconds appear under the names sleepingHours and stepCount.
 */
package com.raldeto.ponds.skinadvisorlive.data.model.sii;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.raldeto.ponds.skinadvisorlive.data.DBAdapter;

import java.text.ParseException;
import java.util.Date;

@DatabaseTable
public class LifestyleHistory {
    @DatabaseField(generatedId = true)
    private transient int id;
    @DatabaseField
    private String activityDate;

    @SerializedName("sleepingHours")
    @DatabaseField
    private int sleepingSeconds;
    @SerializedName("stepCount")
    @DatabaseField
    private int activitySeconds;
    @DatabaseField
    private transient Boolean uploaded;




    public Date getActivityDate() {
        Date date;
        try {
            date = DBAdapter.dbDateFormat.parse(activityDate);
        } catch (ParseException e) {
            e.printStackTrace();
            date = null;
        }

        return date;
    }

    public void setActivityDate(Date activityDate) {
        this.activityDate = DBAdapter.dbDateFormat.format(activityDate);
    }

    public int getSleepingSeconds() {
        return sleepingSeconds;
    }

    public void setSleepingSeconds(int sleepingSeconds) {
        this.sleepingSeconds = sleepingSeconds;
    }

    public int getActivitySeconds() {
        return activitySeconds;
    }

    public void setActivitySeconds(int activitySeconds) {
        this.activitySeconds = activitySeconds;
    }

    public Boolean getUploaded() {
        return uploaded;
    }

    public void setUploaded(Boolean uploaded) {
        this.uploaded = uploaded;
    }


}
