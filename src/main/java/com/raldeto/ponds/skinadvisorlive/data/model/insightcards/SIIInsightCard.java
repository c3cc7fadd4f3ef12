/*
 * Holds trend messages for an insight card, one each for rising, falling and steady trends, plus a
 * maxSteadySlope bound; all are private ORMLite columns behind getters and setters, and the card's
 * other state comes from InsightCard.
 */
package com.raldeto.ponds.skinadvisorlive.data.model.insightcards;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class SIIInsightCard extends InsightCard {

    @DatabaseField
    private String uptrendMessage;

    @DatabaseField
    private String downtrendMessage;

    @DatabaseField
    private String steadyMessage;

    /**
     * Primitive double, so it reads 0.0 until set and can never be null, unlike the boxed bounds
     * on the other insight cards.
     */
    @DatabaseField
    private double maxSteadySlope;

    public String getUptrendMessage() {
        return uptrendMessage;
    }

    public void setUptrendMessage(String uptrendMessage) {
        this.uptrendMessage = uptrendMessage;
    }

    public String getDowntrendMessage() {
        return downtrendMessage;
    }

    public void setDowntrendMessage(String downtrendMessage) {
        this.downtrendMessage = downtrendMessage;
    }

    public String getSteadyMessage() {
        return steadyMessage;
    }

    public void setSteadyMessage(String steadyMessage) {
        this.steadyMessage = steadyMessage;
    }

    public double getMaxSteadySlope() {
        return maxSteadySlope;
    }

    public void setMaxSteadySlope(double maxSteadySlope) {
        this.maxSteadySlope = maxSteadySlope;
    }
}
