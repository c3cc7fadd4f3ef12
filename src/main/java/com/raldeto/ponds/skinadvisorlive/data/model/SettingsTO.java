/*
 * Flat public carrier of notification and card switches, all true by default, for transfer between
 * layers.
 */
package com.raldeto.ponds.skinadvisorlive.data.model;

public class SettingsTO {
    public boolean routineCards = true;
    public boolean completionFeedback = true;
    public boolean discoverNewCards = true;
    public boolean skinIndexAlert = true;
    public boolean skinProgramAlert = true;
    public boolean skinAnalysisAlert = true;
    public boolean lifeCardsAlerts = true;
}
