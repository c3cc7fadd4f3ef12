/*
 * ORMLite row for lifestyle answers entered by hand: outdoor time, stress, sleep and water
 * consumption, each nullable until set. The FromResponse setters compare an answer string with
 * localized strings from StringsManager and store a number. getStressText maps the stored stress
 * back to those same strings. The timestamp is kept as text in DBAdapter.dbDateFormat.
 */
package com.raldeto.ponds.skinadvisorlive.data.model.sii;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.raldeto.ponds.skinadvisorlive.MSAApplication;
import com.raldeto.ponds.skinadvisorlive.R;
import com.raldeto.ponds.skinadvisorlive.data.DBAdapter;
import com.raldeto.ponds.skinadvisorlive.data.StringsManager;

import java.text.ParseException;
import java.util.Date;

@DatabaseTable
public class ManualLifestyleHistory {
    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField
    private String timestamp;
    @DatabaseField
    private Integer outdoorTime;
    @DatabaseField
    private Integer stress;
    @DatabaseField
    private Integer sleepingSeconds;
    @DatabaseField
    private Integer waterConsumption;

    @DatabaseField
    private boolean uploaded;

    public Integer getStress() {
        return stress;
    }

    /**
     * stress1 becomes 2, stress2 becomes 1, and any other string becomes 0, which getStressText
     * shows as stress3. A null answer throws NullPointerException at equals.
     */
    public void setStressFromResponse(String stress) {
        MSAApplication msaApplication = MSAApplication.getInstance();

        if (stress.equals(StringsManager.getAsString(R.string.stress1))) {
            setStress(2);
        } else if (stress.equals(StringsManager.getAsString(R.string.stress2))) {
            setStress(1);
        } else {
            setStress(0);
        }
    }

    /**
     * Reverses setStressFromResponse: 0, 1 and 2 map to stress3, stress2 and stress1. A null or
     * out-of-range stress gives an empty string.
     */
    public String getStressText() {
        MSAApplication application = MSAApplication.getInstance();
        if (stress != null) {
            switch (stress) {
                case 0:
                    return StringsManager.getAsString(R.string.stress3);
                case 1:
                    return StringsManager.getAsString(R.string.stress2);
                case 2:
                    return StringsManager.getAsString(R.string.stress1);
            }
        }

        return "";
    }

    public void setStress(Integer stress) {
        this.stress = stress;
    }

    public Integer getOutdoorTime() {
        return outdoorTime;
    }

    public void setOutdoorTime(Integer outdoorTime) {
        this.outdoorTime = outdoorTime;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public Integer getWaterConsumption() {
        return waterConsumption;
    }

    public void setWaterConsumption(Integer waterConsumption) {
        this.waterConsumption = waterConsumption;
    }

    public Date getTimestampDate() {
        Date date;
        try {
            date = DBAdapter.dbDateFormat.parse(timestamp);
        } catch (ParseException e) {
            e.printStackTrace();
            date = new Date();
        }

        return date;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = DBAdapter.dbDateFormat.format(timestamp);
    }

    /**
     * An unmatched answer leaves the previous value in place, unlike the stress mapping, which
     * falls back to 0. A null answer throws NullPointerException.
     */
    public void setWaterConsumptionFromResponse(String waterConsumption) {
        if (waterConsumption.equals(StringsManager.getAsString(R.string.watercons1))) {
            setWaterConsumption(8);
        } else if (waterConsumption.equals(StringsManager.getAsString(R.string.watercons2))) {
            setWaterConsumption(5);
        } else if (waterConsumption.equals(StringsManager.getAsString(R.string.watercons3))) {
            setWaterConsumption(3);
        }
    }

    /**
     * Stores 10800, 5400 or 1800 for the three recognized answers. Any other answer leaves the
     * field unchanged.
     */
    public void setOutdoorTimeFromResponse(String outdoorTime) {
        if (outdoorTime.equals(StringsManager.getAsString(R.string.outdoortime1))) {
            setOutdoorTime(10800);
        } else if (outdoorTime.equals(StringsManager.getAsString(R.string.outdoortime2))) {
            setOutdoorTime(5400);
        } else if (outdoorTime.equals(StringsManager.getAsString(R.string.outdoortime3))) {
            setOutdoorTime(1800);
        }
    }

    public Integer getSleepingSeconds() {
        return sleepingSeconds;
    }

    /**
     * Converts hours to seconds with rounding. For example, 7.5 gives 27000, and 0.0004 (1.44
     * seconds) rounds to 1.
     */
    public void setSleepingHours(float sleepingHours) {
        this.sleepingSeconds = Math.round(sleepingHours * 3600);
    }

    /**
     * A plain int argument selects the float overload through widening, so this one runs only for
     * an Integer. Here 8 gives 28800, and null throws NullPointerException on unboxing.
     */
    public void setSleepingHours(Integer sleepingHours) {
        this.sleepingSeconds = sleepingHours * 3600;
    }
    public void setSleepingSeconds(Integer sleepingSeconds) {
        this.sleepingSeconds = sleepingSeconds;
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
