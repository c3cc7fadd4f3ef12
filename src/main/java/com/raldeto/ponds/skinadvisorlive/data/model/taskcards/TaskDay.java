/*
 * Record of one day's routine: which morning, evening and tip cards were shown and whether each
 * routine was done. It is an ORMLite row with a generated id, and the Gson names map its fields to
 * differently named JSON keys. Both constructors stamp timeupdate with the current time, but the
 * setters leave it unchanged, so callers who change a record call updateTimestamp themselves.
 */
package com.raldeto.ponds.skinadvisorlive.data.model.taskcards;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.raldeto.ponds.skinadvisorlive.data.DBAdapter;

import java.text.ParseException;
import java.util.Date;

@DatabaseTable
public class TaskDay {
    @DatabaseField(generatedId = true)
    private int id;
    /**
     * Kept as text in DBAdapter.dbDateFormat, and getDate parses it back into a Date.
     */
    @SerializedName("completionDate")
    @DatabaseField
    private String day;
    @SerializedName("morningTaskCardId")
    @DatabaseField
    private int morningTaskCard;
    @SerializedName("eveningTaskCardId")
    @DatabaseField
    private int eveningTaskCard;
    @SerializedName("morningRoutineCompleted")
    @DatabaseField
    private boolean doneMorning;
    @SerializedName("eveningRoutineCompleted")
    @DatabaseField
    private boolean doneEvening;

    @DatabaseField
    private String tipText;
    @DatabaseField
    @SerializedName("tipPopupCardId")
    private int tipPopupCard;

    @DatabaseField
    private String timeupdate;

    /**
     * Uses DBAdapter.dbDateTimeFormat, a different formatter from the one that parses day.
     */
    public void updateTimestamp() {
        this.timeupdate = DBAdapter.dbDateTimeFormat.format(new Date()) ;
    }

    public TaskDay(String day, int morningTaskCard, int eveningTaskCard, int tipPopupCard, String tipText) {
        this.day = day;
        this.morningTaskCard = morningTaskCard;
        this.eveningTaskCard = eveningTaskCard;
        this.tipText = tipText;
        this.tipPopupCard = tipPopupCard;

        updateTimestamp();
    }

    /**
     * No-argument constructor for building objects from rows or JSON; any stored timeupdate then
     * overwrites the stamp set here.
     */
    public TaskDay() {
        updateTimestamp();
    }

    public String getDay() {
        return day;
    }

    /**
     * An unparseable day is logged and replaced by the current time, so callers can't tell a bad
     * date from today.
     */
    public Date getDate() {
        Date d;
        try {
            d = DBAdapter.dbDateFormat.parse(day);
        } catch (ParseException e) {
            e.printStackTrace();
            d = new Date();
        }
        return d;

    }

    public void setDay(String day) {
        this.day = day;
    }

    public int getMorningTaskCard() {
        return morningTaskCard;
    }

    public void setMorningTaskCard(int morningTaskCard) {
        this.morningTaskCard = morningTaskCard;
    }

    public int getEveningTaskCard() {
        return eveningTaskCard;
    }

    public void setEveningTaskCard(int eveningTaskCard) {
        this.eveningTaskCard = eveningTaskCard;
    }

    public boolean isDoneMorning() {
        return doneMorning;
    }

    public void setDoneMorning(boolean doneMorning) {
        this.doneMorning = doneMorning;
    }

    public boolean isDoneEvening() {
        return doneEvening;
    }

    public void setDoneEvening(boolean doneEvening) {
        this.doneEvening = doneEvening;
    }

    public int getId() {
        return id;
    }

    public String getTipText() {
        return tipText;
    }

    public void setTipText(String tipText) {
        this.tipText = tipText;
    }

    public int getTipPopupCard() {
        return tipPopupCard;
    }

    public void setTipPopupCard(int tipPopupCard) {
        this.tipPopupCard = tipPopupCard;
    }

    public void setId(int id) {
        this.id = id;
    }
}
