/*
 * One dated score, stored as an ORMLite row and serialized by Gson with the date under captureDate
 * and the value under score. The date string uses DBAdapter.dbDateFormat. getDateIns parses it
 * once into a cached Calendar, and getDateField and getDateToShow format that Calendar as day,
 * week or month text according to type. itemChart holds a View that callers attach to the value.
 */
package com.raldeto.ponds.skinadvisorlive.data.model.sii;

import android.view.View;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.raldeto.ponds.skinadvisorlive.data.DBAdapter;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

@DatabaseTable
public class SIIValue {
    @DatabaseField(generatedId = true)
    private transient int id;
    @SerializedName("captureDate")
    @DatabaseField
    private String date;
    @SerializedName("score")
    @DatabaseField
    private Integer value;
    @DatabaseField
    private boolean uploaded = false;

    /**
     * Granularity codes for type. Any value other than P_WEEKS or P_MONTHS is formatted like
     * P_DAYS.
     */
    public static final int P_DAYS = 0, P_WEEKS = 1, P_MONTHS = 2;

    /**
     * Not a database column, so rows loaded by ORMLite keep the default P_DAYS. Unlike dateIns and
     * itemChart it is not transient, so Gson does include it.
     */
    private int type = P_DAYS;
    private transient Calendar dateIns;
    private transient View itemChart;

    public SIIValue() {
    }

    public SIIValue(Integer value, String date) {
        this.value = value;
        this.date = date;
    }

    public SIIValue(Integer value, Date date) {
        this.value = value;
        this.date = DBAdapter.dbDateFormat.format(date);
    }

    public SIIValue(Integer value, Date date, int type) {
        this.value = value;
        this.date = DBAdapter.dbDateFormat.format(date);
        this.type = type;
    }

    /**
     * Builds the Calendar on first use and caches it. If parsing fails, the cached Calendar keeps
     * the current time rather than null, and later calls return it without parsing again.
     */
    public Calendar getDateIns() {
        if (dateIns == null) {
            try {
                dateIns = Calendar.getInstance();
                Date dateVal = DBAdapter.dbDateFormat.parse(date);
                dateIns.setTime(dateVal);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        return dateIns;
    }

    /**
     * For the 5th of March in an English locale, P_WEEKS gives "5 Mar" and P_MONTHS gives "Mar".
     * Otherwise the result is "5", with digits formatted for the default locale.
     */
    public String getDateField() {
        String str;

        Calendar dateIns = getDateIns();

        switch(this.type) {
            case P_WEEKS:
                str = dateIns.get(Calendar.DAY_OF_MONTH) + " " + dateIns.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault());
                break;
            case P_MONTHS:
                str = dateIns.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault());
                break;
            default:
                str = NumberFormat.getInstance().format(dateIns.get(Calendar.DAY_OF_MONTH));
                break;
        }

        return str;
    }

    /**
     * The patterns format in the default locale, but the literal Week is never translated. W is
     * the week number within the month, so the week form reads like "Week 2, March" followed by
     * the year.
     */
    public String getDateToShow() {
        String str;

        Calendar dateIns = getDateIns();

        if (dateIns != null) {
            switch(this.type) {
                case P_WEEKS:
                    str = new SimpleDateFormat("'Week' W, MMMM yyyy").format(dateIns.getTime());
                    break;
                case P_MONTHS:
                    str = new SimpleDateFormat("MMMM yyyy").format(dateIns.getTime());
                    break;
                default:
                    str = new SimpleDateFormat("EEE, dd MMMM yyyy").format(dateIns.getTime());
                    break;
            }
        } else {
            str = "";
        }

        return str;
    }

    public String getDate() {
        return date;
    }

    public void setValue(Integer value) {
        this.value = value;
    }

    public Integer getValue() {
        return value;
    }

    public View getItemChart() {
        return itemChart;
    }

    public int getType() {
        return type;
    }

    public void setItemChart(View itemChart) {
        this.itemChart = itemChart;
    }

    public boolean isUploaded() {
        return uploaded;
    }

    public void setUploaded(boolean uploaded) {
        this.uploaded = uploaded;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
