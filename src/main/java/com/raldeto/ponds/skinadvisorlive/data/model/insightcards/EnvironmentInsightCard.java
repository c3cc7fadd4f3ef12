/*
 * Holds environment insight texts and thresholds for four readings: temperature and humidity each
 * have below, within and above-average messages plus a min and max, while UV and pollution have a
 * message per level with a numeric value for most levels. Every annotated field is a public
 * ORMLite column, including four content card id links, each paired with a ContentCard field that
 * is not stored. The rest of the card's state comes from InsightCard.
 */
package com.raldeto.ponds.skinadvisorlive.data.model.insightcards;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.raldeto.ponds.skinadvisorlive.data.model.contentcards.ContentCard;

@DatabaseTable
public class EnvironmentInsightCard extends InsightCard {

    @DatabaseField
    public String temperatureBelowAvgMessage;

    @DatabaseField
    public String temperatureWithinAvgMessage;

    @DatabaseField
    public String temperatureAboveAvgMessage;

    @DatabaseField
    public Double temperatureAvgMinValue;

    @DatabaseField
    public Double temperatureAvgMaxValue;

    @DatabaseField
    public String humidityBelowAvgMessage;

    @DatabaseField
    public String humidityWithinAvgMessage;

    @DatabaseField
    public String humidityAboveAvgMessage;

    @DatabaseField
    public Double humidityAvgMinValue;

    @DatabaseField
    public Double humidityAvgMaxValue;

    @DatabaseField
    public Integer uvLowValue;

    @DatabaseField
    public String uvLowMessage;

    @DatabaseField
    public Integer uvModerateValue;

    @DatabaseField
    public String uvModerateMessage;

    @DatabaseField
    public Integer uvHighValue;

    @DatabaseField
    public String uvHighMessage;

    @DatabaseField
    public Integer uvVeryHighValue;

    @DatabaseField
    public String uvVeryHighMessage;

    /**
     * The top UV level has a message but no value column, so no bound is stored for it.
     */
    @DatabaseField
    public String uvExtremeMessage;

    @DatabaseField
    public Integer pollutionGoodValue;

    @DatabaseField
    public String pollutionGoodMessage;

    @DatabaseField
    public Integer pollutionModerateValue;

    @DatabaseField
    public String pollutionModerateMessage;

    @DatabaseField
    public Integer pollutionSensitiveGroupsValue;

    /**
     * Gson reads and writes this field under the key pollutionSensitiveGroupsMessage, matching the
     * name of its value field, while the column keeps the Java field name.
     */
    @SerializedName("pollutionSensitiveGroupsMessage")
    @DatabaseField
    public String pollutionSensitiveMessage;

    @DatabaseField
    public Integer pollutionVeryUnhealthyValue;

    @DatabaseField
    public String pollutionVeryUnhealthyMessage;

    @DatabaseField
    public Integer pollutionUnhealthyHighValue;

    @DatabaseField
    public String pollutionUnhealthyHighMessage;

    /**
     * Starts at 700 on construction; Gson leaves it when the key is absent, and any value read in
     * replaces it.
     */
    @DatabaseField
    public Integer pollutionHazardousValue = 700;

    @DatabaseField
    public String pollutionHazardousMessage;

    @DatabaseField
    public Integer temperatureContentCardLink;

    /**
     * Has no DatabaseField, so ORMLite neither stores nor loads it; only the link id above
     * persists, and the same holds for the other three ContentCard fields.
     */
    public ContentCard temperatureContentCard;

    @DatabaseField
    public Integer humidityContentCardLink;

    public ContentCard humidityContentCard;

    @DatabaseField
    public Integer pollutionContentCardLink;

    public ContentCard pollutionContentCard;

    @DatabaseField
    public Integer uvContentCardLink;

    public ContentCard uvContentCard;

    /**
     * ORMLite needs a no-argument constructor to build instances when reading rows.
     */
    public EnvironmentInsightCard() {
        super();
    }
}
